/*
 * Stand-in for the host platform's MXLoggerFactory: holds only the members this project calls.
 */
package psdi.util.logging;

public class MXLoggerFactory
{
	public static MXLogger getLogger(String name)
	{
		return new MXLogger(name);
	}
}
