/*
 * Stand-in for the host platform's ticket (service request) app bean: an AppBean that knows its app's id
 * and its results list.
 */
package psdi.webclient.beans.servicedesk;

import psdi.webclient.system.beans.AppBean;
import psdi.webclient.system.beans.DataBean;
import psdi.webclient.system.beans.ResultsBean;
import psdi.webclient.system.controller.AppInstance;

public class TicketAppBean extends AppBean
{
	protected String appName;
	protected ResultsBean resultsBean;

	@Override
	public void setupBean(String id, AppInstance app, DataBean parent, String relationship, String mboName)
	{
		super.setupBean(id, app, parent, relationship, mboName);
		appName = app.getId();
		resultsBean = app.getResultsBean();
	}
}
