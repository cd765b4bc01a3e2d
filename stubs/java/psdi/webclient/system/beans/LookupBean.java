/*
 * Stand-in for the host platform's LookupBean: the lookup dialog of a field. Its parent is the data source of
 * the field (the return attribute); its rows are the list the field's lookup offers.
 */
package psdi.webclient.system.beans;

import java.rmi.RemoteException;

import psdi.mbo.Mbo;
import psdi.mbo.MboSetRemote;
import psdi.util.MXException;

public class LookupBean extends DataBean
{
	@Override
	public MboSetRemote getMboSet() throws MXException, RemoteException
	{
		if (mboSetRemote == null)
			mboSetRemote = ((Mbo) parent.getMbo()).getMboValue(parent.getReturnAttribute()).getList();
		return mboSetRemote;
	}

	/** The title of an attribute: the data dictionary holds no titles here, so its name. */
	public String getTitle(String attr)
	{
		return attr;
	}

	/** The parent's record changed through the lookup. */
	public void fireChildChangedEvent()
	{
		parent.fireDataChangedEvent();
	}
}
