/*
 * Takes a JSON POST of pasted spreadsheet rows and writes them into Maximo business objects,
 * either inserting new records or updating existing ones matched by key. doPost parses the body
 * and builds the named MboExcel class by reflection. It then takes one of three paths: insert row
 * by row, insert into one shared set, or update through an UpdatePolicy found in POLICIES. Inserts
 * map each cell by its column type in setMboData. Updates find the target with findTarget, copy
 * the attributes chosen by resolveUpdateAttrs through applyUpdates and, for LOCATIONS, recompute
 * the safety-critical fields. Results and failures both go back to the caller as a JSON object
 * whose importStatus says SUCCESS or ERROR.
 */
package pridavo.servlet.excel;

import com.ibm.json.java.JSON;
import com.ibm.json.java.JSONArray;
import com.ibm.json.java.JSONObject;

import common.util.StringUtil;

import cpc.app.excel.interfaces.MboExcel;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.lang.reflect.Constructor;
import java.rmi.RemoteException;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.servlet.annotation.WebServlet;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import psdi.mbo.MboRemote;
import psdi.mbo.MboSetRemote;
import psdi.mbo.SqlFormat;
import psdi.server.MXServer;
import psdi.util.MXApplicationException;
import psdi.util.MXException;

/**
 * Servlet implementation class ImportMboExcelServlet
 */
@WebServlet(name = "ImportMboExcelServlet", urlPatterns = { "/ImportMboExcel.do" })
public class ImportMboExcelServlet extends HttpServlet {
    private static final long serialVersionUID = 348912021275241046L;

    // These are the two values of importStatus in each JSON reply; the servlet never sets an HTTP
    // error status, so clients must read this field to tell success from failure.
    public static final String STATUS_SUCCESS = "SUCCESS";
    public static final String STATUS_ERROR = "ERROR";

    // Handles the whole import in one request and always answers with JSON. Validation failures, a
    // missing update policy and any exception thrown outside the per-row try blocks all end in
    // setErrorResponse. The successful paths write their own reply and return early.
    protected void doPost(HttpServletRequest request, HttpServletResponse response) throws IOException {
        System.out.println("### ImportMboExcelServlet - doPost");

        // The body is decoded with the platform default charset and its lines are joined without
        // separators; that is harmless here because JSON does not depend on line breaks between
        // tokens.
        InputStream is = request.getInputStream();
        BufferedReader reader = new BufferedReader(new InputStreamReader(is));
        StringBuilder result = new StringBuilder();
        String line;
        while ((line = reader.readLine()) != null) {
            result.append(line);
        }

        int dataNum = 0;
        try {
            JSONObject resultJson = (JSONObject) JSON.parse(result.toString());
            // The payload is nested: the outer object carries datajson, a string that must go
            // through StringUtil.decode before it parses as the real request object.
            String dataStr = (String) resultJson.get("datajson");
            if (StringUtil.isEmpty(dataStr)) {
                setErrorResponse(response, "【錯誤】", "未取得匯入欄位，無法正常使用匯入功能。");
                return;
            }
            JSONObject dataJson = (JSONObject) JSON.parse(StringUtil.decode(dataStr));
            String mboName = (String) dataJson.get("mboName");
            String mboExcelName = (String) dataJson.get("mboExcel");
            // These flags are unboxed from Boolean, so a request that omits either one throws
            // NullPointerException and lands in the outer catch as an ERROR reply.
            boolean isImportOneByOne = (Boolean) dataJson.get("isImportOneByOne");
            boolean isInsertNotUpdate = (Boolean) dataJson.get("isInsertNotUpdate");
            JSONArray columnInfos = (JSONArray) dataJson.get("columnInfos");
            JSONArray mboItems = (JSONArray) dataJson.get("mboItems");

            if (mboItems == null || mboItems.isEmpty()) {
                // This goes out through the error path, so importStatus is ERROR even though the
                // title reads WARNING.
                setErrorResponse(response, "WARNING", "尚未貼上EXCEL資料，無法進行匯入。");
                return;
            }

            // 建立 MboExcel instance
            Class<?> cls = Class.forName("cpc.app.excel." + mboExcelName);
            // The class name is built as cpc.app.excel plus the given simple name, and the class
            // needs a public constructor taking the mbo name. Here the object is only used for
            // getMboIdName, which keeps setMboData from writing the id column.
            Constructor<?> cons = cls.getConstructor(String.class);
            MboExcel mboExcel = (MboExcel) cons.newInstance(mboName);
            JSONObject responseJson = new JSONObject();
            // total counts every submitted row, so the client can check that successCount plus
            // errorCount equals total.
            responseJson.put("total", mboItems.size());

            MXServer mxServer = MXServer.getMXServer();
            // Insert mode. isImportOneByOne chooses between a separate save per row, which reports
            // per-row messages, and one shared save, which reports counts only.
            if (isInsertNotUpdate) {
                if (isImportOneByOne) {
                    int successCount = 0;
                    int errorCount = 0;
                    JSONArray importInfos = new JSONArray();
                    for (int i = 0; i < mboItems.size(); i++) {
                        JSONObject mboItem = (JSONObject) mboItems.get(i);
                        // A new set is opened for each row, so a failed save only loses this row
                        // and does not leave a broken record behind for the next one.
                        MboSetRemote mboSet = mxServer.getMboSet(mboName, mxServer.getSystemUserInfo());
                        // The condition 1=2 matches no rows, so reset leaves the set empty and
                        // holding only the record added below, instead of loading existing data.
                        mboSet.setWhere("1=2");
                        mboSet.reset();
                        MboRemote mbo = mboSet.add();
                        JSONObject importInfo = new JSONObject();
                        try {
                            setMboData(i, mbo, mboExcel.getMboIdName(), columnInfos, mboItem);
                            mboSet.save();
                            // importInfos is filled in input order, so entry i of the reply
                            // describes row i+1 of the sheet.
                            importInfo.put("msg", "匯入成功");
                            importInfos.add(importInfo);
                            successCount++;
                        } catch (Exception ex) {
                            System.err.println("### ImportMboExcelServlet IMPORT : 第 " + (i + 1) + " 筆-單筆mbo save，發生錯誤！");
                            ex.printStackTrace();
                            importInfo.put("msg", "匯入失敗。第 " + (i + 1) + " 筆錯誤！\n" + ex.getMessage());
                            importInfos.add(importInfo);
                            errorCount++;
                        }
                        // Close sits outside the try, so the set is released after a failure as
                        // well as after a success.
                        mboSet.close();
                    }
                    responseJson.put("successCount", successCount);
                    responseJson.put("errorCount", errorCount);
                    responseJson.put("importInfos", importInfos);
                } else {
                    // Batch insert: every row is added to this single set and written by one save
                    // at the end.
                    MboSetRemote mboSet = mxServer.getMboSet(mboName, mxServer.getSystemUserInfo());
                    mboSet.setWhere("1=2");
                    mboSet.reset();
                    int errorCount = 0;
                    for (int i = 0; i < mboItems.size(); i++) {
                        JSONObject mboItem = (JSONObject) mboItems.get(i);
                        MboRemote mbo = mboSet.add();
                        try {
                            setMboData(i, mbo, mboExcel.getMboIdName(), columnInfos, mboItem);
                        } catch (Exception ex) {
                            System.err.println("### ImportMboExcelServlet IMPORT : 第 " + (i + 1) + " 筆 轉存至mbo時，發生錯誤！");
                            ex.printStackTrace();
                            mbo.delete(); // 轉存失敗的這筆不存檔
                            // Only mapping errors are counted here. A failure in the final save
                            // below is not caught in this block, so it falls to the outer catch
                            // and the whole request reports ERROR with no counts.
                            errorCount++;
                        }
                    }
                    mboSet.save();
                    mboSet.close();
                    // Successes are derived rather than counted: 10 rows with 2 mapping failures
                    // report successCount 8 and errorCount 2.
                    responseJson.put("successCount", mboItems.size() - errorCount);
                    responseJson.put("errorCount", errorCount);
                }

                response.setContentType("application/json");
                response.setCharacterEncoding("UTF-8");
                // The status is SUCCESS even when errorCount is above zero; the counts and
                // messages tell the client which rows failed.
                responseJson.put("importStatus", STATUS_SUCCESS);
                responseJson.put("title", "完成匯入");
                responseJson.put("content", "匯入成功");
                PrintWriter out = response.getWriter();
                out.print(responseJson.toString());
                out.flush();
                out.close();
                return;
            }
            // Update mode is allowed only for mbo names that have an entry in POLICIES, looked up
            // in upper case. Any other name falls through to the error reply at the end of the
            // method.
            final UpdatePolicy policy = POLICIES.get(mboName.toUpperCase());
            if (policy != null) {
                // The set of attributes to update is computed once from the column headers and
                // reused for every row.
                final Set<String> updateAttrs = resolveUpdateAttrs(policy, columnInfos);
                int successCount = 0;
                int errorCount = 0;
                JSONArray importInfos = new JSONArray();
                if (isImportOneByOne) {
                    for (int i = 0; i < mboItems.size(); i++) {
                        JSONObject item = (JSONObject) mboItems.get(i);
                        JSONObject info = new JSONObject();
                        MboSetRemote set = null;
                        try {
                            set = findTarget(mxServer, mboName, policy, item);
                            // getMbo(0) returns null when findTarget got a blank key or no record
                            // matched, and that row is then reported as not found.
                            MboRemote m = set.getMbo(0);
                            if (m == null) {
                                info.put("msg", "更新失敗：找不到主要對應屬性");
                                errorCount++;
                                importInfos.add(info);
                                continue;
                            }
                            applyUpdates(m, item, updateAttrs);

                            if ("LOCATIONS".equalsIgnoreCase(mboName)) {
                                defaultMissingYornToNForLocation(m, item); // Excel 沒給的 YORN SCE 欄位 → N
                                updateDerivedSceFieldsIfLocation(m); // 依 A-D 規則重算 PLUSGSAFECRIELEM / PLUSGSAFETYCRIT / ZZ_SCE_KEY_COUNT
                            }

                            // Saving here writes the copied values together with any LOCATIONS
                            // defaults and derived fields set just above.
                            set.save();
                            info.put("msg", "更新成功");
                            successCount++;
                            importInfos.add(info);
                        } catch (Exception ex) {
                            ex.printStackTrace();
                            info.put("msg", "更新失敗：" + ex.getMessage());
                            errorCount++;
                            importInfos.add(info);
                        } finally {
                            // The set is closed in finally so that not-found rows, which continue
                            // early, and failing rows release it too.
                            if (set != null)
                                try {
                                    set.close();
                                } catch (Exception ignore) {
                                }
                        }
                    }
                } else {
                    // Even in this mode each row is looked up and saved through the set that
                    // findTarget returns, so one failing row does not stop the rest. The result
                    // lists the same per-row messages as the one-by-one path.
                    MboSetRemote batchSet = mxServer.getMboSet(mboName, mxServer.getSystemUserInfo());
                    batchSet.setWhere("1=2");
                    batchSet.reset();
                    for (int i = 0; i < mboItems.size(); i++) {
                        JSONObject item = (JSONObject) mboItems.get(i);
                        JSONObject info = new JSONObject();
                        try {
                            MboSetRemote one = findTarget(mxServer, mboName, policy, item);
                            MboRemote m = one.getMbo(0);
                            if (m == null) {
                                info.put("msg", "更新失敗：找不到主要對應屬性");
                                errorCount++;
                                importInfos.add(info);
                            } else {
                                applyUpdates(m, item, updateAttrs);
                                if ("LOCATIONS".equalsIgnoreCase(mboName)) { // 與逐筆更新相同
                                    defaultMissingYornToNForLocation(m, item);
                                    updateDerivedSceFieldsIfLocation(m);
                                }
                                m.getThisMboSet().save();
                                info.put("msg", "更新成功");
                                successCount++;
                                importInfos.add(info);
                            }
                            one.close();
                        } catch (Exception ex) {
                            ex.printStackTrace();
                            info.put("msg", "更新失敗：" + ex.getMessage());
                            errorCount++;
                            importInfos.add(info);
                        }
                    }
                    batchSet.close();
                }
                responseJson.put("successCount", successCount);
                responseJson.put("errorCount", errorCount);
                responseJson.put("importInfos", importInfos);
                responseJson.put("importStatus", STATUS_SUCCESS);
                responseJson.put("title", "完成更新");
                responseJson.put("content", "更新完成");

                response.setContentType("application/json");
                response.setCharacterEncoding("UTF-8");
                PrintWriter out = response.getWriter();
                out.print(responseJson.toString());
                out.flush();
                out.close();
                return;
            }
            // Reached when updating was requested for an mbo name that has no policy.
            setErrorResponse(response, "找不到MboExcel", mboName + "尚未設定更新鍵，無法使用更新功能");
        } catch (Exception ex) {
            ex.printStackTrace();
            // Anything not handled per row, such as a bad payload, an unknown MboExcel class or a
            // failed batch insert save, is reported with its full stack trace.
            setErrorResponse(response, ex);
        }
    }

    // Copies one row into mbo, column by column, converting each value according to the column's
    // maxType. A date that cannot be parsed throws MXApplicationException naming the column title
    // and attribute, and the caller counts that row as failed.
    private void setMboData(int index, MboRemote mbo, String mboIdName, JSONArray columnInfos, JSONObject mboItem) throws RemoteException, MXException {
        String title, attr, value, maxType;
        DateFormat formatter1, formatter2;
        // The formatters are built on each call, so concurrent requests never share a
        // SimpleDateFormat instance.
        formatter1 = new SimpleDateFormat("yyyy/MM/dd");
        formatter2 = new SimpleDateFormat("yyyy-MM-dd");

        for (int c = 0; c < columnInfos.size(); c++) {
            JSONObject colInfo = (JSONObject) columnInfos.get(c);
            title = (String) colInfo.get("title");
            attr = (String) colInfo.get("attribute");
            maxType = (String) colInfo.get("maxType");
            if ("ALN".equalsIgnoreCase(maxType) || "UPPER".equalsIgnoreCase(maxType) || "LOWER".equalsIgnoreCase(maxType)) {
                // 文字內容，直接以字串寫入
                value = (String) mboItem.get(attr);
                // The value is written as it comes, including null when the row has no entry for
                // this attribute.
                mbo.setValue(attr, value);
            } else if ("BIGINT".equalsIgnoreCase(maxType)) {
                // The id attribute named by MboExcel is skipped, so imported rows never overwrite
                // the record's own identifier. Numbers that arrive as text are parsed with
                // Long.parseLong.
                if (!mboIdName.equalsIgnoreCase(attr)) {
                    if (mboItem.containsKey(attr)) {
                        if (mboItem.get(attr) != null) {
                            Object valObj = mboItem.get(attr);
                            if (valObj.getClass().equals(String.class)) {
                                mbo.setValue(attr, Long.parseLong((String) valObj), 11L);
                            } else if (valObj.getClass().equals(Long.class) || valObj.getClass().equals(Integer.class)) {
                                mbo.setValue(attr, (Long) valObj, 11L);
                            }
                        }
                    }
                }
            } else if ("INTEGER".equalsIgnoreCase(maxType)) {
                // 數值
                Object intObj = mboItem.get(attr); // 空白不填；文字則轉成數值
                if (intObj instanceof String && !StringUtil.isEmpty((String) intObj)) {
                    // A text value is trimmed before parsing, so "12 " is stored as 12; a blank
                    // cell leaves the attribute unchanged.
                    mbo.setValue(attr, Integer.parseInt(((String) intObj).trim()));
                } else if (intObj instanceof Number) {
                    mbo.setValue(attr, ((Number) intObj).intValue());
                }
            } else if ("YORN".equalsIgnoreCase(maxType)) {
                // 是非值
                boolean flag;
                value = (String) mboItem.get(attr);
                // Only Y/N and true/false are recognised, in any case; any other text, including
                // blank, leaves the flag unchanged.
                if ("Y".equalsIgnoreCase(value) || "true".equalsIgnoreCase(value)) {
                    flag = true;
                    mbo.setValue(attr, flag);
                } else if ("N".equalsIgnoreCase(value) || "false".equalsIgnoreCase(value)) {
                    flag = false;
                    mbo.setValue(attr, flag);
                }
            } else if ("DATE".equalsIgnoreCase(maxType)) {
                Date date;
                value = (String) mboItem.get(attr);
                if (value != null) {
                    // Full-width spaces are turned into normal spaces before trimming, so a cell
                    // padded with them still parses.
                    value = value.replace("　", " ").trim();
                }
                if (!StringUtil.isEmpty(value)) {
                    try {
                        // yyyy/MM/dd is tried first and yyyy-MM-dd second; the error is thrown
                        // only when both patterns fail.
                        date = formatter1.parse(value);
                        mbo.setValue(attr, date);
                    } catch (ParseException e) {
                        e.printStackTrace();
                        try {
                            date = formatter2.parse(value);
                            mbo.setValue(attr, date);
                        } catch (ParseException e1) {
                            e1.printStackTrace();
                            throw new MXApplicationException(" ", title + "(" + attr + ") 日期格式錯誤：" + value);
                        }
                    }
                }
            } else {
                // 其他格式尚未實作匯入
                System.err.println("### ImportMboExcelServlet IMPORT : 第 " + (index + 1) + " 筆資料，" + title + "(" + attr + ") 資料格式 " + maxType + "，尚未實作匯入功能。");
            }
        }
    }

    // Writes an ERROR reply with a caller-supplied title and content, then closes the writer,
    // which ends the response; callers must return right after it.
    private void setErrorResponse(HttpServletResponse response, String title, String content) throws IOException {
        response.setContentType("application/json");
        response.setCharacterEncoding("UTF-8");
        JSONObject json = new JSONObject();
        json.put("importStatus", STATUS_ERROR);
        json.put("title", title);
        json.put("content", content);

        PrintWriter out = response.getWriter();
        out.print(json.toString());
        out.flush();
        out.close();
    }

    // Writes an ERROR reply in which the exception message is the title and the full stack trace
    // text is the content.
    private void setErrorResponse(HttpServletResponse response, Exception ex) throws IOException {
        response.setContentType("application/json");
        response.setCharacterEncoding("UTF-8");
        StringWriter sw = new StringWriter();
        ex.printStackTrace(new PrintWriter(sw));
        String exceptionAsString = sw.toString();
        JSONObject json = new JSONObject();
        json.put("importStatus", STATUS_ERROR);
        json.put("title", ex.getMessage());
        json.put("content", exceptionAsString);

        PrintWriter out = response.getWriter();
        out.print(json.toString());
        out.flush();
        out.close();
    }

    // ====== Excel mbo 更新鍵與白名單機制 ======
    static final class UpdatePolicy {
        final String mboName;
        /**
         * The order of keyAttrs fixes the bind positions :1, :2 and so on in findTarget.
         */
        final List<String> keyAttrs; // 找目標用的鍵欄
        final Set<String> updateWhitelist; // 一律納入更新的欄位
        final Set<String> updateBlacklist; // 永遠不要動（保險用黑名單）
        final boolean updateAllNonKey; // 是否更新所有非鍵欄

        UpdatePolicy(String mboName,
                List<String> keyAttrs,
                Set<String> updateWhitelist,
                Set<String> updateBlacklist,
                boolean updateAllNonKey) {
            this.mboName = mboName;
            this.keyAttrs = keyAttrs;
            this.updateWhitelist = updateWhitelist;
            this.updateBlacklist = updateBlacklist;
            this.updateAllNonKey = updateAllNonKey;
        }
    }

    // Keyed by upper-case mbo name to match the lookup in doPost. It is filled once when the class
    // loads and only read after that.
    private static final Map<String, UpdatePolicy> POLICIES = new HashMap<String, UpdatePolicy>();

    static {
        // For this type only CHECK_RESULT is updated, because updateAllNonKey is false.
        POLICIES.put("ZZ_PSSR_CHECKLIST", new UpdatePolicy(
                "ZZ_PSSR_CHECKLIST",
                Arrays.asList("ZZ_PSSR_CHECKLISTID"),
                new HashSet<String>(Arrays.asList("CHECK_RESULT")),
                null,
                false));

        // 放寬：更新所有非鍵欄
        POLICIES.put("LOCATIONS", new UpdatePolicy(
                "LOCATIONS",
                Arrays.<String> asList("LOCATION"),
                new HashSet<String>(Arrays.asList("F_SIL_CALC", "F_RBI_RISK", "PLUSGRISKTYPE")),
                null,
                true));
    }

    // Builds the set of attributes an update may write. With updateAllNonKey, the sheet's columns
    // minus the key columns (compared case-insensitively) are taken first; the whitelist is then
    // added and the blacklist removed. Example for LOCATIONS with columns LOCATION and
    // DESCRIPTION: {DESCRIPTION, F_SIL_CALC, F_RBI_RISK, PLUSGRISKTYPE}.
    private Set<String> resolveUpdateAttrs(UpdatePolicy p, JSONArray columnInfos) {
        Set<String> attrs = new HashSet<String>();

        if (p.updateAllNonKey) {
            // 先以 Excel 標頭欄位（column attribute）扣掉鍵欄，建立可更新欄位集合
            for (int i = 0; i < columnInfos.size(); i++) {
                JSONObject c = (JSONObject) columnInfos.get(i);
                String attr = String.valueOf(c.get("attribute"));
                if (!containsIgnoreCase(p.keyAttrs, attr)) {
                    attrs.add(attr);
                }
            }
        }
        // 白名單永遠納入（就算沒被 Excel 欄位帶到，也先納為候選）
        if (p.updateWhitelist != null)
            attrs.addAll(p.updateWhitelist);

        // 黑名單永久剔除
        if (p.updateBlacklist != null) {
            // Removal ignores case, so a blacklist entry also drops a column header written in a
            // different case.
            for (String b : p.updateBlacklist) {
                for (Iterator<String> it = attrs.iterator(); it.hasNext();) {
                    String a = it.next();
                    if (a.equalsIgnoreCase(b))
                        it.remove();
                }
            }
        }
        return attrs;
    }

    // Returns an open set positioned on the record whose keys match the row; the caller must close
    // it. If any key in the row is null or blank, the set is empty instead.
    private MboSetRemote findTarget(MXServer mx, String mboName, UpdatePolicy p, JSONObject item)
            throws MXException, RemoteException {
        MboSetRemote set = mx.getMboSet(mboName, mx.getSystemUserInfo());

        // 檢查鍵值是否齊全
        for (String key : p.keyAttrs) {
            Object v = item.get(key);
            if (v == null || String.valueOf(v).trim().isEmpty()) {
                // 缺少鍵值
                set.setWhere("1=2"); // 強制找不到
                set.reset();
                return set;
            }
        }

        // 依序建立多鍵條件，做個對應
        StringBuilder where = new StringBuilder();
        // With two keys the clause becomes "K1=:1 AND K2=:2"; for LOCATIONS it is just
        // "LOCATION=:1".
        for (int i = 0; i < p.keyAttrs.size(); i++) {
            if (i > 0)
                where.append(" AND ");
            where.append(p.keyAttrs.get(i)).append("=:").append(i + 1);
        }

        // 用 SqlFormat 綁定 setObject(index, objName, attr, value)
        SqlFormat sf = new SqlFormat(set.getUserInfo(), where.toString());
        for (int i = 0; i < p.keyAttrs.size(); i++) {
            String key = p.keyAttrs.get(i);
            // Key values are trimmed before binding, so " P-101 " in the sheet matches LOCATION
            // P-101. SqlFormat formats each value against the attribute's own type rather than
            // having it pasted into the SQL text.
            String val = String.valueOf(item.get(key)).trim();
            sf.setObject(i + 1, mboName, key, val);
        }

        set.setWhere(sf.format());
        set.reset();
        return set; // 呼叫端 getMbo(0) 取唯一一筆
    }

    // Writes each allowed attribute that the row carries. Booleans stay booleans and every other
    // value is written as its string form, so a number 12 is set as "12". A null cell is skipped,
    // but an empty string is written as empty.
    private void applyUpdates(MboRemote mbo, JSONObject item, Set<String> updateAttrs)
            throws MXException, RemoteException {
        for (String attr : updateAttrs) {
            Object v = item.get(attr);
            if (v == null)
                continue; // Excel 沒填就跳過

            if (v instanceof Boolean) {
                boolean ok = ((Boolean) v).booleanValue();
                mbo.setValue(attr, ok);
            } else {
                mbo.setValue(attr, String.valueOf(v));
            }
        }
    }

    // A null collection or a null search string counts as not found.
    private static boolean containsIgnoreCase(Collection<String> coll, String s) {
        if (coll == null || s == null)
            return false;
        for (String x : coll) {
            if (x != null && x.equalsIgnoreCase(s))
                return true;
        }
        return false;
    }

    // Recomputes three summary fields from the SCE flag groups. PLUSGSAFETYCRIT is true when any
    // flag is set, PLUSGSAFECRIELEM holds the first group hit in order A to D, and
    // ZZ_SCE_KEY_COUNT holds how many flags are set. Example: RELIEF and METER_ALARM true gives
    // true, "B" and 2; no flags gives false, "" and 0.
    private void updateDerivedSceFieldsIfLocation(MboRemote m) throws MXException, RemoteException {
        if (m == null)
            return;
        if (!"LOCATIONS".equalsIgnoreCase(m.getThisMboSet().getName()))
            return;

        // A. STATIC / REGULATORY / RBI RISK / ROTATING / PLUSGRISKTYPE
        final String[] GROUP_A = { "ZZ_SCE_IS_STATIC", "ZZ_SCE_IS_REGULATORY",
                "F_RBI_RISK", "ZZ_SCE_IS_ROTATING", "PLUSGRISKTYPE" };
        // B. SIL CALC / RELIEF / METER ISOLATION / EVACUATION / COMMUNICATION / UPS / DISCHARGE
        final String[] GROUP_B = { "ZZ_SCE_IS_RELIEF", "ZZ_SCE_IS_METER_ISOLATION",
                "F_SIL_CALC", "ZZ_SCE_IS_EVACUATION", "ZZ_SCE_IS_COMMUNICATION",
                "ZZ_SCE_IS_UPS", "ZZ_SCE_IS_DISCHARGE" };
        // C. METER ALARM
        final String[] GROUP_C = { "ZZ_SCE_IS_METER_ALARM" };

        // D. FIREGASMONITOR / FIREFIGHTING / IGNITIONPREVENTION / LEAKEVACUATION /
        // POWERSUPPLY / CERTIFIED / EXPLOSIONPROOF / GROUNDING
        final String[] GROUP_D = { "ZZ_SCE_IS_FIREGASMONITOR", "ZZ_SCE_IS_FIREFIGHTING",
                "ZZ_SCE_IS_IGNITIONPREVENTION", "ZZ_SCE_IS_LEAKEVACUATION",
                "ZZ_SCE_IS_POWERSUPPLY", "ZZ_SCE_IS_CERTIFIED",
                "ZZ_SCE_IS_EXPLOSIONPROOF", "ZZ_SCE_IS_GROUNDING" };

        int pickedCount = 0;
        boolean hitA = false, hitB = false, hitC = false, hitD = false;

        // A
        for (int i = 0; i < GROUP_A.length; i++) {
            // Group A and group B also contain non-flag attributes such as PLUSGRISKTYPE and
            // F_SIL_CALC. These count whenever isTruthy's string test accepts them, for example
            // any text that is not blank, "0" or "N".
            if (isTruthy(m, GROUP_A[i])) {
                pickedCount++;
                hitA = true;
            }
        }
        // B
        for (int i = 0; i < GROUP_B.length; i++) {
            if (isTruthy(m, GROUP_B[i])) {
                pickedCount++;
                hitB = true;
            }
        }
        // C
        for (int i = 0; i < GROUP_C.length; i++) {
            if (isTruthy(m, GROUP_C[i])) {
                pickedCount++;
                hitC = true;
            }
        }
        // D
        for (int i = 0; i < GROUP_D.length; i++) {
            if (isTruthy(m, GROUP_D[i])) {
                pickedCount++;
                hitD = true;
            }
        }

        // 寫回 PLUSGSAFETYCRIT（只要任一組命中就 true）
        m.setValue("PLUSGSAFETYCRIT", pickedCount > 0);

        // 依優先順序寫回 group（A > B > C > D）
        String group = "";
        if (hitA)
            group = "A";
        else if (hitB)
            group = "B";
        else if (hitC)
            group = "C";
        else if (hitD)
            group = "D";

        // 寫回 PLUSGSAFECRIELEM
        m.setValue("PLUSGSAFECRIELEM", group);

        // 統計欄位：實際命中筆數
        m.setValue("ZZ_SCE_KEY_COUNT", pickedCount);
    }

    // 判斷屬性值是否為 true
    private boolean isTruthy(MboRemote m, String attr) throws MXException, RemoteException {
        // 先嘗試以 boolean 取值；若屬性未設成 boolean，再退回以字串判斷
        try {
            // If getBoolean returns false or throws, the string test below decides instead; so "Y"
            // is true, while "0", "N", blank and null are false.
            boolean b = m.getBoolean(attr);
            if (b)
                return true;
        } catch (Exception ignore) {
            /* 取 boolean 失敗時忽略並改走字串判斷 */ }
        String v = m.getString(attr);
        if (v != null && v.trim().length() > 0 && !"0".equals(v.trim()) && !"N".equalsIgnoreCase(v.trim()))
            return true;
        return false;
    }

    // For LOCATIONS, sets each YORN flag that the row leaves null or blank to false. It runs after
    // applyUpdates, so a blank cell that was written as an empty string is replaced by false. It
    // also runs before the derived-field recount, so missing flags are counted as not set.
    private void defaultMissingYornToNForLocation(MboRemote m, JSONObject item)
            throws MXException, RemoteException {
        if (m == null)
            return;
        if (!"LOCATIONS".equalsIgnoreCase(m.getThisMboSet().getName()))
            return;

        // 18 個 YORN 屬性
        final String[] YORN_ATTRS = {
                "ZZ_SCE_IS_STATIC",
                "ZZ_SCE_IS_REGULATORY",
                "ZZ_SCE_IS_ROTATING",
                "ZZ_SCE_IS_RELIEF",
                "ZZ_SCE_IS_METER_ISOLATION",
                "ZZ_SCE_IS_EVACUATION",
                "ZZ_SCE_IS_COMMUNICATION",
                "ZZ_SCE_IS_UPS",
                "ZZ_SCE_IS_DISCHARGE",
                "ZZ_SCE_IS_METER_ALARM",
                "ZZ_SCE_IS_FIREGASMONITOR",
                "ZZ_SCE_IS_FIREFIGHTING",
                "ZZ_SCE_IS_IGNITIONPREVENTION",
                "ZZ_SCE_IS_LEAKEVACUATION",
                "ZZ_SCE_IS_POWERSUPPLY",
                "ZZ_SCE_IS_CERTIFIED",
                "ZZ_SCE_IS_EXPLOSIONPROOF",
                "ZZ_SCE_IS_GROUNDING"
        };

        for (int i = 0; i < YORN_ATTRS.length; i++) {
            String attr = YORN_ATTRS[i];
            Object v = item.get(attr);
            boolean missing = (v == null);
            if (!missing) {
                String sv = String.valueOf(v).trim();
                missing = sv.length() == 0;
            }
            if (missing) {
                m.setValue(attr, false);
            }
        }
    }

}
