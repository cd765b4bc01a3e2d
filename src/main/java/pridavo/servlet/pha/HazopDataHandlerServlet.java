/*
 * Answers a POST whose JSON body carries a nodeId with a flat JSON array of that node's HAZOP
 * failure records, where each failure is expanded into its causes and each cause into its impacts.
 * doPost reads and parses the body and rejects a missing or zero nodeId. It then hands the id to
 * findHazopRecFailure, which queries under the system user and builds one row per leaf of the
 * failure, cause and impact tree. Exceptions raised inside the try block are turned by the
 * setErrorResponse overloads into a JSON object with title and content keys.
 */
package pridavo.servlet.pha;

import com.ibm.json.java.JSON;
import com.ibm.json.java.JSONArray;
import com.ibm.json.java.JSONObject;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.rmi.RemoteException;

import javax.servlet.annotation.WebServlet;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import psdi.mbo.MboRemote;
import psdi.mbo.MboSetRemote;
import psdi.server.MXServer;
import psdi.util.MXException;

/**
 * HAZOP名單小型資料置入處理器
 * 
 *
 */
@WebServlet(name="HazopDataHandlerServlet", urlPatterns="/HazopDataHandler.do")
public class HazopDataHandlerServlet extends HttpServlet{
	private static final long serialVersionUID = -6687441693630870004L;

	@Override
	protected void doPost(HttpServletRequest request, HttpServletResponse response) throws IOException {
		System.out.println("### ImportMboExcelServlet - doPost");
		
		InputStream is = request.getInputStream();
		// The reader decodes with the platform default charset, not with the encoding the request
		// declares.
		BufferedReader reader = new BufferedReader(new InputStreamReader(is));
		StringBuilder result = new StringBuilder();
		
		String line;
		// readLine strips line terminators, but the joined text stays valid JSON because raw line
		// breaks can only sit between tokens.
		while (	( line = reader.readLine() )!= null) {
			result.append(line);
		}
		
		JSONObject resultJson;
		JSONArray failureJsonArray;	//傳回前端的多欄位陣列，由失敗展開到原因與影響
		try {
			resultJson = (JSONObject) JSON.parse(result.toString());
			// A missing key becomes 0, which the next check rejects; the cast expects the parser
			// to yield a Long, so a quoted or fractional nodeId throws and is answered by the
			// catch block below.
			long nodeId = resultJson.get("nodeId")==null?0L:(long)resultJson.get("nodeId");
			
			if(nodeId==0L) {
				setErrorResponse(response, "【錯誤】", "未取得NodeId欄位資料，無法運作！");
				return ;
			}
			
			failureJsonArray = findHazopRecFailure(nodeId);
			
			//傳回結果JSON陣列
			response.setContentType("application/json");
			response.setCharacterEncoding("UTF-8");
			PrintWriter out = response.getWriter();
			out.print(failureJsonArray.toString());
			out.flush();
			out.close();
		} catch (Exception ex) {
			ex.printStackTrace();
			setErrorResponse(response, ex);
			return;
		}
	}
	
	/**
	 * Rows are ordered by REC_SEQ, then cause SEQ, then impact SEQ. A failure with no causes gives
	 * one row of failure fields only, and a cause with no impacts gives one row of failure plus
	 * cause fields; otherwise each impact gives a row. Example: a failure with two causes, the
	 * first with three impacts and the second with none, yields four rows, three of them sharing
	 * the first cause's fields. A node with no failures returns an empty array.
	 */
	public JSONArray findHazopRecFailure(long nodeId) throws MXException, RemoteException {
		System.out.println("### findHazopRecFailure() nodeId = " + nodeId);
		
		MXServer mxServer = MXServer.getMXServer();
		// The system user's UserInfo is used, so the query does not run under the calling user's
		// session.
		MboSetRemote failMboSet = mxServer.getMboSet("ZZ_HAZOP_REC_FAILURE", mxServer.getSystemUserInfo());
		// nodeId is a long, so the concatenated clause is always a plain number.
		failMboSet.setWhere("ZZ_HAZOP_REC_NODEID=" + nodeId);
		failMboSet.setOrderBy("REC_SEQ");
		// reset is what applies the where clause and ordering before count and getMbo read the
		// set.
		failMboSet.reset();
		
		JSONArray failureJsonArray = new JSONArray();
		
		for(int i=0;i<failMboSet.count();i++) {
			MboRemote failMbo = failMboSet.getMbo(i);
			JSONObject failObj = new JSONObject();
			failObj.put("ZZ_HAZOP_REC_NODEID", failMbo.getLong("ZZ_HAZOP_REC_NODEID"));
			failObj.put("ZZ_HAZOP_REC_FAILUREID", failMbo.getLong("ZZ_HAZOP_REC_FAILUREID"));
			failObj.put("HAZOP_NO", failMbo.getString("HAZOP_NO"));	//補HAZOP號碼
			failObj.put("REC_SEQ", failMbo.getString("REC_SEQ"));	//補REC順序
			failObj.put("NODE_FAILURE", failMbo.getString("NODE_FAILURE"));
			failObj.put("NODE_FAILURE_DESC_V", failMbo.getString("NODE_FAILURE_DESC_V"));
			failObj.put("FAILURE_DESCRIPTION", failMbo.getString("DESCRIPTION"));
			
			
			// The cause set is reached through the failure record's relationship, so it holds only
			// that failure's causes; its ordering likewise needs a reset to take effect.
			MboSetRemote caseMboSet = failMbo.getMboSet("ZZ_HAZOP_REC_CAUSE");
			caseMboSet.setOrderBy("SEQ");
			caseMboSet.reset();
			
			if(!caseMboSet.isEmpty()) {

				for(int k=0;k<caseMboSet.count();k++) {
					MboRemote caseMbo = caseMboSet.getMbo(k);
					// Copying keeps the cause keys added here out of failObj and out of the rows
					// built for sibling causes.
					JSONObject caseObj = (JSONObject) failObj.clone();
					caseObj.put("ZZ_HAZOP_REC_CAUSEID", caseMbo.getLong("ZZ_HAZOP_REC_CAUSEID"));
					caseObj.put("CAUSE_SEQ", caseMbo.getString("SEQ"));	//補CASE順序
					caseObj.put("FAILURE_CAUSE", caseMbo.getString("FAILURE_CAUSE"));
					caseObj.put("FAILURE_CAUSE_DESC_V", caseMbo.getString("FAILURE_CAUSE_DESC_V"));
					caseObj.put("CASE_DESCRIPTION", caseMbo.getString("DESCRIPTION"));
					
					MboSetRemote impactMboSet = caseMbo.getMboSet("ZZ_HAZOP_REC_IMPACT");
					impactMboSet.setOrderBy("SEQ");
					impactMboSet.reset();
					
					if(!impactMboSet.isEmpty()) {
						
						//每筆影響展開成一列
						for(int m=0;m<impactMboSet.count();m++) {
							MboRemote impactMbo = impactMboSet.getMbo(m);
							// Each impact row gets its own copy so the keys of one impact never
							// leak into the next row or into caseObj.
							JSONObject impactObj = (JSONObject) caseObj.clone();
							impactObj.put("ZZ_HAZOP_REC_IMPACTID", impactMbo.getLong("ZZ_HAZOP_REC_IMPACTID"));
							impactObj.put("IMPACT_SEQ", impactMbo.getString("SEQ"));	//補impact的順序
							impactObj.put("IMPACT_DESC", impactMbo.getString("IMPACT_DESC"));
							impactObj.put("PROTECTIVE_DESC", impactMbo.getString("PROTECTIVE_DESC"));
							impactObj.put("IMPACT_S_SEVERITY", impactMbo.getString("IMPACT_S_SEVERITY"));
							impactObj.put("IMPACT_S_OCCURRENCE", impactMbo.getString("IMPACT_S_OCCURRENCE"));
							impactObj.put("IMPACT_SAFETY_RISK", impactMbo.getString("IMPACT_SAFETY_RISK"));
							impactObj.put("IMPACT_P_SEVERITY", impactMbo.getString("IMPACT_P_SEVERITY"));
							impactObj.put("IMPACT_P_OCCURRENCE", impactMbo.getString("IMPACT_P_OCCURRENCE"));
							impactObj.put("IMPACT_PRDLOSS_RISK", impactMbo.getString("IMPACT_PRDLOSS_RISK"));
							impactObj.put("IMPACT_E_SEVERITY", impactMbo.getString("IMPACT_E_SEVERITY"));
							impactObj.put("IMPACT_E_OCCURRENCE", impactMbo.getString("IMPACT_E_OCCURRENCE"));
							impactObj.put("IMPACT_ENV_RISK", impactMbo.getString("IMPACT_ENV_RISK"));
							// ISLOPA goes out as a JSON boolean, while every other impact field is
							// sent as a string.
							impactObj.put("ISLOPA", impactMbo.getBoolean("ISLOPA"));
							impactObj.put("IMPROVE_DESC", impactMbo.getString("IMPROVE_DESC"));
							failureJsonArray.add(impactObj);
						}
						
					}else {
						failureJsonArray.add(caseObj);
					}
					
				}//END OF caseMboSet for loop
				
			}else {
				failureJsonArray.add(failObj);
			}
		}
		failMboSet.close();
		
		return failureJsonArray;
	}

	/**
	 * Used for input validation messages: writes a title/content object and closes the writer, so
	 * nothing else may be written afterwards.
	 */
	private void setErrorResponse(HttpServletResponse response,String title,String content) throws IOException {
		response.setContentType("application/json");
		response.setCharacterEncoding("UTF-8");
		JSONObject json = new JSONObject();
	    json.put("title", title);
	    json.put("content", content);
	    PrintWriter out = response.getWriter();
		out.print(json.toString());
		out.flush();
		out.close();
	}
	
	/**
	 * title carries the exception message, which may be null, and content the full stack trace
	 * captured through the StringWriter.
	 */
	private void setErrorResponse(HttpServletResponse response,Exception ex) throws IOException {
		response.setContentType("application/json");
		response.setCharacterEncoding("UTF-8");
	    StringWriter sw = new StringWriter();
        ex.printStackTrace(new PrintWriter(sw));
        String exceptionAsString = sw.toString();
        
        JSONObject json = new JSONObject();
        json.put("title", ex.getMessage());
        json.put("content", exceptionAsString);
        PrintWriter out = response.getWriter();
		out.print(json.toString());
		out.flush();
		out.close();
	}

}
