/*
 * Stand-in for the host platform's folder (document type) selection dialog bean: a data source over a new
 * attachment row whose DOCTYPE the user picks.
 */
package psdi.webclient.beans.doclinks;

import psdi.webclient.system.beans.DataBean;

public class SelectFolderBean extends DataBean
{
}
