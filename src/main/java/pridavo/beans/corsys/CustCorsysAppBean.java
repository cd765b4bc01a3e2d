/*
 * Starts an Excel export of the records the list view currently matches. The complete where clause
 * is put in the HTTP session, and a modal popup is opened on the export action, with the export
 * class name and the UI session parameter in its query string.
 */
package pridavo.beans.corsys;

import common.util.StringUtil;

import java.rmi.RemoteException;

import psdi.util.MXException;
import psdi.util.logging.MXLogger;
import psdi.util.logging.MXLoggerFactory;
import psdi.webclient.system.beans.AppBean;
import psdi.webclient.system.beans.ResultsBean;

public class CustCorsysAppBean extends AppBean {
	/**
	 * Entry and exit of the export action are logged at debug level under this
	 * application-specific logger category.
	 */
	private MXLogger mxlog = MXLoggerFactory.getLogger("maximo.application.ZZ_CORRODE_SYSTEM");
	
	/**
	 * Returns 1 after opening the window. The export request has to read searchStr from the same
	 * HTTP session, so a second export in that session replaces the earlier query.
	 */
	public int EXCORSYS() throws RemoteException, MXException {
		mxlog.debug("******** method EXCORSYS() Entry ********");
		ResultsBean resultsBean = app.getResultsBean();
		String qbeStr = resultsBean.getCompleteWhere();
		// The query is turned into Unicode escapes and then encoded so quotes and non-ASCII text
		// survive as one value in the session.
		String searchStr = StringUtil.string2Unicode(qbeStr);
		searchStr = StringUtil.encode(searchStr);
		StringBuffer url = new StringBuffer();
		url.append(clientSession.getRequest().getContextPath());
		url.append("/ExportMboExcel.do?xlsx=true");
		clientSession.getHttpSession().setAttribute("searchStr", searchStr); // 查詢條件放 session，不經網址
		url.append("&excelcls=CorSysMboExcel");
		// The UI session parameter ties the popup's request to the current client session.
		url.append("&" + clientSession.getUISessionUrlParameter());
		String options = "width=700,height=450,status=yes,resizable=yes,top=100,left=200,dependent=yes,alwaysRaised=no,modal=yes";
		clientSession.getCurrentApp().openURL(url.toString(), true, null, options);
		mxlog.debug("******** method EXCORSYS() Exit ********");
		return 1;
	}
}
