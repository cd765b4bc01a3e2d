/*
 * Staging work-order row whose setData writes further column values into itself, using the same
 * rule as the staging sets.
 */
package cpc.app.virtual;

import java.rmi.RemoteException;
import java.util.HashMap;

import psdi.mbo.Mbo;
import psdi.mbo.MboSet;
import psdi.util.MXException;

/**
 * 工單匯入暫存 (ZZ_WO_IMP) 的一筆工單。
 */
public class CustWOImp extends Mbo {

	public CustWOImp(MboSet ms) {
		super(ms);
	}

	/** 補上同一工單的其他資料 */
	public void setData(HashMap<String, String> data) throws MXException, RemoteException {
		CustImpSet.setValues(this, data);
	}
}
