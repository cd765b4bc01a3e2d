/*
 * Runs workflow actions over each work order of a set and tallies the outcome. routeWf completes,
 * through the WORKFLOW service, the first active assignment that belongs to the given person;
 * reassignWf points every active assignment at a new person and logs one WFREASSIGN transaction
 * per assignment. Both find assignments with activeAssignments and return the map built by result,
 * and a work order with no matching task is counted as a failure without stopping the others.
 */
package common.util;

import java.rmi.RemoteException;
import java.util.HashMap;
import java.util.Map;

import psdi.mbo.MboRemote;
import psdi.mbo.MboSetRemote;
import psdi.mbo.SqlFormat;
import psdi.server.MXServer;
import psdi.util.MXException;
import psdi.workflow.WFAssignmentRemote;
import psdi.workflow.WorkFlowServiceRemote;

/**
 * 工單批次工作流程：呈核 (同意)、退回 (不同意) 及重新派工。
 * 結果 Map 的鍵：成功 (筆數)、失敗 (筆數)、錯誤訊息 (各失敗工單的原因)。
 */
public class WorkflowUtil {

	/** 以 personId 的待辦任務逐筆完成工作流程：forward 為 true 時同意，false 時退回 */
	public static Map<String, String> routeWf(String personId, MboSetRemote woSet, String memo, boolean forward) throws MXException, RemoteException {
		// Looked up once and reused for every work order in the loop.
		WorkFlowServiceRemote wfs = (WorkFlowServiceRemote) MXServer.getMXServer().lookup("WORKFLOW");
		int success = 0;
		StringBuilder errors = new StringBuilder();
		int failure = 0;
		for (MboRemote wo = woSet.moveFirst(); wo != null; wo = woSet.moveNext()) {
			MboSetRemote assignSet = activeAssignments(wo, personId);
			// A work order with no active task for this person counts as a failure, and the loop
			// moves on without calling the service.
			if (assignSet.isEmpty()) {
				failure++;
				errors.append("工單(").append(wo.getString("WONUM")).append(")：無人員 ").append(personId).append(" 的待辦任務\n");
				continue;
			}
			try {
				// Only the first matching assignment is completed; forward true accepts and false
				// rejects, with memo passed to the service.
				wfs.completeAssignment((WFAssignmentRemote) assignSet.moveFirst(), memo, forward);
				success++;
			} catch (MXException e) {
				failure++;
				errors.append("工單(").append(wo.getString("WONUM")).append(")：").append(e.getMessage()).append("\n");
			}
		}
		return result(success, failure, errors);
	}

	/** 將各工單進行中的任務改派給 personId，並記錄工作流程異動 */
	public static Map<String, String> reassignWf(MboSetRemote woSet, String personId, String memo) throws MXException, RemoteException {
		int success = 0;
		int failure = 0;
		StringBuilder errors = new StringBuilder();
		// One transaction set collects the rows for all work orders and is saved once after the
		// loop.
		MboSetRemote transSet = MXServer.getMXServer().getMboSet("WFTRANSACTION", woSet.getUserInfo());
		for (MboRemote wo = woSet.moveFirst(); wo != null; wo = woSet.moveNext()) {
			MboSetRemote assignSet = activeAssignments(wo, null);
			if (assignSet.isEmpty()) {
				failure++;
				errors.append("工單(").append(wo.getString("WONUM")).append(")：無進行中的工作流程任務\n");
				continue;
			}
			// Every active assignment is reassigned, not just one, and each gets its own
			// transaction row copied from the assignment's keys.
			for (MboRemote assign = assignSet.moveFirst(); assign != null; assign = assignSet.moveNext()) {
				assign.setValue("ASSIGNCODE", personId);
				MboRemote trans = transSet.add();
				trans.setValue("TRANSTYPE", "WFREASSIGN");
				trans.setValue("PROCESSNAME", assign.getString("PROCESSNAME"));
				trans.setValue("WFID", assign.getLong("WFID"));
				trans.setValue("ASSIGNID", assign.getInt("ASSIGNID"));
				trans.setValue("OWNERTABLE", assign.getString("OWNERTABLE"));
				trans.setValue("OWNERID", assign.getLong("OWNERID"));
				trans.setValue("PERSONID", personId);
				trans.setValue("TRANSDATE", new java.util.Date());
				trans.setValue("MEMO", memo);
			}
			// Saves this work order's assignments before moving on; success counts work orders,
			// not assignments.
			assignSet.save();
			success++;
		}
		transSet.save();
		return result(success, failure, errors);
	}

	/** 工單進行中的工作流程任務；personId 不為 null 時僅限該人員 */
	private static MboSetRemote activeAssignments(MboRemote wo, String personId) throws MXException, RemoteException {
		// The assigncode filter is appended only when personId is given, so routeWf builds three
		// bind markers and reassignWf two.
		SqlFormat where = new SqlFormat("ownertable=:1 and ownerid=:2 and assignstatus='ACTIVE'" + (personId == null ? "" : " and assigncode=:3"));
		where.setObject(1, "WFASSIGNMENT", "OWNERTABLE", wo.getName());
		where.setObject(2, "WFASSIGNMENT", "OWNERID", String.valueOf(wo.getUniqueIDValue()));
		where.setObject(3, "WFASSIGNMENT", "ASSIGNCODE", personId);
		MboSetRemote assignSet = MXServer.getMXServer().getMboSet("WFASSIGNMENT", wo.getUserInfo());
		assignSet.setWhere(where.format());
		// reset applies the new where clause so the set is fetched again.
		assignSet.reset();
		return assignSet;
	}

	/**
	 * Counts are stored as strings so the map has one value type alongside the newline-separated
	 * error text.
	 */
	private static Map<String, String> result(int success, int failure, StringBuilder errors) {
		Map<String, String> map = new HashMap<String, String>();
		map.put("成功", String.valueOf(success));
		map.put("失敗", String.valueOf(failure));
		map.put("錯誤訊息", errors.toString());
		return map;
	}
}
