/*
 * Builds a one-sheet workbook with Apache POI, xlsx by default or xls when a subclass asks for it.
 * Columns are registered as parallel attribute and title lists; newSheet creates a new workbook
 * whose title row carries each attribute as a cell comment, addRow appends data rows, and
 * writeOutputStream writes the last workbook built, so a sheet must be created first.
 */
package cpc.app.excel.interfaces;

import com.ibm.json.java.JSONArray;
import com.ibm.json.java.JSONObject;

import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.ClientAnchor;
import org.apache.poi.ss.usermodel.Comment;
import org.apache.poi.ss.usermodel.CreationHelper;
import org.apache.poi.ss.usermodel.Drawing;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;

/**
 * Excel 活頁簿：依欄位 (屬性, 標題) 寫出標題列，每個標題附註解標示其屬性；再逐列寫出資料。
 */
public class Excel {

	protected final boolean xlsx;
	protected final List<String> attributes = new ArrayList<String>();
	protected final List<String> titles = new ArrayList<String>();
	/**
	 * Replaced on each newSheet call and null until the first one.
	 */
	protected Workbook workbook;

	public Excel() {
		this(true);
	}

	protected Excel(boolean xlsx) {
		this.xlsx = xlsx;
	}

	public void addMboExcelColumn(String attribute, String title) {
		attributes.add(attribute);
		titles.add(title);
	}

	public boolean isXlsxFormat() {
		return xlsx;
	}

	/** 寫出資料列：rowData 每筆為以屬性為鍵的 JSONObject，或依 attributes 順序的 JSONArray */
	public void write(JSONArray attributes, JSONArray rowData) {
		// Headers come from the registered columns while values are read using the attributes
		// argument, so both must list the same fields in the same order.
		Sheet sheet = newSheet("Excel", this.attributes, titles);
		for (Object data : rowData) {
			List<String> values = new ArrayList<String>();
			for (int c = 0; c < attributes.size(); c++) {
				// JSONArray rows are read by position c.
				Object value = data instanceof JSONObject ? ((JSONObject) data).get(attributes.get(c)) : ((JSONArray) data).get(c);
				values.add(value == null ? "" : String.valueOf(value));
			}
			addRow(sheet, values);
		}
	}

	/** 新的活頁簿與工作表，含標題列：各標題的註解為其屬性 */
	protected Sheet newSheet(String name, List<String> attributes, List<String> titles) {
		// Every call starts a new workbook, so only the sheet written last is kept.
		workbook = xlsx ? new XSSFWorkbook() : new HSSFWorkbook();
		Sheet sheet = workbook.createSheet(name);
		CreationHelper factory = workbook.getCreationHelper();
		Drawing<?> drawing = sheet.createDrawingPatriarch();
		Row titleRow = sheet.createRow(0);
		for (int c = 0; c < titles.size(); c++) {
			Cell cell = titleRow.createCell(c);
			cell.setCellValue(titles.get(c));
			ClientAnchor anchor = factory.createClientAnchor();
			anchor.setCol1(c);
			// The comment box spans two columns and three rows from the title cell.
			anchor.setCol2(c + 2);
			anchor.setRow1(0);
			anchor.setRow2(3);
			Comment comment = drawing.createCellComment(anchor);
			comment.setString(factory.createRichTextString(attributes.get(c)));
			cell.setCellComment(comment);
		}
		return sheet;
	}

	protected void addRow(Sheet sheet, List<String> values) {
		// On a fresh sheet getLastRowNum is 0 after the title row, so the first data row is row 1.
		Row row = sheet.createRow(sheet.getLastRowNum() + 1);
		for (int c = 0; c < values.size(); c++) {
			row.createCell(c).setCellValue(values.get(c));
		}
	}

	public void writeOutputStream(OutputStream os) throws IOException {
		workbook.write(os);
	}
}
