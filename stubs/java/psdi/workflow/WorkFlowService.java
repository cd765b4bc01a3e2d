/*
 * Stand-in for the host platform's workflow service. Process definitions are not rebuilt: starting a
 * process on a record adds a WFINSTANCE and an active WFASSIGNMENT of the person who starts it; completing
 * an assignment (accept or reject) closes it and writes a WFASSIGNCOMP WFTRANSACTION.
 */
package psdi.workflow;

import java.rmi.RemoteException;
import java.util.Date;

import psdi.mbo.MboRemote;
import psdi.mbo.MboSetRemote;
import psdi.server.MXServer;
import psdi.util.MXException;

public class WorkFlowService implements WorkFlowServiceRemote
{
	public MboRemote initiateWorkflow(String processName, MboRemote mbo) throws MXException, RemoteException
	{
		MXServer server = MXServer.getMXServer();
		MboSetRemote instances = server.getMboSet("WFINSTANCE", mbo.getUserInfo());
		MboRemote instance = instances.add();
		instance.setValue("WFID", instance.getUniqueIDValue());
		instance.setValue("PROCESSNAME", processName);
		instance.setValue("OWNERTABLE", mbo.getName());
		instance.setValue("OWNERID", mbo.getUniqueIDValue());
		instance.setValue("ACTIVE", true);
		instance.setValue("STARTTIME", new Date());
		MboRemote assignment = instance.getMboSet("ACTIVEASSIGNMENTS").add();
		assignment.setValue("PROCESSNAME", processName);
		// Each instance gets one assignment, with id 1, held by the person who starts it. The
		// platform instead assigns from the process's task nodes.
		assignment.setValue("ASSIGNID", 1);
		assignment.setValue("OWNERTABLE", mbo.getName());
		assignment.setValue("OWNERID", mbo.getUniqueIDValue());
		assignment.setValue("ASSIGNCODE", mbo.getUserInfo().getPersonId());
		assignment.setValue("ASSIGNSTATUS", "ACTIVE");
		assignment.setValue("STARTDATE", new Date());
		instances.save();
		return instance;
	}

	/** Completes the assignment as it stands in the database, where it must still be active. */
	public void completeAssignment(WFAssignmentRemote shown, String memo, boolean accept) throws MXException, RemoteException
	{
		MboSetRemote current = MXServer.getMXServer().getMboSet("WFASSIGNMENT", shown.getUserInfo());
		current.setWhere("WFASSIGNMENTID=" + shown.getUniqueIDValue() + " and ASSIGNSTATUS='ACTIVE'");
		MboRemote assignment = current.moveFirst();
		if (assignment == null)
			throw new psdi.util.MXApplicationException("workflow", "assignmentnotactive");
		assignment.setValue("ASSIGNSTATUS", "COMPLETE");
		MboSetRemote transactions = MXServer.getMXServer().getMboSet("WFTRANSACTION", assignment.getUserInfo());
		MboRemote transaction = transactions.add();
		transaction.setValue("TRANSTYPE", "WFASSIGNCOMP");
		transaction.setValue("PROCESSNAME", assignment.getString("PROCESSNAME"));
		transaction.setValue("WFID", assignment.getLong("WFID"));
		transaction.setValue("ASSIGNID", assignment.getInt("ASSIGNID"));
		transaction.setValue("OWNERTABLE", assignment.getString("OWNERTABLE"));
		transaction.setValue("OWNERID", assignment.getLong("OWNERID"));
		transaction.setValue("PERSONID", assignment.getUserInfo().getPersonId());
		transaction.setValue("TRANSDATE", new Date());
		transaction.setValue("MEMO", memo);
		transaction.setValue("ACCEPTED", accept);
		assignment.getThisMboSet().save();
		transactions.save();
	}
}
