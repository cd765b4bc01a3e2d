/*
 * Stand-in for the host platform's yes/no question: thrown to ask the user, it is shown by the UI; the
 * user's answer is kept under the question's id until the event that asked reads it with getUserInput.
 */
package psdi.util;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import psdi.security.UserInfo;
import psdi.server.MXServer;

public class MXApplicationYesNoCancelException extends MXApplicationException
{
	private static final long serialVersionUID = 1L;

	public static final int NULL = -1;
	public static final int YES = 8;
	public static final int NO = 16;

	private static final Map<String, Integer> ANSWERS = new ConcurrentHashMap<String, Integer>();

	private final String id;

	public MXApplicationYesNoCancelException(String id, String group, String key)
	{
		super(group, key);
		this.id = id;
	}

	public MXApplicationYesNoCancelException(String id, String group, String key, Object[] params)
	{
		super(group, key, params);
		this.id = id;
	}

	public String getId()
	{
		return id;
	}

	/** Keeps the user's answer to the question of this id. */
	public static void setUserInput(String id, UserInfo userInfo, int answer)
	{
		ANSWERS.put(userInfo.getUserName() + "|" + id, answer);
	}

	/** The user's answer to the question of this id, read once; NULL when there is none. */
	public static int getUserInput(String id, MXServer mxServer, UserInfo userInfo)
	{
		Integer answer = ANSWERS.remove(userInfo.getUserName() + "|" + id);
		return answer == null ? NULL : answer;
	}
}
