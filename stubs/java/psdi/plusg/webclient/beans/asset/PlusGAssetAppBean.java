/*
 * Stand-in for the host platform's asset app bean of its oil-and-gas add-on: an AppBean over assets.
 */
package psdi.plusg.webclient.beans.asset;

import psdi.webclient.system.beans.AppBean;

public class PlusGAssetAppBean extends AppBean
{
}
