/*
 * App bean listing inspection results that still need tracing. initializeApp looks up the
 * signed-in user's PERSON record and presets a work-order department QBE. It shows the department
 * filter field only for users exempt from the lock. NO_CLOSING_AND_RECENTLY_LIST replaces the
 * set's app where clause with a follow-up filter whose day window comes from the current event
 * value. It then re-queries and refreshes.
 */
package pridavo.beans.itpm;

import common.util.StringUtil;

import java.rmi.RemoteException;

import psdi.mbo.MboRemote;
import psdi.mbo.MboSetRemote;
import psdi.server.MXServer;
import psdi.util.MXException;
import psdi.webclient.system.controller.ControlInstance;
import psdi.webclient.system.controller.WebClientEvent;

public class ZzInspTracingAppBean extends ZzWoInspAbnResultDataBean {

	public void NO_CLOSING_AND_RECENTLY_LIST() throws MXException, RemoteException {
		System.out.println("### ZzInspTracingAppBean.NO_CLOSING_AND_RECENTLY_LIST() ");
		// days stays 0 when there is no event value or it is not an integer; for example " 7 "
		// becomes 7 and "abc" becomes 0.
		String days = "0";
		WebClientEvent curtEvent = clientSession.getCurrentEvent();
		if (curtEvent != null && curtEvent.getValue() != null) {
			String value = (String) curtEvent.getValue();
			if (!StringUtil.isEmpty(value)) {
				// 僅接受整數天數，避免值被直接拼入 SQL
				try {
					days = String.valueOf(Integer.parseInt(value.trim()));
				} catch (NumberFormatException e) {
					days = "0";
				}
			}
		}

		// A row qualifies when it has no error handling, no trace number, or ZZ_TRACE_ORIGIN is 1
		// and it points to either of two things. One is a tracing record whose status differs from
		// the literal or that was created within days days. The other is an SR ticket not CANCEL,
		// RESOLVED or CLOSED. DATEDIFF and GETDATE are SQL Server functions.
		StringBuffer appWhere = new StringBuffer();
		appWhere.append("zz_result='異常' and location is not null and orgid='RBU' and ");
		appWhere.append("(");
		appWhere.append("   zz_errorhandle is null or ");
		appWhere.append("   zz_trace_no is null or ");
		appWhere.append("   (ZZ_TRACE_ORIGIN = 1 and ( ");
		appWhere.append("       zz_trace_no in ( select trace_no from zz_insp_tracing where status!='已關閉' or DATEDIFF(day, createdate, GETDATE())<=" + days + " ) or ");
		appWhere.append("       zz_trace_no in ( select ticketid from SR where status not in ('CANCEL','RESOLVED','CLOSED') )      ");
		appWhere.append("   )) ");
		appWhere.append(")");

		MboSetRemote mboSet = getMboSet();
		mboSet.setAppWhere(appWhere.toString());
		// reset re-runs the query so the new app where clause takes effect before listeners are
		// notified.
		mboSet.reset();
		fireDataChangedEvent();
	}


	@Override
	public void initializeApp() throws MXException, RemoteException {

		//	以登入者的 員工資料為準，依部門 或 權限 決定是否鎖定部門條件
		MboSetRemote personSet = MXServer.getMXServer().getMboSet("PERSON", clientSession.getUserInfo());
		personSet.setWhere("PERSONID='" + clientSession.getUserInfo().getPersonId() + "' ");
		personSet.reset();
		if (!personSet.isEmpty()) {
			MboRemote personMbo = personSet.getMbo(0);
			String title = personMbo.getString("TITLE");
			String dept = personMbo.getString("F_DEPT");

			// A department ending in 00 widens to a wildcard on its first two characters: "3100"
			// becomes "31*", while "3150" stays exact.
			String targetQbe = dept.endsWith("00") ? dept.substring(0, 2) + "*" : dept;
			setQbe("ZZ_INSPECTIONRESULT.WORKORDER.F_DEPT", targetQbe);

			// The filter stays locked unless the user is in group M70PSM or M70AD1 or passes the
			// title or person check below.
			boolean isLockDept = true;
			MboSetRemote groupMboSet = personMbo.getMboSet("USER.GROUPUSER");
			for (int i = 0; i < groupMboSet.count(); i++) {
				MboRemote groupMbo = groupMboSet.getMbo(i);
				String groupName = groupMbo.getString("GROUPNAME");
				if ("M70PSM".equals(groupName) || "M70AD1".equals(groupName)) {
					isLockDept = false;
					break;
				}
			}
			/**  在以下 角色 不需要 鎖定 部門: P01 經理; P02 (正工, 工程師)  */
			if ("P01".equals(title) || "P02".equals(title) || "MAXADMIN".equalsIgnoreCase(personMbo.getString("PERSONID"))) {
				isLockDept = false;
			}
			// A locked user gets showfilterfield false on WO_DEPT_COL. With no PERSON match,
			// neither the QBE nor this control is touched.
			ControlInstance ci = clientSession.getControlInstance("WO_DEPT_COL");
			ci.setProperty("showfilterfield", Boolean.toString(!isLockDept));
		}
		super.initializeApp();
	}

}
