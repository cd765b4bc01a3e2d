/*
 * Stand-in for the host platform's location app bean of its oil-and-gas add-on: an AppBean over locations.
 */
package psdi.plusg.webclient.beans.location;

import psdi.webclient.system.beans.AppBean;

public class PlusGLocationAppBean extends AppBean
{
}
