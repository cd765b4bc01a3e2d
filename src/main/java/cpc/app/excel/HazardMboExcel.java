/*
 * Column model for HAZARD rows keyed by HAZARDID.
 */
package cpc.app.excel;

/**
 * 危害 (HAZARD) 的匯入匯出欄位。
 */
public class HazardMboExcel extends BaseMboExcel {

	public HazardMboExcel(boolean export, boolean xlsx) {
		super(xlsx, "HAZARD", "危害", "HAZARDID");
		addColumn("HAZARDID", "危害代碼", "UPPER");
		addColumn("DESCRIPTION", "說明", "ALN");
		addColumn("HAZARDTYPE", "危害類型", "UPPER");
	}

	/** 匯入用建構元 (ImportMboExcel.do、MboExcel.do) */
	public HazardMboExcel(String mboName) {
		this(false, true);
	}
}
