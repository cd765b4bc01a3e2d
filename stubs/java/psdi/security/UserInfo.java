/*
 * Stand-in for the host platform's UserInfo: a signed-in user (a MAXUSER row and its PERSON).
 * Holds only the members this project calls.
 */
package psdi.security;

import java.io.Serializable;

public class UserInfo implements Serializable
{
	private static final long serialVersionUID = 1L;
	private static final java.util.concurrent.atomic.AtomicLong SESSIONS = new java.util.concurrent.atomic.AtomicLong();

	private final String userName;
	private final String loginID;
	private final String personId;
	private final long maxSessionID = SESSIONS.incrementAndGet();
	private final transient ConnectionKey connectionKey = new ConnectionKey();

	public UserInfo(String userName, String loginID, String personId)
	{
		this.userName = userName;
		this.loginID = loginID;
		this.personId = personId;
	}

	public String getUserName()
	{
		return userName;
	}

	public String getLoginID()
	{
		return loginID;
	}

	public String getPersonId()
	{
		return personId;
	}

	private String langCode = "ZHT";

	public void setLangCode(String langCode)
	{
		this.langCode = langCode;
	}

	/** The number of this sign-in. */
	public long getMaxSessionID()
	{
		return maxSessionID;
	}

	public ConnectionKey getConnectionKey()
	{
		return connectionKey;
	}
}
