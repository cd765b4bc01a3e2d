package cpc.app.excel.interfaces;

import com.ibm.json.java.JSONObject;

import java.io.IOException;
import java.io.OutputStream;
import java.math.BigDecimal;
import java.rmi.RemoteException;
import java.text.SimpleDateFormat;

import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.CellType;
import org.apache.poi.ss.usermodel.DateUtil;

import psdi.mbo.MboRemote;
import psdi.mbo.MboSetRemote;
import psdi.util.MXException;

/**
 * Mbo 與 Excel 工作表的對應：工作表名稱、欄位屬性 (標題列的註解即屬性名稱)、鍵值欄位及支援的匯入動作。
 * 實作類別位於 cpc.app.excel，提供 (boolean 匯出, boolean xlsx) 建構元；供 ImportMboExcel.do 使用者另提供 (String mboName) 建構元。
 */
public interface MboExcel {

	/** 匯入動作欄 (A 新增、U 更新、D 刪除) 的標題註解，亦為暫存 Mbo 的屬性名稱 */
	static String getActionTypeKey() {
		// This must match the first column that writeExcel adds.
		return "ACTIONTYPE";
	}

	/** 儲存格內容轉為字串：日期為 yyyy/MM/dd，整數不帶小數，是非值為 Y/N，空白為 null */
	static String getCellValueAsString(Cell cell) {
		if (cell == null) return null;
		CellType type = cell.getCellTypeEnum();
		// A formula is read by its cached result type and is not evaluated again.
		if (type == CellType.FORMULA) type = cell.getCachedFormulaResultTypeEnum();
		switch (type) {
		case STRING:
			return cell.getStringCellValue();
		case NUMERIC:
			if (DateUtil.isCellDateFormatted(cell)) {
				// The time of day is dropped.
				return new SimpleDateFormat("yyyy/MM/dd").format(cell.getDateCellValue());
			}
			// BigDecimal avoids exponent notation: 1.0E7 gives 10000000 and 3.0 gives 3.
			return BigDecimal.valueOf(cell.getNumericCellValue()).stripTrailingZeros().toPlainString();
		case BOOLEAN:
			return cell.getBooleanCellValue() ? "Y" : "N";
		default:
			// Blank, error and any other types return null.
			return null;
		}
	}

	String getMboName();

	String getExcelFileName();

	/** 鍵值屬性，多個時以逗號分隔 */
	String getMboIdName();

	/** 標題列上方是否另有一列大標題 */
	boolean containsExtraTitle();

	String[] getExcelColumnAttributeList();

	String[] getSupportActionTypeModes();

	int getExcelColumnSize();

	/** 將 Mbo 資料寫入工作表；set 為 null 時只寫標題列 */
	void writeExcel(MboSetRemote set) throws MXException, RemoteException;

	void writeOutputStream(OutputStream os) throws IOException;

	/** 欄位資訊 {mboName, mboIdName, excelFileName, columnInfos:[{title, attribute, maxType}]} */
	JSONObject toJSON();

	/** 依欄位型態將一筆 JSON 資料寫入 Mbo */
	void setMboFromJson(MboRemote mbo, JSONObject json) throws Exception;
}
