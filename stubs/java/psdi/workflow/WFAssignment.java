/*
 * Stand-in for the host platform's workflow assignment: the Mbo class of WFASSIGNMENT.
 */
package psdi.workflow;

import psdi.mbo.Mbo;
import psdi.mbo.MboSet;

public class WFAssignment extends Mbo implements WFAssignmentRemote
{
	public WFAssignment(MboSet ms)
	{
		super(ms);
	}
}
