/*
 * On start-up, sets the header's default range: START_TO becomes now and START_FROM the same
 * moment one calendar year earlier. A structure-changed event then refreshes the page so the
 * screen shows both defaults.
 */
package pridavo.beans.moc;

import com.ibm.icu.util.Calendar;

import java.rmi.RemoteException;
import java.util.Date;

import psdi.mbo.MboConstants;
import psdi.mbo.MboRemote;
import psdi.util.MXException;
import psdi.webclient.system.beans.DataBean;

public class MocDeptStHeaderBean extends DataBean
{
	@Override
	protected void initialize() throws MXException, RemoteException
	{
		super.initialize();

		MboRemote mbo = getMbo();

		Date now = new Date();
		// NOACCESSCHECK lets the default be set even where the field is read-only.
		mbo.setValue("START_TO", now, MboConstants.NOACCESSCHECK);

		Calendar cal = Calendar.getInstance();
		cal.setTime(now);
		cal.add(Calendar.YEAR, -1);
		mbo.setValue("START_FROM", cal.getTime(), MboConstants.NOACCESSCHECK);

		this.fireStructureChangedEvent();
	}
}
