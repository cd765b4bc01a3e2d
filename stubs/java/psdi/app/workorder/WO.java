/*
 * Stand-in for the host platform's work order Mbo. createWorkorder copies this work order, with its
 * multiple assets and locations (MULTIASSETLOCCI), into a new one of its own key number and initial status.
 */
package psdi.app.workorder;

import java.rmi.RemoteException;

import psdi.mbo.Mbo;
import psdi.mbo.MboRemote;
import psdi.mbo.MboSet;
import psdi.mbo.MboSetRemote;
import psdi.util.MXException;

public class WO extends Mbo implements WORemote
{
	public WO(MboSet ms)
	{
		super(ms);
	}

	public WORemote createWorkorder(MboSetRemote workorders, String wonum, boolean copyAll) throws MXException, RemoteException
	{
		WO copy = (WO) workorders.add();
		for (String attr : ((MboSet) getThisMboSet()).getAttributeNames())
			if (!attr.matches("WORKORDERID|WONUM|STATUS") && !isNull(attr))
				copy.setValue(attr, getString(attr), NOACCESSCHECK);
		if (wonum != null)
			copy.setValue("WONUM", wonum);
		MboSetRemote copies = copy.getMboSet("MULTIASSETLOCCI");
		MboSetRemote multis = getMboSet("MULTIASSETLOCCI");
		for (MboRemote multi = multis.moveFirst(); multi != null; multi = multis.moveNext()) {
			MboRemote multiCopy = copies.add();
			for (String attr : ((MboSet) multis).getAttributeNames())
				if (!attr.matches("MULTIID|RECORDKEY") && !multi.isNull(attr) && multiCopy.isNull(attr))
					multiCopy.setValue(attr, multi.getString(attr), NOACCESSCHECK);
		}
		return copy;
	}
}
