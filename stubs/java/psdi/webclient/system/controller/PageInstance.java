/*
 * Stand-in for the host platform's PageInstance: the page of an application, whose data bean is the app bean.
 */
package psdi.webclient.system.controller;

import psdi.webclient.system.beans.DataBean;

public class PageInstance extends ControlInstance
{
	private final AppInstance app;

	PageInstance(AppInstance app)
	{
		super(app.getId());
		this.app = app;
	}

	public AppInstance getAppInstance()
	{
		return app;
	}

	public DataBean getDataBean()
	{
		return app.getAppBean();
	}
}
