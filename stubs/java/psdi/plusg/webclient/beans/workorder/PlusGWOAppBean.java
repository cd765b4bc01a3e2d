/*
 * Stand-in for the host platform's work order app bean of its oil-and-gas add-on: an AppBean over work orders.
 */
package psdi.plusg.webclient.beans.workorder;

import psdi.webclient.system.beans.AppBean;

public class PlusGWOAppBean extends AppBean
{
}
