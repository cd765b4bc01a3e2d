/*
 * Backs the abnormal inspection result table. One button opens a tracing record linked to the
 * current field result and stores its trace number on that result. Every data or structure refresh
 * reconfigures the INSP_ZZ_TRACE_NO control according to the chosen error handling.
 */
package pridavo.beans.itpm;

import pridavo.beans.util.UiWebUtil;

import java.rmi.RemoteException;

import psdi.mbo.MboRemote;
import psdi.mbo.MboSetRemote;
import psdi.util.MXException;
import psdi.webclient.system.beans.AppBean;
import psdi.webclient.system.controller.ControlInstance;

public class ZzWoInspAbnResultDataBean extends AppBean {

    /**
     * When ZZ_INSP_TRACING already has rows, the user must confirm before another one is opened;
     * declining returns with no change. The new row takes the location, the result id as
     * REF_OBJ_ID, REF_CLASS INSPFIELDRESULT and status "列管中".
     */
    public int CREATE_NEW_TRACING() throws MXException, RemoteException {
        MboRemote mbo = this.getMbo();
        MboSetRemote traceMboSet = mbo.getMboSet("ZZ_INSP_TRACING");
        String traceNo = mbo.getString("ZZ_TRACE_NO");
        boolean isExistTracing = !traceMboSet.isEmpty();

        if (isExistTracing && !UiWebUtil.confirm("已有追蹤編號「" + traceNo + "」，確定要另開新的異常追蹤嗎？", this.getMboSet().getUserInfo())) {
            return 1;
        }
                
        MboRemote traceMbo = traceMboSet.add();
        traceMbo.setValue("LOCATION", mbo.getString("LOCATION"));
        traceMbo.setValue("REF_OBJ_ID", mbo.getLong("INSPFIELDRESULTID"));
        traceMbo.setValue("REF_CLASS", "INSPFIELDRESULT");
        traceMbo.setValue("STATUS", "列管中");
        
        // The new TRACE_NO is copied onto the result with access flags 9L, and ZZ_TRACE_ORIGIN is
        // set to Y.
        mbo.setValue("ZZ_TRACE_NO", traceMbo.getString("TRACE_NO"), 9L);
        mbo.setValue("ZZ_TRACE_ORIGIN", "Y");

        this.getMboSet().save();
        
        // The row index is kept across reloadTable and set back afterwards, so the same result
        // stays selected.
        int rowNum = this.getCurrentRow();
        this.reloadTable();
        this.setCurrentRow(rowNum);

        return 1;
    }

    /**
     * "委託維修" turns the control into an editable SR lookup, and "自行修復" or "持續觀察" into an editable
     * tracing lookup. Any other value, including empty, makes it read-only with no lookup. Errors
     * are printed rather than thrown, because the overriding callers declare no checked
     * exceptions.
     */
    private void changeErrorHandleOrTraceNo() {
        try {
            MboRemote mbo = this.getMbo();
            if (mbo == null) {
                return;
            }
            String errHandle = mbo.getString("ZZ_ERRORHANDLE");
            ControlInstance ci = clientSession.getControlInstance("INSP_ZZ_TRACE_NO");

            if ("委託維修".equals(errHandle)) {
                ci.setProperty("label", "服務申請編號");
                ci.setProperty("lookup", "ZZ_TRACING_SR");
                ci.setProperty("inputmode", "");
            } else if ("自行修復".equals(errHandle) || "持續觀察".equals(errHandle)) {
                ci.setProperty("label", "追蹤編號");
                ci.setProperty("lookup", "ZZ_INSP_TRACING");
                ci.setProperty("inputmode", "");
            } else {
                ci.setProperty("label", "追蹤/SR編號");
                ci.setProperty("lookup", "");
                ci.setProperty("inputmode", "READONLY");
            }
        } catch (RemoteException e) {
            e.printStackTrace();
        } catch (MXException e) {
            e.printStackTrace();
        }

    }

    @Override
    public void fireDataChangedEvent() {
        // The control properties are set after the parent refresh, and a structure event follows
        // so the screen redraws with them. Calling super avoids running the switch a second time.
        super.fireDataChangedEvent();
        changeErrorHandleOrTraceNo();
        super.fireStructureChangedEvent();
    }

    @Override
    public void fireStructureChangedEvent() {
        super.fireStructureChangedEvent();
        changeErrorHandleOrTraceNo();
    }
}
