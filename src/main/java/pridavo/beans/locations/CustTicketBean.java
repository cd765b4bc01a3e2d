/*
 * Runs the standard ticket action, then opens the SR_CPC application on the ticket whose UID was
 * read before execute. Any exception becomes a warning and the method returns 2.
 */
package pridavo.beans.locations;

import psdi.util.MXApplicationException;
import psdi.util.MXException;
import psdi.webclient.beans.location.TicketBean;

public class CustTicketBean extends TicketBean{

	/**
	 * 執行後開啟對應的SR單據畫面
	 */
	@Override
	public int execute() throws MXException {
        try {
        	// Read from the first row before super.execute runs. A value of 0 skips the redirect.
        	long uid = getMbo(0).getLong("TICKETUID");//紀錄SR的UID
        	int r = super.execute();
        	if (uid != 0) {
        		String redirectUrl = "/maximo/ui/maximo.jsp?event=loadapp&value=SR_CPC&uniqueid=" + uid; //是SR單據
        		clientSession.getCurrentApp().openURL(redirectUrl, false);
        	}
            return r;
        } catch(Exception e){
	        Object[] param = { e.getMessage() };
	        clientSession.addWarning(new MXApplicationException("CustomMsg", "CustomErrorWithParam", param));
	        // Returns 2 after adding the warning instead of rethrowing the exception.
	        return 2;   
	    }

	}



}
