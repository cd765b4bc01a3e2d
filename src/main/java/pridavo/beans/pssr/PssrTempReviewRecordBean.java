/*
 * After standard initialization, walks the main record's review records and sets field flags 263
 * on IS_SELECTED for each row whose IMPROVE_TYPE is 1. Other rows are left unchanged, and nothing
 * happens when the set is empty.
 */
package pridavo.beans.pssr;

import java.rmi.RemoteException;

import psdi.mbo.MboRemote;
import psdi.mbo.MboSetRemote;
import psdi.util.MXException;
import psdi.webclient.system.beans.DataBean;

/**
 * 
 * 審查Log 清單 Bean
 * 
 */
public class PssrTempReviewRecordBean extends DataBean
{	
	@Override
    protected void initialize() throws MXException, RemoteException
    {
        super.initialize();
        
        // 主檔
        MboRemote pssrMbo = (MboRemote) this.app.getAppBean().getMbo();
    	MboSetRemote recordMboSet = pssrMbo.getMboSet("ZZ_PSSR_REVIEW_RECORD");
    	
    	// record 有資料走這邊
    	if(!recordMboSet.isEmpty()) {
    		for(MboRemote mbo = recordMboSet.moveFirst(); mbo != null; mbo = recordMboSet.moveNext())
            {
	    		// 改善別 == 1 時鎖定 IS_SELECTED
	    		if (mbo.getInt("IMPROVE_TYPE")==1) {
	    			mbo.setFieldFlag("IS_SELECTED", 263L, true);
	    		}
            }
        }
    	
    }
    
}
