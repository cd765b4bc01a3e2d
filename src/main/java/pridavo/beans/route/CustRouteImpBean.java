/*
 * Imports route definitions from an uploaded .xls workbook into a staging set, then pushes them on
 * to live routes in a second step. importdata runs as a long operation. Inside it, readExcel loads
 * the ROUTE_STOP rows into m_routestopList first, then checks each ROUTE row together with the
 * stops that share its route name, building one "；"-joined ERROR string per row and updating the
 * success and failure counters. The rows are then handed to CustRouteImpSet. A later refresh call
 * uses m_IsExeuRealImp to allow exactly one addUpdToRoute per importdata.
 */
package pridavo.beans.route;

import cpc.app.util.StringUtil;
import cpc.app.virtual.CustRouteImpSet;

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
import org.apache.poi.ss.usermodel.DateUtil;

import psdi.mbo.DBShortcut;
import psdi.mbo.MboSetRemote;
import psdi.security.ConnectionKey;
import psdi.security.UserInfo;
import psdi.server.MXServer;
import psdi.util.MXApplicationException;
import psdi.util.MXException;
import psdi.util.MXSystemException;
import psdi.webclient.system.beans.DataBean;
import psdi.webclient.system.controller.UploadFile;

public class CustRouteImpBean extends DataBean{
	/**
	 * Names looked for in row 0 of the ROUTE sheet. Only headers matching one of these, ignoring
	 * case, get an index, so only those columns are read from route rows.
	 */
	static final String EXCEL_ROUTE_COLUMN_NAME_EN[] = {"ACTTYPE", "ROUTE", "DESCRIPTION", "F_TACASE", "ROUTESTOPSBECOME"};
	/**
	 * Names looked for in row 0 of ROUTE_STOP. Stop rows themselves are read through
	 * m_routestopIdxMap, which takes every header column.
	 */
	static final String EXCEL_ROUTE_STOP_COLUMN_NAME_EN[] = {"ROUTE", "STOPSEQUENCE", "LOCATION", "DESCRIPTION", "ZZ_NOTE", "ZZ_SPEC", "ZZ_SCAFFOLD", "ZZ_KWARM", "ZZ_ANNEAL", "ZZ_PAINT"};
	//Instance variable
	//<"ROUTE_SHEET", <fieldNm, fieldIdx>> or <"ROUTE_STOP_SHEET", <fieldNm, fieldIdx>>
	HashMap<String, HashMap<String, Integer>> m_ColumnNmMap;
	
	/**
	 * Maps a column index to the header text in ROUTE_STOP row 0. It is rebuilt on each read.
	 */
	HashMap<Integer, String> m_routestopIdxMap = new HashMap<Integer, String>();
	/**
	 * Holds one map per kept ROUTE_STOP data row, keyed by the exact header text. VaildCellData
	 * scans the whole list to find a route's stops.
	 */
	ArrayList<HashMap<String, String>> m_routestopList;
	
	/**
	 * The system user's info with its language set to ZHT; isExist builds its sets with it.
	 */
	UserInfo m_UI;
	MXServer m_Server;
	
	//Process
	int m_SuccCount = 0;
	/**
	 * Rows with a non-empty ERROR count as failures and the rest as successes. A row counts only
	 * if it has an ERROR key, which VaildCellData always writes.
	 */
	int m_FailCount = 0;
	/**
	 * Set by importdata and cleared by a successful refresh, so each staged upload can be pushed
	 * to the live routes only once.
	 */
	boolean m_IsExeuRealImp;
	
    /**
     * Captures the server and the system user before any import runs. isExist depends on both.
     */
    protected void initialize() throws RemoteException, MXException{
        //Init
        super.initialize();

        m_Server = MXServer.getMXServer();
        m_UI = m_Server.getSystemUserInfo();
        m_UI.setLangCode("ZHT");
    }
    
	/**
	 * Passes its own name to runLongOp, so this same method is what runs as the long operation.
	 * Counters reset in the branch where runLongOp returns true. Reading and staging happen only
	 * once hasLongOpCompleted is true. Returns 1 on success.
	 */
	public int importdata() throws MXException, RemoteException{
		m_IsExeuRealImp = true;
		// The staging set comes from the Route table bean. The stop table bean is only notified of
		// structure changes.
		MboSetRemote routeImpSet = this.app.getDataBean("dummyimport_Route_table").getMboSet();
		
		try {
			//run the import as a long operation
			if(clientSession.runLongOp(this, "importdata")){
				m_SuccCount = 0;
				m_FailCount = 0;
			}
			if(clientSession.hasLongOpCompleted()){
				//Read excel
				HashMap<String, HashMap<String, String>> ReadedData = readExcel();
				if(routeImpSet != null){
					// Earlier staged rows are deleted and saved away first, so the set holds only
					// this upload.
					if(!routeImpSet.isEmpty()){
						routeImpSet.deleteAll();
						routeImpSet.save();
						this.app.getDataBean("dummyimport_Route_table").refreshTable();
						this.app.getDataBean("dummyimport_Route_Stop_table").fireStructureChangedEvent();
					}
					((CustRouteImpSet) routeImpSet).NewImportListByExcel(ReadedData, m_routestopList);
					routeImpSet.setOrderBy("ROUTE");
					routeImpSet.save();
				}
				//check if error ocurs
				boolean containsWarnings = routeImpSet.hasWarnings();
	            if(!containsWarnings){
	            	// The total is every route row index read, blank rows included. For a sheet
	            	// whose last row index is 11, the total is 10.
	            	Object param[] = { ReadedData.size(), m_SuccCount, m_FailCount};
	                clientSession.addWarning(new MXApplicationException("CustomMsg", "importstatus", param));
	            }
	            this.app.getDataBean("dummyimport_Route_table").refreshTable();
	            this.app.getDataBean("dummyimport_Route_Stop_table").fireStructureChangedEvent();
			}
	        return 1;
		} catch (RemoteException | MXException ex) {
            ex.printStackTrace();
            
            //delete importset if error ocurs
            if(!routeImpSet.isEmpty()){
            	routeImpSet.deleteAll();
					routeImpSet.save();
					this.app.getDataBean("dummyimport_Route_table").refreshTable();
					this.app.getDataBean("dummyimport_Route_Stop_table").fireStructureChangedEvent();
            }
            throw ex;
        }
		
	}


	/***********************************
	 * HashMap<excelRow, HashMap<excelColName, Value>>
	 ***********************************/
	HashMap<String, HashMap<String, String>> readExcel() throws MXSystemException, MXException {
		// Declared outside the try so the finally block can close it on every path.
		DBShortcut dbs = null;
		try{
			//excel DBConn
			MXServer mxServer = MXServer.getMXServer();
			// This connection, under the system user's key, is the one checkIsExist queries
			// through.
			ConnectionKey conKey = mxServer.getSystemUserInfo().getConnectionKey();
			dbs = new DBShortcut();
			dbs.connect(conKey);
			
			// The upload is parsed with HSSF, so only the binary .xls workbook format is read.
			UploadFile file = (UploadFile) this.app.get("importfile");
	        byte[] fileBytes = file.getFileOutputStream().toByteArray();
	        ByteArrayInputStream btIn = new ByteArrayInputStream(fileBytes);
	        POIFSFileSystem fs = new POIFSFileSystem(btIn);
	        HSSFWorkbook wb = new HSSFWorkbook(fs);
	        
	        //set Excel column number<String: SheetName, <String: ColName, Integer: ColIdx>>
	        SetReadExcelColNum(wb);
	        
	        //HashMap<Row, <Key:ColName, Value: Data>>
	        HashMap<String, HashMap<String, String>> ExcelValue = new HashMap<String, HashMap<String, String>>();
	        HSSFSheet routeSheet = wb.getSheet("ROUTE");
	        HSSFSheet routestopSheet = wb.getSheet("ROUTE_STOP");
	        // A missing sheet raises a CustomMsg error. The catch below wraps it, so callers see
	        // iface/ioerror carrying it as the cause.
	        if(routeSheet == null){
	        	Object[] params = {0};
				throw new MXApplicationException("CustomMsg", "noroutedata", params);
	        }
	        if(routestopSheet == null){
	        	Object[] params = {0};
				throw new MXApplicationException("CustomMsg", "noroutestopdata", params);
	        }

	        //讀取表格資料
	        setReadExcelRouteStopData(routestopSheet);
	        // Data rows start at index 2; rows 0 and 1 are headers. The loop runs to the last row
	        // index, so gaps in the sheet do not cut off the last rows.
	        for(int i = 2; i <= routeSheet.getLastRowNum(); i++){
	        	// A blank row gives null here. Every column then becomes "" and the row is still
	        	// checked and stored.
	        	HSSFRow row = routeSheet.getRow(i);
	        	HashMap<String, String> cellValueMap = new HashMap<String, String>();
		        for(String Key : m_ColumnNmMap.get("ROUTE_SHEET").keySet()){
		        	String nowcellValue = "";
		        	Integer intObj = m_ColumnNmMap.get("ROUTE_SHEET").get(Key);
		        	//空字串的話傳空字串, 如果有值的話要用getCellValueAsString做轉換, 否則可能出現BigDecimal/String錯誤
		        	if(row != null && row.getCell(intObj) != null){
		        		nowcellValue = getCellValueAsString(row.getCell(intObj));
		        	}
					// The same map is passed back each time, so ERROR builds up across the row's
					// columns.
					cellValueMap = VaildCellData(Key, nowcellValue, cellValueMap, dbs);
		        }
		        if(cellValueMap.containsKey("ERROR")){
		        	if(!StringUtil.isEmpty(cellValueMap.get("ERROR"))){
		        		// Numbers the messages. For example, "A；B；" becomes "1.A；2.B；".
		        		cellValueMap.put("ERROR", sequenceErrMsg(cellValueMap.get("ERROR")));
		        		m_FailCount ++;
		        	}else{
		        		m_SuccCount ++;
		        	}
		        }
		        // Keyed by the zero-based row index as text, so the first data row is "2".
		        ExcelValue.put(String.valueOf(i), cellValueMap);
	        }
	        btIn.close();
	        return ExcelValue;
		}catch (Exception e){
			e.printStackTrace();
			throw new MXSystemException("iface", "ioerror", e);
		}finally{
			if(dbs != null)
				dbs.close();
		}
	}
	
	//讀取ROUTESTOP表格資料
	void setReadExcelRouteStopData(HSSFSheet routestopSheet){
        // Both the index map and the stop list are replaced on every read, so stops from an
        // earlier upload are dropped.
        m_routestopIdxMap = new HashMap<Integer, String>();
        m_routestopList = new ArrayList<HashMap<String, String>>();
		HSSFRow row = routestopSheet.getRow(0);
        String tmpStr = "";
        String tmpRouteName = "";
        // Only columns 0 up to this count minus one are read, in both the header and the data
        // rows.
        int totalClnCnt = row.getPhysicalNumberOfCells();
        
        //第一行設定欄位Idx(excel欄位順序)
        for (int i = 0; i < totalClnCnt; i++)
        {
        	tmpStr = getCellValueAsString(row.getCell(i));
        	m_routestopIdxMap.put(i, tmpStr);
        }
        
        //直接從第3行開始讀(i = 2)
        for (int i = 2; i <= routestopSheet.getLastRowNum(); i++)
        {
          row = routestopSheet.getRow(i);
          //略過空白列
          if(row == null){
        	  continue;
          }
          HashMap<String, String> routestopMap = new HashMap<String, String>();
          // Column 0 is taken as the route name whatever its header says. Rows where it is empty
          // are not kept.
          tmpRouteName = getCellValueAsString(row.getCell(0));
          if(!StringUtil.isEmpty(tmpRouteName) && !tmpRouteName.equalsIgnoreCase("")){
        	  for (int j = 0; j < totalClnCnt; j++)
              {
            	tmpStr = getCellValueAsString(row.getCell(j));
              	// Formula, error and missing cells give null, which is stored as "".
              	if(tmpStr == null){
              		tmpStr = "";
              	}
              	//防止欄位名稱有空字串的bug
              	if(!StringUtil.isEmpty(m_routestopIdxMap.get(j)))
              		routestopMap.put(m_routestopIdxMap.get(j), tmpStr);
              }
              m_routestopList.add(routestopMap);
          }
        }
	}

	/*
	 * 處理ROUTE表格值的正確性
	 */
	HashMap<String, String> VaildCellData(String columnName, String columnValue, HashMap<String, String> cellValueMap, DBShortcut dbs)
			throws RemoteException, MXException {
		int colLength = 0;
		// Upper-casing happens before the length check, so the check and the stored value both see
		// the upper-case text.
		columnValue = columnValue.toUpperCase(); //系統內都存大寫
		String errorMsg = "";
		boolean isRouteNameValid = true;
		//要先取出錯誤訊息
		if(cellValueMap.containsKey("ERROR")){
			errorMsg = cellValueMap.get("ERROR");
		}
        if ("ROUTE".equalsIgnoreCase(columnName)){     
        	colLength = 20;
        	if(isOverLength(columnValue, colLength)){
        		errorMsg = writeErr(errorMsg, columnName+"字元長度超過"+colLength);
        		cellValueMap.remove(columnName);
				cellValueMap.put(columnName, columnValue.substring(0, colLength-1));
				isRouteNameValid = false;
			}else{
				cellValueMap.put(columnName, columnValue);
			}
        	//ROUTE名稱有誤, 不檢驗內容, 會找不到對應的ROUTESTOP等錯誤訊息
        	if(isRouteNameValid){
		        //依column name定義出對應驗證的規則(長度等等), 格式是否正確, 如果錯誤塞訊息進去然後通通存到cellValueMap
	        	for (int i = 0; i < m_routestopList.size(); i++){
	        		// The stop map is read under the exact keys "ROUTE", "LOCATION" and
	        		// "ASSETNUM". The header text must match these spellings for a stop to be
	        		// found and checked.
	        		if(m_routestopList.get(i).get("ROUTE").equalsIgnoreCase(columnValue)){
	              	  HashMap<String, String> routestopMap = m_routestopList.get(i);
	                      	//一個個欄位檢視
	              		for(String Key : routestopMap.keySet()){
	              			// Stop values are written into this row's map under the stop's column
	              			// names. When several stops match, the values written last stay.
	              			cellValueMap = VaildRouteStopCellData(Key, routestopMap.get(Key), cellValueMap, dbs);
	              		}
	      	        	// Each matched stop needs LOCATION or ASSETNUM; a column missing from the
	      	        	// ROUTE_STOP header counts as empty.
	      	        	if(StringUtil.isEmpty(routestopMap.get("LOCATION")) && StringUtil.isEmpty(routestopMap.get("ASSETNUM"))){
	      	        		errorMsg = writeErr(errorMsg, "LOCATION / ASSETNUM 不可空白");
	      	        	}
	              		if(cellValueMap.get("ERROR") != ""){
	              			errorMsg = writeErr(errorMsg, cellValueMap.get("ERROR"));
	              		}
	        		}
					// Runs for every stop scanned, matched or not. writeErr skips parts already
					// present, so merging the same ERROR again adds nothing.
					errorMsg = writeErr(errorMsg, cellValueMap.get("ERROR"));
        		}
        	}
        }else if("DESCRIPTION".equalsIgnoreCase(columnName)){
        	colLength = 100;
        	if(isOverLength(columnValue, colLength)){
        		errorMsg = writeErr(errorMsg, columnName+"字元長度超過"+colLength);
        		cellValueMap.remove(columnName);
				cellValueMap.put(columnName, columnValue.substring(0, colLength-1));
			}else{
				cellValueMap.put(columnName, columnValue);
			}
        }else{
			cellValueMap.put(columnName, columnValue);
        }
        cellValueMap.put("ERROR", errorMsg);
        return cellValueMap;
	}
	
	/*
	 * 處理ROUTESTOP表格值的正確性
	 */
	HashMap<String, String> VaildRouteStopCellData(String columnName, String columnValue, HashMap<String, String> cellValueMap, DBShortcut dbs)
			throws RemoteException, MXException {
		int colLength = 0;
		columnValue = columnValue.toUpperCase(); //系統內都存大寫
		String errorMsg = "";
		//要先取出錯誤訊息
		if(cellValueMap.containsKey("ERROR")){
			errorMsg = cellValueMap.get("ERROR");
		}
        if ("DESCRIPTION".equalsIgnoreCase(columnName)){
        	colLength = 350;
        	if(isOverLength(columnValue, colLength)){
    			errorMsg = writeErr(errorMsg, columnName+"字元長度超過"+colLength);
        		cellValueMap.remove(columnName);
				cellValueMap.put(columnName, columnValue.substring(0, colLength-1));
        	}
        }else if("ASSETDESCRIPTION".equalsIgnoreCase(columnName)){
        	colLength = 100;
        	if(isOverLength(columnValue, colLength)){
    			errorMsg = writeErr(errorMsg, columnName+"字元長度超過"+colLength);
        		cellValueMap.remove(columnName);
				cellValueMap.put(columnName, columnValue.substring(0, colLength-1));
        	}else{
				cellValueMap.put(columnName, columnValue);
        	}
        }else if("LOCATION".equalsIgnoreCase(columnName)){
    		if(!StringUtil.isEmpty(columnValue)){
    			// Single quotes are doubled before the value is placed in the literal. The
    			// bracketed column name is SQL Server identifier quoting.
    			String szSQL = "Select location From locations Where [location] = '" + columnValue.replace("'", "''") + "'";
    			//check if this location exists
    			if(checkIsExist(dbs, szSQL) == false){
    				errorMsg = writeErr(errorMsg, columnName + ":" + columnValue + "不存在");
    				cellValueMap.put(columnName, columnValue);
    			}
    		}else{
    			cellValueMap.put(columnName, columnValue);
    		}
        }else if("ASSETNUM".equalsIgnoreCase(columnName)){
    		if(!StringUtil.isEmpty(columnValue)){
    			String szSQL = "Select assetnum From asset Where [assetnum] = '" + columnValue.replace("'", "''") + "'";
    			//check if this asset exists
    			if(checkIsExist(dbs, szSQL) == false){
    				errorMsg = writeErr(errorMsg, columnName + ":" + columnValue + "不存在");
    				cellValueMap.put(columnName, columnValue);
    			}
    		}else{
    			cellValueMap.put(columnName, columnValue);
    		}
        }else{
			cellValueMap.put(columnName, columnValue);
        }
        cellValueMap.put("ERROR", errorMsg);
        return cellValueMap;
	}
	
	/**
	 * Messages are joined by the full-width "；". Given "A；" and "B", this returns "A；B；". Only the
	 * parts of the new text that are not there yet are appended.
	 */
	String writeErr(String errorMsg, String newErr){
		// A null or empty addition leaves the message as it is.
		if(newErr == null || newErr.equalsIgnoreCase(""))		return errorMsg;
		if(errorMsg.equalsIgnoreCase(""))	return errorMsg + newErr + "；";
		// Parts are compared ignoring case. For example, "A；" plus "a；C" gives "A；C；".
		String[] errorMsgArray = errorMsg.split("；");
		String[] newErrArray = newErr.split("；");
		String szReuslt = errorMsg;
		for (int j = 0; j < newErrArray.length; j++)
		{
			boolean isExist = false;
			for (int i = 0; i < errorMsgArray.length; i++)
			{
				if (newErrArray[j].equalsIgnoreCase(errorMsgArray[i])) isExist = true;
			}
			if (!isExist && !newErrArray[j].equalsIgnoreCase("")) {
				szReuslt = szReuslt + newErrArray[j] + "；";
			}
		}
		return szReuslt;
	}
	
	//錯誤訊息加上序號
	String sequenceErrMsg(String errorMsg){
		// split drops trailing empty parts, so the final "；" does not produce an extra numbered
		// entry.
		if(errorMsg.equalsIgnoreCase(""))		return errorMsg;
		String szResult = "";
		String[] errorMsgArray = errorMsg.split("；");
        for (int i = 0; i < errorMsgArray.length; i++)
        {
        	szResult = szResult + (i + 1) + "." + errorMsgArray[i] + "；";
        }
        return szResult;
	}
	
	//判斷是否該欄位超過限制長度
	boolean isOverLength(String columnValue, int colLength){
		// The limit itself is allowed: 20 characters pass a limit of 20, and 21 fail.
		if(columnValue.length() > colLength){
			return true;
		}else{
			return false;
		}
	}
	
	//判斷是否存在
	boolean isExist(String objectname, String sqlWhere) throws RemoteException, MXException{
		// Builds a set of the named object as the system user, applies the where clause and
		// reloads it with reset. Returns true if any record matches; a null set gives false.
		MboSetRemote mboSet = m_Server.getMboSet(objectname, m_UI);
		if (mboSet != null){
			mboSet.setWhere(sqlWhere);
			mboSet.reset();
			if (!mboSet.isEmpty()){
				return true;
			}
		}
		return false;
	}
	
	/**
	 * For each expected name, takes the first header cell in row 0 that matches it, ignoring case.
	 * The key stored is the sheet's own spelling. Expected names missing from the header get no
	 * entry and are never read.
	 */
	void SetReadExcelColNum(HSSFWorkbook wb){
		m_ColumnNmMap = new HashMap<String, HashMap<String, Integer>>();
		HSSFSheet routeSheet = wb.getSheet("ROUTE");
		HSSFRow row = routeSheet.getRow(0);
    	HashMap<String, Integer> tempVal_route = new HashMap<String, Integer>();
    	//依EXCEL file 第一列的欄位存放順序決定欄位idx
        for(int j = 0; j < EXCEL_ROUTE_COLUMN_NAME_EN.length; j++){
	    	for (int i = 0; i < row.getPhysicalNumberOfCells(); i++)
	        {
        		//set編輯檔中欄位idx
        		if(row.getCell(i).toString().equalsIgnoreCase(EXCEL_ROUTE_COLUMN_NAME_EN[j])){
        			tempVal_route.put(row.getCell(i).toString(), i);
        			break;
        		}
        	}
    	}
    	m_ColumnNmMap.put("ROUTE_SHEET", tempVal_route);
    	
		routeSheet = wb.getSheet("ROUTE_STOP");
		row = routeSheet.getRow(0);
    	HashMap<String, Integer> tempVal_routestop = new HashMap<String, Integer>();
    	//依EXCEL file 第一列的欄位存放順序決定欄位idx
        for(int j = 0; j < EXCEL_ROUTE_STOP_COLUMN_NAME_EN.length; j++){
	    	for (int i = 0; i < row.getPhysicalNumberOfCells(); i++)
	        {
        		//set編輯檔中欄位idx
        		if(row.getCell(i).toString().equalsIgnoreCase(EXCEL_ROUTE_STOP_COLUMN_NAME_EN[j])){
        			tempVal_routestop.put(row.getCell(i).toString(), i);
        			break;
        		}
        	}
    	}
    	m_ColumnNmMap.put("ROUTE_STOP_SHEET", tempVal_routestop);
	}
	
    /**
     * Fires structure-change events, resets beans, refreshes this table and queues a session
     * refresh.
     */
    public void doRefresh()
        throws MXException{
        fireStructureChangedEvent(this);
        fireStructureChangedEvent();
        this.app.getDataBean("").reset();
        this.app.getDataBean("").reset();
        refreshTable();
        this.sessionContext.queueRefreshEvent();
    }
	
	/**
	 * The second step after importdata. With nothing staged it raises norownoimp, and without the
	 * flag it raises alreadyexecuteimp. The status message gives total, success and failure. For
	 * example, 10 staged rows with 3 errors report 10, 7 and 3.
	 */
	public int refresh() throws MXException, RemoteException{
		MboSetRemote routeImpSet = this.app.getDataBean("dummyimport_Route_table").getMboSet();
		if(m_IsExeuRealImp){
			//insert to 正式的table
	        if(!routeImpSet.isEmpty()){
	        	int errorCnt = ((CustRouteImpSet) routeImpSet).addUpdToRoute();
				//check if error ocurs
				boolean containsWarnings = routeImpSet.hasWarnings();
	            if(!containsWarnings){
	            	Object param[] = { routeImpSet.count(), routeImpSet.count() - errorCnt, errorCnt};
	                clientSession.addWarning(new MXApplicationException("CustomMsg", "importstatus", param));
	            }
	            this.app.getDataBean("dummyimport_Route_table").refreshTable();
	            this.app.getDataBean("dummyimport_Route_Stop_table").fireStructureChangedEvent();
	            // Cleared only after a successful push, so a repeat call raises alreadyexecuteimp.
	            m_IsExeuRealImp = false;
				this.refreshTable();
	            return 1;
	        }else{
	        	throw new MXApplicationException("CustomMsg", "norownoimp");
	        }	
		}else{
			throw new MXApplicationException("CustomMsg", "alreadyexecuteimp");
		}
    }
	
	/**
	 * @param cell 要读取的excel单元格
	 * @return String类型的数值
	 */
	public static String getCellValueAsString(Cell cell) {
		String strCellValue = null;
		if (cell != null) {
			switch (cell.getCellType()) {
			case Cell.CELL_TYPE_STRING:
				strCellValue = cell.toString();
				break;// 字符串
			case Cell.CELL_TYPE_NUMERIC:
				// 数字或日期，日期也是当成数字处理
				if (DateUtil.isCellDateFormatted(cell)) {
					SimpleDateFormat dateFormat = new SimpleDateFormat("dd/MM/yyyy");
					strCellValue = dateFormat.format(cell.getDateCellValue());
					break;
				} else {
					Double value = cell.getNumericCellValue();
					Long longValue = value.longValue();
					strCellValue = longValue.toString();
					break;
				}
				
			case Cell.CELL_TYPE_BOOLEAN:
				strCellValue = Boolean.toString(cell.getBooleanCellValue());
				break;
			case Cell.CELL_TYPE_BLANK:
				strCellValue = "";
				break;
			default:
				break;
			}
		}
		return strCellValue;
	}

	/**
	 * Returns true when the query yields at least one row, committing afterwards. On any exception
	 * it rolls back and returns false, so a failing query reads as "not found".
	 */
	boolean checkIsExist(DBShortcut dbs, String szSQL) {
		boolean isExist = false;
		try {
			ResultSet rs = dbs.executeQuery(szSQL);
			if (rs.next()) {
				isExist = true;
			}
			rs.close();
			dbs.commit();
			return isExist;
		} catch (Exception ex) {
			ex.getMessage();
			ex.printStackTrace();
			try {
				dbs.rollBack();
			} catch (Exception ex2) {
				ex.printStackTrace();
			}
		}
		return false;
	}
}
