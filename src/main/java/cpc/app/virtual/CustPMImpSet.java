/*
 * Stages PM rows from a sheet in row order, then creates or updates one PM per row by PMNUM. The
 * outcome goes into ERROR and failures are counted.
 */
package cpc.app.virtual;

import java.rmi.RemoteException;
import java.util.HashMap;

import psdi.mbo.MboRemote;
import psdi.mbo.MboSetRemote;
import psdi.mbo.SqlFormat;
import psdi.server.MXServer;
import psdi.util.MXException;

/**
 * PM 匯入暫存 (ZZ_PM_IMP) 的 MboSet：Excel 每列一筆暫存資料 (含檢核錯誤 ERROR)，
 * 確認後依 ACTTYPE (A 新增、U 更新) 寫入 PM。
 */
public class CustPMImpSet extends CustImpSet {

	/** 每列一筆暫存資料：鍵為 Excel 列號，值為 欄位名稱→內容 (含 ERROR) */
	public void NewImportListByExcel(HashMap<String, HashMap<String, String>> rows) throws MXException, RemoteException {
		for (HashMap<String, String> row : byRowNumber(rows).values()) {
			newImp(row);
		}
	}

	/** 依 ACTTYPE 新增或更新 PM，結果寫入各列 ERROR；回傳失敗筆數 */
	public int addUpdToPM() throws MXException, RemoteException {
		int errorCount = 0;
		for (MboRemote impMbo = moveFirst(); impMbo != null; impMbo = moveNext()) {
			// A fresh set per row, queried by bound PMNUM, so each save covers only that PM.
			MboSetRemote pmSet = MXServer.getMXServer().getMboSet("PM", getUserInfo());
			SqlFormat where = new SqlFormat("PMNUM=:1");
			where.setObject(1, "PM", "PMNUM", impMbo.getString("PMNUM"));
			pmSet.setWhere(where.format());
			pmSet.reset();
			String actType = impMbo.getString("ACTTYPE");
			MboRemote pm;
			// Compared case-sensitively: only uppercase A and U pass, and 'a' falls to the error
			// branch as an ACTTYPE error.
			if ("A".equals(actType) && pmSet.isEmpty()) {
				pm = pmSet.add();
			} else if ("U".equals(actType) && !pmSet.isEmpty()) {
				pm = pmSet.getMbo(0);
			} else {
				impMbo.setValue("ERROR", "A".equals(actType) ? "PM已存在" : "U".equals(actType) ? "PM不存在" : "ACTTYPE錯誤：" + actType, NOACCESSCHECK);
				errorCount++;
				continue;
			}
			try {
				// Null staged fields are left out, so an update keeps the PM's values for blank
				// cells.
				copyTo(impMbo, pm, "ACTTYPE|ERROR|ZZ_PM_IMPID");
				pmSet.save();
				impMbo.setValue("ERROR", "匯入成功", NOACCESSCHECK);
			} catch (MXException e) {
				impMbo.setValue("ERROR", "匯入失敗：" + e.getMessage(), NOACCESSCHECK);
				errorCount++;
			}
		}
		return errorCount;
	}
}
