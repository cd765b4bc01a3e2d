/*
 * Copies the current work order's asset rows into F_INSPREPORT and turns inspection rows flagged
 * abnormal into new SR records. copytoInspreport reads the MULTIASSETLOCCI rows whose recordkey
 * equals the work order number and saves one new F_INSPREPORT row for each. checkAbn walks the
 * work order's related F_INSPREPORT set, calls createsr for each flagged row and stores the
 * returned ticket id in srnum. Both methods then save the app bean and refresh the screen.
 */
package pridavo.beans.workorder;

import java.rmi.RemoteException;

import psdi.mbo.MboRemote;
import psdi.mbo.MboSetRemote;
import psdi.security.UserInfo;
import psdi.server.MXServer;
import psdi.util.MXException;
import psdi.util.logging.MXLogger;
import psdi.util.logging.MXLoggerFactory;
import psdi.webclient.system.beans.DataBean;

/**
 * 客制上傳未上傳資產明細功能
 * 
 */

public class CustINSPReportDataBean extends DataBean
{
	/**
	 * Same logger name as the work order app bean, so both write under one category.
	 */
	private final String APPLOGGER = "maximo.application.PlusGWO";
	MXLogger myLogger = MXLoggerFactory.getLogger(APPLOGGER);

	/**
	 * Both fields are reassigned on each copy or SR call, so the writes run as the system user,
	 * not the session user.
	 */
	MXServer mxServer;
	UserInfo ui;

	public void copytoInspreport() throws RemoteException, MXException
	{
		MboRemote workorder = app.getAppBean().getMbo();
		String recordkey = workorder.getString("wonum");
		myLogger.debug("---copytoInspreport start---");
		mxServer = MXServer.getMXServer();
		ui = mxServer.getSystemUserInfo();

		// get the MboSet
		MboSetRemote multiassetlocci = mxServer.getMboSet("multiassetlocci", ui);
		// Quotes in the number are doubled so it stays one SQL literal, e.g. A'1 becomes 'A''1'.
		multiassetlocci.setWhere("recordkey = '" + String.valueOf(recordkey).replace("'", "''") + "'");
		// The reset makes the new where clause take effect before count and getMbo.
		multiassetlocci.reset();
		for (int i = 0; i < multiassetlocci.count(); i++)
		{
			MboRemote assetlocci = multiassetlocci.getMbo(i);
			myLogger.debug("copy assetnum => " + assetlocci.getString("ASSETNUM"));
			// get F_INSPREPORT MboSet
			MboSetRemote f_inspreport = mxServer.getMboSet("F_INSPREPORT", ui);
			MboRemote f_inspreport_add = f_inspreport.add();

			f_inspreport_add.setValue("WONUM", recordkey, 11L);
			f_inspreport_add.setValue("ASSETNUM", assetlocci.getString("ASSETNUM"), 11L);
			f_inspreport_add.setValue("LOCATION", assetlocci.getString("LOCATION"), 11L);
			f_inspreport_add.setValue("SITEID", assetlocci.getString("SITEID"), 11L);
			f_inspreport_add.setValue("ORGID", assetlocci.getString("ORGID"), 11L);
			f_inspreport.save();
		}
		app.getAppBean().save();
		fireStructureChangedEvent();
		myLogger.debug("---copytoInspreport end---");

	}

	public void checkAbn() throws RemoteException, MXException
	{

		myLogger.debug("---check f_inspreport AbnFlag---");
		// get the F_INSPREPORT MboSet
		MboSetRemote f_inspreportSet = app.getAppBean().getMbo().getMboSet("F_INSPREPORT");

		myLogger.debug("---createsr start---");
		for (int i = 0; i < f_inspreportSet.count(); i++)
		{
			MboRemote f_inspreport = f_inspreportSet.getMbo(i);
			String isAbn = f_inspreport.getString("ABNOFLAG");
			// Only the value 1, in any case, starts an SR; any other flag leaves srnum untouched.
			if (isAbn.equalsIgnoreCase("1"))
			{
				String srnum = createsr(f_inspreport);
				// srnum is held on the row until the set save after the loop.
				f_inspreport.setValue("srnum", srnum, 11L);
			}
		}
		f_inspreportSet.save();
		app.getAppBean().save();
		fireStructureChangedEvent();
		myLogger.debug("---createsr end---");
	}

	public String createsr(MboRemote f_inspreport) throws RemoteException, MXException
	{

		myLogger.debug("---create sr, assetnum => " + f_inspreport.getString("ASSETNUM") + "---");
		mxServer = MXServer.getMXServer();
		ui = mxServer.getSystemUserInfo();

		// getting the SR MboSet
		MboSetRemote sr = mxServer.getMboSet("SR", ui);
		MboRemote sr_add = sr.add();

		// set asset, location and description
		sr_add.setValue("ASSETNUM", f_inspreport.getString("ASSETNUM"), 11L);
		sr_add.setValue("LOCATION", f_inspreport.getString("LOCATION"), 11L);
		sr_add.setValue("DESCRIPTION", f_inspreport.getString("REMARK"), 11L);
		// The ticket id is read before the save, so the value returned is whatever the new row
		// holds right after the add.
		String ticketid = sr_add.getString("TICKETID");
		sr.save();
		myLogger.debug("---ticketid => " + ticketid + "---");

		return ticketid;

	}

}
