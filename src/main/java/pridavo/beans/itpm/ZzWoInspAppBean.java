/*
 * Runs the inspection work-order application. Startup limits the region dropdown and the results
 * list to the logged-in person's department. Buttons filter the list by a status-date range,
 * export document templates, fill empty or single field results, and open a report chosen by job
 * plan. The main save first stores the tracing section's record. Workflow routing and launching
 * run the inspection check around that save. INIT_ITPMDATA must run before CHANGE_ITPMDATA,
 * because CHANGE_ITPMDATA edits only the result set that INIT_ITPMDATA caches.
 */
package pridavo.beans.itpm;

import com.ibm.json.java.JSONObject;

import common.util.CheckWorkflowUtil;
import common.util.StringUtil;

import java.io.IOException;
import java.rmi.RemoteException;

import psdi.mbo.MAXTableDomain;
import psdi.mbo.Mbo;
import psdi.mbo.MboRemote;
import psdi.mbo.MboSetRemote;
import psdi.mbo.MboValue;
import psdi.mbo.SqlFormat;
import psdi.plusg.webclient.beans.workorder.PlusGWOAppBean;
import psdi.server.MXServer;
import psdi.util.MXApplicationException;
import psdi.util.MXException;
import psdi.webclient.system.beans.DataBean;
import psdi.webclient.system.controller.WebClientEvent;
import psdi.webclient.system.runtime.WebClientRuntime;
import psdi.webclient.system.session.WebClientSession;

public class ZzWoInspAppBean extends PlusGWOAppBean {

    private final String inputSectionId = "REGION_COMBO_SECTION";
    /**
     * Report numbers that OPEN_ITPM_REPORT passes in its RUNAREPORT event.
     */
    private final int itpmRptNumCase1 = 1329;
    private final int itpmRptNumCase2 = 1330;

    @Override
    public void initializeApp() throws MXException, RemoteException {
        /*
         * 工務所條件判斷區域，要設定OWNERDEPT與登入者相同
         * (ZZ_REGION_MAIN.OWNERDEPT)
         */
        MboSetRemote personSet = MXServer.getMXServer().getMboSet("PERSON", clientSession.getUserInfo());
        // Loads the logged-in person's own PERSON row; its F_DEPT feeds both the dropdown criteria
        // and the list QBE.
        personSet.setWhere("PERSONID='" + clientSession.getUserInfo().getPersonId() + "' ");
        personSet.reset();
        personSet.isEmpty();
        MboRemote person = personSet.moveFirst();
        String dept = person.getString("F_DEPT");
        DataBean comboDataBean = app.getDataBean(inputSectionId);
        if (comboDataBean != null) {
            if (comboDataBean.getMbo() != null) {
                // 工務所下拉選單依登入者的部門篩選
                Mbo comboMbo = (Mbo) comboDataBean.getMbo();
                MboValue mv = comboMbo.getMboValue("TEXT_1");
                // When the TEXT_1 list is opened, it shows only ZZ_REGION rows whose REGIONMID is
                // owned by the captured department, and the picked NAME is mapped back into
                // TEXT_1.
                MAXTableDomain mvl = new MAXTableDomain(mv) {
                    @Override
                    public MboSetRemote getList() throws MXException, RemoteException {
                        this.setRelationship("ZZ_REGION", "1=1");
                        this.setListCriteria("REGIONMID = ( select REGIONMID from ZZ_REGION_MAIN where OWNERDEPT='" + dept + "' )");
                        String[] targetKeys = {"TEXT_1"};
                        String[] sourceKeys = {"NAME"};
                        setLookupKeyMapInOrder(targetKeys, sourceKeys);
                        return super.getList();
                    }
                };
                mv.addMboValueListener(mvl);
            }
        }
        String deptTarget = null;
        // A code such as "3100" becomes the prefix pattern "31%", covering every department
        // starting with 31; a code like "3105" must match exactly.
        if (dept.endsWith("00")) {
            deptTarget = dept.substring(0, 2) + "%";
        } else {
            deptTarget = dept;
        }
        DataBean resultsBean = app.getResultsBean();
        resultsBean.setQbe("F_DEPT", deptTarget); //資料隔離
        // The filter is placed before the parent initialises, so the first results load is already
        // restricted.
        super.initializeApp();
    }

    @Deprecated
    public int ZZ_EXP_DOC_A() throws MXException, RemoteException {
        System.out.println("### pushbutton > event:ZZ_EXP_DOC_A  ");
        MboRemote inspWo = this.getMbo();
        String wonum = inspWo.getString("WONUM");
        String status = inspWo.getString("STATUS");
        if ("WASSIGN".equals(status)) {
            String[] params = {"檢查單狀態為「派工中」，無法產出報表！"};
            throw new MXApplicationException("CustomMsg", "CustomErrorWithParam", params);
        }
        if (inspWo.isNull("WOL1")) {
            String[] params = {"「檢查員」為空白，無法產出報表！"};
            throw new MXApplicationException("CustomMsg", "CustomErrorWithParam", params);
        }

        StringBuffer url = new StringBuffer();
        url.append(clientSession.getRequest().getContextPath());
        url.append("/ExportITPMDoc.do?tempType=A&wonum=");
        url.append(wonum);

        String options = "width=700,height=450,status=yes,resizable=yes,top=100,left=200,dependent=yes,alwaysRaised=no,modal=yes";

        clientSession.getCurrentApp().openURL(url.toString(), true, null, options);
        return 1;
    }

    @Deprecated
    public int ZZ_EXP_DOC_B() throws MXException, RemoteException {
        System.out.println("### pushbutton > event:ZZ_EXP_DOC_B  ");
        MboRemote inspWo = this.getMbo();
        String wonum = inspWo.getString("WONUM");
        String status = inspWo.getString("STATUS");
        if ("WASSIGN".equals(status)) {
            String[] params = {"檢查單狀態為「派工中」，無法產出報表！"};
            throw new MXApplicationException("CustomMsg", "CustomErrorWithParam", params);
        }
        if (inspWo.isNull("WOL1")) {
            String[] params = {"「檢查員」為空白，無法產出報表！"};
            throw new MXApplicationException("CustomMsg", "CustomErrorWithParam", params);
        }

        StringBuffer url = new StringBuffer();
        url.append(clientSession.getRequest().getContextPath());
        url.append("/ExportITPMDoc.do?tempType=B&wonum=");
        url.append(wonum);

        String options = "width=700,height=450,status=yes,resizable=yes,top=100,left=200,dependent=yes,alwaysRaised=no,modal=yes";

        clientSession.getCurrentApp().openURL(url.toString(), true, null, options);
        return 1;
    }

    @Override
    public int SAVE() throws MXException, RemoteException {
        // The tracing bean may be absent on the current screen; when present, its current record
        // is saved before the main save.
        DataBean traceDataBean = app.getDataBean("INSP_RESULT_TRACING");
        if (traceDataBean != null) {
            MboRemote mbo = traceDataBean.getMbo();
            traceDataBean.save(mbo);
        }
        return super.SAVE();
    }

    /**
     * Filters by date rather than region. Both DATETIME_1 and DATETIME_2 must be filled, or
     * nothing changes. SqlFormat binds them as WORKORDER.STATUSDATE values in an inclusive
     * between. The resulting clause replaces the app where of results_showlist, which is then
     * requeried and redrawn.
     */
    public void FILTER_REGION() throws MXException, RemoteException {
        //針對作業時間作查詢
        DataBean comboDataBean = app.getDataBean(inputSectionId);
        String startDate = comboDataBean.getMbo().getString("DATETIME_1");
        String endDate = comboDataBean.getMbo().getString("DATETIME_2");
        System.out.println("### " + startDate);
        System.out.println("#### " + endDate);
        if (!StringUtil.isEmpty(startDate) && !StringUtil.isEmpty(endDate)) {
            DataBean woinsp = app.getDataBean("results_showlist");
            SqlFormat sf = new SqlFormat(clientSession.getUserInfo(), "STATUSDATE between :1 and :2 ");
            sf.setObject(1, "WORKORDER", "STATUSDATE", startDate);
            sf.setObject(2, "WORKORDER", "STATUSDATE", endDate);
            String statusDateWhere = sf.format();
            woinsp.setAppWhere(statusDateWhere);
            System.out.println(statusDateWhere);
            woinsp.reset();
            woinsp.fireDataChangedEvent();
        }
    }

    /**
     * Puts "正常" into each null ZZ_RESULT of the current work order's field results and leaves set
     * values alone, then redraws data and layout.
     */
    public int SET_RESULT_OK() throws MXException, RemoteException {
        MboSetRemote mboSet = getMbo().getMboSet("INSPECTIONRESULT.INSPFIELDRESULT");

        for (int i = 0; i < mboSet.count(); i++) {
            MboRemote mbo = mboSet.getMbo(i);
            if (mbo.isNull("ZZ_RESULT")) {
                mbo.setValue("ZZ_RESULT", "正常");
            }
        }

        fireDataChangedEvent();
        fireStructureChangedEvent();
        return 1;
    }

    public int SET_LAST_RESULT() throws MXException, RemoteException {
        System.out.println("### 套用上次結果 SET_LAST_RESULT");
        return 1;
    }

    @Override
    public int ROUTEWF() throws MXException, RemoteException {
        // Calls this class's SAVE, so the tracing record is stored too, before the check. If the
        // check throws, routing does not happen.
        this.SAVE();
        CheckWorkflowUtil.checkInspWorkorder(this.getMbo());
        return super.ROUTEWF();
    }

    @Override
    public int launchwf() throws MXException, RemoteException {
        // The check comes before saving here, so a failing check leaves edits unsaved and no
        // workflow started.
        CheckWorkflowUtil.checkInspWorkorder(this.getMbo());
        this.SAVE();
        return super.launchwf();
    }
    //%%%%%%%% ITPM EXTEND Start
    private MboSetRemote resultMbo;

    public int INIT_ITPMDATA() throws MXException, RemoteException {
        System.out.println("### ITPM INIT_ITPMDATA() ");
        // This cache is the only set CHANGE_ITPMDATA searches; it stays tied to the record that
        // was current when this ran.
        resultMbo = getMbo().getMboSet("INSPECTIONRESULT.INSPFIELDRESULT");
        return 1;
    }

    public int CHANGE_ITPMDATA() throws MXException, RemoteException {
        System.out.println("### ITPM CHANGE_ITPMDATA() =================== ");
        if (resultMbo != null && clientSession != null) {
            WebClientEvent curtEvent = clientSession.getCurrentEvent();
            JSONObject paramJson = null;
            try {
                // &quot; entities in the posted value become single quotes before parsing. On a
                // parse error the stack trace is printed and uid falls back to 0, ending the call.
                paramJson = JSONObject.parse(curtEvent.getValueString().replace("&quot;", "'"));
            } catch (IOException e) {
                e.printStackTrace();
            }
            long uid = (paramJson == null) ? 0 : (Long) paramJson.get("uid");
            String data = (paramJson == null) ? null : (String) paramJson.get("data");
            if (uid == 0) {
                return 1;
            }
            // The first row whose unique id equals uid takes the new value, or a null when data is
            // empty, and the call returns after a structure refresh. If no row matches, nothing is
            // written.
            for (MboRemote mbo = resultMbo.moveFirst(); mbo != null; mbo = resultMbo.moveNext()) {
                if (mbo.getUniqueIDValue() == uid) {
                    if (StringUtil.isEmpty(data)) {
                        mbo.setValueNull("ZZ_RESULT");
                    } else {
                        mbo.setValue("ZZ_RESULT", data);
                    }
                    this.fireStructureChangedEvent();
                    return 1;
                }
            }
        }
        return 1;
    }
    //%%%%%%%% ITPM EXTEND End

 
    //開啟報表: JP_01_VERE / JP_01_HB 使用 itpmRptNumCase1，其餘使用 itpmRptNumCase2
    public int OPEN_ITPM_REPORT() throws MXException, RemoteException {
        // JPNUM is read through the WORKORDER relationship. The RUNAREPORT event carries the app
        // id and the chosen report number and is handed to the web client runtime; the handler
        // does not wait for the report.
        WebClientSession wcs = this.app.getWebClientSession();
    
        MboRemote workorderMbo = this.getMbo();
        String workjp = workorderMbo.getString("WORKORDER.JPNUM");
            if("JP_01_VERE".equals(workjp) || "JP_01_HB".equals(workjp)){
                WebClientEvent event = new WebClientEvent("RUNAREPORT", app.getId(), itpmRptNumCase1, wcs);
                WebClientRuntime.sendEvent(event);
            }else{
                WebClientEvent event = new WebClientEvent("RUNAREPORT", app.getId(), itpmRptNumCase2, wcs);
                WebClientRuntime.sendEvent(event);
            }
        return 1;
    }
}
