/*
 * After addrow, sets the new row's SEQ to one more than the largest SEQ in its set; for example,
 * existing values 1, 2 and 5 give 6. RemoteException is printed, and MXException is rethrown to
 * the caller.
 */
package pridavo.beans.pha;

import java.rmi.RemoteException;

import psdi.mbo.MboRemote;
import psdi.mbo.MboSetRemote;
import psdi.util.MXException;
import psdi.webclient.system.beans.AppBean;

public class CustHazopSEQDataBean extends AppBean {
	public CustHazopSEQDataBean() {
	}

	@Override
	public int addrow() throws MXException {
		int code = super.addrow();
		try {
			MboSetRemote mboSet = this.getMbo().getThisMboSet();
			int max = 0;
			for (MboRemote crtMbo = mboSet.moveFirst(); crtMbo != null; crtMbo = mboSet.moveNext()) {
				int seq = crtMbo.getInt("SEQ");
				if (seq > max) {
					max = seq;
				}
			}
			this.getMbo().setValue("SEQ", max + 1);
		} catch (RemoteException e) {
			e.printStackTrace();
		} catch (MXException e) {
			e.printStackTrace();
			throw e;
		}
		return code;
	}
}
