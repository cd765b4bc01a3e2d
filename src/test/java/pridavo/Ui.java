package pridavo;

import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.ClientAnchor;
import org.apache.poi.ss.usermodel.Comment;
import org.apache.poi.ss.usermodel.Drawing;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;

/** A user of the /ui stand-in: one HTTP session (its cookie), signed in as a MAXUSER user. */
public final class Ui {
	/**
	 * Only the first name=value pair of Set-Cookie, without its attributes.
	 */
	private String cookie;

	public Ui(String userid, String app) throws Exception {
		// Signs in at construction. A null app drops the value parameter.
		event("event", "login", "userid", userid, "value", app);
	}

	/** Sends the parameters (name, value, name, value...) to /ui and answers what the UI shows. */
	public String event(String... params) throws Exception {
		StringBuilder query = new StringBuilder();
		// Parameters come in name, value pairs. An odd count throws. A null value drops the whole
		// pair. Names are not encoded.
		for (int i = 0; i < params.length; i += 2)
			if (params[i + 1] != null)
				query.append(query.length() == 0 ? "?" : "&").append(params[i]).append('=').append(URLEncoder.encode(params[i + 1], "UTF-8"));
		HttpURLConnection conn = (HttpURLConnection) new URL(WebApp.url("/ui/maximo.jsp" + query)).openConnection();
		if (cookie != null)
			conn.setRequestProperty("Cookie", cookie);
		String body = WebApp.read(conn);
		String setCookie = conn.getHeaderField("Set-Cookie");
		// Updated only when the server sends a cookie, so later calls stay in the same session.
		if (setCookie != null)
			cookie = setCookie.split(";")[0];
		return body;
	}

	/** The HTTP session's cookie, for other calls of the same user. */
	public String cookie() {
		return cookie;
	}

	/** Uploads a file as the app attribute importfile. */
	public String upload(String fileName, byte[] content) throws Exception {
		return upload(new String[] { fileName }, content);
	}

	/** Uploads files: the first as the app attribute importfile, all of them as UploadFileList. */
	public String upload(String[] fileNames, byte[]... contents) throws Exception {
		// nanoTime makes the boundary differ between calls.
		String boundary = "----ui" + System.nanoTime();
		HttpURLConnection conn = (HttpURLConnection) new URL(WebApp.url("/ui/maximo.jsp?event=upload")).openConnection();
		conn.setRequestMethod("POST");
		conn.setDoOutput(true);
		conn.setRequestProperty("Cookie", cookie);
		conn.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + boundary);
		try (OutputStream out = conn.getOutputStream()) {
			// Names and contents pair by index and need equal counts. Parts are named file0, file1
			// and so on.
			for (int i = 0; i < fileNames.length; i++) {
				out.write(("--" + boundary + "\r\nContent-Disposition: form-data; name=\"file" + i + "\"; filename=\"" + fileNames[i]
						+ "\"\r\nContent-Type: application/octet-stream\r\n\r\n").getBytes(StandardCharsets.UTF_8));
				out.write(contents[i]);
				out.write("\r\n".getBytes(StandardCharsets.UTF_8));
			}
			// The closing boundary has the trailing "--" that ends the multipart body.
			out.write(("--" + boundary + "--\r\n").getBytes(StandardCharsets.UTF_8));
		}
		return WebApp.read(conn);
	}

	/**
	 * A workbook of one sheet: a title row whose cells carry the attribute as their comment, then the rows (a null row is
	 * left blank, a value "=..." is a formula).
	 */
	public static byte[] workbook(boolean xlsx, String sheetName, String[] attrs, String[]... rows) throws Exception {
		Workbook wb = xlsx ? new XSSFWorkbook() : new HSSFWorkbook();
		Sheet sheet = wb.createSheet(sheetName);
		Drawing<?> drawing = sheet.createDrawingPatriarch();
		Row title = sheet.createRow(0);
		for (int c = 0; c < attrs.length; c++) {
			Cell cell = title.createCell(c);
			cell.setCellValue(attrs[c]);
			// The comment box spans this column and rows 0 to 2.
			ClientAnchor anchor = wb.getCreationHelper().createClientAnchor();
			anchor.setCol1(c);
			anchor.setCol2(c + 1);
			anchor.setRow2(2);
			Comment comment = drawing.createCellComment(anchor);
			comment.setString(wb.getCreationHelper().createRichTextString(attrs[c]));
			cell.setCellComment(comment);
		}
		for (int r = 0; r < rows.length; r++) {
			// Data row r goes to sheet row r+1, under the title. A null row leaves that sheet row
			// absent.
			if (rows[r] == null)
				continue; // a blank row
			Row row = sheet.createRow(r + 1);
			for (int c = 0; c < rows[r].length; c++)
				if (rows[r][c].startsWith("="))
					row.createCell(c).setCellFormula(rows[r][c].substring(1));
				else
					row.createCell(c).setCellValue(rows[r][c]);
		}
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		wb.write(out);
		return out.toByteArray();
	}

	/** Ticks the row of this unique id in a data source's list. */
	public void tick(String datasrc, long uid) throws Exception {
		String shown = fire("refreshTable", datasrc);
		// Expects a line "rows <datasrc>: uid uid ...". Tokens 0 and 1 are the label, so uid 12 in
		// "rows T: 11 12" is row 1. Without such a line, substring throws.
		String[] ids = shown.substring(shown.indexOf("rows " + datasrc + ":")).split("\n")[0].split(" ");
		for (int i = 2; i < ids.length; i++)
			if (ids[i].equals(String.valueOf(uid)))
				event("event", "toggleselectrow", "targetid", datasrc, "row", String.valueOf(i - 2));
	}

	/** Fires an event at a data source (null: the app bean). */
	public String fire(String event, String targetid) throws Exception {
		return event("event", event, "targetid", targetid);
	}

	public String set(String targetid, String attr, String value) throws Exception {
		return event("event", "setvalue", "targetid", targetid, "attr", attr, "value", value);
	}
}
