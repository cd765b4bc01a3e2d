/*
 * Opens an NDT trend page for the work-order row that was clicked, as a modal browser window. The
 * clicked row's SITEID, ASSETNUM and zz_cmlnum go into the query string of a JSP URL. The host in
 * that URL is read from the mxe.hostname server property.
 */
package pridavo.beans.workorder;

import java.rmi.RemoteException;

import psdi.mbo.MboRemote;
import psdi.server.MXServer;
import psdi.util.MXException;
import psdi.util.logging.MXLogger;
import psdi.util.logging.MXLoggerFactory;
import psdi.webclient.system.beans.DataBean;
import psdi.webclient.system.controller.WebClientEvent;

public class CustWOInspDataBean extends DataBean {
	
	MXLogger m_Mylog = MXLoggerFactory.getLogger("maximo.application.PlusGWO"); // log4j 設定
	private String title = "[CustWOInspDataBean] ";

	public int msgRet = -1;

	/***
	 * 點選 【NDT歷次趨勢】
	 */
	public int showAssetNDTTrend() throws RemoteException, MXException {

		m_Mylog.info(title + "showAssetNDTTrend");
		m_Mylog.info(title + "showAssetNDTTrend  start!!!");		
		// The row index comes from the current client event, so this only works when it is called
		// from a row-level action; getMbo(row) then picks that row in this bean's set.
		WebClientEvent event = clientSession.getCurrentEvent();
		int row = getRowIndexFromEvent(event);
		
		MboRemote curInspFieldrstMbo = getMbo(row);
		m_Mylog.info(title + "showAssetNDTTrend  curSrMbo==>" + curInspFieldrstMbo);
		m_Mylog.info(title + "showAssetNDTTrend  NOW asset SITEID==>" + curInspFieldrstMbo.getString("SITEID"));
		m_Mylog.info(title + "showAssetNDTTrend  NOW asset ASSETNUM==>" + curInspFieldrstMbo.getString("ASSETNUM"));
		m_Mylog.info(title + "showAssetNDTTrend  NOW curInspFieldrstMbo TL_SEQUENCE==>" + curInspFieldrstMbo.getString("zz_cmlnum"));

		
	    String url = "";		
		String hostname = MXServer.getMXServer().getProperty("mxe.hostname");
		m_Mylog.debug(title + "showAssetNDTTrend hostname "+ hostname);
		
		String searchStr = "";
	    // The three values are concatenated as they are read, giving
	    // siteid=…&assetnum=…&sequenceid=… with sequenceid taken from zz_cmlnum.
	    searchStr = ("siteid=" + curInspFieldrstMbo.getString("SITEID") + "&assetnum=" + curInspFieldrstMbo.getString("ASSETNUM") + 
	    		"&sequenceid=" + curInspFieldrstMbo.getString("zz_cmlnum"));
				
		// The URL is always http on the configured host under the /maximo web context.
		url = "http://" + hostname + "/maximo/webclient/utility/AssetNDTTrend.jsp?" + searchStr;			  	
		m_Mylog.info(title + "showAssetNDTTrend "+"這是 " + "searchStr: " + searchStr);
		m_Mylog.info(title + "showAssetNDTTrend "+"這是 " + "url: " + url);
	    
		String options = "width=1200,height=800,status=yes,resizable=yes,top=100,left=200,dependent=yes,alwaysRaised=no,modal=yes";    
		// The second argument asks for a new window, and options gives its size, position and
		// modality.
		this.clientSession.getCurrentApp().openURL(url, true, null, options);
	
		// Returns 1 whether or not the window actually opens.
		return 1;
	}

}
