/*
 * Lets a delegate complete several selected workflow assignments at once through the WORKFLOW
 * service, accepting them in AGREE_WF or rejecting them in REJECT_WF. Each method collects the
 * numbers of records that fail, reloads the table and always ends by throwing a message exception,
 * which is how the outcome reaches the user.
 */
package pridavo.beans.f_wfassignment;

import java.rmi.RemoteException;
import java.util.Iterator;
import java.util.Vector;

import psdi.mbo.MboRemote;
import psdi.server.MXServer;
import psdi.util.MXApplicationException;
import psdi.util.MXException;
import psdi.webclient.system.beans.DataBean;
import psdi.workflow.WFAssignmentRemote;
import psdi.workflow.WorkFlowServiceRemote;

/**
 * -----------------------------------------------------------------------------
 * DESCRIPTION: 
	代理人可代為 agree 或 reject WF to complete ASSIGNMENT. 
 * -----------------------------------------------------------------------------
 */
public class ZzWFAssignmentDataBean extends DataBean {
	
	/**
	 * Completes each selected assignment with accept set to true and a fixed memo; a failure on
	 * one record does not stop the rest.
	 */
	public void AGREE_WF()throws MXException,java.rmi.RemoteException {
		// 取得表格中被勾選的MBOs
		Vector<MboRemote> agreeMbos = getSelection();
		WorkFlowServiceRemote wfs = (WorkFlowServiceRemote)MXServer.getMXServer().lookup("WORKFLOW");
		
		Iterator<MboRemote> iterator = agreeMbos.iterator();
		String failureWF = "";
		while(iterator.hasNext()) {
			WFAssignmentRemote wfassignmbo = (WFAssignmentRemote)iterator.next();
			try {
				wfs.completeAssignment(wfassignmbo, "This is memo. auto agree", true);
			} catch(Exception e) {
				// 依 OWNERTABLE 欄位(SR 或 WORKORDER)記錄處理失敗的單號
				String ownertable = wfassignmbo.getString("OWNERTABLE");
				// Failures are listed only for SR and WORKORDER owners, each as "number, ", e.g.
				// "WO1, WO2, ".
				if(ownertable.equalsIgnoreCase("SR")) {
					failureWF += wfassignmbo.getMboSet("F_SR").getMbo(0).getString("ticketid") + ", ";
				} else if(ownertable.equalsIgnoreCase("WORKORDER")) {
					failureWF += wfassignmbo.getMboSet("F_WO").getMbo(0).getString("wonum") + ", ";
				}
				
			} 			
		}
		
		
		// Reload before throwing so completed assignments leave the table even though the method
		// ends in an exception.
		reloadTable();
		
		fireStructureChangedEvent();
		
		
		
		// Any recorded failure raises BatchProcessWFFail with the list; otherwise
		// BatchProcessWFDone is the normal end.
		if(!failureWF.equals("")) {
			Object[] msgparams  = {failureWF};
			throw new MXApplicationException("CustomMsg", "BatchProcessWFFail", msgparams);
		}		
		throw new MXApplicationException("CustomMsg", "BatchProcessWFDone");
	}
	
	/**
	 * Mirror of AGREE_WF with accept set to false and a reject memo.
	 */
	public void REJECT_WF()throws MXException,java.rmi.RemoteException {
		// 取得表格中被勾選的MBOs
		Vector<MboRemote> rejectMbos = getSelection();
		WorkFlowServiceRemote wfs = (WorkFlowServiceRemote)MXServer.getMXServer().lookup("WORKFLOW");
		
		Iterator<MboRemote> iterator = rejectMbos.iterator();
		String failureWF = "";
		while(iterator.hasNext()) {
			WFAssignmentRemote wfassignmbo = (WFAssignmentRemote)iterator.next();
			try {
				wfs.completeAssignment(wfassignmbo, "This is memo. auto reject", false);
			} catch(Exception e) {
				String ownertable = wfassignmbo.getString("OWNERTABLE");
				if(ownertable.equalsIgnoreCase("SR")) {
					failureWF += wfassignmbo.getMboSet("F_SR").getMbo(0).getString("ticketid") + ", ";
				} else if(ownertable.equalsIgnoreCase("WORKORDER")) {
					failureWF += wfassignmbo.getMboSet("F_WO").getMbo(0).getString("wonum") + ", ";
				}
			}			
			
		}
		
		reloadTable();
		
		fireStructureChangedEvent();
		
		if(!failureWF.equals("")) {
			Object[] msgparams  = {failureWF};
			throw new MXApplicationException("CustomMsg", "BatchProcessWFFail", msgparams);
		}		
		throw new MXApplicationException("CustomMsg", "BatchProcessWFDone");
	}
	
}
