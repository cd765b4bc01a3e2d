/*
 * Backs batch dialogs that act on several work orders ticked in a table. initialize runs when the
 * dialog opens. It attaches a person lookup to TEXT_1, reads each selected row through its F_WO
 * relationship and checks the row's status against the set allowed for the current dialog. It then
 * loads the matching WORKORDER records into selectedMboSet and requires that they share one
 * F_DEPT. ZZ_BAT_COMP_WK, ZZ_BAT_RETURN_WK and ZZ_BAT_REASSIGN_WK depend on those fields, so
 * initialize must succeed first; each handler then routes or reassigns the batch, closes the
 * dialog and shows a success and failure summary.
 */
package pridavo.beans.f_wfassignment;

import common.util.CheckWorkflowUtil;
import common.util.WorkflowUtil;

import pridavo.beans.util.UiWebUtil;

import java.rmi.RemoteException;
import java.util.Iterator;
import java.util.Map;

import psdi.mbo.MAXTableDomain;
import psdi.mbo.Mbo;
import psdi.mbo.MboRemote;
import psdi.mbo.MboSetRemote;
import psdi.mbo.MboValue;
import psdi.security.UserInfo;
import psdi.server.MXServer;
import psdi.util.MXApplicationException;
import psdi.util.MXException;
import psdi.webclient.system.beans.DataBean;
import psdi.webclient.system.controller.WebClientEvent;
import psdi.webclient.system.runtime.WebClientRuntime;
import psdi.workflow.WFActionRemote;
import psdi.workflow.WFInstance;

public class ZzBatchDataBean
  extends DataBean
{
  /**
   * Work orders chosen when the dialog opened; set only in initialize and read, updated and routed
   * by every action handler.
   */
  private MboSetRemote selectedMboSet;
  /**
   * Page id of the dialog that opened this bean; it decides the allowed statuses in initialize and
   * whether ZZ_BAT_COMP_WK assigns a worker first.
   */
  private String dialogId;
  
  protected void initialize()
    throws MXException, RemoteException
  {
    super.initialize();
    MboRemote mbo = getMbo();
    final UserInfo info = mbo.getUserInfo();
    MboValue mv = ((Mbo)mbo).getMboValue("TEXT_1");
    // The TEXT_1 lookup lists active PERSON records in the same f_dept as the logged-in user;
    // picking a row copies PERSONID into TEXT_1 and DISPLAYNAME into TEXT_2, which the handlers
    // use as the worker id and as the name in the confirmation text.
    MAXTableDomain mvl = new MAXTableDomain(mv)
    {
      public MboSetRemote getList()
        throws MXException, RemoteException
      {
        setRelationship("PERSON", "1=1");
      
        setListCriteria("status='ACTIVE' AND f_dept = (select f_dept from person where personid = '" + info.getPersonId() + "') ");
        
        String[] targetKeys = { "TEXT_1", "TEXT_2" };
        String[] sourceKeys = { "PERSONID", "DISPLAYNAME" };
        setLookupKeyMapInOrder(targetKeys, sourceKeys);
        return super.getList();
      }
    };
    mv.addMboValueListener(mvl);
    StringBuffer buffer = new StringBuffer();
    this.dialogId = this.clientSession.getCurrentPageId();
    String targetStatus = null;
    // Each dialog allows different source statuses; the submit dialog's value is one comma-joined
    // string checked later with contains, and an unmapped dialog leaves targetStatus null.
    if ("ZZ_BAT_SET_DLG".equals(this.dialogId)) {
      targetStatus = "WASSIGN";
    } else if ("ZZ_BAT_REASSIGN_DLG".equals(this.dialogId)) {
      targetStatus = "INPRG";
    } else if ("ZZ_BAT_SUMBIT_DLG".equals(this.dialogId)) {
      targetStatus = "INPRG,WREVIEW,WSUPPER";
    }
    WebClientEvent event = this.clientSession.getCurrentEvent();
    String tableTargetId = event.getTargetId();
    // The selection comes from the table that fired the opening event, so the dialog has to be
    // launched from that table.
    Iterator iterator = this.app.getDataBean(tableTargetId).getMboSet().getSelection().iterator();
    String woStatus;
    // 收集勾選工單的 ID；遇到狀態不符的工單即跳出迴圈並提示允許的狀態
    do
    {
      // Selection exhausted: an empty buffer means nothing was ticked, otherwise every row passed
      // the status check.
      if (!iterator.hasNext()) {
        if (buffer.length() == 0)
        {
          String[] params = { "請先勾選要批次處理的工單！" };
          throw new MXApplicationException("CustomMsg", "CustomErrorWithParam", params);
        }
        // Reload the chosen work orders by id, e.g. buffer "101, 102" gives WORKORDERID in (101,
        // 102).
        this.selectedMboSet = MXServer.getMXServer().getMboSet("WORKORDER", getMbo().getUserInfo());
        this.selectedMboSet.setWhere("WORKORDERID in (" + buffer + ")");
        this.selectedMboSet.reset();
        
        String deptOfMbo = null;
        // The first record's F_DEPT becomes the reference; any later record with another
        // department aborts the dialog.
        for (MboRemote woMbo = this.selectedMboSet.moveFirst(); woMbo != null; woMbo = this.selectedMboSet.moveNext()) {
          if (deptOfMbo == null)
          {
            deptOfMbo = woMbo.getString("F_DEPT");
          }
          else if (!deptOfMbo.equals(woMbo.getString("F_DEPT")))
          {
            String[] params = { "工單的執行部門需相同，才可批次推送！" };
            throw new MXApplicationException("CustomMsg", "CustomErrorWithParam", params);
          }
        }
        return;
      }
      MboRemote selectedMbo = (MboRemote) iterator.next();
      if (buffer.length() > 0) {
        buffer.append(", ");
      }
      // The id and status come from the related work order, not from the table row itself.
      buffer.append(selectedMbo.getLong("F_WO.WORKORDERID"));
      woStatus = selectedMbo.getString("F_WO.STATUS");
      System.out.println("### wonum=" + selectedMbo.getString("F_WO.WONUM") + " > " + woStatus);
      // Checked per row, so with an empty selection an unmapped dialog shows only the
      // empty-selection message.
      if (targetStatus == null)
      {
        String[] params = { "DialogId(" + this.dialogId + ")，未與ZzBatchDataBean做連結，請聯絡系統管理員！" };
        throw new MXApplicationException("CustomMsg", "CustomErrorWithParam", params);
      }
    } while (targetStatus.contains(woStatus));
    StringBuffer valBuff = new StringBuffer();
    // Quote each allowed status for the SQL list, e.g. "INPRG,WREVIEW,WSUPPER" becomes
    // 'INPRG','WREVIEW','WSUPPER' and "WASSIGN" becomes 'WASSIGN'.
    if (targetStatus.contains(","))
    {
      for (String st : targetStatus.split(","))
      {
        if (valBuff.length() > 0) {
          valBuff.append(",");
        }
        valBuff.append("'");
        valBuff.append(st);
        valBuff.append("'");
      }
    }
    else
    {
      valBuff.append("'");
      valBuff.append(targetStatus);
      valBuff.append("'");
    }
    // WOSTATUS synonym rows supply readable text, so the message lists entries as
    // DESCRIPTION(VALUE) joined by commas; a value with no synonym row is left out.
    MboSetRemote statusMboSet = MXServer.getMXServer().getMboSet("SYNONYMDOMAIN", getMbo().getUserInfo());
    statusMboSet.setWhere("DOMAINID='WOSTATUS' AND VALUE in (" + valBuff + ") ");
    statusMboSet.reset();
    
    // The quoted list is no longer needed, so the buffer is reused for the readable text.
    valBuff.delete(0, valBuff.length());
    for (int i = 0; i < statusMboSet.count(); i++)
    {
      MboRemote statusMbo = statusMboSet.getMbo(i);
      if (valBuff.length() > 0) {
        valBuff.append(",");
      }
      valBuff.append(statusMbo.getString("DESCRIPTION"));
      valBuff.append("(");
      valBuff.append(statusMbo.getString("VALUE"));
      valBuff.append(")");
    }
    String[] params = { "勾選的工單，僅限狀態為「" + valBuff + "」的工單！" };
    // Reaching this point always rejects the dialog, because a row had a status outside the
    // allowed set.
    throw new MXApplicationException("CustomMsg", "CustomErrorWithParam", params);
  }
  
  /**
   * Submits the batch: in the set dialog it first assigns the chosen worker, then checks every
   * work order and routes them all with the memo from TEXT_3; returning 1 marks the event as
   * handled.
   */
  public int ZZ_BAT_COMP_WK()
    throws MXException, RemoteException
  {
    MboRemote mbo = getMbo();
    if ("ZZ_BAT_SET_DLG".equals(this.dialogId))
    {
      // A worker is required only in the set dialog; other dialogs go straight to the checks.
      if (mbo.isNull("TEXT_1"))
      {
        String[] params = { "未填寫派工人員！" };
        throw new MXApplicationException("CustomMsg", "CustomErrorWithParam", params);
      }
      StringBuffer confirmMsg = new StringBuffer();
      confirmMsg.append("確定將 " + this.selectedMboSet.count() + " 筆工單，派工給「" + mbo.getString("TEXT_2") + "」？");
      // The confirmation gates only the WOL1 update and save; the checks and routing below run
      // whatever the answer.
      if (UiWebUtil.confirm(confirmMsg.toString(), getMboSet().getUserInfo())) {
        for (int i = 0; i < this.selectedMboSet.count(); i++)
        {
          MboRemote woMbo = this.selectedMboSet.getMbo(i);
          String status = woMbo.getString("STATUS");
          // Only records still in WASSIGN get the worker; the others are routed unchanged.
          if ("WASSIGN".equals(status)) {
            woMbo.setValue("WOL1", mbo.getString("TEXT_1"));
          }
        }
        this.selectedMboSet.save();
      }
    }
    // Every work order must pass checkInspWorkorder before any is routed; i advances only on
    // success, and the first failure aborts with the number prefixed, e.g. 工單(WO1001)：message.
    int i = 0;
    while (i < this.selectedMboSet.count())
    {
      MboRemote woMbo = this.selectedMboSet.getMbo(i);
      try{
    	  CheckWorkflowUtil.checkInspWorkorder(woMbo);
    	  ++i;
      }
      catch(MXException | RemoteException ex){
    	  StringBuffer buffer = new StringBuffer(woMbo.getString("WONUM"));
          buffer.insert(0, "工單(");
          buffer.append(")：");
          buffer.append(ex.getMessage());
          String[] params = { buffer.toString()};
          throw new MXApplicationException("CustomMsg", 
            "CustomErrorWithParam", params);
      }
    }
    String wfMemo = mbo.getString("TEXT_3");
    try
    {
      // The map gives counts under the success and failure keys and the joined error text under
      // the error-message key; the counts must be integer strings for parseInt.
      Map<String, String> msgMap = WorkflowUtil.routeWf(this.clientSession.getUserInfo().getPersonId(), this.selectedMboSet, wfMemo, true);
      
      int successCount = msgMap.containsKey("成功") ? Integer.parseInt(msgMap.get("成功")) : 0;
      int errorCount = msgMap.containsKey("失敗") ? Integer.parseInt(msgMap.get("失敗")) : 0;
      StringBuffer successMsgBuff = new StringBuffer();
      if (successCount == 0) {
        successMsgBuff.append("無成功呈核的工單！");
      } else {
        successMsgBuff.append("已成功呈核 " + successCount + " 筆工單！");
      }
      if (errorCount > 0) {
        successMsgBuff.append("\n\n※ " + errorCount + " 筆工單未成功呈核：\n　");
        successMsgBuff.append("\n" + msgMap.get("錯誤訊息"));
      }
      // Close the dialog, then post the summary as an info message and refresh the main
      // application bean.
      WebClientRuntime.sendEvent(new WebClientEvent("dialogcancel", this.app.getCurrentPageId(), null, this.clientSession));
      
      String[] params = { successMsgBuff.toString() };
      this.app.getWebClientSession().addWarning(new MXApplicationException("CustomMsg", "CustomInfoWithParam", params));
      this.app.getAppBean().fireDataChangedEvent();
      this.app.getAppBean().fireStructureChangedEvent();
    }
    catch (MXException|RemoteException e)
    {
      // A background-completion failure wraps the real error, so its cause is rethrown and the
      // user sees that message instead.
      if ("workflow#BgCompFailure".equalsIgnoreCase(e.getMessage())) {
        throw ((MXException)e.getCause());
      }
      throw e;
    }
    return 1;
  }
  
  /**
   * Same flow as ZZ_BAT_COMP_WK without the worker step, passing false to routeWf; the summary
   * reports returned work orders.
   */
  public int ZZ_BAT_RETURN_WK()
    throws MXException, RemoteException
  {
    MboRemote mbo = getMbo();
    int i = 0;
    while (i < this.selectedMboSet.count())
    {
      MboRemote woMbo = this.selectedMboSet.getMbo(i);
      try{
    	  // Same all-or-nothing check as in ZZ_BAT_COMP_WK.
    	  CheckWorkflowUtil.checkInspWorkorder(woMbo);
    	  ++i;
      }
      catch(MXException | RemoteException ex){
    	  StringBuffer buffer = new StringBuffer(woMbo.getString("WONUM"));
          buffer.insert(0, "工單(");
          buffer.append(")：");
          buffer.append(ex.getMessage());
          String[] params = { buffer.toString()};
          throw new MXApplicationException("CustomMsg", 
            "CustomErrorWithParam", params);
      }
    }
    String wfMemo = mbo.getString("TEXT_3");
    try
    {
      Map<String, String> msgMap = WorkflowUtil.routeWf(this.clientSession.getUserInfo().getPersonId(), this.selectedMboSet, wfMemo, false);
      
      int successCount = msgMap.containsKey("成功") ? Integer.parseInt(msgMap.get("成功")) : 0;
      int errorCount = msgMap.containsKey("失敗") ? Integer.parseInt(msgMap.get("失敗")) : 0;
      StringBuffer successMsgBuff = new StringBuffer();
      if (successCount == 0) {
        successMsgBuff.append("無成功退回的工單！");
      } else {
        successMsgBuff.append("已成功退回 " + successCount + " 筆工單！");
      }
      if (errorCount > 0) {
        successMsgBuff.append("\n\n※ " + errorCount + " 筆工單未成功退回：\n　");
        successMsgBuff.append("\n" + msgMap.get("錯誤訊息"));
      }
      WebClientRuntime.sendEvent(new WebClientEvent("dialogcancel", this.app.getCurrentPageId(), null, this.clientSession));
      
      String[] params = { successMsgBuff.toString() };
      this.app.getWebClientSession().addWarning(new MXApplicationException("CustomMsg", "CustomInfoWithParam", params));
      this.app.getAppBean().fireDataChangedEvent();
      this.app.getAppBean().fireStructureChangedEvent();
    }
    catch (MXException|RemoteException e)
    {
      if ("workflow#BgCompFailure".equalsIgnoreCase(e.getMessage())) {
        throw ((MXException)e.getCause());
      }
      throw e;
    }
    return 1;
  }
  
  /**
   * Requires a chosen worker and, on confirmation, writes it to WOL1 of the INPRG work orders. It
   * then passes the whole set to reassignWf with TEXT_1 and TEXT_3 and reports the counts as the
   * other handlers do.
   */
  public int ZZ_BAT_REASSIGN_WK()
    throws MXException, RemoteException
  {
    MboRemote mbo = getMbo();
    if (mbo.isNull("TEXT_1"))
    {
      String[] params = { "未填寫派工人員！" };
      throw new MXApplicationException("CustomMsg", "CustomErrorWithParam", params);
    }
    StringBuffer confirmMsg = new StringBuffer();
    confirmMsg.append("確定將 " + this.selectedMboSet.count() + " 筆工單，「重新派工」給「" + mbo.getString("TEXT_2") + "」？");
    if (UiWebUtil.confirm(confirmMsg.toString(), getMboSet().getUserInfo())) {
      for (int i = 0; i < this.selectedMboSet.count(); i++)
      {
        MboRemote woMbo = this.selectedMboSet.getMbo(i);
        String status = woMbo.getString("STATUS");
        if ("INPRG".equals(status)) {
          woMbo.setValue("WOL1", mbo.getString("TEXT_1"));
        }
      }
      this.selectedMboSet.save();
    }
    // Reassignment uses TEXT_1 even when the confirmation was declined, since only the WOL1 write
    // is gated.
    String targetPersonId = mbo.getString("TEXT_1");
    String wfMemo = mbo.getString("TEXT_3");
    try
    {
      Map<String, String> msgMap = WorkflowUtil.reassignWf(this.selectedMboSet, targetPersonId, wfMemo);
      int successCount = msgMap.containsKey("成功") ? Integer.parseInt(msgMap.get("成功")) : 0;
      int errorCount = msgMap.containsKey("失敗") ? Integer.parseInt(msgMap.get("失敗")) : 0;
      StringBuffer successMsgBuff = new StringBuffer();
      if (successCount == 0) {
        successMsgBuff.append("無成功重新派工的工單！");
      } else {
        successMsgBuff.append("已成功重新派工 " + successCount + " 筆工單！");
      }
      if (errorCount > 0) {
        successMsgBuff.append("\n\n※ " + errorCount + " 筆工單未成功重新派工：\n　");
        successMsgBuff.append("\n" + msgMap.get("錯誤訊息"));
      }
      WebClientRuntime.sendEvent(new WebClientEvent("dialogcancel", this.app.getCurrentPageId(), null, this.clientSession));
      
      String[] params = { successMsgBuff.toString() };
      this.app.getWebClientSession().addWarning(new MXApplicationException("CustomMsg", "CustomInfoWithParam", params));
      this.app.getAppBean().fireDataChangedEvent();
      this.app.getAppBean().fireStructureChangedEvent();
    }
    catch (MXException|RemoteException e)
    {
      if ("workflow#BgCompFailure".equalsIgnoreCase(e.getMessage())) {
        throw ((MXException)e.getCause());
      }
      throw e;
    }
    return 1;
  }
  
  /**
   * Completes the first active assignment of the work order's active WO workflow instance with the
   * action from getAction(true) and the memo; it does nothing when no active instance or
   * assignment exists.
   */
  @Deprecated
  private void sendWorkflow(MboRemote mbo, String wfMemo)
    throws RemoteException, MXException
  {
    String instSql = "processname='WO' and ownertable='WORKORDER' and active=1 and ownerid=" + mbo.getLong("WORKORDERID");
    MboSetRemote wfInstSet = mbo.getMboSet("$WFINSTANCE", "WFINSTANCE", instSql);
    WFInstance wfInst = (WFInstance)wfInstSet.moveFirst();
    if (wfInst != null)
    {
      MboSetRemote wfAssignSet = wfInst.getMboSet("ACTIVEASSIGNMENTS");
      if (!wfAssignSet.isEmpty())
      {
        MboRemote wfAssign = wfAssignSet.moveFirst();
        
        WFActionRemote action = wfInst.getActions().getAction(true);
        
        wfInst.completeWorkflowAssignment(wfAssign.getInt("ASSIGNID"), action.getInt("ACTIONID"), wfMemo);
      }
    }
  }
}
