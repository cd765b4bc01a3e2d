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
	private BaseInstance parentInstance;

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

	/** The node this one is nested in; the application for a top-level control. */
	public BaseInstance getParentInstance()
	{
		return parentInstance;
	}

	void setParentInstance(BaseInstance parentInstance)
	{
		this.parentInstance = parentInstance;
		parentInstance.children.add(this);
	}

	/** The UI session of the application the node belongs to. */
	public psdi.webclient.system.session.WebClientSession getWebClientSession()
	{
		return parentInstance == null ? null : parentInstance.getWebClientSession();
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
