/*
 * Stand-in for the host platform's combobox control: a drop-down list of the values the lookup of its
 * dataattribute offers, on its data source (datasrc).
 */
package psdi.webclient.controls;

import psdi.webclient.system.beans.DataBean;
import psdi.webclient.system.beans.DataBeanListener;
import psdi.webclient.system.controller.ControlInstance;

public class Combobox extends ControlInstance implements DataBeanListener
{
	public String getDataSource()
	{
		return getProperty("datasrc");
	}

	public String getType()
	{
		return getDescriptor().getName();
	}

	public void dataChangedEvent(DataBean speaker)
	{
	}

	public void structureChangedEvent(DataBean speaker)
	{
	}
}
