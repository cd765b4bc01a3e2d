/*
 * Column model for corrosion systems, keyed by LOCATION plus CS_ID, with LOCATION typed UPPER and
 * the rest ALN.
 */
package cpc.app.excel;

/**
 * 腐蝕系統 (ZZ_CORRODE_SYSTEM) 的匯入匯出欄位。
 */
public class CorSysMboExcel extends BaseMboExcel {

	public CorSysMboExcel(boolean export, boolean xlsx) {
		super(xlsx, "ZZ_CORRODE_SYSTEM", "腐蝕系統", "LOCATION,CS_ID");
		addColumn("LOCATION", "設備位置", "UPPER");
		addColumn("CS_ID", "腐蝕系統編號", "ALN");
		addColumn("DESCRIPTION", "說明", "ALN");
	}
}
