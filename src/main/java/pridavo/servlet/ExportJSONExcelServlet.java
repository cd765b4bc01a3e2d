/*
 * Sends a previously prepared Excel export as an .xlsx download. doGet reads the exporter object
 * from the session under "jsonMbo", answers 404 when it is absent, sets the download headers and
 * lets the exporter write directly to the response stream. getOutputFileName appends a GMT+8
 * timestamp and re-encodes the name for the header. If writing fails, showErrorPage resets the
 * response and writes an HTML message instead.
 */
package pridavo.servlet;

import cpc.app.excel.ZzJsonExcel;

import java.io.IOException;
import java.io.PrintWriter;
import java.io.UnsupportedEncodingException;
import java.nio.charset.Charset;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

import org.apache.commons.text.StringEscapeUtils;

import javax.servlet.ServletOutputStream;
import javax.servlet.annotation.WebServlet;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * 匯出Session中JSON資料產生之Excel
 *
 */
@WebServlet(
        name = "ExportJSONExcelServlet", 
        urlPatterns = "/ExportJSONExcel.do"
)
public class ExportJSONExcelServlet extends HttpServlet {
	private static final long serialVersionUID = 1L;

	@Override
	protected void doGet(HttpServletRequest request, HttpServletResponse response) throws IOException {
		System.out.println("### ExportJSONExcelServlet - doGet");
		// Something earlier in the session must store this object under "jsonMbo"; nothing here
		// removes it, so repeated requests export the same data.
		ZzJsonExcel jsonMbo = (ZzJsonExcel)request.getSession().getAttribute("jsonMbo");
		if (jsonMbo == null) { // session 逾時或未經匯出對話框
			response.sendError(HttpServletResponse.SC_NOT_FOUND, "查無匯出資料");
			return;
		}

		String excelContentType = "application/vnd.openxmlformats-officedocument.spreadsheetml.sheet";
		response.setContentType(excelContentType);
		response.setCharacterEncoding("UTF-8");
        // The name becomes the base name, a dash, 12 timestamp digits down to the minute, then
        // ".xlsx".
        response.setHeader("Content-Disposition", "attachment; filename=" + getOutputFileName(jsonMbo.getFileName()) + ".xlsx");
        
        ServletOutputStream os = null;
        try {
            os = response.getOutputStream();
            // The exporter writes the whole workbook to the stream; any exception it throws goes
            // to showErrorPage.
            jsonMbo.writeOutputStream(os);
        } catch (Exception e) {
            e.printStackTrace();
            showErrorPage(response, e);
        } finally {
            if (os != null) {
                os.close();
            }
        }
		
	}
	
	/**
	 * 匯出Excel之檔名
	 */
	private String getOutputFileName(String excelName) {
		//取得格式化現在日期
    	DateFormat sdf = new SimpleDateFormat("yyyyMMddHHmm");
    	// Fixed to GMT+8 so the timestamp does not depend on the server's default time zone.
    	sdf.setTimeZone(TimeZone.getTimeZone("GMT+8"));
    	String dlDate = sdf.format(new Date());
    	//檔名+現在日期
    	String filename = excelName + "-" + dlDate;
    	try {
    		// Each Big5 byte becomes one ISO-8859-1 character so the raw Big5 bytes go out in the
    		// header; if Big5 is unsupported the plain name is kept.
    		filename = new String(filename.getBytes("BIG5"), Charset.forName("ISO8859-1"));
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
    	return filename;
	}
	
	private void showErrorPage(HttpServletResponse response, Exception ex) throws IOException {
		response.reset(); // 已取用 OutputStream 時，清掉後才能改用 Writer
		response.setContentType("text/html;charset=UTF-8");
		response.setCharacterEncoding("UTF-8");
		PrintWriter out = response.getWriter();
		out.println("<!DOCTYPE html><html>");
		out.println("<head><meta charset='UTF-8'><title>錯誤頁面</title></head><body>");
		// Only the exception message is shown, HTML-escaped.
		out.println("<div style='font-size:18px;font-weight:bold;'>ErrorClass：" + StringEscapeUtils.escapeHtml4(ex.getMessage()) + "</div>");
		out.println("<div style='font-size:16px;border:1px dotted gray;margin:10px;padding:0 15px;'>");
		out.println("</div></body></html>");
    }
}
