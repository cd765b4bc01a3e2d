/*
 * Toggles the mark person on the current improvement record of the main record. An empty value
 * gets the current user's name, a filled value is cleared, and then the view is refreshed so the
 * change shows.
 */
package pridavo.beans.pssr;

import common.util.StringUtil;

import java.rmi.RemoteException;

import psdi.mbo.MboRemote;
import psdi.mbo.MboSetRemote;
import psdi.util.MXException;
import psdi.webclient.system.beans.DataBean;

public class PssrMarkDataBean extends DataBean
{
    public void MARK() throws MXException, RemoteException
    {	
    	MboRemote pssrMbo = (MboRemote) this.app.getAppBean().getMbo();
    	MboSetRemote recordMboSet = pssrMbo.getMboSet("ZZ_PSSR_RECORD_WIMPROVE");
    	MboRemote recordMbo = recordMboSet.getMbo();
    	
    	// 取得當前用戶
    	String markperson = pssrMbo.getUserName();
    	// 為空 設勾稽人為當前用戶 否則清空
    	if(StringUtil.isEmpty(recordMbo.getString("mark_person"))) {
	    	recordMbo.setValue("mark_person", markperson);
    	} else {
    		recordMbo.setValue("mark_person", "");
    	}
    	
    	this.fireStructureChangedEvent();
    }
    
    
  
}
