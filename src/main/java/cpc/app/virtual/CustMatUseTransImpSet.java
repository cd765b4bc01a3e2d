/*
 * Staging set for material-use rows: each staged row becomes a new MATUSETRANS row tied to the
 * given work order.
 */
package cpc.app.virtual;

import java.rmi.RemoteException;
import java.util.HashMap;

import psdi.mbo.MboRemote;
import psdi.util.MXException;

/**
 * 工單領料匯入暫存 (ZZ_MATUSETRANS_IMP)：確認後寫入工單的 MATUSETRANS。
 */
public class CustMatUseTransImpSet extends CustImpSet {

	public MboRemote newCustMatUseTransImp(HashMap<String, String> data) throws MXException, RemoteException {
		return newImp(data);
	}

	public void addUpdToMatUseTrans(MboRemote wo) throws MXException, RemoteException {
		addToWorkorder(wo, "MATUSETRANS");
	}
}
