/*
 * Builds a dialog that lists the checklist templates matching the main record's reason, lets the
 * user tick up to two, and on confirmation rebuilds the main record's checklists from them.
 * initialize fills the TempTemplateTable bean's set with one pre-ticked row per matching template.
 * execute reads the ticks from that same set, enforces the limit and calls settingPssrChecklist.
 * That method deletes the existing checklists, copies header data into the slot 1 and 2 fields,
 * copies each detail line into checklist 1 or 2 with task rows for codes ending in 01, and
 * overlays values from a single same-department record.
 */
package pridavo.beans.pssr;

import common.util.StringUtil;

import cpc.app.pssr.ZzPssr;

import java.rmi.RemoteException;

import psdi.mbo.MboRemote;
import psdi.mbo.MboSetRemote;
import psdi.util.MXApplicationException;
import psdi.util.MXException;
import psdi.webclient.system.beans.DataBean;

/**
 * 
 * 檢查表選定 Bean
 *  畫面帶出PSSR檢查表版本
 * 
 */
public class PssrTempTemplateBean extends DataBean
{
	/**
	 * Caps the number of ticked templates; settingPssrChecklist fills only two slots, so execute
	 * rejects more ticks than this.
	 */
	private static final int maxTemplateNumber = 2;

    @Override
    protected void initialize() throws MXException, RemoteException
    {
        super.initialize();
        
        // 主檔
        MboRemote pssrMbo = (MboRemote) this.app.getAppBean().getMbo();
        String pssrNo = pssrMbo.getString("PSSR_NO");
        String reason = pssrMbo.getString("REASON");

        // With no reason chosen, the method warns and returns before the list is cleared, so any
        // earlier rows stay in the dialog.
        if (reason == null || StringUtil.isEmpty(reason)) {
        	Object[] param = {
            		"請先選「理由」，再確認檢查表！"
                };
            // Stops the pending long-op query first, then shows the warning on the current event
            // with the text passed as the message parameter.
            this.clientSession.stopLongOpQuery();
            this.clientSession.showMessageBox(this.clientSession.getCurrentEvent(), "CustomMsg", "CustomWarningWithParam", param);
            return;
        }

        // The list lives in the TempTemplateTable bean, not in this bean's own set; execute reads
        // the same bean, so both must use that id.
        MboSetRemote tempPssrMboSet = ((DataBean)this.app.getDataBean("TempTemplateTable")).getMboSet();
        if (tempPssrMboSet != null) {
            // Clearing first means reopening the dialog rebuilds the list instead of appending to
            // the previous rows.
            tempPssrMboSet.clear();

            if (reason != null) {
                // The reason is spliced into a column name, so reason 3 filters on REASON_3=1,
                // with rows in descending DESCRIPTION order.
                MboSetRemote templateMboSet = pssrMbo.getMboSet("$ZZ_PSSR_TEMPLATE", "ZZ_PSSR_TEMPLATE", "REASON_" + reason + "=1 ORDER BY DESCRIPTION DESC ");
                
                if(templateMboSet != null) {
                    if(!templateMboSet.isEmpty()) {
                    	
                        // Each matching template becomes one dialog row that carries its id,
                        // description and version.
                        for (MboRemote templateMbo = templateMboSet.moveFirst(); templateMbo != null; templateMbo = templateMboSet.moveNext()) 
                        {
                            MboRemote tempMbo = tempPssrMboSet.add();
                            tempMbo.setValue("PSSR_NO", pssrNo);
                            tempMbo.setValue("PSSR_TEMPLATE_ID", templateMbo.getString("PSSR_TEMPLATE_ID"));
                            tempMbo.setValue("DESCRIPTION", templateMbo.getString("DESCRIPTION"));
                            tempMbo.setValue("VERSION", templateMbo.getString("VERSION"));
                            
                            // Default = Y
                            tempMbo.setValue("IS_SELECTED", true);
                        }
                    }
                }
            }
        }
    }
    
    @Override
    public synchronized int execute() throws MXException, RemoteException
    {
        // Either id stays null when fewer rows are ticked, and settingPssrChecklist skips a null
        // slot.
        String templateId_1 = null;
        String templateId_2 = null;

        // 檢查表清單
        MboSetRemote tempPssrMboSet = ((DataBean)this.app.getDataBean("TempTemplateTable")).getMboSet();
        if (tempPssrMboSet != null)
        {
        	int i = 0;

            for (MboRemote tempMbo = tempPssrMboSet.moveFirst(); tempMbo != null; tempMbo = tempPssrMboSet.moveNext())
            {
                boolean isSelected = tempMbo.getBoolean("IS_SELECTED");

                if (isSelected)
                {
                	// The first ticked row in set order fills slot 1 and the second fills slot 2;
                	// later ticks are only counted.
                	if (templateId_1 == null) {
                		templateId_1 = tempMbo.getString("PSSR_TEMPLATE_ID");
                	} else if (templateId_2 == null) {
                		templateId_2 = tempMbo.getString("PSSR_TEMPLATE_ID");
                	}
                	i++;
                }
            }

            // For example, three ticked rows give i = 3, which exceeds 2, so the method throws
            // before any checklist is deleted or built.
            if (i > maxTemplateNumber)
                throw new MXApplicationException("錯誤 ", " 勾選的檢查表不可超過 " + maxTemplateNumber + " 組！");
            // With nothing ticked both ids are null, so the call only deletes the existing
            // checklists and adds no rows.
            settingPssrChecklist(templateId_1, templateId_2);
        }

        // The base execute runs only after the checklists are rebuilt; any exception above stops
        // it.
        return super.execute();
    }
    

    // *****************************************
    // 取得主檔 PssrMbo, 並帶入檢查表內容
    // *****************************************
    private void settingPssrChecklist(String templateId_1, String templateId_2) throws RemoteException, MXException
    {
        // 主檔
        ZzPssr pssrMbo = (ZzPssr)this.app.getAppBean().getMbo();
        
        String pssrNo = pssrMbo.getString("PSSR_NO");
        
        // 刪除明細
        boolean isDeletedSuccess = pssrMbo.deleteCheckLists();
        
        // Deletion is the first step, so a failed delete throws before any template is read or any
        // row is added.
        if(!isDeletedSuccess) {
            Object[] param = {
            		"啟動安全檢查表 已有填寫，無法重建！(請先確認檢查表結果為空白)"
                };
            throw new MXApplicationException("CustomMsg", "CustomErrorWithParam", param);
        }
        // 代辦事項
        MboSetRemote assignMboSet = pssrMbo.getMboSet("ZZ_PSSR_TASK_ASSIGN");
        
        // Slot 1 is handled completely before slot 2, so checklist 1 rows and their task rows are
        // added first.
        if (templateId_1 != null)
        {
            // 根據選定檢查表填入 template & tempalte detail
        	MboSetRemote headerMboSet = pssrMbo.getMboSet("$ZZ_PSSR_TEMPLATE", "ZZ_PSSR_TEMPLATE", "PSSR_TEMPLATE_ID='" + templateId_1 + "' ");
            // Only the first matching header is used. If none matches, the slot 1 header fields
            // keep their values, but the detail lines below are still copied.
            MboRemote headerMbo = headerMboSet.moveFirst();
            if (headerMbo != null)
            {
                pssrMbo.setValue("TEMPLATE_ID_1", templateId_1);
                pssrMbo.setValue("TEMPLATE_DESCRIPTION_1", headerMbo.getString("DESCRIPTION"));
                pssrMbo.setValue("TEMPLATE_VERSION_1", headerMbo.getString("VERSION"));
            }
            
            MboSetRemote checkMboSet1 = pssrMbo.getMboSet("ZZ_PSSR_CHECKLIST_1");
            // Each detail line of the template becomes one checklist 1 row with serial 1, in the
            // order the set returns them.
            MboSetRemote templateMboSet = pssrMbo.getMboSet("$ZZ_PSSR_TEMPLATE_DETAIL", "ZZ_PSSR_TEMPLATE_DETAIL", "PSSR_TEMPLATE_ID='" + templateId_1 + "' ");
            // 檢查表序號1 明細與代辦事項
            for(MboRemote mbo = templateMboSet.moveFirst(); mbo != null; mbo = templateMboSet.moveNext()) 
            {
            	MboRemote checkMbo =  checkMboSet1.add();
            	
            	checkMbo.setValue("PSSR_NO", pssrNo);
            	checkMbo.setValue("CHECK_FORM_SERIAL", 1);
            	checkMbo.setValue("CLASS", mbo.getString("CLASS"));
            	checkMbo.setValue("CODE", mbo.getString("CODE"));
            	checkMbo.setValue("CORRESPONDING_DATA", mbo.getString("CORRESPONDING_DATA"));
            	checkMbo.setValue("DESCRIPTION", mbo.getString("DESCRIPTION"));
            	checkMbo.setValue("MUST_ATTACH", mbo.getBoolean("MUST_ATTACH"));
            	checkMbo.setValue("REMARKS", mbo.getString("REMARKS"));
            	
            	// taskassign
            	if(mbo.getString("CODE").endsWith("01")) {
	            	// The code's first character becomes the task code, so CODE A01 gives a task
	            	// row with CODE A and CHECK_LIST_NUM 1.
	            	MboRemote assignMbo =  assignMboSet.add();
	            	
	            	assignMbo.setValue("CHECK_LIST_NUM", 1);
	            	assignMbo.setValue("PSSR_NO", pssrNo);
	            	assignMbo.setValue("CHECK_CLASS", mbo.getString("CLASS"));
	            	assignMbo.setValue("CODE", mbo.getString("CODE").substring(0, 1));
            	}

                // 同部門僅一筆時, 依說明帶入其檢查表的對應資料
                MboSetRemote relambodept = pssrMbo.getMboSet("ZZ_PSSR_SAMEDEPT");
                // The related set is fetched again for each detail line, and its first record is
                // used only when the count is exactly 1; with zero or several records, the
                // template values stay.
                MboRemote mbodept = relambodept.getMbo(0);

                int countdept = relambodept.count();

                if(countdept == 1)
                {
                // That record's checklist rows are re-fetched in CODE order and compared with the
                // new row by exact DESCRIPTION.
                MboSetRemote checkdept1 = mbodept.getMboSet("ZZ_PSSR_CHECKLIST_1");
                checkdept1.setOrderBy("CODE");
                checkdept1.reset();
                MboSetRemote checkdept2 = mbodept.getMboSet("ZZ_PSSR_CHECKLIST_2");
                checkdept2.setOrderBy("CODE");
                checkdept2.reset();
                for (int check1 = 0; check1 < checkdept1.count(); check1++) {
                    MboRemote mbocheckdept1 = checkdept1.getMbo(check1);
                    // On equal non-null descriptions, a non-empty CORRESPONDING_DATA replaces the
                    // template value, while PRE_COMP_NUM is copied even when empty. If several
                    // rows match, the last one in CODE order wins.
                    if(checkMbo.getString("DESCRIPTION")!=null&&mbocheckdept1.getString("DESCRIPTION")!=null&&checkMbo.getString("DESCRIPTION").equals(mbocheckdept1.getString("DESCRIPTION"))){
                        if (!StringUtil.isEmpty(mbocheckdept1.getString("CORRESPONDING_DATA"))){
                        checkMbo.setValue("CORRESPONDING_DATA", mbocheckdept1.getString("CORRESPONDING_DATA"));
                        }
                        checkMbo.setValue("PRE_COMP_NUM", mbocheckdept1.getString("PRE_COMP_NUM"));
                           }
                    } 
                }
            }
        }

        // Slot 2 repeats slot 1 with serial 2, CHECK_LIST_NUM 2, the slot 2 header fields and the
        // department record's checklist 2.
        if (templateId_2 != null)
        {
            // 根據選定檢查表填入 template & tempalte detail
        	
        	MboSetRemote headerMboSet = pssrMbo.getMboSet("$ZZ_PSSR_TEMPLATE", "ZZ_PSSR_TEMPLATE", "PSSR_TEMPLATE_ID='" + templateId_2 + "' ");
            MboRemote headerMbo = headerMboSet.moveFirst();
            if (headerMbo != null)
            {
                pssrMbo.setValue("TEMPLATE_ID_2", templateId_2);
                pssrMbo.setValue("TEMPLATE_DESCRIPTION_2", headerMbo.getString("DESCRIPTION"));
                pssrMbo.setValue("TEMPLATE_VERSION_2", headerMbo.getString("VERSION"));
            }
            
            MboSetRemote checkMboSet2 = pssrMbo.getMboSet("ZZ_PSSR_CHECKLIST_2");
            MboSetRemote templateMboSet = pssrMbo.getMboSet("$ZZ_PSSR_TEMPLATE_DETAIL", "ZZ_PSSR_TEMPLATE_DETAIL", "PSSR_TEMPLATE_ID='" + templateId_2 + "' ");
            
            for(MboRemote mbo = templateMboSet.moveFirst(); mbo != null; mbo = templateMboSet.moveNext()) 
            {
            	MboRemote checkMbo =  checkMboSet2.add();
            	
            	checkMbo.setValue("PSSR_NO", pssrNo);
            	checkMbo.setValue("CHECK_FORM_SERIAL", 2);
            	checkMbo.setValue("CLASS", mbo.getString("CLASS"));
            	checkMbo.setValue("CODE", mbo.getString("CODE"));
            	checkMbo.setValue("CORRESPONDING_DATA", mbo.getString("CORRESPONDING_DATA"));
            	checkMbo.setValue("DESCRIPTION", mbo.getString("DESCRIPTION"));
            	checkMbo.setValue("MUST_ATTACH", mbo.getBoolean("MUST_ATTACH"));
            	checkMbo.setValue("REMARKS", mbo.getString("REMARKS"));
                
            	// taskassign
            	if(mbo.getString("CODE").endsWith("01")) {
	            	MboRemote assignMbo =  assignMboSet.add();
	            	
	            	assignMbo.setValue("CHECK_LIST_NUM", 2);
	            	assignMbo.setValue("PSSR_NO", pssrNo);
	            	assignMbo.setValue("CHECK_CLASS", mbo.getString("CLASS"));
	            	assignMbo.setValue("CODE", mbo.getString("CODE").substring(0, 1));
            	}
                
                // 同部門僅一筆時, 依說明帶入其檢查表的對應資料
                MboSetRemote relambodept = pssrMbo.getMboSet("ZZ_PSSR_SAMEDEPT");
                MboRemote mbodept = relambodept.getMbo(0);

                int countdept = relambodept.count();
                if(countdept == 1)
                {
                MboSetRemote checkdept1 = mbodept.getMboSet("ZZ_PSSR_CHECKLIST_1");
                checkdept1.setOrderBy("CODE");
                checkdept1.reset();
                MboSetRemote checkdept2 = mbodept.getMboSet("ZZ_PSSR_CHECKLIST_2");
                checkdept2.setOrderBy("CODE");
                checkdept2.reset();
                // Here the matching scans the department record's checklist 2, pairing it with
                // slot 2, just as slot 1 pairs with checklist 1.
                for (int check2 = 0; check2 < checkdept2.count(); check2++) {
                    MboRemote mbocheckdept2 = checkdept2.getMbo(check2);
                    if(checkMbo.getString("DESCRIPTION")!=null&&mbocheckdept2.getString("DESCRIPTION")!=null&&checkMbo.getString("DESCRIPTION").equals(mbocheckdept2.getString("DESCRIPTION"))){
                        if (!StringUtil.isEmpty(mbocheckdept2.getString("CORRESPONDING_DATA"))){
                        checkMbo.setValue("CORRESPONDING_DATA", mbocheckdept2.getString("CORRESPONDING_DATA"));
                        }
                        checkMbo.setValue("PRE_COMP_NUM", mbocheckdept2.getString("PRE_COMP_NUM"));
                    }
                }
            }
            }
            
        }
    }
}
