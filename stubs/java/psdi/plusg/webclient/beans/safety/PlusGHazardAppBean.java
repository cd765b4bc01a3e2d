/*
 * Stand-in for the host platform's hazards app bean: an AppBean over HAZARD.
 */
package psdi.plusg.webclient.beans.safety;

import psdi.webclient.system.beans.AppBean;

public class PlusGHazardAppBean extends AppBean
{
}
