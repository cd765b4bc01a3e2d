/*
 * Application bean for expedite-notification mail settings. Saving clears the spreadsheet
 * reference when no attachment is chosen. A test action runs the notification cron task's send
 * step on the current record, but only if that record is ACTIVE.
 */
package pridavo.beans.zz;

import common.util.StringUtil;

import cpc.app.crontask.CustExpediteNotifyCronTask;

import java.rmi.RemoteException;

import psdi.mbo.MboRemote;
import psdi.util.MXApplicationException;
import psdi.util.MXException;
import psdi.webclient.system.beans.AppBean;

/**
 * ZzExpediteNotifyAppBean 物料催单邮件发信配置
 */
public class ZzExpediteNotifyAppBean extends AppBean {

	@Override
	public int SAVE() throws MXException, RemoteException {
		MboRemote mbo = this.getMbo();
		String containsAttach = mbo.getString("CONTAINS_ATTACHMENT");
		// An empty value or NONE means no attachment, so EXCEL_ID is cleared before the save
		// writes the record.
		if (StringUtil.isEmpty(containsAttach) || "NONE".equalsIgnoreCase(containsAttach)) {
			mbo.setValueNull("EXCEL_ID");
		}
		return super.SAVE();
	}
	
	/**
	 * 发送测试邮件。
	 * @throws RemoteException
	 * @throws MXException
	 */
	public void EXECUTE_FOR_TEST() throws RemoteException, MXException {
		System.out.println("### ====== ZzExpediteNotifyAppBean 開始執行測試發信功能...");
		MboRemote ntfyMbo = this.getMbo();
		if (ntfyMbo == null) {
			Object[] param = { "未抓到 ZZ_EXPEDITE_NOTIFY mbo，無法執行！" }; 
			throw new MXApplicationException("CustomMsg", "CustomErrorWithParam", param);
		}
		// Only a record whose STATUS is ACTIVE, in any letter case, may send; any other status
		// raises an error shown to the user.
		if (!"ACTIVE".equalsIgnoreCase(ntfyMbo.getString("STATUS"))) {
			Object[] param = { "發信配置「" + ntfyMbo.getString("DESCRIPTION") + "」狀態需為 ACTIVE，方可執行！" }; 
			throw new MXApplicationException("CustomMsg", "CustomErrorWithParam", param);
		}
		System.out.println("###\t 呼叫 CustExpediteNotifyCronTask 並執行！");
		CustExpediteNotifyCronTask cronTask = new CustExpediteNotifyCronTask();
		// A new cron task instance is created here just to send, with the record's IS_TEST_SEND
		// flag passed as the second argument.
		cronTask.sendNotifyEMail(ntfyMbo, ntfyMbo.getBoolean("IS_TEST_SEND"));
		System.out.println("### ====== ZzExpediteNotifyAppBean 測試發信功能 完成！");
		
		Object[] param = { "測試發信配置 結束！" }; 
		clientSession.addWarning(new MXApplicationException("CustomMsg", "CustomInfoWithParam", param));
	}
}
