/*
 * Review bean that only sets the creator's inlisttab property to true before the standard
 * initialization runs.
 */
package pridavo.beans.pssr;

import java.rmi.RemoteException;

import psdi.util.MXException;
import psdi.webclient.system.beans.DataBean;

/**
 * 
 * 審查 Bean
 * 
 */
public class PssrReviewBean extends DataBean
{
   

    @Override
    protected void initialize() throws MXException, RemoteException
    {
    	// 初始化前先標記 inlisttab
    	creator.setProperty("inlisttab", "true");
        super.initialize();
    }
    
}
