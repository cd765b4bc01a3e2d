/*
 * Mbo for pre-startup safety reviews: it records the creating person and can clear its two
 * checklists and task assignments so they can be rebuilt.
 */
package cpc.app.pssr;

import java.rmi.RemoteException;

import psdi.mbo.Mbo;
import psdi.mbo.MboRemote;
import psdi.mbo.MboSet;
import psdi.mbo.MboSetRemote;
import psdi.util.MXException;

/**
 * 啟動前安全檢查 (PSSR) 的 Mbo 類別。
 */
public class ZzPssr extends Mbo {

	public ZzPssr(MboSet ms) {
		super(ms);
	}

	/** 新增時由目前使用者建立。 */
	@Override
	public void add() throws MXException, RemoteException {
		// NOACCESSCHECK sets the value without the usual field access check for this user.
		setValue("CREATEBY", getUserInfo().getPersonId(), NOACCESSCHECK);
	}

	/**
	 * 刪除檢查表1、2及查核工作分配表，以便依範本重建；任一檢查結果已填寫時不刪除，回傳 false。
	 */
	public boolean deleteCheckLists() throws MXException, RemoteException {
		MboSetRemote checkList1 = getMboSet("ZZ_PSSR_CHECKLIST_1");
		MboSetRemote checkList2 = getMboSet("ZZ_PSSR_CHECKLIST_2");
		// Both lists are checked before anything is deleted, so a filled result in either leaves
		// all three sets untouched.
		for (MboSetRemote checkList : new MboSetRemote[] { checkList1, checkList2 }) {
			for (MboRemote checkMbo = checkList.moveFirst(); checkMbo != null; checkMbo = checkList.moveNext()) {
				if (!checkMbo.isNull("CHECK_RESULT")) {
					return false;
				}
			}
		}
		checkList1.deleteAll();
		checkList2.deleteAll();
		getMboSet("ZZ_PSSR_TASK_ASSIGN").deleteAll();
		return true;
	}
}
