/*
 * Stand-in for the host platform's UI helper. Holds only the members this project calls.
 */
package psdi.webclient.system.controller;

import psdi.util.MXException;
import psdi.webclient.system.beans.DataBean;
import psdi.webclient.system.session.WebClientSession;

public class Utility
{
	/** A data source of the session's application that has started (is shown); null otherwise. */
	public static DataBean getDataBean(WebClientSession session, String id)
	{
		return session.getCurrentApp().getStartedDataBean(id);
	}

	public static void showMessageBox(WebClientEvent event, MXException message)
	{
		event.getWebClientSession().showMessageBox(event, message);
	}
}
