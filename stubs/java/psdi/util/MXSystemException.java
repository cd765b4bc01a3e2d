/*
 * Stand-in for the host platform's MXSystemException: holds only the members this project calls.
 */
package psdi.util;

public class MXSystemException extends MXException
{
	private static final long serialVersionUID = 1L;

	public MXSystemException(String group, String key, Throwable cause)
	{
		super(group, key, cause);
	}
}
