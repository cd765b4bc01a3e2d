/*
 * Stand-in for the host platform's MAXTableDomain: the list a lookup of an attribute offers, the rows of an
 * object (set with setRelationship, else the object of the table domain's MAXTABLEDOMAIN row) meeting the
 * list criteria.
 */
package psdi.mbo;

import java.rmi.RemoteException;

import psdi.server.MXServer;
import psdi.util.MXException;

public class MAXTableDomain
{
	private final MboValue mboValue;
	private String objectName;
	private String relationshipWhere;
	private String listCriteria;
	private String domainId;
	String[] targetKeys;
	String[] sourceKeys;

	public MAXTableDomain(MboValue mboValue)
	{
		this.mboValue = mboValue;
	}

	public void setRelationship(String objectName, String where)
	{
		this.objectName = objectName;
		this.relationshipWhere = where;
	}

	public void setListCriteria(String listCriteria)
	{
		this.listCriteria = listCriteria;
	}

	public void setDomainId(String domainId)
	{
		this.domainId = domainId;
	}

	/** Which attribute of the chosen row goes to which attribute of this row. */
	public void setLookupKeyMapInOrder(String[] targetKeys, String[] sourceKeys)
	{
		this.targetKeys = targetKeys;
		this.sourceKeys = sourceKeys;
	}

	public MboSetRemote getList() throws MXException, RemoteException
	{
		MXServer server = MXServer.getMXServer();
		String object = objectName;
		if (object == null) {
			MboSetRemote domains = server.getMboSet("MAXTABLEDOMAIN", server.getSystemUserInfo());
			SqlFormat where = new SqlFormat("domainid=:1");
			where.setObject(1, "MAXTABLEDOMAIN", "DOMAINID", domainId);
			domains.setWhere(where.format());
			object = domains.getString("OBJECTNAME");
		}
		MboSetRemote list = server.getMboSet(object, server.getSystemUserInfo());
		// A :attr in the relationship's where clause stays unbound in this stub. The host platform
		// binds it to the values of this attribute's row.
		String where = relationshipWhere == null ? "" : relationshipWhere;
		if (listCriteria != null)
			where = (where.isEmpty() ? "" : "(" + where + ") and ") + "(" + listCriteria + ")";
		list.setWhere(where);
		list.reset();
		return list;
	}
}
