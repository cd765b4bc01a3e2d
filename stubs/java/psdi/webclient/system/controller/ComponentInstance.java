/*
 * Stand-in for the host platform's ComponentInstance: a part of a control, with properties of its own.
 */
package psdi.webclient.system.controller;

public class ComponentInstance extends BaseInstance
{
	private String id;
	private ControlInstance control;
	private AppInstance app;

	void setup(String id, ControlInstance control, AppInstance app)
	{
		this.id = id;
		this.control = control;
		this.app = app;
	}

	public String getId()
	{
		return id;
	}

	public ControlInstance getControl()
	{
		return control;
	}

	AppInstance getApp()
	{
		return app;
	}

	/** A copy of this component under another id. */
	public ComponentInstance clone(String newId)
	{
		ComponentInstance copy = new ComponentInstance();
		copy.setup(newId, control, app);
		return copy;
	}

	public void initialize()
	{
	}
}
