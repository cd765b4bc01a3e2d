/*
 * Serves POST /InspDoclink.do with the same envelope: a "datajson" string inside the body is
 * decoded and parsed, and for apiType INSP_DOC_INFO getInspDoclinksInfo builds the payload for a
 * location. That method queries work orders of work type PM_I at the location as the system user.
 * It walks each work order's inspection field results and their attachments, and returns LOCATION
 * plus a flat WORKORDER array. doPost merges that into a SUCCESS response, and any exception
 * becomes an ERROR response carrying the stack trace.
 */
package pridavo.servlet.insp;

import com.ibm.json.java.JSON;
import com.ibm.json.java.JSONArray;
import com.ibm.json.java.JSONObject;

import common.util.StringUtil;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.io.StringWriter;

import javax.servlet.annotation.WebServlet;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import psdi.mbo.MboRemote;
import psdi.mbo.MboSetRemote;
import psdi.server.MXServer;

/**
 * 巡檢附件資料
 */
@WebServlet(name = "InspDoclinkServlet", urlPatterns = { "/InspDoclink.do" })
public class InspDoclinkServlet extends HttpServlet {
	private static final long serialVersionUID = 6312467681527747310L;

	public static final String STATUS_SUCCESS = "SUCCESS";
	public static final String STATUS_ERROR = "ERROR";

	public static final String API_TYPE_INSP_DOCLINKS_INFO = "INSP_DOC_INFO";

	protected void doPost(HttpServletRequest request, HttpServletResponse response) throws IOException {
		System.out.println("### InspDoclinkServlet - doPost");

		// Lines are concatenated without their line breaks, and the reader decodes with the
		// platform default charset.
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

			String location = (String) dataJson.get("location");
			JSONObject jsonObj = null;
			if (API_TYPE_INSP_DOCLINKS_INFO.equals(type)) {
				jsonObj = getInspDoclinksInfo(location);
			}

			response.setContentType("application/json");
			response.setCharacterEncoding("UTF-8");

			JSONObject respJson = new JSONObject();
			respJson.put("STATUS", STATUS_SUCCESS);
			respJson.put("MESSAGE", "完成");
			// The keys from getInspDoclinksInfo, LOCATION and WORKORDER, sit next to STATUS and
			// MESSAGE in one flat object.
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

	@SuppressWarnings("unchecked")
	private JSONObject getInspDoclinksInfo(String location) throws IllegalArgumentException, Exception {
		System.out.println("### getInspDoclinksInfo location = " + location);
		JSONObject json = new JSONObject();
		// LOCATION echoes the request value as given, before any quote doubling for the query.
		json.put("LOCATION", location);

		try {
			// The set is opened with the system user's info rather than the caller's.
			MboSetRemote woMboSet = MXServer.getMXServer().getMboSet("WORKORDER",
					MXServer.getMXServer().getSystemUserInfo());
			// 單引號需跳脫，避免 SQL 注入
			woMboSet.setWhere("F_WORKTYPE in ('PM_I') and LOCATION='" + String.valueOf(location).replace("'", "''") + "'");
			// String.valueOf turns a null location into the text null, so a request without
			// location queries LOCATION='null' rather than failing.
			woMboSet.setOrderBy("TARGSTARTDATE desc");

			// reset applies the new where clause and order before count and getMbo read the set.
			woMboSet.reset();

			JSONArray woArray = new JSONArray();
			for (int i = 0; i < woMboSet.count(); i++) {
				MboRemote wo = woMboSet.getMbo(i);
				// The dotted name chains two relationships from the work order. Each field result
				// found becomes one output row, so a work order with none adds nothing, and one
				// with three adds three rows that each repeat its WONUM and form fields.
				MboSetRemote inspFldRsltMboSet = wo.getMboSet("INSPECTIONRESULT.INSPFIELDRESULT_DOCLINKS");
				for (int k = 0; k < inspFldRsltMboSet.count(); k++) {
					JSONObject woInspJson = new JSONObject();
					MboRemote inspFldRslt = inspFldRsltMboSet.getMbo(k);

					woInspJson.put("WONUM", wo.getString("WONUM"));
					woInspJson.put("WO_DESCRIPTION", wo.getString("DESCRIPTION"));
					// Dotted attribute names read through a relationship from the work order, here
					// its inspection form.
					woInspJson.put("INSPFORMNUM", wo.getString("INSPECTIONFORM.INSPFORMNUM"));
					woInspJson.put("INSPFORMNAME", wo.getString("INSPECTIONFORM.NAME"));
					woInspJson.put("SEQUENCE", inspFldRslt.getString("SEQUENCE"));
					woInspJson.put("ZZ_DESCRIPTION", inspFldRslt.getString("ZZ_DESCRIPTION"));
					woInspJson.put("ZZ_STD_VAL", inspFldRslt.getString("ZZ_STD_VAL"));
					woInspJson.put("ZZ_RESULT", inspFldRslt.getString("ZZ_RESULT"));
					woInspJson.put("ZZ_MEMO", inspFldRslt.getString("ZZ_MEMO"));

					JSONArray docArray = new JSONArray();
					MboSetRemote docMboSet = inspFldRslt.getMboSet("DOCLINKS");
					for (int d = 0; d < docMboSet.count(); d++) {
						JSONObject docJson = new JSONObject();
						MboRemote docMbo = docMboSet.getMbo(d);

						// CREATEBY and CHANGEBY hold display names read through the CREATEBY and
						// CHANGEBY relationships of the attachment record.
						docJson.put("CREATEBY", docMbo.getString("CREATEBY.DISPLAYNAME"));
						docJson.put("CREATEDATE", docMbo.getString("CREATEDATE"));
						docJson.put("CHANGEBY", docMbo.getString("CHANGEBY.DISPLAYNAME"));
						docJson.put("CHANGEDATE", docMbo.getString("CHANGEDATE"));
						docJson.put("DOCTYPE", docMbo.getString("DOCTYPE"));
						docJson.put("DESCRIPTION", docMbo.getString("DESCRIPTION"));
						docJson.put("URLNAME", docMbo.getString("URLNAME"));
						docArray.add(docJson);
					}
					// An empty DOCLINKS array is still put when a field result has no attachments,
					// so every row carries the key.
					woInspJson.put("DOCLINKS", docArray);

					woArray.add(woInspJson);
				}
			}
			json.put("WORKORDER", woArray);
			woMboSet.close();
			return json;
		} catch (Exception e) {
			e.printStackTrace();
			// The new exception keeps only the location in its text; the original is printed to
			// the log and not attached as cause.
			throw new Exception(
					"InspDoclinkServlet.getInspDoclinksInfo(" + location + "），發生錯誤！");
		}
	}

	private void setErrorResponse(HttpServletResponse response, Exception ex) throws IOException {
		response.setContentType("application/json");
		response.setCharacterEncoding("UTF-8");

		StringWriter sw = new StringWriter();
		// TITLE gets the exception message and MESSAGE the whole stack trace, so a client can show
		// a short heading and keep the detail.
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
