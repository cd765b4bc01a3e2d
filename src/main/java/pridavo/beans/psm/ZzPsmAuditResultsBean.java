/*
 * Picks the content table filter when a record is opened from the results list. The standard
 * select clears the session flag to show all content rows, and CUST_SELECTRECORD sets it to show
 * only unfinished rows. Both then move the app bean to the chosen record before selecting it.
 */
package pridavo.beans.psm;

import java.rmi.RemoteException;

import psdi.mbo.MboRemote;
import psdi.util.MXException;
import psdi.webclient.system.beans.AppBean;
import psdi.webclient.system.beans.ResultsBean;
import psdi.webclient.system.session.WebClientSession;

public class ZzPsmAuditResultsBean extends ResultsBean {
	
	@Override
	public int selectrecord() throws MXException, RemoteException {
		WebClientSession session = this.app.getWebClientSession();
		session.setAttribute("PSM_NOT_FINISH_DETAIL", null);
		forceRefresh();
		return super.selectrecord();
	}
	
	public int CUST_SELECTRECORD() throws MXException, RemoteException {
		WebClientSession session = this.app.getWebClientSession();
		session.setAttribute("PSM_NOT_FINISH_DETAIL", true);
		forceRefresh();
		return super.selectrecord();
	}

	/**
	 * Reads the current row's ZZ_PSM_AUDIT_MAINID, moves the app bean to that id, then resets the
	 * results set. It does nothing when no row is current.
	 */
	private void forceRefresh() throws RemoteException, MXException {
		MboRemote currentMbo = getMbo();
		if (currentMbo != null) {
			long uid = currentMbo.getLong("ZZ_PSM_AUDIT_MAINID");
			((AppBean) this.app.getAppBean()).moveToUniqueId(uid);
			this.reset();
		}
	}
}
