/*
 * Stand-in for the host platform's dialog that creates a service request on a location: execute saves the new
 * ticket on the app's current location.
 */
package psdi.webclient.beans.location;

import java.rmi.RemoteException;

import psdi.util.MXException;
import psdi.util.MXSystemException;
import psdi.webclient.system.beans.DataBean;

public class TicketBean extends DataBean
{
	@Override
	public int execute() throws MXException
	{
		try {
			getMbo().setValue("LOCATION", app.getAppBean().getMbo().getString("LOCATION"));
		} catch (RemoteException e) {
			throw new MXSystemException("system", "remote", e);
		}
		save();
		return 1;
	}
}
