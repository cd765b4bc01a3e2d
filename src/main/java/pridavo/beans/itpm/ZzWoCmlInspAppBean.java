/*
 * Runs a work-order inspection application screen. On startup it reads the logged-in person's
 * F_DEPT. It uses that value to limit the TEXT_1 region dropdown to regions the department owns,
 * and to put a department filter on the results list before the parent class initialises. Button
 * handlers then narrow the list by the chosen region, fill empty field results, check the
 * inspection before workflow steps, apply single-result edits posted from the browser as JSON, and
 * open an Excel export. INIT_ITPMDATA must run before CHANGE_ITPMDATA, because CHANGE_ITPMDATA
 * works only on the result set cached in resultMbo.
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
import psdi.plusg.webclient.beans.workorder.PlusGWOAppBean;
import psdi.server.MXServer;
import psdi.util.MXException;
import psdi.util.logging.MXLogger;
import psdi.util.logging.MXLoggerFactory;
import psdi.webclient.system.beans.DataBean;
import psdi.webclient.system.controller.WebClientEvent;

public class ZzWoCmlInspAppBean extends PlusGWOAppBean {

    /**
     * Id of the input section data bean that holds the TEXT_1 region field; initializeApp and
     * FILTER_REGION both read it.
     */
    private final String inputSectionId = "REGION_COMBO_SECTION";

    @Override
    public void initializeApp() throws MXException, RemoteException {
        /*
         * 工務所條件判斷區域，要設定OWNERDEPT與登入者相同
         * (ZZ_REGION_MAIN.OWNERDEPT)
         */
        MboSetRemote personSet = MXServer.getMXServer().getMboSet("PERSON", clientSession.getUserInfo());
        // The where clause selects the logged-in person's own row, reset runs the query, and
        // moveFirst takes that row. Its F_DEPT drives both the dropdown and the list filter below.
        personSet.setWhere("PERSONID='" + clientSession.getUserInfo().getPersonId() + "' ");
        personSet.reset();
        personSet.isEmpty();
        MboRemote person = personSet.moveFirst();
        String dept = person.getString("F_DEPT");
        // The listener is attached only when the section bean exists and has a current record;
        // otherwise the dropdown keeps its default list.
        DataBean comboDataBean = app.getDataBean(inputSectionId);
        if (comboDataBean != null) {
            if (comboDataBean.getMbo() != null) {
                // 工務所下拉選單依登入者的部門篩選
                Mbo comboMbo = (Mbo) comboDataBean.getMbo();
                MboValue mv = comboMbo.getMboValue("TEXT_1");
                // Each time the list is opened, the ZZ_REGION relationship is set with an
                // always-true clause. The list is then narrowed to regions whose REGIONMID is
                // owned by the captured department, and the chosen NAME is copied back into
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
        // A code ending in "00" is widened to a prefix match, so "1200" becomes "12%" and matches
        // every department starting with 12. Any other code, such as "1234", must match exactly.
        if (dept.endsWith("00")) {
            deptTarget = dept.substring(0, 2) + "%";
        } else {
            deptTarget = dept;
        }
        DataBean resultsBean = app.getResultsBean();
        resultsBean.setQbe("F_DEPT", deptTarget); //資料隔離
        // The QBE is set before the parent initialises, so the first list load already carries the
        // department filter.
        super.initializeApp();
    }
    
    
    
    
   /**
    * Adds a QBE on PM.ZZ_REGION_LOC.NAME for the chosen region, reruns the query and refreshes the
    * table. With no region picked nothing is changed, so any earlier filter stays.
    */
   public void FILTER_REGION() throws MXException, RemoteException {
                /************************************工務所下拉篩選執行Action**********************************************/
        DataBean comboDataBean = app.getDataBean(inputSectionId);
        String regionName = comboDataBean.getMbo().getString("TEXT_1");
        if (!StringUtil.isEmpty(regionName)) {
            DataBean resultsBean = app.getResultsBean();

            resultsBean.setQbe("PM.ZZ_REGION_LOC.NAME", regionName);
            resultsBean.reset();
            resultsBean.fireDataChangedEvent();
        }
    }
    
     
    /**
     * Writes "正常" into ZZ_RESULT for every field result of the current work order whose value is
     * null; filled results are left as they are. Both events then redraw the values and the
     * layout.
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

    /**
     * Only writes a log line; no result is changed.
     */
    public int SET_LAST_RESULT() throws MXException, RemoteException {
        System.out.println("### 套用上次結果 SET_LAST_RESULT");
        return 1;
    }

    @Override
    public int ROUTEWF() throws MXException, RemoteException {
        // Saving first lets checkInspWorkorder see stored data. If the check throws, routing stops
        // before super.ROUTEWF.
        this.save();
        CheckWorkflowUtil.checkInspWorkorder(this.getMbo());
        return super.ROUTEWF();
    }

    @Override
    public int launchwf() throws MXException, RemoteException {
        // The check runs before the save here, so a failed check leaves pending edits unsaved and
        // the workflow not launched.
        CheckWorkflowUtil.checkInspWorkorder(this.getMbo());
        this.save();
        return super.launchwf();
    }

    //%%%%%%%% ITPM EXTEND Start
    private MboSetRemote resultMbo;

    /**
     * Caches the field-result set of the current record for CHANGE_ITPMDATA. Calling it again
     * replaces the cache with the set of whichever record is current then.
     */
    public int INIT_ITPMDATA() throws MXException, RemoteException {
        System.out.println("### ITPM INIT_ITPMDATA() ");
        resultMbo = getMbo().getMboSet("INSPECTIONRESULT.INSPFIELDRESULT");
        return 1;
    }

    public int CHANGE_ITPMDATA() throws MXException, RemoteException {
        System.out.println("### ITPM CHANGE_ITPMDATA() =================== ");
        if (resultMbo != null && clientSession != null) {
            WebClientEvent curtEvent = clientSession.getCurrentEvent();
            JSONObject paramJson = null;
            try {
                // The event value arrives with &quot; entities, which are turned into single
                // quotes before parsing. A parse error is printed and leaves paramJson null, which
                // then means uid 0 and an early return.
                paramJson = JSONObject.parse(curtEvent.getValueString().replace("&quot;", "'"));
            } catch (IOException e) {
                e.printStackTrace();
            }
            // uid is the unique id of the result row to change, and data is the new ZZ_RESULT
            // text.
            long uid = (paramJson == null) ? 0 : (Long) paramJson.get("uid");
            String data = (paramJson == null) ? null : (String) paramJson.get("data");
            if (uid == 0) {
                return 1;
            }
            // Scans the cached set from its first row. The first row whose unique id equals uid is
            // updated, and the handler returns. Empty data clears ZZ_RESULT. If no row matches,
            // nothing is changed.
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
    
    /**
     * logger
     */
    private MXLogger mxlog = MXLoggerFactory.getLogger("maximo.application.WORKORDER");


    /**
     * Builds a where clause selecting inspection results that have a location and zz_wo_seq >= 0,
     * and whose referenceobjectid is a work order that references this wonum. The clause is
     * converted to Unicode escapes and encoded, then ExportMboExcel.do is opened in a modal popup
     * with the WOCmlMboExcel class and the UI session parameter.
     */
    public int EXWOCML() throws RemoteException, MXException{
        mxlog.debug("******** method EXWOCML() Entry ********");

        /*************************報表下載 START*************************/
        String wonum = this.getString("wonum");
        String searchStr = StringUtil.string2Unicode(" resultnum in (select resultnum from inspectionresult inr where resultnum = resultnum and location is not null and zz_wo_seq >= 0" +
                " and referenceobjectid in (select wonum from workorder where referenceobjectid = '" + wonum + "'))");
        searchStr = StringUtil.encode(searchStr);
        StringBuffer url = new StringBuffer();
        url.append(clientSession.getRequest().getContextPath());
        url.append("/ExportMboExcel.do?xlsx=true");
        // The export must read the clause from this same HTTP session; a later export in the
        // session replaces the attribute.
        clientSession.getHttpSession().setAttribute("searchStr", searchStr); // 查詢條件放 session，不經網址
        url.append("&excelcls=WOCmlMboExcel");
        url.append("&" + clientSession.getUISessionUrlParameter());
        String options = "width=700,height=450,status=yes,resizable=yes,top=100,left=200,dependent=yes,alwaysRaised=no,modal=yes";
        clientSession.getCurrentApp().openURL(url.toString(), true, null, options);
        /*************************報表下載 END***************************/
        mxlog.debug("******** method EXWOCML() Exit ********");
        return  1;
    }
   
}
