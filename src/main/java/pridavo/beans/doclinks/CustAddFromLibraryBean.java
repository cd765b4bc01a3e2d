/*
 * Adds attachments picked from the document library to the attachments table named by the creating
 * control's datasrc property. When the folder bean zz_appfolders exists, the new links are tagged
 * with its document type. After the attachments bean executes, the record is saved through the
 * main app bean's saveattachment, or through this bean's own save when there is no app bean.
 */
package pridavo.beans.doclinks;

import java.rmi.RemoteException;

import psdi.app.doclink.DocinfoSetRemote;
import psdi.app.doclink.DoclinksSetRemote;
import psdi.mbo.MboSetRemote;
import psdi.util.MXException;
import psdi.webclient.beans.doclinks.AddFromLibraryBean;
import psdi.webclient.system.beans.AppBean;
import psdi.webclient.system.beans.DataBean;
import psdi.webclient.system.controller.ControlHandler;
import psdi.webclient.system.controller.Utility;
import psdi.webclient.system.controller.WebClientEvent;

public class CustAddFromLibraryBean extends AddFromLibraryBean {
	@Override
	public synchronized void close() {
        super.close();
    }

	public int execute(MboSetRemote docs) throws MXException, RemoteException 
    {
        ControlHandler handler = creatingEvent.getSourceControl();
        String dataSrc = handler.getProperty("datasrc");
        DataBean attachments = app.getDataBean(dataSrc);
        int ret = 1;
        
        DataBean selectedFolder = Utility.getDataBean(sessionContext, "zz_appfolders");
        
        if (attachments != null)
        {
        	// doctype stays null when no folder bean is found in the session, and that null is
        	// passed on to the link creation.
        	String doctype = null;
        	if ( selectedFolder != null ){
        		doctype = selectedFolder.getString("doctype");
        	}
            MboSetRemote docLinksSet = attachments.getMboSet();
            
            //外掛點
            ((DoclinksSetRemote)docLinksSet).addDoclinksForSelectedDocinfo( ((DocinfoSetRemote)docs) , app.getId(), doctype);
            ret = attachments.execute();
            // On a save failure, the error is shown to the user and the unsaved link rows are
            // dropped by resetting the set. Then 1 is returned instead of the attachments bean's
            // result.
            try
            {
            	 if(app.getAppBean() != null){
            		((AppBean)app.getAppBean()).saveattachment();
                 } else {
                	save();
				}
                
            } catch (MXException e) {
                WebClientEvent currentEvent = sessionContext.getCurrentEvent();
                Utility.showMessageBox(currentEvent, e);
                docLinksSet.reset();
                return 1;
            }
        }
        // When the datasrc bean is missing, nothing is added and 1 is returned.
        return ret;
    }
}
