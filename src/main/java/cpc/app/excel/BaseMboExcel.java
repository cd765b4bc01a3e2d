/*
 * Shared base for the MboExcel models: a subclass constructor calls addColumn once per column,
 * which fills the parallel attributes and titles lists held by Excel plus the local maxTypes list,
 * all indexed alike. These three lists drive export in writeExcel, the column description sent to
 * the front end in toJSON, and the import of one JSON row into a Mbo in setMboFromJson.
 */
package cpc.app.excel;

import com.ibm.json.java.JSONArray;
import com.ibm.json.java.JSONObject;

import cpc.app.excel.interfaces.Excel;
import cpc.app.excel.interfaces.MboExcel;

import java.rmi.RemoteException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;

import org.apache.poi.ss.usermodel.Sheet;

import psdi.mbo.MboRemote;
import psdi.mbo.MboSetRemote;
import psdi.util.MXException;

/**
 * 各 MboExcel 模型的共用基底：子類別只需以 addColumn 定義欄位 (屬性、標題、型態)。
 */
public abstract class BaseMboExcel extends Excel implements MboExcel {

	private final String mboName;
	private final String excelFileName;
	private final String mboIdName;
	/**
	 * Max data type per column, at the same index as attributes and titles; setMboFromJson chooses
	 * its conversion from it.
	 */
	private final List<String> maxTypes = new ArrayList<String>();

	protected BaseMboExcel(boolean xlsx, String mboName, String excelFileName, String mboIdName) {
		super(xlsx);
		this.mboName = mboName;
		this.excelFileName = excelFileName;
		this.mboIdName = mboIdName;
	}

	/**
	 * Adding a column through addMboExcelColumn alone would leave maxTypes shorter and shift the
	 * types against the attributes.
	 */
	protected void addColumn(String attribute, String title, String maxType) {
		addMboExcelColumn(attribute, title);
		maxTypes.add(maxType);
	}

	public String getMboName() {
		return mboName;
	}

	public String getExcelFileName() {
		return excelFileName;
	}

	public String getMboIdName() {
		return mboIdName;
	}

	public boolean containsExtraTitle() {
		return false;
	}

	public String[] getExcelColumnAttributeList() {
		return attributes.toArray(new String[0]);
	}

	public String[] getSupportActionTypeModes() {
		return new String[] { "A", "U", "D" };
	}

	public int getExcelColumnSize() {
		return attributes.size();
	}

	/** 工作表名稱為 Mbo 名稱，第一欄為匯入動作欄 (空白)，匯出的檔案填入動作後即可匯入 */
	public void writeExcel(MboSetRemote set) throws MXException, RemoteException {
		// Copies, so the action column is inserted only into this sheet's lists and not into the
		// model's columns.
		List<String> sheetAttributes = new ArrayList<String>(attributes);
		List<String> sheetTitles = new ArrayList<String>(titles);
		sheetAttributes.add(0, MboExcel.getActionTypeKey());
		sheetTitles.add(0, "ActionType");
		// Falls back to the file name when no Mbo name is set.
		Sheet sheet = newSheet(mboName == null ? excelFileName : mboName, sheetAttributes, sheetTitles);
		// A null set writes the title row only.
		for (MboRemote mbo = set == null ? null : set.moveFirst(); mbo != null; mbo = set.moveNext()) {
			List<String> values = new ArrayList<String>();
			// Blank action cell ahead of the data values, lining up with the ActionType column.
			values.add("");
			for (String attr : attributes) {
				values.add(mbo.getString(attr));
			}
			addRow(sheet, values);
		}
	}

	@SuppressWarnings("unchecked")
	public JSONObject toJSON() {
		JSONObject json = new JSONObject();
		json.put("mboName", mboName);
		json.put("mboIdName", mboIdName);
		json.put("excelFileName", excelFileName);
		JSONArray columnInfos = new JSONArray();
		for (int c = 0; c < attributes.size(); c++) {
			JSONObject column = new JSONObject();
			column.put("title", titles.get(c));
			column.put("attribute", attributes.get(c));
			column.put("maxType", maxTypes.get(c));
			columnInfos.add(column);
		}
		json.put("columnInfos", columnInfos);
		return json;
	}

	public void setMboFromJson(MboRemote mbo, JSONObject json) throws Exception {
		for (int c = 0; c < attributes.size(); c++) {
			String attr = attributes.get(c);
			Object value = json.get(attr);
			if (value == null) continue;
			String type = maxTypes.get(c);
			if ("YORN".equals(type)) {
				// Accepts a JSON boolean or text; only Y, in any case, is true, so N, blank or
				// other text all set false.
				mbo.setValue(attr, value instanceof Boolean ? (Boolean) value : "Y".equalsIgnoreCase(String.valueOf(value)));
			} else if ("INTEGER".equals(type) || "BIGINT".equals(type)) {
				// Numbers are narrowed to long; text is trimmed and parsed, and non-numeric text
				// throws NumberFormatException out of the method.
				mbo.setValue(attr, value instanceof Number ? ((Number) value).longValue() : Long.parseLong(String.valueOf(value).trim()));
			} else if ("DECIMAL".equals(type)) {
				mbo.setValue(attr, value instanceof Number ? ((Number) value).doubleValue() : Double.parseDouble(String.valueOf(value).trim()));
			} else if ("DATE".equals(type)) {
				// Dashes become slashes so yyyy-MM-dd and yyyy/MM/dd text both parse; a parse
				// failure propagates.
				mbo.setValue(attr, new SimpleDateFormat("yyyy/MM/dd").parse(String.valueOf(value).replace('-', '/')));
			} else {
				// ALN, UPPER and any other type are stored as the string form of the value.
				mbo.setValue(attr, String.valueOf(value));
			}
		}
	}
}
