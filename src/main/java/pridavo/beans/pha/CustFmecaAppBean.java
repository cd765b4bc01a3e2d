/*
 * On save, gives a new FMECA record a number built from today's date, the next serial for that
 * date, the owning department of its LOCATION6 location and a two-digit count. It then fills the
 * ZZ_FMECA_REC_D_FAILURE child set with one row per failure code found for the locations under
 * LOCATION6, but only when that set is still empty. save calls findMaxSerialTheDate, createFmecaNo
 * and createDFailure in that order before super.save(). RemoteException and SQLException are only
 * printed, and the save still goes ahead.
 */
package pridavo.beans.pha;

import common.util.StringUtil;

import java.rmi.RemoteException;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import psdi.mbo.DBShortcut;
import psdi.mbo.MboRemote;
import psdi.mbo.MboSetRemote;
import psdi.security.ConnectionKey;
import psdi.server.MXServer;
import psdi.util.MXApplicationException;
import psdi.util.MXException;
import psdi.webclient.system.beans.AppBean;

public class CustFmecaAppBean extends AppBean {
	public CustFmecaAppBean() {
	}

	@Override
	public int INSERT() throws MXException, RemoteException {
		return super.INSERT();
	}

	@Override
	public void save() throws MXException {
		try {
			MboRemote mbo = this.getMbo();

			// A number is assigned only while FMECA_NO is blank, so saving again keeps the
			// existing number.
			if (StringUtil.isEmpty(mbo.getString("FMECA_NO"))) {
				Date today = new Date();
				String todayStr = new SimpleDateFormat("yyyyMMdd").format(today);
				int maxNum = findMaxSerialTheDate(mbo, todayStr);

				createFmecaNo(mbo, todayStr, maxNum, 0); // createFmecaNo 自行加一
			}

			createDFailure(mbo);

		} catch (RemoteException e) {
			e.printStackTrace();

		} catch (SQLException e) {
			e.printStackTrace();
		}

		super.save();

	}

	/**
	 * Loads the records whose FMECA_NO starts with the given date and a hyphen, sorted descending,
	 * and reads the serial from the first one. It returns 0 when there is none. The descending
	 * text sort puts the highest serial first only while serials stay two digits wide.
	 */
	public static int findMaxSerialTheDate(MboRemote mbo, String todayStr) throws RemoteException, MXException {
		MboSetRemote countMboSet = mbo.getMboSet("$ZZ_FMECA_REC", "ZZ_FMECA_REC",
				" FMECA_NO like '" + todayStr + "-%' order by FMECA_NO desc ");
		MboRemote crtMbo = countMboSet.moveFirst();
		int maxNum = 0;

		if (crtMbo != null) {
			String fmecaNo = crtMbo.getString("FMECA_NO");

			if (!StringUtil.isEmpty(fmecaNo)) {
				// This relies on the "yyyyMMdd-" layout: index 8 is the hyphen, so characters 9
				// and 10 hold the serial. For "yyyyMMdd-07-…" the result is 7.
				int sNo = Integer.parseInt(fmecaNo.substring(9, 11));
				if (maxNum < sNo) {
					maxNum = sNo;
				}

			}
		}
		return maxNum;
	}

	/**
	 * Throws if the record has no LOCATION6 row, because the department part of the number comes
	 * from it. Example: todaySerial 7, count 0 and department D give "yyyyMMdd-08-D-00". A serial
	 * of 100 or more is written with three digits.
	 */
	public static void createFmecaNo(MboRemote mbo, String todayStr, int todaySerial, int count) throws RemoteException, MXException {
		MboSetRemote loc6MboSet = mbo.getMboSet("LOCATION6");
		MboRemote loc6Mbo = loc6MboSet.moveFirst();

		if (loc6Mbo == null) {
			throw new MXApplicationException(" ", " 錯誤：找不到 L6轉機設備！");
		}

		// Next serial number
		todaySerial = todaySerial + 1;

		StringBuffer fmecaNoBuffer = new StringBuffer();
		fmecaNoBuffer.append(todayStr);
		fmecaNoBuffer.append("-");
		fmecaNoBuffer.append((todaySerial >= 10) ? todaySerial : "0" + todaySerial);
		fmecaNoBuffer.append("-");
		fmecaNoBuffer.append(loc6Mbo.getString("F_OWNERDEPT"));
		fmecaNoBuffer.append("-");
		fmecaNoBuffer.append(new DecimalFormat("00").format(count));

		mbo.setValue("FMECA_NO", fmecaNoBuffer.toString());
	}

	/**
	 * Does nothing when failure rows already exist, so rows are generated only once. Otherwise it
	 * queries, over a system-user connection, each child location of LOCATION6 with the failure
	 * codes listed under that location's classification, and adds one child row per result.
	 */
	public static void createDFailure(MboRemote mbo) throws RemoteException, MXException, SQLException {
		MboSetRemote failureMboSet = mbo.getMboSet("ZZ_FMECA_REC_D_FAILURE");

		if (!failureMboSet.isEmpty()) {
			return;
		}

		ConnectionKey conKey = MXServer.getMXServer().getSystemUserInfo().getConnectionKey();
		DBShortcut dbs = new DBShortcut();
		dbs.connect(conKey);

		StringBuffer theSQL = new StringBuffer();
		theSQL.append("select L.location, C.classificationid, F.failurecode, D.description from locations as L ");
		theSQL.append("  join CLASSSTRUCTURE as C on L.classstructureid=C.classstructureid ");
		theSQL.append("  join FAILURELIST as T on T.failurecode = C.classificationid ");
		theSQL.append("  join FAILURELIST as F on F.parent = T.failurelist ");
		theSQL.append("  join FAILURECODE as D on F.failurecode = D.failurecode ");
		// Single quotes are doubled so that a location value cannot break the SQL literal.
		theSQL.append("where L.location in (select location from LOCHIERARCHY where parent='" + mbo.getString("LOCATION6").replace("'", "''") + "') ");
		theSQL.append(" ORDER BY location, F.failurecode ");

		List<String[]> list = new ArrayList<String[]>();

		try {
		ResultSet rs = dbs.executeQuery(theSQL.toString());
		while (rs.next()) {
			String[] tmpArr = new String[4];
			// L.location, C.classificationid, F.failurecode, D.description
			tmpArr[0] = rs.getString(1);
			tmpArr[1] = rs.getString(2);
			tmpArr[2] = rs.getString(3);
			tmpArr[3] = rs.getString(4);
			list.add(tmpArr);
		}

		rs.close();

		dbs.commit();
		} finally {
			dbs.close(); // 成功或失敗都歸還連線
		}

		// The REC_SEQ width follows the digit count of the row total: 9 rows give "1" to "9", and
		// 12 rows give "01" to "12", so the values sort correctly as text.
		DecimalFormat df = null;
		if (list.size() < 10) {
			df = new DecimalFormat("0");
		} else if (list.size() < 100) {
			df = new DecimalFormat("00");
		} else if (list.size() < 1000) {
			df = new DecimalFormat("000");
		} else {
			df = new DecimalFormat("0000");
		}

		for (int i = 0; i < list.size(); i++) {
			String[] arr = (String[]) list.get(i);
			MboRemote newMbo = failureMboSet.add();

			// Each new row copies the parent's id and FMECA_NO, so FMECA_NO must already be set,
			// as save arranges.
			newMbo.setValue("ZZ_FMECA_RECID", mbo.getLong("ZZ_FMECA_RECID"));
			newMbo.setValue("FMECA_NO", mbo.getString("FMECA_NO"));
			newMbo.setValue("REC_SEQ", df.format(i + 1));
			newMbo.setValue("LOCATION8", arr[0]);
			newMbo.setValue("FAILURECODE", arr[2]);
			newMbo.setValue("FAILUREDESC", arr[3]);
		}

	}
}
