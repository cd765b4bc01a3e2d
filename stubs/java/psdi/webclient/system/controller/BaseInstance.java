/*
 * Stand-in for the host platform's BaseInstance: a node of an application's presentation, with its
 * properties and child nodes.
 */
package psdi.webclient.system.controller;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class BaseInstance
{
	private final Map<String, String> properties = new HashMap<String, String>();
	private final List<BaseInstance> children = new ArrayList<BaseInstance>();

	public String getProperty(String name)
	{
		return properties.get(name);
	}

	public void setProperty(String name, String value)
	{
		properties.put(name, value);
	}

	/** All the properties, as the /ui stand-in shows them. */
	public Map<String, String> getProperties()
	{
		return new java.util.TreeMap<String, String>(properties);
	}

	public List<BaseInstance> getChildren()
	{
		return children;
	}

	public int getChildCount()
	{
		return children.size();
	}

	/** What kind of control this is: its "type" property (textbox, checkbox...). */
	public Descriptor getDescriptor()
	{
		return new Descriptor(getProperty("type") == null ? "" : getProperty("type"));
	}

	public static class Descriptor
	{
		private final String name;

		Descriptor(String name)
		{
			this.name = name;
		}

		public String getName()
		{
			return name;
		}
	}
}
