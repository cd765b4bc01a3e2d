/*
 * Stand-in for the host platform's UserInfo: a signed-in user (a MAXUSER row and its PERSON).
 * Holds only the members this project calls.
 */
package psdi.security;

import java.io.Serializable;

public class UserInfo implements Serializable
{
	private static final long serialVersionUID = 1L;

	private final String userName;
	private final String loginID;
	private final String personId;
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

	public ConnectionKey getConnectionKey()
	{
		return connectionKey;
	}
}
