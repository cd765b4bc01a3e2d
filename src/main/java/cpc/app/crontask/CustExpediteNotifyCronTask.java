package cpc.app.crontask;

import java.rmi.RemoteException;

import common.util.StringUtil;

import psdi.mbo.MboRemote;
import psdi.server.MXServer;
import psdi.util.MXException;

/**
 * 物料催單郵件發信：依發信配置 (ZZ_EXPEDITE_NOTIFY) 組成催單郵件並寄出。
 */
public class CustExpediteNotifyCronTask {

	/**
	 * 寄出一封催單郵件；測試發信寄給 TEST_MAILTO，否則寄給 MAILTO。含附件的配置於內文註明其報表 (EXCEL_ID)。
	 * 無收件人時不寄，回傳 false。
	 */
	public boolean sendNotifyEMail(MboRemote notifyCfg, boolean isTestSend) throws RemoteException, MXException {
		String to = notifyCfg.getString(isTestSend ? "TEST_MAILTO" : "MAILTO");
		if (StringUtil.isEmpty(to)) {
			return false;
		}
		StringBuilder message = new StringBuilder(notifyCfg.getString("CONTENT"));
		String attach = notifyCfg.getString("CONTAINS_ATTACHMENT");
		if (!StringUtil.isEmpty(attach) && !"NONE".equalsIgnoreCase(attach)) {
			message.append("\n\n附件報表：").append(notifyCfg.getString("EXCEL_ID"));
		}
		String subject = (isTestSend ? "[測試] " : "") + notifyCfg.getString("DESCRIPTION");
		MXServer.getMXServer().sendEMail(to, notifyCfg.getString("MAILFROM"), subject, message.toString());
		return true;
	}
}
