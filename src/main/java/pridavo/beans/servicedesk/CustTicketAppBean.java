/*
 * Adds per-application behaviour to the ticket bean, chosen by appName. SR_CPC restricts results
 * to a fixed status list on load, ZZ_REPNIKRQ refuses a second open request for the same location,
 * and TA_CPC runs checkAutoPM before the standard save. checkAutoPM validates the PM numbers in
 * ZZ_SRTA and collects route stops flagged for scaffolding, insulation and paint.
 * checkZzSrTaOrCreatePM finds or creates the route and PM for each trade, and syncCustomRouteStop
 * makes that route's stops match what was collected. The bean also creates a linked MOC request
 * and offers search buttons for all tickets or closed tickets.
 */
package pridavo.beans.servicedesk;

import java.rmi.RemoteException;
import java.sql.ResultSet;
import java.util.HashMap;
import java.util.LinkedHashMap;

import psdi.mbo.DBShortcut;
import psdi.mbo.MboRemote;
import psdi.mbo.MboSetRemote;
import psdi.security.ConnectionKey;
import psdi.security.UserInfo;
import psdi.server.MXServer;
import psdi.util.MXApplicationException;
import psdi.util.MXException;
import psdi.webclient.beans.servicedesk.TicketAppBean;
import psdi.webclient.system.controller.MXGenericException;

public class CustTicketAppBean extends TicketAppBean {
	/**
	 * Set in initialize; getDefaultDept reads the person id from it, so SEARCH_CLS depends on
	 * initialize having run.
	 */
	UserInfo ui;
    public CustTicketAppBean()
    {
    	
    }
    
    protected void initialize() throws RemoteException, MXException
    {
        super.initialize();
        ui = getMXSession().getUserInfo();
        
        if ("SR_CPC".equalsIgnoreCase(appName)){
            // A comma-separated list of "=" values matches a record whose status equals any one of
            // them.
            resultsBean.setQbe("STATUS", "=COMP,=INPROG,=NEW,=RETURN,=QUEUED,=RESOLVED,=WOCANCEL");
            
            
        }

    }
    
    public int SAVE() throws MXException, RemoteException
    {
    	if ("ZZ_REPNIKRQ".equalsIgnoreCase(appName)){
            //防止定報修單重複申請
            MboRemote mbo = getMbo();
            // Only new records are checked, so editing an existing request never hits the
            // duplicate error.
            if (mbo.toBeAdded()){
                String location = mbo.getString("LOCATION");
                if (location != null && !location.equals("")){
                	// Quotes are doubled to keep the location a single SQL literal, and closed or
                	// cancelled requests do not count as duplicates.
                	MboSetRemote alreadyReportedSet = mbo.getMboSet("$SIMILARSR", "SR", 
                			"LOCATION='" + location.replace("'", "''") + "' AND (STATUS <> 'CLOSED' AND STATUS <> 'CANCEL')");
                	if (!alreadyReportedSet.isEmpty()){
                		throw new MXGenericException("workorder", "problemalreadyreported");
                	}
                }
            }
            
    	}else if("TA_CPC".equalsIgnoreCase(appName)){
    		checkAutoPM();
    	}
    	
    	
        return super.SAVE();
    }

    /**
     * 偵測是否為自動排程之大修保養計劃
     */
    private void checkAutoPM() throws RemoteException, MXApplicationException, MXException {
    	MboRemote mbo = this.getMbo();
    	MboSetRemote zzSrTaSet = mbo.getMboSet("ZZ_SRTA");
    	String tempYear = null;
    	String tempDept = null;
		try {
			if (!zzSrTaSet.isEmpty()) {
				//紀錄key:ROUTE_STOPSEQUENCE value:ROUTE_STOP物件
				HashMap<String, MboRemote> sMap1 = new LinkedHashMap<String, MboRemote>();
				HashMap<String, MboRemote> sMap2 = new LinkedHashMap<String, MboRemote>();
				HashMap<String, MboRemote> sMap3 = new LinkedHashMap<String, MboRemote>();
				MboRemote zzSrTaS1 = null;
				MboRemote zzSrTaS2 = null;
				MboRemote zzSrTaS3 = null;
				for (MboRemote zzSrTa = zzSrTaSet.moveFirst(); zzSrTa != null; zzSrTa = zzSrTaSet.moveNext()) {
					String pmNum = zzSrTa.getString("PMNUM");
					// Position 3 must be a dash, so the year prefix is exactly three characters.
					if (pmNum.length() < 4 || pmNum.charAt(3) != '-') {
						String msg[] = { "大修保養計劃，需符合格式(年份-工場-代號)，例：「111-RDS1-A01」" };
						throw new MXApplicationException("CustomMsg", "CustomErrorWithParam", msg);
					}
					int dashIndex = pmNum.indexOf("-", 4);
					// Example: "111-RDS1-A01" gives year "111", plant "RDS1" and code "A01".
					String taYear = pmNum.substring(0, 3);
					String taDept = pmNum.substring(4, pmNum.indexOf("-", 4));
					String taCode = pmNum.substring(dashIndex + 1);
					// The first row sets the reference year and plant, and every later row must
					// match them.
					if (tempYear == null) {
						tempYear = taYear;
					} else {
						// 若發現年份不同，報錯
						if (!tempYear.equals(taYear)) {
							String msg[] = { "加入的大修保養計劃，需統一格式(年份-工場-代號)，且年份、工場需相同。" };
							throw new MXApplicationException("CustomMsg", "CustomErrorWithParam", msg);
						}
					}
					if (tempDept == null) {
						tempDept = taDept;
					} else {
						// 若發現工場不同，報錯
						if (!tempDept.equals(taDept)) {
							String msg[] = { "加入的大修保養計劃，需統一格式(年份-工場-代號)，且年份、工場需相同。" };
							throw new MXApplicationException("CustomMsg", "CustomErrorWithParam", msg);
						}
					}
					String pmStatus = zzSrTa.getString("ZZ_PM.STATUS");
					if ("DRAFT".equalsIgnoreCase(pmStatus)) {
						zzSrTa.setValue("ZZ_PM.STATUS", "ACTIVE", 11L);
					}
					// Rows whose code is a trade name are that trade's own PM row (the last one
					// wins) and are not scanned for stops; all other rows are source PMs.
					if ("搭架".equals(taCode)) {
						zzSrTaS1 = zzSrTa;
					} else if ("保溫".equals(taCode)) {
						zzSrTaS2 = zzSrTa;
					} else if ("油漆".equals(taCode)) {
						zzSrTaS3 = zzSrTa;
					} else {
						// 找到子PM的ROUTES
						MboSetRemote routeStopSet = zzSrTa.getMboSet("ZZ_PM.ROUTES.ROUTE_STOP");
						for (MboRemote routeStop = routeStopSet.moveFirst(); routeStop != null; routeStop = routeStopSet
								.moveNext()) {
							/*
							 * 依勾選的搭架、保溫、油漆分別收集路線站點 key:ROUTE_STOPSEQUENCE
							 */
							boolean zzS1 = routeStop.getBoolean("ZZ_SCAFFOLD");
							boolean zzS2 = routeStop.getBoolean("ZZ_KWARM");
							boolean zzS3 = routeStop.getBoolean("ZZ_PAINT");
							// The key is route plus stop sequence, e.g. "R01_3". A stop flagged
							// for several trades enters several maps, and a repeated key
							// overwrites the earlier stop.
							String fromRouteID = routeStop.getString("ROUTE") + "_"
									+ routeStop.getString("STOPSEQUENCE");
							if (zzS1) {
								sMap1.put(fromRouteID, routeStop);
							}
							if (zzS2) {
								sMap2.put(fromRouteID, routeStop);
							}
							if (zzS3) {
								sMap3.put(fromRouteID, routeStop);
							}
						}
					}
				}
				// Both values are set together by the first row that parses, so this holds
				// whenever the loop saw at least one row.
				if (tempYear != null && tempDept != null) {
					// Index 0 is the route and PM number, index 1 the description and index 2 the
					// location; year "111" and plant "RDS1" give "111-RDS1-搭架", "111年-RDS1-搭架" and
					// "RDS1".
					String routeNameS1[] = { tempYear + "-" + tempDept + "-搭架", tempYear + "年-" + tempDept + "-搭架",
							tempDept };
					String routeNameS2[] = { tempYear + "-" + tempDept + "-保溫", tempYear + "年-" + tempDept + "-保溫",
							tempDept };
					String routeNameS3[] = { tempYear + "-" + tempDept + "-油漆", tempYear + "年-" + tempDept + "-油漆",
							tempDept };
					checkZzSrTaOrCreatePM(mbo, zzSrTaS1, zzSrTaSet, routeNameS1, sMap1);
					checkZzSrTaOrCreatePM(mbo, zzSrTaS2, zzSrTaSet, routeNameS2, sMap2);
					checkZzSrTaOrCreatePM(mbo, zzSrTaS3, zzSrTaSet, routeNameS3, sMap3);
				}
				// This save also writes the draft-to-active status changes and any trade rows that
				// checkZzSrTaOrCreatePM appended.
				zzSrTaSet.save();
			}
		} catch (MXApplicationException ex) {
			// Application errors pass through unchanged, while any other exception is printed and
			// then rethrown.
			throw ex;
		} catch (Exception ex) {
			ex.printStackTrace();
			throw ex;
		}
	}
	
	/*
	檢查新增與修改保養計劃
	if 不存在就開PM 否則 同步create_rope_stop
	 */
	private void checkZzSrTaOrCreatePM(
			MboRemote mbo, 
			MboRemote zzSrTaS, 
			MboSetRemote zzSrTaSet, 
			String[] routeNameS, 
			HashMap<String, MboRemote> mapS) 
			throws RemoteException, MXException {
		// A null trade row means the list has no PM for this trade yet, so the route and PM named
		// routeNameS[0] are found or created and then appended to the list.
		if (zzSrTaS == null ) {
			// 建立ROUTE。找$ROUTES
			MboSetRemote routeMboSetS = mbo.getMboSet("$ROUTES", "ROUTES", " ROUTE='" + routeNameS[0].replace("'", "''") + "' ");
			MboRemote routeMbo = null;
			if (routeMboSetS.isEmpty()) {
				routeMbo = routeMboSetS.add();
				routeMbo.setValue("ROUTE", routeNameS[0]);
				routeMbo.setValue("DESCRIPTION", routeNameS[1]);
				routeMbo.setValue("F_TACASE", "Y");
				routeMbo.setValue("ZZ_TA_AUTO", "Y");
				routeMbo.setValue("ROUTESTOPSBECOME", "MULTI");
				// The route is saved first so that its stops can be synced and the new PM can
				// reference it.
				routeMboSetS.save();
			} else {
				routeMbo = routeMboSetS.moveFirst();
			}
			// 同步rope_stop資料 新增不存在的、刪除在RStopMbo不存在的
			MboSetRemote routeStopSetS = routeMbo.getMboSet("ROUTE_STOP");
			// An empty map leaves a new route with no stops and deletes every stop of an existing
			// route.
			syncCustomRouteStop(routeStopSetS, mapS);
			// 建立保養計劃
			MboSetRemote pmMboSetS1 = mbo.getMboSet("$PM", "PM", " PMNUM='" + routeNameS[0].replace("'", "''") + "' ");
			MboRemote pmMbo = null;
			if (pmMboSetS1.isEmpty()) {
				pmMbo = pmMboSetS1.add();
				pmMbo.setValue("PMNUM", routeNameS[0]);
				pmMbo.setValue("DESCRIPTION", routeNameS[1]);
				pmMbo.setValue("ROUTE", routeNameS[0]);
				pmMbo.setValue("LOCATION", routeNameS[2]);
				pmMbo.setValue("F_WORKTYPE", "TA");
				pmMbo.setValueNull("F_DEPT");
				pmMbo.setValue("F_TACASE", "Y");
				pmMbo.setValue("STATUS", "ACTIVE");
				pmMboSetS1.save();
			} else {
				pmMbo = pmMboSetS1.moveFirst();
			}
			// 將此保養計劃加入大修清單
			MboRemote newSrTa = zzSrTaSet.addAtEnd();
			newSrTa.setValue("PMNUM", routeNameS[0]);
			newSrTa.setValue("TICKETID", mbo.getString("TICKETID"));
		} else {
			// When the trade PM is already listed, only its route's stops are brought in line with
			// the map.
			MboSetRemote routeStopSetS1 = zzSrTaS.getMboSet("ZZ_PM.ROUTES.ROUTE_STOP");
			// 同步rope_stop資料 新增不存在的、刪除在RStopMbo不存在的
			syncCustomRouteStop(routeStopSetS1, mapS);
		}
	}
	/*
	同步CustRoute_stop資料 新增不存在的、刪除在RStopMbo不存在的 全量比較
	*/
	private void syncCustomRouteStop(MboSetRemote rStopMboSet, HashMap<String, MboRemote> map)
			throws RemoteException, MXException {
		/*
		遍歷CustRoute_stop中已存在的資料 與 map比較 若兩邊皆有資料就將map中的資料移除 否則刪除此行routestop
		*/
		for (MboRemote rStopMbo = rStopMboSet.moveFirst(); rStopMbo != null; rStopMbo = rStopMboSet.moveNext()) {
			// ZZ_FROM_ID records the source key. A match is removed from the map and the stop is
			// kept, while a stop with no match is deleted. The caller's map is consumed by this
			// step.
			String fromRouteID = rStopMbo.getString("ZZ_FROM_ID");
			if (map.containsKey(fromRouteID)) {
				map.remove(fromRouteID);
			} else {
				rStopMbo.delete();
			}
		}
		/*
		map中剩下的資料 即CustRoute_stop中不存在的資料 新增
		*/
		for (String key : map.keySet()) {
			// Only keys with no existing stop remain, and each one is copied from its source stop
			// in the map's insertion order.
			MboRemote newMbo = map.get(key);
			MboRemote newStopmbo = rStopMboSet.addAtEnd();
			newStopmbo.setValue("ORGID",newMbo.getString("ORGID"));
			newStopmbo.setValue("SITEID",newMbo.getString("SITEID"));
			newStopmbo.setValue("ASSETLOCORGID",newMbo.getString("ASSETLOCORGID"));
			newStopmbo.setValue("ASSETLOCSITEID",newMbo.getString("ASSETLOCSITEID"));
			newStopmbo.setValue("location",newMbo.getString("location"));
			newStopmbo.setValue("description",newMbo.getString("description"));
			newStopmbo.setValue("f_note",newMbo.getString("f_note"));
			newStopmbo.setValue("zz_spec",newMbo.getString("zz_spec"));
			newStopmbo.setValue("zz_kwarm",newMbo.getString("zz_kwarm"));
			newStopmbo.setValue("zz_paint",newMbo.getString("zz_paint"));
			// Storing the source key lets the next sync recognise this stop instead of adding it
			// again.
			newStopmbo.setValue("ZZ_FROM_ID",newMbo.getString("ROUTE") + "_" + newMbo.getString("STOPSEQUENCE"));
		}
		/*
		將rope_stop的stopsequence重新排序	
		*/
		int i = 0;
		// Deleted rows are skipped, so the remaining stops are numbered 1..n without gaps; stops
		// A, B (deleted), C plus new D become A=1, C=2, D=3.
		for(MboRemote rStopMbo = rStopMboSet.moveFirst(); rStopMbo != null; rStopMbo = rStopMboSet.moveNext()) {
			if (rStopMbo.toBeDeleted())
				continue;
			i+=1;
			rStopMbo.setValue("STOPSEQUENCE",i);
		}
		rStopMboSet.save();
		
	}

	/**
	 * The current set is saved first so the ticket's changes are stored before the MOC request
	 * refers to its TICKETID.
	 */
	public int CREATEMOC() throws MXException, Exception {
		this.getMboSet().save();
		String mocRepnikrqId = this.getMbo().getString("TICKETID");
		MboSetRemote mocMboSet = this.getMbo()
				.getMboSet("$SR", "SR",
						" F_APPNAME = 'MOCRQ' AND ZZ_MOC_REPNIKRQ_ID='" + mocRepnikrqId.replace("'", "''") + "' ");
		// Any existing MOCRQ request linked to this ticket blocks a second one.
		if (!mocMboSet.isEmpty()) {
			throw new MXApplicationException("錯誤 ", " 已開過MOC申請單！。");
		}
		// The MOC request is created in a separate server-side set under the current user, outside
		// the UI's own set.
		MboSetRemote mboSet = MXServer.getMXServer().getMboSet("SR", this.getMbo().getUserInfo());
		mboSet.setApp("MOCRQ");
		MboRemote newMbo = mboSet.add();
		newMbo.setValue("F_APPNAME", "MOCRQ");
		newMbo.setValue("CLASS", "ZZ_REPNIKRQ");
		newMbo.setValue("ZZ_MOC_ISNIKCHG", "Y");
		newMbo.setValue("ZZ_MOC_REPNIKRQ_ID", mocRepnikrqId);
		newMbo.setFieldFlag("F_DEPT", 128L, false);
		mboSet.save();
		// A warning shows the user the new request's TICKETID.
		Object param[] = new Object[]{"已建立MOC申請單，申請編號「" + newMbo.getString("TICKETID") + "」！"};
		clientSession.addWarning(new MXApplicationException("CustomMsg", "CustomInfoWithParam", param));
		return 1;
	}

    /**
     * Calling super.SAVE directly skips both the duplicate-location check and checkAutoPM.
     */
    public int savewithoutalreadyreportedcheck() throws MXException, RemoteException{
		return super.SAVE();
    }
    
    public int SEARCH_ALL() throws MXException, RemoteException
    {
        // Resetting the QBE also drops the status filter set in initialize.
        resultsBean.resetQbe();
        resultsBean.setAppWhere("(ticketid like 'S%' and (f_appname is null or f_appname = 'SR'))");
        resultsBean.setOrderBy("ticketid desc");
        resultsBean.reset();
        resultsBean.fireStructureChangedEvent();
        resultsBean.refreshTable();
        return 1;
    }

	public int SEARCH_CLS() throws MXException, RemoteException
	{
		resultsBean.resetQbe();
		resultsBean.setAppWhere(
				"(ticketid like 'S%' and (f_appname is null or f_appname = 'SR'))");

		// 依使用者所屬工場設定查詢條件
		String dept = getDefaultDept();
		if (dept != null && !dept.isEmpty()) {
			if (dept.startsWith("8A") || dept.startsWith("8B") || dept.startsWith("8I")) {
				resultsBean.setQbe("F_DEPT", '=' + dept);
			} else {
				resultsBean.setQbe("F_OWNERDEPT", '=' + dept);
			}
		}
		resultsBean.setQbe("STATUS", "=CANCEL,=CLOSED");
		resultsBean.setOrderBy("ticketid desc");
		resultsBean.reset();
		resultsBean.fireStructureChangedEvent();
		resultsBean.refreshTable();
		return 1;
	}

	
	/**
	 * Runs its query on a system-user connection. It returns "" when PERSON has no matching row,
	 * the last value when several rows match, and whatever was read so far when the query fails,
	 * because that error is only printed. The connection is closed in every case.
	 */
	private String getDefaultDept() throws RemoteException, MXException {
		String dept = "";
		MXServer mxServer = MXServer.getMXServer();
		ConnectionKey conKey = mxServer.getSystemUserInfo().getConnectionKey();
		DBShortcut dbs = new DBShortcut();
		dbs.connect(conKey);
		try {
			String szSQL = "select f_dept from PERSON where PERSONID='" + ui.getPersonId().replace("'", "''") + "'";
			ResultSet rs = dbs.executeQuery(szSQL);
			// JDBC returns null for a NULL column, so a person with no department yields null,
			// which SEARCH_CLS treats like empty.
			while (rs.next()) {
				dept = rs.getString(1);
			}
			rs.close();
			dbs.commit();			
		} catch (Exception ex) {
			ex.printStackTrace();
		} finally {
			dbs.close();
		}
		return dept;
	}
}
