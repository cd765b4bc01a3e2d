/*
 * Stand-in for the host platform's workflow service, looked up as "WORKFLOW". Holds only the members this
 * project calls.
 */
package psdi.workflow;

import java.rmi.RemoteException;

import psdi.mbo.MboRemote;
import psdi.util.MXException;

public interface WorkFlowServiceRemote
{
	MboRemote initiateWorkflow(String processName, MboRemote mbo) throws MXException, RemoteException;

	void completeAssignment(WFAssignmentRemote assignment, String memo, boolean accept) throws MXException, RemoteException;
}
