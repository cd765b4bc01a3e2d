/*
 * Keeps a MOC service request's attached records and workflow gates consistent. Before each save
 * it makes sure the ticket has a close-checklist row and a closure-form row, both keyed by
 * TICKETID. Before workflow routing or launch it checks required attachments and fields, depending
 * on the ticket's status. Routing saves before checking, while launch checks before saving. Two
 * buttons are also provided: one moves the ticket to WREVIEWING by hand, the other opens a popup
 * that downloads the ticket's attachments.
 */
package pridavo.beans.moc;

import common.util.StringUtil;

import cpc.app.sr.CustSR;

import java.rmi.RemoteException;
import java.util.Date;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

import psdi.mbo.MboRemote;
import psdi.mbo.MboSetRemote;
import psdi.util.MXApplicationException;
import psdi.util.MXException;
import psdi.webclient.system.beans.AppBean;

public class CustLeakAppBean extends AppBean {
	
	/**
	 * Dotted attribute paths read through the ZZ_MOC_CLOSE_CHECKLIST relationship. In WREVIEWING,
	 * checkBeforeWF requires each of them to be non-empty, so adding an entry here makes that
	 * field mandatory.
	 */
	private final String[] WCHECKING_CHECK_ATTRS = new String[]{
			  "ZZ_MOC_CLOSE_CHECKLIST.GNL_ITEM_1", //值別 1-1
			  "ZZ_MOC_CLOSE_CHECKLIST.GNL_ITEM_2", //值別 1-2
			  "ZZ_MOC_CLOSE_CHECKLIST.GNL_ITEM_3", //值別 1-3
			  "ZZ_MOC_CLOSE_CHECKLIST.GNL_ITEM_4", //值別 1-4
			  "ZZ_MOC_CLOSE_CHECKLIST.GNL_ITEM_5", //值別 1-5
			  "ZZ_MOC_CLOSE_CHECKLIST.GNL_ITEM_6", //值別 1-6
			  "ZZ_MOC_CLOSE_CHECKLIST.GNL_ITEM_7", //值別 1-7
			  "ZZ_MOC_CLOSE_CHECKLIST.GNL_ITEM_8", //值別 1-8 
			  "ZZ_MOC_CLOSE_CHECKLIST.GNL_ITEM_9", //值別 1-9
			  "ZZ_MOC_CLOSE_CHECKLIST.GNL_ITEM_10", //值別 1-10
			  "ZZ_MOC_CLOSE_CHECKLIST.GNL_ITEM_11", //值別 1-11
			  "ZZ_MOC_CLOSE_CHECKLIST.MCL_ITEM_1", //結構 2-1
			  "ZZ_MOC_CLOSE_CHECKLIST.MCL_ITEM_2", //結構 2-2
			  "ZZ_MOC_CLOSE_CHECKLIST.MCL_ITEM_3", //結構 2-3
			  "ZZ_MOC_CLOSE_CHECKLIST.MCL_ITEM_4", //結構 2-4
			  "ZZ_MOC_CLOSE_CHECKLIST.MCL_ITEM_5", //結構 2-5 
			  "ZZ_MOC_CLOSE_CHECKLIST.ELC_ITEM_1", //電氣  3-1
			  "ZZ_MOC_CLOSE_CHECKLIST.ELC_ITEM_2", //電氣  3-2
			  "ZZ_MOC_CLOSE_CHECKLIST.ELC_ITEM_3", //電氣  3-3
			  "ZZ_MOC_CLOSE_CHECKLIST.ELC_ITEM_4", //電氣  3-4
			  "ZZ_MOC_CLOSE_CHECKLIST.ELC_ITEM_5", //電氣  3-5
			  "ZZ_MOC_CLOSE_CHECKLIST.ELC_ITEM_6", //電氣  3-6
			  "ZZ_MOC_CLOSE_CHECKLIST.ELC_ITEM_7", //電氣  3-7
			  "ZZ_MOC_CLOSE_CHECKLIST.ELC_ITEM_8", //電氣  3-8
			  "ZZ_MOC_CLOSE_CHECKLIST.ELC_ITEM_9", //電氣  3-9
			  "ZZ_MOC_CLOSE_CHECKLIST.CVL_ITEM_1", //程控  4-1
			  "ZZ_MOC_CLOSE_CHECKLIST.OTH_ITEM_DESC_1", //其他  5-1 =>別名使用
			  "ZZ_MOC_CLOSE_CHECKLIST.OTH_ITEM_DESC_2", //其他  5-2 =>別名使用
	};
	
	/**
	 * Paths read through the ZZ_MOC_CLOSURE_FORM relationship, all required in WREVIEWING in the
	 * same way as the checklist array.
	 */
	private final String[] WREVIEWING_CHECK_ATTRS = new String[]{
			"ZZ_MOC_CLOSURE_FORM.CHECK_ITEM_1", //變更案件屬性區分 
			"ZZ_MOC_CLOSURE_FORM.CHECK_ITEM_2", //變更管理範圍
			"ZZ_MOC_CLOSURE_FORM.CHECK_ITEM_3", //變更類別
			"ZZ_MOC_CLOSURE_FORM.CHECK_ITEM_4", //變更對象
			"ZZ_MOC_CLOSURE_FORM.CHECK_ITEM_5", //變更項次
			"ZZ_MOC_CLOSURE_FORM.CHECK_ITEM_6", //變更原因
			"ZZ_MOC_CLOSURE_FORM.CHECK_ITEM_7", //改善效益
			"ZZ_MOC_CLOSURE_FORM.CHECK_ITEM_8", //實際完成投入時間
			"ZZ_MOC_CLOSURE_FORM.CHECK_ITEM_9", //變更風險與否
			};
	
	/**
	 * Creates any missing child row in the relationship set before super.SAVE(), so the new row is
	 * saved with the parent and the dotted-path reads in checkBeforeWF have a row to resolve.
	 */
	@Override
	public int SAVE() throws MXException, RemoteException {
		MboRemote mbo = this.getMbo();
		
		MboSetRemote closeChecklistSet = mbo.getMboSet("ZZ_MOC_CLOSE_CHECKLIST");
		// A row is added only when the set is empty, so repeated saves never create a second
		// checklist.
		if (closeChecklistSet.isEmpty()) {
			MboRemote associationMbo = closeChecklistSet.add(); //新增附加檢核表
			// TICKETID is copied as the link key back to this ticket.
			associationMbo.setValue("TICKETID", mbo.getString("TICKETID"));
		}
		
		MboSetRemote closureFormSet = mbo.getMboSet("ZZ_MOC_CLOSURE_FORM");
		if (closureFormSet.isEmpty()) {
			MboRemote associationMbo = closureFormSet.add(); //新增附加結案表
			associationMbo.setValue("TICKETID", mbo.getString("TICKETID"));
		}
		
		return super.SAVE();
	}
	
	//手動按鈕
	public int TO_WREVIEWING() throws MXException, RemoteException {
		// Uses the application's main record rather than this.getMbo(), stamps the status change
		// with the current time and a fixed memo, and returns 1.
		CustSR sr = (CustSR) app.getAppBean().getMbo();
		sr.changeStatus("WREVIEWING", new Date(), "切換至「待結案審查」(手動)");
		return 1;
	}
	
	
	//流程前-檢查
	private boolean checkBeforeWF() throws MXException, RemoteException {
		MboRemote mbo = this.getMbo();
		String status = mbo.getString("STATUS");
		if ("NEW".equalsIgnoreCase(status)) { 
			String[] checkDocTypeArray = new String[]{"1克漏可行評估表","1克漏風險評估表","1應變計劃","1會議記錄","1訓練與宣導文件"};
			// The insertion order of the map follows the array, so the warning names the first
			// missing type in array order.
			Map<String, Boolean> docTypeExistsMap = this.checkDocTypeExists(checkDocTypeArray);
			
			/*檢查必要的附件是否存在*/
			for (Iterator iterator = docTypeExistsMap.keySet().iterator(); iterator.hasNext();) {
				String docType = (String) iterator.next();
				boolean isTypeExists = docTypeExistsMap.get(docType);
				if (!isTypeExists) {
					Object[] param = {"附件資料夾「" + docType + "」未上傳！"};
					// Adding a warning instead of throwing lets the caller return 0 quietly, and
					// the message is still shown.
					clientSession.addWarning(new MXApplicationException("CustomMsg", "CustomErrorWithParam", param));
					return false;
				}
			}
			
			/*檢查其他必要輸入的欄位*/
			if (StringUtil.isEmpty(mbo.getString("ZZ_MACS_OWNER"))) {
				Object[] param = {"「機械課承辦」尚未填寫！"};
				clientSession.addWarning(new MXApplicationException("CustomMsg", "CustomErrorWithParam", param));
				return false;
			}
			if (StringUtil.isEmpty(mbo.getString("ZZ_REGIONNAME"))) {
				Object[] param = {"「ITPM分工區域」尚未填寫！"};
				clientSession.addWarning(new MXApplicationException("CustomMsg", "CustomErrorWithParam", param));
				return false;
			}
			
			return true;
		}
		else if ("WREVIEWING".equalsIgnoreCase(status)) {
			// A null date here means either that the field is blank or that the related row has no
			// value.
			if(mbo.getDate("ZZ_MOC_CLOSE_CHECKLIST.TESTRUNDATE")==null)
				throw new MXApplicationException(" ", " 「試車完成日期」為必填！");
			if(mbo.getDate("ZZ_MOC_CLOSURE_FORM.MOC_AFDATE")==null)
				throw new MXApplicationException(" ", " 變更管理結案表 →「變更案實際完成日期」為必填！");
			if(StringUtil.isEmpty(mbo.getString("ZZ_MOC_CLOSURE_FORM.IS_CLOSE_APPR")))
				throw new MXApplicationException(" ", " 變更管理結案表 →「審核結果：可結案?」需為勾選！");
			
			/*檢查必要的附件是否存在*/
			String[] checkDocTypeArray = new String[]{"3啟動前安全檢查"};
				Map<String, Boolean> docTypeExistsMap = this.checkDocTypeExists(checkDocTypeArray);
				
				for (Iterator iterator = docTypeExistsMap.keySet().iterator(); iterator.hasNext();) {
					String docType = (String) iterator.next();
					boolean isTypeExists = docTypeExistsMap.get(docType);
					if (!isTypeExists) {
						Object[] param = {"附件資料夾「" + docType + "」未上傳！"};
						clientSession.addWarning(new MXApplicationException("CustomMsg", "CustomErrorWithParam", param));
						return false;
					}
				}//end loop
			

			//結案查核表的每一項皆必填
			for (int c=0; c<WCHECKING_CHECK_ATTRS.length; c++) {
				if (StringUtil.isEmpty(mbo.getString(WCHECKING_CHECK_ATTRS[c]))) {
					throw new MXApplicationException(" ", " 變更結案查核表「1~5的項目」每項皆必填！(5.其他項目 若不需填寫，請填入「不適用」)");
				}
			}//end loop
			
			//結案表的查核項目皆必填
			for (int c=0; c<WREVIEWING_CHECK_ATTRS.length; c++) {
				if (StringUtil.isEmpty(mbo.getString(WREVIEWING_CHECK_ATTRS[c]))) {
					throw new MXApplicationException(" ", " 結案審查→變更管理結案表「查核項目」每一項皆為必填！");
				}
			}//end loop
			
			return true;
		}
		else {
			return true;
		}
		
	}
	
	
/**
	 * 檢查MOC案件的附件類型
	 * @param docTypeArray
	 * @return　附件是否存在
	 * @throws RemoteException,MXException
	 */
	private Map<String, Boolean> checkDocTypeExists(String[] docTypeArray) throws RemoteException, MXException {
		MboRemote mbo = this.getMbo();
		
		Map<String, Boolean> tempMap = new LinkedHashMap<String, Boolean>();
		for (int c=0; c<docTypeArray.length; c++) {
			tempMap.put(docTypeArray[c], false);
		}
		
		// The links are selected by owner table SR and this ticket's TICKETUID.
		MboSetRemote doclinkMboSet = mbo.getMboSet(
				"$DOCLINKS", "DOCLINKS", 
				" ownertable='SR' and ownerid=" + mbo.getLong("TICKETUID"));
		int i = 0;
		// getMbo(i) returns null past the last row, which ends the scan.
		for (MboRemote docLinkMbo = doclinkMboSet.getMbo(i); docLinkMbo != null; i++, docLinkMbo = doclinkMboSet.getMbo(i)) {
			String targetDocType = docLinkMbo.getString("DOCTYPE");
			for (int c=0; c<docTypeArray.length; c++) {
				if (docTypeArray[c].equals(targetDocType)) {
					tempMap.put(targetDocType, true);
				}
			}
		}
		
		return tempMap;
	}
	
	
	
	@Override
	public int ROUTEWF() throws MXException, RemoteException {
		// Saving first runs SAVE, so the child rows exist and the checks see the current values.
		// Returning 0 stops the routing.
		this.save();
		if (!this.checkBeforeWF()) {
			return  0;
		}
		return super.ROUTEWF();
	}
	
	
	@Override
	public int launchwf() throws MXException, RemoteException {
		// The check comes before the save here, so a failed check leaves nothing saved.
		if (!this.checkBeforeWF()) {
			return  0;
		}
		this.save();
		return super.launchwf();
	}
	
	
	// ★自定新功能：附件下載
		public int DOWNLOAD_ALL_DOCLINKS() throws RemoteException, MXException {
			MboRemote mbo = getMbo();
			// The ticket number is passed to the download handler as searchStr, and the UI session
			// parameter is appended to the URL.
			String id = mbo.getString("TICKETID");
			
			StringBuffer url = new StringBuffer();
			url.append(clientSession.getRequest().getContextPath());
			url.append("/MocDownload.do?");
			url.append("&searchStr=" + id);
			// UI Session
			url.append("&").append(clientSession.getUISessionUrlParameter());
			
			String options = "width=700,height=450,status=yes,resizable=yes,top=100,left=200,dependent=yes,alwaysRaised=no,modal=yes";
			// Opens the handler in a 700x450 modal popup that depends on the current app.
			clientSession.getCurrentApp().openURL(url.toString(), true, null, options);
			return 1;
		}


}
