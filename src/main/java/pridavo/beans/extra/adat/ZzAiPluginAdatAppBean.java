/*
 * Maintains the AI plugin step configuration row reached through ZZ_AI_PLUG_STEP_CONFIG for the
 * current record. CREATE_ADAT_CONFIG creates and saves that row, with EQUIPMENTID copied from
 * LOCATION, when none exists, then refreshes the screen. Both save paths, the save method and the
 * SAVE action, run the same checks before delegating to the parent class. Once the row is marked
 * done, those checks require complete values for analog gauge models and consistent ranges.
 */
package pridavo.beans.extra.adat;

import java.rmi.RemoteException;

import psdi.mbo.MboRemote;
import psdi.mbo.MboSetRemote;
import psdi.util.MXApplicationException;
import psdi.util.MXException;
import psdi.webclient.system.beans.AppBean;

public class ZzAiPluginAdatAppBean extends AppBean {
	/**
	 * CREATE_ADAT_CONFIG
	 * 建立ZZ_AI_PLUG_STEP_CONFIG資料
	 */
	public int CREATE_ADAT_CONFIG() throws RemoteException, MXException {
		MboRemote mbo = this.getMbo();
		MboSetRemote configMboSet = mbo.getMboSet("ZZ_AI_PLUG_STEP_CONFIG");
		// An existing row is never duplicated; the action still refreshes the screen and returns
		// 1.
		if(configMboSet.isEmpty()) {
			MboRemote configMbo = configMboSet.add();
			configMbo.setValue("EQUIPMENTID", mbo.getString("LOCATION"));
			configMboSet.save();
		}
		
		// Both events are fired so the page redraws with the new related row.
		this.fireDataChangedEvent();
		this.fireStructureChangedEvent();
		return 1;
	}
	
	/** 儲存前的檢查點 */
	@Override
	public synchronized void save() throws MXException {
		try {
			this.checkBeforeSave();
		} catch (RemoteException ex) {
			ex.printStackTrace();
			Object[] params = { "RemoteException: " + ex.getMessage() };
			throw new MXApplicationException("CustomMsg", "CustomErrorWithParam", params);
		}
		super.save();
	}
	
	@Override
	public int SAVE() throws MXException, RemoteException {
		this.checkBeforeSave();
		return super.SAVE();
	}
	
	private void checkBeforeSave() throws RemoteException, MXException {
		MboRemote mbo = null;
		boolean isDone = false, isAnalogGauge = false, gaugeTypeIsEmpty = false, 
				rangeIsEmpty = false, specIsEmpty = false;
		double rangeMin = 0, rangeMax = 0, specMin = 0, specMax = 0;
		mbo = this.getMbo();
		
		// 已完成時, 檢查項目是否都有填寫
		isDone = mbo.getBoolean("ZZ_AI_PLUG_STEP_CONFIG.ISDONE");
		// When ISDONE is false, no check runs and any values are accepted.
		if(isDone) {
			// 判斷 圓形類比錶 者
			isAnalogGauge = "AnalogGauge_model".equalsIgnoreCase(mbo.getString("ZZ_AI_PLUG_STEP_CONFIG.MODELFILENAME"));
			gaugeTypeIsEmpty = mbo.isNull("ZZ_AI_PLUG_STEP_CONFIG.GAUGE_SELECTOR");
			rangeIsEmpty = mbo.isNull("ZZ_AI_PLUG_STEP_CONFIG.RANGEMIN") || mbo.isNull("ZZ_AI_PLUG_STEP_CONFIG.RANGEMAX");
			specIsEmpty = mbo.isNull("ZZ_AI_PLUG_STEP_CONFIG.SPECMIN") || mbo.isNull("ZZ_AI_PLUG_STEP_CONFIG.SPECMAX");
			
			// 圓形類比錶 者, 須填寫「錶頭範圍」「正常範圍」「檢測種類」
			if(isAnalogGauge && (rangeIsEmpty || specIsEmpty || gaugeTypeIsEmpty)) {
				Object[] params = { "\u52fe\u9078\u300c\u5df2\u5b8c\u6210\u300d\uff0c\u5713\u5f62\u985e\u6bd4\u9336\u3001\u65b9\u5f62\u985e\u6bd4\u9336 \u70ba \u9336\u982d\u7bc4\u570d\u3001\u6b63\u5e38\u7bc4\u570d\u3001\u6aa2\u6e2c\u7a2e\u985e \u4e0d\u53ef\u70ba\u7a7a\u767d\uff01" };
				throw new MXApplicationException("CustomMsg", "CustomErrorWithParam", params);
			}

			// 範圍不為空時才檢查
			rangeMin = mbo.getDouble("ZZ_AI_PLUG_STEP_CONFIG.RANGEMIN");
			rangeMax = mbo.getDouble("ZZ_AI_PLUG_STEP_CONFIG.RANGEMAX");
			specMin = mbo.getDouble("ZZ_AI_PLUG_STEP_CONFIG.SPECMIN");
			specMax = mbo.getDouble("ZZ_AI_PLUG_STEP_CONFIG.SPECMAX");
			
			// 錶頭範圍 最小值須小於最大值, 否則擋下不給儲存
			if(!rangeIsEmpty && rangeMin >= rangeMax) {
				Object[] params = { "\u9336\u982d\u7684\u7bc4\u570d \u4e0d\u6b63\u78ba\uff01" };
				throw new MXApplicationException("CustomMsg", "CustomErrorWithParam", params);
			}
			
			// 正常範圍 最小值須小於最大值, 否則擋下不給儲存
			if(!specIsEmpty && specMin >= specMax) {
				Object[] params = { "\u6b63\u5e38\u7684\u7bc4\u570d \u4e0d\u6b63\u78ba\uff01" };
				throw new MXApplicationException("CustomMsg", "CustomErrorWithParam", params);
			}
			
			// 正常範圍不能超過錶頭範圍(最小值不能小於錶頭範圍最小值，最大值不能大於錶頭範圍最大值)
			if(!rangeIsEmpty && !specIsEmpty) {
				// The spec pair must lie inside the range pair. Range 0 to 10 with spec 2 to 12
				// fails on rangeMax < specMax, while spec 2 to 8 passes.
				if(specMin < rangeMin || rangeMax < specMin || specMax < rangeMin || rangeMax < specMax) {
					Object[] params = { "\u6b63\u5e38\u7bc4\u570d \u4e0d\u53ef\u8d85\u904e \u9336\u982d\u7bc4\u570d\uff01" };
					throw new MXApplicationException("CustomMsg", "CustomErrorWithParam", params);
				}
			}
		}
	}
}
