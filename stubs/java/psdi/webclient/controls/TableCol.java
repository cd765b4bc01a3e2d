/*
 * Stand-in for the host platform's table column control: a column of a table showing its dataattribute.
 */
package psdi.webclient.controls;

import java.util.ArrayList;
import java.util.List;

import psdi.webclient.system.controller.ComponentInstance;
import psdi.webclient.system.controller.ControlInstance;
import psdi.webclient.system.controller.WebClientEvent;
import psdi.webclient.system.session.WebClientSession;

/**
 * Here setWebClientSession and broadcastEvent are empty, so no session is kept and no event
 * reaches the added components.
 */
public class TableCol extends ControlInstance
{
	private final List<ComponentInstance> components = new ArrayList<ComponentInstance>();
	private Table table;

	public void setWebClientSession(WebClientSession session)
	{
	}

	public void resetDataSource(String datasrc)
	{
		setProperty("datasrc", datasrc);
	}

	public void setRenderId(String renderId)
	{
		setProperty("renderid", renderId);
	}

	public void setTableControl(Table table)
	{
		this.table = table;
	}

	public void broadcastEvent(WebClientEvent event)
	{
	}

	public void addComponent(ComponentInstance component)
	{
		components.add(component);
	}

	public List<ComponentInstance> getComponents()
	{
		return components;
	}
}
