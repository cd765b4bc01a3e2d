/*
 * Stand-in for the host platform's attachments (DOCLINKS) set. Holds only the members this project calls.
 */
package psdi.app.doclink;

import java.rmi.RemoteException;

import psdi.mbo.MboSetRemote;
import psdi.util.MXException;

public interface DoclinksSetRemote extends MboSetRemote
{
	void addDoclinksForSelectedDocinfo(DocinfoSetRemote docs, String app, String doctype) throws MXException, RemoteException;
}
