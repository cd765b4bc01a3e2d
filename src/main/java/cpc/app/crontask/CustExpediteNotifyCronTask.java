/*
 * Sends one expedite notice for a notification configuration record: it picks the test or live
 * recipient field, prefixes the subject for tests, and either mails the plain content or generates
 * the linked ZzJsonExcel report as an .xlsx attachment.
 */
package cpc.app.crontask;

import java.io.ByteArrayOutputStream;
import java.rmi.RemoteException;
import java.util.HashMap;

import common.util.StringUtil;

import cpc.app.excel.ZzJsonExcel;

import psdi.mbo.MboRemote;
import psdi.mbo.MboSetRemote;
import psdi.server.MXServer;
import psdi.util.MXApplicationException;
import psdi.util.MXException;

/**
 * 物料催單郵件發信：依發信配置 (ZZ_EXPEDITE_NOTIFY) 組成催單郵件並寄出。
 */
public class CustExpediteNotifyCronTask {

	/**
	 * 寄出一封催單郵件；測試發信寄給 TEST_MAILTO，否則寄給 MAILTO。含附件的配置附上其 JSON 報表 (EXCEL_ID) 產生的 Excel，
	 * 以報表檔名命名；找不到報表時不寄並報錯。無收件人時不寄，回傳 false。
	 */
	public boolean sendNotifyEMail(MboRemote notifyCfg, boolean isTestSend) throws RemoteException, MXException {
		String to = notifyCfg.getString(isTestSend ? "TEST_MAILTO" : "MAILTO");
		if (StringUtil.isEmpty(to)) {
			return false;
		}
		String subject = (isTestSend ? "[測試] " : "") + notifyCfg.getString("DESCRIPTION");
		String attach = notifyCfg.getString("CONTAINS_ATTACHMENT");
		// An empty value or NONE, in any letter case, means no attachment.
		if (StringUtil.isEmpty(attach) || "NONE".equalsIgnoreCase(attach)) {
			MXServer.getMXServer().sendEMail(to, notifyCfg.getString("MAILFROM"), subject, notifyCfg.getString("CONTENT"));
			return true;
		}
		String excelId = notifyCfg.getString("EXCEL_ID");
		// The relationship binds excel_id from the configuration record; reset forces a fresh
		// fetch before moveFirst.
		MboSetRemote reports = notifyCfg.getMboSet("$ZZ_JSON_EXCEL", "ZZ_JSON_EXCEL", "excel_id=:excel_id");
		reports.reset();
		ZzJsonExcel report = (ZzJsonExcel) reports.moveFirst();
		if (report == null) {
			Object[] param = { "附件報表錯誤，EXCEL_ID不存在 (" + excelId + ")" };
			throw new MXApplicationException("CustomMsg", "CustomErrorWithParam", param);
		}
		ByteArrayOutputStream workbook = new ByteArrayOutputStream();
		try {
			report.parseJSON();
			// An empty parameter map means every :name in the report SQL is bound as null.
			report.writeExcel(new HashMap<String, Object>());
			report.writeOutputStream(workbook);
			MXServer.getMXServer().sendEMail(to, notifyCfg.getString("MAILFROM"), subject, notifyCfg.getString("CONTENT"),
					report.getFileName() + ".xlsx", workbook.toByteArray());
		} catch (MXException e) {
			throw e;
		} catch (Exception e) {
			e.printStackTrace();
			Object[] param = { "「匯出EXCEL報表」(" + excelId + ") 錯誤！ " };
			throw new MXApplicationException("CustomMsg", "CustomErrorWithParam", param);
		}
		return true;
	}
}
