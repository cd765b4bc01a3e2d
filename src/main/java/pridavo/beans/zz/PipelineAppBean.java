/*
 * Computes the corrosion rate CML_R from CML_T, CML_SY and CML_Y before each save. CML_R = CML_T /
 * (CML_Y − CML_SY). The rate is cleared when any of the three inputs is empty. Both the SAVE
 * action and save() run this calculation before calling the parent.
 */
package pridavo.beans.zz;

import common.util.StringUtil;

import java.rmi.RemoteException;

import psdi.mbo.MboRemote;
import psdi.util.MXApplicationException;
import psdi.util.MXException;
import psdi.webclient.system.beans.AppBean;

public class PipelineAppBean extends AppBean {
	
	
	public PipelineAppBean() {
	}
	
	/**
	 * 儲存前計算「檢查腐蝕率」(CML_R)
	 */
	@Override
	public int SAVE() throws MXException, RemoteException {
		
		MboRemote mbo = this.getMbo();
		
		try
		{
			// All three inputs must be non-empty; otherwise CML_R is set to an empty value and the
			// save continues.
			if (!StringUtil.isEmpty(mbo.getString("CML_SY")) 
					&& !StringUtil.isEmpty(mbo.getString("CML_Y")) 
					&& !StringUtil.isEmpty(mbo.getString("CML_T"))) {
				
				int cmlSY = mbo.getInt("CML_SY");
				int cmlY = mbo.getInt("CML_Y");
				double cmlT = mbo.getDouble("CML_T");
				
				// Equal years would make the divisor zero, so the save is refused instead. For
				// example, CML_T 3 with CML_SY 2010 and CML_Y 2016 gives a rate of 0.5.
				if(cmlSY == cmlY) {
					throw new MXException("錯誤 ", " 檢查腐蝕率，被除數不可為０！") {
						private static final long serialVersionUID = -4931826081459099693L;
					};
				}
				
				double cmlR = cmlT / (cmlY - cmlSY);
        		mbo.setValue("CML_R", cmlR);
			} else {
				mbo.setValue("CML_R", "");
			}
		} catch (MXException ex) {
			// Any MXException clears CML_R before it is rethrown, so a failed save never leaves a
			// stale rate on the record.
			mbo.setValue("CML_R", "");
			throw ex;
		}
		 
        return super.SAVE();
    }
    
	/**
	 * 儲存前計算「檢查腐蝕率」(CML_R)
	 */
    @Override
	synchronized public void save() throws MXException {
		MboRemote mbo = null;
		try {
			mbo = this.getMbo();

			if (!StringUtil.isEmpty(mbo.getString("CML_SY")) 
					&& !StringUtil.isEmpty(mbo.getString("CML_Y")) 
					&& !StringUtil.isEmpty(mbo.getString("CML_T"))) {
				int cmlSY = mbo.getInt("CML_SY");
				int cmlY = mbo.getInt("CML_Y");
				double cmlT = mbo.getDouble("CML_T");
				
				if(cmlSY == cmlY) {
					throw new MXException("錯誤 ", " 檢查腐蝕率，被除數不可為０！") {
						private static final long serialVersionUID = -4931826081459099693L;
					};
				}
				
				double cmlR = cmlT / (cmlY - cmlSY);
        		mbo.setValue("CML_R", cmlR);
			} else {
				Object[] param = { "，無法計算出數值，將清空 檢查腐蝕率！" };
		        this.clientSession.addWarning(new MXApplicationException("CustomMsg", "DataIsEmpty", param));
				mbo.setValue("CML_R", "");
			}
		} catch (RemoteException e) {
			throw new MXException("錯誤 ", " MBO無法設定值") {
				private static final long serialVersionUID = -4931826081459099693L;
			};
		}

		super.save();
	}
	
}
