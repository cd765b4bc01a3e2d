/*
 * Exports the records matching the current list query to an Excel workbook. The query's where
 * clause is encoded and stored in the HTTP session, and an export URL naming the CorRodeMboExcel
 * class is opened in a modal window.
 */
package pridavo.beans.corrode;

import common.util.StringUtil;

import java.rmi.RemoteException;

import psdi.util.MXException;
import psdi.util.logging.MXLogger;
import psdi.util.logging.MXLoggerFactory;
import psdi.webclient.system.beans.AppBean;
import psdi.webclient.system.beans.ResultsBean;

public class CustCorRodeAppBean extends AppBean {

	private MXLogger mxlog = MXLoggerFactory
			.getLogger("maximo.application.ZZ_CORRODE_SYSTEM");



	/**
	 * 匯出
	 */
	public int EXCORRODE() throws RemoteException, MXException {
		mxlog.debug("******** method EXCORRODE() Entry ********");
		ResultsBean resultsBean = app.getResultsBean();
		String qbeStr = resultsBean.getCompleteWhere();

		// 編碼
		String searchStr = StringUtil.string2Unicode(qbeStr);
		searchStr = StringUtil.encode(searchStr);

		StringBuffer url = new StringBuffer();

		url.append(clientSession.getRequest().getContextPath());
		url.append("/ExportMboExcel.do?xlsx=true");
		clientSession.getHttpSession().setAttribute("searchStr", searchStr); // 查詢條件放 session，不經網址
		url.append("&excelcls=CorRodeMboExcel");
		// The UI session parameter is appended so the export request is tied to the user's current
		// Maximo session.
		url.append("&" + clientSession.getUISessionUrlParameter());
		String options = "width=700,height=450,status=yes,resizable=yes,top=100,left=200,dependent=yes,alwaysRaised=no,modal=yes";
		this.clientSession.getCurrentApp().openURL(url.toString(), true, null,
				options);
		mxlog.debug("******** method EXCORRODE() Exit ********");
		return 1;
	}



}
