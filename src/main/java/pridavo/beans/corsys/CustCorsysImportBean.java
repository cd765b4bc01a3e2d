/*
 * Configures the shared Excel import for corrosion system records: the CorSysMboExcel model, the
 * import data source, the target object, and its two key attributes LOCATION and CS_ID. The row
 * check and SQL hooks are overridden with empty bodies, so they add nothing to the import.
 */
package pridavo.beans.corsys;

import cpc.app.excel.CorSysMboExcel;

import pridavo.beans.interfaces.ExcelImportBean;

import psdi.mbo.DBShortcut;
import psdi.mbo.MboRemote;
import psdi.util.MXException;

public class CustCorsysImportBean extends ExcelImportBean {
	
	@Override
	protected void settingCustomImport() {
		excelModel = new CorSysMboExcel(false,false);
		datasrc = "dummyimport_CORSYS_table";
		mboName = "ZZ_CORRODE_SYSTEM";
		mboIdName = "LOCATION,CS_ID";
	}

	@Override
	protected void checkDataValid(MboRemote impMbo) throws DataValidationApplicationException {}

	@Override
	protected void doAddActBySQL(MboRemote importMbo, DBShortcut dbs) throws MXException, Exception {}

}
