/*
 * Stand-in for the host platform's preventive maintenance app bean: an AppBean over PM.
 */
package psdi.webclient.beans.pm;

import psdi.webclient.system.beans.AppBean;

public class PMAppBean extends AppBean
{
}
