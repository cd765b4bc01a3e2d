/*
 * Base for the staging sets. Subclasses add staging rows with newImp, order sheet rows with
 * byRowNumber and push rows into target objects with copyTo. addToWorkorder is the shared path for
 * work-order transactions. converted and setConverted let a subclass take a field out of the plain
 * copy and write it itself.
 */
package cpc.app.virtual;

import java.rmi.RemoteException;
import java.util.Map;
import java.util.TreeMap;

import psdi.mbo.MboRemote;
import psdi.mbo.MboSet;
import psdi.mbo.MboSetRemote;
import psdi.server.MXServer;
import psdi.util.MXException;

/**
 * Excel 匯入暫存的共用 MboSet：寫入讀到的欄位、依 Excel 列號排序、將暫存資料套用至正式資料。
 */
public class CustImpSet extends MboSet {

	/** 一筆暫存資料：欄位名稱→內容 (暫存物件沒有的欄位略過) */
	protected MboRemote newImp(Map<String, String> data) throws MXException, RemoteException {
		// addAtEnd keeps insertion order, so rows fed from byRowNumber stay in sheet order.
		MboRemote impMbo = addAtEnd();
		setValues(impMbo, data);
		return impMbo;
	}

	/** 將 欄位名稱→內容 寫入暫存資料 (暫存物件沒有的欄位略過) */
	static void setValues(MboRemote impMbo, Map<String, String> row) throws MXException, RemoteException {
		java.util.Set<String> attrs = ((MboSet) impMbo.getThisMboSet()).getAttributeNames();
		for (Map.Entry<String, String> cell : row.entrySet()) {
			// The key is upper-cased before the check, so 'assetnum' and 'ASSETNUM' both reach an
			// ASSETNUM attribute. NOACCESSCHECK lets read-only staging fields be written.
			if (attrs.contains(cell.getKey().toUpperCase())) {
				impMbo.setValue(cell.getKey(), cell.getValue(), NOACCESSCHECK);
			}
		}
	}

	/** 依 Excel 列號排序 */
	static <T> TreeMap<Integer, T> byRowNumber(Map<String, T> rows) {
		TreeMap<Integer, T> sorted = new TreeMap<Integer, T>();
		for (Map.Entry<String, T> row : rows.entrySet()) {
			// A key that is not a number throws NumberFormatException. Keys like '07' and '7'
			// share one entry, and the one put last wins.
			sorted.put(Integer.valueOf(row.getKey()), row.getValue());
		}
		return sorted;
	}

	/** 將暫存資料的欄位 (skip 以外、目標有此欄位者) 寫入目標；空值不寫 */
	static void copyTo(MboRemote impMbo, MboRemote target, String skip) throws MXException, RemoteException {
		MboSet targetSet = (MboSet) target.getThisMboSet();
		for (String attr : ((MboSet) impMbo.getThisMboSet()).getAttributeNames()) {
			// matches needs the whole name to match, so 'ERROR' in the skip text does not also
			// skip a name like 'ERRORCODE'.
			if (!attr.matches(skip) && targetSet.getAttributeNames().contains(attr) && !impMbo.isNull(attr)) {
				target.setValue(attr, impMbo.getString(attr));
			}
		}
	}

	/** 每筆暫存資料新增一筆工單的 object 交易 (REFWO 為工單號碼)，結果寫入 IMPSTATUS */
	protected void addToWorkorder(MboRemote wo, String object) throws MXException, RemoteException {
		for (MboRemote impMbo = moveFirst(); impMbo != null; impMbo = moveNext()) {
			// A new set per row, so each save stands alone and a failure is recorded without
			// touching rows already saved.
			MboSetRemote targetSet = MXServer.getMXServer().getMboSet(object, getUserInfo());
			try {
				MboRemote target = targetSet.add();
				// converted() adds the fields that setConverted writes, so their raw text is not
				// also copied. REFWO is set last and wins over any copied value.
				copyTo(impMbo, target, getUniqueIDName() + "|IMPSTATUS|WONUM" + converted());
				setConverted(impMbo, target);
				target.setValue("REFWO", wo.getString("WONUM"));
				targetSet.save();
				impMbo.setValue("IMPSTATUS", "匯入成功", NOACCESSCHECK);
			} catch (MXException e) {
				impMbo.setValue("IMPSTATUS", "匯入失敗：" + e.getMessage(), NOACCESSCHECK);
			}
		}
	}

	/** 需轉換格式的欄位，如 "|STARTDATE" (子類別覆寫，並以 setConverted 寫入) */
	protected String converted() {
		return "";
	}

	protected void setConverted(MboRemote impMbo, MboRemote target) throws MXException, RemoteException {
	}
}
