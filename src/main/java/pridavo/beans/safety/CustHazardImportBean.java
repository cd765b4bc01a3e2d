/*
 * Configures the generic Excel import for hazards: the base bean gets a HazardMboExcel model, the
 * HazardImport_TableDS data source and the HAZARD object keyed by HAZARDID, while the SQL-insert
 * and validation hooks add no steps.
 */
package pridavo.beans.safety;

import cpc.app.excel.HazardMboExcel;

import pridavo.beans.interfaces.ExcelImportBean;

import psdi.mbo.DBShortcut;
import psdi.mbo.MboRemote;
import psdi.util.MXException;

public class CustHazardImportBean extends ExcelImportBean {
 
	@Override
	protected void settingCustomImport() {
		this.excelModel = new HazardMboExcel(false, false);
		this.datasrc = "HazardImport_TableDS";

        this.mboName = "HAZARD";
        this.mboIdName = "HAZARDID";
	}

	@Override
	protected void doAddActBySQL(MboRemote importMbo, DBShortcut dbs) throws MXException, Exception {

	}

	@Override
	protected void checkDataValid(MboRemote impMbo) throws DataValidationApplicationException {

	}
}
