/*
 * Mbo for a JSON-defined report. parseJSON must run first, since getInputConfigList and writeExcel
 * read the parsed config; writeExcel then builds the Excel kept in a field, and writeOutputStream
 * streams what writeExcel produced. Named :parameters in the SQL are rewritten as numbered
 * markers, bound through SqlFormat and run on a system-user connection, and each result row
 * becomes a sheet row in column order.
 */
package cpc.app.excel;

import com.ibm.json.java.JSONArray;
import com.ibm.json.java.JSONObject;

import cpc.app.excel.interfaces.Excel;

import java.io.IOException;
import java.io.OutputStream;
import java.rmi.RemoteException;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import common.util.DBUtil;

import psdi.mbo.DBShortcut;
import psdi.mbo.Mbo;
import psdi.mbo.MboSet;
import psdi.mbo.SqlFormat;
import psdi.util.MXApplicationException;
import psdi.util.MXException;

/**
 * JSON 報表定義 (ZZ_JSON_EXCEL) 的 Mbo。JSONCONFIG 欄位內容如：
 * <pre>
 * {"fileName": "工單清單",
 *  "inputs": [{"inputName": "LOCATION", "label": "位置", "required": true}],
 *  "sql": "select WONUM, DESCRIPTION from WORKORDER where LOCATION = :LOCATION",
 *  "columns": [{"field": "WONUM", "title": "工單號碼"}, {"field": "DESCRIPTION", "title": "說明"}]}
 * </pre>
 * 查詢中的 :參數 以輸入值代入 (以 SqlFormat 轉為 SQL 常值)，結果依 columns 寫成 Excel。
 */
public class ZzJsonExcel extends Mbo {

	/**
	 * Matches a colon followed by an identifier; for :LOCATION the group captures LOCATION.
	 */
	private static final Pattern PARAM = Pattern.compile(":([A-Za-z_][A-Za-z0-9_]*)");

	private JSONObject config;
	private Excel excel;

	public ZzJsonExcel(MboSet ms) {
		super(ms);
	}

	/** 解析 JSONCONFIG */
	public void parseJSON() throws MXException, RemoteException {
		try {
			// A parse error surfaces as an MXApplicationException carrying the parser message.
			config = JSONObject.parse(getString("JSONCONFIG"));
		} catch (IOException e) {
			throw new MXApplicationException("CustomMsg", "CustomErrorWithParam", new Object[] { "JSON 報表設定錯誤：" + e.getMessage() });
		}
	}

	/** 輸入參數設定 */
	public List<ZzJsonInput> getInputConfigList() throws MXException, RemoteException {
		List<ZzJsonInput> inputs = new ArrayList<ZzJsonInput>();
		JSONArray list = (JSONArray) config.get("inputs");
		// A missing inputs array yields an empty list.
		for (int i = 0; list != null && i < list.size(); i++) {
			inputs.add(new ZzJsonInput((JSONObject) list.get(i)));
		}
		return inputs;
	}

	/** 以參數值查詢並寫成 Excel */
	@SuppressWarnings("unchecked")
	public void writeExcel(Map<String, Object> params) throws Exception {
		List<String> names = new ArrayList<String>();
		StringBuffer sql = new StringBuffer();
		Matcher m = PARAM.matcher((String) config.get("sql"));
		while (m.find()) {
			names.add(m.group(1));
			// Each occurrence takes the next number, so a name used twice is bound twice: A=:X and
			// B=:X becomes A=:1 and B=:2.
			m.appendReplacement(sql, ":" + names.size());
		}
		m.appendTail(sql);
		SqlFormat sqlFormat = new SqlFormat(sql.toString());
		for (int i = 0; i < names.size(); i++) {
			// Names match case-insensitively; an absent key binds null.
			Object value = findParam(params, names.get(i));
			if (value instanceof Date) {
				sqlFormat.setDate(i + 1, (Date) value);
			} else {
				// Values other than dates are bound by their string form, typed YORN for booleans
				// and ALN otherwise.
				sqlFormat.setObject(i + 1, value instanceof Boolean ? "YORN" : "ALN", value == null ? null : String.valueOf(value));
			}
		}
		// A fresh xlsx Excel on each call, replacing any earlier result.
		excel = new Excel();
		JSONArray attributes = new JSONArray();
		for (Object column : (JSONArray) config.get("columns")) {
			String field = (String) ((JSONObject) column).get("field");
			attributes.add(field);
			excel.addMboExcelColumn(field, (String) ((JSONObject) column).get("title"));
		}
		JSONArray rows = new JSONArray();
		DBShortcut dbs = DBUtil.getDBShortcut();
		try {
			ResultSet rs = dbs.executeQuery(sqlFormat.format());
			while (rs.next()) {
				JSONObject row = new JSONObject();
				for (Object field : attributes) {
					// Each column is read by its field name as a string, so fields must match the
					// result column labels.
					row.put(field, rs.getString((String) field));
				}
				rows.add(row);
			}
		} finally {
			// Closes the connection even when the query throws.
			dbs.close();
		}
		excel.write(attributes, rows);
	}

	private static Object findParam(Map<String, Object> params, String name) {
		// A linear scan, because the lookup must ignore case.
		for (Map.Entry<String, Object> e : params.entrySet()) {
			if (e.getKey().equalsIgnoreCase(name)) return e.getValue();
		}
		return null;
	}

	/** 下載檔名：設定的 fileName，未設定時為報表名稱 */
	public String getFileName() throws IOException {
		// Before parseJSON the config is null and the record NAME is used.
		String fileName = config == null ? null : (String) config.get("fileName");
		if (fileName != null) return fileName;
		try {
			return getString("NAME");
		} catch (MXException e) {
			// The MXException is wrapped so the method declares only IOException.
			throw new IOException(e);
		}
	}

	public void writeOutputStream(OutputStream os) throws IOException {
		excel.writeOutputStream(os);
	}
}
