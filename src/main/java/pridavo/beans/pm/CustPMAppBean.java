/*
 * Adds two behaviours to the PM application bean: a pre-save check and an export page launch. SAVE
 * runs only when JPNUM is set; it then requires ZZ_CLASS and matches ROUTE against it, and throws
 * an application error before the parent save can run. EXPPM reads the result set's full where
 * clause and stores it in the HTTP session under F_QBE. It also passes an encoded copy to a JSP
 * opened in a modal window, logging through the logger the constructor creates.
 */
package pridavo.beans.pm;

import cpc.app.util.StringUtil;

import java.rmi.RemoteException;

import psdi.mbo.MboRemote;
import psdi.server.MXServer;
import psdi.util.MXApplicationException;
import psdi.util.MXException;
import psdi.util.logging.MXLogger;
import psdi.util.logging.MXLoggerFactory;
import psdi.webclient.beans.pm.PMAppBean;
import psdi.webclient.system.beans.ResultsBean;

public class CustPMAppBean extends PMAppBean
{

	private String APPLOGGER= "maximo.application.PLUSGPM";
    private MXLogger m_Mylog;

	/**
	 * 有「工作計劃」時，須搭配「INSP結構」設定；否則跳訊息。
	 */
	@Override
	public int SAVE() throws MXException, RemoteException
	{
		System.out.println("### CustPMAppBean.SAVE() ");
		
		MboRemote mbo = getMbo();
		if( !mbo.isNull("JPNUM") )
		{
			String zzClass = mbo.getString("ZZ_CLASS");
			String route = mbo.getString("ROUTE");
			// INSP結構是否設定
			if (StringUtil.isEmpty(zzClass)) 
			{			
				String params[] = { "有「工作計劃」時，須搭配「INSP結構」設定。" };
				throw new MXApplicationException("CustomMsg", "CustomErrorWithParam", params);
			}
			else
			{
				// CASE1 and CASE3 both demand a ROUTE; any other non-empty ZZ_CLASS value passes
				// with no ROUTE check at all.
				if ("CASE1".equals(zzClass) && StringUtil.isEmpty(route)) {
					String params[] = { "「INSP結構」為CASE1時，必須設定設備群組！" };
					throw new MXApplicationException("CustomMsg", "CustomErrorWithParam", params);
				}

				// CASE2 is the reverse rule: ROUTE must be empty.
				if ("CASE2".equals(zzClass) && !StringUtil.isEmpty(route)) {
					String params[] = { "「INSP結構」為CASE2時，必須為單一設備，設備群組須為空白！" };
					throw new MXApplicationException("CustomMsg", "CustomErrorWithParam", params);
				}

				if ("CASE3".equals(zzClass) && StringUtil.isEmpty(route)) {
					String params[] = { "「INSP結構」為CASE3時，必須設定設備群組！" };
					throw new MXApplicationException("CustomMsg", "CustomErrorWithParam", params);
				}
			}
		}
			
		// Reached only when JPNUM is null or every check above passed, so invalid records never
		// reach the parent save.
		return super.SAVE();
	}
	
	
	public CustPMAppBean() 
    {
		APPLOGGER= "maximo.application.PLUSGPM";
        m_Mylog = MXLoggerFactory.getLogger(APPLOGGER);
        m_Mylog.error("******* 2018-12-04 CustPMAppBean Init =>");
    }


	/**
	 * Stores the current result-set where clause in the session and opens the PM export page.
	 */
	public int EXPPM() throws MXException, RemoteException
    {
    	m_Mylog.error("******** 2018-12-04 Enter method EXPPM() ********");
    	ResultsBean resultsBean = app.getResultsBean();
    	String szSQLWhere = resultsBean.getCompleteWhere();
    	
    	// The clause is kept in the session so the export page, served from the same session, can
    	// read it whole.
    	clientSession.getRequest().getSession().setAttribute("F_QBE", szSQLWhere);
    	
    	String options = "width=700,height=450,status=yes,resizable=yes,top=100,left=200,dependent=yes,alwaysRaised=no,modal=yes";
    	String szHostName = MXServer.getMXServer().getProperty("mxe.hostname");
    	String szHTTP =  MXServer.getMXServer().getProperty("mxe.http");
    	szHTTP = "http";
    	
    	// 由 Request 取得Server名稱
    	szHostName = clientSession.getRequest().getServerName();
    	// The where clause goes through both StringUtil conversions before being appended as the
    	// searchStr query parameter.
    	String szQuery = StringUtil.string2Unicode(szSQLWhere);
    	szQuery = StringUtil.encode(szQuery);
    	String szExpPMURL = szHTTP+"://"+szHostName+"/maximo/webclient/utility/ExpPMTmp.jsp?searchStr="+szQuery;
    	clientSession.getCurrentApp().openURL(szExpPMURL, true, null, options);
    	
    	m_Mylog.error("******** 2018-12-04 Leave method EXPPM() ********");
    	return 1;
    }	
	
	
}
