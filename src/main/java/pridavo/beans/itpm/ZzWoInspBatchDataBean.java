/*
 * Limits the work order list to orders where the logged-in user has an active workflow assignment,
 * then pushes a checked batch of them through the workflow. ZZ_BAT_NEXT checks that the selected
 * orders share one department and one status. It then sets the person-picker label from
 * statusFwLabelMap, restricts the person lookup to that department and switches to the second tab.
 * ZZ_BAT_COMP_WK writes the chosen person into a field that depends on status, saves, and
 * completes each WASSIGN order's active assignment. ZZ_BAT_NEXT must run before ZZ_BAT_COMP_WK,
 * because selectedMboSet is filled only there.
 */
package pridavo.beans.itpm;

import pridavo.beans.util.UiWebUtil;

import java.rmi.RemoteException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import psdi.mbo.MAXTableDomain;
import psdi.mbo.Mbo;
import psdi.mbo.MboRemote;
import psdi.mbo.MboSetRemote;
import psdi.mbo.MboValue;
import psdi.server.MXServer;
import psdi.util.MXApplicationException;
import psdi.util.MXException;
import psdi.webclient.system.beans.DataBean;
import psdi.webclient.system.controller.ControlInstance;
import psdi.webclient.system.controller.WebClientEvent;
import psdi.webclient.system.runtime.WebClientRuntime;
import psdi.workflow.WFActionRemote;
import psdi.workflow.WFInstance;

/**
 * <p> 批次UI Bean </p>
 */ 
@Deprecated
public class ZzWoInspBatchDataBean extends DataBean {
	
	/**
	 * Holds the orders checked when ZZ_BAT_NEXT last ran, re-read from the database;
	 * ZZ_BAT_COMP_WK updates and advances exactly this set.
	 */
	private MboSetRemote selectedMboSet;
	/**
	 * Maps the batch status to the label for the TargetFWPerson control; a status not listed
	 * leaves the label as it was.
	 */
	private static Map<String, String> statusFwLabelMap = new HashMap<String, String>();
	
	static {
		statusFwLabelMap.put("WASSIGN", "檢查員");
		statusFwLabelMap.put("INPRG", "工程師");
		statusFwLabelMap.put("COMP", "工廠長");
	}

	/**
	 * <p> Initial data bean (when data bean is loading). </p>
	 */
	@Override
	protected void initialize() throws MXException, RemoteException {
		super.initialize();

		//設定只能看到登入者待辦工作的工單
		MboSetRemote mboSet = getMboSet();

		// Starts from the results bean's current where clause, so the assignment filter is ANDed
		// onto it rather than replacing it.
		StringBuffer sqlWhere = new StringBuffer( app.getResultsBean().getMboSet().getAppWhere() );
		sqlWhere.append("\r\n AND workorderid in ( ");
		// Keeps only orders with an ACTIVE WORKORDER assignment whose assign code equals the
		// current user name.
		sqlWhere.append("select ownerid from wfassignment where ownertable = 'WORKORDER' and assigncode='");
		sqlWhere.append( mboSet.getUserName() );
		sqlWhere.append("' and assignstatus='ACTIVE' )");
		setAppWhere(sqlWhere.toString());
		// reset re-queries with the new where clause before the screen is told to refresh.
		mboSet.reset();
        fireDataChangedEvent();
	}

	/**
	 * <p> 批次推送 </p>
	 */
	public int ZZ_BAT_NEXT() throws MXException, RemoteException {
		//取出所有勾選工單
		StringBuffer buffer = new StringBuffer();
		// Builds a comma-separated id list for an IN clause; selected ids 101 and 205 give
		// "101,205".
		for (Iterator iterator = getMboSet().getSelection().iterator(); iterator.hasNext();) {
			MboRemote mbo = (MboRemote) iterator.next();
			if (buffer.length() > 0) {
				buffer.append(",");
			}
			buffer.append(mbo.getLong("WORKORDERID"));
		}

		if (buffer.length() == 0) {
			String[] params = { "請先勾選要推送工作流的工單！" };
			throw new MXApplicationException("CustomMsg", "CustomErrorWithParam", params);

		} else {
			// A separate server-side set, so later updates and saves act on the checked orders
			// rather than on the bean's own list.
			selectedMboSet = MXServer.getMXServer().getMboSet("WORKORDER", getMbo().getUserInfo());
			selectedMboSet.setWhere( "WORKORDERID in (" + buffer + ")" );
			selectedMboSet.reset();

			String tempDept = null;//部門
			String tempStatus = null;//狀態
			MboRemote woMbo = selectedMboSet.moveFirst();
			// Each order's F_DEPT and STATUS are compared with the first order's, and the first
			// mismatch throws. For example, two INPRG orders from different departments fail on
			// the second one.
			while (woMbo != null) {
				//判斷部門
				if (tempDept == null) {
					tempDept = woMbo.getString("F_DEPT");
				} else {
					if (!tempDept.equals(woMbo.getString("F_DEPT"))) {
						String[] params = { "工單的執行部門需相同，才可批次推送！" };
						throw new MXApplicationException("CustomMsg", "CustomErrorWithParam", params);
					}
				}

				//判斷狀態
				if (tempStatus == null) {
					tempStatus = woMbo.getString("STATUS");
				} else {
					if (!tempStatus.equals(woMbo.getString("STATUS"))) {
						String[] params = { "工單的狀態需相同，才可批次推送！" };
						throw new MXApplicationException("CustomMsg", "CustomErrorWithParam", params);
					}
				}

				woMbo = selectedMboSet.moveNext();
			}

			////////////////////////////////////////////////////////////////////////////
			//依據狀態顯示。
			ControlInstance control = clientSession.getControlInstance("TargetFWPerson");
			//Label
			if (statusFwLabelMap.containsKey(tempStatus)) {
				// Mapped statuses get a label and a required person; WSUPPER makes the field
				// read-only; any other status leaves the control unchanged.
				control.setProperty("label", statusFwLabelMap.get(tempStatus));
				control.setProperty("inputmode", "REQUIRED"); 
			} else if ("WSUPPER".equals(tempStatus)) {
				control.setProperty("inputmode", "READONLY");
			}

			//挑選人員
			final String targetDept = tempDept;//需連同部門一起挑選
			DataBean paramBean = app.getDataBean("ZZ_BAT_PARAMS");
			if (paramBean != null && paramBean.getMbo() != null) {
				MboValue mv = ((Mbo) paramBean.getMbo()).getMboValue("TEXT_1");
				// The lookup on TEXT_1 lists ACTIVE persons of the batch's department. Picking one
				// copies PERSONID into TEXT_1 and DISPLAYNAME into TEXT_2, and TEXT_2 is later
				// shown in the confirm message.
				MAXTableDomain mvl = new MAXTableDomain(mv){
					@Override
					public MboSetRemote getList() throws MXException, RemoteException {
						setRelationship("PERSON", "1=1");
						setListCriteria( "status='ACTIVE' AND f_dept='" + targetDept + "' " );
						String[] targetKeys = { "TEXT_1", "TEXT_2" };
						String[] sourceKeys = { "PERSONID", "DISPLAYNAME" };
						setLookupKeyMapInOrder(targetKeys, sourceKeys);
						return super.getList();
					}
		        };			
				mv.addMboValueListener(mvl);
			}

			//轉換Tab
			WebClientEvent event = new WebClientEvent("changetab", "ZZ_BAT_DISP_TABGROUP", "ZZ_BAT_DISP_TAB2", clientSession);
			event.setSourceControl(app);
			clientSession.queueEvent(event);

			fireDataChangedEvent();
			fireStructureChangedEvent();
			return 1;
		}
	}

	/**
	 * <p> 發送工作流：指派人員 </p>
	 */
	public int ZZ_BAT_COMP_WK() throws MXException, RemoteException {
		//取得參數Bean與參數Mbo
		DataBean paramBean = app.getDataBean("ZZ_BAT_PARAMS");
		// The second parameter bean supplies TEXT_3, used as the workflow memo.
		DataBean paramBean2 = app.getDataBean("ZZ_BAT_PARAMS_2");
        // Returns 0 without any change when either parameter bean or its record is missing.
        if (paramBean == null || paramBean.getMbo() == null || paramBean2 == null || paramBean2.getMbo() == null)
            return 0;
        MboRemote inputMbo1 = paramBean.getMbo();
        MboRemote inputMbo2 = paramBean2.getMbo();

        //1. 確認派工人員。
        if (inputMbo1.isNull("TEXT_1")) {
			String[] params = { "未選取派工人員！" };
			throw new MXApplicationException("CustomMsg", "CustomErrorWithParam", params);
        }
        StringBuffer confirmMsg = new StringBuffer();
    	confirmMsg.append("確定將 " + selectedMboSet.count() + " 筆工單，送至人員「" + inputMbo1.getString("TEXT_2") + "」？");
		// Declining the confirm dialog returns 1 with nothing saved or sent.
		if(!UiWebUtil.confirm(confirmMsg.toString(), getMboSet().getUserInfo())) return 1;

		//2. 維護「當前責任」、「公司審核」、「結案責任」
        for(int i=0; i<selectedMboSet.count(); i++) {
        	MboRemote woMbo = selectedMboSet.getMbo(i);
        	String status = woMbo.getString("STATUS");
        	if ("WASSIGN".equals(status)) { //檢查員
        		woMbo.setValue("WOL1", inputMbo1.getString("TEXT_1"));
        	} else if ("INPRG".equals(status) ){ //工程師
        		woMbo.setValue("F_APPROVER2", inputMbo1.getString("TEXT_1"));
        	} else if ("COMP".equals(status) ){ //工廠長
        		woMbo.setValue("SUPERVISOR", inputMbo1.getString("TEXT_1"));
        	}
        }
        selectedMboSet.save();

        //3. 逐筆執行工作流，至下一關。
        int wfCount = 0;
        int errCount = 0;
        StringBuffer errBuff = new StringBuffer();
        // Only WASSIGN orders are sent on. Others raise errCount but are only logged, so they are
        // not listed in errBuff.
        for(int i=0; i<selectedMboSet.count(); i++) {
        	MboRemote woMbo = selectedMboSet.getMbo(i);
        	try {
        		//檢查狀態。
            	if ( "WASSIGN".equals(woMbo.getString("STATUS")) ) { //只有WASSIGN狀態才送往下一關
                	sendWorkflow(woMbo, inputMbo2.getString("TEXT_3"));
                	wfCount++;
            	} else {
            		errCount++;
            		System.err.println("### 工單編號=" + woMbo.getString("WONUM") + "，狀態非WASSIGN，故無法推進工作流。");
                	System.out.println("### 工單編號=" + woMbo.getString("WONUM") + "，狀態非WASSIGN，故無法推進工作流。");
            	}
        	} catch(Exception ex) {
        		ex.printStackTrace();
        		errCount++;
        		errBuff.append(woMbo.getString("WONUM"));
        		errBuff.append(", ");
        		// After every fifth failed order, the list of order numbers wraps onto a new line.
        		if (errCount % 5 == 0) { 
        			errBuff.append("\n　"); //每5筆換行
        		}
        	}
        }
        if (errBuff.length() > 0) {
        	// The header count includes non-WASSIGN orders, even though only orders that threw
        	// exceptions are listed.
        	errBuff.insert(0, "\n\n※ " + errCount + " 筆工單未成功發送工作流：\n　" );
        }

		//關閉挑選視窗
		WebClientRuntime.sendEvent(new WebClientEvent("dialogcancel", app.getCurrentPageId(), null, clientSession));

		//提示：成功推送工作流。
        String[] params = { "已成功推送 " + wfCount + " 筆工單工作流！" + errBuff };
        // Shown to the user as a warning that holds the success count and any failures.
        app.getWebClientSession().addWarning( new MXApplicationException("CustomMsg", "CustomInfoWithParam", params) );
        return 1;
	}

	/**
	 * Finds the order's active WO process instance and completes its first active assignment with
	 * the action from getAction(true) and the given memo. If there is no instance or no active
	 * assignment, it does nothing and throws nothing.
	 */
	private void sendWorkflow (MboRemote mbo, String wfMemo) throws RemoteException, MXException {
        //找出目前的Instance
    	String instSql = "processname='WO' and ownertable='WORKORDER' and active=1 and ownerid=" + mbo.getLong("WORKORDERID");
    	MboSetRemote wfInstSet = mbo.getMboSet("$WFINSTANCE", "WFINSTANCE", instSql);
    	WFInstance wfInst = (WFInstance)wfInstSet.moveFirst();
    	if (wfInst != null) {
    		//找出待辦事項(Active)
    		MboSetRemote wfAssignSet = wfInst.getMboSet("ACTIVEASSIGNMENTS");
    		if (!wfAssignSet.isEmpty()) {
    			MboRemote wfAssign = wfAssignSet.moveFirst();
    			//找尋有效的流程。
    			WFActionRemote action = wfInst.getActions().getAction(true);
    			wfInst.completeWorkflowAssignment(wfAssign.getInt("ASSIGNID"), action.getInt("ACTIONID"), wfMemo );
    		}
    	}
	}

	/**
	 * <p> 回前頁 </p>
	 */
	public int ZZ_BAT_PREV() throws MXException, RemoteException {
		//轉換Tab
		WebClientEvent event = new WebClientEvent("changetab", "ZZ_BAT_DISP_TABGROUP", "ZZ_BAT_DISP_TAB1", clientSession);
		// Queues a switch back to the first tab so a new batch can be selected.
		event.setSourceControl(app);
		clientSession.queueEvent(event);

		fireDataChangedEvent();
		fireStructureChangedEvent();
		return 1;
	}	
}
