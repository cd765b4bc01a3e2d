/*
 * Numbers new region line rows one past the largest SERIAL in the bean's set. The first row gets
 * 1, and existing 1, 4, 2 give 5.
 */
package pridavo.beans.itpm;

import java.rmi.RemoteException;

import psdi.mbo.MboRemote;
import psdi.mbo.MboSetRemote;
import psdi.util.MXException;
import psdi.webclient.system.beans.DataBean;

public class ZzRegionLineDataBean extends DataBean {

	@Override
	public int addrow() throws MXException {
		try {

			// Taken before super.addrow() so the blank new row is not scanned.
			int max = getMaxSerial(this);

			super.addrow();

			MboRemote mbo = getMbo();
			mbo.setValue("SERIAL", max + 1);
		} catch (RemoteException e) {
			e.printStackTrace();
		}
		return 1;
	}

	/**
	 * 傳回最大Serial
	 */
	private int getMaxSerial(DataBean dataBean) throws RemoteException, MXException {
		MboSetRemote mboSet = dataBean.getMboSet();
		int max = 0;
		for (MboRemote mbo = mboSet.moveFirst(); mbo != null; mbo = mboSet.moveNext()) {
			// Rows with no SERIAL do not count toward the maximum.
			if (mbo.isNull("SERIAL")) {
				continue;
			}
			int serial = mbo.getInt("SERIAL");
			if (serial > max) {
				max = serial;
			}
		}
		return max;
	}
}
