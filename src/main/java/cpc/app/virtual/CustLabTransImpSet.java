/*
 * Stages labor rows and adds each one to LABTRANS for a work order. STARTDATE is taken out of the
 * plain copy and parsed day-first.
 */
package cpc.app.virtual;

import java.rmi.RemoteException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.HashMap;

import psdi.mbo.MboRemote;
import psdi.util.MXApplicationException;
import psdi.util.MXException;

/**
 * 工單人工時數匯入暫存 (ZZ_LABTRANS_IMP)：確認後寫入工單的 LABTRANS；開始日期為 dd/MM/yyyy。
 */
public class CustLabTransImpSet extends CustImpSet {

	public MboRemote newCustLabTransImp(HashMap<String, String> data) throws MXException, RemoteException {
		return newImp(data);
	}

	public void addUpdToLabTrans(MboRemote wo) throws MXException, RemoteException {
		addToWorkorder(wo, "LABTRANS");
	}

	@Override
	protected String converted() {
		return "|STARTDATE";
	}

	@Override
	protected void setConverted(MboRemote impMbo, MboRemote target) throws MXException, RemoteException {
		try {
			// Text that does not fit dd/MM/yyyy raises ParseException. It is rethrown as an
			// MXApplicationException so that addToWorkorder records the message in IMPSTATUS and
			// moves on.
			target.setValue("STARTDATE", new SimpleDateFormat("dd/MM/yyyy").parse(impMbo.getString("STARTDATE")));
		} catch (ParseException e) {
			throw new MXApplicationException("CustomMsg", "CustomErrorWithParam", new Object[] { "開始日期格式錯誤：" + impMbo.getString("STARTDATE") });
		}
	}
}
