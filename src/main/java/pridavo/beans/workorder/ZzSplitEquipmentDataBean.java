/*
 * Backs a dialog that splits selected equipment rows off a work order into a new work order.
 * initialize() attaches a department-filtered planner lookup to TEXT_1. ASSIGN_SPLIT() then runs
 * in order: it checks the inputs, asks for confirmation, copies the work order, keeps only the
 * selected equipment on the copy and saves it. After that it removes the same rows from the
 * original, closes the dialog, refreshes the screen and starts the "WO" workflow on the new order.
 */
package pridavo.beans.workorder;

import common.util.StringUtil;

import cpc.app.workorder.CustPlusGWO;

import pridavo.beans.util.UiWebUtil;

import java.rmi.RemoteException;
import java.util.Vector;

import psdi.app.workorder.WORemote;
import psdi.mbo.MAXTableDomain;
import psdi.mbo.Mbo;
import psdi.mbo.MboRemote;
import psdi.mbo.MboSetRemote;
import psdi.mbo.MboValue;
import psdi.mbo.SqlFormat;
import psdi.server.MXServer;
import psdi.util.MXApplicationException;
import psdi.util.MXException;
import psdi.webclient.system.beans.DataBean;
import psdi.webclient.system.controller.WebClientEvent;
import psdi.webclient.system.runtime.WebClientRuntime;
import psdi.workflow.WorkFlowServiceRemote;

public class ZzSplitEquipmentDataBean extends DataBean {

	@Override
	protected void initialize() throws MXException, RemoteException {
		super.initialize();

		// Emptiness is captured before the lookup is attached, and it decides below whether TEXT_1
		// gets flag 7.
		MboSetRemote multiMboSet = app.getAppBean().getMbo().getMboSet("MULTIASSETLOCCI");
		boolean isMultiMboSetEmpty = multiMboSet.isEmpty();
		
		MboRemote woMbo = app.getAppBean().getMbo();
		// The work order's F_DEPT is captured once here; the lookup's getList closure reuses it
		// every time the list opens.
		String dept = woMbo.getString("F_DEPT");
		
		MboRemote mbo = this.getMbo();
		if(mbo != null) {
			MboValue mv = ((Mbo) mbo).getMboValue("TEXT_1"); 
			// The anonymous domain rebuilds its criteria on each getList call: ZZ_PERSON rows with
			// F_B01=1 in the work order's department. Choosing a row copies PERSONID into TEXT_1
			// and DISPLAYNAME into TEXT_2.
			MAXTableDomain mvl = new MAXTableDomain(mv)
			{
				@Override
				public MboSetRemote getList() throws MXException, RemoteException {
					setDomainId("ZZ_PERSON");
					SqlFormat criteria = new SqlFormat("F_B01=1 and F_DEPT=:1 ");
					criteria.setObject(1, "ALN", dept);
					setListCriteria(criteria.format());
					String[] targetKeys = new String[]{"TEXT_1", "TEXT_2"};
					String[] sourceKeys = new String[]{"PERSONID", "DISPLAYNAME"};  
					setLookupKeyMapInOrder(targetKeys, sourceKeys);
					return super.getList();
				}
			};
			
			mv.addMboValueListener(mvl); // add list listener
			if(isMultiMboSetEmpty)
			{
				// The flag is only set when the equipment set is empty; both events are then fired
				// so the dialog redraws with the changed field.
				mv.setFlag(7L, isMultiMboSetEmpty); // 唯讀
				this.fireDataChangedEvent();
				this.fireStructureChangedEvent() ;
			}
		}
		
	}
	
	/**
	 * 拆分設備按鈕動作
	 */
	public int ASSIGN_SPLIT() throws MXException, RemoteException {
		
		WORemote woMbo = (WORemote) app.getAppBean().getMbo(); // 取得原始工單
		String woStatus = woMbo.getString("STATUS"); // 取得原始工單狀態
		
		// The selection comes from the ZZ_SPLIT_EQUIPMENT_TABLE bean, not from this bean, so the
		// dialog must contain that table.
		MboSetRemote multiMboSet = app.getDataBean("ZZ_SPLIT_EQUIPMENT_TABLE").getMboSet();
		Vector<?> selectMultiMboList = multiMboSet.getSelection(); // 取得勾選欲拆分設備MBO
		int selectCount = selectMultiMboList.size(); // 取得勾選數量
		
		String personid = this.getMbo().getString("TEXT_1"); // 取得計畫員
		String displayname = this.getMbo().getString("TEXT_2"); // 取得計畫員
		
		
		// 檢查原工單狀態
		if(!"PLANING".equals(woStatus))
		{
			Object[] params = { "原工單狀態需為「計畫中(PLANING)」才可拆分設備！" };
		    throw new MXApplicationException("CustomMsg", "CustomErrorWithParam", params);
		}
		else if(selectCount <= 0)
		{
			Object[] params = { "未勾選 需要拆分至另一工單的「設備」！" };
		    throw new MXApplicationException("CustomMsg", "CustomErrorWithParam", params);
		}
		else if(StringUtil.isEmpty(personid))
		{
			Object[] params = { "未選取 新工單的「計畫員」！" };
		    throw new MXApplicationException("CustomMsg", "CustomErrorWithParam", params);
		}
		// end 檢查原工單狀態
		
		
		String confirmMsg = "是否將勾選的 "+ selectCount +" 筆設備\n，拆分並派工計畫員「" + displayname + "」嗎？";
		// A declined confirmation returns 1 with nothing created or changed.
		if (!UiWebUtil.confirm(confirmMsg, getMboSet().getUserInfo())) {
			return 1;
		}
		
		// 建立工單
		MboSetRemote workorderSet = MXServer.getMXServer().getMboSet("WORKORDER", getMboSet().getUserInfo()); //取得MboSet
		// The copy is cast to CustPlusGWO, so createWorkorder must return that class. The chosen
		// planner id is written to PMCHGMEMO on the copy.
		CustPlusGWO newWoMbo = (CustPlusGWO) woMbo.createWorkorder(workorderSet, null, false); // 複製MBO
		
		// 新工單基本資料設定
		newWoMbo.setValue("PMCHGMEMO", personid); // 計畫員
		
		// 新工單設備基本資料設定
		MboSetRemote newMultiMboSet = newWoMbo.getMboSet("MULTIASSETLOCCI"); // 取得新工單設備
		for(int m = 0; m < newMultiMboSet.count(); m++)
		{
			// 取得新工單設備一筆MBO
			MboRemote newMultiMbo = newMultiMboSet.getMbo(m); 
			
			boolean isInSelection = false; // 是否為勾選設備
			for(int i = 0; i < selectMultiMboList.size(); i++)
			{
				MboRemote selectMultiMbo = (MboRemote) selectMultiMboList.get(i); // 取得勾選欲拆分設備MBO
				// A row counts as selected only when both SEQUENCE and LOCATION match; for example
				// sequence 2 at a different location is not selected and gets deleted from the
				// copy.
				if(newMultiMbo.getInt("SEQUENCE") == selectMultiMbo.getInt("SEQUENCE") 
						&& newMultiMbo.getString("LOCATION").equals(selectMultiMbo.getString("LOCATION")))
				{
					isInSelection = true; // 為勾選設備
					break;
				}
			}
			// 刪除非選取MBO
			if(!isInSelection)
			{
				newMultiMbo.delete();
			}
		}
		// The new work order is saved with its trimmed equipment before any row is removed from
		// the original.
		workorderSet.save(); // 儲存工單
		
		// 原工單設備基本資料設定
		MboSetRemote oriMultiMboSet = woMbo.getMboSet("MULTIASSETLOCCI"); // 取得原工單設備
		for(int i = 0; i < selectMultiMboList.size(); i++)
		{
			
			MboRemote selectMultiMbo = (MboRemote) selectMultiMboList.get(i); // 取得勾選欲拆分設備MBO
			for(int m = 0; m < oriMultiMboSet.count(); m++)
			{
				// 取得原工單設備一筆MBO
				MboRemote oriMultiMbo = oriMultiMboSet.getMbo(m); 
				
				// The same SEQUENCE+LOCATION key finds each selected row in the original; break
				// stops after the first match, so one original row is removed per selected row.
				if(oriMultiMbo.getInt("SEQUENCE") == selectMultiMbo.getInt("SEQUENCE") 
					&& oriMultiMbo.getString("LOCATION").equals(selectMultiMbo.getString("LOCATION")))
				{
					// 刪除選取MBO
					oriMultiMbo.delete();
					break;
				}
			}
		}
		oriMultiMboSet.save();
		
		// Sending dialogcancel closes the dialog after both saves have already happened.
		WebClientEvent event = new WebClientEvent("dialogcancel", this.app.getCurrentPageId(), null, clientSession);
		WebClientRuntime.sendEvent(event); // 結束視窗
		
		this.app.getAppBean().fireDataChangedEvent();
	
		this.app.getAppBean().fireStructureChangedEvent(); // 重整畫面
		
		// 啟動工作流程
		SqlFormat woWhere = new SqlFormat("wonum=:1 ");
		woWhere.setObject(1, "ALN", newWoMbo.getString("WONUM"));
		workorderSet.setWhere(woWhere.format());
		workorderSet.reset();
		MboRemote newWo = workorderSet.getMbo(0); // 取得新工單MBO
        WorkFlowServiceRemote wfs = (WorkFlowServiceRemote) MXServer.getMXServer().lookup("WORKFLOW");
        wfs.initiateWorkflow("WO", newWo);
        
		return 1;
	}

}
