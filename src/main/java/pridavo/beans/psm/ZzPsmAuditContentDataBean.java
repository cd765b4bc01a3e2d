/*
 * Sets the audit content table's filter and label before its first load, based on the
 * PSM_NOT_FINISH_DETAIL session flag that the toggle and results actions write.
 */
package pridavo.beans.psm;

import java.rmi.RemoteException;

import psdi.util.MXException;
import psdi.webclient.system.beans.DataBean;
import psdi.webclient.system.controller.ControlInstance;
import psdi.webclient.system.session.WebClientSession;

public class ZzPsmAuditContentDataBean extends DataBean {
	
	@Override
	protected void initialize() throws MXException,RemoteException {
		WebClientSession session = this.app.getWebClientSession();
		Object param = session.getAttribute("PSM_NOT_FINISH_DETAIL");
		
		// A null flag shows all rows under a grey label. Any non-null value shows only rows whose
		// CURT_STATUS is null or not closed, under a red label.
		if ( param == null ) {
			getMboSet().setWhere("1=1");
			
			ControlInstance ci = this.clientSession.getControlInstance("AUDIT_CONTENT_TABLE");
			ci.setProperty("label", "查核內容 <span style='color:grey;font-weight:normal;'>(全)</span>");
			ci.setProperty("inlisttab", "true");
		}else{
		    getMboSet().setWhere("(CURT_STATUS is null or CURT_STATUS != '已結案')");
		    
		    ControlInstance ci = this.clientSession.getControlInstance("AUDIT_CONTENT_TABLE");
		    ci.setProperty("label", "查核內容 <span style='color:red;font-weight:normal;'>(未結案)</span>");
		    ci.setProperty("inlisttab", "true");
		}
		// This runs after setWhere so the first fetch uses the chosen filter.
		super.initialize();
	}
}
