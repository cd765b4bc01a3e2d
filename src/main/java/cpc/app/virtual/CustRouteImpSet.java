/*
 * Stages routes with their stops, then writes them to ROUTES and ROUTE_STOP. NewImportListByExcel
 * adds one staging route per sheet row and, under ZZ_ROUTE_STOP_IMP, each stop row with the same
 * ROUTE. addUpdToRoute then creates or updates each route and copies its staged stops in.
 */
package cpc.app.virtual;

import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.HashMap;

import psdi.mbo.MboRemote;
import psdi.mbo.MboSetRemote;
import psdi.mbo.SqlFormat;
import psdi.server.MXServer;
import psdi.util.MXException;

/**
 * 路線匯入暫存 (ZZ_ROUTE_IMP) 的 MboSet：每條路線一筆，其停靠點在關聯 ZZ_ROUTE_STOP_IMP；
 * 確認後依 ACTTYPE (A 新增、U 更新) 寫入 ROUTES 及 ROUTE_STOP。
 */
public class CustRouteImpSet extends CustImpSet {

	/** 路線資料 (鍵為 Excel 列號) 及停靠點資料 (依 ROUTE 對應) */
	public void NewImportListByExcel(HashMap<String, HashMap<String, String>> routeRows, ArrayList<HashMap<String, String>> stopRows)
			throws MXException, RemoteException {
		for (HashMap<String, String> row : byRowNumber(routeRows).values()) {
			MboRemote impMbo = newImp(row);
			// Each route scans the whole stop list, matching ROUTE ignoring case. A stop whose
			// ROUTE matches no route row is never staged, and one with no ROUTE never matches.
			MboSetRemote stopSet = impMbo.getMboSet("ZZ_ROUTE_STOP_IMP");
			for (HashMap<String, String> stop : stopRows) {
				if (impMbo.getString("ROUTE").equalsIgnoreCase(stop.get("ROUTE"))) {
					((CustImpSet) stopSet).newImp(stop);
				}
			}
		}
	}

	/** 依 ACTTYPE 新增或更新路線，更新時停靠點整批換新；結果寫入各列 ERROR，回傳失敗筆數 */
	public int addUpdToRoute() throws MXException, RemoteException {
		int errorCount = 0;
		for (MboRemote impMbo = moveFirst(); impMbo != null; impMbo = moveNext()) {
			// Rows already marked as imported are run again. Only rows with other ERROR text are
			// skipped and counted.
			if (!impMbo.isNull("ERROR") && !"匯入成功".equals(impMbo.getString("ERROR"))) {
				errorCount++;
				continue;
			}
			MboSetRemote routeSet = MXServer.getMXServer().getMboSet("ROUTES", getUserInfo());
			SqlFormat where = new SqlFormat("ROUTE=:1");
			where.setObject(1, "ROUTES", "ROUTE", impMbo.getString("ROUTE"));
			routeSet.setWhere(where.format());
			routeSet.reset();
			String actType = impMbo.getString("ACTTYPE");
			MboRemote route;
			if ("A".equals(actType) && routeSet.isEmpty()) {
				route = routeSet.add();
			} else if ("U".equals(actType) && !routeSet.isEmpty()) {
				route = routeSet.getMbo(0);
				// On update the existing stops are marked for deletion first, so the staged stops
				// replace them. The deletions and additions are stored by the same save.
				route.getMboSet("ROUTE_STOP").deleteAll();
			} else {
				impMbo.setValue("ERROR", "A".equals(actType) ? "ROUTE已存在" : "U".equals(actType) ? "ROUTE不存在" : "ACTTYPE錯誤：" + actType, NOACCESSCHECK);
				errorCount++;
				continue;
			}
			try {
				copyTo(impMbo, route, "ACTTYPE|ERROR|ZZ_ROUTE_IMPID");
				MboSetRemote stopImpSet = impMbo.getMboSet("ZZ_ROUTE_STOP_IMP");
				for (MboRemote stopImp = stopImpSet.moveFirst(); stopImp != null; stopImp = stopImpSet.moveNext()) {
					// Only the stop staging ID is skipped, so ROUTE and the other stop fields are
					// copied as staged.
					copyTo(stopImp, route.getMboSet("ROUTE_STOP").add(), "ZZ_ROUTE_STOP_IMPID");
				}
				// If a copy throws, this save is not reached and the row gets the failure text.
				routeSet.save();
				impMbo.setValue("ERROR", "匯入成功", NOACCESSCHECK);
			} catch (MXException e) {
				impMbo.setValue("ERROR", "匯入失敗：" + e.getMessage(), NOACCESSCHECK);
				errorCount++;
			}
		}
		return errorCount;
	}
}
