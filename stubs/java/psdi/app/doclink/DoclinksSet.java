/*
 * Stand-in for the host platform's attachments (DOCLINKS) set: a new attachment is made by the signed-in user
 * now; library documents are attached by linking their DOCINFO rows.
 */
package psdi.app.doclink;

import java.rmi.RemoteException;
import java.util.Date;

import psdi.mbo.MboRemote;
import psdi.mbo.MboSet;
import psdi.util.MXException;

public class DoclinksSet extends MboSet implements DoclinksSetRemote
{
	@Override
	public MboRemote add() throws MXException, RemoteException
	{
		MboRemote doclink = super.add();
		doclink.setValue("CREATEBY", getUserInfo().getPersonId());
		doclink.setValue("CREATEDATE", new Date());
		return doclink;
	}

	/** Adds an attachment of this application and document type for each library document the user ticked. */
	public void addDoclinksForSelectedDocinfo(DocinfoSetRemote docs, String app, String doctype) throws MXException, RemoteException
	{
		for (MboRemote doc : docs.getSelection()) {
			MboRemote doclink = add();
			doclink.setValue("DOCINFOID", doc.getString("DOCINFOID"));
			for (String attr : new String[] { "DOCUMENT", "DESCRIPTION", "URLNAME" })
				doclink.setValue(attr, doc.getString(attr));
			doclink.setValue("APP", app);
			doclink.setValue("DOCTYPE", doctype);
		}
	}
}
