/*
 * Staging set for outside-service rows: each staged row becomes a new SERVRECTRANS row tied to the
 * given work order.
 */
package cpc.app.virtual;

import java.rmi.RemoteException;
import java.util.HashMap;

import psdi.mbo.MboRemote;
import psdi.util.MXException;

/**
 * 工單委外服務匯入暫存 (ZZ_SERVRECTRANS_IMP)：確認後寫入工單的 SERVRECTRANS。
 */
public class CustServRecTransImpSet extends CustImpSet {

	public MboRemote newCustServRecTransImp(HashMap<String, String> data) throws MXException, RemoteException {
		return newImp(data);
	}

	public void addUpdToServRecTrans(MboRemote wo) throws MXException, RemoteException {
		addToWorkorder(wo, "SERVRECTRANS");
	}
}
