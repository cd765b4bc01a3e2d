/*
 * Stand-in for the host platform's library documents (DOCINFO) set. Holds only the members this project calls.
 */
package psdi.app.doclink;

import psdi.mbo.MboSetRemote;

public interface DocinfoSetRemote extends MboSetRemote
{
}
