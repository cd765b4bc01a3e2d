/*
 * Runs the PSM audit record screen. On save, it recomputes each audit content row's CURT_STATUS
 * from the row's suggestion type and its responses. A toggle action switches the content table
 * between all rows and only rows that are not closed. The toggle flips the session attribute
 * PSM_NOT_FINISH_DETAIL. The content data bean reads that attribute on initialize, and the results
 * bean sets it before a record opens, so all three use the same filter.
 */
package pridavo.beans.psm;

import common.util.StringUtil;

import java.rmi.RemoteException;

import psdi.mbo.MboRemote;
import psdi.mbo.MboSetRemote;
import psdi.util.MXException;
import psdi.webclient.system.beans.AppBean;
import psdi.webclient.system.beans.DataBean;
import psdi.webclient.system.controller.ControlInstance;
import psdi.webclient.system.session.WebClientSession;

public class ZzPsmAuditAppBean extends AppBean {
	
	@Override
	@SuppressWarnings("deprecation")
	public int SAVE() throws MXException, RemoteException {

		super.SAVE();
		
		MboRemote mbo = getMbo();
		if(mbo != null){
			//查核內容更新查核結案
			MboSetRemote contMboSet = mbo.getMboSet("ZZ_PSM_AUDIT_CONTENT");
			for( int i=0; i<contMboSet.count(); i++ ){
				MboRemote contMbo = contMboSet.getMbo(i);
				// Each row is first set to the in-progress value, so a row with an open response
				// loses any closed status it had before.
				contMbo.setValue("CURT_STATUS", "執行中");
				
				//查核內容為優良，查核結案
				String suggType = contMbo.getString("SUGG_TYPE");
				if (suggType!=null && "優良".equals(suggType)){
					contMbo.setValue("CURT_STATUS", "已結案");
				}else{
					//人員回覆須全部已結案
					MboSetRemote respMboSet = contMbo.getMboSet("ZZ_PSM_AUDIT_RESPONSE");
					respMboSet.setOrderBy("RES_NUM desc");
					respMboSet.reset();
					// A row with no responses keeps the in-progress value. For example, responses
					// closed then open break at the open one and the row stays in progress, while
					// all closed sets the row to closed.
					if( !respMboSet.isEmpty() ){
						boolean isCompleted = true;
						for(int k=0; k<respMboSet.count(); k++){
							MboRemote respMbo = respMboSet.getMbo(k);
							String tempStatus =  respMbo.getString("STATUS");
							// A null or empty response status counts as open.
							if ( StringUtil.isEmpty(tempStatus) || !"已結案".equals(tempStatus)){
								isCompleted = false;
								break;
							}
						}
						//更新查核內容結案狀態
						if(isCompleted)	contMbo.setValue("CURT_STATUS", "已結案");
					}
				}
			}
		}
		// This second save stores the CURT_STATUS values set in the loop.
		return super.SAVE();
	}
	
	
	public int TOGGLE_UNFINISHED() throws MXException, RemoteException{
		WebClientSession session = this.app.getWebClientSession();
		Object param = session.getAttribute("PSM_NOT_FINISH_DETAIL");
	    DataBean dataBean = this.app.getDataBean("AUDIT_CONTENT_TABLE");
	    MboSetRemote mboSet = dataBean.getMboSet();
	    ControlInstance ci = this.clientSession.getControlInstance("AUDIT_CONTENT_TABLE");
	    // A null flag means the full list is showing, so this branch turns on the unfinished
	    // filter. The next call clears the flag and restores 1=1.
	    if ( param == null ) {
	      session.setAttribute("PSM_NOT_FINISH_DETAIL", true);

	      mboSet.setWhere("(CURT_STATUS is null or CURT_STATUS != '已結案')");
	      mboSet.setOrderBy("ORDERBY_MARK, PRE_COMP_DATE");
	      mboSet.reset();
	      ci.setProperty("label", "查核內容 <span style='color:red'>(未結案)</span>");
	    }else{
	      session.setAttribute("PSM_NOT_FINISH_DETAIL", null);
	      
	      mboSet.setWhere("1=1");
	      mboSet.setOrderBy("ORDERBY_MARK, PRE_COMP_DATE");
	      mboSet.reset();
	      ci.setProperty("label", "查核內容 <span style='color:grey'>(全)</span>");
	    }
	    // Events go to both this bean and the table bean so the relabelled table redraws with the
	    // reset set.
	    this.fireStructureChangedEvent();
	    this.fireDataChangedEvent();
	    
	    dataBean.fireStructureChangedEvent();
	    dataBean.fireDataChangedEvent();
	    return 1;
	  }
}
