/*
 * Stand-in for the host platform's ControlInstance: a control of an application's presentation, with its
 * properties.
 */
package psdi.webclient.system.controller;

public class ControlInstance extends BaseInstance implements ControlHandler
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

	/** The page of the application the control belongs to. */
	public PageInstance getPage()
	{
		BaseInstance top = this;
		while (top.getParentInstance() != null)
			top = top.getParentInstance();
		return ((AppInstance) top).getPage();
	}

	public void setVisibility(boolean visible)
	{
		setProperty("visible", String.valueOf(visible));
	}
}
