/*
 * Links documents picked in a dialog to the application's current record. For each selected row,
 * SELECTPID adds a ZZ_RELATEDDOCLINKS entry carrying the selection's doclinksid and document
 * values plus the TAG_ID of the app bean's current record. It then closes the dialog by sending a
 * dialogcancel event for the current page.
 */
package pridavo.beans.searchpid;

import java.util.Vector;

import psdi.mbo.MboRemote;
import psdi.mbo.MboSetRemote;
import psdi.util.MXException;
import psdi.webclient.system.beans.DataBean;
import psdi.webclient.system.controller.WebClientEvent;
import psdi.webclient.system.runtime.WebClientRuntime;

public class CustSearchPIDBean extends DataBean {
	
	public int SELECTPID() throws MXException, Exception {
		Vector<MboRemote> selectedMbos = getSelection();
		
		MboRemote mbo = app.getAppBean().getMbo();
		MboSetRemote relateddocMboSet = mbo.getMboSet("ZZ_RELATEDDOCLINKS");

		MboSetRemote mboSet = app.getAppBean().getMboSet();

		// TAG_ID is read once before the loop, so every new link gets the same pipe key.
		String tag=mboSet.getString("TAG_ID");
		for (int i = 0; i < selectedMbos.size(); i++) {
			String docid=selectedMbos.get(i).getString("doclinksid");	
			String documentin=selectedMbos.get(i).getString("document");
			MboRemote relaadd=relateddocMboSet.add();				
			relaadd.setValue("DOC_RECORDKEY", docid);
			
			String docidto=relaadd.getString("DOC_RECORDKEY");	
			System.out.println("doclinksid = "+docidto);
			
			relaadd.setValue("DOCUMENT_RECORDKEY",documentin);
			
			relaadd.setValue("PIPE_RECORDKEY", tag);
			
			String tagto=relaadd.getString("PIPE_RECORDKEY");
			System.out.println("tag_id = "+tagto);				
			
			// Saving inside the loop commits each link on its own; if a later row fails, the
			// earlier links stay saved.
			relateddocMboSet.save();
		} 
    	
    	//關閉dialog
    	WebClientRuntime.sendEvent(new WebClientEvent("dialogcancel", app.getCurrentPageId(), null, clientSession));
    	
    	return 1;
    }
}
