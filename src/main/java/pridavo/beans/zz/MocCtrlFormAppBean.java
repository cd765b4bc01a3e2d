/*
 * Validates a MOC extension or withdrawal request before it is saved, then hands off to the normal
 * save. The extension date must be later than the last extension date, or later than the target
 * completion date when there is no previous extension. Unless IS_EXCEPTION is flagged, report type
 * "E" is refused at extend counts 3 to 5, and so are extensions longer than 180 days.
 */
package pridavo.beans.zz;

import common.util.StringUtil;

import java.rmi.RemoteException;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;

import psdi.mbo.MboRemote;
import psdi.util.MXApplicationException;
import psdi.util.MXException;
import psdi.webclient.system.beans.AppBean;

public class MocCtrlFormAppBean extends AppBean {

	private static DateFormat formatter = new SimpleDateFormat("yyyyMMdd");

	public MocCtrlFormAppBean() {
	}
	
	@Override
	public int SAVE() throws MXException, RemoteException {
		try {
			MboRemote mbo = this.getMbo();
			String reportType = mbo.getString("REPORT_TYPE");
			mbo.getString("TICKETID");
			mbo.getString("MOCNUM");
			String extendCount = mbo.getString("EXTEND_COUNT");
			Date extendDate = mbo.getDate("EXTEND_DATE");
			Date lastExtendDate = mbo.getDate("LAST_EXTEND_DATE");
			if (lastExtendDate == null) {
				lastExtendDate = mbo.getDate("MOC_TARGETDATE");
			}
			// diffDays stays -1 when either date is missing, so the 180-day check below cannot
			// fail in that case.
			int diffDays = -1;
			if (extendDate != null && lastExtendDate != null) {
				if (extendDate.getTime() <= lastExtendDate.getTime()) {
					throw new MXApplicationException("提示 ", " 「此次展延日期」需大於「上次申請展延日期」或「預定完成日期」！");
				}
				long diff = extendDate.getTime() - lastExtendDate.getTime();
				// Integer division drops partial days: a gap of 180 days and 23 hours gives 180
				// and passes, while 181 full days is refused.
				diffDays = (int) (diff / (1000 * 60 * 60 * 24));
			}
			
			boolean isException = StringUtil.isYesOrNo(mbo.getString("IS_EXCEPTION"));
			
			if (!isException) {
				// 檢核 次數限制
				if("E".equals(reportType) && ("3".equals(extendCount) || "4".equals(extendCount) || "5".equals(extendCount))) {
					throw new MXApplicationException("提示 ", " 已達展延次數兩次！如需再展延，需勾選「完成期限經會議決議」。");
				}
				// 檢核展延天數
				if (diffDays > 180) {
					throw new MXApplicationException("提示 ", " 展延天數超過6個月！需勾選「完成期限經會議決議」。");
				}
			}
		} catch (RemoteException e) {
			e.printStackTrace();
			// A RemoteException is wrapped in an anonymous MXException subclass, so callers only
			// ever see MXException.
			throw new MXException("錯誤 ", " MOC展延/撤銷申請 發生錯誤", e) {
				private static final long serialVersionUID = 1L;
			};
		} catch (MXException e) {
			e.printStackTrace();
			throw e;
		}
		return super.SAVE();
	}
}
