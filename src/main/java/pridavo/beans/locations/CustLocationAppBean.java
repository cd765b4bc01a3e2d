/*
 * Adds toolbar actions to the location application: two bulk-create asset records for locations
 * that have none, four open export pages in a popup window, and a structure-change hook reloads
 * the drawing table. The asset actions and three of the exports start from the results bean's
 * complete where clause, so they act on the user's current list query; EXPPID uses the current
 * record instead. Asset creation reads LOCATIONS as the system user, counts the matches and asks
 * for confirmation. It then adds up to BATCH_MAX_UPDATE_NUM assets to one empty ASSET set and
 * saves them once.
 */
package pridavo.beans.locations;

import common.util.StringUtil;

import pridavo.beans.util.UiWebUtil;

import java.rmi.RemoteException;

import psdi.mbo.MboRemote;
import psdi.mbo.MboSetRemote;
import psdi.plusg.webclient.beans.location.PlusGLocationAppBean;
import psdi.server.MXServer;
import psdi.util.MXApplicationException;
import psdi.util.MXException;
import psdi.util.logging.MXLogger;
import psdi.util.logging.MXLoggerFactory;
import psdi.webclient.system.beans.DataBean;
import psdi.webclient.system.beans.ResultsBean;

public class CustLocationAppBean extends PlusGLocationAppBean {

	private final String APPLOGGER = "maximo.application.plusgloc";
	private MXLogger m_Mylog = MXLoggerFactory.getLogger(APPLOGGER);
	
	/**
	 * A run stops after this many assets. The remaining locations still have no asset, so they
	 * match again on the next run.
	 */
	private int BATCH_MAX_UPDATE_NUM = 500;//每次背景處理執行次數，批次update最大數
	/**
	 * Example: location P-101 gives asset number P-101(1).
	 */
	private String ASSET_POSTFIX = "(1)";//新增的Asset的Assetnum後方要加的字尾
	
	//從LOCATIONS 批次產生 ASSET
	public void ZZ_GEN_ASSET() throws RemoteException, MXException {
		
        ResultsBean resultsBean =  app.getResultsBean();
	    String qbeStr = resultsBean.getCompleteWhere();
	    
	    //zz.locations.utility.classifications 為以逗號分隔的分類代碼
	    String classProperty = MXServer.getMXServer().getProperty("zz.locations.utility.classifications");
	    
	    String classIdSQL = null;
	    if( !StringUtil.isEmpty(classProperty) ){
	    	// Turns the comma list into an SQL IN list: "A,B" gives 'A','B'. Spaces around commas
	    	// are not trimmed. An unset or empty property leaves null, and the UTILITY clause is
	    	// then left out.
	    	classIdSQL = "'"+ classProperty.replace(",", "','") + "'";
	    }
	    
	    System.out.println("### Locations自動產出Asset qbeStr = "+qbeStr);
	    
	    StringBuffer sqlCondition = new StringBuffer(qbeStr);
	    // The type conditions are wrapped in one parenthesised group so that their ORs cannot
	    // widen the user's own where clause.
	    sqlCondition.append(" and ( ");
	    
		//公用系統 (UTILITY)，依設定的分類
		if( classIdSQL !=null ){
		    	// The trailing "or" is safe because the PRODUCTION clause is always appended after
		    	// it.
		    	sqlCondition.append(" (type='UTILITY' and CLASSSTRUCTUREID in (select CLASSSTRUCTUREID from CLASSSTRUCTURE where classificationid in ("+classIdSQL+"))) or ");
		}
		//產線
		sqlCondition.append("   (type='PRODUCTION' and CLASSSTRUCTUREID is not null) or  ");
		//管線
    	sqlCondition.append("   (type='PIPE' and CLASSSTRUCTUREID=(select CLASSSTRUCTUREID from CLASSSTRUCTURE where classificationid ='PIFH'))  ");
    	
    	sqlCondition.append(") ");
    	// Locations already named by any asset are excluded, so later runs skip locations done
    	// earlier and do not create a second asset for them.
    	sqlCondition.append(" and location not in ( select distinct location from asset where location !=''  ) ");
    	
    	//取得Locations MboSet
	    MXServer mxServer = MXServer.getMXServer();						
	    MboSetRemote locMboSet = mxServer.getMboSet("LOCATIONS", mxServer.getSystemUserInfo());
	    		
	    locMboSet.setWhere(sqlCondition.toString());
	    System.out.println("### sqlCondition = "+sqlCondition);
	    // The reset makes the new where clause take effect before count and iteration.
	    locMboSet.reset();
	    
	    // Used only for the prompt. It counts every match, including any beyond the batch cap.
	    int locNum = locMboSet.count();
	    
	    System.out.println("### locNum = "+locNum);
	    
	    //提示訊息
	    String msg = "共有 "+ locNum +"筆 無對應設備的設備位置，是否要開始自動產出設備？\r\n"+
	                 "(背景執行一次最多"+BATCH_MAX_UPDATE_NUM+"筆)\r\n"
	                ;    
  
	    boolean isClick = UiWebUtil.confirm( msg , getMboSet().getUserInfo() );
        
	    // Nothing is created unless the confirmation returns true.
	    if ( isClick ) {

		   if( !locMboSet.isEmpty() ){
			    
			   	int ai = 0;
			   	
			   	//準備mbo 
			   	MboSetRemote assetMboSet = mxServer.getMboSet("ASSET", mxServer.getSystemUserInfo());
			   	// The always-false filter gives an empty set, so save writes only the records
			   	// added below.
			   	assetMboSet.setWhere("1=2"); 
			   	assetMboSet.reset();
			   	
			    MboRemote locMbo = locMboSet.moveFirst();
			    while( locMbo !=null ) {
			    	
			    	// Example: with 1200 matching locations, only the first 500 get assets in this
			    	// run.
			    	if( ai>= BATCH_MAX_UPDATE_NUM ) break;			    	
			    	
			    	System.out.println("### Update : "+ (ai+1)  +" > gen Asset = "+locMbo.getString("location") + ASSET_POSTFIX
			    			);

			    	//產生一個 asset
			    	MboRemote assetMbo =  assetMboSet.add();
			    	assetMbo.setValue("ASSETNUM", locMbo.getString("LOCATION") + ASSET_POSTFIX );
			    	assetMbo.setValue("ORGID", locMbo.getString("ORGID"),11L);
			    	assetMbo.setValue("SITEID", locMbo.getString("SITEID"),11L);
			    	
			    	// The type is always PRODUCTION, whatever the location's own type is.
			    	assetMbo.setValue("ASSETTYPE", "PRODUCTION" );
			    	assetMbo.setValue("LOCATION", locMbo.getString("LOCATION"),11L);
			    	assetMbo.setValue("DESCRIPTION", locMbo.getString("DESCRIPTION"));
			    	
			    	assetMbo.setValue("CLASSSTRUCTUREID", locMbo.getString("CLASSSTRUCTUREID"));
			    	
			    	locMbo = locMboSet.moveNext();
			    	ai++;
			    }
			    
			    // One save at the end writes all the new assets together.
			    assetMboSet.save();
			    
			    System.out.println("### save gen assets ");
		   }	    
	      
	     //結束標記
         for( int i=0;i<10;i++ ) System.out.println("############################### ===== DONE ");
         
  	    }//isClick true
	}
	
	//產生管線的Asset
	public void ZZ_GEN_ASSET_2() throws RemoteException, MXException {
		
        ResultsBean resultsBean =  app.getResultsBean();
	    String qbeStr = resultsBean.getCompleteWhere();
	    
	    System.out.println("### Locations自動產出Asset qbeStr = "+qbeStr);
	    
	    StringBuffer sqlCondition = new StringBuffer(qbeStr);
	    // Same flow as ZZ_GEN_ASSET, but limited to PIPE locations with no classification filter.
	    sqlCondition.append(" and type='PIPE' ");
    	sqlCondition.append(" and location not in ( select distinct location from asset where location !=''  ) ");
    	
    	//取得Locations MboSet
	    MXServer mxServer = MXServer.getMXServer();						
	    MboSetRemote locMboSet = mxServer.getMboSet("LOCATIONS", mxServer.getSystemUserInfo());
	    		
	    locMboSet.setWhere(sqlCondition.toString());
	    System.out.println("### sqlCondition = "+sqlCondition);
	    locMboSet.reset();
	    
	    int locNum = locMboSet.count();
	    
	    System.out.println("### locNum = "+locNum);
	    
	    
	    
	    // More than 200 matches throws before the prompt, so in practice the batch cap in the loop
	    // below does not limit this action.
	    if(locNum > 200) {
	   	 Object [] param = {"為避免產出非必要的「管線」設備(ASSET)，故限制管線部份，最多只能產出200筆ASSET！"};
         throw new psdi.util.MXApplicationException("CustomMsg", "CustomErrorWithParam", param);
	    
	    }
	    //提示訊息
	    String msg = "共有 "+ locNum +"筆 無對應設備的「管線」，是否要開始自動產出設備？\r\n";
	  
  
	    boolean isClick = UiWebUtil.confirm( msg , getMboSet().getUserInfo() );
        
	    if ( isClick ) {

		   if( !locMboSet.isEmpty() ){
			    
			   	int ai = 0;
			   	
			   	//準備mbo 
			   	MboSetRemote assetMboSet = mxServer.getMboSet("ASSET", mxServer.getSystemUserInfo());
			   	assetMboSet.setWhere("1=2"); 
			   	assetMboSet.reset();
			   	
			    MboRemote locMbo = locMboSet.moveFirst();
			    while( locMbo !=null ) {
			    	
			    	if( ai>= BATCH_MAX_UPDATE_NUM ) break;			    	
			    	
			    	System.out.println("### Update : "+ (ai+1)  +" > gen Asset = "+locMbo.getString("location") + ASSET_POSTFIX
			    			);

			    	//產生一個 asset
			    	MboRemote assetMbo =  assetMboSet.add();
			    	assetMbo.setValue("ASSETNUM", locMbo.getString("LOCATION") + ASSET_POSTFIX );
			    	assetMbo.setValue("ORGID", locMbo.getString("ORGID"),11L);
			    	assetMbo.setValue("SITEID", locMbo.getString("SITEID"),11L);
			    	
			    	assetMbo.setValue("ASSETTYPE", "PRODUCTION" );
			    	assetMbo.setValue("LOCATION", locMbo.getString("LOCATION"),11L);
			    	assetMbo.setValue("DESCRIPTION", locMbo.getString("DESCRIPTION"));
			    	
			    	assetMbo.setValue("CLASSSTRUCTUREID", locMbo.getString("CLASSSTRUCTUREID"));
			    	
			    	locMbo = locMboSet.moveNext();
			    	ai++;
			    }
			    
			    assetMboSet.save();
			    
			    System.out.println("### save gen assets ");
		   }	    
	      
	     //結束標記
         for( int i=0;i<10;i++ ) System.out.println("############################### ===== DONE ");
         
  	    }//isClick true
	}
	
	@Override
	public void structureChangedEvent (DataBean datab) {
		super.structureChangedEvent(datab);
		
		try {
			CPCDrawingBean drawingBean = (CPCDrawingBean)app.getDataBean("CPCDrawing_TableDS");
			if (drawingBean != null) {
				drawingBean.loadCPCDrawingTable();
			}
			
		} catch (RemoteException e) {
			e.printStackTrace();
		} catch (MXException e) {
			e.printStackTrace();
		}
		
	}
	
	//產出目前查詢條件下之設備位置資料
	public int EXPLOC() throws RemoteException, MXException {
		m_Mylog.error("******** Enter method EXPLOC() ********");
		
	    ResultsBean resultsBean =  app.getResultsBean();
	    String qbeStr = resultsBean.getCompleteWhere(); //目前查詢條件
	    // The raw query is also kept in the HTTP session under F_QBE, next to the encoded copy
	    // passed in the URL.
	    clientSession.getRequest().getSession().setAttribute("F_QBE", qbeStr);	    
	    
	    
	    String options = "width=700,height=450,status=yes,resizable=yes,top=100,left=200,dependent=yes,alwaysRaised=no,modal=yes";
	    String hostname = MXServer.getMXServer().getProperty("mxe.hostname");
	    m_Mylog.error("*********** MXServer.getMXServer().getProperty(\"mxe.hostname\"); => "+hostname);
	    String http = MXServer.getMXServer().getProperty("mxe.http");
	    /* 以目前請求的伺服器名稱取代 mxe.hostname */
	    hostname= clientSession.getRequest().getServerName();
	    m_Mylog.error("*********** clientSession.getRequest().getServerName() => "+hostname);
	    
	    
	    // The query goes through string2Unicode and then encode before it becomes the searchStr
	    // URL parameter.
	    String searchStr = StringUtil.string2Unicode(qbeStr);		
		searchStr = StringUtil.encode(searchStr);
		
		// The scheme comes from the mxe.http property and the context path is the fixed /maximo,
		// unlike EXPQRDOC and EXPPID, which use the request's context path.
		String url = http + "://" + hostname + "/maximo/webclient/utility/ExpLocTmp.jsp?searchStr="+searchStr;
	    
	    clientSession.getCurrentApp().openURL(url, true,  null, options);
	    m_Mylog.error("******** Leave method EXPLOC() ********");

	    // Returns 1 whenever no exception is thrown.
	    return 1;
	}
	
	//產出目前查詢條件下之設備位置基本資料
		public int EXPLOCBASIC() throws RemoteException, MXException {
			// Same steps as EXPLOC but logs at debug level and opens the basic-data export page.
			m_Mylog.debug("******** Enter method EXPLOCBASIC() ********");
			
		    ResultsBean resultsBean =  app.getResultsBean();
		    String qbeStr = resultsBean.getCompleteWhere(); //目前查詢條件
		    clientSession.getRequest().getSession().setAttribute("F_QBE", qbeStr);
		    
		    
		    String options = "width=700,height=450,status=yes,resizable=yes,top=100,left=200,dependent=yes,alwaysRaised=no,modal=yes";
		    String hostname = MXServer.getMXServer().getProperty("mxe.hostname");
		    m_Mylog.debug("*********** MXServer.getMXServer().getProperty(\"mxe.hostname\"); => "+hostname);
		    String http = MXServer.getMXServer().getProperty("mxe.http");
		    /* 以目前請求的伺服器名稱取代 mxe.hostname */
		    hostname= clientSession.getRequest().getServerName();
		    m_Mylog.debug("*********** clientSession.getRequest().getServerName() => "+hostname);
		    
		    
		    String searchStr = StringUtil.string2Unicode(qbeStr);		
			searchStr = StringUtil.encode(searchStr);
			
			String url = http + "://" + hostname + "/maximo/webclient/utility/ExpLocBasicTmp.jsp?searchStr="+searchStr;
		    
		    clientSession.getCurrentApp().openURL(url, true,  null, options);
		    m_Mylog.debug("******** Leave method EXPLOCBASIC() ********");

		    return 1;
		}
	
		//產出QR CODE文件
		public int EXPQRDOC() throws RemoteException, MXException {
		    ResultsBean resultsBean =  app.getResultsBean();
		    String qbeStr = resultsBean.getCompleteWhere(); //目前查詢條件
		    
		    String searchStr = StringUtil.string2Unicode(qbeStr);		
			searchStr = StringUtil.encode(searchStr);
			
			
			StringBuffer url = new StringBuffer();
			
			// The URL is relative to the request's context path and carries the UI session
			// parameter. The encoded search travels in the HTTP session attribute searchStr, not
			// in the URL.
			url.append(clientSession.getRequest().getContextPath());
			url.append("/ExportLocQR.do?");
			url.append("&"+clientSession.getUISessionUrlParameter());
			
			clientSession.getHttpSession().setAttribute("searchStr", searchStr);
			
			String options = "width=700,height=450,status=yes,resizable=yes,top=100,left=200,dependent=yes,alwaysRaised=no,modal=yes";
			clientSession.getCurrentApp().openURL(url.toString(), true,  null, options);
			
			return 1;
		}
	
	//產出-[P&ID圖件索引]
	public int EXPPID() throws RemoteException, MXException {
		// Uses the current record's LOCATION, not the list query. The condition selects P&ID rows
		// whose PID_DEPT equals that location, and only while the location exists in LOCATIONS.
		String DEPT = getString("LOCATION");
		String searchStr = StringUtil.string2Unicode("PID_DEPT in (select LOCATION from LOCATIONS L where L.LOCATION = '" + escapeSql(DEPT) + "')");
		searchStr = StringUtil.encode(searchStr);
		
		StringBuffer url = new StringBuffer();
		url.append(clientSession.getRequest().getContextPath());
		// Requests xlsx output and names PIDimportMboExcel as the export class. The condition is
		// stored in the session, as in EXPQRDOC.
		url.append("/ExportMboExcel.do?xlsx=true");
		clientSession.getHttpSession().setAttribute("searchStr", searchStr); // 查詢條件放 session，不經網址
		url.append("&excelcls=PIDimportMboExcel");
		
		url.append("&"+clientSession.getUISessionUrlParameter());
		
		
		String options = "width=700,height=450,status=yes,resizable=yes,top=100,left=200,dependent=yes,alwaysRaised=no,modal=yes";
		clientSession.getCurrentApp().openURL(url.toString(), true,  null, options);
		
		return 1;
	}
	
	// 將單引號重複，避免字串跳出SQL字串常值
	private static String escapeSql(String value) {
		// Example: A'B becomes A''B. Null stays null.
		return value == null ? null : value.replace("'", "''");
	}
}
