/*
 * Stand-in for the host platform's workflow action: the Mbo class of WFACTION. The actions of a process
 * are its WFACTION rows; ISPOSITIVE tells the accept action from the reject one.
 */
package psdi.workflow;

import java.rmi.RemoteException;

import psdi.mbo.Mbo;
import psdi.mbo.MboSet;
import psdi.util.MXException;

public class WFAction extends Mbo implements WFActionRemote
{
	public WFAction(MboSet ms)
	{
		super(ms);
	}

	/** The actions of a process, the accept one or the reject one chosen with getAction. */
	public static class Actions
	{
		private final MboSet actions;

		Actions(MboSet actions)
		{
			this.actions = actions;
		}

		public WFActionRemote getAction(boolean positive) throws MXException, RemoteException
		{
			for (int i = 0; actions.getMbo(i) != null; i++)
				if (actions.getMbo(i).getBoolean("ISPOSITIVE") == positive)
					return (WFActionRemote) actions.getMbo(i);
			return null;
		}
	}
}
