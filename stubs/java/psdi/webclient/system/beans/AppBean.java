/*
 * Stand-in for the host platform's AppBean: the bean of an application's main object and current record.
 * Holds only the members this project calls.
 */
package psdi.webclient.system.beans;

import java.rmi.RemoteException;

import psdi.mbo.MboRemote;
import psdi.mbo.MboSet;
import psdi.mbo.MboSetRemote;
import psdi.mbo.SqlFormat;
import psdi.server.MXServer;
import psdi.util.MXException;
import psdi.workflow.WFAssignmentRemote;
import psdi.workflow.WorkFlowServiceRemote;

public class AppBean extends DataBean
{
	public void initializeApp() throws MXException, RemoteException
	{
	}

	/** Saves the record with its new attachments. */
	public void saveattachment() throws MXException
	{
		save();
	}

	public int SAVE() throws MXException, RemoteException
	{
		save();
		return 1;
	}

	/**
	 * Routes the record through workflow: completes (accepts) the user's active assignment on it, or starts the
	 * app's process when none runs on it.
	 */
	public int ROUTEWF() throws MXException, RemoteException
	{
		save();
		MboRemote mbo = getMbo();
		WorkFlowServiceRemote workflow = (WorkFlowServiceRemote) MXServer.getMXServer().lookup("WORKFLOW");
		SqlFormat where = new SqlFormat("ownertable=:1 and ownerid=:2 and assignstatus='ACTIVE' and assigncode=:3");
		where.setObject(1, "WFASSIGNMENT", "OWNERTABLE", mbo.getName());
		where.setObject(2, "WFASSIGNMENT", "OWNERID", String.valueOf(mbo.getUniqueIDValue()));
		where.setObject(3, "WFASSIGNMENT", "ASSIGNCODE", mbo.getUserInfo().getPersonId());
		MboSetRemote assignments = MXServer.getMXServer().getMboSet("WFASSIGNMENT", mbo.getUserInfo());
		assignments.setWhere(where.format());
		MboRemote assignment = assignments.moveFirst();
		// An active assignment is completed at once as accepted; the host's ROUTEWF shows the user
		// a dialog to choose instead.
		if (assignment != null)
			workflow.completeAssignment((WFAssignmentRemote) assignment, "", true);
		else
			startProcess();
		return 1;
	}

	/** Starts the app's workflow process on the record, unless one runs on it. */
	public int launchwf() throws MXException, RemoteException
	{
		save();
		startProcess();
		return 1;
	}

	private void startProcess() throws MXException, RemoteException
	{
		MboRemote mbo = getMbo();
		SqlFormat where = new SqlFormat("ownertable=:1 and ownerid=:2 and active=1");
		where.setObject(1, "WFINSTANCE", "OWNERTABLE", mbo.getName());
		where.setObject(2, "WFINSTANCE", "OWNERID", String.valueOf(mbo.getUniqueIDValue()));
		MboSetRemote instances = MXServer.getMXServer().getMboSet("WFINSTANCE", mbo.getUserInfo());
		instances.setWhere(where.format());
		if (instances.isEmpty())
			((WorkFlowServiceRemote) MXServer.getMXServer().lookup("WORKFLOW")).initiateWorkflow(app.getWfProcess(), mbo);
	}

	/** A new record, which becomes the current one. */
	public int INSERT() throws MXException, RemoteException
	{
		chosen = getMboSet().add();
		app.recordChanged();
		return 1;
	}

	/** Makes the record of this unique id the current row, read from the database when it is not among the rows. */
	public void moveToUniqueId(long uid) throws MXException, RemoteException
	{
		MboSetRemote set = getMboSet();
		for (int i = 0; set.getMbo(i) != null; i++)
			if (set.getMbo(i).getUniqueIDValue() == uid) {
				setCurrentRow(i);
				app.recordChanged();
				return;
			}
		set.setWhere(((MboSet) set).getUniqueIDName() + "=" + uid);
		set.reset();
		setCurrentRow(0);
		app.recordChanged();
	}
}
