/*
 * Stand-in for the host platform's ControlInstance: a control of an application's presentation, with its
 * properties.
 */
package psdi.webclient.system.controller;

public class ControlInstance extends BaseInstance
{
	public ControlInstance()
	{
	}

	public ControlInstance(String id)
	{
		setProperty("id", id);
	}

	public String getId()
	{
		return getProperty("id");
	}

	public void setVisibility(boolean visible)
	{
		setProperty("visible", String.valueOf(visible));
	}
}
