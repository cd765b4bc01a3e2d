/*
 * Stand-in for the host platform's workflow action (a WFACTION row).
 */
package psdi.workflow;

import psdi.mbo.MboRemote;

public interface WFActionRemote extends MboRemote
{
}
