/*
 * Stand-in for the host platform's library documents (DOCINFO) set.
 */
package psdi.app.doclink;

import psdi.mbo.MboSet;

public class DocinfoSet extends MboSet implements DocinfoSetRemote
{
}
