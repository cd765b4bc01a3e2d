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

	boolean isBound()
	{
		return bound;
	}
}
