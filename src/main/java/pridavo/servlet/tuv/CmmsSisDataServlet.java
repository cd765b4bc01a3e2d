/*
 * Handles a POST that carries dept and year by answering with JSON. doPost checks both parameters
 * and parses the year, then calls findData. findData opens a database connection under the system
 * user's connection key, selects the rows for that owner department whose target start date falls
 * in the given year, and turns each row into a JSON object. doPost wraps the resulting array in a
 * STATUS/MESSAGE/data envelope. Missing parameters, a non-numeric year and query failures all go
 * to setErrorResponse, which writes an ERROR envelope instead. The only shared state is a static
 * date pattern, which is copied before each use.
 */
package pridavo.servlet.tuv;

import com.ibm.json.java.JSONArray;
import com.ibm.json.java.JSONObject;

import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.rmi.RemoteException;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;

import javax.servlet.annotation.WebServlet;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import psdi.mbo.DBShortcut;
import psdi.security.ConnectionKey;
import psdi.security.UserInfo;
import psdi.server.MXServer;
import psdi.util.MXException;
import psdi.util.MXSystemException;

/**
 * Returns the ZZ_CMMS_TUV_SIS_DATA rows of a department and year as JSON.
 */
@WebServlet(
			name = "CmmsSisDataServlet",
			urlPatterns = { "/CmmsSisDataServlet.do" })
public class CmmsSisDataServlet extends HttpServlet {
	private static final long serialVersionUID = 3380220949889498384L;
	public static final String STATUS_SUCCESS = "SUCCESS";
	public static final String STATUS_ERROR = "ERROR";
	// SimpleDateFormat is not thread-safe, and one servlet instance serves concurrent requests, so
	// findData formats with a clone of this shared instance and never with the instance itself.
	private static DateFormat dateFormatter = new SimpleDateFormat("yyyy/MM/dd");

	@Override
	protected void doPost(HttpServletRequest request, HttpServletResponse response) throws IOException {
		response.setContentType("application/json");
		response.setCharacterEncoding("UTF-8");
		String dept = request.getParameter("dept");
		String yearStr = request.getParameter("year");

		try {
			StringBuffer errBuff = new StringBuffer();
			// Both missing parameters are collected into one message before answering, so a
			// request with neither parameter names both labels in a single error title.
			if (dept == null) {
				errBuff.append(" 部門代號(dept) ");
			}
			if (yearStr == null) {
				errBuff.append(" 年份(year) ");
			}
			if (errBuff.length() > 0) {
				errBuff.append("參數錯誤！");
				this.setErrorResponse(response, new Exception(errBuff.toString()));
				return;
			}
			
			// A non-numeric year such as "20x3" throws NumberFormatException here, and the catch
			// below turns it into an ERROR response.
			int year = Integer.parseInt(yearStr);
			JSONArray jsonArr = this.findData(dept, year);
			JSONObject respJson = new JSONObject();
			respJson.put("STATUS", STATUS_SUCCESS);
			respJson.put("MESSAGE", "完成");
			respJson.put("data", jsonArr);

			PrintWriter out = response.getWriter();
			out.print(respJson.toString());
			out.flush();
			out.close();
		} catch (Exception ex) {
			ex.printStackTrace();
			this.setErrorResponse(response, ex);
		}
	}
	
	@SuppressWarnings("unchecked")
	private JSONArray findData(String dept, int year) throws RemoteException, MXException {
		// The query runs under the system user's connection key, not the caller's, and the
		// connection is released in the finally block below.
		MXServer mxServer = MXServer.getMXServer();
		UserInfo userInfo = mxServer.getSystemUserInfo();
		ConnectionKey conKey = userInfo.getConnectionKey();
		DBShortcut dbs = new DBShortcut();
		dbs.connect(conKey);
		JSONArray array = new JSONArray();
		
		try {
			StringBuffer sql = new StringBuffer();
			sql.append("select * from ZZ_CMMS_TUV_SIS_DATA ");
			// escape quotes so the department code stays a literal
			sql.append("where F_OWNERDEPT='" + dept.replace("'", "''") + "' ");
			// YEAR() is applied in SQL, so a year of 2023 matches every TARGSTARTDATE in that
			// calendar year.
			sql.append("and YEAR(TARGSTARTDATE)=" + year);
			ResultSet rs = dbs.executeQuery(sql.toString());
			ResultSetMetaData metadata = rs.getMetaData();

			while (rs.next()) {
				JSONObject obj = new JSONObject();
				// Columns are read by name, and only varchar and datetime types are copied, so
				// columns of any other type are left out of the JSON; a null datetime also leaves
				// its key out instead of writing null.
				for (int i = 1; i <= metadata.getColumnCount(); i++) {
					String colName = metadata.getColumnName(i);
					String type = metadata.getColumnTypeName(i);
					if (type.equalsIgnoreCase("varchar")) {
						obj.put(colName, rs.getString(colName));
					} else if (type.equalsIgnoreCase("datetime")) {
						// getDate keeps only the date part, so a stored 2023-05-17 14:30 becomes
						// "2023/05/17".
						Date date = rs.getDate(colName);
						if (date != null) {
							obj.put(colName, ((DateFormat) dateFormatter.clone()).format(date));
						}
					}
				}
				array.add(obj);
			}

			return array;
		} catch (SQLException e) {
			e.printStackTrace();
			throw new MXSystemException("system", "sql", e); // 查詢失敗不可回報成功
		} finally {
			// This runs on success, on SQLException and on any other exception, so the connection
			// is not held after the method returns.
			dbs.close();
		}
	}

	private void setErrorResponse(HttpServletResponse response, Exception ex) throws IOException {
		response.setContentType("application/json");
		response.setCharacterEncoding("UTF-8");
		StringWriter sw = new StringWriter();
		// The whole stack trace is captured as text and sent in MESSAGE, while TITLE carries only
		// the exception message.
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
