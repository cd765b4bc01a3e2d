/*
 * Staging set for asset inspection results: rows are added one at a time, then each is copied into
 * a new F_INSPRESULT row tied to the given work order.
 */
package cpc.app.virtual;

import java.rmi.RemoteException;
import java.util.HashMap;

import psdi.mbo.MboRemote;
import psdi.util.MXException;

/**
 * 工單設備檢查結果匯入暫存 (ZZ_ASSETINSP_IMP)：確認後寫入工單的 F_INSPRESULT。
 */
public class CustAssetInspResultImpSet extends CustImpSet {

	public MboRemote newCustAssetInspResultImp(HashMap<String, String> data) throws MXException, RemoteException {
		return newImp(data);
	}

	public void addUpdToAssetInspResult(MboRemote wo) throws MXException, RemoteException {
		addToWorkorder(wo, "F_INSPRESULT");
	}
}
