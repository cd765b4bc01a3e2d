/*
 * Each time it initializes, this bean limits the audit content list to rows that are not closed,
 * including rows with no CURT_STATUS.
 */
package pridavo.beans.psm;

import java.rmi.RemoteException;

import psdi.mbo.MboSetRemote;
import psdi.util.MXException;
import psdi.webclient.system.beans.DataBean;

public class ZzPsmAuditContentListDataBean extends DataBean {
		
	public ZzPsmAuditContentListDataBean () {
	}
	
	@Override
	protected void initialize() throws MXException,RemoteException {
		MboSetRemote contentMboSet = getMboSet();
		//未結案
		contentMboSet.setWhere("CURT_STATUS is null or CURT_STATUS!='已結案' ");
		// The reset comes before the parent initialize so the filter applies to the first fetch.
		contentMboSet.reset();
		super.initialize();
	}
}
