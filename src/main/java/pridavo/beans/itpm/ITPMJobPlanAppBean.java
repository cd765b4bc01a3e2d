/*
 * Keeps a job plan and its inspection form together. SAVE copies JPNUM into INSPFORMNUM for a new
 * plan and stamps the plan's change person and date when any InspQuestionTable row is modified. It
 * then creates the INSPECTIONFORM record from plan data if none exists, otherwise copies the
 * description into its NAME, and finally calls the base save. DELETE removes every related
 * inspection form before the base delete.
 */
package pridavo.beans.itpm;

import java.rmi.RemoteException;
import java.util.Date;

import psdi.mbo.MboRemote;
import psdi.mbo.MboSetRemote;
import psdi.util.MXException;
import psdi.webclient.beans.common.StatefulAppBean;
import psdi.webclient.system.beans.DataBean;

/**
 *	修改工作計畫
 *	將 工作計畫編號 與 表單編號 一致以便查詢作業
 */
public class ITPMJobPlanAppBean extends StatefulAppBean {

	/**
	 * Organization and site written onto a newly created inspection form.
	 */
	private static String defultORGID = "RBU";
	private static String defultSITEID = "M70";  // "" 或 "M70"

	public int SAVE() throws MXException, RemoteException {
		MboRemote mbo = this.getMbo();
		if (mbo.isNew()) {
			// Flag 3L sets the value without validation and access checks.
			mbo.setValue("INSPFORMNUM", mbo.getString("JPNUM"), 3L); //工作計劃編號與檢查表單相同
		}
		/** 異動權限 資訊維護 **/
		DataBean quDataBean = app.getDataBean("InspQuestionTable");
		// One modified question row is enough to stamp the plan, so the loop stops at the first.
		for (int i = 0; i < quDataBean.count(); i++) {
			if (quDataBean.isModifiedRow(i)) {
				mbo.setValue("PLUSCCHANGEBY", mbo.getUserInfo().getPersonId());
				mbo.setValue("PLUSCCHANGEDATE", new Date());
				break;
			}
		}
		/** end: 異動權限 資訊維護 **/

		MboSetRemote inspFormMboSet = mbo.getMboSet("INSPECTIONFORM");
		//	檢查表單為空，即新增時，依工作計畫之資料產生
		if (inspFormMboSet.isEmpty()) {
			MboRemote inspFormMbo = inspFormMboSet.addAtEnd();  // 會傳回該MBO!!
			inspFormMbo.setValue("INSPFORMNUM", mbo.getString("JPNUM"));  //	表單編號
			if (mbo.isNull("DESCRIPTION")) {
				inspFormMbo.setValue("NAME", "");  // 因99欄位，無法為null
			} else {
				inspFormMbo.setValue("NAME", mbo.getString("DESCRIPTION"));  //  檢查表單 名稱 來自 工作計畫的敘述
			}
			inspFormMbo.setValue("ORGID", defultORGID);
			inspFormMbo.setValue("SITEID", defultSITEID);
			// The form's change fields copy its own creation values, so both start the same.
			inspFormMbo.setValue("CHANGEBY", inspFormMbo.getString("CREATEDBY"));
			inspFormMbo.setValue("CHANGEDATE", inspFormMbo.getString("CREATEDATE"));
			inspFormMbo.setValue("LANGCODE", "ZHT");
			inspFormMbo.setValue("STATUS", "ACTIVE");   //  ACTIVE 作用中
			inspFormMbo.setValue("TYPE", "ITPM");   //  ITPM:
		} else {
			mbo.setValue("INSPECTIONFORM.NAME", mbo.getString("DESCRIPTION"));  //  檢查表單 名稱 來自 工作計畫的敘述
		}
		return super.SAVE();
	}

	/**
	 * 刪除 工作計畫會將檢查表單刪除
	 */
	@Override
	public int DELETE() throws MXException, RemoteException {
		MboSetRemote inspFormMboSet = this.getMbo().getMboSet("INSPECTIONFORM");
		// Forms are deleted first so they go together with the plan in the base delete.
		inspFormMboSet.deleteAll();
		return super.DELETE();
	}

}
