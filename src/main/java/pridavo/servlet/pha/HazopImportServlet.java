/*
 * Accepts a POST whose JSON body names an MboExcel implementation and carries a dataList of
 * records, and adds one new business object per entry. The name is resolved by reflection inside
 * the cpc.app.excel package, and that implementation supplies the object name and fills each new
 * record from its JSON entry. A single save at the end commits the records that filled without
 * error. Per-record failures are collected and reported next to the overall success flag, and
 * writeJsonResponse sends the result from the finally block.
 */
package pridavo.servlet.pha;

import com.ibm.json.java.JSON;
import com.ibm.json.java.JSONArray;
import com.ibm.json.java.JSONObject;

import cpc.app.excel.interfaces.MboExcel;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.PrintWriter;
import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;

import javax.servlet.ServletException;
import javax.servlet.annotation.WebServlet;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import psdi.mbo.MboRemote;
import psdi.mbo.MboSetRemote;
import psdi.security.UserInfo;
import psdi.server.MXServer;
import psdi.util.MXException;

/**
 * HAZOP的資料批次匯入處理 servlet
 * 
 * 接收JSONObject後，依mbo excel class name建立MboExcel，逐筆新增Mbo並填值
 */
@WebServlet(name="HazopImportServlet",urlPatterns="/HazopImportServlet.do")
public class HazopImportServlet extends HttpServlet {
	private static final long serialVersionUID = 1L;
	
	protected void doPost(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
		System.out.println("==== HazopImportServlet ====");
		JSONObject responseJson = new JSONObject();
		StringBuffer errMsgBuff = new StringBuffer();
		JSONObject errLineJson = new JSONObject();
		
		BufferedReader reader = request.getReader();
	    StringBuilder stringBuilder = new StringBuilder();
	    char[] charBuffer = new char[128];
	    int bytesRead = -1;
	    while ((bytesRead = reader.read(charBuffer)) > 0) {
	    	stringBuilder.append(charBuffer, 0, bytesRead);
	    }

		try {
			JSONObject dataObj = (JSONObject)JSON.parse(stringBuilder.toString());
			String mboExcelName = (String)dataObj.get("mboExcelName");
			JSONArray dataList = (JSONArray)dataObj.get("dataList");
			
			// mboExcelName is a bare class name appended to the package; the class needs a public
			// (boolean, boolean) constructor, otherwise a reflection exception ends with success
			// false.
			Constructor<?> cons = Class.forName("cpc.app.excel." + mboExcelName).getConstructor(boolean.class,boolean.class);
			MboExcel mainMboExcel = (MboExcel)cons.newInstance(false,true);
			
			MXServer mxServer=MXServer.getMXServer();
			UserInfo userInfo=mxServer.getSystemUserInfo();
			MboSetRemote theMboSet = mxServer.getMboSet(mainMboExcel.getMboName(), userInfo);
			// The 1=0 clause loads no existing rows, so the set serves only as a container for the
			// new records.
			theMboSet.setWhere("1=0");
			theMboSet.reset();
			
			for (int i=0;i<dataList.size();i++) {
				JSONObject oneData = (JSONObject)dataList.get(i);
				MboRemote newMbo = theMboSet.add();
				try {
					mainMboExcel.setMboFromJson(newMbo, oneData);
				}catch(Exception ex) {
					// Messages count from 1 but keys from 0: a failure in the third entry is
					// stored under key "2" with text "第3筆：" plus the message.
					String errMsg = "第"+(i+1)+"筆：" + ex.getMessage();
					errMsgBuff.append(errMsg);
					errMsgBuff.append("\n");
					errLineJson.put(String.valueOf(i), errMsg);
					System.err.println("### 匯入Mbo錯誤，第 " + (i+1) + " 筆" + ex.getMessage());
					ex.printStackTrace();
					// Marking the added record deleted makes the final save leave it out while the
					// other records still save.
					newMbo.delete(); // 填值失敗的這筆不存檔
				}
				
			}
			// One save commits the whole batch, and success stays true even when some entries
			// failed, so the client must also read errorLineObj.
			theMboSet.save();
			responseJson.put("success", true);
			responseJson.put("errorMsg", errMsgBuff.toString());
			responseJson.put("errorLineObj", errLineJson);
			
		} catch (NoSuchMethodException | SecurityException | InstantiationException | IllegalAccessException
				| IllegalArgumentException | InvocationTargetException | ClassNotFoundException e) {
			e.printStackTrace();
			responseJson.put("success", false);
		} catch (MXException e) {
			e.printStackTrace();
			responseJson.put("success", false);
		}finally {
			// 回傳前端執行結果
			writeJsonResponse(response, responseJson);
		}
	}
	
	/**
	 * 當完成Mbo處理後，回傳前端JSONObject訊息，回傳成功與否
	 * @param response
	 * @param json
	 * @throws IOException
	 */
	private void writeJsonResponse(HttpServletResponse response, JSONObject json)  throws IOException {
		response.setContentType("application/json;charset=UTF-8");
		response.setCharacterEncoding("UTF-8");
		PrintWriter out = response.getWriter();
		out.println(json.toString());
	}

}
