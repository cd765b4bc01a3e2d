/*
 * Stand-in for the host platform's ComponentInstance: a part of a control, with properties of its own.
 */
package psdi.webclient.system.controller;

import java.util.HashMap;
import java.util.Map;

public class ComponentInstance
{
	private String id;
	private ControlInstance control;
	private AppInstance app;
	private final Map<String, String> properties = new HashMap<String, String>();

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

	public String getProperty(String name)
	{
		return properties.get(name);
	}

	public void setProperty(String name, String value)
	{
		properties.put(name, value);
	}

	public void initialize()
	{
	}
}
