/*
 * Stand-in for the host platform's ticket Mbo with its status: a new ticket is reported now; changeStatus sets
 * STATUS and STATUSDATE and records the change in TKSTATUS.
 */
package psdi.app.ticket;

import java.rmi.RemoteException;
import java.util.Date;

import psdi.mbo.Mbo;
import psdi.mbo.MboRemote;
import psdi.mbo.MboSet;
import psdi.util.MXException;

public class Ticket extends Mbo
{
	public Ticket(MboSet ms)
	{
		super(ms);
	}

	/** A new ticket is reported now. */
	@Override
	public void add() throws MXException, RemoteException
	{
		setValue("REPORTDATE", new Date(), NOACCESSCHECK);
	}

	public void changeStatus(String status, Date date, String memo) throws MXException, RemoteException
	{
		MboRemote change = getMboSet("TKSTATUS").add();
		change.setValue("STATUS", status);
		change.setValue("CHANGEDATE", date);
		change.setValue("MEMO", memo);
		change.setValue("CHANGEBY", getUserInfo().getPersonId());
		setValue("STATUS", status, NOACCESSCHECK);
		setValue("STATUSDATE", date, NOACCESSCHECK);
	}
}
