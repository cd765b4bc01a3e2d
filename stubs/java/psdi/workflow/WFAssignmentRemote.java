/*
 * Stand-in for the host platform's workflow assignment (a WFASSIGNMENT row).
 */
package psdi.workflow;

import psdi.mbo.MboRemote;

public interface WFAssignmentRemote extends MboRemote
{
}
