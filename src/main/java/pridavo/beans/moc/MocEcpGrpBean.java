/*
 * Controls the group co-signer list on a change request: who may add rows, which rows may be
 * deleted, and which rows have their department and planner fields locked. A row with a REC_DATE
 * counts as started, so its F_DEPT and F_PLANNER fields are flagged and delete refuses it. Users
 * in the M70PSM group skip both the field lock and the add restrictions. Otherwise addrow allows
 * adding in the ZZ_MOCREQ_CTR application, or in MOCRQ when no ZZ_MOC_CRITEM is set or when this
 * tab's relation matches that item and the user holds a workflow assignment.
 */
package pridavo.beans.moc;

import common.util.StringUtil;

import java.rmi.RemoteException;
import java.util.Date;

import psdi.mbo.MboRemote;
import psdi.mbo.MboSetRemote;
import psdi.security.UserInfo;
import psdi.util.MXApplicationException;
import psdi.util.MXException;
import psdi.webclient.system.beans.DataBean;

public class MocEcpGrpBean extends DataBean {

	@Override
	public synchronized boolean fetchRecordData() throws MXException, RemoteException {
		// The flags are reapplied after every record fetch and every structure change, so rows
		// that were loaded or reshaped get the lock again.
		boolean b = super.fetchRecordData();
		this.setFieldReadOnly(this.getMbo());
		return b;
	}
	
	@Override
	public void fireStructureChangedEvent() {
		try {
			this.setFieldReadOnly(this.getMbo());
			super.fireStructureChangedEvent();			
		} catch (RemoteException e) {
			e.printStackTrace();
		} catch (MXException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Walks every row of the set that holds mbo, not only mbo itself.
	 */
	private void setFieldReadOnly(MboRemote mbo) throws RemoteException, MXException {
		if(mbo == null)
			return;

		// 判斷maximo 帳號是否在M70PSM組別裡，如是的話就不作ReadOnly設定
		String loginUserId = null;
		if(this.getMXSession() != null && this.getMXSession().getUserInfo() != null){
			loginUserId = this.getMXSession().getUserInfo().getPersonId();
		}
		if(loginUserId != null){
			// Group members are matched case-insensitively against the login person id, and a
			// match returns before any row is locked.
			MboSetRemote psmUserMboSet = mbo.getMboSet("$GROUPUSER","GROUPUSER", " GROUPNAME='M70PSM' ");
			for(MboRemote  psmUserMbo = psmUserMboSet.moveFirst(); psmUserMbo != null; psmUserMbo=psmUserMboSet.moveNext()){
				String userid = psmUserMbo.getString("USERID");
				if(userid.equalsIgnoreCase(loginUserId)){
					return;
				}
			}
		}

		// 有開始會簽後，設定此會簽人員資料不可再異動部門與人員
		MboSetRemote mboSet = mbo.getThisMboSet();
		for(MboRemote  crtMbo = mboSet.moveFirst(); crtMbo != null; crtMbo=mboSet.moveNext()){
			Date recDate = crtMbo.getDate("REC_DATE");
			if(recDate != null){
				// 設定readOnly
				crtMbo.setFieldFlag("F_DEPT", 7L, true);
				crtMbo.setFieldFlag("F_PLANNER", 7L, true);
			}
		}
	}
	@Override
	public int addrow() throws MXException {
		try {
			UserInfo ui = null;
			if(this.getMXSession() != null) ui = this.getMXSession().getUserInfo();
			if(ui == null){
				Object[] param = new Object[1];
				param[0] = "無使用者資料，無法新增會簽人員！";
				clientSession.addWarning(new MXApplicationException("CustomMsg","CustomErrorWithParam",param));
				return 0;
			}
			// 判斷目前application是否為MOC流程，如不是的話，那就是可能是已結案MOC的檢視流程，
			//   而此種情況將允許正常新增
			MboRemote mbo = this.app.getAppBean().getMbo();
			String appName = this.app.getId();
			String personId = ui.getPersonId();

			// ZZ_MOCREQ_CTR skips every remaining check, including the group check.
			if("ZZ_MOCREQ_CTR".equalsIgnoreCase(appName)){
				// 已結案再來看明細資料
				return super.addrow();				
			} else {
				// 判斷maximo 帳號是否在M70PSM組別裡，如是的話就不作限制新增按鈕
				MboSetRemote psmUserMboSet = mbo.getMboSet("$GROUPUSER","GROUPUSER", " GROUPNAME='M70PSM' ");
				for(MboRemote  psmUserMbo = psmUserMboSet.moveFirst(); psmUserMbo != null; psmUserMbo=psmUserMboSet.moveNext()){
					String userid = psmUserMbo.getString("USERID");
					if(personId.equalsIgnoreCase(userid)){
						return super.addrow();
					}
				}
			}

			// Any application other than MOCRQ or ZZ_MOCREQ_CTR falls through to the final
			// warning.
			if("MOCRQ".equalsIgnoreCase(appName)){
				String mocCrItem = mbo.getString("ZZ_MOC_CRITEM");
				if(StringUtil.isEmpty(mocCrItem)){
					return super.addrow();
				}
				
				String relationName = mboSetRemote.getRelationName();
				// The tab's relation must match the current item, e.g. item A needs
				// ZZ_MOC_COLL_RECORD_A_GRP1; any other relation means the flow is at another tab.
				boolean isCurrentFlow = (("ZZ_MOC_COLL_RECORD_"+mocCrItem+"_GRP1").equalsIgnoreCase(relationName));
				if(isCurrentFlow){
					// Only a person whose id equals, ignoring case, the assigncode of one of the
					// record's workflow assignments may add here.
					MboSetRemote assignMboSet = mbo.getMboSet("WFASSIGNMENT");

					for(MboRemote assignMbo = assignMboSet.moveFirst(); assignMbo != null; assignMbo = assignMboSet.moveNext()){
						String assignCode = assignMbo.getString("assigncode");
						if(personId.equalsIgnoreCase(assignCode)){
							return super.addrow();
						}
					}
					Object[] param = new Object[1];
					param[0] = "非工作流程指定之人員，無法新增會簽人員！";
					clientSession.addWarning(new MXApplicationException("CustomMsg","CustomErrorWithParam",param));
					return 0;
				} else {
					Object[] param = new Object[1];
					param[0] = "會簽流程目前並不在此組別(頁籤)，故限制此新增按鈕！";
					clientSession.addWarning(new MXApplicationException("CustomMsg","CustomErrorWithParam",param));
					return 0;
				}
			}
			Object[] param = new Object[1];
			param[0] = "無對應的應用程式名稱，請聯絡系統管理員！";
			clientSession.addWarning(new MXApplicationException("CustomMsg","CustomErrorWithParam",param));
		} catch (RemoteException e) {
			e.printStackTrace();
		} catch (MXException e) {
			e.printStackTrace();
		}
		return 0;
	}
	@Override
	public synchronized void delete(int index) throws MXException, RemoteException {
		// The index is a position in the current set; the REC_DATE rule here matches the lock in
		// setFieldReadOnly.
		MboSetRemote mboSet = this.getMbo().getThisMboSet();
		MboRemote targetMbo = mboSet.getMbo(index);
		Date recDate = targetMbo.getDate("REC_DATE");
		if(recDate != null){
			Object[] param = new Object[1];
			param[0] = "此人員已開始或執行過會簽，無法刪除！";
			clientSession.addWarning(new MXApplicationException("CustomMsg","CustomErrorWithParam",param));
		} else {
			super.delete(index);
		}
	}

}
