/*
 * Adds route stop rows numbered after the current last stop. Adding is refused while the route in
 * the app bean is still new. Both delete overloads print a trace line and then delegate unchanged.
 */
package pridavo.beans.itpm;

import java.rmi.RemoteException;

import psdi.mbo.MboRemote;
import psdi.mbo.MboSetRemote;
import psdi.util.MXApplicationException;
import psdi.util.MXException;
import psdi.webclient.system.beans.DataBean;

public class ITPMRouteStopDataBean extends DataBean {

	private static final int SEQ_INC = 1; // SEQUENCE 累加

	@Override
	public int addrow() throws MXException {
		try {
			MboRemote routeMbo = app.getAppBean().getMbo();
			if (routeMbo.isNew()) {
				String params[] = { "請先存檔，再新增設備位置" };
				throw new MXApplicationException("CustomMsg", "CustomErrorWithParam", params);
			}

			MboSetRemote routeStopMboSet = getMboSet();
			// Read before super.addrow() so the new row is not counted. It uses the last row's
			// STOPSEQUENCE, so stops 1, 2, 5 give 6 and an empty set gives 1.
			int lastSeq = routeStopMboSet.isEmpty() ? 0 : routeStopMboSet.moveLast().getInt("STOPSEQUENCE");

			super.addrow();

			MboRemote newMbo = getMbo();
			newMbo.setValue("STOPSEQUENCE", lastSeq + SEQ_INC);    /*順序*/

			fireDataChangedEvent();
			fireStructureChangedEvent();
		} catch (RemoteException e) {
			e.printStackTrace();
		}
		return 1;
	}

	public synchronized void delete() throws MXException, RemoteException {
		System.out.println("### ITPMRouteStopDataBean delete 00 ");
		super.delete();
	}

	public synchronized void delete(int i) throws MXException, RemoteException {
		System.out.println("### ITPMRouteStopDataBean delete i = " + i);
		super.delete(i);
	}

}
