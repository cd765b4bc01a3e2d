/*
 * Stand-in for the host platform's MboValue: one attribute of a row, with the lookups (listeners) set on it.
 * Holds only the members this project calls.
 */
package psdi.mbo;

import java.util.ArrayList;
import java.util.List;

public class MboValue
{
	private final List<MAXTableDomain> listeners = new ArrayList<MAXTableDomain>();
	private final Mbo mbo;
	private final String name;

	MboValue(Mbo mbo, String name)
	{
		this.mbo = mbo;
		this.name = name;
	}

	/** The value before the latest change: the value read when the attribute has not changed. */
	public MaxType getPreviousValue() throws java.rmi.RemoteException, psdi.util.MXException
	{
		return new MaxType(mbo.previous.containsKey(name) ? mbo.previous.get(name) : mbo.values.get(name));
	}

	/** Whether the attribute changed since the row was read or saved. */
	public boolean isModified()
	{
		return mbo.modified.contains(name);
	}

	public MaxType getCurrentValue() throws java.rmi.RemoteException, psdi.util.MXException
	{
		return new MaxType(mbo.values.get(name));
	}

	/** Sets or clears access flags (READONLY...) of the attribute. */
	public void setFlag(long flag, boolean state) throws java.rmi.RemoteException
	{
		mbo.setFieldFlag(name, flag, state);
	}

	public void addMboValueListener(MAXTableDomain listener)
	{
		listeners.add(listener);
	}

	/**
	 * The rows the attribute's lookup offers: those of its latest listener, else of the table domain that
	 * MAXATTRIBUTE names for the attribute; none without one.
	 */
	public MboSetRemote getList() throws psdi.util.MXException, java.rmi.RemoteException
	{
		if (listeners.isEmpty()) {
			psdi.server.MXServer server = psdi.server.MXServer.getMXServer();
			MboSetRemote attributes = server.getMboSet("MAXATTRIBUTE", server.getSystemUserInfo());
			SqlFormat where = new SqlFormat("objectname=:1 and attributename=:2");
			where.setObject(1, "MAXATTRIBUTE", "OBJECTNAME", mbo.getName());
			where.setObject(2, "MAXATTRIBUTE", "ATTRIBUTENAME", name);
			attributes.setWhere(where.format());
			if (attributes.isEmpty())
				return null;
			MAXTableDomain domain = new MAXTableDomain(this);
			domain.setDomainId(attributes.getString("DOMAINID"));
			addMboValueListener(domain);
		}
		return listeners.get(listeners.size() - 1).getList();
	}

	/**
	 * Sets the attribute from a row its lookup offered: each target of the lookup's key map gets the row's
	 * value of its source; without a map, the attribute gets the row's value of the same name.
	 */
	public void setValueFromLookup(MboRemote chosen) throws psdi.util.MXException, java.rmi.RemoteException
	{
		MAXTableDomain domain = listeners.isEmpty() ? null : listeners.get(listeners.size() - 1);
		if (domain == null || domain.targetKeys == null) {
			mbo.setValue(name, chosen.getString(name));
			return;
		}
		for (int i = 0; i < domain.targetKeys.length; i++)
			mbo.setValue(domain.targetKeys[i], chosen.getString(domain.sourceKeys[i]));
	}

	public String getString() throws psdi.util.MXException, java.rmi.RemoteException
	{
		return mbo.getString(name);
	}
}
