/*
 * Opens a DBShortcut on the system user's connection key; the caller owns it and must close it, as
 * ZzJsonExcel.writeExcel does in finally.
 */
package common.util;

import java.rmi.RemoteException;

import psdi.mbo.DBShortcut;
import psdi.server.MXServer;
import psdi.util.MXException;

/**
 * 資料庫共用函式。
 */
public class DBUtil {

	/** 以系統使用者連線的 DBShortcut，呼叫端用畢須 close() */
	public static DBShortcut getDBShortcut() throws MXException, RemoteException {
		DBShortcut dbs = new DBShortcut();
		dbs.connect(MXServer.getMXServer().getSystemUserInfo().getConnectionKey());
		return dbs;
	}
}
