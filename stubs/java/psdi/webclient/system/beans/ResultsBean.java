/*
 * Stand-in for the host platform's ResultsBean: the list of an application's records. Holds only the members
 * this project calls.
 */
package psdi.webclient.system.beans;

import java.rmi.RemoteException;

import psdi.mbo.MboRemote;
import psdi.mbo.MboSetRemote;
import psdi.util.MXException;

public class ResultsBean extends DataBean
{
	/** The list shows the application's main set: what either bean sets on it, the other sees. */
	@Override
	public MboSetRemote getMboSet() throws MXException, RemoteException
	{
		return app.getAppBean().getMboSet();
	}

	/** Opens the record of the list row that the event's value names. */
	public int selectrecord() throws MXException, RemoteException
	{
		int row = Integer.parseInt(String.valueOf(clientSession.getCurrentEvent().getValue()));
		MboRemote mbo = getMbo(row);
		if (mbo != null)
			((AppBean) app.getAppBean()).moveToUniqueId(mbo.getUniqueIDValue());
		return 1;
	}
}
