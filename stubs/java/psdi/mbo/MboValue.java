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

	/** Sets or clears access flags (READONLY...) of the attribute. */
	public void setFlag(long flag, boolean state) throws java.rmi.RemoteException
	{
		mbo.setFieldFlag(name, flag, state);
	}

	public void addMboValueListener(MAXTableDomain listener)
	{
		listeners.add(listener);
	}

	/** The rows the attribute's lookup offers: those of its latest listener; none without one. */
	public MboSetRemote getList() throws psdi.util.MXException, java.rmi.RemoteException
	{
		return listeners.isEmpty() ? null : listeners.get(listeners.size() - 1).getList();
	}
}
