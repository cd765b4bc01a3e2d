/*
 * Stand-in for the host platform's workflow instance: the Mbo class of WFINSTANCE, a process running on a
 * record. Holds only the members this project calls.
 */
package psdi.workflow;

import java.rmi.RemoteException;

import psdi.mbo.Mbo;
import psdi.mbo.MboRemote;
import psdi.mbo.MboSet;
import psdi.mbo.MboSetRemote;
import psdi.server.MXServer;
import psdi.util.MXApplicationException;
import psdi.util.MXException;

public class WFInstance extends Mbo
{
	public WFInstance(MboSet ms)
	{
		super(ms);
	}

	/** The actions of this instance's process. */
	public WFAction.Actions getActions() throws MXException, RemoteException
	{
		return new WFAction.Actions((MboSet) getMboSet("ACTIONS"));
	}

	/** Completes the active assignment of this id with the action of this id. */
	public void completeWorkflowAssignment(int assignId, int actionId, String memo) throws MXException, RemoteException
	{
		MboSetRemote assignments = getMboSet("ACTIVEASSIGNMENTS");
		for (MboRemote assignment = assignments.moveFirst(); assignment != null; assignment = assignments.moveNext()) {
			if (assignment.getInt("ASSIGNID") != assignId)
				continue;
			MboSetRemote actions = getMboSet("ACTIONS");
			boolean accept = true;
			for (MboRemote action = actions.moveFirst(); action != null; action = actions.moveNext())
				if (action.getInt("ACTIONID") == actionId)
					accept = action.getBoolean("ISPOSITIVE");
			((WorkFlowServiceRemote) MXServer.getMXServer().lookup("WORKFLOW")).completeAssignment((WFAssignmentRemote) assignment, memo, accept);
			return;
		}
		throw new MXApplicationException("workflow", "assignmentnotactive");
	}
}
