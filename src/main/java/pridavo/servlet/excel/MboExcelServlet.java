/*
 * Serves POST /MboExcel.do. The body is a JSON object whose "datajson" string is passed through
 * StringUtil.decode and then parsed again as JSON holding apiType, mboName and mboExcel. For
 * apiType MBOEXCEL_INFO, getMboExcelInfo loads a class by name, builds it with mboName and returns
 * its toJSON() result. doPost merges that result into a SUCCESS envelope, and setErrorResponse
 * turns any exception along the way into an ERROR envelope in the same response.
 */
package pridavo.servlet.excel;

import com.ibm.json.java.JSON;
import com.ibm.json.java.JSONObject;

import common.util.StringUtil;

import cpc.app.excel.interfaces.MboExcel;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.lang.reflect.Constructor;

import javax.servlet.annotation.WebServlet;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

@WebServlet(name = "MboExcelServlet", urlPatterns = { "/MboExcel.do" })
public class MboExcelServlet extends HttpServlet {
	private static final long serialVersionUID = -2432461697556662940L;

	public static final String STATUS_SUCCESS = "SUCCESS";
	public static final String STATUS_ERROR = "ERROR";

	public static final String API_TYPE_MBOEXCEL_INFO = "MBOEXCEL_INFO";

	protected void doPost(HttpServletRequest request, HttpServletResponse response) throws IOException {
		System.out.println("### MboExcelServlet - doPost");

		// readLine strips line breaks, so the body lines are joined with nothing between them. No
		// charset is given, so the reader uses the platform default.
		InputStream is = request.getInputStream();
		BufferedReader reader = new BufferedReader(new InputStreamReader(is));
		StringBuilder result = new StringBuilder();
		String line;
		while ((line = reader.readLine()) != null) {
			result.append(line);
		}

		try {
			JSONObject resultJson = (JSONObject) JSON.parse(result.toString());
			String dataStr = (String) resultJson.get("datajson");
			JSONObject dataJson = (JSONObject) JSON.parse(StringUtil.decode(dataStr));
			String type = (String) dataJson.get("apiType");

			String mboName = (String) dataJson.get("mboName");
			String mboExcelName = (String) dataJson.get("mboExcel");
			JSONObject jsonObj = null;
			if (API_TYPE_MBOEXCEL_INFO.equals(type)) {
				jsonObj = getMboExcelInfo(mboExcelName, mboName);
			}

			response.setContentType("application/json");
			response.setCharacterEncoding("UTF-8");

			JSONObject respJson = new JSONObject();
			respJson.put("STATUS", STATUS_SUCCESS);
			respJson.put("MESSAGE", "完成");
			// The keys returned by toJSON sit beside STATUS and MESSAGE, so a returned STATUS or
			// MESSAGE key replaces the envelope value.
			respJson.putAll(jsonObj);

			PrintWriter out = response.getWriter();
			out.print(respJson.toString());
			out.flush();
			out.close();
		} catch (Exception ex) {
			ex.printStackTrace();
			setErrorResponse(response, ex);
		}
	}

	private JSONObject getMboExcelInfo(String mboExcelName, String mboName) throws IllegalArgumentException, Exception {
		
		try {
			// 由於透過物件名稱建立此物件，因此必須要有命名規則
			// 類別須位於 cpc.app.excel 套件下，並提供以 String 為參數的建構元
			
			Class<?> cls = Class.forName("cpc.app.excel." + mboExcelName);
			// The simple class name from the request gets the package prefix, e.g. mboExcel "Foo"
			// loads cpc.app.excel.Foo and then looks up its one-String constructor.
			Constructor<?> cons = cls.getConstructor(String.class);
			MboExcel mboExcel = (MboExcel)cons.newInstance(mboName);
			return mboExcel.toJSON();
		} catch (IllegalArgumentException e) {
			e.printStackTrace();
			throw new IllegalArgumentException("MboExcel建構元不正確，請確定物件 " + mboExcelName + " 已實作 匯入用建構元！");
		} catch (Exception e) {
			e.printStackTrace();
			throw new Exception("初始化 MboExcel - " + mboExcelName + " 物件，發生錯誤！");
		}
	}

	private void setErrorResponse(HttpServletResponse response, Exception ex) throws IOException {
		response.setContentType("application/json");
		response.setCharacterEncoding("UTF-8");

		// The full stack trace goes into MESSAGE while TITLE carries only the exception message,
		// which for the rethrown errors above is the Chinese text built there.
		StringWriter sw = new StringWriter();
		ex.printStackTrace(new PrintWriter(sw));
		String exceptionAsString = sw.toString();

		JSONObject json = new JSONObject();
		json.put("STATUS", STATUS_ERROR);
		json.put("TITLE", ex.getMessage());
		json.put("MESSAGE", exceptionAsString);

		PrintWriter out = response.getWriter();
		out.print(json.toString());
		out.flush();
	    out.close();
	}

}
