/*
 * Stand-in for the host platform's add-from-library dialog bean: its rows are the library documents
 * (DOCINFO); OK attaches those the user ticked, through the subclass's execute(docs).
 */
package psdi.webclient.beans.doclinks;

import java.rmi.RemoteException;

import psdi.mbo.MboSetRemote;
import psdi.util.MXException;
import psdi.webclient.system.beans.DataBean;

public abstract class AddFromLibraryBean extends DataBean
{
	public abstract int execute(MboSetRemote docs) throws MXException, RemoteException;

	@Override
	public int execute() throws MXException, RemoteException
	{
		return execute(getMboSet());
	}

	/** Closes the dialog. */
	public synchronized void close()
	{
		app.closeDialog();
	}
}
