/*
 * Creates a new service request in a dialog, filled in from the current inspection result and its
 * work order. SAVE_NEW_SR then links the request back to the order, the inspection result and a
 * tracing record. initialize must run first, because it sets srSet, sr, wo and inspFldResultMbo,
 * which the save method relies on.
 */
package pridavo.beans.itpm;

import java.rmi.RemoteException;

import psdi.mbo.MboRemote;
import psdi.mbo.MboSetRemote;
import psdi.util.MXApplicationException;
import psdi.util.MXException;
import psdi.webclient.system.beans.DataBean;
import psdi.webclient.system.controller.WebClientEvent;
import psdi.webclient.system.runtime.WebClientRuntime;

/**
 * <p> 新增服務申請UI Bean </p>
 */ 
public class ZzWoInspCreateSRDataBean extends DataBean {
	
	/**
	 * Set by initialize and read again by SAVE_NEW_SR after saving.
	 */
	private DataBean fldResultDataBean;
	private MboRemote inspFldResultMbo, wo;
	private MboSetRemote srSet;
	private MboRemote sr;

	/**
	 * <p> Initial data bean (when data bean is loading). </p>
	 */
	@Override
	protected void initialize() throws MXException, RemoteException {
		//取得臨時Mbo,用來填入預設值
		srSet = getMboSet();
		// "1=0" leaves the set empty, so the only record in it is the one added below.
		srSet.setWhere("1=0");
		srSet.reset();

        //取得現在巡檢回覆資料
		fldResultDataBean = clientSession.getDataBean("INSP_RESULT_1B");
		inspFldResultMbo = fldResultDataBean.getMbo();

		//由工作單的現在記錄，取得工單資料。
    	String appName = app.getAppBean().getMboSet().getApp();
		// How the work order is found depends on the host application. ZZ_WO_INSP uses the current
		// record, F_WFASSIGNMENT uses the first F_WO of LIST_INSP_ABN, and ZZ_INSP_TRACING follows
		// a relationship. Any other application throws, so no request is created.
		if ("ZZ_WO_INSP".equals(appName) ) { //巡檢(預設模式)
			wo = app.getAppBean().getMbo();
		} else if ("F_WFASSIGNMENT".equals(appName) ) { //工作流(異常處理中)
			wo = clientSession.getDataBean("LIST_INSP_ABN").getMbo().getMboSet("F_WO").getMbo(0);
		} else if ("ZZ_INSP_TRACING".equals(appName)) { //追蹤紀錄(已結案)
			MboSetRemote woSet = inspFldResultMbo.getMboSet("ZZ_INSPECTIONRESULT.WORKORDER");
			wo = woSet.getMbo(0);
		} else {
			Object[] params = {"模組(" + appName + ")，不支援開立服務申請，請聯絡系統管理員！"};
			throw new MXApplicationException("CustomMsg", "CustomErrorWithParam", params);
		}

		///////////////////////////////////////
		//填入預設值
		MboRemote newSr = srSet.add();
		// Fixed defaults for every request opened from an inspection.
		newSr.setValue("F_FAILINSP", "7");//異常類別
		newSr.setValue("F_WORKTYPE", "CM");//工作類型：矯正維修
		newSr.setValue("F_TIMETYPE", "1");//履約期限
		newSr.setValue("F_DANGERLEVEL", "Z");//危害等級
		newSr.setValue("F_APPNAME", "SR");//事故單類別

		//反向查詢：從「巡檢結果」至「服務申請」
		newSr.setValue("ZZ_REF_OBJ_ID", inspFldResultMbo.getLong("INSPFIELDRESULTID") );
		
		//來源記錄：工單單號
		newSr.setValue("ORIGRECORDCLASS", "WORKORDER");
		newSr.setValue("ORIGRECORDID", wo.getString("WONUM"), 9L);

        //申請單描述：檢點內容的描述 + ": " + 不正常事項 + 。
		newSr.setValue("DESCRIPTION", inspFldResultMbo.getString("ZZ_DESCRIPTION") + ": "
				+ inspFldResultMbo.getString("ZZ_RESULT") + "。" );

		//巡檢定義：位置
		MboSetRemote abnMboSet = inspFldResultMbo.getMboSet("ZZ_ABN_FIELDRESULT"); //巡檢定義、簽核歷程
		// The location comes from the first ZZ_ABN_FIELDRESULT record when one exists, otherwise
		// from the inspection result itself.
		if (abnMboSet.isEmpty()) {
			newSr.setValue("LOCATION", inspFldResultMbo.getString("LOCATION") );
		} else {
			newSr.setValue("LOCATION", abnMboSet.getMbo(0).getString("LOCATION") ); //簽核歷程
		}

		sr = newSr;
		// Called last, after the new record is added, so the bean starts on it.
		super.initialize();
	}

	/**
	 * <p> 存檔，並回填參考文件。 </p>
	 */
	public int SAVE_NEW_SR() throws RemoteException, MXException {
		
		// If validation or saving fails, the exception is printed and rethrown, so none of the
		// link records below are written.
		try {
			srSet.validate();
			srSet.save();
		} catch (Exception ex) {
			ex.printStackTrace();
			throw ex;
		}
		
		//寫入工單-服務申請
		MboSetRemote relatedSrSet = wo.getMboSet("RELATEDTICKET");
		// Adds a FOLLOWUP related-ticket record from the work order number to the new TICKETID.
		MboRemote relatedSr = relatedSrSet.add();
		relatedSr.setValue("RELATETYPE", "FOLLOWUP");
		relatedSr.setValue("CLASS", "WORKORDER"); //Used for a quick lookup for auto numbered workorders
		relatedSr.setValue("RECORDKEY", wo.getString("WONUM") );
		relatedSr.setValue("RELATEDRECCLASS", "SR"); //Used for a quick lookup for auto numbered service requests
		relatedSr.setValue("RELATEDRECKEY", sr.getString("TICKETID") );
		relatedSr.setValue("SITEID", wo.getString("SITEID") );
		relatedSr.setValue("ORGID", wo.getString("ORGID") );
		relatedSr.setValue("RELATEDRECSITEID", sr.getString("SITEID") );
		relatedSr.setValue("RELATEDRECORGID", sr.getString("ORGID") );
		relatedSrSet.save();

		//巡檢至服務申請
		inspFldResultMbo.setValue("ZZ_TRACE_NO", sr.getString("TICKETID") ); //追蹤編號
		inspFldResultMbo.setValue("ZZ_TRACE_ORIGIN", "Y" ); //來源
		inspFldResultMbo.getThisMboSet().save();

		//服務申請-追蹤紀錄
		MboSetRemote traceMboSet = sr.getMboSet("ZZ_INSP_TRACING");
		MboRemote traceMbo = traceMboSet.add();
		traceMbo.setValue("LOCATION", sr.getString("LOCATION") );
		traceMbo.setValue("DESCRIPTION", sr.getString("DESCRIPTION") );
		// The tracing record points to the request through TICKETUID.
		traceMbo.setValue("REF_OBJ_ID", sr.getLong("TICKETUID") );
		traceMbo.setValue("REF_CLASS", "SR" );
		traceMboSet.save();

		//關閉視窗
		WebClientRuntime.sendEvent(new WebClientEvent("dialogcancel", clientSession.getCurrentPageId(), null, clientSession));

    	//更新巡檢回覆資料的現在記錄
		fldResultDataBean = clientSession.getDataBean("INSP_RESULT_1B");
		// The current row is kept and restored around the reload, so the user stays on the same
		// inspection result and now sees its ZZ_TRACE_NO.
		int rowNum = fldResultDataBean.getCurrentRow();
		fldResultDataBean.reloadTable();
		fldResultDataBean.setCurrentRow(rowNum);

		//提示：已成功開立服務申請單。
		String[] params = { "已成功開立服務申請單(" + sr.getString("TICKETID") + ")！" };
		app.getWebClientSession().addWarning( new MXApplicationException("CustomMsg", "CustomInfoWithParam", params) );
		return 1;
	}
}
