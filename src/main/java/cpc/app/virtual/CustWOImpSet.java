/*
 * Stages work orders and writes each one into WORKORDER by WONUM, updating a match or adding a new
 * row, with the result text in IMPSTATUS.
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
 * 工單匯入暫存 (ZZ_WO_IMP) 的 MboSet：母工單及其子工單 (關聯 CHILDREN)，
 * 子工單確認後寫入 WORKORDER。
 */
public class CustWOImpSet extends CustImpSet {

	/** 一筆暫存工單 (CustWOImp) */
	public MboRemote newCustWOImp(HashMap<String, String> data) throws MXException, RemoteException {
		return newImp(data);
	}

	/** 各暫存工單寫入 WORKORDER (依 WONUM 更新，無則新增；有新設備時換為新設備)，結果寫入 IMPSTATUS */
	public void addUpdToWorkorder() throws MXException, RemoteException {
		for (MboRemote impMbo = moveFirst(); impMbo != null; impMbo = moveNext()) {
			MboSetRemote woSet = MXServer.getMXServer().getMboSet("WORKORDER", getUserInfo());
			SqlFormat where = new SqlFormat("WONUM=:1");
			where.setObject(1, "WORKORDER", "WONUM", impMbo.getString("WONUM"));
			woSet.setWhere(where.format());
			woSet.reset();
			try {
				// No ERROR or action check here: an empty query result adds a row, otherwise the
				// first match is updated.
				MboRemote wo = woSet.isEmpty() ? woSet.add() : woSet.getMbo(0);
				copyTo(impMbo, wo, getUniqueIDName() + "|IMPSTATUS");
				// Set after copyTo so that a staged ASSETNUM_NEW overrides any ASSETNUM copied
				// from the row.
				if (!impMbo.isNull("ASSETNUM_NEW")) {
					wo.setValue("ASSETNUM", impMbo.getString("ASSETNUM_NEW"));
				}
				woSet.save();
				impMbo.setValue("IMPSTATUS", "匯入成功", NOACCESSCHECK);
			} catch (MXException e) {
				// Only an MXException is caught. The row keeps the failure text and the loop moves
				// on.
				impMbo.setValue("IMPSTATUS", "匯入失敗：" + e.getMessage(), NOACCESSCHECK);
			}
		}
	}
}
