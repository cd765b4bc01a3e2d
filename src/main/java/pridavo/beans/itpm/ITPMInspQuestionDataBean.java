/*
 * Adds inspection question rows under the job plan held by the app bean. Each new row copies form
 * number, org, site and revision from the plan's first INSPECTIONFORM record and takes the next
 * SEQUENCE. A plan that is still new is refused before any row is created.
 */
package pridavo.beans.itpm;

import java.rmi.RemoteException;

import psdi.mbo.MboRemote;
import psdi.mbo.MboSetRemote;
import psdi.util.MXApplicationException;
import psdi.util.MXException;
import psdi.webclient.system.beans.DataBean;

public class ITPMInspQuestionDataBean extends DataBean {

	private static final int SEQ_INC = 1; // SEQUENCE 累加

	public int addrow() throws MXException {
		try {
			MboRemote jobPlanMbo = app.getAppBean().getMbo();
			if (jobPlanMbo.isNew()) {
				String params[] = { "請先存檔，再新增檢查項目" };
				throw new MXApplicationException("CustomMsg", "CustomErrorWithParam", params);
			}
			MboSetRemote inspMboSet = jobPlanMbo.getMboSet("INSPECTIONFORM");
			MboRemote inspMbo = inspMboSet.getMbo(0);
			MboSetRemote inspQuesMboSet = getMboSet();
			// Read before super.addrow(), otherwise the blank new row would be the last one. It
			// takes the last row's SEQUENCE, not the maximum, so rows 1, 2, 3 give 4 and an empty
			// set gives 1.
			int lastSeq = 0;
			if (!inspQuesMboSet.isEmpty()) {
				lastSeq = inspQuesMboSet.moveLast().getInt("SEQUENCE");
			}

			super.addrow();

			MboRemote newMbo = getMbo();
			newMbo.setValue("INSPFORMNUM", inspMbo.getString("INSPFORMNUM")); /*檢查表單編號*/
			newMbo.setValue("ORGID", inspMbo.getString("ORGID"));    /*組織代碼*/
			newMbo.setValue("SITEID", inspMbo.getString("SITEID"));   /*地點代碼*/
			newMbo.setValue("REVISION", inspMbo.getInt("REVISION")); /*版本*/
			newMbo.setValue("SEQUENCE", lastSeq + SEQ_INC);    /*順序*/
			newMbo.setValue("GROUPID", 1); /*檢查群組*/
			newMbo.setValue("GROUPSEQ", 1);  /*群組順序*/

			fireDataChangedEvent();
			fireStructureChangedEvent();
		} catch (RemoteException e) {
			e.printStackTrace();
		}
		return 1;
	}

}
