/*
 * Exports inspection routes by opening a popup page. EXPROUTE takes the full where clause of the
 * results list and stores it in the HTTP session under F_QBE. It then opens a modal popup on a JSP
 * whose URL is built from the mxe.http property and the request's server name.
 */
package pridavo.beans.route;

import java.rmi.RemoteException;

import psdi.server.MXServer;
import psdi.util.MXException;
import psdi.util.logging.MXLogger;
import psdi.util.logging.MXLoggerFactory;
import psdi.webclient.system.beans.AppBean;
import psdi.webclient.system.beans.ResultsBean;

/*
 * 巡檢單身TABLE 路徑設定 Program Appbean
 */
public class CustRouteAppBean extends AppBean {

	private MXLogger m_Mylog = MXLoggerFactory.getLogger("maximo.application.Plusgloc");

	public CustRouteAppBean() {
		m_Mylog.error("******* 2018-11-20 CustLocationAppBean Init =>");
	}

	public int EXPROUTE() throws MXException, RemoteException {
		m_Mylog.error("******** 2018-11-27 Enter method EXPROUTE() ********");

		ResultsBean resultsBean = app.getResultsBean();
		// 取得查詢SQL
		String szSQLWhere = resultsBean.getCompleteWhere();

		// Set before openURL, so a request from the opened page in the same session can read the
		// current query.
		clientSession.getRequest().getSession().setAttribute("F_QBE", szSQLWhere);

		// 彈跳視窗
		String options = "width=700,height=450,status=yes,resizable=yes,top=100,left=200,dependent=yes,alwaysRaised=no,modal=yes";

		String hostname = clientSession.getRequest().getServerName();

		String http = MXServer.getMXServer().getProperty("mxe.http");
		String url = http + "://" + hostname + "/maximo/webclient/utility/ExpRouteTmp.jsp";

		clientSession.getCurrentApp().openURL(url, true, null, options);
		m_Mylog.error("******** 2018-11-27 Leave method EXPROUTE() ********");
		return 1;
	}
}
