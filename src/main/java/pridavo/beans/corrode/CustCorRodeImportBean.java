/*
 * Sets up the shared Excel import for corrosive circuit data. Rows read through CorRodeMboExcel
 * are staged in dummyimport_CORRODE_table and synchronised to ZZ_CORROSIVE_CIRCUIT, using the base
 * class's row sync unchanged.
 */
package pridavo.beans.corrode;

import cpc.app.excel.CorRodeMboExcel;

import pridavo.beans.interfaces.ExcelImportBean;

import java.rmi.RemoteException;

import psdi.mbo.DBShortcut;
import psdi.mbo.MboRemote;
import psdi.util.MXException;

public class CustCorRodeImportBean extends ExcelImportBean {

	@Override
	protected void settingCustomImport() {
		excelModel = new CorRodeMboExcel(false, false);
		datasrc = "dummyimport_CORRODE_table";
		mboName = "ZZ_CORROSIVE_CIRCUIT";
		// Two comma-separated field names are given as the record identifier.
		mboIdName = "CS_ID,CC_ID";
	}

	@Override
	protected void doSyncMboData(MboRemote _importMbo, MboRemote _targetMbo) throws RemoteException,MXException, Exception {
		super.doSyncMboData(_importMbo, _targetMbo);
	}

	@Override
	protected void checkDataValid(MboRemote _impMbo) throws DataValidationApplicationException {
	
	}

	@Override
	protected void doAddActBySQL(MboRemote _impMbo,DBShortcut _dbs) throws MXException, Exception {}


}
