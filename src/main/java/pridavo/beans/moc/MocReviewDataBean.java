/*
 * Backs a review dialog opened from an SR or a work order. initialize prefills the dialog record
 * from the application's main record. ADDWFTRANSACTION records the current user's review as a
 * completed workflow assignment, copying the dialog's TEXT_3 into the transaction memo, and then
 * closes the dialog.
 */
package pridavo.beans.moc;

import java.rmi.RemoteException;
import java.util.Date;

import psdi.mbo.MboRemote;
import psdi.mbo.MboSetRemote;
import psdi.security.UserInfo;
import psdi.util.MXException;
import psdi.webclient.system.beans.DataBean;
import psdi.webclient.system.controller.WebClientEvent;
import psdi.webclient.system.runtime.WebClientRuntime;

public class MocReviewDataBean extends DataBean {

	@Override
	protected void initialize() throws MXException, RemoteException {
		super.initialize();
        // Loads the dialog's set so that getMbo has a record to fill.
        getMboSet();
        MboRemote mbo = getMbo();

        MboSetRemote MainmboSet = app.getAppBean().getMboSet();
		String mboName = app.getAppBean().getMboName();
        MboRemote Mainmbo = MainmboSet.getMbo();

        if (Mainmbo != null) {
        	// Only SR and WORKORDER are prefilled, and only SR also sets TEXT_4 to agree; for any
        	// other mbo name the fields stay untouched.
        	if(mboName.equals("SR")) {
        		String mocSRName = Mainmbo.getString("F_MOCNAME");
        		mbo.setValue("TEXT_1", mocSRName);
        		mbo.setValue("TEXT_4", "agree");
        	}
        	else if(mboName.equals("WORKORDER")) {
        		String mocWOName = Mainmbo.getString("F_MOCNAME");
        		mbo.setValue("TEXT_1", mocWOName);
        	}
        }
        // Firing both events makes the dialog show the values set above.
        fireDataChangedEvent();
        fireStructureChangedEvent();
	}
	
	public int ADDWFTRANSACTION() throws MXException, RemoteException	
	{
    	MboRemote mbo = getMbo();
    	UserInfo userinfo = mbo.getUserInfo();
    	String  userid = userinfo.getPersonId();
    	String text3 = mbo.getString("TEXT_3");
    	MboSetRemote mboSet = app.getAppBean().getMboSet();
    	String mboName = app.getAppBean().getMboName();
    	MboRemote mboGet = mboSet.getMbo();
    	// OWNERID together with OWNERTABLE, set to the mbo name, ties the new transaction to this
    	// main record.
    	String SRticketuid = String.valueOf(mboGet.getUniqueIDValue()); // 主檔的唯一識別（SR 為 TICKETUID）
    	MboSetRemote mboWFtranSet = mboGet.getMboSet("WFTRANSACTION");
    	// One transaction row is added before the loop, and every matching assignment writes into
    	// this same row.
    	MboRemote mboWFtranadd = mboWFtranSet.add();
    	MboSetRemote mboWFassignSet = mboGet.getMboSet("WFASSIGNMENT");
        for (MboRemote mboWFassign = mboWFassignSet.moveFirst(); mboWFassign != null; mboWFassign = mboWFassignSet.moveNext())
        {
        	String assigncode = mboWFassign.getString("ASSIGNCODE");
        	// The match is case-sensitive, unlike the person checks in the co-signer beans.
        	if (userid.equals(assigncode))
        	{
        		String  wfid = mboWFassign.getString("WFID");
        		mboWFtranadd.setValue("NODETYPE", "TASK");
        		mboWFtranadd.setValue("TRANSTYPE", "WFASSIGNCOMP");
        		mboWFtranadd.setValue("TRANSDATE", new java.util.Date());
        		mboWFtranadd.setValue("OWNERID", SRticketuid);
        		mboWFtranadd.setValue("PERSONID", userid);
        		mboWFtranadd.setValue("WFID", wfid);
        		mboWFtranadd.setValue("MEMO", text3);
        		mboWFtranadd.setValue("OWNERTABLE", mboName);
        		mboWFtranadd.setValue("PROCESSREV", mboWFassign.getString("PROCESSREV"));
        		mboWFtranadd.setValue("NODEID", mboWFassign.getString("NODEID"));  
        		mboWFtranadd.setValue("PROCESSNAME", mboWFassign.getString("PROCESSNAME")); 
        		mboWFtranadd.setValue("ASSIGNID", mboWFassign.getString("ASSIGNID")); 
        		// The matching assignment is marked COMPLETE in the same pass that fills the
        		// transaction.
        		mboWFassign.setValue("ASSIGNSTATUS", "COMPLETE"); 
        		mboWFtranSet.save();
        	}
        }
        // Closes the dialog on every call, whether or not an assignment matched.
        WebClientRuntime.sendEvent(new WebClientEvent("dialogcancel", app.getCurrentPageId(), null, clientSession));

		 
		return 1;
	}

}
