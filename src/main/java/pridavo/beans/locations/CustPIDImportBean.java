/*
 * Configures the shared Excel import flow for P&ID records. settingCustomImport picks the parser,
 * data source, target object ZZ_LOC_PID and its two key fields. doSyncMboData stamps each imported
 * row with the current location as PID_DEPT. The SQL add hook and the validation hook are
 * overridden to do nothing.
 */
package pridavo.beans.locations;

import cpc.app.excel.PIDimportMboExcel;

import pridavo.beans.interfaces.ExcelImportBean;

import java.rmi.RemoteException;

import psdi.mbo.DBShortcut;
import psdi.mbo.MboRemote;
import psdi.mbo.MboSetRemote;
import psdi.util.MXException;

public class CustPIDImportBean extends ExcelImportBean {
	protected String dept;
	
	@Override
	protected void settingCustomImport() {
		//設定客製上傳元件
		excelModel = new PIDimportMboExcel(false,false);
        datasrc = "dummyimport_PIDimport_table";
        mboName = "ZZ_LOC_PID";
        mboIdName = "PID_FINALNUM,PID_PIDNUM";
	}
	
	//將目前設備位置設定至待新增或更新的資料內
	@Override
	protected void doSyncMboData(MboRemote importMbo, MboRemote targetMbo) throws MXException, RemoteException,Exception {
	    super.doSyncMboData(importMbo, targetMbo);
	    app.getAppBean().getMbo();
		MboSetRemote mboSet = app.getAppBean().getMboSet();
		// Read from the app's current location record and reassigned for every imported row.
		dept = mboSet.getString("LOCATION");
	    System.out.println("dept = " + dept);
	    // Set after the parent's sync, so it replaces any PID_DEPT value that sync copied.
	    targetMbo.setValue("PID_DEPT",dept);
	}
	
	@Override
	protected void doAddActBySQL(MboRemote importMbo, DBShortcut dbs) throws MXException,Exception {
		// do nothing
	}

	//不做額外的資料檢查
	@Override
	protected void checkDataValid(MboRemote impMbo) throws ExcelImportBean.DataValidationApplicationException {
		
	}
}
