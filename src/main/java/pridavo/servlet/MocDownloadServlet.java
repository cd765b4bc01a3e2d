/*
 * Streams a ZIP of the documents linked to one SR ticket, whose id comes from the searchStr
 * request parameter or, failing that, from the session. doGet queries the ticket as the user that
 * ZzAppServiceAuthFilter stored in a request attribute. It turns each linked document's stored
 * path into an HTTP URL on this server and collects parallel lists of URLs and entry names.
 * zipFile then fetches each URL and copies its bytes into the response's ZipOutputStream. A failed
 * query yields an HTML error page instead of the archive.
 */
package pridavo.servlet;

import common.util.StringUtil;

import java.io.BufferedInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.Charset;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.TimeZone;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.apache.commons.text.StringEscapeUtils;

import javax.servlet.annotation.WebServlet;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import psdi.mbo.MboRemote;
import psdi.mbo.MboSetRemote;
import psdi.security.UserInfo;
import psdi.server.MXServer;
import psdi.util.MXException;

@WebServlet(name = "MocDownloadServlet", urlPatterns = { "/MocDownload.do" })

public class MocDownloadServlet extends HttpServlet{
  
   private static final long serialVersionUID = -8714313849946921344L;
   @Override
   protected void doGet(HttpServletRequest request, HttpServletResponse response) throws IOException {
	   ZipOutputStream zos = null;
	   String Mboname="SR";
	   String ticketid = request.getParameter("searchStr");
	   // Built from the scheme, the word localhost, the local port and the request path; the path
	   // part is later swapped for each document's own path.
	   String requestUrl=request.getScheme() + "://localhost:" + request.getLocalPort() + request.getRequestURI(); // 連回本機，不用請求所帶的主機名稱
	   // Kept index-aligned: entry i of nameList names the file fetched from entry i of urlList.
	   ArrayList<String> urlList = new ArrayList<String>();
	   ArrayList<String> nameList = new ArrayList<String>();
	   
		// The parameter takes precedence; the session value is used only when StringUtil.isEmpty
		// reports the parameter empty.
		if(StringUtil.isEmpty(ticketid)) {
			ticketid = (String) request.getSession().getAttribute("searchStr");
		}
		
		
	  	response.setContentType("application/zip");
	  	response.setCharacterEncoding("UTF-8");
	  	// The raw ticket id goes into the download name, so a null id yields null.zip.
	  	response.setHeader("Content-Disposition", "attachment; filename=" + ticketid  + ".zip");  //供下載的檔案名稱
	  	zos = new ZipOutputStream(response.getOutputStream());
		try {
			MXServer mxServer = MXServer.getMXServer();

			// 以登入者身分查詢（ZzAppServiceAuthFilter 驗證後放入）
			MboSetRemote mboSet = mxServer.getMboSet(Mboname, (UserInfo) request.getAttribute(ZzAppServiceAuthFilter.ATTR_USER_INFO));
			// 單引號需跳脫，避免破壞 where 條件
			mboSet.setWhere("ticketid ='"+String.valueOf(ticketid).replace("'", "''")+"'");

			// Only the first matching ticket is used; with no match, getMbo returns null and an
			// empty archive is sent.
			MboRemote mbo = mboSet.getMbo(0);
			if(mbo !=null) {
				MboSetRemote doclinksMboSet = mbo.getMboSet("DOCLINKS_MOC_ALL");
				for (int i = 0; i < doclinksMboSet.count(); i++) {
					
					MboRemote doclinksMbo = doclinksMboSet.getMbo(i);
					String doctype =doclinksMbo.getString("doctype");
					String urlname =doclinksMbo.getString("docinfo.urlname");
					// Downgrades to plain HTTP for the loopback fetch; repeating it on later
					// passes changes nothing.
					requestUrl = requestUrl.replace("https:", "http:");
					// With request path /maximo/MocDownload.do and urlname \docs\a b.pdf, the
					// result is the loopback origin followed by /docs/a b.pdf.
					String fileURL=requestUrl.replace("/maximo/MocDownload.do", urlname).replace("\\", "/");
					String[] filenameArr = fileURL.split("/");
					String fileName2=filenameArr[filenameArr.length-1];
					// Only the last path segment is percent-encoded, with + turned back into %20,
					// so "a b.pdf" becomes "a%20b.pdf" while the slashes stay.
					String filename = URLEncoder.encode(fileName2, "UTF-8").replace("+", "%20");
					String urlFinal=fileURL.replace(fileName2, filename);
					urlList.add(urlFinal);
					// The entry name keeps the unencoded file name prefixed by doctype, so a
					// doctype of Attachments gives Attachments_a b.pdf.
					String filenamefinal=doctype+"_"+fileName2;
					nameList.add(filenamefinal);
				}
				zipFile(urlList, nameList ,zos);
				// putNextEntry closes each earlier entry itself; this call closes the last one
				// before the stream is finished.
				zos.closeEntry();
			}
			mboSet.close();
			zos.flush();
			zos.close();
		} catch (MXException e) {
			e.printStackTrace();
			showErrorPage(response, e);
			return;
		}
   }
   // Any failure while fetching or adding one file, including a duplicate entry name, is logged
   // and skipped, so the remaining files are still added.
   private void zipFile(ArrayList<String> urlList,ArrayList<String> nameList,ZipOutputStream zos){
	   
      for (int i=0;i<urlList.size();i++){
	    	try {
	    		 URL url = new URL(urlList.get(i));
	    		 BufferedInputStream bi = new BufferedInputStream(url.openStream());
		    	 zos.putNextEntry(new ZipEntry(nameList.get(i)));
	             // 讀取內容並輸出
	             int size = 0; 
	             byte[] buffer = new byte[1024]; 
	             // Copies in 1024-byte chunks until read returns -1 at the end of the stream.
	             while((size = bi.read(buffer)) > 0) {
	                 zos.write(buffer, 0, size);
	             }
	             bi.close();
			} catch (MalformedURLException e) {
				System.out.println("### MalformedURLException ===== " + e.getMessage());
	            e.printStackTrace();
			}catch (FileNotFoundException e) {  
				System.out.println("### FileNotFoundException ===== " + e.getMessage());  
				e.printStackTrace();  
	        }catch (IOException e) {
				System.out.println("### IOException ===== " + e.getMessage());
				e.printStackTrace();
			}
		}	   
   }


   // Appends a GMT+8 yyyyMMddHHmm timestamp to the name, then re-encodes it so that its Big5 bytes
   // survive as ISO-8859-1 chars.
   public String getOutputFileName(String excelName) {
 	  DateFormat sdf = new SimpleDateFormat("yyyyMMddHHmm");
 	  sdf.setTimeZone(TimeZone.getTimeZone("GMT+8")); // 設定時區
 	  String dlDate = sdf.format(new Date());
 	  String filename = excelName+"-" + dlDate;
 	  try {
 		filename=new String(filename.getBytes("BIG5"),Charset.forName("ISO8859-1"));
 	} catch (UnsupportedEncodingException e) {
 		e.printStackTrace();
 	}
 	  return filename;
   }
   
   // Must run before the response is committed, since reset discards headers and buffered output
   // before the HTML page is written.
   private void showErrorPage(HttpServletResponse response, Exception ex) throws IOException {
	 response.reset(); // 已取用 OutputStream 時，清掉後才能改用 Writer
	 response.setContentType("text/html;charset=UTF-8");
	 response.setCharacterEncoding("UTF-8");

	 PrintWriter out = response.getWriter();
	 out.println("<!DOCTYPE html><html>");
	 out.println("<head><meta charset='UTF-8'><title>錯誤頁面</title></head><body>");
	 out.println("<div style='font-size:18px;font-weight:bold;'>ErrorClass：" + StringEscapeUtils.escapeHtml4(ex.getMessage()) + "</div>");
	 out.println("<div style='font-size:16px;border:1px dotted gray;margin:10px;padding:0 15px;'>");
	 out.println("</div></body></html>");
	}


}
