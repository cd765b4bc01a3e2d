/*
 * Opens as a dialog that holds one new record tied to the current main record, and saves it when
 * the dialog executes. initialize empties the bean's set and adds the row, and execute saves the
 * set before the base class finishes.
 */
package pridavo.beans.pssr;

import java.rmi.RemoteException;
import java.util.Date;

import psdi.mbo.MboRemote;
import psdi.mbo.MboSetRemote;
import psdi.util.MXException;
import psdi.webclient.system.beans.DataBean;

public class PssrCollaborativeBean extends DataBean
{

    @Override
    protected void initialize() throws MXException, RemoteException
    {
        super.initialize();
        
        MboSetRemote mboSet =  this.getMboSet();
        // The always-false filter and reset leave no fetched rows, so the row added below is the
        // only one in the set.
        mboSet.setWhere("1=0");
        mboSet.reset();
        this.fireDataChangedEvent();
        this.fireStructureChangedEvent();
        
        // new 一筆
        MboRemote mainMbo = (MboRemote)this.app.getAppBean().getMbo();
        MboRemote newMbo = mboSet.add();
        newMbo.setValue("PSSR_NO", mainMbo.getString("PSSR_NO"));
        newMbo.setValue("CREATEBY", mainMbo.getUserInfo().getPersonId());
        newMbo.setValue("CREATEDATE", new Date());    
    }
    
    @Override
    public synchronized int execute() throws MXException, RemoteException
    {
        this.getMboSet().save();
        return super.execute();
    }
    

}
