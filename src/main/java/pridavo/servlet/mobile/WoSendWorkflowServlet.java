/*
 * Routes one work order into workflow on behalf of the user the auth filter stored on the request.
 * doPost reads the JSON body and loads the work order by workorderid under that user. Only when
 * the work order exists and has status INPRG does it call WorkflowUtil.routeWf with the memo. The
 * success and failure counts that routeWf returns decide the success flag and message, and
 * exceptions are turned into a body by ComAppUtil.handleErrorException.
 */
package pridavo.servlet.mobile;

import com.app.ComAppUtil;
import com.ibm.json.java.JSON;
import com.ibm.json.java.JSONObject;

import common.util.WorkflowUtil;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.Map;

import javax.servlet.ServletException;
import javax.servlet.annotation.WebServlet;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import pridavo.servlet.ZzAppServiceAuthFilter;

import psdi.mbo.MboSetRemote;
import psdi.security.UserInfo;
import psdi.server.MXServer;

@WebServlet(name = "WoSendWorkflowServlet", urlPatterns = { "/WoSendWorkflow.do" })
public class WoSendWorkflowServlet extends HttpServlet {
	private static final long serialVersionUID = 1L;
       
    public WoSendWorkflowServlet() {
        super();
    }

	@Override
	protected void doPost(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {

		System.out.println("==== WoSendWorkflowServlet ====");
		BufferedReader reader = request.getReader();
		StringBuilder stringBuilder = new StringBuilder();
		char[] charBuffer = new char[128];
		int bytesRead = -1;
		// Reads 128 characters at a time until read returns -1; only the filled part of the buffer
		// is appended.
		while ((bytesRead = reader.read(charBuffer)) > 0) {
			stringBuilder.append(charBuffer, 0, bytesRead);
		}

		try {
			JSONObject dataObj = (JSONObject) JSON.parse(stringBuilder.toString());

			// 以驗證過的使用者呈核（ZzAppServiceAuthFilter 放入），不用請求所帶的人員
			UserInfo userInfo = (UserInfo) request.getAttribute(ZzAppServiceAuthFilter.ATTR_USER_INFO);
			String personid = userInfo.getPersonId();
			// The cast expects the parser to return a Long for the id. A missing workorderid fails
			// on unboxing and a non-integer one fails the cast; both go to the catch.
			long woid = (Long) dataObj.get("workorderid");

			MXServer mxServer = MXServer.getMXServer();
			MboSetRemote woSet = mxServer.getMboSet("WORKORDER", userInfo);
			// The id is appended as a long, so the clause always gets a numeric literal.
			woSet.setWhere("WORKORDERID=" + woid);
			woSet.reset();

			if (woSet.isEmpty()) {
				JSONObject jsonReturnObj = new JSONObject();
                jsonReturnObj.put("errorMessage", "查不到此工單資料");
				jsonReturnObj.put("success", false);
				writeJsonResponse(response, jsonReturnObj.toString());
				
			} else if (!"INPRG".equals(woSet.getMbo(0).getString("STATUS"))) {
				JSONObject jsonReturnObj = new JSONObject();
                jsonReturnObj.put("errorMessage", "狀態非進行中，無法呈核");
				jsonReturnObj.put("success", false);
				writeJsonResponse(response, jsonReturnObj.toString());
				
			} else {
				String wfMemo = (String) dataObj.get("wfMemo");
				Map<String, String> msgMap = WorkflowUtil.routeWf(personid, woSet, wfMemo, true);
				
				StringBuffer msgBuff1 = new StringBuffer();
				StringBuffer msgBuff2 = new StringBuffer();
				
				// Integer.parseInt throws if routeWf leaves out either count key, which lands in
				// the catch. For example, 成功 1 with 失敗 0 gives success true and infoMessage 成功呈核 1
				// 筆。, while 成功 0 with 失敗 1 gives success false and only the failure text.
				int successNum = Integer.parseInt(msgMap.get("成功"));
				int errorNum = Integer.parseInt(msgMap.get("失敗"));
				
				msgBuff1.append("成功呈核 ").append(successNum).append(" 筆。");
				if (errorNum > 0) {
					msgBuff2.append("呈核失敗 ").append(errorNum).append(" 筆。\n");
					msgBuff2.append("錯誤訊息：").append(msgMap.get("錯誤訊息"));
					// When some succeed and some fail, the success message carries the failure
					// text after it.
					msgBuff1.append(msgBuff2);
				}
				
				JSONObject jsonReturnObj = new JSONObject();
				if (successNum > 0) {
					jsonReturnObj.put("success", true);
					jsonReturnObj.put("infoMessage", msgBuff1.toString());
				} else {
					jsonReturnObj.put("success", false);
	                jsonReturnObj.put("errorMessage", msgBuff2.toString());
				}
				writeJsonResponse(response, jsonReturnObj.toString());
			}
			// Reached after any of the three answers above has been written.
			woSet.close();
			
		} catch (Exception e) {
			// equalsIgnoreCase returns false for a null message, so exceptions without a message
			// take the else branch.
			if ("workflow#BgCompFailure".equalsIgnoreCase(e.getMessage())) {
				// 回報背景工作流程失敗的原始原因
				String errMsg = ComAppUtil.handleErrorException(e.getCause());
				// Whatever string handleErrorException returns is written as the body unchanged,
				// with no success flag added here.
				writeJsonResponse(response, errMsg);
			} else {
				String errMsg = ComAppUtil.handleErrorException(e);
				writeJsonResponse(response, errMsg);
			}
		}
	}
	
	private void writeJsonResponse(HttpServletResponse response, String jsonStr) throws IOException {
		response.setContentType("application/json;charset=UTF-8");
		response.setCharacterEncoding("UTF-8");
		PrintWriter out = response.getWriter();
		// println appends a line break; the writer is neither flushed nor closed here.
		out.println(jsonStr);
	}
}
