/*
 * Imports preventive-maintenance rows from an uploaded .xls workbook in two steps. importdata
 * reads the sheet named PM through readExcel, which maps header names to column positions,
 * validates each cell of every data row, and counts rows with and without errors; those rows are
 * then loaded into the preview set behind the dummyimport_PM_table bean. Validation covers length
 * limits, a required frequency, and lookups of routes, locations, assets and persons through a
 * direct database connection. refresh later pushes the preview set into PM records, but only if
 * the last read had no failed rows and importdata has run since the last push, with the counters
 * and the import flag held in bean fields shared by both steps.
 */
package pridavo.beans.pm;

import cpc.app.util.StringUtil;
import cpc.app.virtual.CustPMImpSet;

import java.io.ByteArrayInputStream;
import java.rmi.RemoteException;
import java.sql.ResultSet;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;

import org.apache.poi.hssf.usermodel.HSSFRow;
import org.apache.poi.hssf.usermodel.HSSFSheet;
import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.apache.poi.poifs.filesystem.POIFSFileSystem;
import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.DataFormatter;
import org.apache.poi.ss.usermodel.DateUtil;

import psdi.mbo.DBShortcut;
import psdi.mbo.MboSetRemote;
import psdi.security.ConnectionKey;
import psdi.security.UserInfo;
import psdi.server.MXServer;
import psdi.util.MXApplicationException;
import psdi.util.MXException;
import psdi.util.MXSystemException;
import psdi.util.logging.MXLogger;
import psdi.util.logging.MXLoggerFactory;
import psdi.webclient.system.beans.DataBean;
import psdi.webclient.system.controller.UploadFile;

public class CustPMImpBean extends DataBean {
    /**
     * All progress messages and cell values are logged at error level through this logger.
     */
    MXLogger m_MyLogger = MXLoggerFactory.getLogger("maximo.application.PLUSGPM");

    /**
     * Header names accepted in the first row of the PM sheet; a column is located by its header
     * text, matched ignoring case, so the order here does not fix column positions.
     */
    static final String[] EXCEL_COLUMN_NAME_EN = {"ACTTYPE","PMNUM","DESCRIPTION",
            "ROUTE","LOCATION","ASSETNUM",
            "F_OWNERDEPT","F_COSTCENTER","F_COSTNUM",
            "F_TACASE","JPNUM","F_WORKTYPE",
            "WOSTATUS","F_CONFIRM","F_DEPT","F_PLANNER",
            "FREQUENCY","FREQUNIT","USETARGETDATE",
            "NEXTDATE","EXTDATE","ZZ_CLASS"};

    /**
     * Filled by SetReadExcelColNum: the key PM_SHEET maps to a table from header text, as written
     * in the sheet, to zero-based column index; it is rebuilt on each read.
     */
    HashMap<String, HashMap<String, Integer>> m_ColumnNmMap;

    HashMap<Integer, String> m_routestopIdxMap = new HashMap<>();
    ArrayList<HashMap<String, String>> m_routestopList;

    /**
     * System user info whose language code initialize sets to ZHT; isExist opens its sets with it.
     */
    UserInfo m_UI;
    MXServer m_Server;
    
    /**
     * Rows from the latest readExcel call with an empty and a non-empty ERROR entry; importdata
     * reports both, and refresh refuses to run while m_FailCount is above zero.
     */
    int m_SuccCount = 0;
    int m_FailCount = 0;
    
    /**
     * Set by importdata and cleared once refresh has pushed the preview rows, so refresh runs once
     * per import.
     */
    boolean m_IsExeuRealImp;

    protected void initialize() throws RemoteException, MXException {
    	super.initialize();
		m_Server = MXServer.getMXServer();
		m_UI = m_Server.getSystemUserInfo();
		m_UI.setLangCode("ZHT");
    }

    /**
     * Runs as a long operation: the call hands itself to runLongOp, and the pass in which the long
     * operation has completed reads the workbook, replaces the preview rows and posts the
     * import-status message with total, successful and failed row counts.
     */
    public int importdata() throws MXException, RemoteException {
        m_MyLogger.error("******** importdata init =>");
        m_IsExeuRealImp = true;
        MboSetRemote pmImpSet = app.getDataBean("dummyimport_PM_table").getMboSet();

        try {
            HashMap<String, HashMap<String, String>> ReadedData;
            // 上传文件操作如果是耗时操作。将耗时操作，如文件上传/导入 封装起来进行处理
            Boolean suceess = clientSession.runLongOp(this, "importdata");
            // The counters are zeroed only when runLongOp reports success, before readExcel counts
            // the rows again.
            if (suceess) {
                m_SuccCount = 0;
                m_FailCount = 0;
            }

            if (clientSession.hasLongOpCompleted()) {
                // 读取 Excel
            	ReadedData = readExcel();

                if (pmImpSet != null) {
                    // Earlier preview rows are deleted and saved away first so the new read does
                    // not mix with rows from a previous upload.
                    if (pmImpSet.isEmpty() == false) {
                    	pmImpSet.deleteAll();
                    	pmImpSet.save();
                    	m_MyLogger.error("******** CustPMImpSet delete all...");
                    	// 重新整理 dummyimport_PM_table 成 JSP 假表 
                        app.getDataBean("dummyimport_PM_table").refreshTable();
                        app.getDataBean("dummyimport_PM_table").fireStructureChangedEvent();
                    }   
                    // 資料存至假表
                    ((CustPMImpSet)pmImpSet).NewImportListByExcel(ReadedData);

                }

                Boolean containsWarnings = pmImpSet.hasWarnings();
                // The status message is added only when the set raised no warnings of its own;
                // ReadedData.size() counts every non-null sheet row from index 2 on.
                if (containsWarnings == false) {
                    Object[] param = {ReadedData.size(), m_SuccCount, m_FailCount };
                    clientSession.addWarning(new MXApplicationException("CustomMsg", "importstatus", param));
                }

                // 重新整理 dummyimport JSP 假表 
                app.getDataBean("dummyimport_PM_table").refreshTable();
                app.getDataBean("dummyimport_PM_table").fireStructureChangedEvent();
            }
        }  catch (RemoteException | MXException ex) {
            // On failure the preview rows are cleared, so a later refresh stops with norownoimp
            // instead of pushing a half-loaded set; the exception is rethrown afterwards.
            ex.printStackTrace();
            // 清空並重新整理 dummyimport JSP 假表 
            if (pmImpSet.isEmpty() == false) {
            	pmImpSet.deleteAll();
            	pmImpSet.save();
            	// 重新整理 dummyimport_PM_table 成 JSP 假表 
                app.getDataBean("dummyimport_PM_table").refreshTable();
                app.getDataBean("dummyimport_PM_table").fireStructureChangedEvent();
                m_MyLogger.error("******** 11111111 importdata throw out exception !!");
            }
            
            throw ex;
        }
        
        m_MyLogger.error("******** importdata init => OK!");
        return 1;
    }

    /**
     * Returns one map per non-null sheet row, keyed by the row's zero-based index as text ("2" for
     * the third sheet row); each inner map holds the uppercased cell text under its header name
     * plus an ERROR entry.
     */
    HashMap<String, HashMap<String, String>> readExcel() throws MXSystemException, MXException {
        DBShortcut dbs = null;
        try {
            m_MyLogger.error("******** readExcel init => ");
            // 取系統資料庫連線
            MXServer mxServer = MXServer.getMXServer();
            ConnectionKey conKey = mxServer.getSystemUserInfo().getConnectionKey();
            // One database connection made with the system connection key serves every existence
            // lookup of this read and is closed in the finally block.
            dbs = new DBShortcut();
            dbs.connect(conKey);

            // 獲取上傳的 Excel 檔案
            UploadFile file = (UploadFile) app.get("importfile");
            // 轉換成 byte 字串，透過 ByteArrayInputStream轉換成 InputStream
            byte[] fileBytes = file.getFileOutputStream().toByteArray();
            ByteArrayInputStream btIn = new ByteArrayInputStream(fileBytes);
            //  POI 讀取 excel xls
            POIFSFileSystem fs = new POIFSFileSystem(btIn);
            // Only the binary .xls format is read, since the bytes go through POIFSFileSystem into
            // an HSSFWorkbook.
            HSSFWorkbook wb = new HSSFWorkbook(fs);
            // The header map must be built before any row is read, because every cell lookup below
            // goes through m_ColumnNmMap.
            SetReadExcelColNum(wb);

            // excel 讀出來的資料
            HashMap<String, HashMap<String, String>> ExcelValue = new HashMap<>();

            /* ------------- 讀取 sheet "PM" 的資料 ------------- */
            int i;
            HSSFSheet pmSheet = wb.getSheet("PM");
            if (pmSheet == null) {
                Object[] params = { 0 };
                throw new MXApplicationException("CustomMsg", "nosheetdata", params);
            }
            // 從第三行開始逐行讀取資料 (一個 row 代表一筆資料)
            for (i = 2; i <= pmSheet.getLastRowNum(); i++) {
                // Reading starts at index 2, so the header row and the row after it are never
                // imported.
                HSSFRow row = pmSheet.getRow(i);
                if (row == null) continue; // 空白列略過

                // 每一筆 資料 key-value 型態存入 HashMap
                HashMap<String, String> cellValueMap = new HashMap<>();

                // 儲存 cell 內容
                HashMap<String, Integer> hashMap = m_ColumnNmMap.get("PM_SHEET");
                // Only headers found by SetReadExcelColNum are visited, so a column whose header
                // is missing is neither read nor validated; a missing FREQUENCY header, for
                // example, raises no empty-value error.
                for (String Key : hashMap.keySet()) {
                	// A missing cell counts as an empty string, so VaildCellData still applies its
                	// required-value rule to it.
                	String nowcellValue = "";
                    if (row.getCell(m_ColumnNmMap.get("PM_SHEET").get(Key)) != null) {
                    	nowcellValue = getCellValueAsString(row.getCell(m_ColumnNmMap.get("PM_SHEET").get(Key)));
                    	m_MyLogger.error("CustPMImpBean readExcel ColumnName( " + Key + " ) / ColumnValue( " + nowcellValue + " )");
                    	
                    }
                    cellValueMap = VaildCellData(Key, nowcellValue, cellValueMap, dbs);
                    
                    m_MyLogger.error("CustPMImpBean readExcel String.valueOf( i ) => " + String.valueOf( i ));
                    m_MyLogger.error("CustPMImpBean readExcel cellValueMap.get(\"ERROR\") => " + cellValueMap.get("ERROR"));
                }
                
                // ERROR is present whenever at least one column was visited; a row with no matched
                // header counts as neither success nor failure.
                if (cellValueMap.containsKey("ERROR")) {
                	if (!StringUtil.isEmpty(cellValueMap.get("ERROR"))) {
                		// The collected messages are numbered before storing, e.g. "A。B。" becomes
                		// "1.A。2.B。".
                		cellValueMap.put("ERROR", sequenceErrMsg(cellValueMap.get("ERROR")));
                		m_FailCount++;
                	} else {
                		m_SuccCount++;
                	}
                }

                ExcelValue.put(String.valueOf(i), cellValueMap);
                m_MyLogger.error("********  ExcelValue.put( String.valueOf( i ), cellValueMap ) => " + i + ", " + cellValueMap.toString());
                m_MyLogger.error("CustPMImpBean readExcel read line(" + i + ") done...");
            }
            btIn.close();
            
            return ExcelValue;
        } catch (Exception e) {
            // Every failure inside the try, including the nosheetdata application exception above,
            // leaves as an iface ioerror system exception wrapping the cause.
            throw new MXSystemException("iface", "ioerror", e);
        }finally {
            if (dbs != null) {
                dbs.close();
            }
            m_MyLogger.error("******** readExcel init => OK!");
        }
    }
    
    /**
     * Uppercases the value, stores it under columnName and adds any error for it to the row's
     * ERROR text, which is read first and written back last so messages from earlier columns are
     * kept.
     */
    HashMap<String, String> VaildCellData (String columnName, String columnValue, HashMap<String, String> cellValueMap, DBShortcut dbs) throws RemoteException, MXException {
    	m_MyLogger.error("******** VaildCellData init =>");
    	int colLength = 0;
    	columnValue = columnValue.toUpperCase();
    	String errorMsg = "";
    	if(cellValueMap.containsKey("ERROR")) {
    		errorMsg = cellValueMap.get("ERROR");
    	}
    	if ("PMNUM".equalsIgnoreCase(columnName)) {
    		colLength = 40;
    		if (isOverLength(columnValue, colLength)) {
    			// 錯誤訊息內容
    			errorMsg = writeErr (errorMsg, columnName + "長度超過" + colLength);
    			// 更新 HashMap 的值
    			cellValueMap.remove(columnName);
    			// An over-long value is still stored, cut to its first colLength-1 characters: a
    			// 45-character PMNUM keeps 39 characters and adds the error PMNUM長度超過40.
    			cellValueMap.put(columnName, columnValue.substring(0, colLength-1));
    			m_MyLogger.error("******** cellValueMap.put( columnName, columnValue.sub ) => " + columnName + ", " + columnValue.substring(0, colLength-1));
    		}  else {
    			cellValueMap.put(columnName, columnValue);
    			m_MyLogger.error("******** cellValueMap.put( columnName, columnValue ) => " + columnName + ", " + columnValue);
    		}
    		
    	} else if ("DESCRIPTION".equalsIgnoreCase(columnName)) {
    		colLength = 100;
    		if (isOverLength(columnValue, colLength)) {
    			// 錯誤訊息內容
    			errorMsg = writeErr (errorMsg, columnName + "長度超過" + colLength);
    			// 更新 HashMap 的值
    			cellValueMap.remove(columnName);
    			// Same rule with a limit of 100, so an over-long description keeps 99 characters.
    			cellValueMap.put(columnName, columnValue.substring(0, colLength-1));
    			m_MyLogger.error("******** cellValueMap.put( columnName, columnValue.sub ) => " + columnName + ", " + columnValue.substring(0, colLength-1));
    		} else {
    			cellValueMap.put(columnName, columnValue);
    			m_MyLogger.error("******** cellValueMap.put( columnName, columnValue ) => " + columnName + ", " + columnValue);
    		}
    	} else if ("ROUTE".equalsIgnoreCase(columnName)) {
    		if(!StringUtil.isEmpty(columnValue)) {
    			// Quotes are doubled so a value such as A'B stays inside the SQL string literal.
    			String szSQL = "Select route From routes Where route='" + columnValue.replace("'", "''") + "'";
    			// Lookups run only for non-empty values, and the value is stored whether or not it
    			// exists; checkIsExist also answers false when the query fails, which is reported
    			// here as not existing.
    			if ( !checkIsExist( dbs , szSQL ) ) {
    				// 錯誤訊息內容
        			errorMsg = writeErr (errorMsg, columnName + ":" + columnValue +"不存在");
    				cellValueMap.put(columnName, columnValue);
    				m_MyLogger.error("******** cellValueMap.put( columnName, columnValue ) => " + columnName + ", " + columnValue);
    			} else {
    				cellValueMap.put(columnName, columnValue);
    			}
    		} else {
    			cellValueMap.put(columnName, columnValue);
    			m_MyLogger.error("******** cellValueMap.put( columnName, columnValue ) => " + columnName + ", " + columnValue);
    		}
    		
    	} else if ("LOCATION".equalsIgnoreCase(columnName)) {
    		if(!StringUtil.isEmpty(columnValue)) {
    			// Same lookup rule against the locations table.
    			String szSQL = "Select location From locations Where location='" + columnValue.replace("'", "''") + "'";
    			if ( !checkIsExist( dbs , szSQL ) ) {
    				// 錯誤訊息內容
        			errorMsg = writeErr (errorMsg, columnName + ":" + columnValue +"不存在");
    				cellValueMap.put(columnName, columnValue);
    				m_MyLogger.error("******** cellValueMap.put( columnName, columnValue ) => " + columnName + ", " + columnValue);
    			} else {
    				cellValueMap.put(columnName, columnValue);
    			}
    		} else {
    			cellValueMap.put(columnName, columnValue);
    			m_MyLogger.error("******** cellValueMap.put( columnName, columnValue ) => " + columnName + ", " + columnValue);
    		}
    		
    	} else if ("ASSETNUM".equalsIgnoreCase(columnName)) {
    		if(!StringUtil.isEmpty(columnValue)) {
    			// Same lookup rule against the asset table.
    			String szSQL = "Select assetnum From asset Where assetnum='" + columnValue.replace("'", "''") + "'";
    			if ( !checkIsExist( dbs , szSQL ) ) {
    				// 錯誤訊息內容
        			errorMsg = writeErr (errorMsg, columnName + ":" + columnValue +"不存在");
    				cellValueMap.put(columnName, columnValue);
    				m_MyLogger.error("******** cellValueMap.put( columnName, columnValue ) => " + columnName + ", " + columnValue);
    			} else {
    				cellValueMap.put(columnName, columnValue);
    			}
    		} else {
    			cellValueMap.put(columnName, columnValue);
    			m_MyLogger.error("******** cellValueMap.put( columnName, columnValue ) => " + columnName + ", " + columnValue);
    		}
    		
    	} else if ("F_PLANNER".equalsIgnoreCase(columnName)) {
    		if(!StringUtil.isEmpty(columnValue)) {
    			// F_PLANNER must name an existing personid in the person table.
    			String szSQL = "Select personid From person Where personid='" + columnValue.replace("'", "''") + "'";
    			if ( !checkIsExist( dbs , szSQL ) ) {
    				// 錯誤訊息內容
        			errorMsg = writeErr (errorMsg, columnName + ":" + columnValue +"不存在");
    				cellValueMap.put(columnName, columnValue);
    				m_MyLogger.error("******** cellValueMap.put( columnName, columnValue ) => " + columnName + ", " + columnValue);
    			} else {
    				cellValueMap.put(columnName, columnValue);
    			}
    		} else {
    			cellValueMap.put(columnName, columnValue);
    			m_MyLogger.error("******** cellValueMap.put( columnName, columnValue ) => " + columnName + ", " + columnValue);
    		}
    		
    	} else if ("FREQUENCY".equalsIgnoreCase(columnName)) {
    		// FREQUENCY is the only column where an empty value is an error.
    		if (!StringUtil.isEmpty(columnValue)) {
    			cellValueMap.put(columnName, columnValue);
    			m_MyLogger.error("******** cellValueMap.put( columnName, columnValue ) => " + columnName + ", " + columnValue);
    		} else {
    			// 錯誤訊息內容
    			errorMsg = writeErr (errorMsg, columnName + ": 不可為空值");
    			// 更新 HashMap 的值
    			cellValueMap.put(columnName, columnValue);
    			m_MyLogger.error("******** cellValueMap.put( columnName, columnValue ) => " + columnName + ", " + columnValue);
    		}
    	} else {
			// Every other column, dates and codes included, is stored uppercased without checks.
			cellValueMap.put(columnName, columnValue);
			m_MyLogger.error("******** cellValueMap.put( columnName, columnValue ) => " + columnName + ", " + columnValue);
		}

    	
    	m_MyLogger.error("******** cellValueMap.put( \"ERROR\", " + errorMsg + " )");
		// ERROR is written even as an empty string, which readExcel relies on to count the row as
		// a success.
		cellValueMap.put("ERROR", errorMsg);

		m_MyLogger.error("******** VaildCellData init => OK!");
		return cellValueMap;
    }

    /**
     * Appends newErr with the 。 separator. Trace: "" with "X" gives "X。"; "A。" with "B" gives
     * "A。B。"; "A。" with "A" gives "A。". The text is appended whenever any stored piece differs
     * from it, so "A。B。" with "A" gives "A。B。A。".
     */
    String writeErr(String errorMsg, String newErr) {
    	m_MyLogger.error("******** writeErr ( " + errorMsg + ", " + newErr + " )");
    	if (newErr.equalsIgnoreCase("")) {
    		m_MyLogger.error("******** writeErr Return => " + errorMsg);
    		return errorMsg;
    	}
    	
    	if (errorMsg.equalsIgnoreCase("")) {
    		m_MyLogger.error("******** writeErr Return => " + newErr + "。");
    		return errorMsg + newErr + "。";
    	}

		String[] errorMsgArray = errorMsg.split("。");
		String[] newErrArray = newErr.split("。");
		
		String szReuslt = "";
		for(int i=0; i<errorMsgArray.length; i++) {
			// split yields an empty array when newErr holds only 。 characters, which the else
			// branch covers.
			if (newErrArray.length > 0) {
				for(int j=0; j<newErrArray.length; j++) {
					if (!newErrArray[j].equalsIgnoreCase(errorMsgArray[i])) {
						szReuslt = errorMsg + newErr + "。";
					}
				}
			} else {
				if (!newErr.equalsIgnoreCase(errorMsg)) {
					szReuslt = errorMsg + newErr + "。";
				}
			}
		}
		
		// Reached when every stored piece equals the new text; the result then holds that text
		// once.
		if (szReuslt.equalsIgnoreCase("")) {
			m_MyLogger.error("******** writeErr Return => " + newErr + "。");
			return newErr + "。";
		}
		m_MyLogger.error("******** writeErr Return => " + szReuslt);
		return szReuslt;
    }
    
    /**
     * Numbers each 。-terminated message: "A。B。" becomes "1.A。2.B。"; an empty string is returned
     * unchanged.
     */
    String sequenceErrMsg(String errorMsg) {
    	if (errorMsg.equalsIgnoreCase("")) {
    		return errorMsg;
    	}

    	String szResult = "";
		String[] errorMsgArray = errorMsg.split("。");
		for(int i=0; i<errorMsgArray.length; i++) {
			int num = i + 1;
			szResult = szResult + num + "." + errorMsgArray[i] + "。";
		}
		return szResult;
    }

    boolean isOverLength(String columnValue, int colLength) {
        // True only when the length is strictly greater than the limit, so exactly 40 characters
        // passes for PMNUM.
        if (columnValue.length() > colLength) {
            return true;
        }
        return false;
    }

    /**
     * Opens a set of the given object with m_UI, applies sqlWhere, and answers true when the
     * reloaded set has at least one row; a null set counts as absent.
     */
    boolean isExist(String objectname, String sqlWhere) throws RemoteException, MXException {
        MboSetRemote mboSet = m_Server.getMboSet(objectname, m_UI);

        if (mboSet != null) {
            mboSet.setWhere(sqlWhere);
            mboSet.reset();

            if (mboSet.isEmpty() == false) {
                return true;
            }
        }

        return false;
    }

    /**
     * Maps each expected header to the index of the first header-row cell whose text matches it
     * ignoring case; names found nowhere are left out of the map.
     */
    void SetReadExcelColNum(HSSFWorkbook wb) {
    	m_MyLogger.error("******** SetReadExcelColNum init => ");

        m_ColumnNmMap = new HashMap<>();

        m_MyLogger.error("******** SetReadExcelColNum set up colmun head map of PM => ");
        HSSFSheet pmSheet = wb.getSheet("PM");
        HSSFRow row = pmSheet.getRow(0);
        HashMap<String, Integer> tempVal_route = new HashMap<>();
        for (int j = 0; j < EXCEL_COLUMN_NAME_EN.length; j++) {
            // The scan stops at getPhysicalNumberOfCells, the count of cells present in the header
            // row.
            for (int i = 0; i < row.getPhysicalNumberOfCells(); i++) {
                if (row.getCell(i).toString().equalsIgnoreCase(EXCEL_COLUMN_NAME_EN[j])) {
                    // The key is the sheet's own header text, not the constant, so its case
                    // follows the sheet.
                    tempVal_route.put(row.getCell(i).toString(), i);
                    m_MyLogger.error("******** tempVal_route.put( " + row.getCell(i).toString() + ", " + i + " )");
                    break;
                }
            }
        }
        m_ColumnNmMap.put("PM_SHEET", tempVal_route);
        m_MyLogger.error("******** SetReadExcelColNum set up colmun head map of PM => Done!");

        m_MyLogger.error("******** SetReadExcelColNum init => OK!");

    }
    
    public void doRefresh() throws MXException {
    	m_MyLogger.error("******** doRefresh() init =>");
    	
    	// Fires structure-change events on this bean, resets the application bean looked up with
    	// an empty id, reloads this table and queues a page refresh.
    	fireStructureChangedEvent(this);
		fireStructureChangedEvent();

		app.getDataBean("").reset();
		refreshTable();
		sessionContext.queueRefreshEvent();
    	
    	m_MyLogger.error("******** doRefresh() init => OK!");
    }

    /**
     * Writes the preview rows into PM records through addUpdToPM and reports total, successful and
     * failed counts, where failed is the error count addUpdToPM returns; with 10 rows and 2 errors
     * the message gets 10, 8 and 2.
     */
    public int refresh() throws MXException, RemoteException {
    	m_MyLogger.error("***************** refresh() init => ");
        MboSetRemote pmImpSet = app.getDataBean("dummyimport_PM_table").getMboSet();
        m_MyLogger.error("***************** pmImpSet.count() => " + pmImpSet.count());
        // Any failed row from the last readExcel blocks the whole push, and this is checked before
        // the run flag.
        if (m_FailCount > 0) {
            throw new MXApplicationException("CustomMsg", "uploaddataerr");
        }

        if (m_IsExeuRealImp) {
            if (pmImpSet.isEmpty() == false) {
                // 新增/更新 PM
                int errorCnt = ((CustPMImpSet)pmImpSet).addUpdToPM();
                m_MyLogger.error("***************** addUpdToRoute() errorCnt => " + errorCnt); 
                Boolean containsWarnings = pmImpSet.hasWarnings();
                m_MyLogger.error("***************** AFTER containsWarnings=====>" + containsWarnings);
                if (containsWarnings == false) {
                    Object[] param = {pmImpSet.count(), pmImpSet.count() - errorCnt, errorCnt };
                    clientSession.addWarning(new MXApplicationException("CustomMsg", "importstatus", param));
                }
                
                // 重新整理 dummyimport_PM_table 成 JSP 假表 
                app.getDataBean("dummyimport_PM_table").refreshTable();
                app.getDataBean("dummyimport_PM_table").fireStructureChangedEvent();
                
                // Clearing the flag makes a second call throw alreadyexecuteimp until importdata
                // runs again.
                m_IsExeuRealImp = false;
                refreshTable();
            } else {
                // raise error 匯入資料為空
                throw new MXApplicationException("CustomMsg", "norownoimp");
            }
        } else {
            // 功能已執行成功，禁止重複執行，若要執行請從匯入點
            throw new MXApplicationException("CustomMsg", "alreadyexecuteimp");
        }
        m_MyLogger.error("******** refresh init => OK!");
        return 1;
    }
    
    /**
     * Converts a cell to text: date-formatted numbers as yyyy/MM/dd, other numbers cut to their
     * whole part (3.7 becomes "3"), booleans as "true"/"false", blanks as "", other cells
     * (formulas, errors) as the text they show.
     */
    public static String getCellValueAsString(Cell cell) {
        System.out.println("### cell value = " + cell.toString());

        String strCellValue = null;
        if(cell != null){
            switch (cell.getCellType()) {
                //数值型
                case Cell.CELL_TYPE_NUMERIC:
                    if(DateUtil.isCellDateFormatted(cell)){
                        //如果是date类型则 ，获取该cell的date值
                    	SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy/MM/dd");
                    	strCellValue = dateFormat.format(cell.getDateCellValue());
                    }else{ // 纯数字
                    	Double value = cell.getNumericCellValue();
                    	// longValue drops the fraction toward zero, so -3.7 gives "-3" and 12.0
                    	// gives "12".
                    	Long longValue = value.longValue();
                    	strCellValue = longValue.toString();

                    }
                    break;
                //字符串
                case Cell.CELL_TYPE_STRING:
                    strCellValue = cell.toString();
                    break;
                //布尔
                case Cell.CELL_TYPE_BOOLEAN:
                    strCellValue = String.valueOf(cell.getBooleanCellValue());
                    break;
                //空
                case Cell.CELL_TYPE_BLANK:
                	strCellValue = "";
                    break;
                default:
                	// Formula cells go through a formula evaluator, so the computed result is
                	// returned, e.g. =1+2 yields "3".
                	strCellValue = new DataFormatter().formatCellValue(cell, cell.getSheet().getWorkbook().getCreationHelper().createFormulaEvaluator());
                    break;
            }
        }

        return strCellValue;
    }
    
    /**
     * Runs szSQL on the caller's connection and answers true if it returns a row; the result set
     * is closed and the connection committed after each query. Any exception is printed, the
     * connection rolled back and false returned, so a failed query reads as absent.
     */
    boolean checkIsExist(DBShortcut dbs, String szSQL) {
        boolean isExist = false;

        try {
        	m_MyLogger.error("********** checkIsExist szSQL =>" + szSQL);
        	
        	ResultSet rs = dbs.executeQuery(szSQL);

            if (rs.next()) {
                isExist = true;
            }

            // clean up
            rs.close();
            dbs.commit();

            return isExist;
        }catch (Exception ex) {
            ex.printStackTrace();
            try {
                dbs.rollBack();
            }catch (Exception e) {
                ex.printStackTrace();
            }
        }
        return false;
    }
    
    
}
