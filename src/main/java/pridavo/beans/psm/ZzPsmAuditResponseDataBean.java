/*
 * Guards adding a response under an audit content row. The parent row must be selected and must
 * carry both PSM_AUDIT_NUM and TYPE_SERIAL, which are then copied onto the new response.
 */
package pridavo.beans.psm;

import java.rmi.RemoteException;

import psdi.mbo.MboRemote;
import psdi.util.MXApplicationException;
import psdi.util.MXException;
import psdi.webclient.system.beans.DataBean;

public class ZzPsmAuditResponseDataBean extends DataBean {
	@Override
	public int addrow() throws MXException {
		try {
			DataBean parentDataBean = this.getParent(); //查核內容
			// Without a parent bean no row is added, but 1 is still returned.
			if(parentDataBean !=null ) {
				
				//查核內容無資料，不允許新增
				if( parentDataBean.getMbo()==null ){
					Object[] param = new Object[1]; 
					param[0] = " 未選取稽核內容，無法新增人員回覆！";
					throw new MXApplicationException("CustomMsg", "CustomInfoWithParam", param);
				}
				
				MboRemote parentMbo = parentDataBean.getMbo();
				//查核內容 未設定 PSM類別 及 PSM流水號
				if( parentMbo.isNull("PSM_AUDIT_NUM") || parentMbo.isNull("TYPE_SERIAL") ){
					Object[] param = new Object[1]; 
					param[0] = " 選取的稽核內容，須有「PSM類別」及「PSM流水號」！";
					throw new MXApplicationException("CustomMsg", "CustomInfoWithParam", param);
				}else {
					// The added row becomes the current Mbo, so getMbo below returns it.
					super.addrow();
					
					MboRemote newMbo = this.getMbo();
					newMbo.setValue("PSM_AUDIT_NUM", parentMbo.getString("PSM_AUDIT_NUM")); //PSM類別
					newMbo.setValue("TYPE_SERIAL", parentMbo.getString("TYPE_SERIAL")); //PSM流水號
				}
			}
		} catch (RemoteException e) {
			e.printStackTrace();
		} catch (MXException e) {
			e.printStackTrace();
			throw e;
		}
		return 1;
	}
}
