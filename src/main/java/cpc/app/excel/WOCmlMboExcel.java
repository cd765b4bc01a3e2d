/*
 * Column model for inspection field results keyed by form number and CML number; the two thickness
 * columns import as decimals.
 */
package cpc.app.excel;

/**
 * 檢查表 CML 測厚點 (INSPFIELDRESULT) 的匯入匯出欄位。
 */
public class WOCmlMboExcel extends BaseMboExcel {

	public WOCmlMboExcel(boolean export, boolean xlsx) {
		super(xlsx, "INSPFIELDRESULT", "CML測厚", "INSPFORMNUM,ZZ_CMLNUM");
		addColumn("INSPFORMNUM", "檢查表編號", "UPPER");
		addColumn("ZZ_CMLNUM", "CML編號", "ALN");
		addColumn("ZZ_DESCRIPTION", "說明", "ALN");
		addColumn("ZZ_DES_THI", "設計厚度", "DECIMAL");
		addColumn("ZZ_COR_MAR", "腐蝕裕度", "DECIMAL");
	}
}
