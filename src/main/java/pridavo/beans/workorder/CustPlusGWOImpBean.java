/*
 * Imports work orders from an uploaded .xls workbook into staging import sets, then later copies
 * the staged rows into existing work orders. importdata runs as a long operation and lists the
 * sheets whose names look like work-order numbers. For each one, readExcel walks the sheet row by
 * row, using the first cell as a record type that a column pattern maps to attribute names. A
 * parent row creates a staging work order, a child row adds a child order under it, and the rows
 * after that attach material, service, labor and inspection records to the latest child. refresh
 * then copies the successful children and their records into existing work orders, with the
 * counters and m_IsExeuRealImp carrying state between the two calls.
 */
package pridavo.beans.workorder;

import cpc.app.virtual.CustAssetInspResultImpSet;
import cpc.app.virtual.CustLabTransImpSet;
import cpc.app.virtual.CustMatUseTransImpSet;
import cpc.app.virtual.CustServRecTransImpSet;
import cpc.app.virtual.CustWOImp;
import cpc.app.virtual.CustWOImpSet;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.rmi.RemoteException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.poi.hssf.usermodel.HSSFRow;
import org.apache.poi.hssf.usermodel.HSSFSheet;
import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.apache.poi.poifs.filesystem.POIFSFileSystem;
import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.DateUtil;

import psdi.mbo.MboRemote;
import psdi.mbo.MboSetRemote;
import psdi.security.UserInfo;
import psdi.server.MXServer;
import psdi.util.MXApplicationException;
import psdi.util.MXException;
import psdi.util.logging.MXLogger;
import psdi.util.logging.MXLoggerFactory;
import psdi.webclient.system.beans.DataBean;
import psdi.webclient.system.controller.UploadFile;

public class CustPlusGWOImpBean extends DataBean {
	MXLogger m_MyLogger;
	UserInfo m_UI;
	MXServer m_Server;
	/**
	 * Per-upload sheet counters that importdata fills and refresh reads; refresh refuses to run
	 * while m_FailCount is above zero.
	 */
	int m_SuccCount = 0;
	int m_FailCount = 0;
	/**
	 * Set by importdata and cleared at the end of refresh, so refresh can copy one upload into
	 * work orders only once.
	 */
	boolean m_IsExeuRealImp;
	
	/**
	 * Built-in column layout per record type, used only when the workbook has no "Pattern" sheet;
	 * entry i names the attribute for cell i+1 of a data row, and an empty entry skips that cell
	 * (for "MA", cell 3 is ignored and cell 5 becomes WPMATERIAL.ITEMQTY).
	 */
	private static final HashMap<String, String[]> DEFAULT_PATTERN = new HashMap<>();
	
	static {
		DEFAULT_PATTERN.put("WO", new String[] { "", "WONUM", "DESCRIPTION" });
		DEFAULT_PATTERN.put("WO.LOC", new String[] { "", "LOCATION", "LOCATION.DESCRIPTION" });
		DEFAULT_PATTERN.put("CWO", new String[] { "WONUM", "DESCRIPTION", "LOCATION", "LOCATION.DESCRIPTION", "ASSETNUM", "ASSET.DESCRIPTION" });
		DEFAULT_PATTERN.put("CWO.IN", new String[] { "", "ASSETNUM_NEW", "", "ASSETNUM_MANUFACTURER_NEW", "", "ASSETNUM_F_MFGMODEL_NEW" });
		DEFAULT_PATTERN.put("MA", new String[] { "ITEMNUM", "DESCRIPTION", "", "STORELOC", "WPMATERIAL.ITEMQTY", "QUANTITY" });
		DEFAULT_PATTERN.put("SE", new String[] { "F_CONTRACT", "F_CONTRACTSEQ1", "F_CONTRACTSEQ2", "", "F_UN", "QUANTITY" });
		DEFAULT_PATTERN.put("LA", new String[] { "LABORCODE", "STARTDATE", "REGULARHRS", "", "STARTTIME", "FINISHTIME", });
		DEFAULT_PATTERN.put("FA", new String[] { "PROBLEMCODE", "CAUSECODE", "REMEDYCODE", "FAILMECHANISM", "F_INSPMETHOD", "F_DAMAGETYPE" });
		DEFAULT_PATTERN.put("FI", new String[] { "ISO2", "ISO3", "ISO4", "", "ISO5", "" });
	}
	
	public CustPlusGWOImpBean() {
		String APPLOGGER = "maximo.application.PlusGWO";
		m_MyLogger = MXLoggerFactory.getLogger(APPLOGGER);
        m_MyLogger.debug("******* 2020-07-10 CustPlusGWOImpBean Init =>");
	}

	/*--------------------------------------------------------------
						     Initial 
	--------------------------------------------------------------*/	
	@Override
	protected void initialize() throws MXException, RemoteException {
		// The system user's info is fetched once and its language code is set, so it is shared by
		// every later call on this bean.
		super.initialize();
		m_Server = MXServer.getMXServer();
		m_UI = m_Server.getSystemUserInfo();
		m_UI.setLangCode("ZHT");
	}
	/*--------------------------------------------------------------
					 Get All Entry Of Excel file To Array
	--------------------------------------------------------------*/	
	public int importdata() throws MXException, IOException, Exception {
        // Sets the flag first, so a new upload re-enables refresh even if an earlier refresh
        // cleared it.
        m_MyLogger.debug("******** CustPlusGWOImpBean importdata => init");
        m_IsExeuRealImp = true;
        
        try { 
	        // When runLongOp reports true, both counters start from zero; the import body below
	        // runs only once the long operation reports it has completed.
	        if(clientSession.runLongOp(this, "importdata")) {
	        	m_SuccCount = 0;
	        	m_FailCount = 0;
	        }

            if (clientSession.hasLongOpCompleted()) {
            	
            	// Each sheet name found here is looked up again by getExcelSheet, which re-parses
            	// the upload for every sheet.
            	String[] workorderList = getWorkorderListFromExcel();
            	if (workorderList.length != 0) {
	            	MboSetRemote workorderImpSet = app.getDataBean("dummyimportline_workorder_import_table").getMboSet();
	            	for (String wonum: workorderList) {
	            		m_MyLogger.debug("wonum: " + wonum);
	            		HSSFSheet workorderSheet = getExcelSheet(wonum);
	            		
	            		// A name listed but not found again is skipped without counting as success
	            		// or failure.
	            		if (workorderSheet == null) continue;
	            		
	            		try {
	            			readExcel((CustWOImpSet)workorderImpSet, workorderSheet);
	            		} catch (Exception e) {
	            			// The failure is counted and rethrown, so the loop stops at the first
	            			// bad sheet and m_FailCount later blocks refresh.
	            			m_FailCount ++;
	            			throw e;
	            		}
	            		
	            		m_SuccCount ++;
	            	}
	            	
	            	// The status message with total, success and failure counts is added only when
	            	// the staging set raised no warnings of its own.
	            	boolean containsWarnings = workorderImpSet.hasWarnings();
	            	if (!containsWarnings) {
	            		Object[] param = {workorderList.length, m_SuccCount, m_FailCount};
	                    clientSession.addWarning(new MXApplicationException("CustomMsg", "uploadstatus", param));
	            	}
	            	
	            	// Refresh the import status table
	            	refreshImportTmpTable();
            	}
            	else {
            		m_MyLogger.debug("cannot find any workorder in the uploaded excel file");
            		// An upload with no matching sheet names stages nothing and only warns.
            		clientSession.addWarning(new MXApplicationException("匯入", "匯入的檔案中找不到任何的工單編號"));
            	}
            }
            
        } catch(Exception e) {
        	e.printStackTrace();
        	throw e;
        }

        m_MyLogger.debug("******** CustPlusGWOImpBean importdata => OK!");
        
		return 1;
	}
	
	/**
	 * Returns sheet names in workbook order, or an empty array when the upload cannot be parsed.
	 */
	String[] getWorkorderListFromExcel() throws IOException {
		ArrayList<String> workorderList = new ArrayList<String>();
		
		HSSFWorkbook wb = getExcelWorkbook();
		if (wb != null) {
			for(int i=0; i<wb.getNumberOfSheets(); i++) {
				String sheetName = wb.getSheetName(i);
				// The whole name must match: "W12345678" qualifies, while "W1234" or "WO12345678"
				// does not.
				if (sheetName.matches("W\\d{8}")) {
					workorderList.add(sheetName);
				}
			}
			
			wb.close();
		}
		
		return workorderList.toArray(new String[0]);
	}
	
	/**
	 * Matches names case-insensitively; if several sheets match, the last one wins, and null comes
	 * back when none matches or the upload is unreadable.
	 */
	HSSFSheet getExcelSheet(String sheetName) throws IOException {
		HSSFSheet sheet = null;
		
		HSSFWorkbook wb = getExcelWorkbook();
		if (wb != null) {
			for(int i=0; i<wb.getNumberOfSheets(); i++)
				if (wb.getSheetAt(i).getSheetName().equalsIgnoreCase(sheetName))
					sheet = wb.getSheetAt(i);
			wb.close();	
		}
		
		return sheet;
	}
	
	/**
	 * Parses the "importfile" upload held by the app as an OLE2 (.xls) workbook; any read error is
	 * logged and null is returned.
	 */
	HSSFWorkbook getExcelWorkbook() throws IOException {
		HSSFWorkbook wb = null;
		
		try {
			UploadFile file = (UploadFile)app.get("importfile");
			byte[] fileBytes = file.getFileOutputStream().toByteArray();
			
			ByteArrayInputStream btIn = new ByteArrayInputStream(fileBytes);
			POIFSFileSystem fs = new POIFSFileSystem(btIn);
			wb = new HSSFWorkbook(fs);
			btIn.close();
		} catch (IOException e) {
			m_MyLogger.error(e.getMessage());
		}
		
		return wb;
	}
	
	/**
	 * Builds staging records from one sheet. A WO or WO.LOC row must come before any CWO.IN row,
	 * and a CWO.IN row before the MA, SE, LA or FI rows that belong to that child.
	 */
	public void readExcel(CustWOImpSet workorderImpSet, HSSFSheet workorderSheet) throws IOException, MXException {
		m_MyLogger.debug("readExcel => init");
		
		if (workorderSheet == null) {
			m_MyLogger.debug("woSheet == null");
			return;
		}
		
		HashMap<String, String[]> pattern;
		// If a "Pattern" sheet exists, its rows fully replace DEFAULT_PATTERN, so any record type
		// not listed there is ignored on every sheet.
		HSSFSheet patternSheet = getExcelSheet("Pattern");
		if (patternSheet != null) {
			m_MyLogger.debug("start to read the pattern");
			pattern = new HashMap<>();
			
			for (int i = 0; i <= patternSheet.getLastRowNum(); i++) {
				HSSFRow row = patternSheet.getRow(i);
				if (row == null || row.getCell(0) == null)
					continue;
				
				String recordID = row.getCell(0).getStringCellValue();
				if (recordID.isEmpty())
					continue;
				
				// Pattern cell j is stored at index j-1, matching DEFAULT_PATTERN's offset of one
				// from the record-ID column.
				String[] colArray = new String[row.getLastCellNum()];
				for (int j = 1; j <= row.getLastCellNum(); j++) {
					Cell cell = row.getCell(j);
					colArray[j - 1] = (cell == null) ? "" : cell.getStringCellValue();
				}

				pattern.put(recordID, colArray);
			}
		} else {
			m_MyLogger.warn("cannot find pattern sheet!!!");
			pattern = DEFAULT_PATTERN;
		}

		m_MyLogger.debug("start to parse the sheet");

		// These buffers live across rows: CWO data waits for its CWO.IN row, and FA data waits for
		// its FI row.
		HashMap<String, String> childWorkorderData = new HashMap<>();
		HashMap<String, String> assetInpstionData = new HashMap<>();
		// parentMbo is the single staging parent for this sheet; childMbo is the most recent
		// child, which later detail rows attach to.
		MboRemote parentMbo = null, childMbo = null;

		for (int i = 0; i <= workorderSheet.getLastRowNum(); i++) {
			HSSFRow row = workorderSheet.getRow(i);
			if (row == null || row.getCell(0) == null)
				continue;

			String recordID = row.getCell(0).getStringCellValue();
			if (recordID.isEmpty())
				continue;

			// Read the row values into data, keyed by the pattern's attribute names
			HashMap<String, String> data = new HashMap<>();
			// A row whose record ID has no pattern entry is skipped.
			String[] PATTERN = pattern.get(recordID);

			if (PATTERN != null) {
				for (int j = 0; j < PATTERN.length; j++) {
					String key = PATTERN[j];
					if (key.isEmpty())
						continue;

					key = key.replace(".", "_"); // key cannot contain "."
					// Attribute PATTERN[j] takes cell j+1, because cell 0 holds the record ID.
					Cell valueCell = row.getCell(j + 1);
					String value = (valueCell == null) ? "" : getCellValueAsString(valueCell);
					data.put(key, value);
				}

				if (recordID.equals("WO") || recordID.equals("WO.LOC")) {
					// Only the first WO or WO.LOC row creates the parent; later ones overwrite its
					// data through setData.
					if (parentMbo == null) {
						String wonum = data.get("WONUM");
						
						// Any staged order with the same WONUM is removed first, so uploading a
						// sheet again replaces its earlier staging row.
						if (wonum != null && !wonum.isEmpty()) { // WO.LOC 的樣式可以沒有 WONUM
							MboRemote iMbo;
							for (iMbo = workorderImpSet.moveFirst(); iMbo != null; iMbo = workorderImpSet.moveNext()) {
								String mboWONUM = iMbo.getString("WONUM");
								if (wonum.equals(mboWONUM)) {
									workorderImpSet.deleteAndRemove(iMbo);
								}
							}
						}
						parentMbo = workorderImpSet.newCustWOImp(data);
					}
					else
						((CustWOImp)parentMbo).setData(data);
						
				} else if (recordID.equals("CWO")) {
					/*
					 * WORKORDER
					 */

					childWorkorderData.clear();
					// Only buffered here; a CWO row without a following CWO.IN row creates no
					// child.
					childWorkorderData.putAll(data);

				} else if (recordID.equals("CWO.IN")) {
					// If this info row exists, it overrides the key-values of
					// childWorkorderData
					childWorkorderData.putAll(data);

					if (parentMbo == null)
						throw new MXApplicationException("匯入", "匯入檔案中無母工單資訊");

					// The child is linked to the parent by the parent's WONUM and is created in
					// the parent's CHILDREN set.
					childWorkorderData.put("PARENT", parentMbo.getString("WONUM"));

					MboSetRemote childMboSet = parentMbo.getMboSet("CHILDREN");
					childMbo = ((CustWOImpSet)childMboSet).newCustWOImp(childWorkorderData);

				} else if (recordID.equals("MA")) {
					if (childMbo == null) {
						throw new MXApplicationException("匯入", "No workorder, but there's a orphan material record");
					}

					MboSetRemote materialMboSet = childMbo.getMboSet("SHOWACTUALMATERIAL");

					// A row whose mapped cells are all empty creates nothing; WONUM is added after
					// this check, so it does not count toward the check.
					if (!isValuesEmpty(data)) {
						data.put("WONUM", childMbo.getString("WONUM"));
						((CustMatUseTransImpSet)materialMboSet).newCustMatUseTransImp(data);
					}

				} else if (recordID.equals("SE")) {
					if (childMbo == null) {
						throw new MXApplicationException("匯入", "No workorder, but there's a orphan service record");
					}

					MboSetRemote serviceMboSet = childMbo.getMboSet("F_SHOWACTUALSERVICE");

					if (!isValuesEmpty(data)) {
						data.put("WONUM", childMbo.getString("WONUM"));
						((CustServRecTransImpSet)serviceMboSet).newCustServRecTransImp(data);
					}

				} else if (recordID.equals("LA")) {
					if (childMbo == null) {
						throw new MXApplicationException("匯入", "No workorder, but there's a orphan labor record");
					}

					MboSetRemote laborMboSet = childMbo.getMboSet("SHOWACTUALLABOR");

					if (!isValuesEmpty(data)) {
						data.put("WONUM", childMbo.getString("WONUM"));
						((CustLabTransImpSet)laborMboSet).newCustLabTransImp(data);
					}

				} else if (recordID.equals("FA")) {
					
					m_MyLogger.debug("start to parse the FA line");
					
					// Each FA row starts a fresh inspection buffer, and the next FI row completes
					// it.
					assetInpstionData.clear();

					for (String key : data.keySet()) {
						String newKey = key;

						// Prefixed keys are renamed, so F_INSPRESULT_PROBLEMCODE is stored as
						// PROBLEMCODE.
						if (key.startsWith("F_ASSETSTATUS_")) {
							newKey = key.replace("F_ASSETSTATUS_", "");
						} else if (key.startsWith("F_INSPRESULT_")) {
							newKey = key.replace("F_INSPRESULT_", "");
						}
						
						if ( newKey.equals("PROBLEMCODE") || 
							 newKey.equals("CAUSECODE") || 
							 newKey.equals("REMEDYCODE") ) {
			        			
		        			String realValue = data.get(key);
		        			
		        			// Use the code between square brackets, if any
		        			Pattern pattern1 = Pattern.compile("\\[(.*?)\\]");
		        			Matcher matcher = pattern1.matcher(realValue);
		        			
		        			// For example, "Leak [P01]" becomes "P01"; a value without brackets is
		        			// kept whole.
		        			if (matcher.find()) realValue = matcher.group(1);
		        			
		        			assetInpstionData.put(newKey, realValue);
		        			
		        		} else {
		        			assetInpstionData.put(newKey, data.get(key));
		        		}
					}

				} else if (recordID.equals("FI")) {
					// FI values are merged over the FA values, so a key present in both takes the
					// FI value.
					assetInpstionData.putAll(data);

					if (childMbo == null) {
						throw new MXApplicationException("匯入", "No workorder, but there's a orphan asset inspection record");
					}

					MboSetRemote assetInspResultMboSet = childMbo.getMboSet("F_INSPRESULT");

					if(!isValuesEmpty(assetInpstionData)){
						assetInpstionData.put("WONUM", childMbo.getString("WONUM"));
						((CustAssetInspResultImpSet)assetInspResultMboSet).newCustAssetInspResultImp(assetInpstionData);
					}
				}
			}
		}

		m_MyLogger.debug("readExcel => OK!");

	}
	
	/**
	 * Returns true for an empty map as well as for a map whose values are all empty strings.
	 */
	private boolean isValuesEmpty(HashMap<String, String> data) {
		for (String value: data.values()) {
			if (!value.isEmpty()) return false;
		}
		
		return true;
	}
	
	/**
	 * Turns any cell into text so pattern values can be stored as strings; blank, formula and
	 * error cells yield "".
	 */
	private String getCellValueAsString(Cell cell) {
	    if (cell == null)
	        return "";

	    switch (cell.getCellTypeEnum()) {
	    case NUMERIC:
	        // A date-formatted serial below 1 has no date part, so 0.5 becomes "12:00"; a full
	        // date such as 44000 is written as day/month/year.
	        if (DateUtil.isCellDateFormatted(cell)) {
	            // A time of day (no date part) is read as "HH:mm".
	            if (cell.getNumericCellValue() < 1)
	                return new SimpleDateFormat("HH:mm").format(cell.getDateCellValue());
	            SimpleDateFormat dateFormat = new SimpleDateFormat("dd/MM/yyyy");
	            return dateFormat.format(cell.getDateCellValue());
	        } else {
	            // Whole numbers drop the ".0" (3.0 becomes "3"); a fraction stays (1.5).
	            Double d = cell.getNumericCellValue();
	            return d == Math.floor(d) ? String.valueOf(d.longValue()) : String.valueOf(d);
	        }
	    case STRING:
	        return cell.getStringCellValue();
	    case BOOLEAN:
	        return String.valueOf(cell.getBooleanCellValue());
	    default:
	        return "";
	    }
	}
	
	/**
	 * Refreshes the six staging tables and this bean, so the screen shows records added or removed
	 * by an import or refresh.
	 */
	private void refreshImportTmpTable() {
		app.getDataBean("dummyimportline_workorder_import_table").refreshTable();
		app.getDataBean("dummyimportline_workorder_import_table").fireStructureChangedEvent();
		
		app.getDataBean("dummyimportline_workorder_chirdren_import_table").refreshTable();
		app.getDataBean("dummyimportline_workorder_chirdren_import_table").fireStructureChangedEvent();
		
		app.getDataBean("dummyimportline_matusetrans_import_table").refreshTable();
		app.getDataBean("dummyimportline_matusetrans_import_table").fireStructureChangedEvent();
		
		app.getDataBean("dummyimportline_inspresult_import_table").refreshTable();
		app.getDataBean("dummyimportline_inspresult_import_table").fireStructureChangedEvent();
		
		app.getDataBean("dummyimportline_labtrans_import_table").refreshTable();
		app.getDataBean("dummyimportline_labtrans_import_table").fireStructureChangedEvent();
		
		app.getDataBean("dummyimportline_servrectrans_import_table").refreshTable();
		app.getDataBean("dummyimportline_servrectrans_import_table").fireStructureChangedEvent();
		
		refreshTable();
	}

	/**
	 * Copies the staged upload into existing work orders. It needs a failure-free import that has
	 * not yet been copied and at least one staged parent.
	 */
	public int refresh() throws MXException, RemoteException {
		
    	m_MyLogger.debug("******** refresh => init");
		MboSetRemote workorderImpSet = app.getDataBean("dummyimportline_workorder_import_table").getMboSet();
		
		if (m_FailCount > 0)
			throw new MXApplicationException("CustomMsg", "uploaddataerr");
			
		if (!m_IsExeuRealImp)
			throw new MXApplicationException("CustomMsg", "alreadyexecuteimp");
		
		if (workorderImpSet.isEmpty())
			throw new MXApplicationException("CustomMsg", "norownoimp");
		
		// For each staged parent, its children are first passed as a set to addUpdToWorkorder, and
		// the impstatus each child then holds decides whether its records are copied.
		for (MboRemote iMbo=workorderImpSet.moveFirst(); iMbo!=null; iMbo=workorderImpSet.moveNext()) {
			MboSetRemote childrenMboSet = iMbo.getMboSet("CHILDREN");
			
			if (!childrenMboSet.isEmpty()) {
				((CustWOImpSet)childrenMboSet).addUpdToWorkorder();

				for (MboRemote childMbo=childrenMboSet.moveFirst(); childMbo!=null; childMbo=childrenMboSet.moveNext()) {	
					String importStatus = childMbo.getString("impstatus"); 

					// Only children whose status equals the success text are copied; all others
					// are left in staging.
					if (importStatus.equals("匯入成功")) {		
						// Get the workorder on Maximo and add update to the workorder import data
						MboSetRemote childWOMboSet = childMbo.getMboSet("$WORKORDER", "WORKORDER", "WONUM=:WONUM");
						// The work order is looked up by the child's WONUM; a missing one aborts
						// the whole refresh with a message naming that number.
						if (childWOMboSet.isEmpty())
							throw new MXApplicationException("匯入", childMbo.getString("WONUM") + " 工單不存在");
						MboRemote childWOMbo = childWOMboSet.getMbo(0);
						
						try {
							// Adding data to workorder from import table
							MboSetRemote materialMboSet = childMbo.getMboSet("SHOWACTUALMATERIAL");
							// Each record set is copied only when non-empty, in the order
							// material, service, labor and then inspection results, all against
							// the same work order.
							if (!materialMboSet.isEmpty()) ((CustMatUseTransImpSet)materialMboSet).addUpdToMatUseTrans(childWOMbo);

							MboSetRemote serviceMboSet = childMbo.getMboSet("F_SHOWACTUALSERVICE");
							if (!serviceMboSet.isEmpty()) ((CustServRecTransImpSet)serviceMboSet).addUpdToServRecTrans(childWOMbo);

							MboSetRemote laborMboSet = childMbo.getMboSet("SHOWACTUALLABOR");
							if (!laborMboSet.isEmpty()) ((CustLabTransImpSet)laborMboSet).addUpdToLabTrans(childWOMbo);
							
							MboSetRemote assetInspResultMboSet = childMbo.getMboSet("F_INSPRESULT");
							if (!assetInspResultMboSet.isEmpty()) ((CustAssetInspResultImpSet)assetInspResultMboSet).addUpdToAssetInspResult(childWOMbo);
							
						} catch(MXException e) {
							throw e;
						}
					}
				}
			}
		}
		
		// Refresh the import tables
		refreshImportTmpTable();

		// The same import cannot be executed again until the next upload
		m_IsExeuRealImp = false;
		// Redraws this bean after the flag is cleared; a second refresh now throws until
		// importdata runs again.
		refreshTable();
		
    	m_MyLogger.debug("******** refresh => OK!");
		return 1;
	}
}
