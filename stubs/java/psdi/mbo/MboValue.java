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

	MboValue()
	{
	}

	public void addMboValueListener(MAXTableDomain listener)
	{
		listeners.add(listener);
	}
}
