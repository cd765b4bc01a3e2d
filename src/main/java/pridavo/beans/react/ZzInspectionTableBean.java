/*
 * Saves edits made in a front-end table into this bean's record set. SAVE_DATA reads a JSON string
 * from the current web client event and restores its special characters. For each row, it finds
 * the record by its unique id and sets every listed attribute. It then saves the whole set once,
 * shows a success message, and refreshes this bean and the app bean. Any exception is caught and
 * shown as an error message instead.
 */
package pridavo.beans.react;

import com.ibm.json.java.JSON;
import com.ibm.json.java.JSONArray;
import com.ibm.json.java.JSONObject;

import common.util.HtmlUnescaper;

import java.rmi.RemoteException;

import psdi.mbo.MboRemote;
import psdi.mbo.MboSetRemote;
import psdi.util.MXApplicationException;
import psdi.util.MXException;
import psdi.webclient.system.beans.DataBean;
import psdi.webclient.system.controller.WebClientEvent;

public class ZzInspectionTableBean extends DataBean {

	public int SAVE_DATA() throws MXException, RemoteException {

		System.out.println("### SAVE_DATA ======== START");
		// 0.取得當前物件
		MboSetRemote mboSet = this.getMboSet();
		// 1.取得前端傳入的事件資料
		WebClientEvent curtEvent = this.clientSession.getCurrentEvent();

		if (curtEvent != null) {

			try {
				/**
				 * 從前端取得table資料的JSON:
				 *    { <br>
				 *       'uidAttr' : 'FULL UID' <br>
				 *       'rowData' : [... {} ...] <br>
				 *       'updateAttrs': [... PROP ...] <br>
				 *    } <br>
				 */
				String paramData = (String) curtEvent.getValue();
				// 回復特殊字元
				paramData = HtmlUnescaper.restoreOriginalString(paramData);

				// The parsed object must hold uidAttr, rowData and updateAttrs; a missing key
				// yields null, and the loop below then throws into the catch.
				JSONObject dataJson = (JSONObject) JSON.parse(paramData);
				// 取出UID屬性名
				String uidAttr = (String) dataJson.get("uidAttr");

				// 1.1.取得table資料 (JSON)
				JSONArray rowData = (JSONArray) dataJson.get("rowData");
				// 1.3.修改過的欄位 (PROP)
				JSONArray updateAttrs = (JSONArray) dataJson.get("updateAttrs");

				for (int r = 0; r < rowData.size(); r++) {
					JSONObject oneRowObj = (JSONObject) rowData.get(r);

					// The uid value must come back as a Long; a missing or non-numeric uid throws,
					// which skips save for the whole batch.
					long uid = (Long) oneRowObj.get(uidAttr);

					MboRemote mbo = mboSet.getMboForUniqueId(uid);

					for (int i = 0; i < updateAttrs.size(); i++) {
						String updAttr = (String) updateAttrs.get(i);
						// Each row must carry a string for every name in updateAttrs, e.g.
						// updateAttrs ["DESCRIPTION"] sets DESCRIPTION on each row's record.
						String newVal = (String) oneRowObj.get(updAttr);
						mbo.setValue(updAttr, newVal);
					}
				}

				// *** 存檔
				mboSet.save();

				// 跳出訊息窗
				Object[] param = { "儲存成功！" };
				clientSession.addWarning(new MXApplicationException("CustomMsg", "CustomInfoWithParam", param));

				// 執行畫面重整
				this.fireDataChangedEvent();
				this.fireStructureChangedEvent();
				app.getAppBean().fireDataChangedEvent();
				app.getAppBean().fireStructureChangedEvent();
			} catch (Exception e) {
				e.printStackTrace();
				// 跳出錯誤訊息窗
				Object[] param = { "存檔錯誤...！" };
				clientSession.addWarning(new MXApplicationException("CustomMsg", "CustomErrorParam", param));
			}

		}

		System.out.println("### SAVE_DATA ======== END");
		// Returns 1 whether the save succeeded or failed.
		return 1;
	}

}
