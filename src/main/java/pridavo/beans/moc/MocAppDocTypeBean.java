package pridavo.beans.moc;

import java.rmi.RemoteException;

import psdi.mbo.MboRemote;
import psdi.mbo.MboSetRemote;
import psdi.util.MXException;
import psdi.webclient.system.beans.DataBean;

public class MocAppDocTypeBean extends DataBean {

	@Override
	protected void initialize() throws MXException, RemoteException 	{
		super.initialize();
		mboSetRemote = getMboSet();
		// Lists only the doc types defined for the MOCRQ app; reset reapplies the filter.
		mboSetRemote.setWhere("app='MOCRQ'");
		mboSetRemote.reset();
		
		
		MboRemote mocMbo = app.getAppBean().getMbo();
		
		for (int i=0; i<mboSetRemote.count(); i++) {
			MboRemote appdoctypeMbo = mboSetRemote.getMbo(i);
			
			String doctype = appdoctypeMbo.getString("DOCTYPE");
			// Single quotes are doubled so a doc type that contains a quote still gives a valid
			// SQL string literal; the count is kept in ZZ_DOCLINKS_COUNT for display. Each doc type
			// names its own set, since a set got again under the same name keeps its first filter.
			MboSetRemote doclinksMboSet = mocMbo.getMboSet(
					"$Doclinks" + doctype, "DOCLINKS", 
					"DOCTYPE='" + doctype.replace("'", "''") + "' and OWNERTABLE='SR' and OWNERID=" + mocMbo.getUniqueIDValue());
			appdoctypeMbo.setValue("ZZ_DOCLINKS_COUNT", doclinksMboSet.count());
		}
	}
	
}
