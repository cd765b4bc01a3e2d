package cpc.app.workorder;

import psdi.app.workorder.WO;
import psdi.mbo.MboSet;

/**
 * 工單 (WORKORDER) 的 Mbo 類別。
 */
public class CustPlusGWO extends WO {

	/**
	 * Adds no behaviour of its own, only the framework constructor.
	 */
	public CustPlusGWO(MboSet ms) {
		super(ms);
	}
}
