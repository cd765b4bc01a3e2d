/*
 * Column model for ZZ_CORROSIVE_CIRCUIT rows, keyed by the pair CS_ID and CC_ID, with every column
 * stored as text.
 */
package cpc.app.excel;

/**
 * 腐蝕迴路 (ZZ_CORROSIVE_CIRCUIT) 的匯入匯出欄位。
 */
public class CorRodeMboExcel extends BaseMboExcel {

	public CorRodeMboExcel(boolean export, boolean xlsx) {
		super(xlsx, "ZZ_CORROSIVE_CIRCUIT", "腐蝕迴路", "CS_ID,CC_ID");
		addColumn("CS_ID", "腐蝕系統編號", "ALN");
		addColumn("CC_ID", "腐蝕迴路編號", "ALN");
		addColumn("DESCRIPTION", "說明", "ALN");
	}
}
