/*
 * After the framework adds a failure row, sets its REC_SEQ to the node's NODE_NO plus a two-digit
 * number one above the highest already used in the same set. Example: with NODE_NO N1 and existing
 * rows "N1-01" and "N1-03", the new row gets "N1-04". If there is no node, the row keeps whatever
 * REC_SEQ it had. RemoteException is printed; MXException is printed and rethrown.
 */
package pridavo.beans.pha;

import java.rmi.RemoteException;
import java.text.DecimalFormat;

import psdi.mbo.MboRemote;
import psdi.mbo.MboSetRemote;
import psdi.util.MXException;
import psdi.webclient.system.beans.AppBean;

public class CustHazopFailureDataBean extends AppBean {
	public CustHazopFailureDataBean() {
	}

	@Override
	public int addrow() throws MXException {
		int code = super.addrow();
		try {
			// 以NODE_NO 為prefix，取得流水號
			MboSetRemote nodeMboSet = this.getMbo().getMboSet("ZZ_HAZOP_REC_NODE");
			MboRemote nodeMbo = nodeMboSet.moveFirst();
			if (nodeMbo == null) {
				return code;
			}
			String nodeNo = nodeMbo.getString("NODE_NO");
			MboSetRemote failureMboSet = this.getMbo().getThisMboSet();
			int max = 0;
			for (MboRemote failureMbo = failureMboSet.moveFirst(); failureMbo != null; failureMbo = failureMboSet.moveNext()) {
				String recSeq = failureMbo.getString("REC_SEQ");
				try {
					// Values that are not numeric once the prefix is removed, including the new
					// row's own empty REC_SEQ, are skipped and do not affect the maximum.
					int seq = Integer.parseInt(recSeq.replace(nodeNo + "-", ""));
					if (seq > max) {
						max = seq;
					}
				} catch (NumberFormatException e) {
				}
			}
			this.getMbo().setValue("REC_SEQ", nodeNo + "-" + new DecimalFormat("00").format(max + 1));
		} catch (RemoteException e) {
			e.printStackTrace();
		} catch (MXException e) {
			e.printStackTrace();
			throw e;
		}
		return code;
	}
}
