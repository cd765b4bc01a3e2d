/*
 * Stand-in for the host platform's MXApplicationException: holds only the members this project calls.
 */
package psdi.util;

public class MXApplicationException extends MXException
{
	private static final long serialVersionUID = 1L;

	public MXApplicationException(String group, String key)
	{
		super(group, key);
	}

	public MXApplicationException(String group, String key, Object[] params)
	{
		super(group, key, params);
	}

	public MXApplicationException(String group, String key, Throwable cause)
	{
		super(group, key, cause);
	}
}
