/*
 * Stand-in for the host platform's ControlInstance: a control of an application's presentation, with its
 * properties.
 */
package psdi.webclient.system.controller;

import java.util.HashMap;
import java.util.Map;

public class ControlInstance
{
	private final String id;
	private final Map<String, String> properties = new HashMap<String, String>();

	public ControlInstance(String id)
	{
		this.id = id;
	}

	public String getId()
	{
		return id;
	}

	public String getProperty(String name)
	{
		return properties.get(name);
	}

	public void setProperty(String name, String value)
	{
		properties.put(name, value);
	}
}
