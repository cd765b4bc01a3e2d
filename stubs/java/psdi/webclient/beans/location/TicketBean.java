/*
 * Stand-in for the host platform's dialog that creates a service request: execute saves the new ticket.
 */
package psdi.webclient.beans.location;

import psdi.util.MXException;
import psdi.webclient.system.beans.DataBean;

public class TicketBean extends DataBean
{
	@Override
	public int execute() throws MXException
	{
		save();
		return 1;
	}
}
