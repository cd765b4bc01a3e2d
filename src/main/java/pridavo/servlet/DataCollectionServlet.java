/*
 * Serves inspection trend data as JSON over GET or POST, reading a method name plus asset, site
 * and sequence parameters from the request. doGet hands the request to doPost, which lazily
 * fetches the MXServer and system user into fields shared by all requests, builds a quoted where
 * clause with escapeSql and toNumericSql, and dispatches to one handler by method name. Each
 * handler opens a business-object set, walks its rows, and turns positive measurement fields into
 * date, value, design and limit entries. It then writes one JSON document to the response writer.
 * formatDigit supplies the two-digit suffixes that address the numbered INSP_MES_DATEnn and
 * INSP_MES_VALUEnn attributes.
 */
package pridavo.servlet;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import cpc.app.util.StringUtil;

import java.io.IOException;
import java.io.PrintWriter;
import java.rmi.RemoteException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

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
import psdi.util.logging.MXLogger;
import psdi.util.logging.MXLoggerFactory;

/**
 * Mapped to /DataCollection.do. The container normally keeps a single instance, so the instance
 * fields below are shared by concurrent requests.
 */
@WebServlet(name = "DataCollectionServlet", urlPatterns = { "/DataCollection.do" })
public class DataCollectionServlet extends HttpServlet {
	private static final long serialVersionUID = 1L;
	// Static logger used by every method; all messages go out at info level, including the whole
	// JSON body written to the client.
	static MXLogger myLogger = MXLoggerFactory.getLogger("maximo.application.PlusGWO");
	SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
	// Set by initMX on the first request and reused for every later one; it stays null if the
	// lookup fails.
	MXServer mxServer;
	// System user identity passed to every getMboSet call, so all queries here run under that
	// user.
	UserInfo ui;
	// Prefix added to most log messages so this servlet's lines can be picked out of the shared
	// log.
	String title = "[DataCollectionServlet] ";

	// Delegates to HttpServlet's default, which answers PUT with an error status instead of trend
	// data.
	@Override
	protected void doPut(HttpServletRequest req, HttpServletResponse res) throws ServletException, IOException {
		super.doPut(req, res);
	}

	// Sets UTF-8 on both sides and reuses doPost, so GET and POST accept the same parameters and
	// produce the same output. Anything doPost throws is only printed, possibly after part of the
	// body has been written.
	protected void doGet(HttpServletRequest req, HttpServletResponse res) throws ServletException, IOException {
		myLogger.info("[GET] (DataCollectionServlet) path: " + req.getPathInfo());
		req.setCharacterEncoding("UTF-8");
		res.setCharacterEncoding("UTF-8");

		try {
			doPost(req, res);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	// Both null checks make the lookup lazy and one-time: after the first success, the cached
	// server and user are reused for every request.
	private void initMX() throws RemoteException, MXException {
		if (mxServer == null)
			mxServer = MXServer.getMXServer();
		if (ui == null)
			ui = mxServer.getSystemUserInfo();
	}

	// Encoding and content type are set before any handler calls getWriter. A writer obtained
	// first would ignore a later charset change.
	@Override
	protected void doPost(HttpServletRequest request, HttpServletResponse response)
			throws ServletException, IOException {
		myLogger.info("[POST] (DataCollectionServlet) path: " + request.getPathInfo());

		request.setCharacterEncoding("UTF-8");
		response.setCharacterEncoding("UTF-8");
		response.setHeader("Content-Type", "application/json");
		response.setContentType("application/json");
		// The status is fixed at 200 before dispatch, so an unknown method or a failing handler
		// still returns 200 with whatever body was written.
		response.setStatus(HttpServletResponse.SC_OK);

		String pathMethod = request.getParameter("method");
		myLogger.info(title + "pathMethod=>" + pathMethod);

		// A failure here is only printed; dispatch still runs with whatever fields are already
		// set.
		try {
			initMX();
		} catch (RemoteException | MXException e1) {
			e1.printStackTrace();
		}

		String assetnum = request.getParameter("assetnum");
		String siteid = request.getParameter("siteid");
		String tl_sequence = request.getParameter("sequence");
		// Example: siteid S1, assetnum A'1 and sequence 5 give siteid = 'S1' and assetnum='A''1'
		// and tl_sequence=5. A missing siteid becomes the quoted text 'null', because
		// concatenation prints a null reference as null.
		String where = "siteid = '"+escapeSql(siteid)+"' and assetnum='"+escapeSql(assetnum)+"' and tl_sequence="+toNumericSql(tl_sequence);
				
		// A missing method parameter makes this switch throw NullPointerException. doGet prints
		// it; for POST it propagates to the container.
		switch (pathMethod) {
		// This branch ignores the where clause built above except for logging; the handler builds
		// its own clause from the raw parameters.
		case "getTrendDataTY":
			myLogger.info(title + "[getTrendData] where==>" + where);
			try {
				getTrendDataCPCTY(request, response, where);
			} catch (ClassNotFoundException | IOException | MXException e) {
				e.printStackTrace();
			}
			break;
		// Plain getTrendData is answered by getTrendData02, which returns one flat object rather
		// than an array of rows.
		case "getTrendData":
			myLogger.info(title + "[getTrendData] where==>" + where);
			try {
				getTrendData02(request, response, where);
			} catch (ClassNotFoundException | IOException | MXException e) {
				e.printStackTrace();
			}
			break;

		// Unknown method names write nothing, so the client receives an empty 200 response typed
		// as JSON.
		default:
			break;
		}

		myLogger.info(title + "Do Post end");
	}

	// Doubles single quotes so the value can sit inside a quoted SQL literal
	private static String escapeSql(String value) {
		// Null passes through unchanged. Example: O'Neil becomes O''Neil, which the database reads
		// back as O'Neil inside the quotes.
		if (value == null) {
			return null;
		}
		return value.replace("'", "''");
	}

	// Only a plain number may go into an unquoted comparison; anything else matches no row
	private static String toNumericSql(String value) {
		// matches needs the whole string to fit: 12, -3 and 4.50 pass. 1e3, 5., .5, blank and null
		// all become the literal null.
		if (value == null || !value.matches("-?\\d+(\\.\\d+)?")) {
			return "null";
		}
		return value;
	}

	// Emits {"data":[...]} with one object per measurement slot of every summary row, each object
	// repeating assetnum, siteid and tl_sequence.
	private void getTrendData(HttpServletRequest request, HttpServletResponse response, String where) throws IOException, MXException, ClassNotFoundException {
	PrintWriter responseOutPrintWriter = response.getWriter();

	myLogger.info(title + " get getTrendData where =>" + where);
	// Reads the INSPFIELDRESULT_SUMMARY_NP set, where one row carries up to ten numbered
	// date/value pairs.
	MboSetRemote inspSet = mxServer.getMboSet("INSPFIELDRESULT_SUMMARY_NP", ui);
	SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");

	inspSet.setWhere(where);
	// reset follows setWhere so that the next fetch runs with the new clause.
	inspSet.reset();

	// The count only feeds this log line.
	myLogger.info(title + " get getTrendData inspSet.count() =>" + inspSet.count());

	JsonObject jsonAll = new JsonObject();
	JsonArray jsonArray = new JsonArray();
			
	for(MboRemote inspsum = inspSet.moveFirst(); inspsum != null; inspsum = inspSet.moveNext()){
		String assetnum = inspsum.getString("assetnum");
		String siteid = inspsum.getString("siteid");
		String tl_sequence = inspsum.getString("tl_sequence");
		
		String insp_design_value="";
		String insp_limit_value="";
		// Only positive values are reported: 12.5 becomes "12.5", while zero or a negative value
		// leaves an empty string.
		if(inspsum.getFloat("INSP_DESIGN_VALUE")>0) {
			insp_design_value = String.valueOf(inspsum.getFloat("INSP_DESIGN_VALUE"));
		}
		if(inspsum.getFloat("INSP_LIMIT_VALUE")>0) {
			insp_limit_value = String.valueOf(inspsum.getFloat("INSP_LIMIT_VALUE"));
		}
		
		
		
		//决定量测点 有几个
		int dataCnt=0;			
		// Scans slots 01 to 10 and keeps the highest index whose date is set. Dates in 01, 02 and
		// 03 give dataCnt 3; no dates give 0, and the row then adds nothing.
		for(int i=1;i<11;i++) {
			Date dateTmp = inspsum.getDate("INSP_MES_DATE"+formatDigit(String.valueOf(i),2));
			if(dateTmp!=null) {
				dataCnt = i;
			}
		}

		myLogger.info(title + " get getTrendData dataCnt =>" + dataCnt);
		// j runs from 1 to dataCnt inclusive. formatDigit turns 1 into 01 to form INSP_MES_DATE01
		// and INSP_MES_VALUE01; the date is printed as yyyy-MM-dd and the value as stored text.
		for(int j=1;j<dataCnt+1;j++) {
			JsonObject json = new JsonObject();
			json.addProperty("assetnum", assetnum);
			json.addProperty("siteid", siteid);
			json.addProperty("tl_sequence", tl_sequence);
			json.addProperty("INSP_MES_DATE", sdf.format(inspsum.getDate("INSP_MES_DATE"+formatDigit(String.valueOf(j),2))) );
			json.addProperty("INSP_MES_VALUE", inspsum.getString("INSP_MES_VALUE"+formatDigit(String.valueOf(j),2)) );
			json.addProperty("insp_design_value", insp_design_value );
			json.addProperty("insp_limit_value", insp_limit_value );
			jsonArray.add(json);
		}
	}
	
	jsonAll.add("data", jsonArray);
	
	myLogger.info(jsonAll.toString());
	responseOutPrintWriter.print(jsonAll.toString());
	responseOutPrintWriter.flush();
}
	
	// Builds the same per-slot rows as getTrendData, but wraps them with a summary object in a
	// two-element array.
	private void getTrendData01(HttpServletRequest request, HttpServletResponse response, String where) throws IOException, MXException, ClassNotFoundException {
		PrintWriter responseOutPrintWriter = response.getWriter();

		myLogger.info(title + " get getTrendData where =>" + where);
		MboSetRemote inspSet = mxServer.getMboSet("INSPFIELDRESULT_SUMMARY_NP", ui);
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");

		inspSet.setWhere(where);
		inspSet.reset();

		myLogger.info(title + " get getTrendData inspSet.count() =>" + inspSet.count());

		String assetnumForCnt="";
		String siteidForCnt="";
		String tl_sequenceForCnt="";
		int totalcnt=0;
		
		JsonObject jsonAll = new JsonObject();
		JsonArray jsonArray = new JsonArray();
				
		for(MboRemote inspsum = inspSet.moveFirst(); inspsum != null; inspsum = inspSet.moveNext()){
			String assetnum = inspsum.getString("assetnum");
			String siteid = inspsum.getString("siteid");
			String tl_sequence = inspsum.getString("tl_sequence");
			
			// The first row with non-empty values fixes the identification fields; later rows
			// leave them alone. Under doPost's where clause, all rows already match one site,
			// asset and sequence.
			if(StringUtil.isEmpty(assetnumForCnt)) {
				assetnumForCnt=assetnum;
			}
			if(StringUtil.isEmpty(siteidForCnt)) {
				siteidForCnt=siteid;
			}
			if(StringUtil.isEmpty(tl_sequenceForCnt)) {
				tl_sequenceForCnt=tl_sequence;
			}
			
			String insp_design_value="";
			String insp_limit_value="";
			if(inspsum.getFloat("INSP_DESIGN_VALUE")>0) {
				insp_design_value = String.valueOf(inspsum.getFloat("INSP_DESIGN_VALUE"));
			}
			if(inspsum.getFloat("INSP_LIMIT_VALUE")>0) {
				insp_limit_value = String.valueOf(inspsum.getFloat("INSP_LIMIT_VALUE"));
			}
			
			
			
			//决定量测点 有几个
			int dataCnt=0;			
			for(int i=1;i<11;i++) {
				Date dateTmp = inspsum.getDate("INSP_MES_DATE"+formatDigit(String.valueOf(i),2));
				if(dateTmp!=null) {
					dataCnt = i;
				}
			}
			// Overwritten on each row, so it ends as the slot count of the last row rather than a
			// sum: rows with 3 and 5 slots give 5.
			totalcnt=dataCnt;
			myLogger.info(title + " get getTrendData dataCnt =>" + dataCnt);
			for(int j=1;j<dataCnt+1;j++) {
				JsonObject json = new JsonObject();
				json.addProperty("assetnum", assetnum);
				json.addProperty("siteid", siteid);
				json.addProperty("tl_sequence", tl_sequence);
				json.addProperty("INSP_MES_DATE", sdf.format(inspsum.getDate("INSP_MES_DATE"+formatDigit(String.valueOf(j),2))) );
				json.addProperty("INSP_MES_VALUE", inspsum.getString("INSP_MES_VALUE"+formatDigit(String.valueOf(j),2)) );
				json.addProperty("insp_design_value", insp_design_value );
				json.addProperty("insp_limit_value", insp_limit_value );
				jsonArray.add(json);
			}
		}
		
		// Output shape: {"data":[{siteid,assetnum,tl_sequence,totalcnt},[rows]]}. With no rows,
		// the identifiers are empty strings and totalcnt is 0.
		JsonArray jsonCntSeqArray = new JsonArray();
		JsonObject jsonObj = new JsonObject();
		jsonObj.addProperty("siteid", siteidForCnt);
		jsonObj.addProperty("assetnum", assetnumForCnt);
		jsonObj.addProperty("tl_sequence", tl_sequenceForCnt);
		jsonObj.addProperty("totalcnt", totalcnt);
		jsonCntSeqArray.add(jsonObj);
		jsonCntSeqArray.add(jsonArray);
		
		jsonAll.add("data", jsonCntSeqArray);
		
		myLogger.info(jsonAll.toString());
		responseOutPrintWriter.print(jsonAll.toString());
		responseOutPrintWriter.flush();
	}
	
	// Builds a Map and lets Gson turn it into one object holding siteid, assetnum, tl_sequence,
	// totalcnt and data.
	private void getTrendData02(HttpServletRequest request, HttpServletResponse response, String where) throws IOException,
		MXException, ClassNotFoundException {
	PrintWriter responseOutPrintWriter = response.getWriter();

	myLogger.info(title + " get getTrendData where =>" + where);
	MboSetRemote inspSet = mxServer.getMboSet("INSPFIELDRESULT_SUMMARY_NP", ui);
	SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");

	inspSet.setWhere(where);
	inspSet.reset();

	myLogger.info(title + " get getTrendData inspSet.count() =>" + inspSet.count());

	// Filled inside the loop, so each row overwrites every key. The response carries the first
	// row's identifiers and the totalcnt and data list of the last row; an empty set yields {}.
	Map<String,Object> Payload = new HashMap<>();
	String assetnumForCnt="";
	String siteidForCnt="";
	String tl_sequenceForCnt="";
	int totalcnt=0;

	for(MboRemote inspsum = inspSet.moveFirst(); inspsum != null; inspsum = inspSet.moveNext()){
		String assetnum = inspsum.getString("assetnum");
		String siteid = inspsum.getString("siteid");
		String tl_sequence = inspsum.getString("tl_sequence");

		if(StringUtil.isEmpty(assetnumForCnt)) {
			assetnumForCnt=assetnum;
		}
		if(StringUtil.isEmpty(siteidForCnt)) {
			siteidForCnt=siteid;
		}
		if(StringUtil.isEmpty(tl_sequenceForCnt)) {
			tl_sequenceForCnt=tl_sequence;
		}

		String insp_design_value="";
		String insp_limit_value="";
		if(inspsum.getFloat("INSP_DESIGN_VALUE")>0) {
			insp_design_value = String.valueOf(inspsum.getFloat("INSP_DESIGN_VALUE"));
		}
		if(inspsum.getFloat("INSP_LIMIT_VALUE")>0) {
			insp_limit_value = String.valueOf(inspsum.getFloat("INSP_LIMIT_VALUE"));
		}



		//决定量测点 有几个
		int dataCnt=0;			
		for(int i=1;i<11;i++) {
			Date dateTmp = inspsum.getDate("INSP_MES_DATE"+formatDigit(String.valueOf(i),2));
			if(dateTmp!=null) {
				dataCnt = i;
			}
		}
		totalcnt=dataCnt;
		myLogger.info(title + " get getTrendData dataCnt =>" + dataCnt);
		
		ArrayList<Object> mesdatArrayList = new ArrayList<>();
		for(int j=1;j<dataCnt+1;j++) {
			// Entries omit the identifiers, which appear once at the top level of the payload.
			Map<String, Object> row = new HashMap<>();
			row.put("INSP_MES_DATE", sdf.format(inspsum.getDate("INSP_MES_DATE"+formatDigit(String.valueOf(j),2))) );
			row.put("INSP_MES_VALUE", inspsum.getString("INSP_MES_VALUE"+formatDigit(String.valueOf(j),2)) );
			row.put("insp_design_value", insp_design_value );
			row.put("insp_limit_value", insp_limit_value );
			mesdatArrayList.add(row);
		}

		Payload.put("siteid", siteidForCnt);
		Payload.put("assetnum", assetnumForCnt);
		Payload.put("tl_sequence", tl_sequenceForCnt);
		Payload.put("totalcnt", totalcnt);
		Payload.put("data", mesdatArrayList);
	}

	// Gson serializes the HashMap and its nested lists and maps. Key order follows HashMap
	// iteration, not insertion order.
	Gson gson = new Gson();	
	JsonObject json = gson.toJsonTree(Payload).getAsJsonObject();

	myLogger.info(json.toString());
	responseOutPrintWriter.print(json.toString());
	responseOutPrintWriter.flush();
	// The set is closed only after the body has been flushed.
	inspSet.close();
}
	
	
	// Queries INSPFIELDRESULT directly by year and direction. The where argument is only logged;
	// filtering uses the raw request parameters.
	private void getTrendDataCPCTY(HttpServletRequest request, HttpServletResponse response, String where) throws IOException,
			MXException, ClassNotFoundException {
		PrintWriter responseOutPrintWriter = response.getWriter();

		String assetnumQRY = request.getParameter("assetnum");
		String siteidQRY = request.getParameter("siteid");
		String tl_sequenceQRY = request.getParameter("sequence");
		
		myLogger.info(title + "[getTrendData] where==>" + where);
		
		
			// Matches field results whose inspection result references a work order of type INSP5
			// on the requested asset and site, and whose zz_cmlnum equals the sequence compared as
			// quoted text.
			String wheresql = "exists ( select resultnum from inspectionresult i "
					+ " where inspfieldresult.resultnum = i.resultnum and exists  "
					+ "(select 1 from workorder  where i.referenceobjectid = WONUM and f_worktype ='INSP5' and ASSETNUM = '"
					+ escapeSql(assetnumQRY) + "' and siteid='" + escapeSql(siteidQRY) + "' ) )"
					+ " AND zz_cmlnum ='" + escapeSql(tl_sequenceQRY) + "' ";

			
			myLogger.info(title + " get getTrendData where =>" + where);
			MboSetRemote inspSet = mxServer.getMboSet("INSPFIELDRESULT", ui);
			SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");

			// Entries are appended in fetch order, so ordering by ZZ_YEAR leaves every direction
			// list in year order.
			String orderby = "ZZ_YEAR";
			inspSet.setWhere(wheresql);
			inspSet.setOrderBy(orderby); 
			inspSet.reset();

			myLogger.info(title + " get getTrendData inspSet.count() =>" + inspSet.count());

			Map<String, Object> Payload = new HashMap<>();
			// The identifiers echo the request parameters, not values read from the rows.
			String assetnumForCnt = request.getParameter("assetnum");
			String siteidForCnt = request.getParameter("siteid");
			String tl_sequenceForCnt =request.getParameter("sequence");
			int totalcnt = 0;

			ArrayList<Object> mesdatArrayList = new ArrayList<>();
			ArrayList<Object> mesdatArrayListNorth = new ArrayList<>();
			ArrayList<Object> mesdatArrayListSouth = new ArrayList<>();
			ArrayList<Object> mesdatArrayListEast = new ArrayList<>();
			ArrayList<Object> mesdatArrayListWest = new ArrayList<>();
			ArrayList<Object> mesdatArrayListUp= new ArrayList<>();
			ArrayList<Object> mesdatArrayListDown = new ArrayList<>();
			
			for (MboRemote inspsum = inspSet.moveFirst(); inspsum != null; inspsum = inspSet.moveNext()) {
				// Counts every fetched row, including rows with no positive directional reading.
				totalcnt++;
				String insp_design_value = "";
				String insp_limit_value = "";
				// Design comes from ZZ_DES_THI and limit from ZZ_COR_MAR; each is sent only when
				// positive, otherwise as an empty string.
				if (inspsum.getFloat("ZZ_DES_THI") > 0) {
					insp_design_value = String.valueOf(inspsum.getFloat("ZZ_DES_THI"));
				}
				if (inspsum.getFloat("ZZ_COR_MAR") > 0) {
					insp_limit_value = String.valueOf(inspsum.getFloat("ZZ_COR_MAR"));
				}
				// Each of the six directional readings adds its own entry when positive, with the
				// ZZ_YEAR text as the date label. East entries also go into data, so data and
				// dataeast hold the same objects. Example: E 8.2 and N 0 add one entry to data and
				// dataeast and none to datanorth.
				if (inspsum.getFloat("ZZ_E_INS_VAL") > 0) {
					Map<String, Object> row = new HashMap<>();
					row.put("INSP_MES_DATE", inspsum.getString("ZZ_YEAR"));
					row.put("INSP_MES_VALUE", inspsum.getString("ZZ_E_INS_VAL"));
					row.put("insp_design_value", insp_design_value);
					row.put("insp_limit_value", insp_limit_value);
					mesdatArrayList.add(row);
					mesdatArrayListEast.add(row);
				}
				if (inspsum.getFloat("ZZ_W_INS_VAL") > 0) {
					Map<String, Object> row = new HashMap<>();
					row.put("INSP_MES_DATE", inspsum.getString("ZZ_YEAR"));
					row.put("INSP_MES_VALUE", inspsum.getString("ZZ_W_INS_VAL"));
					row.put("insp_design_value", insp_design_value);
					row.put("insp_limit_value", insp_limit_value);
					mesdatArrayListWest.add(row);
				}
				if (inspsum.getFloat("ZZ_S_INS_VAL") > 0) {
					Map<String, Object> row = new HashMap<>();
					row.put("INSP_MES_DATE", inspsum.getString("ZZ_YEAR"));
					row.put("INSP_MES_VALUE", inspsum.getString("ZZ_S_INS_VAL"));
					row.put("insp_design_value", insp_design_value);
					row.put("insp_limit_value", insp_limit_value);
					mesdatArrayListSouth.add(row);
				}
				if (inspsum.getFloat("ZZ_N_INS_VAL") > 0) {
					Map<String, Object> row = new HashMap<>();
					row.put("INSP_MES_DATE", inspsum.getString("ZZ_YEAR"));
					row.put("INSP_MES_VALUE", inspsum.getString("ZZ_N_INS_VAL"));
					row.put("insp_design_value", insp_design_value);
					row.put("insp_limit_value", insp_limit_value);
					mesdatArrayListNorth.add(row);
				}
				if (inspsum.getFloat("ZZ_U_INS_VAL") > 0) {
					Map<String, Object> row = new HashMap<>();
					row.put("INSP_MES_DATE", inspsum.getString("ZZ_YEAR"));
					row.put("INSP_MES_VALUE", inspsum.getString("ZZ_U_INS_VAL"));
					row.put("insp_design_value", insp_design_value);
					row.put("insp_limit_value", insp_limit_value);
					mesdatArrayListUp.add(row);
				}
				if (inspsum.getFloat("ZZ_D_INS_VAL") > 0) {
					Map<String, Object> row = new HashMap<>();
					row.put("INSP_MES_DATE", inspsum.getString("ZZ_YEAR"));
					row.put("INSP_MES_VALUE", inspsum.getString("ZZ_D_INS_VAL"));
					row.put("insp_design_value", insp_design_value);
					row.put("insp_limit_value", insp_limit_value);
					mesdatArrayListDown.add(row);
				}

			}
			// Response keys: data plus one list per direction, each entry holding INSP_MES_DATE,
			// INSP_MES_VALUE, insp_design_value and insp_limit_value.
			Payload.put("siteid", siteidForCnt);
			Payload.put("assetnum", assetnumForCnt);
			Payload.put("tl_sequence", tl_sequenceForCnt);
			Payload.put("totalcnt", totalcnt);
			Payload.put("data", mesdatArrayList);
			Payload.put("datasouth", mesdatArrayListSouth);
			Payload.put("datanorth", mesdatArrayListNorth);
			Payload.put("dataeast", mesdatArrayListEast);
			Payload.put("datawest", mesdatArrayListWest);
			Payload.put("dataup", mesdatArrayListUp);
			Payload.put("datadown", mesdatArrayListDown);

			Gson gson = new Gson();
			JsonObject json = gson.toJsonTree(Payload).getAsJsonObject(); 

			myLogger.info(json.toString());
			responseOutPrintWriter.print(json.toString());
			responseOutPrintWriter.flush();
			inspSet.close();
	}
	// Produces the same keys as getTrendDataCPCTY, but reads INSP_MES_VALUE01 and 02 and dates
	// every entry by entereddate.
	private void getTrendDataCPCTL_TEST(HttpServletRequest request, HttpServletResponse response, String where) throws IOException,
			MXException, ClassNotFoundException {
		PrintWriter responseOutPrintWriter = response.getWriter();

		String assetnumQRY = request.getParameter("assetnum");
		String siteidQRY = request.getParameter("siteid");
		String tl_sequenceQRY = request.getParameter("sequence");
		
		myLogger.info(title + "[getTrendData] where==>" + where);
		
		
			// The inner exists holds when the inspection result's referenceobjectid equals the
			// requested assetnum and the ASSET table has any row at the requested site.
			// tl_sequence is compared as quoted text.
			String wheresql = "exists ( select resultnum from inspectionresult i "
					+ " where inspfieldresult.resultnum = i.resultnum and exists  "
					+ "(select 1 from ASSET  where i.referenceobjectid = '"+escapeSql(assetnumQRY)+"' and siteid='"+escapeSql(siteidQRY)+"' ) )"						
					+ " AND tl_sequence ='" + escapeSql(tl_sequenceQRY) + "' ";

			
			myLogger.info(title + " get getTrendData where =>" + where);
			MboSetRemote inspSet = mxServer.getMboSet("INSPFIELDRESULT", ui);
			SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");

			// Entries are appended in fetch order, so every list follows entereddate.
			String orderby = "entereddate";
			inspSet.setWhere(wheresql);
			inspSet.setOrderBy(orderby); 
			inspSet.reset();

			myLogger.info(title + " get getTrendData inspSet.count() =>" + inspSet.count());

			Map<String, Object> Payload = new HashMap<>();
			String assetnumForCnt = request.getParameter("assetnum");
			String siteidForCnt = request.getParameter("siteid");
			String tl_sequenceForCnt =request.getParameter("sequence");
			int totalcnt = 0;

			ArrayList<Object> mesdatArrayList = new ArrayList<>();
			ArrayList<Object> mesdatArrayListNorth = new ArrayList<>();
			ArrayList<Object> mesdatArrayListSouth = new ArrayList<>();
			ArrayList<Object> mesdatArrayListEast = new ArrayList<>();
			ArrayList<Object> mesdatArrayListWest = new ArrayList<>();
			ArrayList<Object> mesdatArrayListUp= new ArrayList<>();
			ArrayList<Object> mesdatArrayListDown = new ArrayList<>();
			
			for (MboRemote inspsum = inspSet.moveFirst(); inspsum != null; inspsum = inspSet.moveNext()) {
				String insp_design_value = "";
				String insp_limit_value = "";
				if (inspsum.getFloat("INSP_DESIGN_VALUE") > 0) {
					insp_design_value = String.valueOf(inspsum.getFloat("INSP_DESIGN_VALUE"));
				}
				if (inspsum.getFloat("INSP_LIMIT_VALUE") > 0) {
					insp_limit_value = String.valueOf(inspsum.getFloat("INSP_LIMIT_VALUE"));
				}

				
				int dataCnt = 0;

				// A positive VALUE01 entry is shared by data, north, east and up; a positive
				// VALUE02 entry by south, west and down. Each of those groups of lists therefore
				// holds identical entries.
				if (inspsum.getFloat("INSP_MES_VALUE01") > 0) {
					Map<String, Object> row = new HashMap<>();
					// The date label comes from entereddate formatted as yyyy-MM-dd, not from a
					// numbered date slot.
					row.put("INSP_MES_DATE", sdf.format(inspsum.getDate("entereddate")));
					row.put("INSP_MES_VALUE", inspsum.getString("INSP_MES_VALUE01"));
					row.put("insp_design_value", insp_design_value);
					row.put("insp_limit_value", insp_limit_value);
					mesdatArrayList.add(row);
					mesdatArrayListNorth.add(row);
					mesdatArrayListEast.add(row);
					mesdatArrayListUp.add(row);
				}
				if (inspsum.getFloat("INSP_MES_VALUE02") > 0) {
					Map<String, Object> row = new HashMap<>();
					row.put("INSP_MES_DATE", sdf.format(inspsum.getDate("entereddate")));
					row.put("INSP_MES_VALUE", inspsum.getString("INSP_MES_VALUE02"));
					row.put("insp_design_value", insp_design_value);
					row.put("insp_limit_value", insp_limit_value);
					mesdatArrayListSouth.add(row);
					mesdatArrayListWest.add(row);
					mesdatArrayListDown.add(row);
				}

			}
			Payload.put("siteid", siteidForCnt);
			Payload.put("assetnum", assetnumForCnt);
			Payload.put("tl_sequence", tl_sequenceForCnt);
			Payload.put("totalcnt", totalcnt);
			Payload.put("data", mesdatArrayList);
			Payload.put("datasouth", mesdatArrayListSouth);
			Payload.put("datanorth", mesdatArrayListNorth);
			Payload.put("dataeast", mesdatArrayListEast);
			Payload.put("datawest", mesdatArrayListWest);
			Payload.put("dataup", mesdatArrayListUp);
			Payload.put("datadown", mesdatArrayListDown);

			Gson gson = new Gson();
			JsonObject json = gson.toJsonTree(Payload).getAsJsonObject(); 

			myLogger.info(json.toString());
			responseOutPrintWriter.print(json.toString());
			responseOutPrintWriter.flush();
	}
	/**
	 * Left-pads the string with zeros up to digitLength characters.
	 * @param sData
	 * @param digitLength
	 * @return
	 */
		public static String formatDigit(String sData, int digitLength) {

		// Prepends zeros until the length is reached: ("3", 2) gives 03, while 10 and longer
		// strings are returned unchanged. A null sData throws NullPointerException on length().
		while (sData.length() < digitLength) {
			sData = "0" + sData;
		}

		return sData;
	}

}
