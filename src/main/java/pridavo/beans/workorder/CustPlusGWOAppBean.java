/*
 * Adds menu actions to the work order app bean. These check that a record is a top-level ATO work
 * order, open an export page for a top-level order, run two list searches over a fixed where
 * clause, ask before sending a CREATEWO event, and save around workflow routing. checkBeforeWF is
 * a hook that both workflow methods consult, and here it always passes. The session user captured
 * in initialize is later read by getDefaultDept.
 */
package pridavo.beans.workorder;

import cpc.app.util.StringUtil;

import pridavo.beans.util.UiWebUtil;

import java.rmi.RemoteException;
import java.sql.ResultSet;

import psdi.mbo.DBShortcut;
import psdi.plusg.webclient.beans.workorder.PlusGWOAppBean;
import psdi.security.ConnectionKey;
import psdi.security.UserInfo;
import psdi.server.MXServer;
import psdi.util.MXException;
import psdi.util.logging.MXLogger;
import psdi.util.logging.MXLoggerFactory;
import psdi.webclient.system.controller.WebClientEvent;
import psdi.webclient.system.runtime.WebClientRuntime;

public class CustPlusGWOAppBean extends PlusGWOAppBean
{
	private final String APPLOGGER = "maximo.application.PlusGWO";
	private MXLogger m_Mylog = MXLoggerFactory.getLogger(APPLOGGER);

	/**
	 * getDefaultDept reads this user's person id, so it is only usable after initialize has run.
	 */
	UserInfo ui;

	protected void initialize() throws MXException, RemoteException
	{
		super.initialize();
		ui = getMXSession().getUserInfo();
	}

	public void initializeApp() throws MXException, RemoteException
	{
		super.initializeApp();
	}

	/**
	 * Returns 2 only when F_WORKTYPE is ATO and PARENT is null or empty; otherwise it shows a
	 * message box and returns 1. For example, work type ATO with a parent set gives 1.
	 */
	public int TAWOEXP() throws psdi.util.MXException, java.rmi.RemoteException
	{
		int rtnValue = 1;
		if (getString("F_WORKTYPE") != null && getString("F_WORKTYPE").equals("ATO")
				&& (getString("PARENT") == null || getString("PARENT").equals("")))
			rtnValue = 2;
		else
		{
			clientSession.showMessageBox(clientSession.getCurrentEvent(), "系統訊息", "工單" + getString("WONUM") + "不是大修工單母工單",
					1);
		}

		return rtnValue;
	}

	/**
	 * Same check, message and return values as TAWOEXP.
	 */
	public int TAWOEXP2() throws psdi.util.MXException, java.rmi.RemoteException
	{
		int rtnValue = 1;
		if (getString("F_WORKTYPE") != null && getString("F_WORKTYPE").equals("ATO")
				&& (getString("PARENT") == null || getString("PARENT").equals("")))
			rtnValue = 2;
		else
		{
			clientSession.showMessageBox(clientSession.getCurrentEvent(), "系統訊息", "工單" + getString("WONUM") + "不是大修工單母工單",
					1);
		}

		return rtnValue;
	}

	public int EXPTAWO() throws psdi.util.MXException, java.rmi.RemoteException
	{
		m_Mylog.debug("******** Enter method EXPTAWO() ********");

		// Only an order without a parent opens the export page; one with a parent gets the message
		// instead.
		if (getString("PARENT") != null && !getString("PARENT").equals(""))
		{
			clientSession.showMessageBox(clientSession.getCurrentEvent(), "系統訊息", "工單" + getString("WONUM") + "不是大修工單母工單",
					1);
		}
		else
		{
			String wonum = getString("WONUM");
			// The number goes both into the HTTP session as WONUM and, encoded, into the URL
			// query.
			clientSession.getRequest().getSession().setAttribute("WONUM", wonum);
			m_Mylog.debug("WONUM = " + wonum);

			String encodedWONUM = StringUtil.encode(StringUtil.string2Unicode(wonum));
			String options = "width=700,height=450,"
					+ "status=yes,resizable=yes,"
					+ "top=100,left=200,dependent=yes,alwaysRaised=no,modal=yes";

			String hostname = clientSession.getRequest().getServerName();

			String http = MXServer.getMXServer().getProperty("mxe.http");
			String url = http + "://" + hostname + "/maximo/webclient/utility/ExpWOTmp.jsp?WONUM=" + encodedWONUM;

			clientSession.getCurrentApp().openURL(url, true, null, options);
		}
		m_Mylog.debug("******** Leave method EXPTAWO() ********");

		return 1;
	}

	public int SEARCH_ALL() throws RemoteException, MXException
	{
		// QBE is cleared first so earlier filters do not narrow the fixed where clause.
		resultsBean.resetQbe();
		resultsBean.setAppWhere("(woclass = 'WORKORDER' or woclass = 'ACTIVITY') and (istask = 0 and siteid = 'M70')");
		resultsBean.setOrderBy("wonum desc");
		resultsBean.reset();
		resultsBean.fireStructureChangedEvent();
		resultsBean.refreshTable();
		return 1;
	}

	public int SEARCH_CLS() throws RemoteException, MXException
	{
		resultsBean.resetQbe();
		resultsBean.setAppWhere("(woclass = 'WORKORDER' or woclass = 'ACTIVITY') and (istask = 0 and siteid = 'M70')");
		// Departments starting with 8A, 8B or 8I filter on F_DEPT, and any other non-empty value
		// filters on F_OWNERDEPT; a null or empty department adds no department filter.
		String dept = getDefaultDept();
		if (dept != null && !dept.equals(""))
		{
			if (dept.startsWith("8A") || dept.startsWith("8B") || dept.startsWith("8I"))
			{
				resultsBean.setQbe("F_DEPT", "=" + dept);
			}
			else
			{
				resultsBean.setQbe("F_OWNERDEPT", "=" + dept);
			}
		}
		// The comma-separated values match either status, CAN or CLOSE.
		resultsBean.setQbe("STATUS", "=CAN,=CLOSE");
		resultsBean.setOrderBy("wonum desc");
		resultsBean.reset();
		resultsBean.fireStructureChangedEvent();
		resultsBean.refreshTable();
		return 1;
	}

	/**
	 * Reads f_dept for the session user's person over a system connection. With several rows the
	 * last one wins; with no row, or an error before any row, the result stays empty. A null
	 * column gives null, which callers check for.
	 */
	private String getDefaultDept() throws RemoteException, MXException
	{
		String dept = "";
		MXServer mxServer = MXServer.getMXServer();
		ConnectionKey conKey = mxServer.getSystemUserInfo().getConnectionKey();
		DBShortcut dbs = new DBShortcut();
		dbs.connect(conKey);
		try
		{
			String szSQL = "select f_dept from PERSON where PERSONID='"
					+ String.valueOf(ui.getPersonId()).replace("'", "''") + "'";
			ResultSet rs = dbs.executeQuery(szSQL);
			while (rs.next())
			{
				dept = rs.getString(1);
			}
			rs.close();
			dbs.commit();
		}
		catch (Exception ex)
		{
			ex.printStackTrace();
		}
		finally
		{
			// Closing in finally releases the connection even when the query fails.
			dbs.close();
		}
		return dept;
	}

	public int ZZ_CREATEWO_CHECK() throws psdi.util.MXException, java.rmi.RemoteException
	{
		// On the first pass confirm throws to show the question, and CREATEWO is sent only after a
		// yes.
		if (UiWebUtil.confirm("是否新增協辦單？", getMboSet().getUserInfo()))
		{
			WebClientEvent event = new WebClientEvent("CREATEWO", this.app.getId(), "", this.clientSession);
			WebClientRuntime.sendEvent(event);
		}
		return 1;
	}

	/**
	 * Hook for pre-workflow checks; returning false makes ROUTEWF and launchwf return 0 without
	 * calling the parent.
	 */
	public boolean checkBeforeWF() throws MXException, RemoteException
	{
		return true;
	}

	public int ROUTEWF() throws MXException, RemoteException
	{
		// ROUTEWF saves before the check, while launchwf checks first, so a failed check still
		// leaves this record saved here.
		save();
		if (!this.checkBeforeWF())
			return 0;
		return super.ROUTEWF();
	}

	public int launchwf() throws MXException, RemoteException
	{
		if (!this.checkBeforeWF())
			return 0;
		save();
		return super.launchwf();
	}

}
