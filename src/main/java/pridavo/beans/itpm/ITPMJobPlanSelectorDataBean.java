/*
 * Dialog bean that lets the user pick a job plan and assign it to every ROUTE_STOP of the main app
 * record. initialize attaches a table-domain lookup to TEXT_1, listing domain ZZ_ITPM_JP. A chosen
 * entry's JPNUM and DESCRIPTION fill TEXT_1 and TEXT_2. SET_JOBPLAN then requires TEXT_1, writes
 * it into ZZ_JPNUM on each stop, closes the dialog and refreshes the main bean.
 */
package pridavo.beans.itpm;

import java.rmi.RemoteException;

import psdi.mbo.MAXTableDomain;
import psdi.mbo.Mbo;
import psdi.mbo.MboRemote;
import psdi.mbo.MboSetRemote;
import psdi.mbo.MboValue;
import psdi.util.MXApplicationException;
import psdi.util.MXException;
import psdi.webclient.system.beans.DataBean;
import psdi.webclient.system.controller.WebClientEvent;

public class ITPMJobPlanSelectorDataBean extends DataBean {

	protected void initialize() throws RemoteException, MXException {
		super.initialize();
		Mbo inputMbo = (Mbo) this.getMbo();
		MboValue mv = inputMbo.getMboValue("TEXT_1");
		// Domain id and key mapping are applied inside getList, so they hold each time the list is
		// fetched.
		MAXTableDomain mvl = new MAXTableDomain(mv) {
			@Override
			public MboSetRemote getList() throws MXException, RemoteException {
				setDomainId("ZZ_ITPM_JP");  // 領域表 上做 搜尋，定義為 不可搜尋!! 下列參考 使用HashMap 正常
				String[] targetKeys = { "TEXT_1", //代碼
						"TEXT_2", //描述
				};
				String[] sourceKeys = { "JPNUM", "DESCRIPTION" };
				// Keys pair by position: TEXT_1 gets JPNUM and TEXT_2 gets DESCRIPTION.
				setLookupKeyMapInOrder(targetKeys, sourceKeys);
				return super.getList();
			}
		};
		mv.addMboValueListener(mvl);
	}

	public int SET_JOBPLAN() throws RemoteException, MXException {
		MboRemote inputMbo = getMbo();
		if (inputMbo.isNull("TEXT_1")) {
			String params[] = { "請先選取工作計畫，再點選確認！" };
			throw new MXApplicationException("CustomMsg", "CustomErrorWithParam", params);
		}
		String jpnum = inputMbo.getString("TEXT_1");

		MboRemote mainMbo = app.getAppBean().getMbo();

		MboSetRemote rStopMboSet = mainMbo.getMboSet("ROUTE_STOP");

		for (MboRemote rStopMbo = rStopMboSet.moveFirst(); rStopMbo != null; rStopMbo = rStopMboSet.moveNext()) {
			rStopMbo.setValue("ZZ_JPNUM", jpnum);
		}

		// Closes the dialog by queuing dialogcancel on the current page. The stops are changed but
		// not saved here.
		clientSession.queueEvent(new WebClientEvent("dialogcancel", clientSession.getCurrentPageId(), "",
				clientSession));
		app.getAppBean().fireDataChangedEvent();
		app.getAppBean().fireStructureChangedEvent();
		return 1;
	}

}
