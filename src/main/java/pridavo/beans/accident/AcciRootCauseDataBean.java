/*
 * Gives each newly added row a SERIAL number. After the standard add, it scans every row in the
 * set and picks the smallest positive serial not yet used, or one past the highest when there is
 * no gap.
 */
package pridavo.beans.accident;

import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.List;

import psdi.mbo.MboRemote;
import psdi.mbo.MboSetRemote;
import psdi.util.MXException;
import psdi.webclient.system.beans.DataBean;

public class AcciRootCauseDataBean extends DataBean {
	
	public int addrow() throws MXException {
		super.addrow(); 
		try {
			MboSetRemote mboSet = getMboSet();
			List<Integer> containList = new ArrayList<Integer>();
			int max = 0;
			for (int i = 0; i < mboSet.count(); i++) {
				MboRemote mbo = mboSet.getMbo(i);
				int serial = mbo.getInt("SERIAL");
				if (!containList.contains(serial)) {
					containList.add(serial);
				}
				if (max < serial) {
					max = serial;
				}
			}
			int temp = 0;
			// Example: existing serials 1, 2 and 4 leave the first gap at 3. Serials 1, 2 and 3
			// have no gap, so temp stays 0 and becomes 4 below.
			for (int i = 1; i <= max; i++) {
				if (!containList.contains(i)) {
					temp = i;
					break;
				}
			}
			if (temp == 0) {
				temp = max + 1;
			}
			getMbo().setValue("SERIAL", temp);
		} catch (RemoteException e) {
			e.printStackTrace();
		}
		return 1;
	}
}
