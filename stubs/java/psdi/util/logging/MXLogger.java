/*
 * Stand-in for the host platform's MXLogger: holds only the members this project calls. It prints.
 */
package psdi.util.logging;

/**
 * Prints to standard output and always reports info enabled; debug only when the mxe.logging.debug
 * system property is true.
 */
public class MXLogger
{
	private final String name;

	MXLogger(String name)
	{
		this.name = name;
	}

	public boolean isDebugEnabled()
	{
		return Boolean.getBoolean("mxe.logging.debug");
	}

	public boolean isInfoEnabled()
	{
		return true;
	}

	public void debug(Object message)
	{
		if (isDebugEnabled())
			print("DEBUG", message, null);
	}

	public void info(Object message)
	{
		print("INFO", message, null);
	}

	public void warn(Object message)
	{
		print("WARN", message, null);
	}

	public void error(Object message)
	{
		print("ERROR", message, null);
	}

	public void error(Object message, Throwable t)
	{
		print("ERROR", message, t);
	}

	private void print(String level, Object message, Throwable t)
	{
		System.out.println(level + " [" + name + "] " + message);
		if (t != null)
			t.printStackTrace(System.out);
	}
}
