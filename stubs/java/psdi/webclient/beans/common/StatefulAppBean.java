/*
 * Stand-in for the host platform's app bean of objects with a status: an AppBean whose record can be deleted.
 */
package psdi.webclient.beans.common;

import java.rmi.RemoteException;

import psdi.util.MXException;
import psdi.webclient.system.beans.AppBean;

public class StatefulAppBean extends AppBean
{
	/** Deletes the current record and saves. */
	public int DELETE() throws MXException, RemoteException
	{
		getMbo().delete();
		save();
		return 1;
	}
}
