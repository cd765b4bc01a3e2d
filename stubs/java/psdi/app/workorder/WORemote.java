/*
 * Stand-in for the host platform's work order. Holds only the members this project calls.
 */
package psdi.app.workorder;

import java.rmi.RemoteException;

import psdi.mbo.MboRemote;
import psdi.mbo.MboSetRemote;
import psdi.util.MXException;

public interface WORemote extends MboRemote
{
	WORemote createWorkorder(MboSetRemote workorders, String wonum, boolean copyAll) throws MXException, RemoteException;
}
