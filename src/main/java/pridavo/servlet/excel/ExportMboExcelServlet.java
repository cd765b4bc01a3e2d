/*
 * Turns Maximo business-object data or client-supplied rows into a downloadable Excel file. GET
 * loads the spreadsheet model class named by the request, queries that model's object set as the
 * logged-in user with the where clause the app bean left in the session, fills the model and
 * streams it. POST reads a JSON body whose "datajson" string holds column keys, headers and row
 * data, and builds a generic Excel from it. Both paths name the download through
 * getOutputFileName. Failures produce either an HTML page with the stack trace or, for a missing
 * "datajson", a JSON object whose status is ERROR.
 */
package pridavo.servlet.excel;

import com.ibm.json.java.JSON;
import com.ibm.json.java.JSONArray;
import com.ibm.json.java.JSONObject;

import common.util.StringUtil;

import cpc.app.excel.interfaces.Excel;
import cpc.app.excel.interfaces.MboExcel;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.io.UnsupportedEncodingException;
import java.lang.reflect.Constructor;
import java.nio.charset.Charset;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

import javax.servlet.ServletException;
import javax.servlet.ServletOutputStream;
import javax.servlet.annotation.WebServlet;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import pridavo.servlet.ZzAppServiceAuthFilter;

import psdi.mbo.MboSetRemote;
import psdi.security.UserInfo;
import psdi.server.MXServer;
import psdi.util.MXException;

@WebServlet(name = "ExportMboExcelServlet", urlPatterns = "/ExportMboExcel.do") 
public class ExportMboExcelServlet extends HttpServlet {
	private static final long serialVersionUID = -8714313849946921344L;
	public static final String STATUS_SUCCESS = "SUCCESS";
	public static final String STATUS_ERROR = "ERROR";
	
    protected void doGet(HttpServletRequest request, HttpServletResponse response) throws IOException {
    	// 查詢條件只取 App Bean 放進 session 者，不取請求參數
    	String qryQbeStr = (String)request.getSession().getAttribute("searchStr");
    	// The session value is decoded first and then converted; a missing attribute is stopped by
    	// the isEmpty check before setWhere.
    	qryQbeStr = StringUtil.decode(qryQbeStr);
    	qryQbeStr = StringUtil.unicode2String(qryQbeStr);
    	
    	String isXlsxStr = request.getParameter("xlsx");
    	boolean isXlsx = true;
    	// parseBoolean returns false for null or any text other than "true" in any case, so a
    	// request without "xlsx" ends up producing .xls.
    	try{ isXlsx = Boolean.parseBoolean(isXlsxStr); }
    	catch(Exception ex){}
    	
    	String excelModelClass = request.getParameter("excelcls");
    	
    	MboExcel excelModel = null;
    	try {
    		// The parameter is a simple name under the fixed package, so "Foo" loads
    		// cpc.app.excel.Foo.
    		Class cls = Class.forName("cpc.app.excel."+excelModelClass);
			Constructor cons = cls.getConstructor(boolean.class,boolean.class);
			// A missing class, a missing (boolean, boolean) constructor, or a class that is not a
			// MboExcel all reach this catch and show the error page.
			excelModel = (MboExcel)cons.newInstance(true,isXlsx);
		} catch (Exception e) {
			e.printStackTrace();
			showErrorPage(response,e);
			return;
		}
    	
    	try {
			// A model with no object name fills itself without a query and receives null.
			if(excelModel.getMboName() != null) {
				MXServer mxServer = MXServer.getMXServer();
				// 以登入者身分查詢（ZzAppServiceAuthFilter 驗證後放入）
				MboSetRemote mboSet=mxServer.getMboSet(excelModel.getMboName(), (UserInfo) request.getAttribute(ZzAppServiceAuthFilter.ATTR_USER_INFO));
				if(!StringUtil.isEmpty(qryQbeStr)) {
					mboSet.setWhere(qryQbeStr);
				}
				// reset runs after setWhere so the set is queried again with the new where clause
				// before the model reads it.
				mboSet.reset();
				excelModel.writeExcel(mboSet);
				mboSet.close();
			}
			else {
				excelModel.writeExcel(null);
			}
		} 
    	catch (MXException e) {
			e.printStackTrace();
			showErrorPage(response,e);
			return;
		}
    	
    	String excelContentType = "application/vnd.ms-excel";
		if(isXlsx) {
			excelContentType = "application/vnd.openxmlformats-officedocument.spreadsheetml.sheet";
		}
    	
		response.setContentType(excelContentType);
		response.setCharacterEncoding("UTF-8");
		// The extension is appended after the timestamped name, giving for example "Report-" plus
		// twelve digits plus ".xlsx".
		response.setHeader("Content-Disposition", "attachment; filename="+getOutputFileName(excelModel.getExcelFileName())+(isXlsx?".xlsx":".xls"));
		ServletOutputStream os = response.getOutputStream();
        
		excelModel.writeOutputStream(os);
		
		if(os != null) os.close();
    }
    
    protected void doPost(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException{
	    //提取POST body中的JSON data
	    InputStream is = request.getInputStream();
	    BufferedReader reader = new BufferedReader(new InputStreamReader(is));
	    StringBuilder result = new StringBuilder();
	    String line;
	    // Lines are joined without separators; JSON tolerates this because raw line breaks can
	    // only be whitespace between tokens.
	    while((line = reader.readLine()) != null){
	      result.append(line);
	    }
	    try {
	    	//將JSON data還原成 JSONObject
			JSONObject resultJson = (JSONObject) JSON.parse(result.toString());
			System.out.println("### resultJson >> "+resultJson.toString());
			
			String dataStr = (String)resultJson.get("datajson");
			if(StringUtil.isEmpty(dataStr)){
				setErrorResponse(response,"【錯誤】","未取得匯出資料！");
				return;
			}
			
			// "datajson" is itself an encoded JSON string, so it is decoded and parsed a second
			// time.
			JSONObject dataJson = (JSONObject)JSON.parse(StringUtil.decode(dataStr));
			JSONArray attributes = (JSONArray)dataJson.get("attributes");
			JSONArray attrNames = (JSONArray)dataJson.get("attrNames");
			JSONArray rowData = (JSONArray)dataJson.get("rowData");
			
			Excel excel = new Excel();
			// attrNames is read at the same index, so it must be at least as long as attributes;
			// ["ASSETNUM","DESCRIPTION"] with ["Asset","Desc"] gives two columns.
			for(int c=0;c<attributes.size();c++) {
				String attr = (String)attributes.get(c);
				String name = (String)attrNames.get(c);
				excel.addMboExcelColumn(attr, name);
			}
			excel.write(attributes, rowData);
			
			// Here the file format comes from the Excel object, not from a request parameter.
			String excelContentType = excel.isXlsxFormat()?
					"application/vnd.openxmlformats-officedocument.spreadsheetml.sheet":"application/vnd.ms-excel";
			response.setContentType(excelContentType);
			response.setCharacterEncoding("UTF-8");
			response.setHeader("Content-Disposition", "attachment; filename="+
					getOutputFileName("Excel")+(excel.isXlsxFormat()?".xlsx":".xls"));
			ServletOutputStream os = response.getOutputStream();
			
			excel.writeOutputStream(os);
			
			if(os != null) os.close();
			
		} catch (Exception e) {
			e.printStackTrace();
			showErrorPage(response,e);
			return;
		}
	}
    
    public String getOutputFileName(String excelName) {
		// A new formatter is built on each call because SimpleDateFormat is not thread-safe and
		// the servlet instance is shared.
		DateFormat sdf = new SimpleDateFormat("yyyyMMddHHmm");
		// The zone is fixed, so a download at 13:05 in GMT+8 ends in "1305" whatever the server's
		// zone.
		sdf.setTimeZone(TimeZone.getTimeZone("GMT+8"));
		String dlDate = sdf.format(new Date());
		String filename = excelName + "-" + dlDate;
		try {
			// The BIG5 bytes are recast one per char as ISO-8859-1, so the header carries the raw
			// BIG5 bytes for Chinese names; if BIG5 is unsupported, the name stays unchanged.
			filename = new String(filename.getBytes("BIG5"), Charset.forName("ISO8859-1"));
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		return filename;
    }
	
	/**
	 * Used only by POST when "datajson" is empty; the body is a small JSON object rather than a
	 * file.
	 */
	private void setErrorResponse(HttpServletResponse response,String title,String content) throws IOException{
		response.setContentType("application/json");
		response.setCharacterEncoding("UTF-8");
		
		JSONObject json = new JSONObject();
		json.put("status", STATUS_ERROR);
		json.put("title", title);
		json.put("content", content);
		
		PrintWriter out = response.getWriter();
		out.print(json.toString());
		out.flush();
		out.close();
	}
	
	private void showErrorPage(HttpServletResponse response,Exception ex) throws IOException 
	{
		response.setContentType("text/html;charset=UTF-8");
		response.setCharacterEncoding("UTF-8");
		
		StringWriter sw = new StringWriter();
		// The full stack trace is captured as text so it can be shown inside the pre block.
		ex.printStackTrace(new PrintWriter(sw));
		String exceptionAsString = sw.toString();
		
		PrintWriter out = response.getWriter();
		
		out.println("<!DOCTYPE html><html>");
        out.println("<head><meta charset='UTF-8'><title>錯誤頁面</title></head><body>");
        out.println("<div style='font-size:18px;font-weight:bold;'>ErrorClass："+escapeHtml(ex.getMessage())+"</div>");
        out.println("<div style='font-size:16px;border:1px dotted gray;margin:10px;padding:0 15px;'>");
        out.println("<pre>"+escapeHtml(exceptionAsString)+"</pre>");
        out.println("</div></body></html>");
	}
	
	// Exception text may carry request input (e.g. the class name), so it is escaped before going into HTML
	private static String escapeHtml(String text) {
		// getMessage may return null, and that prints as the literal text "null".
		if(text == null) return "null";
		// The ampersand is replaced first so the entities added by later replacements are not
		// escaped again: "<a&b>" becomes "&lt;a&amp;b&gt;".
		return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;")
				.replace("\"", "&quot;").replace("'", "&#39;");
	}
}
