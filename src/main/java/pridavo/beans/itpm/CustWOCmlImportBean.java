/*
 * Configures a spreadsheet import that writes INSPFIELDRESULT records, matched on INSPFORMNUM plus
 * ZZ_CMLNUM. Each synced target gets the base field copy followed by fixed ORGID, INSPFIELDNUM and
 * REVISION values and a running sequence. The counter starts at 10 in settingCustomImport and
 * grows by 10 per record, so records get 10, 20, 30 in sync order.
 */
package pridavo.beans.itpm;

import cpc.app.excel.WOCmlMboExcel;

import pridavo.beans.interfaces.ExcelImportBean;

import java.rmi.RemoteException;

import psdi.mbo.DBShortcut;
import psdi.mbo.MboRemote;
import psdi.util.MXException;

public class CustWOCmlImportBean extends ExcelImportBean {
	/**
	 * Next SEQUENCE to assign. It is shared by every record synced through this bean instance, and
	 * doSyncMboData never resets it.
	 */
	protected int seqCount;

	public CustWOCmlImportBean() {
		super();
	}

	// 先設置 各自的參數::
	@Override
	protected void settingCustomImport() {
		excelModel = new WOCmlMboExcel(false, false);
		seqCount = 10;

		datasrc = "dummyimport_WOCML_table";
		mboName = "INSPFIELDRESULT"; // 要匯入的 MBO
		mboIdName = "INSPFORMNUM,ZZ_CMLNUM"; // MBO 用來判斷唯一資料的 Field Name
	}

	@Override
	protected void doSyncMboData(MboRemote importMbo, MboRemote targetMbo) throws RemoteException, MXException, Exception {
		super.doSyncMboData(importMbo, targetMbo);
		targetMbo.setValue("ORGID", "RBU");
		targetMbo.setValue("INSPFIELDNUM", "0");
		targetMbo.setValue("REVISION", "1");

		targetMbo.setValue("sequence", seqCount);
System.out.println(seqCount);
		seqCount = seqCount + 10;

	}

	@Override
	protected void doAddActBySQL(MboRemote importMbo, DBShortcut dbs) throws MXException, Exception {
	}

	@Override
	protected void checkDataValid(MboRemote impMbo) throws DataValidationApplicationException {
	}

}
