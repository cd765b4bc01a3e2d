/*
 * Answers POST /MobileUpdateLog.do with a JSON array of at most the five newest
 * ZZ_MOBILE_CHANGELOG rows, read as the system user. The request body is never read. Each element
 * carries UPDATE_DATE, DESCRIPTION, VERSION and BUILD_NUMBER as strings.
 */
package pridavo.servlet.mobile;

import com.ibm.json.java.JSONArray;
import com.ibm.json.java.JSONObject;

import java.io.IOException;
import java.io.PrintWriter;

import javax.servlet.ServletException;
import javax.servlet.annotation.WebServlet;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import psdi.mbo.MboRemote;
import psdi.mbo.MboSetRemote;
import psdi.server.MXServer;

@WebServlet(name = "MobileUpdateLogServlet", urlPatterns = { "/MobileUpdateLog.do" })
public class MobileUpdateLogServlet extends HttpServlet {
	private static final long serialVersionUID = 1L;
       
    public MobileUpdateLogServlet() {
        super();
    }

	@Override
	protected void doPost(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
		try {
			MXServer mxServer = MXServer.getMXServer();
			MboSetRemote logMboSet = mxServer.getMboSet("ZZ_MOBILE_CHANGELOG", mxServer.getSystemUserInfo());
			// The always-true clause selects every row, leaving the newest-first order to decide
			// which entries come first.
			logMboSet.setWhere("1=1");
			logMboSet.setOrderBy("UPDATE_DATE desc");
			logMboSet.reset();
			
			JSONArray logArray = new JSONArray();
			// Stops at whichever limit is smaller: with 12 rows it returns the 5 newest, with 3
			// rows all 3, and with none an empty array.
			for (int i = 0; i < logMboSet.count() && i < 5; i++) {
				MboRemote logMbo = logMboSet.getMbo(i);
				JSONObject json = new JSONObject();
				json.put("UPDATE_DATE", logMbo.getString("UPDATE_DATE"));
				json.put("DESCRIPTION", logMbo.getString("DESCRIPTION"));
				json.put("VERSION", logMbo.getString("VERSION"));
				json.put("BUILD_NUMBER", logMbo.getString("BUILD_NUMBER"));
				logArray.add(json);
			}
			
			logMboSet.close();
			writeJsonResponse(response, logArray.toString());
			
		} catch (Exception e) {
			// A failure is only printed; nothing is written, so the client gets an empty body.
			e.printStackTrace();
		}
	}
	
	private void writeJsonResponse(HttpServletResponse response, String jsonStr) throws IOException {
		response.setContentType("application/json;charset=UTF-8");
		response.setCharacterEncoding("UTF-8");
		PrintWriter out = response.getWriter();
		// println appends a line break after the JSON text, and the writer is left open.
		out.println(jsonStr);
	}
}
