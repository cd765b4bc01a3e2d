/*
 * Stand-in for the host platform's AppBean: the bean of an application's main object and current record.
 * Holds only the members this project calls.
 */
package psdi.webclient.system.beans;

import java.rmi.RemoteException;

import psdi.mbo.MboSet;
import psdi.mbo.MboSetRemote;
import psdi.util.MXException;

public class AppBean extends DataBean
{
	public void initializeApp() throws MXException, RemoteException
	{
	}

	public int SAVE() throws MXException, RemoteException
	{
		save();
		return 1;
	}

	/** A new record, which becomes the current one. */
	public int INSERT() throws MXException, RemoteException
	{
		getMboSet().add();
		app.recordChanged();
		return 1;
	}

	/** Makes the record of this unique id the current one, read from the database when it is not among the rows. */
	public void moveToUniqueId(long uid) throws MXException, RemoteException
	{
		MboSetRemote set = getMboSet();
		for (int i = 0; set.getMbo(i) != null; i++)
			if (set.getMbo(i).getUniqueIDValue() == uid) {
				set.moveTo(i);
				app.recordChanged();
				return;
			}
		set.setWhere(((MboSet) set).getUniqueIDName() + "=" + uid);
		set.reset();
		set.moveFirst();
		app.recordChanged();
	}
}
