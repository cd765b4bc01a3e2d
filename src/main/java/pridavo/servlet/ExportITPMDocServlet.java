/*
 * Builds a Word inspection form for one inspection work order, filling a template file with the
 * order's inspection results and streaming it back as a .docx download. doGet loads the work
 * order, its first preparer and first supervisor transaction rows and its finish date, then
 * resolves the template path under the doclink folder. findInspFieldResultData turns each
 * inspection result into placeholder keys and values in one shared map. replaceTargetValue then
 * visits every run of the template, swaps in those values, names, signature images and the date,
 * and blanks any leftover case placeholders. Every error page is written before the response
 * output stream is taken.
 */
package pridavo.servlet;

import common.util.StringUtil;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintWriter;
import java.io.UnsupportedEncodingException;
import java.net.URL;
import java.nio.charset.Charset;
import java.rmi.RemoteException;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.text.StringEscapeUtils;

import javax.servlet.ServletOutputStream;
import javax.servlet.annotation.WebServlet;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.poi.openxml4j.exceptions.InvalidFormatException;
import org.apache.poi.openxml4j.exceptions.InvalidOperationException;
import org.apache.poi.util.Units;
import org.apache.poi.xwpf.usermodel.XWPFDocument;
import org.apache.poi.xwpf.usermodel.XWPFParagraph;
import org.apache.poi.xwpf.usermodel.XWPFRun;
import org.apache.poi.xwpf.usermodel.XWPFTable;
import org.apache.poi.xwpf.usermodel.XWPFTableCell;
import org.apache.poi.xwpf.usermodel.XWPFTableRow;

import psdi.mbo.MboRemote;
import psdi.mbo.MboSetRemote;
import psdi.server.MXServer;
import psdi.util.MXException;

/**
 * 匯出ITPM產生的套表文件
 *
 */
@Deprecated
@WebServlet(
        name = "ExportITPMDocServlet", 
        urlPatterns = "/ExportITPMDoc.do"
)
public class ExportITPMDocServlet extends HttpServlet {
	private static final long serialVersionUID = 928967217454638733L;
	private static final String ITPM_TEMPLATE_FOLDER = "ITPM_Template"; //套表放置的資料夾名稱
	/**
	 * Units.toEMU turns points into EMU at 12700 per point, so 34 gives 431800 EMU; the same value
	 * is used for width and height, which makes each signature image square.
	 */
	private static int EMU_WIDTH = 34; //簽名圖寬高(點)
	/**
	 * Shared by all requests, so callers clone it before formatting, because a SimpleDateFormat
	 * carries mutable state and is not thread-safe.
	 */
	private static DateFormat dateFormatter = new SimpleDateFormat("yyyyMMdd");

   
	/**
	 * Requires both wonum and tempType, and each early return writes an HTML error page instead of
	 * a document. Lookups run under the system user, and MXException from them ends the request
	 * with that exception's message.
	 */
	@Override
    protected void doGet(HttpServletRequest request, HttpServletResponse response)
            throws IOException {
        String wonum = request.getParameter("wonum"); //工單號碼
        String templateType = request.getParameter("tempType"); //套表範本類型
        if (StringUtil.isEmpty(wonum)) {
        	 showErrorPage(response, "必要參數(wonum) 不可為空");
        	 return;
        }
        if (StringUtil.isEmpty(templateType)) {
       		 showErrorPage(response, "必要參數(tempType) 不可為空");
       		 return;
       	}
        
        MboRemote wo = null;
        String template = null;
        StringBuffer path = new StringBuffer(); //套表文件實體路徑
        
        MboRemote wol1TranMbo = null;
        MboRemote supervisorTranMbo = null;
        Date actFinishDate = null; //工單完成時間
        
        try {
        	MXServer mxServer = MXServer.getMXServer();
        	MboSetRemote woMboSet = mxServer.getMboSet("WORKORDER", mxServer.getSystemUserInfo());
        	// Doubling single quotes keeps wonum inside the SQL literal, and the F_WORKTYPE filter
        	// means any order not of type PM_I is reported as not found.
        	woMboSet.setWhere("F_WORKTYPE='PM_I' and WONUM='" + wonum.replace("'", "''") + "' ");
        	// reset applies the new where clause, so isEmpty and moveFirst see the filtered rows.
        	woMboSet.reset();
        	if (woMboSet.isEmpty()) {
        		showErrorPage(response, "查無此筆檢查工單(工單號：" + wonum + ")");
        		return;
        	}
        	
        	wo = woMboSet.moveFirst(); //取得工單
        	// 依套表範本類型取得套表檔案名稱
        	template = wo.getString("PLUSGJP.ZZ_ITPM_TYPE.TEMPLATE_" + templateType);
        	if (StringUtil.isEmpty(template)) {
        		showErrorPage(response, "此檢查單(" + wonum + ") 找不到對應工作計畫(" + wo.getString("JPNUM") + ") 的套表範本" + templateType);
        		return;
        	}

        	// Only the first row of each related set is kept; when a set is empty the value stays
        	// null and replaceTargetValue blanks that person's text and image.
        	MboSetRemote wol1TranMboSet = wo.getMboSet("ZZ_WOL1_WFTRANSACTION"); //整備人員
        	if (!wol1TranMboSet.isEmpty()) {
        		wol1TranMbo = wol1TranMboSet.moveFirst();
        	}
        	
        	MboSetRemote supervisorTranMboSet = wo.getMboSet("ZZ_SUPERVISOR_WFTRANSACTION"); //督導資訊
        	if (!supervisorTranMboSet.isEmpty()) {
        		supervisorTranMbo = supervisorTranMboSet.moveFirst();
        	}
        	
        	if (!wo.isNull("ACTFINISH")) { //工單完成時間
        		actFinishDate = wo.getDate("ACTFINISH");
        	}
        	
        	// With defpath "/docs" the result is "/docs/ITPM_Template/<template>"; the separator
        	// is added only when defpath lacks a trailing one.
        	String doclinkPath = MXServer.getMXServer().getProperty("mxe.doclink.doctypes.defpath");
        	path.append(doclinkPath);
        	if (!doclinkPath.endsWith(java.io.File.separator)) {
        		path.append(java.io.File.separator); //加上路徑分隔符號
        	}
        	path.append(ITPM_TEMPLATE_FOLDER); //套表位置之資料夾名稱
        	path.append(java.io.File.separator).append(template);
        	
        } catch (MXException ex) {
        	ex.printStackTrace();
        	showErrorPage(response, ex);
        	return;
        }

    	//取得請求網址（連回本機，不用請求所帶的主機名稱）
		String requestUrl = request.getScheme() + "://localhost:" + request.getLocalPort() + request.getRequestURI();
		//把servlet路徑取代掉，換成'/Signature.img?type=1&pid='
		final String imgUrl = requestUrl.replace(request.getServletPath(), "/Signature.img?type=1&pid=");
        
        XWPFDocument word = null;
        try {
        	// A missing or unreadable template surfaces as InvalidOperationException or
        	// IOException, and both are caught below.
        	word = new XWPFDocument(new FileInputStream(path.toString()));
        	
    		//此Map紀錄單元格或段落對應文字檔資料值
        	Map<String, String> replaceDataMap = new LinkedHashMap<>();
        	// In multi-case mode each case row is a data source, with keys prefixed c1, c2 and so
        	// on. Otherwise the work order itself is the only source.
        	boolean itpmIsCase1 = wo.getBoolean("PLUSGJP.ZZ_ITPM_TYPE.IS_MULTI"); //是否為多案例
            if (itpmIsCase1) { //多案例則逐一彙總值
            	MboSetRemote case1MboSet = wo.getMboSet("ZZ_INSPWO_CASE1"); //多案例檢查
            	// reset is needed so the LOCATION order takes effect, which makes case numbers
            	// follow LOCATION order.
            	case1MboSet.setOrderBy("LOCATION");
            	case1MboSet.reset();
            	
            	// cNum is zero-based while the keys are one-based, so the row at index 0 fills
            	// c1v0, c1err and c1-prefixed values.
            	for (int cNum=0; cNum < case1MboSet.count(); cNum ++) {
            		MboRemote case1Mbo = case1MboSet.getMbo(cNum);            		
            		findInspFieldResultData(replaceDataMap, itpmIsCase1, cNum, case1Mbo, templateType);
            		//主案例編號
            		replaceDataMap.put("c" + (cNum+1) + "v0", case1Mbo.getString("LOCATION"));
            	}
            } else {
            	// With cNum 0 and the flag false, only checkbox keys and c1err can be written,
            	// plus c0v0 below.
            	findInspFieldResultData(replaceDataMap, itpmIsCase1, 0, wo, templateType);
            	//主案例編號
            	replaceDataMap.put("c0v0", wo.getString("LOCATION"));
            }
        	

            if (replaceDataMap != null) {
            	// Covers body paragraphs and paragraphs placed directly in table cells; headers,
            	// footers and tables nested inside cells are not walked.
            	for (XWPFParagraph p : word.getParagraphs()) {
                    List<XWPFRun> runs = p.getRuns();
                    if (runs != null) {
                        for (XWPFRun r : runs) {
                            replaceTargetValue(r, wo, replaceDataMap, imgUrl, wol1TranMbo, supervisorTranMbo, actFinishDate);
                        }
                    }
                }

                for (XWPFTable tbl : word.getTables()) {
                    for (XWPFTableRow row : tbl.getRows()) {
                        for (XWPFTableCell cell : row.getTableCells()) {
                            for (XWPFParagraph p : cell.getParagraphs()) {
                                for (XWPFRun r : p.getRuns()) {
                                	replaceTargetValue(r, wo, replaceDataMap, imgUrl, wol1TranMbo, supervisorTranMbo, actFinishDate);
                                }
                            }
                        }
                    }
                }
            }
        } catch (InvalidOperationException ex) {
        	ex.printStackTrace();
        	showErrorPage(response, "Error 404: 無法開啟檔案「" + path + "」");
        	return;
        } catch (IOException ex) {
        	ex.printStackTrace();
        	showErrorPage(response, ex);
        	return;
        } catch (RuntimeException ex) {
        	ex.printStackTrace();
        	showErrorPage(response, ex);
        	return;
        } catch (MXException ex) {
        	ex.printStackTrace();
        	showErrorPage(response, ex);
        	return;
		}

        // From here on the stream is taken, so no error page can be written.
        ServletOutputStream os = response.getOutputStream();
        response.setCharacterEncoding("UTF-8");
        try {
        	// Re-encodes the name so each Big5 byte becomes one ISO-8859-1 character, letting the
        	// raw Big5 bytes reach the client in the header.
        	template = new String(template.getBytes("BIG5"), Charset.forName("ISO8859-1"));
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
        response.setContentType("application/vnd.openxmlformats-officedocument.wordprocessingml.document");
        // wonum "W1" and template "x.docx" give "W1_x.docx", using the re-encoded template name.
        response.setHeader("Content-Disposition", "attachment; filename=" + wonum + "_" + template);
        if (word != null) {
        	 word.write(os);
        }
        if (word != null) {
        	word.close();
        }
        if (os != null) {
        	os.close();
        }
    }
	
	/**
	 * Reads every inspection result row of woMbo and adds entries to replaceDataMap. Checkbox
	 * tokens always produce keys without a case prefix, so in multi-case mode a later case
	 * overwrites an earlier one under the same key. Value tokens produce case-prefixed keys and
	 * are written only in multi-case mode.
	 */
	private void findInspFieldResultData(Map<String, String> replaceDataMap, boolean itpmIsCase1, int cNum, MboRemote woMbo, String templateType) throws RemoteException, MXException {
		MboSetRemote fldResultMboSet = woMbo.getMboSet("INSPECTIONRESULT.INSPFIELDRESULT"); //檢查明細之檢查項目結果
    	int fldRltCount = fldResultMboSet.count();
    	StringBuffer errHandleNo = new StringBuffer();
    	//依據檢查明細之檢查項目結果逐一資料帶入套表中
    	for (int r=0; r<fldRltCount; r++) {
    		MboRemote fldResultMbo = fldResultMboSet.getMbo(r);
    		//取得明細中的檢查項目的套表資訊
    		String templateAttr = fldResultMbo.getString("ZZ_INSPQUESTION.ZZ_TEMPLATE_"+ templateType);
    		if (!StringUtil.isEmpty(templateAttr)) {
    		    //檢查項目可能對應套表中多個單元格，故利用","進行分割
                String[] arrTokens = templateAttr.split(",");
                for (String token : arrTokens) {
    				//進一步分割單元格識別碼與明細欄位名稱(ex.ITP001=E1952 代表為檢查項目ITP001依其屬性E1952取得結果)
                	String[] pair = token.split("=");
    				System.out.println("### token >>  " + token);
    				//特別處理勾選
    				if (pair[1].contains(":")) { //格式如FS613PC=E1973:Y 代表欄位E1973為Y時，FS613PC為勾選
    					String[] parts = pair[1].split(":"); //FS613PC=E1973:Y 、parts[0] = E1973、parts[1] = Y
    					// When the field is null no key is written, so the run keeps its
    					// placeholder text unless it matches the c/v pattern cleared in
    					// replaceTargetValue.
    					if (!fldResultMbo.isNull(parts[0])) {						
    						String val = fldResultMbo.getString(parts[0]); //檢查明細中的檢查結果(E1973)值
    						replaceDataMap.put(pair[0], parts[1].equals(val)? "☑" : "☐"); //勾選符號(☑或☐)
    					}
    				} else {
    					//僅多案例寫入，識別碼以c1、c2...為開頭(c1v1, c1v2, c1v3 ....c1v20,c2v1(代表第二個案例...))
    					if (itpmIsCase1 && !fldResultMbo.isNull(pair[1])) {
    						// pair[0] "v3" with cNum 1 stores the value under "c2v3".
    						replaceDataMap.put("c" + (cNum+1) + pair[0], fldResultMbo.getString(pair[1])); //檢查結果值
    					}
    				}
    			}
                
                //取得該項目之錯誤/異常處置單號等資訊
                if (!fldResultMbo.isNull("ZZ_TRACE_NO")) {
               		// Trace numbers are joined with a trailing space, giving for example "T1 T2 ".
               		errHandleNo.append(fldResultMbo.getString("ZZ_TRACE_NO") + " ");
                }            	
    		}
    	}
    	
    	//以c1err/c2err ... 來呈現
    	if (errHandleNo.length() > 0) {
    		// Stored only when at least one row had a trace number; otherwise the cleanup in
    		// replaceTargetValue blanks the cN err placeholder.
    		replaceDataMap.put("c" + (cNum+1) + "err", errHandleNo.toString());
    	}
	}
	
	 /**
     * 取代文件中的指定欄位
     */
    private void replaceTargetValue(XWPFRun r, 
    		                        MboRemote wo, 
    		                        Map<String, String> replaceDataMap,
    		                        String imgUrl,
    		                        MboRemote wol1TranMbo, 
    		                        MboRemote supervisorTranMbo,
    		                        Date actFinishDate) throws MXException, IOException {
    	 // Only the run's first text element is read, and each branch needs it to equal the whole
    	 // placeholder, so a placeholder split across runs is never matched.
    	 String text = r.getText(0);
    	 if (text == null) {
    		 return;
    	 }
    		
    	 //處理指定欄位，如科別等
   		 if (text.equals("dept_code")) { //科代碼
   			 text = text.replace("dept_code", wo.getString("F_DEPT"));
   			 r.setText(text, 0);
   		 } else if (text.equals("dept_name")) { //科別名稱
   			 text = text.replace("dept_name", wo.getString("F_DEPT.DESCRIPTION"));
   			 r.setText(text, 0);
   		 } else if (text.equals("wol1")) { //整備人員(含姓名)
   			 //無資料時補入空字串(避免出現wol1)
   			 if (wol1TranMbo == null) {
   				 r.setText("", 0); 
   			 } else { 
   				 // Rendered as "personid / DISPLAYNAME" from the related person record.
   				 String wol1Info = wol1TranMbo.getString("personid") + " / " + wol1TranMbo.getString("ZZ_PERSON.DISPLAYNAME");
		   		 text = text.replace("wol1", wol1Info);
		   		 r.setText(text, 0);
   			 }
   		 } else if (text.equals("wol1_img")) { //整備人員(簽名檔)
   			try {
   				//無資料時補入空字串(避免出現wol1_img)
				r.setText("", 0);
				if (wol1TranMbo != null) {
	   				// Fetches the image over HTTP from the local server with date=yyyyMMdd from
	   				// TRANSDATE, and the response is embedded as PNG.
	   				URL url = new URL(imgUrl + wol1TranMbo.getString("personid") + "&date=" + ((DateFormat) dateFormatter.clone()).format(wol1TranMbo.getDate("TRANSDATE")));
	   				InputStream wol1ImageInput  = url.openStream();
	   				r.addPicture(wol1ImageInput, XWPFDocument.PICTURE_TYPE_PNG, null, Units.toEMU(EMU_WIDTH), Units.toEMU(EMU_WIDTH));
	   				wol1ImageInput.close();
				}
			} catch (InvalidFormatException e) {
				e.printStackTrace();
			}
   		 } else if (text.equals("supervisor")) { //督導人員(含姓名)
   			 //無資料時補入空字串(避免出現supervisor)
   			 if (supervisorTranMbo == null) {
   				r.setText("", 0); 
   			 } else {
   				 String supervisorInfo = supervisorTranMbo.getString("personid") + " / " + supervisorTranMbo.getString("ZZ_PERSON.DISPLAYNAME");
   				 text = text.replace("supervisor", supervisorInfo);
   				 r.setText(text, 0);
   			 }
   		 } else if (text.equals("supervisor_img")) { //督導人員(簽名檔)
   			try {
   				//無資料時補入空字串(避免出現supervisor_img)
   				r.setText("", 0);   				 
   				if (supervisorTranMbo != null) {
	   				URL url = new URL(imgUrl + supervisorTranMbo.getString("personid") + "&date=" + ((DateFormat) dateFormatter.clone()).format(supervisorTranMbo.getDate("TRANSDATE")));
	   				InputStream supervisorImageInput = url.openStream();
	   				r.addPicture(supervisorImageInput, XWPFDocument.PICTURE_TYPE_PNG, null, Units.toEMU(EMU_WIDTH), Units.toEMU(EMU_WIDTH));
	   				supervisorImageInput.close();
   				}
			} catch (InvalidFormatException e) {
				e.printStackTrace();
			}
   		 } else if (text.equals("_YY")) { //工單完成年
   			 if (actFinishDate == null) {
   				 // Three spaces keep room in the layout when the order has no finish date.
   				 r.setText("   ", 0);
   			 } else {
   				//民國年
	   			text = text.replace("_YY", Integer.toString(actFinishDate.getYear() - 11));
	   			r.setText(text, 0);
   			 }
   		 } else if (text.equals("_MM")) { //工單完成月
   			 if (actFinishDate == null) {
   				 r.setText("   ", 0);
   			 } else {
	   			// getMonth is zero-based, so January 0 becomes 1.
	   			text = text.replace("_MM", Integer.toString(actFinishDate.getMonth() + 1));
	   			r.setText(text, 0);
   			 }
   		 } else if (text.equals("_DD")) { //工單完成日
   			 if (actFinishDate == null) {
   				 r.setText("   ", 0);
   			 } else {
	   			text = text.replace("_DD", Integer.toString(actFinishDate.getDate()));
	   			r.setText(text, 0);
   			 }
   		 } else {
         	// A linear scan with equals, so it acts as a key lookup, and the first matching key
         	// wins.
         	Iterator<String> iterator = replaceDataMap.keySet().iterator();
         	//用while每次取得key跟要取代的字串
         	while ( iterator.hasNext() ){
         		String key = iterator.next();
         		if( key.equals(text) ){
         			String targetValue = replaceDataMap.get(key); //取代用字串回傳
         			
         			// Checkbox symbols are enlarged to 14 pt.
         			if ("☑".equals(targetValue) || "☐".equals(targetValue)) {
         				//勾選符號字型大小
         				r.setFontSize(14); 
         			} 

         			//'正常'則為勾號，而'異常'為異常符號、'不適用'為'＝'符號
         			if ("正常".equals(targetValue)) {
         				text = text.replace(key, "✓"); //正常勾選符號
         			} else if ("異常".equals(targetValue)) {
         				text = text.replace(key, "✕"); //異常勾選符號
         				//改為紅色字型
						r.setColor("C00000"); //紅色
         			} else if ("不適用".equals(targetValue)) {
         				text = text.replace(key, "＝"); //不適用符號
         			} else {
         				text = text.replace(key, targetValue);
         			}
         			
         			r.setText(text, 0);
         			break;
         		}
             }
         }
    	 
    	//欄位未有資料則移除
		for (int c=1; c<=30; c++) { //多案例最多30案
			//案例i欄位 
			for (int v=0; v<=20; v++) { //一個案例最多21欄位(v0 ~ v20)
				String colStr = "c" + c + "v" + v;
				if (colStr.equals(text)) {
					r.setText("", 0);
					break;
				}
			}
			
			// Clears c1err through c30err when no trace numbers were collected for that case.
			if (text.equals("c" + c + "err")) {
				r.setText("", 0);
			}
		}        			
    		
    }

    
    /**
     * Escapes the exception message with commons-text before writing it into the page.
     */
    private void showErrorPage(HttpServletResponse response, Exception ex) throws IOException {
    	response.setContentType("text/html;charset=UTF-8");
		response.setCharacterEncoding("UTF-8");
		PrintWriter out = response.getWriter();
		out.println("<!DOCTYPE html><html>");
		out.println("<head><meta charset='UTF-8'><title>ITPM檢查表-錯誤</title></head><body>");
		out.println("<div style='font-size:18px;font-weight:bold;'>錯誤訊息：" + StringEscapeUtils.escapeHtml4(ex.getMessage()) + "</div>");
		out.println("<div style='font-size:16px;border:1px dotted gray;margin:10px;padding:0 15px;'>");
		out.println("</div></body></html>");
    }
    
    
    private void showErrorPage(HttpServletResponse response, String errMsg) throws IOException {
    	response.setContentType("text/html;charset=UTF-8");
		response.setCharacterEncoding("UTF-8");
		PrintWriter out = response.getWriter();
		out.println("<!DOCTYPE html><html>");
		out.println("<head><meta charset='UTF-8'><title>ITPM檢查表-錯誤</title></head><body>");
		// errMsg can contain the request's wonum, so it is escaped before output.
		out.println("<div style='font-size:18px;font-weight:bold;'>錯誤訊息：" + escapeHtml(errMsg) + "</div>");
		out.println("<div style='font-size:16px;border:1px dotted gray;margin:10px;padding:0 15px;'>");
		out.println("</div></body></html>");
    }

    //錯誤訊息含請求參數，輸出前轉義HTML字元
    private static String escapeHtml(String s) {
    	if (s == null) {
    		return null;
    	}
    	// '&' is replaced first so the ampersands of later entities are not escaped again; a null
    	// input is returned as null.
    	return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;")
    			.replace("\"", "&quot;").replace("'", "&#39;");
    }

}
