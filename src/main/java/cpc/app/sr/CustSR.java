package cpc.app.sr;

import psdi.app.ticket.Ticket;
import psdi.mbo.MboSet;

/**
 * 服務申請 (SR) 的 Mbo 類別。
 */
public class CustSR extends Ticket {

	/**
	 * Adds no behavior of its own; all ticket logic is inherited.
	 */
	public CustSR(MboSet ms) {
		super(ms);
	}
}
