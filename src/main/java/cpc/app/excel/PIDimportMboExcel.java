/*
 * Column model for the P&ID index, keyed by final drawing number and P&ID number, all stored as
 * text.
 */
package cpc.app.excel;

/**
 * P&ID 索引 (ZZ_LOC_PID) 的匯入匯出欄位。
 */
public class PIDimportMboExcel extends BaseMboExcel {

	public PIDimportMboExcel(boolean export, boolean xlsx) {
		super(xlsx, "ZZ_LOC_PID", "P&ID索引", "PID_FINALNUM,PID_PIDNUM");
		addColumn("PID_FINALNUM", "最終圖號", "ALN");
		addColumn("PID_PIDNUM", "P&ID編號", "ALN");
		addColumn("DESCRIPTION", "說明", "ALN");
	}
}
