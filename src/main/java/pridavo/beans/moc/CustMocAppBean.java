/*
 * Gates each workflow step of a change-request ticket on the data filled in so far, creates the
 * ticket's child records on its first save, and derives the first-version risk ratings on every
 * save. ROUTEWF and launchwf both call checkBeforeWF, which branches on the ticket STATUS; a
 * failed rule either throws MXApplicationException or adds a session warning and returns false,
 * and either way routing stops. save creates the risk-assessment, control-item, closure-form and
 * close-checklist rows for a new ticket, then recomputes the V1 risk fields before the framework
 * save runs. Static attribute-path constants, a map from each control item to its assignee
 * relationship, and two cutoff dates are shared by the step checks, the admin status advance and
 * the read-only flagging in fireStructureChangedEvent. The remaining actions refresh a department
 * statistics table, warn when the workflow has several assignments, and open a bulk attachment
 * download.
 */
package pridavo.beans.moc;

import common.util.StringUtil;

import cpc.app.sr.CustSR;

import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import psdi.mbo.MboConstants;
import psdi.mbo.MboRemote;
import psdi.mbo.MboSetRemote;
import psdi.security.UserInfo;
import psdi.util.MXApplicationException;
import psdi.util.MXException;
import psdi.util.logging.MXLogger;
import psdi.util.logging.MXLoggerFactory;
import psdi.webclient.beans.servicedesk.TicketAppBean;
import psdi.webclient.system.beans.DataBean;
import psdi.webclient.system.controller.WebClientEvent;
import psdi.webclient.system.runtime.WebClientRuntime;

/**
 * Extends the service-desk ticket bean; the overrides of save, ROUTEWF, launchwf and
 * fireStructureChangedEvent add steps before or after the inherited behaviour rather than
 * replacing it.
 */
public class CustMocAppBean extends TicketAppBean {
    MXLogger myLogger=MXLoggerFactory.getLogger("maximo.application.plusgass");
    /**
     * Cutoff instant set once in the static block; it is public and not final, so any code that
     * assigns it changes the value for every instance in the JVM.
     */
    public static Date NEW_MOC_DATE;
    /**
     * Report-date cutoff: checkBeforeWF and createMocAssociationMBO both compare REPORTDATE with
     * Date.after, so only tickets reported strictly later use the V2 risk relationship. Both
     * places must use the same rule, or a new ticket's risk row would be created in one table and
     * checked in the other.
     */
    public static Date RISK_ASSESS_V2_DATE;

    /**
     * Dotted paths such as this are read through the named relationship of the ticket MBO, so they
     * resolve to an attribute of the first related row rather than of the ticket itself.
     */
    private static String STATUS_WCHECKING_CHECK_2_DATE="ZZ_MOC_CLOSE_CHECKLIST.TESTRUNDATE";

    /**
     * Sixteen control-item checkbox paths. The checks build sibling attribute names by appending
     * _DEPTID and _FINSIHDATE to these strings, so every item's related table must carry
     * attributes spelled exactly that way.
     */
    public static String STATUS_WCHECKING_CHECK_5_1_0_FIELD="ZZ_MOC_CTR_EXE_ITEM.ITEM_1";
    public static String STATUS_WCHECKING_CHECK_5_2_0_FIELD="ZZ_MOC_CTR_EXE_ITEM.ITEM_2";
    public static String STATUS_WCHECKING_CHECK_5_3_0_FIELD="ZZ_MOC_CTR_EXE_ITEM.ITEM_3";
    public static String STATUS_WCHECKING_CHECK_5_4_0_FIELD="ZZ_MOC_CTR_EXE_ITEM.ITEM_4";
    public static String STATUS_WCHECKING_CHECK_5_5_0_FIELD="ZZ_MOC_CTR_EXE_ITEM.ITEM_5";
    public static String STATUS_WCHECKING_CHECK_5_6_1_FIELD="ZZ_MOC_CTR_EXE_ITEM.ITEM_6_1";
    public static String STATUS_WCHECKING_CHECK_5_6_2_FIELD="ZZ_MOC_CTR_EXE_ITEM.ITEM_6_2";
    public static String STATUS_WCHECKING_CHECK_5_6_3_FIELD="ZZ_MOC_CTR_EXE_ITEM.ITEM_6_3";
    public static String STATUS_WCHECKING_CHECK_5_6_4_FIELD="ZZ_MOC_CTR_EXE_ITEM.ITEM_6_4";
    public static String STATUS_WCHECKING_CHECK_5_7_1_FIELD="ZZ_MOC_CTR_EXE_ITEM.ITEM_7_1";
    public static String STATUS_WCHECKING_CHECK_5_7_2_FIELD="ZZ_MOC_CTR_EXE_ITEM.ITEM_7_2";
    public static String STATUS_WCHECKING_CHECK_5_7_3_FIELD="ZZ_MOC_CTR_EXE_ITEM.ITEM_7_3";
    public static String STATUS_WCHECKING_CHECK_5_7_4_FIELD="ZZ_MOC_CTR_EXE_ITEM.ITEM_7_4";
    public static String STATUS_WCHECKING_CHECK_5_8_0_FIELD="ZZ_MOC_CTR_EXE_ITEM.ITEM_8";
    public static String STATUS_WCHECKING_CHECK_5_9_0_FIELD="ZZ_MOC_CTR_EXE_ITEM.ITEM_9";
    public static String STATUS_WCHECKING_CHECK_5_10_0_FIELD="ZZ_MOC_CTR_EXE_ITEM.ITEM_10";

    /**
     * Maps fourteen of the sixteen items (1 through 8 with their sub-items) to the relationship
     * that holds the assignee rows for that item. Items 9 and 10 have no entry, so the WACTING
     * check never demands assignees for them. HashMap iteration order is unspecified, so when
     * several items fail, which one triggers the error can vary.
     */
    public static Map<String,String> STATUS_WACTING_CHECK_5_MAP=new HashMap<>();
    /**
     * Same fourteen items as the map keys, in item order; the WCHECKING branch walks it to require
     * a department and finish date on every checked item.
     */
    private static List<String> STATUS_WCHECKING_CHECK_5_LIST;

    /**
     * Assigned in the static block; read only by the WCHECKING branch, which requires the closure
     * form's actual completion date.
     */
    private static String STATUS_WREVIEWING_CHECK_2_DATE;
    /**
     * Closure-form flag that must be true before a WCHECKING ticket may route on.
     */
    private static String STATUS_WREVIEWING_CHECK_3_FIELD;

    /**
     * Thirty close-checklist attributes; the WCHECKING branch rejects the ticket if any one of
     * them reads as an empty string.
     */
    private final String[] WCHECKING_CHECK_ATTRS={
            "ZZ_MOC_CLOSE_CHECKLIST.GNL_ITEM_1",
            "ZZ_MOC_CLOSE_CHECKLIST.GNL_ITEM_2",
            "ZZ_MOC_CLOSE_CHECKLIST.GNL_ITEM_3",

            "ZZ_MOC_CLOSE_CHECKLIST.GNL_ITEM_4A",
            "ZZ_MOC_CLOSE_CHECKLIST.GNL_ITEM_4",
            "ZZ_MOC_CLOSE_CHECKLIST.GNL_ITEM_5",
            "ZZ_MOC_CLOSE_CHECKLIST.GNL_ITEM_6",
            "ZZ_MOC_CLOSE_CHECKLIST.GNL_ITEM_7",
            "ZZ_MOC_CLOSE_CHECKLIST.GNL_ITEM_8",
            "ZZ_MOC_CLOSE_CHECKLIST.GNL_ITEM_9",
            "ZZ_MOC_CLOSE_CHECKLIST.GNL_ITEM_10",
            "ZZ_MOC_CLOSE_CHECKLIST.GNL_ITEM_11",

            "ZZ_MOC_CLOSE_CHECKLIST.MCL_ITEM_1",
            "ZZ_MOC_CLOSE_CHECKLIST.MCL_ITEM_2",
            "ZZ_MOC_CLOSE_CHECKLIST.MCL_ITEM_3",
            "ZZ_MOC_CLOSE_CHECKLIST.MCL_ITEM_4",
            "ZZ_MOC_CLOSE_CHECKLIST.MCL_ITEM_5",

            "ZZ_MOC_CLOSE_CHECKLIST.ELC_ITEM_1",
            "ZZ_MOC_CLOSE_CHECKLIST.ELC_ITEM_2",
            "ZZ_MOC_CLOSE_CHECKLIST.ELC_ITEM_3",
            "ZZ_MOC_CLOSE_CHECKLIST.ELC_ITEM_4",
            "ZZ_MOC_CLOSE_CHECKLIST.ELC_ITEM_5",
            "ZZ_MOC_CLOSE_CHECKLIST.ELC_ITEM_6",
            "ZZ_MOC_CLOSE_CHECKLIST.ELC_ITEM_7",
            "ZZ_MOC_CLOSE_CHECKLIST.ELC_ITEM_8",
            "ZZ_MOC_CLOSE_CHECKLIST.ELC_ITEM_9",

            "ZZ_MOC_CLOSE_CHECKLIST.CVL_ITEM_1",


            "ZZ_MOC_CLOSE_CHECKLIST.OTH_ITEM_DESC_1",
            "ZZ_MOC_CLOSE_CHECKLIST.OTH_ITEM_DESC_2",
            "ZZ_MOC_CLOSE_CHECKLIST.OTH_ITEM_DESC_3"
    };

    /**
     * Nine closure-form check items, each of which must be non-empty in the WCHECKING branch.
     */
    private final String[] WREVIEWING_CHECK_ATTRS={
            "ZZ_MOC_CLOSURE_FORM.CHECK_ITEM_1",
            "ZZ_MOC_CLOSURE_FORM.CHECK_ITEM_2",
            "ZZ_MOC_CLOSURE_FORM.CHECK_ITEM_3",
            "ZZ_MOC_CLOSURE_FORM.CHECK_ITEM_4",
            "ZZ_MOC_CLOSURE_FORM.CHECK_ITEM_5",
            "ZZ_MOC_CLOSURE_FORM.CHECK_ITEM_6",
            "ZZ_MOC_CLOSURE_FORM.CHECK_ITEM_7",
            "ZZ_MOC_CLOSURE_FORM.CHECK_ITEM_8",
            "ZZ_MOC_CLOSURE_FORM.CHECK_ITEM_9",
    };

    static {

        // Static initializers run in textual order, so the string constants declared above are
        // already set here; moving this block above those declarations would put null keys in the
        // map and list.
        STATUS_WACTING_CHECK_5_MAP.put(STATUS_WCHECKING_CHECK_5_1_0_FIELD,"ZZ_MOC_COLL_RECORD_DU_1");
        STATUS_WACTING_CHECK_5_MAP.put(STATUS_WCHECKING_CHECK_5_2_0_FIELD,"ZZ_MOC_COLL_RECORD_DU_2");
        STATUS_WACTING_CHECK_5_MAP.put(STATUS_WCHECKING_CHECK_5_3_0_FIELD,"ZZ_MOC_COLL_RECORD_DU_3");
        STATUS_WACTING_CHECK_5_MAP.put(STATUS_WCHECKING_CHECK_5_4_0_FIELD,"ZZ_MOC_COLL_RECORD_DU_4");
        STATUS_WACTING_CHECK_5_MAP.put(STATUS_WCHECKING_CHECK_5_5_0_FIELD,"ZZ_MOC_COLL_RECORD_DU_5");
        STATUS_WACTING_CHECK_5_MAP.put(STATUS_WCHECKING_CHECK_5_6_1_FIELD,"ZZ_MOC_COLL_RECORD_DU_6_1");
        STATUS_WACTING_CHECK_5_MAP.put(STATUS_WCHECKING_CHECK_5_6_2_FIELD,"ZZ_MOC_COLL_RECORD_DU_6_2");
        STATUS_WACTING_CHECK_5_MAP.put(STATUS_WCHECKING_CHECK_5_6_3_FIELD,"ZZ_MOC_COLL_RECORD_DU_6_3");
        STATUS_WACTING_CHECK_5_MAP.put(STATUS_WCHECKING_CHECK_5_6_4_FIELD,"ZZ_MOC_COLL_RECORD_DU_6_4");
        STATUS_WACTING_CHECK_5_MAP.put(STATUS_WCHECKING_CHECK_5_7_1_FIELD,"ZZ_MOC_COLL_RECORD_DU_7_1");
        STATUS_WACTING_CHECK_5_MAP.put(STATUS_WCHECKING_CHECK_5_7_2_FIELD,"ZZ_MOC_COLL_RECORD_DU_7_2");
        STATUS_WACTING_CHECK_5_MAP.put(STATUS_WCHECKING_CHECK_5_7_3_FIELD,"ZZ_MOC_COLL_RECORD_DU_7_3");
        STATUS_WACTING_CHECK_5_MAP.put(STATUS_WCHECKING_CHECK_5_7_4_FIELD,"ZZ_MOC_COLL_RECORD_DU_7_4");
        STATUS_WACTING_CHECK_5_MAP.put(STATUS_WCHECKING_CHECK_5_8_0_FIELD,"ZZ_MOC_COLL_RECORD_DU_8");

        // Built in the same order as the map entries above so both structures cover the same
        // fourteen items.
        STATUS_WCHECKING_CHECK_5_LIST=new ArrayList<>();
        STATUS_WCHECKING_CHECK_5_LIST.add(STATUS_WCHECKING_CHECK_5_1_0_FIELD);
        STATUS_WCHECKING_CHECK_5_LIST.add(STATUS_WCHECKING_CHECK_5_2_0_FIELD);
        STATUS_WCHECKING_CHECK_5_LIST.add(STATUS_WCHECKING_CHECK_5_3_0_FIELD);
        STATUS_WCHECKING_CHECK_5_LIST.add(STATUS_WCHECKING_CHECK_5_4_0_FIELD);
        STATUS_WCHECKING_CHECK_5_LIST.add(STATUS_WCHECKING_CHECK_5_5_0_FIELD);
        STATUS_WCHECKING_CHECK_5_LIST.add(STATUS_WCHECKING_CHECK_5_6_1_FIELD);
        STATUS_WCHECKING_CHECK_5_LIST.add(STATUS_WCHECKING_CHECK_5_6_2_FIELD);
        STATUS_WCHECKING_CHECK_5_LIST.add(STATUS_WCHECKING_CHECK_5_6_3_FIELD);
        STATUS_WCHECKING_CHECK_5_LIST.add(STATUS_WCHECKING_CHECK_5_6_4_FIELD);
        STATUS_WCHECKING_CHECK_5_LIST.add(STATUS_WCHECKING_CHECK_5_7_1_FIELD);
        STATUS_WCHECKING_CHECK_5_LIST.add(STATUS_WCHECKING_CHECK_5_7_2_FIELD);
        STATUS_WCHECKING_CHECK_5_LIST.add(STATUS_WCHECKING_CHECK_5_7_3_FIELD);
        STATUS_WCHECKING_CHECK_5_LIST.add(STATUS_WCHECKING_CHECK_5_7_4_FIELD);
        STATUS_WCHECKING_CHECK_5_LIST.add(STATUS_WCHECKING_CHECK_5_8_0_FIELD);


        // One Calendar is reused for both cutoffs; set with six arguments leaves milliseconds as
        // they were, and the instant is in the JVM default time zone. Calendar months are
        // zero-based, which the named month constants take care of.
        Calendar cal = Calendar.getInstance();
        cal.set(2021, Calendar.APRIL, 25, 0, 0, 0);
        NEW_MOC_DATE = cal.getTime(); // 2021-04-25
        cal.set(2024, Calendar.OCTOBER, 1, 0, 0, 0);
        RISK_ASSESS_V2_DATE = cal.getTime(); // 報告日期晚於2024-10-01的表單使用 risk_assess_v2




        // The two closure-form paths are filled in here rather than at their declarations; both
        // are read by the WCHECKING branch.
        STATUS_WREVIEWING_CHECK_2_DATE="ZZ_MOC_CLOSURE_FORM.MOC_AFDATE";
        STATUS_WREVIEWING_CHECK_3_FIELD="ZZ_MOC_CLOSURE_FORM.IS_CLOSE_APPR";

    }

    /**
     * Copies the START_FROM and START_TO dates from the header data source into the statistics
     * table bean as its date filters, then reloads and redraws the table. Returns 1 to the event
     * framework in every path, including when the table bean is absent.
     */
    public int reloadStatistics() throws MXException, RemoteException {

        DataBean dataBean=app.getDataBean("mocDeptStHeaderDS");
        MboRemote mbo=dataBean.getMbo();
        // The cast requires the mocDeptStTableDS data source to be backed by
        // MocDeptStatisticsBean; a null lookup skips the refresh.
        MocDeptStatisticsBean deptBean=(MocDeptStatisticsBean)app.getDataBean("mocDeptStTableDS");
        if(deptBean!=null) {
            deptBean.setStartDateFilter(mbo.getDate("START_FROM"));
            deptBean.setEndDateFilter(mbo.getDate("START_TO"));
            // The filters must be set before refreshTable so the reload uses the new date range;
            // the structure event afterwards makes the page redraw the table.
            deptBean.refreshTable();
            deptBean.fireStructureChangedEvent();
        }

        return 1;
    }

    /**
     * Advances the ticket status through the DESIGN, ENG and UPDATING gates in one call, saves,
     * and returns 1. Each gate passes when every one of its items is either unchecked or has a
     * finish date. Because the three ifs are not else-branches, passing one gate immediately tests
     * the next: a DESIGN ticket whose items 1 to 5 all pass moves straight to UPDATING, and on to
     * WCHECKING if items 6.x to 8 also pass.
     */
    public int checkStatusChangeForAdmin() throws MXException, RemoteException{
        CustSR sr=(CustSR)app.getAppBean().getMbo();
        String targetStatus=sr.getString("STATUS");

        /***************************************  STATUS:DESIGN ****************************************/
        if("DESIGN".equals(targetStatus)){
            // An item passes when its checkbox is false, or when it is true and its _FINSIHDATE
            // attribute holds a date. Example: item 1 checked with a date and item 2 unchecked
            // gives true and true, so the status becomes ENG.
            boolean passItem1=!sr.getBoolean(STATUS_WCHECKING_CHECK_5_1_0_FIELD) || (
                    sr.getDate(STATUS_WCHECKING_CHECK_5_1_0_FIELD+"_FINSIHDATE")!=null
            );
            boolean passItem2=!sr.getBoolean(STATUS_WCHECKING_CHECK_5_2_0_FIELD) || (
                    sr.getDate(STATUS_WCHECKING_CHECK_5_2_0_FIELD+"_FINSIHDATE")!=null
            );

            if(passItem1 && passItem2){
                targetStatus="ENG";  // 1.方法技術 2.工程設計 判定通過
            }
        }

        /***************************************  STATUS:ENG ****************************************/
        if("ENG".equals(targetStatus)){
            // Reached either when the stored status is ENG or when the DESIGN gate above has just
            // moved the target to ENG.
            boolean passItem3=!sr.getBoolean(STATUS_WCHECKING_CHECK_5_3_0_FIELD) || (
                    sr.getDate(STATUS_WCHECKING_CHECK_5_3_0_FIELD+"_FINSIHDATE")!=null
            );
            boolean passItem4=!sr.getBoolean(STATUS_WCHECKING_CHECK_5_4_0_FIELD) || (
                    sr.getDate(STATUS_WCHECKING_CHECK_5_4_0_FIELD+"_FINSIHDATE")!=null
            );
            boolean passItem5=!sr.getBoolean(STATUS_WCHECKING_CHECK_5_5_0_FIELD) || (
                    sr.getDate(STATUS_WCHECKING_CHECK_5_5_0_FIELD+"_FINSIHDATE")!=null
            );

            if(passItem3 && passItem4 && passItem5){
                targetStatus="UPDATING";  // 3.安全衛生影響評估暨初步危害評估表 4.施工或建造 5.品保檢驗 判定通過
            }
        }

        /***************************************  STATUS:UPDATING ****************************************/
        if("UPDATING".equals(targetStatus)){
            // The UPDATING gate needs all nine items 6.1 to 6.4, 7.1 to 7.4 and 8 to pass; one
            // checked item without a finish date keeps the target at UPDATING.
            boolean passItem61=!sr.getBoolean(STATUS_WCHECKING_CHECK_5_6_1_FIELD) || (
                    sr.getDate(STATUS_WCHECKING_CHECK_5_6_1_FIELD+"_FINSIHDATE")!=null
            );
            boolean passItem62=!sr.getBoolean(STATUS_WCHECKING_CHECK_5_6_2_FIELD) || (
                    sr.getDate(STATUS_WCHECKING_CHECK_5_6_2_FIELD+"_FINSIHDATE")!=null
            );
            boolean passItem63=!sr.getBoolean(STATUS_WCHECKING_CHECK_5_6_3_FIELD) || (
                    sr.getDate(STATUS_WCHECKING_CHECK_5_6_3_FIELD+"_FINSIHDATE")!=null
            );
            boolean passItem64=!sr.getBoolean(STATUS_WCHECKING_CHECK_5_6_4_FIELD) || (
                    sr.getDate(STATUS_WCHECKING_CHECK_5_6_4_FIELD+"_FINSIHDATE")!=null
            );

            boolean passItem71=!sr.getBoolean(STATUS_WCHECKING_CHECK_5_7_1_FIELD) || (
                    sr.getDate(STATUS_WCHECKING_CHECK_5_7_1_FIELD+"_FINSIHDATE")!=null
            );
            boolean passItem72=!sr.getBoolean(STATUS_WCHECKING_CHECK_5_7_2_FIELD) || (
                    sr.getDate(STATUS_WCHECKING_CHECK_5_7_2_FIELD+"_FINSIHDATE")!=null
            );
            boolean passItem73=!sr.getBoolean(STATUS_WCHECKING_CHECK_5_7_3_FIELD) || (
                    sr.getDate(STATUS_WCHECKING_CHECK_5_7_3_FIELD+"_FINSIHDATE")!=null
            );
            boolean passItem74=!sr.getBoolean(STATUS_WCHECKING_CHECK_5_7_4_FIELD) || (
                    sr.getDate(STATUS_WCHECKING_CHECK_5_7_4_FIELD+"_FINSIHDATE")!=null
            );

            boolean passItem8=!sr.getBoolean(STATUS_WCHECKING_CHECK_5_8_0_FIELD) || (
                    sr.getDate(STATUS_WCHECKING_CHECK_5_8_0_FIELD+"_FINSIHDATE")!=null
            );

            if(passItem61 && passItem62 && passItem63 && passItem64
                    && passItem71 && passItem72 && passItem73 && passItem74
                    && passItem8 ){
                targetStatus="WCHECKING";  // 6.1~6.4 7.1~7.4 8.启动前安全检查 判定通過
            }
        }




        // Called with whatever target resulted, even if no gate passed, so it may be asked to set
        // the status the ticket already has. The memo AdminRun and the current time are recorded
        // with the change.
        sr.changeStatus(targetStatus,new Date(),"AdminRun");

        // Redraws the page and then goes through this class's save, so createMocAssociationMBO and
        // the V1 risk calculation also run here.
        app.getAppBean().fireStructureChangedEvent();
        app.getAppBean().save();

        return 1;
    }


    /**
     * 已填完成日期的管制項目，其勾選及負責部門設為唯讀
     */
    @Override
    public void fireStructureChangedEvent(DataBean dataBean) {

        // Runs on every structure change, so the read-only flags are reapplied whenever the page
        // is redrawn. This method only ever sets the flags to true; it does not clear flags for
        // items whose finish date has been removed.
        try{
            MboRemote mbo = getMbo();
            if (mbo != null) {
                // Each of the ten items is handled the same way: a stored finish date locks both
                // the checkbox and its responsible-department field on the related control-item
                // row.
                if(mbo.getDate("ZZ_MOC_CTR_EXE_ITEM.ITEM_1_FINSIHDATE")!=null){
                    mbo.setFieldFlag("ZZ_MOC_CTR_EXE_ITEM.ITEM_1", MboConstants.READONLY, true);
                    mbo.setFieldFlag("ZZ_MOC_CTR_EXE_ITEM.ITEM_1_DEPTID", MboConstants.READONLY, true);
                }
                if(mbo.getDate("ZZ_MOC_CTR_EXE_ITEM.ITEM_2_FINSIHDATE")!=null){
                    mbo.setFieldFlag("ZZ_MOC_CTR_EXE_ITEM.ITEM_2", MboConstants.READONLY, true);
                    mbo.setFieldFlag("ZZ_MOC_CTR_EXE_ITEM.ITEM_2_DEPTID", MboConstants.READONLY, true);
                }
                if(mbo.getDate("ZZ_MOC_CTR_EXE_ITEM.ITEM_3_FINSIHDATE")!=null){
                    mbo.setFieldFlag("ZZ_MOC_CTR_EXE_ITEM.ITEM_3", MboConstants.READONLY, true);
                    mbo.setFieldFlag("ZZ_MOC_CTR_EXE_ITEM.ITEM_3_DEPTID", MboConstants.READONLY, true);
                }
                if(mbo.getDate("ZZ_MOC_CTR_EXE_ITEM.ITEM_4_FINSIHDATE")!=null){
                    mbo.setFieldFlag("ZZ_MOC_CTR_EXE_ITEM.ITEM_4", MboConstants.READONLY, true);
                    mbo.setFieldFlag("ZZ_MOC_CTR_EXE_ITEM.ITEM_4_DEPTID", MboConstants.READONLY, true);
                }
                if(mbo.getDate("ZZ_MOC_CTR_EXE_ITEM.ITEM_5_FINSIHDATE")!=null){
                    mbo.setFieldFlag("ZZ_MOC_CTR_EXE_ITEM.ITEM_5", MboConstants.READONLY, true);
                    mbo.setFieldFlag("ZZ_MOC_CTR_EXE_ITEM.ITEM_5_DEPTID", MboConstants.READONLY, true);
                }
                if(mbo.getDate("ZZ_MOC_CTR_EXE_ITEM.ITEM_6_1_FINSIHDATE")!=null){
                    mbo.setFieldFlag("ZZ_MOC_CTR_EXE_ITEM.ITEM_6_1", MboConstants.READONLY, true);
                    mbo.setFieldFlag("ZZ_MOC_CTR_EXE_ITEM.ITEM_6_1_DEPTID", MboConstants.READONLY, true);
                }
                if(mbo.getDate("ZZ_MOC_CTR_EXE_ITEM.ITEM_6_2_FINSIHDATE")!=null){
                    mbo.setFieldFlag("ZZ_MOC_CTR_EXE_ITEM.ITEM_6_2", MboConstants.READONLY, true);
                    mbo.setFieldFlag("ZZ_MOC_CTR_EXE_ITEM.ITEM_6_2_DEPTID", MboConstants.READONLY, true);
                }
                if(mbo.getDate("ZZ_MOC_CTR_EXE_ITEM.ITEM_6_3_FINSIHDATE")!=null){
                    mbo.setFieldFlag("ZZ_MOC_CTR_EXE_ITEM.ITEM_6_3", MboConstants.READONLY, true);
                    mbo.setFieldFlag("ZZ_MOC_CTR_EXE_ITEM.ITEM_6_3_DEPTID", MboConstants.READONLY, true);
                }
                if(mbo.getDate("ZZ_MOC_CTR_EXE_ITEM.ITEM_6_4_FINSIHDATE")!=null){
                    mbo.setFieldFlag("ZZ_MOC_CTR_EXE_ITEM.ITEM_6_4", MboConstants.READONLY, true);
                    mbo.setFieldFlag("ZZ_MOC_CTR_EXE_ITEM.ITEM_6_4_DEPTID", MboConstants.READONLY, true);
                }
                if(mbo.getDate("ZZ_MOC_CTR_EXE_ITEM.ITEM_7_1_FINSIHDATE")!=null){
                    mbo.setFieldFlag("ZZ_MOC_CTR_EXE_ITEM.ITEM_7_1", MboConstants.READONLY, true);
                    mbo.setFieldFlag("ZZ_MOC_CTR_EXE_ITEM.ITEM_7_1_DEPTID", MboConstants.READONLY, true);
                }
                if(mbo.getDate("ZZ_MOC_CTR_EXE_ITEM.ITEM_7_2_FINSIHDATE")!=null){
                    mbo.setFieldFlag("ZZ_MOC_CTR_EXE_ITEM.ITEM_7_2", MboConstants.READONLY, true);
                    mbo.setFieldFlag("ZZ_MOC_CTR_EXE_ITEM.ITEM_7_2_DEPTID", MboConstants.READONLY, true);
                }
                if(mbo.getDate("ZZ_MOC_CTR_EXE_ITEM.ITEM_7_3_FINSIHDATE")!=null){
                    mbo.setFieldFlag("ZZ_MOC_CTR_EXE_ITEM.ITEM_7_3", MboConstants.READONLY, true);
                    mbo.setFieldFlag("ZZ_MOC_CTR_EXE_ITEM.ITEM_7_3_DEPTID", MboConstants.READONLY, true);
                }
                if(mbo.getDate("ZZ_MOC_CTR_EXE_ITEM.ITEM_7_4_FINSIHDATE")!=null){
                    mbo.setFieldFlag("ZZ_MOC_CTR_EXE_ITEM.ITEM_7_4", MboConstants.READONLY, true);
                    mbo.setFieldFlag("ZZ_MOC_CTR_EXE_ITEM.ITEM_7_4_DEPTID", MboConstants.READONLY, true);
                }
                if(mbo.getDate("ZZ_MOC_CTR_EXE_ITEM.ITEM_8_FINSIHDATE")!=null){
                    mbo.setFieldFlag("ZZ_MOC_CTR_EXE_ITEM.ITEM_8", MboConstants.READONLY, true);
                    mbo.setFieldFlag("ZZ_MOC_CTR_EXE_ITEM.ITEM_8_DEPTID", MboConstants.READONLY, true);
                }
                if(mbo.getDate("ZZ_MOC_CTR_EXE_ITEM.ITEM_9_FINSIHDATE")!=null){
                    mbo.setFieldFlag("ZZ_MOC_CTR_EXE_ITEM.ITEM_9", MboConstants.READONLY, true);
                    mbo.setFieldFlag("ZZ_MOC_CTR_EXE_ITEM.ITEM_9_DEPTID", MboConstants.READONLY, true);
                }
                if(mbo.getDate("ZZ_MOC_CTR_EXE_ITEM.ITEM_10_FINSIHDATE")!=null){
                    mbo.setFieldFlag("ZZ_MOC_CTR_EXE_ITEM.ITEM_10", MboConstants.READONLY, true);
                    mbo.setFieldFlag("ZZ_MOC_CTR_EXE_ITEM.ITEM_10_DEPTID", MboConstants.READONLY, true);
                }
            }
        } catch (RemoteException e) {
            // Both exception types are only printed, so a lookup failure skips the remaining flags
            // but still lets the inherited event run below.
            e.printStackTrace();
        } catch (MXException e) {
            e.printStackTrace();
        }

        // The inherited event runs after the flags are set, so the redraw it triggers already
        // reflects the read-only state.
        super.fireStructureChangedEvent(dataBean);
    }

    /**
     * Delegates to the inherited insert and returns its status unchanged; child rows for a new
     * ticket are created later in save, not here.
     */
    @Override
    public int INSERT() throws MXException, RemoteException {
        int status = super.INSERT();
        return status;
    }

    /**
     * Fills the owner, approver and reviewer person fields of a ticket from the reporter and from
     * several relationships, in four steps. Each step reads only the first row of its relationship
     * and leaves the target field as it was when that row is missing.
     */
    private static void insertWithDefault(MboRemote mbo) throws RemoteException, MXException {
        //1.以报告人初始化负责人及其上级
        String reportedById = mbo.getString("REPORTEDBYID");
        mbo.setValue("ZZ_MOC_OWNER", reportedById);
        // Ad hoc set queried by PERSONID; each single quote in the id is doubled so the value
        // stays one string literal in the where clause.
        MboSetRemote personMboSet = mbo.getMboSet("$PERSON",
                "PERSON", " PERSONID='" + reportedById.replace("'", "''") + "' ");
        MboRemote personMbo = personMboSet.getMbo(0);
        if (personMbo != null) {

            personMbo.getString("F_DEPT");
            personMbo.getString("F_PLANT");

            // The plant-lead and manager lookups run only when the reporter exists as a person
            // row.
            MboSetRemote mocOwnerset = mbo.getMboSet("ZZ_REPORTBY_PLANTLEAD");
            if (!mocOwnerset.isEmpty()) {
                mbo.setValue("ZZ_MOC_OWNER_P3", mocOwnerset.getMbo(0).getString("PERSONID"));
            }

            MboSetRemote mocOwnerset2 = mbo.getMboSet("ZZ_SR_MOC_MGR");
            if (!mocOwnerset2.isEmpty()) {
                mbo.setValue("ZZ_MOC_OWNER_P2", mocOwnerset2.getMbo(0).getString("PERSONID"));
                // The deputy field takes the SUPERVISOR value of the same manager row that
                // supplied ZZ_MOC_OWNER_P2.
                mbo.setValue("ZZ_MOC_AUTHORITY_P1DEPUTY", mocOwnerset2.getMbo(0).getString("supervisor"));
            }

        }
        //2.初始化主管-审核人
        MboSetRemote supervisorMboSet = mbo.getMboSet("ZZ_MOC_SUPERVISOR");
        // Step 2 copies the first supervisor row's PERSONID, then the first ZZ_MOC_SUPERVISOR_P2
        // row's PERSONID; the second lookup runs only when a supervisor was found.
        MboRemote supervisorMbo = supervisorMboSet.getMbo(0);
        if (supervisorMbo != null) {
            String mocSupervisor = supervisorMbo.getString("PERSONID");
            mbo.setValue("ZZ_MOC_SUPERVISOR", mocSupervisor);
            MboSetRemote personMboSet2 = mbo.getMboSet("ZZ_MOC_SUPERVISOR_P2");
            MboRemote personMbo2 = personMboSet2.getMbo(0);
            if (personMbo2 != null) {
                mbo.setValue("ZZ_MOC_SUPERVISOR_P2", personMbo2.getString("PERSONID"));
            }
        }

        //3.以审核人的上级初始化核准人
        MboSetRemote psmMboSet = mbo.getMboSet("ZZ_MOC_SUPERVISOR_P2");
        // Step 3 reads ZZ_MOC_SUPERVISOR_P2 again and copies that row's SUPERVISOR into
        // ZZ_MOC_AUTHORITY_P1PSM.
        MboRemote psmMbo = psmMboSet.getMbo(0);
        if (psmMbo != null) {
            mbo.setValue("ZZ_MOC_AUTHORITY_P1PSM", psmMbo.getString("SUPERVISOR"));
        }

        //4.初始化核准人
        MboSetRemote personMboSet3 = mbo.getMboSet("ZZ_MOC_AUTHORITY_P1PLANT");
        // Step 4 copies the first ZZ_MOC_AUTHORITY_P1PLANT row's PERSONID back into the attribute
        // of the same name.
        MboRemote personMbo3 = personMboSet3.getMbo(0);
        if (personMbo3 != null) {
            mbo.setValue("ZZ_MOC_AUTHORITY_P1PLANT", personMbo3.getString("PERSONID"));
        }


    }

    //当前用户在工作流指派中且指派多于一笔时，提示并返回false
    public boolean checkWF_Multiple() throws MXException, RemoteException {
        // Returns true when the logged-in person has no workflow assignment on the ticket. When
        // they do have one and the set holds more than one assignment, it sends the
        // COMPLETEWF_MULTI event to the current page and returns false.
        MboRemote mbo = getMbo();
        MboSetRemote mboWFassignSet = mbo.getMboSet("WFASSIGNMENT");

        UserInfo userinfo = mbo.getUserInfo();
        String userid = userinfo.getPersonId();


        // Linear scan comparing ASSIGNCODE with the user's person id; the loop stops at the first
        // match.
        MboRemote mboWFassign = mboWFassignSet.moveFirst();
        boolean found = false;
        while (mboWFassign != null) {
            String assigncode = mboWFassign.getString("ASSIGNCODE");
            if (userid.equals(assigncode)) {
                found = true;
                break;
            }
            mboWFassign = mboWFassignSet.moveNext();
        }
        if (!found) return true;  //自己不在指派中时，不需要提醒

        // count() covers every assignment in the set, not only the user's. Example: one assignment
        // for the user and one for another person gives 2, so the event is sent and false is
        // returned.
        if (mboWFassignSet.count() > 1) {
            WebClientRuntime.sendEvent(new WebClientEvent("COMPLETEWF_MULTI", app.getCurrentPageId(), null, clientSession));
            return false;
        }

        return true;
    }

    /**
     * Per-status rules that must hold before the ticket can start or continue its workflow. A
     * failure either throws an MXApplicationException or adds a session warning and returns false;
     * ROUTEWF and launchwf both return 0 on false. Status is compared ignoring case, only one
     * branch runs, and statuses not listed here pass with true.
     */
    public boolean checkBeforeWF() throws MXException, RemoteException {
        MboRemote mbo = getMbo();
        String status =mbo.getString("STATUS");
        // The same strictly-after rule as createMocAssociationMBO picks which risk table the
        // WMEETING branch reads, so both agree on V1 or V2 for a given ticket.
        boolean isRiskAssessV2 = mbo.getDate("REPORTDATE").after(CustMocAppBean.RISK_ASSESS_V2_DATE);
        String riskAssessmentName = isRiskAssessV2 ? "ZZ_MOC_RISK_ASSESSMENT_V2" : "ZZ_MOC_RISK_ASSESSMENT";

        if("NEW".equalsIgnoreCase(status)){
            // At least one of these ten change-type flags must be true; this is thrown rather than
            // warned, so it stops the call before any attachment is inspected.
            if(!mbo.getBoolean("ZZ_MOC_ISPLCCHG")
                    && !mbo.getBoolean("F_ISTECHG")
                    && !mbo.getBoolean("ZZ_MOC_ISNMCHG")
                    && !mbo.getBoolean("F_ISEQCHG")
                    && !mbo.getBoolean("ZZ_MOC_ISOUTCHG")
                    && !mbo.getBoolean("ZZ_MOC_ISLKCHG")
                    && !mbo.getBoolean("F_EM")
                    && !mbo.getBoolean("ZZ_MOC_ISBYCHG")
                    && !mbo.getBoolean("ZZ_MOC_ISNIKCHG")
                    && !mbo.getBoolean("ZZ_MOC_ISOTHCHG")){
                Object[] params={
                        "至少需勾選一項「變更類型」"
                };
                throw new MXApplicationException("CustomMsg","CustomErrorWithParam",params);
            }

            boolean checkPass1=false;
            boolean checkPass3=false;
            boolean checkPassRisk=false;

            // Attachments are found by querying DOCLINKS for owner table SR and the ticket's
            // TICKETUID, then walking rows by index until getMbo returns null; the two folder
            // names are matched exactly against DOCTYPE.
            MboSetRemote doclinkMboSet=mbo.getMboSet("$DOCLINKS","DOCLINKS"," ownertable = 'SR' and ownerid = "+mbo.getLong("TICKETUID"));
            int i=0;
            MboRemote docLinkMbo=doclinkMboSet.getMbo(i);
            while(docLinkMbo!=null){
                String theDocType=docLinkMbo.getString("DOCTYPE");
                if ("1規劃草案".equals(theDocType)){
                    checkPass1=true;
                } else if ("1可行性評估會議".equals(theDocType)){
                    checkPass3=true;
                }
                i++;
                docLinkMbo=doclinkMboSet.getMbo(i);
            }

            // Computed before any warning is raised, so the risk check runs, and may throw when no
            // risk table exists, even when an attachment is also missing.
            checkPassRisk = isMocRiskAssessmentFinish();

            // Only the first missing item is reported: each failure adds a warning and returns
            // false, in the order plan draft, feasibility meeting, then risk assessment.
            if(!checkPass1){
                Object[] param={
                        "附件資料夾「1規劃草案」未上傳！"
                };
                clientSession.addWarning(new MXApplicationException("CustomMsg",
                        "CustomErrorWithParam",param));
                return false;
            }

            if(!checkPass3){
                Object[] param={
                        "附件資料夾「1可行性評估會議」未上傳！"
                };
                clientSession.addWarning(new MXApplicationException("CustomMsg",
                        "CustomErrorWithParam",param));
                return false;
            }

            if(!checkPassRisk){
                Object[] param={
                        "未完成「風險評估」頁 初步危害分析表！"
                };
                clientSession.addWarning(new MXApplicationException("CustomMsg",
                        "CustomErrorWithParam",param));
                return false;
            }

            // Sign-off groups A to F may be empty, but every row present must name both a
            // department (F_DEPT) and a responsible person (F_PLANNER).
            MboSetRemote mocCollRecordMboSet=mbo.getMboSet("ZZ_MOC_COLL_RECORD_A");//1-技術組7100
            MboRemote recordMbo = mocCollRecordMboSet.moveFirst();
            while (recordMbo != null) {
                if(StringUtil.isEmpty(recordMbo.getString("F_DEPT"))){
                    throw new MXApplicationException(" "," 會簽「1-技術組7100」會簽部門不可空白！");
                }
                if(StringUtil.isEmpty(recordMbo.getString("F_PLANNER"))){
                    throw new MXApplicationException(" "," 會簽「1-技術組7100」會簽負責人不可空白！");
                }
                recordMbo = mocCollRecordMboSet.moveNext();
            }

            mocCollRecordMboSet=mbo.getMboSet("ZZ_MOC_COLL_RECORD_B");//2-工務組8L00
            recordMbo = mocCollRecordMboSet.moveFirst();
            while (recordMbo != null) {
                if(StringUtil.isEmpty(recordMbo.getString("F_DEPT"))){
                    throw new MXApplicationException(" "," 會簽「2-工務組8L00」會簽部門不可空白！");
                }
                if(StringUtil.isEmpty(recordMbo.getString("F_PLANNER"))){
                    throw new MXApplicationException(" "," 會簽「2-工務組8L00」會簽負責人不可空白！");
                }
                recordMbo = mocCollRecordMboSet.moveNext();
            }

            mocCollRecordMboSet=mbo.getMboSet("ZZ_MOC_COLL_RECORD_C");//3-修護組8I00
            recordMbo = mocCollRecordMboSet.moveFirst();
            while (recordMbo != null) {
                if(StringUtil.isEmpty(recordMbo.getString("F_DEPT"))){
                    throw new MXApplicationException(" "," 會簽「3-修護組8I00」會簽部門不可空白！");
                }
                if(StringUtil.isEmpty(recordMbo.getString("F_PLANNER"))){
                    throw new MXApplicationException(" "," 會簽「3-修護組8I00」會簽負責人不可空白！");
                }
                recordMbo = mocCollRecordMboSet.moveNext();
            }


            mocCollRecordMboSet=mbo.getMboSet("ZZ_MOC_COLL_RECORD_D");//4-儀電組8J00
            recordMbo = mocCollRecordMboSet.moveFirst();
            while (recordMbo != null) {
                if(StringUtil.isEmpty(recordMbo.getString("F_DEPT"))){
                    throw new MXApplicationException(" "," 會簽「4-儀電組8J00」會簽部門不可空白！");
                }
                if(StringUtil.isEmpty(recordMbo.getString("F_PLANNER"))){
                    throw new MXApplicationException(" "," 會簽「4-儀電組8J00」會簽負責人不可空白！");
                }
                recordMbo = mocCollRecordMboSet.moveNext();
            }

            mocCollRecordMboSet=mbo.getMboSet("ZZ_MOC_COLL_RECORD_E");//5-程控組8Q00
            recordMbo = mocCollRecordMboSet.moveFirst();
            while (recordMbo != null) {
                if(StringUtil.isEmpty(recordMbo.getString("F_DEPT"))){
                    throw new MXApplicationException(" "," 會簽「5-程控組8Q00」會簽部門不可空白！");
                }
                if(StringUtil.isEmpty(recordMbo.getString("F_PLANNER"))){
                    throw new MXApplicationException(" "," 會簽「5-程控組8Q00」會簽負責人不可空白！");
                }
                recordMbo = mocCollRecordMboSet.moveNext();
            }

            mocCollRecordMboSet=mbo.getMboSet("ZZ_MOC_COLL_RECORD_F");//6-其它部門
            recordMbo = mocCollRecordMboSet.moveFirst();
            while (recordMbo != null) {
                if(StringUtil.isEmpty(recordMbo.getString("F_DEPT"))){
                    throw new MXApplicationException(" "," 會簽「6-其它部門」會簽部門不可空白！");
                }
                if(StringUtil.isEmpty(recordMbo.getString("F_PLANNER"))){
                    throw new MXApplicationException(" "," 會簽「6-其它部門」會簽負責人不可空白！");
                }
                recordMbo = mocCollRecordMboSet.moveNext();
            }

            // Group G differs from A to F: an empty set is itself an error, and then each row is
            // checked as above.
            mocCollRecordMboSet=mbo.getMboSet("ZZ_MOC_COLL_RECORD_G");//7-工安組7700
            if(mocCollRecordMboSet.isEmpty()){
                throw new MXApplicationException(" "," 會簽「7-工安組7700」需指派相關人員！");
            }
            recordMbo = mocCollRecordMboSet.moveFirst();
            while (recordMbo != null) {
                if(StringUtil.isEmpty(recordMbo.getString("F_DEPT"))){
                    throw new MXApplicationException(" "," 會簽「7-工安組7700」會簽部門不可空白！");
                }
                if(StringUtil.isEmpty(recordMbo.getString("F_PLANNER"))){
                    throw new MXApplicationException(" "," 會簽「7-工安組7700」會簽負責人不可空白！");
                }
                recordMbo = mocCollRecordMboSet.moveNext();
            }

            // Group H must have at least one row in the ZZ_MOC_COLL_RECORD_H_ADD relationship,
            // while the row-level department and person checks use ZZ_MOC_COLL_RECORD_H.
            mocCollRecordMboSet=mbo.getMboSet("ZZ_MOC_COLL_RECORD_H_ADD");//8-製程安全組8R00
            if(mocCollRecordMboSet.isEmpty()){
                throw new MXApplicationException(" "," 會簽「8-製程安全組8R00」需(新增)指派相關人員！");
            }


            mocCollRecordMboSet=mbo.getMboSet("ZZ_MOC_COLL_RECORD_H");//8-製程安全組8R00
            recordMbo = mocCollRecordMboSet.moveFirst();
            while (recordMbo != null) {
                if(StringUtil.isEmpty(recordMbo.getString("F_DEPT"))){
                    throw new MXApplicationException(" "," 會簽「8-製程安全組8R00」會簽部門不可空白！");
                }
                if(StringUtil.isEmpty(recordMbo.getString("F_PLANNER"))){
                    throw new MXApplicationException(" "," 會簽「8-製程安全組8R00」會簽負責人不可空白！");
                }
                recordMbo = mocCollRecordMboSet.moveNext();
            }




            // The NEW branch returns directly; the EVALUATING and WMEETING branches end by falling
            // through to the final return true.
            return true;
        }else if ("EVALUATING".equalsIgnoreCase(status)){
            // 當前節點角色為 SR_ECP_R0 且無暫存會簽記錄時，將最新會簽記錄狀態設為 T_NEW
            MboSetRemote wfassignMboSet = mbo.getMboSet("ZZ_MOC_ECP_V2_ACTIVE_WFASGN");
            // Only the first active assignment is examined; the update to T_NEW happens only when
            // its role is SR_ECP_R0, no temporary record exists, and at least one new record
            // exists, and then only the first new record is changed.
            if(!wfassignMboSet.isEmpty()){
                MboRemote wfasgnMbo = wfassignMboSet.getMbo(0);
                if("SR_ECP_R0".equalsIgnoreCase(wfasgnMbo.getString("ROLEID"))){
                    MboSetRemote tempRecMboSet = mbo.getMboSet("ZZ_MOC_COLL_RECORD_ECP_NEW_TEMP");
                    if(tempRecMboSet.isEmpty()){
                        MboSetRemote newRecMboSet = mbo.getMboSet("ZZ_MOC_COLL_RECORD_ECP_NEW");
                        if(!newRecMboSet.isEmpty()){
                            // The value is set on the related record held by the ticket and is not
                            // saved here.
                            newRecMboSet.getMbo(0).setValue("STATUS", "T_NEW");
                        }
                    }
                }
            }
        }else if("WMEETING".equalsIgnoreCase(status)){
            // 若为【細部危害分析】需执行（1,2项），若无需执行则可不勾选（1,2项）
            if (mbo.getBoolean(riskAssessmentName + ".DETAIL_IS_NEED")){
                // Runs only when the detailed analysis is marked as needed. At least one method
                // must be checked, and the other option counts only with a non-empty description.
                // Example: only DETAIL_IS_OTH checked with a blank DETAIL_OTH_DESC leaves every
                // term true, so the warning is raised.
                if (!mbo.getBoolean(riskAssessmentName + ".DETAIL_IS_WHATIF")
                        && ! mbo.getBoolean(riskAssessmentName + ".DETAIL_IS_CHECKLIST")
                        && ! mbo.getBoolean(riskAssessmentName + ".DETAIL_IS_WHATCHECK")
                        && ! mbo.getBoolean(riskAssessmentName + ".DETAIL_IS_HAZOP")
                        && ! mbo.getBoolean(riskAssessmentName + ".DETAIL_IS_FMEA")
                        && ! mbo.getBoolean(riskAssessmentName + ".DETAIL_IS_FTA")
                        && ! (mbo.getBoolean(riskAssessmentName + ".DETAIL_IS_OTH")
                                && !StringUtil.isEmpty(mbo.getString(riskAssessmentName + ".DETAIL_OTH_DESC")))
                ) {
                    Object[] param={
                            "需執行 細部危害分析 時，「細部危害分析-1.使用方法」至少需勾一項！(如為其他，需填其他說明)"
                    };
                    clientSession.addWarning(new MXApplicationException("CustomMsg",
                            "CustomErrorWithParam",param));
                    return false;
                }

                // Second requirement for a needed detailed analysis: the ticket's
                // ZZ_MOC_ATTACH_DETAILRISK flag must be set.
                if (!mbo.getBoolean("ZZ_MOC_ATTACH_DETAILRISK")){
                    Object[] param={
                            "需執行 細部危害分析 時，*變更管理會議「已檢附細部風險評估紀錄?」需為勾選！ (附件資料夾「2細部危害分析」未上傳檔案)"
                    };
                    clientSession.addWarning(new MXApplicationException("CustomMsg",
                            "CustomErrorWithParam",param));
                    return false;
                }

            }

            // These three checks apply whether or not detailed analysis is needed, and are tested
            // in order: decision result, draft attachment flag, meeting attachment flag.
            if (StringUtil.isEmpty(mbo.getString("ZZ_MOC_APPROVAL"))){
                Object[] param={
                        "「*變更會議決議結果」為必填"
                };
                clientSession.addWarning(new MXApplicationException("CustomMsg",
                        "CustomErrorWithParam",param));
                return false;
            }

            if (!mbo.getBoolean("ZZ_MOC_ATTACH_DRAFT")){
                Object[] param={
                        "*變更管理會議「已檢附設計圖說與規劃草案?」需為勾選！ (附件資料夾「1規劃草案」或「1變更草圖」未上傳檔案)"
                };
                clientSession.addWarning(new MXApplicationException("CustomMsg",
                        "CustomErrorWithParam",param));
                return false;
            }

            if (!mbo.getBoolean("ZZ_MOC_ATTACH_MEETING")){
                Object[] param={
                        "*變更管理會議「已檢附變更管理會議記錄(包含初步危害風險評估)?」需為勾選！ (附件資料夾「2變更管理會議」未上傳檔案)"
                };
                clientSession.addWarning(new MXApplicationException("CustomMsg",
                        "CustomErrorWithParam",param));
                return false;
            }
        }else if ("WACTING".equalsIgnoreCase(status)){
            // Items 8, 9 and 10 must be checked here, tested in that order.
            if(!mbo.getBoolean(STATUS_WCHECKING_CHECK_5_8_0_FIELD)){
                throw new MXApplicationException(" ","「執行應管制項目：8.啟動前安全檢查」為必勾選！");
            }
            if(!mbo.getBoolean(STATUS_WCHECKING_CHECK_5_9_0_FIELD)){
                throw new MXApplicationException(" ","「執行應管制項目：9.變更結案查核」為必勾選！");
            }
            if(!mbo.getBoolean(STATUS_WCHECKING_CHECK_5_10_0_FIELD)){
                throw new MXApplicationException(" ","「執行應管制項目：10.變更管理結案」為必勾選！");
            }


            // For every checked item in the map, its department field must be filled, its assignee
            // relationship must hold at least one row, and each row needs F_DEPT and F_PLANNER.
            // Unchecked items are skipped.
            for(String itemAttr: STATUS_WACTING_CHECK_5_MAP.keySet()){
                if(mbo.getBoolean(itemAttr)){
                    if(StringUtil.isEmpty(mbo.getString(itemAttr+"_DEPTID"))){
                        throw new MXApplicationException(" "," 工程執行與訓練「執行應管制項目」勾選的項目，負責部門 需必填！");
                    }
                    MboSetRemote mboSet=mbo.getMboSet(STATUS_WACTING_CHECK_5_MAP.get(itemAttr));
                    if(mboSet.isEmpty()){
                        throw new MXApplicationException(" "," 工程執行與訓練「執行應管制項目」勾選的項目，需至下方對應頁籤，加入其負責人員！");
                    }else{
                        MboRemote recMbo=mboSet.moveFirst();
                        while(recMbo!=null){
                            if(StringUtil.isEmpty(recMbo.getString("F_DEPT"))){
                                throw new MXApplicationException(" "," 管制項目之派工清單，「承辦部門」不可空白！");
                            }
                            if(StringUtil.isEmpty(recMbo.getString("F_PLANNER"))){
                                throw new MXApplicationException(" "," 管制項目之派工清單，「負責人員」不可空白！");
                            }
                            recMbo=mboSet.moveNext();
                        }
                    }
                }
            }

            // Item 7.1 is tested only after the assignee loop, so an assignee error on another
            // item is reported before this one.
            if (!mbo.getBoolean(STATUS_WCHECKING_CHECK_5_7_1_FIELD)){
                throw new MXApplicationException(" ","「執行應管制項目：7.1.操作人員」為必勾選！需將相關紀錄上傳至附件「3教育訓練-操作員」");
            }

        }else if ("DESIGN".equalsIgnoreCase(status)){
            // Only sign-off rows assigned to the current user are checked: a row whose F_PLANNER
            // equals the user's person id and whose RENC_DATE is empty throws MocExeNoCompDate
            // with the item label and that planner's display name. Rows for other people never
            // block this user.
            UserInfo userinfo = mbo.getUserInfo();
            String userid = userinfo.getPersonId();	//1.方法技術
            MboSetRemote ZZ_MOC_COLL_RECORD_DU_1 = mbo.getMboSet("ZZ_MOC_COLL_RECORD_DU_1");
            MboRemote mboDu1 = ZZ_MOC_COLL_RECORD_DU_1.moveFirst();
            while(mboDu1 != null){
                String Du1name = mboDu1.getString("F_PLANNER");
                if (userid.equals(Du1name)  && StringUtil.isEmpty(mboDu1.getString("RENC_DATE"))){
                    Object[] params = {
                            "1.方法技術",
                            mboDu1.getString("F_PLANNER.DISPLAYNAME")
                    };
                    throw new MXApplicationException("CustomMsg","MocExeNoCompDate",params);
                }
                mboDu1 = ZZ_MOC_COLL_RECORD_DU_1.moveNext();
            }
            // Same per-user rule for item 2.
            MboSetRemote ZZ_MOC_COLL_RECORD_DU_2 = mbo.getMboSet("ZZ_MOC_COLL_RECORD_DU_2");	// 2.工務設計
            MboRemote mboDu2 = ZZ_MOC_COLL_RECORD_DU_2.moveFirst();
            while(mboDu2 != null){
                String Du2name = mboDu2.getString("F_PLANNER");
                if (userid.equals(Du2name)  && StringUtil.isEmpty(mboDu2.getString("RENC_DATE"))){
                    Object[] params = {
                            "2.工務設計",
                            mboDu2.getString("F_PLANNER.DISPLAYNAME")
                    };
                    throw new MXApplicationException("CustomMsg","MocExeNoCompDate",params);
                }
                mboDu2 = ZZ_MOC_COLL_RECORD_DU_2.moveNext();
            }

            return true;
        }else if ("ENG".equalsIgnoreCase(status)){
            // ENG applies the per-user completion rule to items 3, 4 and 5, in that order.
            UserInfo userinfo = mbo.getUserInfo();
            String userid = userinfo.getPersonId();
            MboSetRemote ZZ_MOC_COLL_RECORD_DU_3 = mbo.getMboSet("ZZ_MOC_COLL_RECORD_DU_3");	//3.安全衛生影響評估暨初步危害評估表
            MboRemote mboDu3 = ZZ_MOC_COLL_RECORD_DU_3.moveFirst();
            while(mboDu3 != null){
                String Du3name = mboDu3.getString("F_PLANNER");
                if (userid.equals(Du3name) && StringUtil.isEmpty(mboDu3.getString("RENC_DATE"))){
                    Object[] params = {
                            "3.安全衛生影響評估暨初步危害評估表",
                            mboDu3.getString("F_PLANNER.DISPLAYNAME")
                    };
                    throw new MXApplicationException("CustomMsg","MocExeNoCompDate",params);
                }
                mboDu3 = ZZ_MOC_COLL_RECORD_DU_3.moveNext();
            }
            MboSetRemote ZZ_MOC_COLL_RECORD_DU_4 = mbo.getMboSet("ZZ_MOC_COLL_RECORD_DU_4");	//4.施工或建造
            MboRemote mboDu4 = ZZ_MOC_COLL_RECORD_DU_4.moveFirst();
            while(mboDu4 != null){
                String Du4name = mboDu4.getString("F_PLANNER");
                if (userid.equals(Du4name) && StringUtil.isEmpty(mboDu4.getString("RENC_DATE"))){
                    Object[] params = {
                            "4.施工或建造",
                            mboDu4.getString("F_PLANNER.DISPLAYNAME")
                    };
                    throw new MXApplicationException("CustomMsg","MocExeNoCompDate",params);
                }
                mboDu4 = ZZ_MOC_COLL_RECORD_DU_4.moveNext();
            }
            MboSetRemote ZZ_MOC_COLL_RECORD_DU_5 = mbo.getMboSet("ZZ_MOC_COLL_RECORD_DU_5");	//5.品保檢驗
            MboRemote mboDu5 = ZZ_MOC_COLL_RECORD_DU_5.moveFirst();
            while(mboDu5 != null){
                String Du5name = mboDu5.getString("F_PLANNER");
                if (userid.equals(Du5name)  && StringUtil.isEmpty(mboDu5.getString("RENC_DATE"))){
                    Object[] params = {
                            "5.品保檢驗",
                            mboDu5.getString("F_PLANNER.DISPLAYNAME")
                    };
                    throw new MXApplicationException("CustomMsg","MocExeNoCompDate",params);
                }
                mboDu5 = ZZ_MOC_COLL_RECORD_DU_5.moveNext();
            }
            return true;
        }else if ("UPDATING".equalsIgnoreCase(status)){
            // UPDATING applies the same per-user completion rule to items 6.1 to 6.4, 7.1 to 7.4
            // and 8, in that order; the first unfinished row for the user stops the call.
            UserInfo userinfo = mbo.getUserInfo();
            String userid = userinfo.getPersonId();
            MboSetRemote ZZ_MOC_COLL_RECORD_DU_6_1 = mbo.getMboSet("ZZ_MOC_COLL_RECORD_DU_6_1");
            MboRemote mboDu6_1 = ZZ_MOC_COLL_RECORD_DU_6_1.moveFirst();
            while(mboDu6_1 != null){
                String Du6_1name = mboDu6_1.getString("F_PLANNER");
                if (userid.equals(Du6_1name) && StringUtil.isEmpty(mboDu6_1.getString("RENC_DATE"))){
                    Object[] params = {
                            "6.1.P&ID圖",
                            mboDu6_1.getString("F_PLANNER.DISPLAYNAME")
                    };
                    throw new MXApplicationException("CustomMsg","MocExeNoCompDate",params);
                }
                mboDu6_1 = ZZ_MOC_COLL_RECORD_DU_6_1.moveNext();
            }
            MboSetRemote ZZ_MOC_COLL_RECORD_DU_6_2 = mbo.getMboSet("ZZ_MOC_COLL_RECORD_DU_6_2");
            MboRemote mboDu6_2 = ZZ_MOC_COLL_RECORD_DU_6_2.moveFirst();
            while(mboDu6_2 != null){
                String Du6_2name = mboDu6_2.getString("F_PLANNER");
                if (userid.equals(Du6_2name) && StringUtil.isEmpty(mboDu6_2.getString("RENC_DATE"))){
                    Object[] params = {
                            "6-2.操作手冊、技術文件",
                            mboDu6_2.getString("F_PLANNER.DISPLAYNAME")
                    };
                    throw new MXApplicationException("CustomMsg","MocExeNoCompDate",params);
                }
                mboDu6_2 = ZZ_MOC_COLL_RECORD_DU_6_2.moveNext();
            }

            MboSetRemote ZZ_MOC_COLL_RECORD_DU_6_3 = mbo.getMboSet("ZZ_MOC_COLL_RECORD_DU_6_3");
            MboRemote mboDu6_3 = ZZ_MOC_COLL_RECORD_DU_6_3.moveFirst();
            while(mboDu6_3 != null){
                String Du6_3name = mboDu6_3.getString("F_PLANNER");
                if (userid.equals(Du6_3name) && StringUtil.isEmpty(mboDu6_3.getString("RENC_DATE"))){
                    Object[] params = {
                            "6-3.維修程序",
                            mboDu6_3.getString("F_PLANNER.DISPLAYNAME")
                    };
                    throw new MXApplicationException("CustomMsg","MocExeNoCompDate",params);
                }
                mboDu6_3 = ZZ_MOC_COLL_RECORD_DU_6_3.moveNext();
            }

            MboSetRemote ZZ_MOC_COLL_RECORD_DU_6_4 = mbo.getMboSet("ZZ_MOC_COLL_RECORD_DU_6_4");
            MboRemote mboDu6_4 = ZZ_MOC_COLL_RECORD_DU_6_4.moveFirst();
            while(mboDu6_4 != null){
                String Du6_4name = mboDu6_4.getString("F_PLANNER");
                if (userid.equals(Du6_4name) && StringUtil.isEmpty(mboDu6_4.getString("RENC_DATE"))){
                    Object[] params = {
                            "6-4.緊急應變處理程序",
                            mboDu6_4.getString("F_PLANNER.DISPLAYNAME")
                    };
                    throw new MXApplicationException("CustomMsg","MocExeNoCompDate",params);
                }
                mboDu6_4 = ZZ_MOC_COLL_RECORD_DU_6_4.moveNext();
            }

            MboSetRemote ZZ_MOC_COLL_RECORD_DU_7_1 = mbo.getMboSet("ZZ_MOC_COLL_RECORD_DU_7_1");
            MboRemote mboDu7_1 = ZZ_MOC_COLL_RECORD_DU_7_1.moveFirst();
            while(mboDu7_1 != null){
                String Du7_1name = mboDu7_1.getString("F_PLANNER");
                if (userid.equals(Du7_1name)  && StringUtil.isEmpty(mboDu7_1.getString("RENC_DATE"))){
                    Object[] params = {
                            "7-1.操作人員",
                            mboDu7_1.getString("F_PLANNER.DISPLAYNAME")
                    };
                    throw new MXApplicationException("CustomMsg","MocExeNoCompDate",params);
                }
                mboDu7_1 = ZZ_MOC_COLL_RECORD_DU_7_1.moveNext();
            }

            MboSetRemote ZZ_MOC_COLL_RECORD_DU_7_2 = mbo.getMboSet("ZZ_MOC_COLL_RECORD_DU_7_2");
            MboRemote mboDu7_2 = ZZ_MOC_COLL_RECORD_DU_7_2.moveFirst();
            while(mboDu7_2 != null){
                String Du7_2name = mboDu7_2.getString("F_PLANNER");
                if (userid.equals(Du7_2name) && StringUtil.isEmpty(mboDu7_2.getString("RENC_DATE"))){
                    Object[] params = {
                            "7-2.維修人員",
                            mboDu7_2.getString("F_PLANNER.DISPLAYNAME")
                    };
                    throw new MXApplicationException("CustomMsg","MocExeNoCompDate",params);
                }
                mboDu7_2 = ZZ_MOC_COLL_RECORD_DU_7_2.moveNext();
            }

            MboSetRemote ZZ_MOC_COLL_RECORD_DU_7_3 = mbo.getMboSet("ZZ_MOC_COLL_RECORD_DU_7_3");
            MboRemote mboDu7_3 = ZZ_MOC_COLL_RECORD_DU_7_3.moveFirst();
            while(mboDu7_3 != null){
                String Du7_3name = mboDu7_3.getString("F_PLANNER");
                if (userid.equals(Du7_3name) && StringUtil.isEmpty(mboDu7_3.getString("RENC_DATE"))){
                    Object[] params = {
                            "7-3.承攬人",
                            mboDu7_3.getString("F_PLANNER.DISPLAYNAME")
                    };
                    throw new MXApplicationException("CustomMsg","MocExeNoCompDate",params);
                }
                mboDu7_3 = ZZ_MOC_COLL_RECORD_DU_7_3.moveNext();
            }

            MboSetRemote ZZ_MOC_COLL_RECORD_DU_7_4 = mbo.getMboSet("ZZ_MOC_COLL_RECORD_DU_7_4");
            MboRemote mboDu7_4 = ZZ_MOC_COLL_RECORD_DU_7_4.moveFirst();
            while(mboDu7_4 != null){
                String Du7_4name = mboDu7_4.getString("F_PLANNER");
                if (userid.equals(Du7_4name) && StringUtil.isEmpty(mboDu7_4.getString("RENC_DATE"))){
                    Object[] params = {
                            "7-4.其他人員",
                            mboDu7_4.getString("F_PLANNER.DISPLAYNAME")
                    };
                    throw new MXApplicationException("CustomMsg","MocExeNoCompDate",params);
                }
                mboDu7_4 = ZZ_MOC_COLL_RECORD_DU_7_4.moveNext();
            }

            MboSetRemote ZZ_MOC_COLL_RECORD_DU_8 = mbo.getMboSet("ZZ_MOC_COLL_RECORD_DU_8");
            MboRemote mboDu8 = ZZ_MOC_COLL_RECORD_DU_8.moveFirst();
            while(mboDu8 != null){
                String Du8name = mboDu8.getString("F_PLANNER");
                if (userid.equals(Du8name) && StringUtil.isEmpty(mboDu8.getString("RENC_DATE"))){
                    Object[] params = {
                            "8.啟動前安全檢查",
                            mboDu8.getString("F_PLANNER.DISPLAYNAME")
                    };
                    throw new MXApplicationException("CustomMsg","MocExeNoCompDate",params);
                }
                mboDu8 = ZZ_MOC_COLL_RECORD_DU_8.moveNext();
            }
            return true;
        }else if ("WCHECKING".equalsIgnoreCase(status)){
            // The WCHECKING checks run in a fixed order and each one throws, so the user sees only
            // the first unmet requirement: test-run date, the thirty checklist fields, control
            // items, related work orders, attachments, then the closure form.
            if(mbo.getDate(STATUS_WCHECKING_CHECK_2_DATE)==null){
                throw new MXApplicationException(" ", " 「試車完成日期」為必填！");
            }
            // A single empty attribute among the thirty fails the whole checklist with one generic
            // message.
            for(int c=0;c<WCHECKING_CHECK_ATTRS.length;c++){
                if(StringUtil.isEmpty(mbo.getString(WCHECKING_CHECK_ATTRS[c]))){
                    throw new MXApplicationException(" ", " 變更結案查核表「1~5的項目」每項皆必填！(5.其他項目 若不需填寫，請填入「不適用」)");
                }
            }

            // [執行應管制項目]有勾選的項目，需有負責部門及完成日期，方可執行變更結案查核
            for(String itemAttr: STATUS_WCHECKING_CHECK_5_LIST){
                // A checked item fails when either its _DEPTID or its _FINSIHDATE reads as an
                // empty string; unchecked items need neither.
                if(mbo.getBoolean(itemAttr)
                        && (StringUtil.isEmpty(mbo.getString(itemAttr+"_DEPTID"))
                        || StringUtil.isEmpty(mbo.getString(itemAttr+"_FINSIHDATE")))) {
                    throw new MXApplicationException(" "," 工程執行與訓練「執行應管制項目」勾選的項目，需全部完成！(完成日期需有日期)");
                }
            }

            // 相关记录中，存在未结案的工单 不允许送下一个节点
            MboSetRemote mocwoMboSet = mbo.getMboSet("RELATEDMOCWO");
            // Each related work order must have status CLOSE, REVIEWED or COMP, compared ignoring
            // case; the first other status throws.
            MboRemote woMbo = mocwoMboSet.moveFirst();
            while(woMbo != null) {
                String woStatus = woMbo.getString("STATUS");
                if(!"CLOSE".equalsIgnoreCase(woStatus) && !"REVIEWED".equalsIgnoreCase(woStatus) && !"COMP".equalsIgnoreCase(woStatus)) {
                    throw new MXApplicationException(" " ," 相關記錄中，仍有未完成的工單！");
                }

                woMbo = mocwoMboSet.moveNext();
            }


            boolean checkPassB1=false;
            boolean checkPassB2=false;

            // Each training flag starts as true when its item is unchecked, so only checked items
            // need a matching attachment. Example: item 7.2 checked and no attachment of the
            // maintenance training type leaves checkPass72 false and throws below.
            boolean checkPass71=!mbo.getBoolean(STATUS_WCHECKING_CHECK_5_7_1_FIELD);
            boolean checkPass72=!mbo.getBoolean(STATUS_WCHECKING_CHECK_5_7_2_FIELD);
            boolean checkPass73=!mbo.getBoolean(STATUS_WCHECKING_CHECK_5_7_3_FIELD);
            boolean checkPass74=!mbo.getBoolean(STATUS_WCHECKING_CHECK_5_7_4_FIELD);

            // Same attachment query as the NEW branch; one pass sets all six flags by exact
            // DOCTYPE match.
            MboSetRemote doclinkMboSet2=mbo.getMboSet("$DOCLINKS","DOCLINKS"," ownertable = 'SR' and ownerid = "+mbo.getLong("TICKETUID"));
            int k=0;
            MboRemote docLinkMbo2=doclinkMboSet2.getMbo(k);
            while(docLinkMbo2!=null){
                String theDocType=docLinkMbo2.getString("DOCTYPE");
                if ("4變更結案查核".equals(theDocType)){
                    checkPassB1=true;
                } else if ("4啟動前安全檢查".equals(theDocType)){
                    checkPassB2=true;
                }else if ("3教育訓練-操作員".equals(theDocType)){
                    checkPass71=true;
                }else if ("3教育訓練-維修員".equals(theDocType)){
                    checkPass72=true;
                }else if ("3教育訓練-承攬人".equals(theDocType)){
                    checkPass73=true;
                }else if ("3教育訓練-其它".equals(theDocType)){
                    checkPass74=true;
                }
                k++;
                docLinkMbo2=doclinkMboSet2.getMbo(k);
            }

            // The two close-out attachments are required whatever items are checked; the four
            // training ones only as set up above.
            if(!checkPassB1){
                throw new MXApplicationException(" ", " 「4變更結案查核」未上傳附件！");
            }
            if(!checkPassB2){
                throw new MXApplicationException(" ", " 「4啟動前安全檢查」未上傳附件！");
            }

            if(!checkPass71){
                throw new MXApplicationException(" ", " 「3教育訓練-操作員」未上傳附件！(教育訓練紀錄)");
            }
            if(!checkPass72){
                throw new MXApplicationException(" ", " 「3教育訓練-維修員」未上傳附件！(教育訓練紀錄)");
            }
            if(!checkPass73){
                throw new MXApplicationException(" ", " 「3教育訓練-承攬人」未上傳附件！(教育訓練紀錄)");
            }
            if(!checkPass74){
                throw new MXApplicationException(" ", " 「3教育訓練-其它」未上傳附件！(教育訓練紀錄)");
            }

            // Both closure-form fields come from the paths assigned in the static block.
            if(mbo.getDate(STATUS_WREVIEWING_CHECK_2_DATE)==null){
                throw new MXApplicationException(" ", " 結案審查→變更管理結案表→「變更案實際完成日期」為必填！");
            }

            if(!mbo.getBoolean(STATUS_WREVIEWING_CHECK_3_FIELD)){
                throw new MXApplicationException(" ", " 結案審查→變更管理結案表→「審核結果：可結案?」需為勾選！");
            }

            // All nine closure-form check items must be non-empty.
            for(int c=0;c<WREVIEWING_CHECK_ATTRS.length;c++){
                if(StringUtil.isEmpty(mbo.getString(WREVIEWING_CHECK_ATTRS[c]))){
                    throw new MXApplicationException(" ", " 結案審查→變更管理結案表「查核項目」每一項皆為必填！");
                }
            }

            // Passing every check still adds an informational message to the session before
            // returning true.
            clientSession.addWarning(new MXApplicationException("CustomMsg", "MocNewLocationHint", new Object[0]));

            return true;
        }
        else if ("REVIEWING".equalsIgnoreCase(status)){
            //	结案审查时检查此案是否已逾期
            MboSetRemote assignMboSet = mbo.getMboSet("ZZ_WFASSIGNMENT");
            // The overdue test applies only when the first ZZ_WFASSIGNMENT row is at node 6 of
            // process SR_MOC_CRC; at any other point REVIEWING passes without checks.
            if(!assignMboSet.isEmpty()) {
                MboRemote assignMbo = assignMboSet.getMbo(0);
                if(assignMbo.getInt("NODEID") == 6 && "SR_MOC_CRC".equals(assignMbo.getString("PROCESSNAME"))) {
                    Date ppDate5 = mbo.getDate("f_ppdate5");
                    Date ppDate4 = mbo.getDate("f_ppdate4");
                    Date ppDate3 = mbo.getDate("f_ppdate3");
                    Date ppDate2 = mbo.getDate("f_ppdate2");
                    Date ppDate1 = mbo.getDate("f_ppdate1");
                    Date now = new Date();
                    Date expirationDate = null;

                    // The deadline is the highest-numbered filled date among f_ppdate5 down to
                    // f_ppdate1; with none filled it is F_RESTOREDATE when F_ISTEMP is true, else
                    // F_PERCOMPDATE. Example: f_ppdate2 and f_ppdate4 filled gives f_ppdate4.
                    if(ppDate5 != null) {
                        expirationDate = ppDate5;
                    }else if(ppDate4 != null) {
                        expirationDate = ppDate4;
                    }else if(ppDate3 != null) {
                        expirationDate = ppDate3;
                    }else if(ppDate2 != null) {
                        expirationDate = ppDate2;
                    }else if(ppDate1 != null) {
                        expirationDate = ppDate1;
                    }else if(mbo.getBoolean("F_ISTEMP")) {
                        expirationDate = mbo.getDate("F_RESTOREDATE");
                    }else {
                        expirationDate = mbo.getDate("F_PERCOMPDATE");
                    }

                    // Overdue means the current time is strictly later than the deadline; with no
                    // deadline at all the ticket is not treated as overdue.
                    if(expirationDate != null && now.getTime() > expirationDate.getTime()) {
                        Object[] param = {" 此案已逾期，請先完成展延，方可繼續結案流程！"};
                        throw new MXApplicationException("CustomMsg", "CustomWarningWithParam", param);
                    }
                }
            }

        }


        return true;


    }

    /**
     * Saves first, so the checks read the values just saved, including the V1 risk rank computed
     * during save. The save stays in place even when a check then fails and 0 is returned.
     */
    @Override
    public int ROUTEWF() throws MXException, RemoteException {

        save();

        if(!checkBeforeWF()){
            return 0;
        }

        return super.ROUTEWF();
    }

    /**
     * Checks before saving, the reverse of ROUTEWF; a failed check returns 0 without saving. For a
     * ticket not yet saved, the risk-assessment test passes because isMocRiskAssessmentFinish
     * returns true for new records.
     */
    @Override
    public int launchwf() throws MXException, RemoteException {
        if(!checkBeforeWF()){
            return 0;
        }
        save();
        return super.launchwf();
    }

    /**
     * Derives the V1 hazard level, change level, risk rank and detailed-analysis flag on the first
     * V1 risk row; tickets without a V1 row are left as they are. Any exception is printed and
     * swallowed, so a failure here never blocks the save that calls it.
     */
    private void calcMocRiskAssessmentV1(){
        try {
            MboSetRemote v1MboSet = getMbo().getMboSet("ZZ_MOC_RISK_ASSESSMENT");
            if (v1MboSet == null || v1MboSet.count() == 0){ // 无V1风险评估时不计算
                return;
            }
            MboRemote v1Mbo = v1MboSet.getMbo(0);
            String HZ1 = v1Mbo.getString("HZITEM1_RESULT");
            String HZ2 = v1Mbo.getString("HZITEM2_RESULT");
            String HZ3 = v1Mbo.getString("HZITEM3_RESULT");
            String HZ4 = v1Mbo.getString("HZITEM4_RESULT");
            String HZ5 = v1Mbo.getString("HZITEM5_RESULT");
            // A level is written only when all of its items are filled: H if any item is Y,
            // otherwise L. With any item empty the stored level is left unchanged.
            if (!HZ1.isEmpty() && !HZ2.isEmpty() && !HZ3.isEmpty() && !HZ4.isEmpty() && !HZ5.isEmpty()){
                if (HZ1.equals("Y") || HZ2.equals("Y") || HZ3.equals("Y") || HZ4.equals("Y") || HZ5.equals("Y")) {
                    v1Mbo.setValue("MOC_HAZARD_LEVEL","H");
                }else {
                    v1Mbo.setValue("MOC_HAZARD_LEVEL","L");
                }
            }

            String CH1 = v1Mbo.getString("CHITEM1_RESULT");
            String CH2 = v1Mbo.getString("CHITEM2_RESULT");
            String CH3 = v1Mbo.getString("CHITEM3_RESULT");
            String CH4 = v1Mbo.getString("CHITEM4_RESULT");
            String CH5 = v1Mbo.getString("CHITEM5_RESULT");
            String CH6 = v1Mbo.getString("CHITEM6_RESULT");
            if (!CH1.isEmpty() && !CH2.isEmpty() && !CH3.isEmpty() && !CH4.isEmpty() && !CH5.isEmpty() && !CH6.isEmpty()){
                if (CH1.equals("Y") || CH2.equals("Y") || CH3.equals("Y") || CH4.equals("Y") || CH5.equals("Y") || CH6.equals("Y")) {
                    v1Mbo.setValue("MOC_CHANG_LEVEL","H");
                }else {
                    v1Mbo.setValue("MOC_CHANG_LEVEL","L");
                }
            }

            // The levels are read back from the row, so a level stored by an earlier save is still
            // used when its items are now incomplete.
            String HZ = v1Mbo.getString("MOC_HAZARD_LEVEL");
            String CH = v1Mbo.getString("MOC_CHANG_LEVEL");
            // Rank table: L and L gives 4, L and H gives 3, H and L gives 2, and every other pair,
            // including H and H, gives 1. Example: hazard H and change L yields rank 2.
            if (!HZ.isEmpty() && !CH.isEmpty()){
                if (HZ.equalsIgnoreCase("L") && CH.equalsIgnoreCase("L")) {
                    v1Mbo.setValue("MOC_RISK_RANK","4");
                }else if (HZ.equalsIgnoreCase("L") && CH.equalsIgnoreCase("H")) {
                    v1Mbo.setValue("MOC_RISK_RANK","3");
                }else if (HZ.equalsIgnoreCase("H") && CH.equalsIgnoreCase("L")) {
                    v1Mbo.setValue("MOC_RISK_RANK","2");
                }else {
                    v1Mbo.setValue("MOC_RISK_RANK","1");
                }
            }
            // Only rank 4 clears the detailed-analysis flag; ranks 1 to 3 set it to true.
            String rank = v1Mbo.getString("MOC_RISK_RANK");
            if (!rank.isEmpty()){
                if (rank.equalsIgnoreCase("4")) {
                    v1Mbo.setValue("DETAIL_IS_NEED",false);
                }else {
                    v1Mbo.setValue("DETAIL_IS_NEED",true);
                }
            }
        } catch (RemoteException | MXException e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns true for a new ticket. Otherwise the V1 table is preferred: it passes when
     * MOC_RISK_RANK is non-empty. Without V1 the first V2 row must have all twenty-two
     * PRD_ITEM_RSLT fields non-null. With neither table it throws.
     */
    private boolean isMocRiskAssessmentFinish() throws RemoteException, MXException {
        if(getMbo().isNew()) return true; // 新增的表單不需做风险检查
        MboSetRemote v1MboSet = getMbo().getMboSet("ZZ_MOC_RISK_ASSESSMENT");
        MboSetRemote v2MboSet = getMbo().getMboSet("ZZ_MOC_RISK_ASSESSMENT_V2");

        // When both tables have rows, only V1 is consulted.
        if(!v1MboSet.isEmpty()) {
            // 老版的风险评估做以前的检查，有结果就pass
            MboRemote v1Mbo = v1MboSet.getMbo(0);
            String mocRiskRank = v1Mbo.getString("MOC_RISK_RANK");
            return !StringUtil.isEmpty(mocRiskRank);
        } else if(!v2MboSet.isEmpty()) {
            MboRemote v2Mbo = v2MboSet.getMbo(0);
            // Any single null among items 101 to 111, 201 to 205 and 301 to 306 makes the
            // assessment unfinished.
            if(v2Mbo.isNull("PRD_ITEM_RSLT_101") ||
                    v2Mbo.isNull("PRD_ITEM_RSLT_102") ||
                    v2Mbo.isNull("PRD_ITEM_RSLT_103") ||
                    v2Mbo.isNull("PRD_ITEM_RSLT_104") ||
                    v2Mbo.isNull("PRD_ITEM_RSLT_105") ||
                    v2Mbo.isNull("PRD_ITEM_RSLT_106") ||
                    v2Mbo.isNull("PRD_ITEM_RSLT_107") ||
                    v2Mbo.isNull("PRD_ITEM_RSLT_108") ||
                    v2Mbo.isNull("PRD_ITEM_RSLT_109") ||
                    v2Mbo.isNull("PRD_ITEM_RSLT_110") ||
                    v2Mbo.isNull("PRD_ITEM_RSLT_111") ||
                    v2Mbo.isNull("PRD_ITEM_RSLT_201") ||
                    v2Mbo.isNull("PRD_ITEM_RSLT_202") ||
                    v2Mbo.isNull("PRD_ITEM_RSLT_203") ||
                    v2Mbo.isNull("PRD_ITEM_RSLT_204") ||
                    v2Mbo.isNull("PRD_ITEM_RSLT_205") ||
                    v2Mbo.isNull("PRD_ITEM_RSLT_301") ||
                    v2Mbo.isNull("PRD_ITEM_RSLT_302") ||
                    v2Mbo.isNull("PRD_ITEM_RSLT_303") ||
                    v2Mbo.isNull("PRD_ITEM_RSLT_304") ||
                    v2Mbo.isNull("PRD_ITEM_RSLT_305") ||
                    v2Mbo.isNull("PRD_ITEM_RSLT_306")) {
                return false;
            }
        } else {
            // Thrown rather than returned as false, so the NEW branch stops with this error
            // instead of the risk warning.
            throw new MXApplicationException(" " ," 未建立 初步危害分析表，請與系統管理員聯絡！");
        }

        return true;
    }



    @Override
    public void save() throws MXException {

        try {
            MboRemote mbo = app.getAppBean().getMbo();
            mbo.getBoolean("F_ISTEMP");

            // Child rows are created only while the ticket is new, and before the risk
            // calculation, so a new V1 row exists for the calculation to read.
            if(getMbo().isNew()) {
                createMocAssociationMBO();
            }

            // Runs on every save; for a fresh, blank V1 row every item is empty, so nothing is
            // written.
            calcMocRiskAssessmentV1();

        } catch (RemoteException e) {
            // A RemoteException is printed and swallowed, so the framework save below still runs.
            e.printStackTrace();
        } catch (MXException e) {
            // An MXException is rethrown, so the framework save below is skipped.
            e.printStackTrace();
            throw e;
        }

        // Runs after the child rows and derived values are in place, so they are saved together
        // with the ticket.
        super.save();
    }

    // 新增时初始化关联的明细表，明细表为空时新增一笔并写入 TICKETID 等初值
    private void createMocAssociationMBO() throws RemoteException, MXException {
        //基础数据初始化
        MboRemote mbo = getMbo();
        // Each of the four child tables gets one row only when its relationship is empty, so a
        // repeated call adds nothing.
        String ticketId = mbo.getString("TICKETID");
        String applyDept = mbo.getString("F_APPLYDEPT");
        // 报告日期早于V2日期的MOC使用旧版风险评估
        boolean isRiskAssessV2 = mbo.getDate("REPORTDATE").after(CustMocAppBean.RISK_ASSESS_V2_DATE);
        // The same strictly-after REPORTDATE rule as checkBeforeWF decides whether the new risk
        // row goes into V1 or V2.
        MboSetRemote mboSet = mbo.getMboSet(isRiskAssessV2 ? "ZZ_MOC_RISK_ASSESSMENT_V2" : "ZZ_MOC_RISK_ASSESSMENT");
        if (mboSet.isEmpty()){
            mboSet.add().setValue("TICKETID", ticketId);
        }
        //-------------------------------------初始化[5.执行应管控项目]---------------------------------
        mboSet = mbo.getMboSet("ZZ_MOC_CTR_EXE_ITEM");
        // New control-item rows start with items 1 to 5, 7.1, 8, 9 and 10 checked. Items 8, 9 and
        // 10 are exactly those the WACTING branch requires.
        if (mboSet.isEmpty()) {
            MboRemote mocCtrExeItemMbo = mboSet.add();
            mocCtrExeItemMbo.setValue("TICKETID", ticketId);
            mocCtrExeItemMbo.setValue("ITEM_1","Y");
            mocCtrExeItemMbo.setValue("ITEM_2","Y");
            mocCtrExeItemMbo.setValue("ITEM_3","Y");
            mocCtrExeItemMbo.setValue("ITEM_4","Y");
            mocCtrExeItemMbo.setValue("ITEM_5","Y");
            mocCtrExeItemMbo.setValue("ITEM_7_1","Y");
            mocCtrExeItemMbo.setValue("ITEM_8","Y");
            mocCtrExeItemMbo.setValue("ITEM_9","Y");
            mocCtrExeItemMbo.setValue("ITEM_10","Y");

            // The applying department fills the department of every pre-checked item except item
            // 10, which starts with none.
            mocCtrExeItemMbo.setValue("ITEM_1_DEPTID",applyDept);
            mocCtrExeItemMbo.setValue("ITEM_2_DEPTID",applyDept);
            mocCtrExeItemMbo.setValue("ITEM_3_DEPTID",applyDept);
            mocCtrExeItemMbo.setValue("ITEM_4_DEPTID",applyDept);
            mocCtrExeItemMbo.setValue("ITEM_5_DEPTID",applyDept);
            mocCtrExeItemMbo.setValue("ITEM_7_1_DEPTID",applyDept);
            mocCtrExeItemMbo.setValue("ITEM_8_DEPTID",applyDept);
            mocCtrExeItemMbo.setValue("ITEM_9_DEPTID",applyDept);
        }

        //-------------------------------------初始化【变更管理结案表】---------------------------------
        mboSet = mbo.getMboSet("ZZ_MOC_CLOSURE_FORM");
        // Checker, reviewer and approver are copied from the ticket's supervisor fields as they
        // stand at the first save; later changes to those ticket fields are not copied here.
        if (mboSet.isEmpty()) {
            MboRemote newMbo = mboSet.add();
            newMbo.setValue("TICKETID", ticketId);
            newMbo.setValue("CHECKER", mbo.getString("ZZ_MOC_SUPERVISOR"));
            newMbo.setValue("REVIEWER",  mbo.getString("ZZ_MOC_SUPERVISOR_P2"));
            newMbo.setValue("APPROVER",  mbo.getString("ZZ_MOC_AUTHORITY_P1PSM"));
        }

        //-------------------------------------初始化【变更结案查核表】---------------------------------
        mboSet = mbo.getMboSet("ZZ_MOC_CLOSE_CHECKLIST");
        if (mboSet.isEmpty()) {
            mboSet.add().setValue("TICKETID", ticketId);
        }
    }

    /**
     * Opens a pop-up window on the MocDownload.do path, passing the ticket's TICKETID as searchStr
     * together with the UI session parameter; returns 1 to the event framework.
     */
    public int DOWNLOAD_ALL_DOCLINKS() throws RemoteException, MXException {
        MboRemote mbo = getMbo();
        String id = mbo.getString("TICKETID");

        StringBuffer url = new StringBuffer();
        url.append(clientSession.getRequest().getContextPath());
        url.append("/MocDownload.do?");

        // The query string starts with an empty pair after the question mark because every
        // parameter is appended with a leading ampersand.
        url.append( "&searchStr="+ id );
        url.append("&" + clientSession.getUISessionUrlParameter());

        // Window features for the pop-up: size, position, modal and resizable.
        String options = "width=700,height=450,status=yes,resizable=yes,"
                + "top=100,left=200,dependent=yes,alwaysRaised=no,modal=yes";

        // openURL receives the built address and the feature string; the null argument leaves that
        // parameter unset.
        clientSession.getCurrentApp().openURL(url.toString(),true,null,options);

        return 1;
    }

}
