/*
 * Adds rows to the abnormal inspection list, stamping each new row with the entering user and the
 * current time.
 */
package pridavo.beans.itpm;

import java.rmi.RemoteException;
import java.util.Date;

import psdi.mbo.MAXTableDomain;
import psdi.mbo.Mbo;
import psdi.mbo.MboSetRemote;
import psdi.mbo.MboValue;
import psdi.util.MXException;
import psdi.webclient.system.beans.DataBean;

public class ZzWoInspAbnormalDataBean extends DataBean {

    @Override
    public int addrow() throws MXException {
		super.addrow();
		try {
			Mbo mbo = (Mbo) getMbo();
			mbo.setValue("ENTEREDBY", mbo.getUserName());
			mbo.setValue("ENTEREDDATE", new Date());
			// For each added row, the LOCATION value list is replaced with the ZZ_LOC_DEPT_ABN
			// domain, and the picked LOCATION is copied back. A RemoteException is only printed;
			// an MXException is printed and rethrown.
			MboValue mv = mbo.getMboValue("LOCATION");
			MAXTableDomain mvl = new MAXTableDomain(mv) {

				@Override
				public MboSetRemote getList() throws psdi.util.MXException, RemoteException {
					setDomainId("ZZ_LOC_DEPT_ABN");
					String[] targetKeys = { "LOCATION" };
					String[] sourceKeys = { "LOCATION" };
					setLookupKeyMapInOrder(targetKeys, sourceKeys);
					return super.getList();
				}
			};
			mv.addMboValueListener(mvl);
		} catch (RemoteException e) {
			e.printStackTrace();
		} catch (MXException e) {
			e.printStackTrace();
			throw e;
		}
		return 1;
	}

}
