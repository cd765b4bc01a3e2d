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
}
