/*
 * Keeps region foreman references in step with renames of a foreman NAME in ZZ_REGION_FORE_TABLE.
 * dataChangedEvent reads that NAME value's previous and current values. When the previous one is
 * non-empty, changeAssocForeman replaces it in every FOREMAN01 to FOREMAN12 field of
 * ZZ_REGION_TABLE rows that held it. It then refreshes the app bean.
 */
package pridavo.beans.itpm;

import common.util.StringUtil;

import java.rmi.RemoteException;

import psdi.mbo.Mbo;
import psdi.mbo.MboRemote;
import psdi.mbo.MboSetRemote;
import psdi.util.MXException;
import psdi.webclient.system.beans.DataBean;

public class ZzRegionForeDataBean extends DataBean {

	@Override
	public void dataChangedEvent(DataBean dataBean) {
		super.dataChangedEvent(dataBean);
		// Events from other beans only get the base handling.
		if ("ZZ_REGION_FORE_TABLE".equals(dataBean.getId())) {
			try {
				Mbo mbo = (Mbo) dataBean.getMbo(dataBean.getCurrentRow());
				String prevVal = mbo.getMboValue("NAME").getPreviousValue().asString();
				String curtVal = mbo.getMboValue("NAME").getCurrentValue().asString();
				// An empty previous value, as when a name is first entered, changes no region
				// rows.
				if (!StringUtil.isEmpty(prevVal)) {
					changeAssocForeman(prevVal, curtVal);
				}
			} catch (RemoteException e) {
				e.printStackTrace();
			} catch (MXException e) {
				e.printStackTrace();
			}
		}
	}

	private void changeAssocForeman(String prevVal, String curtVal) throws RemoteException, MXException {
		DataBean regionDataBean = app.getDataBean("ZZ_REGION_TABLE");
		MboSetRemote regMboSet = regionDataBean.getMboSet();
		// Each of the twelve slots is tested on its own, so an old name "A" in both FOREMAN02 and
		// FOREMAN07 of one region is replaced in both.
		for (MboRemote regMbo = regMboSet.moveFirst(); regMbo != null; regMbo = regMboSet.moveNext()) {
			if (prevVal.equals(regMbo.getString("FOREMAN01"))) {
				// Flag 11L sets the value without validation, access checks or field actions.
				regMbo.setValue("FOREMAN01", curtVal, 11L);
			}
			if (prevVal.equals(regMbo.getString("FOREMAN02"))) {
				regMbo.setValue("FOREMAN02", curtVal, 11L);
			}
			if (prevVal.equals(regMbo.getString("FOREMAN03"))) {
				regMbo.setValue("FOREMAN03", curtVal, 11L);
			}
			if (prevVal.equals(regMbo.getString("FOREMAN04"))) {
				regMbo.setValue("FOREMAN04", curtVal, 11L);
			}
			if (prevVal.equals(regMbo.getString("FOREMAN05"))) {
				regMbo.setValue("FOREMAN05", curtVal, 11L);
			}
			if (prevVal.equals(regMbo.getString("FOREMAN06"))) {
				regMbo.setValue("FOREMAN06", curtVal, 11L);
			}
			if (prevVal.equals(regMbo.getString("FOREMAN07"))) {
				regMbo.setValue("FOREMAN07", curtVal, 11L);
			}
			if (prevVal.equals(regMbo.getString("FOREMAN08"))) {
				regMbo.setValue("FOREMAN08", curtVal, 11L);
			}
			if (prevVal.equals(regMbo.getString("FOREMAN09"))) {
				regMbo.setValue("FOREMAN09", curtVal, 11L);
			}
			if (prevVal.equals(regMbo.getString("FOREMAN10"))) {
				regMbo.setValue("FOREMAN10", curtVal, 11L);
			}
			if (prevVal.equals(regMbo.getString("FOREMAN11"))) {
				regMbo.setValue("FOREMAN11", curtVal, 11L);
			}
			if (prevVal.equals(regMbo.getString("FOREMAN12"))) {
				regMbo.setValue("FOREMAN12", curtVal, 11L);
			}
		}
		// Refreshes the app bean so the region table shows the new names.
		app.getAppBean().fireDataChangedEvent();
		app.getAppBean().fireStructureChangedEvent();
	}

}
