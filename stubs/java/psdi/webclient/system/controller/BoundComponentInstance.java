/*
 * Stand-in for the host platform's BoundComponentInstance: a component that, when bound, shows the value of
 * its dataattribute on the current record of its control's data source (the app's record by default).
 */
package psdi.webclient.system.controller;

import psdi.mbo.MboRemote;
import psdi.webclient.system.beans.DataBean;

public class BoundComponentInstance extends ComponentInstance
{
	protected boolean bound;

	@Override
	public void initialize()
	{
		if (!bound)
			return;
		try {
			String datasrc = getControl().getProperty("datasrc");
			DataBean bean = datasrc == null ? getApp().getAppBean() : getApp().getDataBean(datasrc);
			MboRemote mbo = bean.getMbo();
			setProperty("value", mbo == null ? "" : mbo.getString(getProperty("dataattribute")));
		} catch (Exception e) {
			setProperty("value", e.getMessage());
		}
	}

	/** The UI keeps no field errors between events: nothing to take away. */
	public void removeCurrentError()
	{
	}

	/** Whether the field is a query field (its control's inputmode is query). */
	public boolean isQuery()
	{
		return "query".equalsIgnoreCase(getControl().getProperty("inputmode"));
	}

	/** No field here edits default values. */
	public boolean isDefault()
	{
		return false;
	}

	/** Whether the field is read-only (its control's inputmode is readonly). */
	public boolean isReadOnly()
	{
		return "readonly".equalsIgnoreCase(getControl().getProperty("inputmode"));
	}

	/** The attribute the field queries. */
	public String getQbeNameWithPrepend()
	{
		return getProperty("dataattribute");
	}

	/** The UI shows every field afresh after each event: nothing to mark. */
	public void setDataValid(boolean valid)
	{
	}

	boolean isBound()
	{
		return bound;
	}
}
