/*
 * Handles insert, save and versioning on the accident investigation screen. INSERT adds version-1
 * rows to two child relations and fills the creating department from the user's person record.
 * SAVE copies VERSION into CURRENT_VERSION and then saves. VERSION_UP first asks the user to
 * confirm. It then copies the rows of seven latest-version relations at the next version number,
 * raises the header's VERSION and CURRENT_VERSION to that number and saves.
 */
package pridavo.beans.accident;

import pridavo.beans.util.UiWebUtil;

import java.rmi.RemoteException;

import psdi.mbo.MboRemote;
import psdi.mbo.MboSetRemote;
import psdi.mbo.SqlFormat;
import psdi.security.UserInfo;
import psdi.server.MXServer;
import psdi.util.MXApplicationException;
import psdi.util.MXException;
import psdi.webclient.system.beans.AppBean;

public class AccidentInvestAppBean extends AppBean {
	
	public int INSERT()throws MXException,RemoteException {
		super.INSERT();
		
		MboRemote mbo = getMbo();
		MboSetRemote acciAnasMboSet = mbo.getMboSet("ZZ_ACCI_ANALYSIS_CURT");
		// A seed row is added only when the relation is empty, so a record that already has
		// analysis rows does not get a second version-1 row.
		if(acciAnasMboSet.isEmpty()){
			MboRemote acciAnasMbo = acciAnasMboSet.add();
			acciAnasMbo.setValue("ACCINUM", mbo.getString("ACCINUM"));
			acciAnasMbo.setValue("VERSION", 1);
		}

		MboSetRemote acciPdBiAnasMboSet = mbo.getMboSet("ZZ_ACCI_PD_BI_CURT");
		if(acciPdBiAnasMboSet.isEmpty()){
			MboRemote acciPdBiAnasMbo = acciPdBiAnasMboSet.add();
			acciPdBiAnasMbo.setValue("ACCINUM", mbo.getString("ACCINUM"));
			acciPdBiAnasMbo.setValue("VERSION", 1);
		}
		
		MXServer mxServer = MXServer.getMXServer();
		UserInfo userInfo = getMXSession().getUserInfo();
		// Looks up the person whose ID equals the current user's login ID and copies F_DEPT into
		// CREATEDEPT; if no person matches, CREATEDEPT stays unset.
		MboSetRemote personSet = mxServer.getMboSet("PERSON",userInfo);
		SqlFormat personSql = new SqlFormat(userInfo, "PERSONID=:1 ");
		personSql.setObject(1, "PERSON", "PERSONID", userInfo.getLoginID());
		personSet.setWhere(personSql.format());
		personSet.reset();
		if(!personSet.isEmpty()){
			mbo.setValue("CREATEDEPT", personSet.getMbo(0).getString("F_DEPT"));
		}
		
		fireDataChangedEvent();		
		fireStructureChangedEvent();	
		return 1;	
	}
	
	public int  SAVE()throws MXException, RemoteException {
		
		MboRemote mbo = getMbo();
		// This runs before super.SAVE, so the stored CURRENT_VERSION matches the version being
		// saved.
		mbo.setValue("CURRENT_VERSION", mbo.getInt("VERSION"));
		
		return super.SAVE();
	}
	
	
	public int VERSION_UP() throws MXException, RemoteException {

		boolean isConfirmed =  UiWebUtil.confirm ( "確定要「進版」嗎？\n(進版後，舊版本將鎖定)",getMboSet().getUserInfo());  
		
		if(isConfirmed){
			MboRemote mbo = getMbo();
			
			// Example: the latest rows of a record at VERSION 2 are copied as version 3.
			int maxVersion = mbo.getInt("VERSION") + 1;

			String[] relationshipNames = { "ZZ_ACCI_ANALYSIS_LASTEST",
					"ZZ_ACCI_COMPANY_LASTEST",
					"ZZ_ACCI_INVEST_TEAM_LASTEST", "ZZ_ACCI_PD_BI_LASTEST",
					"ZZ_ACCI_VICOVERVIEW_LASTEST", "ZZ_ACCI_EVIDENCE_LASTEST",
					"ZZ_ACCI_ROOT_CAUSE_LASTEST" };

			for (String relationshipName : relationshipNames) {

				MboSetRemote relMboSet = mbo.getMboSet(relationshipName);

				for (int i = 0; i < relMboSet.count(); i++) {

					MboRemote relMbo = relMboSet.getMbo(i);

					// Only the duplicate gets the new version; the original row keeps its old
					// number.
					MboRemote copyMbo = relMbo.duplicate();
					copyMbo.setValue("VERSION", maxVersion);
				}
			}

			mbo.setValue("VERSION", maxVersion);
			mbo.setValue("CURRENT_VERSION", maxVersion);
			// Saving the header's set here commits the header changes together with the duplicated
			// child rows, before the screen is refreshed.
			mbo.getThisMboSet().save();

			fireDataChangedEvent();	
			fireStructureChangedEvent();

			Object param[] = { "進版完成！已進版至「" + maxVersion + "」版本" };
			clientSession.addWarning(new MXApplicationException("CustomMsg",
					"CustomInfoWithParam", param)); 
		}
		
		return 1;
	}
}
