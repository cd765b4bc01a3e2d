/*
 * Exports the hazard application's current result list to an xlsx workbook. EXPHAZARD reads the
 * results bean's full where clause, Unicode-escapes and encodes it, and stores it in the HTTP
 * session under "searchStr". It then opens a modal popup on ExportMboExcel.do, naming
 * HazardMboExcel as the mapping class and carrying the UI session parameter so the export runs
 * against the same session.
 */
package pridavo.beans.safety;

import common.util.StringUtil;

import java.rmi.RemoteException;

import psdi.plusg.webclient.beans.safety.PlusGHazardAppBean;
import psdi.util.MXException;
import psdi.util.logging.MXLogger;
import psdi.util.logging.MXLoggerFactory;
import psdi.webclient.system.beans.ResultsBean;

public class CustHazardAppBean extends PlusGHazardAppBean {
    private MXLogger mxlog = MXLoggerFactory.getLogger("maximo.application.plusghaz");

    public CustHazardAppBean() {
    }

    
	public int EXPHAZARD() throws RemoteException, MXException
    {
		mxlog.debug("******** method EXPHAZARD() Entry ********");
   	    ResultsBean resultsBean = app.getResultsBean();
   		//取得mbo查询条件
   	    String qbeStr = resultsBean.getCompleteWhere();
   	    // The where clause is Unicode-escaped and then encoded so it can travel as one value in
   	    // the session.
   	    String searchStr = StringUtil.string2Unicode(qbeStr);
   	    searchStr = StringUtil.encode(searchStr);
		 
        StringBuffer url = new StringBuffer();
	    // The context path prefix keeps the URL valid when the web app is not deployed at the
	    // server root.
	    url.append(clientSession.getRequest().getContextPath());

	    //导出xlsx
    	url.append("/ExportMboExcel.do?xlsx=true");  	    
          
        //查询条件
        clientSession.getHttpSession().setAttribute("searchStr", searchStr); // 查詢條件放 session，不經網址
        
        //excel mapping处理类
        url.append("&excelcls=HazardMboExcel");

        //sessionid
        url.append("&" +clientSession.getUISessionUrlParameter());

        //显示window
    	String options = "width=700,height=450,status=yes,resizable=yes,top=100,left=200,dependent=yes,alwaysRaised=no,modal=yes";
        clientSession.getCurrentApp().openURL(url.toString(), true, null, options);   

		mxlog.debug("******** method EXPHAZARD() Exit ********");
        // Returning 1 tells the framework the event was handled.
        return 1;
    }

}
