/*
 * On save, fills in the missing identifiers of a HAZOP record: PHA_NO from today's date, a daily
 * serial, the year and the plant; SUPERVISOR from an active person in the plant's owning
 * department; and HAZOP_NO on each node. It then has the PhaHazOpCombineDataBean registered as
 * HazopRecDetailSectionDS turn the grid JSON into child records, and finally runs super.save().
 * Remote and MX errors from these steps are printed, and the save continues.
 */
package pridavo.beans.pha;

import common.util.StringUtil;

import java.rmi.RemoteException;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.Date;

import psdi.mbo.MboRemote;
import psdi.mbo.MboSetRemote;
import psdi.util.MXApplicationException;
import psdi.util.MXException;
import psdi.webclient.system.beans.AppBean;

public class CustHazopAppBean extends AppBean {
	public CustHazopAppBean() {
	}

	@Override
	public void save() throws MXException {
		try {
			MboRemote mbo = this.getMbo();
			createPhaNo(mbo);
			findSupervisorP03(mbo);
			createRecNodeHazopNo(mbo);
		} catch (RemoteException e) {
			e.printStackTrace();
		}
		//將 HAZOP 明細區段傳入的 JSON 資料轉存成 Mbo
		PhaHazOpCombineDataBean hazopBean = (PhaHazOpCombineDataBean) app.getDataBean("HazopRecDetailSectionDS");
		try {
			hazopBean.saveHazopJsonArray();
		} catch (RemoteException | MXException e) {
			e.printStackTrace();
		}
		super.save();

	}

	/**
	 * Runs only while PHA_NO is blank. PHA_YEAR must be numeric and is padded to three digits (75
	 * becomes "075"). LOCATION4 is also required; otherwise an MXApplicationException stops the
	 * save.
	 */
	public static void createPhaNo(MboRemote mbo) throws RemoteException, MXException {
		if (!StringUtil.isEmpty(mbo.getString("PHA_NO"))) {
			return;
		}

		// Start create phaNo
		Date today = new Date();
		String todayStr = new SimpleDateFormat("yyMMdd").format(today);
		String yearStr = mbo.getString("PHA_YEAR");
		try {
			int year = Integer.parseInt(yearStr);
			yearStr = new DecimalFormat("000").format(year);

		} catch (NumberFormatException ex) {
			throw new MXApplicationException(" ", " 錯誤：「年度(民國年)」需填入數值！");
		}

		MboSetRemote countMboSet = mbo.getMboSet("$ZZ_HAZOP_REC", "ZZ_HAZOP_REC",
				" PHA_NO like 'PHA" + todayStr + "%' order by PHA_NO desc ");
		MboRemote crtMbo = countMboSet.moveFirst();
		// "PHA" plus yyMMdd is nine characters, so substring(9,11) is the serial of today's
		// highest number. An existing 04 yields 5, and no match yields 1. With year 113 and plant
		// P the result is "PHAyyMMdd05-113-P".
		int maxNum = 1;

		if (crtMbo != null) {
			String existingPhaNo = crtMbo.getString("PHA_NO");

			if (!StringUtil.isEmpty(existingPhaNo)) {
				int sNo = Integer.parseInt(existingPhaNo.substring(9, 11));
				if (maxNum <= sNo) {
					maxNum = sNo + 1;
				}

			}
		}

		String loc4 = mbo.getString("LOCATION4");
		if (StringUtil.isEmpty(loc4)) {
			throw new MXApplicationException(" ", " 錯誤：需填入「工場」！");
		}

		StringBuffer phaNoBuffer = new StringBuffer();
		phaNoBuffer.append("PHA");
		phaNoBuffer.append(todayStr);
		phaNoBuffer.append((maxNum >= 10) ? maxNum : "0" + maxNum);
		phaNoBuffer.append("-");
		phaNoBuffer.append(yearStr);
		phaNoBuffer.append("-");
		phaNoBuffer.append(loc4);

		mbo.setValue("PHA_NO", phaNoBuffer.toString());
	}

	/**
	 * 依據[工場](LOCATION4) 找到對應的[部處](F_OWNERDEPT)，再找出該部處 DEPARTMENT 為工場長且在職的人員，
	 * 設為 SUPERVISOR
	 */
	public void findSupervisorP03(MboRemote mbo) throws RemoteException, MXException {
		// An existing supervisor is kept. If no active person matches, the field stays empty, and
		// when several match, the first one returned is used.
		if (!StringUtil.isEmpty(mbo.getString("SUPERVISOR"))) {
			return;
		}

		String loc4 = mbo.getString("LOCATION4");

		// [部處]的認定是[PERSON.F_DEPT]==[LOCATIONS.F_OWNERDEPT]
		StringBuffer theQuery = new StringBuffer();
		// Single quotes in the plant code are doubled to keep the subquery literal intact.
		theQuery.append(" F_DEPT = (select F_OWNERDEPT from locations where location = '" + loc4.replace("'", "''") + "') ");
		theQuery.append(" AND DEPARTMENT in ('工場長')");
		theQuery.append(" AND STATUS = 'ACTIVE' ");
		MboSetRemote personMboSet = mbo.getMboSet("$PERSON", "PERSON", theQuery.toString());
		if (!personMboSet.isEmpty()) {
			MboRemote personMbo = personMboSet.moveFirst();
			mbo.setValue("SUPERVISOR", personMbo.getString("PERSONID"));
		}
	}

	/**
	 * Gives each node without a HAZOP_NO the value of its own PHA_NO and NODE_NO joined by a
	 * hyphen. Nodes that already have one are left unchanged.
	 */
	public void createRecNodeHazopNo(MboRemote mbo) throws RemoteException, MXException {
		MboSetRemote nodeMboSet = mbo.getMboSet("ZZ_HAZOP_REC_NODE");
		for (MboRemote nodeMbo = nodeMboSet.moveFirst(); nodeMbo != null; nodeMbo = nodeMboSet.moveNext()) {
			if (!StringUtil.isEmpty(nodeMbo.getString("HAZOP_NO"))) {
				continue;
			}
			String phaNo = nodeMbo.getString("PHA_NO");
			String nodeNo = nodeMbo.getString("NODE_NO");

			nodeMbo.setValue("HAZOP_NO", phaNo + "-" + nodeNo);
		}
	}
}
