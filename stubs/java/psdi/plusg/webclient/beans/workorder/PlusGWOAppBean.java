/*
 * Stand-in for the host platform's work order app bean of its oil-and-gas add-on: an AppBean over work orders
 * that knows its results list.
 */
package psdi.plusg.webclient.beans.workorder;

import psdi.webclient.system.beans.AppBean;
import psdi.webclient.system.beans.DataBean;
import psdi.webclient.system.beans.ResultsBean;
import psdi.webclient.system.controller.AppInstance;

public class PlusGWOAppBean extends AppBean
{
	protected ResultsBean resultsBean;

	@Override
	public void setupBean(String id, AppInstance app, DataBean parent, String relationship, String mboName)
	{
		super.setupBean(id, app, parent, relationship, mboName);
		resultsBean = app.getResultsBean();
	}
}
