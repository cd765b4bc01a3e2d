/*
 * Applies the same co-signer rules as the group list, but to the other-group list, whose relation
 * name ends in _GRP0. Rows with a REC_DATE get F_DEPT and F_PLANNER flagged after each fetch or
 * structure change and cannot be deleted. Unlike the group bean, the field lock applies to every
 * user, and addrow checks no application name and has no shortcut for an empty ZZ_MOC_CRITEM.
 * M70PSM members may always add; others may add only when the relation matches the current item
 * and they hold a workflow assignment.
 */
package pridavo.beans.moc;

import java.rmi.RemoteException;
import java.util.Date;

import psdi.mbo.MboRemote;
import psdi.mbo.MboSetRemote;
import psdi.security.UserInfo;
import psdi.util.MXApplicationException;
import psdi.util.MXException;
import psdi.webclient.system.beans.DataBean;

public class MocEcpOthBean extends DataBean {
	@Override
	public synchronized boolean fetchRecordData() throws MXException, RemoteException {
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
	 * Locks the fields on each started row of the whole set, with no exemption for group members.
	 */
	private void setFieldReadOnly(MboRemote mbo) throws RemoteException, MXException {
		if(mbo == null)
			return;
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
				param[0] = "無使用者資料，無法新增他組會簽人員！";
				clientSession.addWarning(new MXApplicationException("CustomMsg","CustomErrorWithParam",param));
				return 0;
			}
			MboRemote mbo = this.app.getAppBean().getMbo();
			// An empty item yields the relation name ZZ_MOC_COLL_RECORD__GRP0, so the add is
			// refused unless the tab's relation has exactly that name.
			String mocCrItem = mbo.getString("ZZ_MOC_CRITEM");
			String relationName = mboSetRemote.getRelationName();
			String personId = ui.getPersonId();
			// Without a person id the group check is skipped and the assignment check alone
			// decides.
			if(personId != null){
				// 判斷maximo 帳號是否在M70PSM組別裡，如是的話就不作限制新增按鈕
				MboSetRemote psmUserMboSet = mbo.getMboSet("$GROUPUSER","GROUPUSER", " GROUPNAME='M70PSM' ");
				for(MboRemote  psmUserMbo = psmUserMboSet.moveFirst(); psmUserMbo != null; psmUserMbo=psmUserMboSet.moveNext()){
					String userid = psmUserMbo.getString("USERID");
					if(userid.equalsIgnoreCase(personId)){
						return super.addrow();
					}
				}
			}
			// e.g. item B needs the relation ZZ_MOC_COLL_RECORD_B_GRP0.
			boolean isCurrentFlow = (("ZZ_MOC_COLL_RECORD_"+mocCrItem+"_GRP0").equalsIgnoreCase(relationName));
			if(isCurrentFlow){
				MboSetRemote assignMboSet = mbo.getMboSet("WFASSIGNMENT");
				for(MboRemote assignMbo = assignMboSet.moveFirst(); assignMbo != null; assignMbo = assignMboSet.moveNext()){
					String assignCode = assignMbo.getString("assigncode");
					if(assignCode.equalsIgnoreCase(personId)){
						return super.addrow();
					}
				}
				Object[] param = new Object[1];
				param[0] = "非工作流程指定之人員，無法新增他組會簽人員！";
				clientSession.addWarning(new MXApplicationException("CustomMsg","CustomErrorWithParam",param));
				return 0;
			} else {
				// After this warning control falls through to the final return of 0.
				Object[] param = new Object[1];
				param[0] = "會簽流程目前並不在此組別(頁籤)，故限制此新增按鈕！";
				clientSession.addWarning(new MXApplicationException("CustomMsg","CustomErrorWithParam",param));
			}
		} catch (RemoteException e) {
			e.printStackTrace();
		} catch (MXException e) {
			e.printStackTrace();
		}
		return 0;
	}
	@Override
	public synchronized void delete(int index) throws MXException, RemoteException {
		// The same REC_DATE rule as in setFieldReadOnly decides whether the row at this index may
		// be removed.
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
