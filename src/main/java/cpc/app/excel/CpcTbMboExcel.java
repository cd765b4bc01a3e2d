/*
 * Column model for the drawing import staging table, with twenty-two text columns and one YORN
 * column.
 */
package cpc.app.excel;

/**
 * 圖件資料匯入暫存 (ZZ_CPC_TB_IMP_TMP) 的欄位。
 */
public class CpcTbMboExcel extends BaseMboExcel {

	public CpcTbMboExcel(boolean export, boolean xlsx) {
		// No key attribute is given, so toJSON reports mboIdName as null.
		super(xlsx, "ZZ_CPC_TB_IMP_TMP", "圖件資料匯入", null);
		addColumn("DIAGRAM_NAME", "圖名", "ALN");
		addColumn("NEW_DIAGRAM_NUMBER", "新圖號", "ALN");
		addColumn("VERSION", "版次", "ALN");
		addColumn("PROJECT", "專案", "ALN");
		addColumn("OLD_DIAGRAM_NUMBER", "舊圖號", "ALN");
		addColumn("COUNTER", "櫃別", "ALN");
		addColumn("POSITION", "格別", "ALN");
		addColumn("SERIAL_NUM", "流水號", "ALN");
		addColumn("VOLUME", "卷別", "ALN");
		addColumn("AIRTIGHT", "密等", "ALN");
		addColumn("DESIGN_COMPANY", "設計公司", "ALN");
		addColumn("DESIGNER", "繪圖者", "ALN");
		addColumn("SCALE", "比例", "ALN");
		addColumn("PAPER", "圖紙", "ALN");
		addColumn("EQUIPMENT_NUMBER", "設備編號", "ALN");
		addColumn("PATH_CODE", "路徑碼", "ALN");
		addColumn("FILE_NAME", "檔名", "ALN");
		addColumn("E", "E", "ALN");
		addColumn("CLASSIFICATION", "分類", "ALN");
		addColumn("SUBDIVISION", "細項", "ALN");
		addColumn("WORKSHOP", "工場", "ALN");
		addColumn("AREA", "區域", "ALN");
		// On import a JSON true or the text Y, in any case, sets this flag true; any other value
		// sets it false.
		addColumn("IS_BORROWED", "借圖", "YORN");
	}
}
