/*
 * Stand-in for the host platform's attachments table bean: a data source over the record's attachments.
 */
package psdi.webclient.beans.doclinks;

import psdi.webclient.system.beans.DataBean;

public class DocLinksControlBean extends DataBean
{
}
