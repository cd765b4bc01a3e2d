/*
 * Stand-in for the host platform's value translator: a synonym domain's value (SYNONYMDOMAIN.VALUE) stands for
 * its internal value (MAXVALUE). Holds only the members this project calls.
 */
package psdi.mbo;

import java.rmi.RemoteException;

import psdi.server.MXServer;
import psdi.util.MXException;

public class Translate
{
	/** The internal value of a synonym; a value that is no synonym of the domain is its own. */
	public String toInternalString(String domainId, String value) throws MXException, RemoteException
	{
		MboSetRemote synonyms = MXServer.getMXServer().getMboSet("SYNONYMDOMAIN", MXServer.getMXServer().getSystemUserInfo());
		SqlFormat where = new SqlFormat("domainid=:1 and value=:2");
		where.setObject(1, "SYNONYMDOMAIN", "DOMAINID", domainId);
		where.setObject(2, "SYNONYMDOMAIN", "VALUE", value);
		synonyms.setWhere(where.format());
		return synonyms.isEmpty() ? value : synonyms.getString("MAXVALUE");
	}
}
