/*
 * Turns an uploaded legacy-format Excel workbook of asset rows into staged import lines, and later
 * commits those lines as real assets. importdata calls readExcel. readExcel maps header names to
 * column indexes, caches classification data and parses the subsystem/component sheet into a
 * per-asset tree. It then validates each ASSET row, building per-row error text and the
 * success/failure counters kept in instance fields. The rows, spec attributes, subunit tree and
 * descriptions go to the import-line set, which creates the staging records. refresh runs the real
 * import only when no failure counter is set, and then blocks a second run until the next upload.
 */
package pridavo.beans.asset;

import cpc.app.util.StringUtil;
import cpc.app.virtual.CustAssetAttrTmpObj;
import cpc.app.virtual.CustAssetImpSet;
import cpc.app.virtual.CustClsificationTmpObj;
import cpc.app.virtual.CustSubunitTmpObj;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.rmi.RemoteException;
import java.sql.ResultSet;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;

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
import psdi.util.logging.MXLogger;
import psdi.util.logging.MXLoggerFactory;
import psdi.webclient.system.beans.DataBean;
import psdi.webclient.system.controller.UploadFile;

public class CustAssetImpBean extends DataBean
{
	MXLogger myLogger = MXLoggerFactory
			.getLogger("maximo.application.plusgass");
	/**
	 * Header names looked up in row 0 of the ASSET sheet. Its twelve entries also fix where spec
	 * columns begin: setReadExcelColNum treats every column from index 12 onward as spec attribute
	 * pairs.
	 */
	static final String EXCEL_COLUMN_NAME_EN[] = { "ACTIONTYP","ASSETNUM", "DESCRIPTION",
		"CLASSSTRUCTUREID","LOCATION","SERIALNUM","F_ASFA",
		"F_MEMO","STATUS","VENDOR","MANUFACTURER","F_MFGMODEL" };
	/**
	 * Header names looked up in row 0 of the subsystem/component sheet.
	 */
	static final String EXCEL_COLUMN_NAME_SUBUNIT_EN[] = { "ASSETNUM","CLASSIFICATIONID","SUBUNIT","SUBUNITDESC","MI","MIDESC", 
		"ITEMNUM","ITEMDESC","QUANTITY" };
 
	/**
	 * Header text of the ASSET sheet, as written in the cell, mapped to its column index. It is
	 * rebuilt on each upload.
	 */
	private HashMap<String, Integer> m_columnIdxNm; 
	/**
	 * Spec attribute name mapped to the column of its unit cell; the value is read from the next
	 * column.
	 */
	private HashMap<String, Integer> m_assetspecIdxNm; 
	private HashMap<String, Integer> m_subunitIdxNm;
	
	/**
	 * Asset number mapped to its spec attribute list, one entry per spec column. A later row with
	 * the same asset number replaces the earlier list.
	 */
	public Hashtable<String, ArrayList<CustAssetAttrTmpObj>>  m_assetSpecMap = new Hashtable<String, ArrayList<CustAssetAttrTmpObj>>();
	/**
	 * Asset number to subunit code to a key of "MI-MIDESC" to the subunit-sheet rows that carry an
	 * item number.
	 */
	public Hashtable<String, Hashtable<String, Hashtable<String,ArrayList<CustSubunitTmpObj>>>>  m_subunitMap = new Hashtable<String, Hashtable<String, Hashtable<String,ArrayList<CustSubunitTmpObj>>>>();
	 
	/**
	 * Asset numbers seen on the ASSET sheet, stored with key equal to value.
	 */
	public HashMap<String, String> m_newAssetList = new HashMap<String, String>();
	/**
	 * Asset number mapped to its subunit-sheet errors, several joined with ";". readExcel folds
	 * these into the asset row's ERROR.
	 */
	public HashMap<String, String> m_subunitErrMsg = new HashMap<String, String>();
	/**
	 * Asset numbers with at least one subunit-sheet row that has an item number; used to reject
	 * add ("A") rows for those assets.
	 */
	public HashMap<String, String> m_containSpar = new HashMap<String, String>();
	
	/**
	 * Classification id mapped to its cached classification; m_clsStructureMap holds the same
	 * objects keyed by classstructureid.
	 */
	public HashMap<String, CustClsificationTmpObj> m_clsIficationMap = new HashMap<String, CustClsificationTmpObj>();
	public HashMap<String, CustClsificationTmpObj> m_clsStructureMap = new HashMap<String, CustClsificationTmpObj>();
	/**
	 * Subunit or MI code mapped to the first description seen for it.
	 */
	public HashMap<String, String> m_subunitDesc = new HashMap<String, String>();
	
	UserInfo ui;
	MXServer server;
	/**
	 * Row counters from readExcel; refresh refuses to import while failCnt or attrFailCnt is above
	 * zero.
	 */
	int succCnt = 0;
	int failCnt = 0;  
	int attrSuccCnt = 0;
	int attrFailCnt = 0;
	/**
	 * Set by setReadExcelColNum when the ASSET header row is longer than the twelve fixed columns.
	 */
	private boolean b_containAttr = false;
	/**
	 * Reset to true by importdata and cleared once refresh has run the import, so one upload is
	 * imported at most once.
	 */
	boolean b_exeuRealImp = true; 
	private static final HashMap<String, Integer> m_clnLengthHM = new HashMap<String, Integer>();
	
	//每個欄位的長度限制
	static
	{
		m_clnLengthHM.put("ASSETNUM", 40);
		m_clnLengthHM.put("DESCRIPTION", 200);
		m_clnLengthHM.put("F_ASFA", 25);
		m_clnLengthHM.put("F_MEMO", 200);
		m_clnLengthHM.put("F_MFGMODEL", 100);
		m_clnLengthHM.put("VENDOR", 50);
		m_clnLengthHM.put("MANUFACTURER", 50);
		// ERROR caps the combined row error text built in readExcel; ITEMNUM and ITEMDESC apply to
		// the subunit sheet, which uses the same map.
		m_clnLengthHM.put("ERROR", 100);
		
		m_clnLengthHM.put("ITEMNUM", 30);
		m_clnLengthHM.put("ITEMDESC", 200);
	}
	
	/**
	 * Fetches the server and its system user info, with language code ZHT, for the database
	 * connection used while reading. Failures are only printed, so the bean still initializes with
	 * server and ui left unset.
	 */
	protected void initialize() throws MXException, RemoteException
	{
		super.initialize();

		try {
			server  = MXServer.getMXServer();
			ui = server.getSystemUserInfo();
			ui.setLangCode("ZHT");
		} catch (RemoteException e) {
			e.printStackTrace();
		} catch (psdi.util.MXException e) {
			e.printStackTrace();
		}
	}
 
	/**
	 * Runs as a client-session long operation. The counters reset only when runLongOp returns
	 * true, and the read and staging below run only once hasLongOpCompleted is true. Always
	 * returns 1 unless an exception is thrown.
	 */
	public int importdata() throws MXException, RemoteException, Exception
	{ 
		MboSetRemote assetImpSet = app.getDataBean("dummyimportline_table").getMboSet();
		// Reset before reading so a fresh upload re-enables refresh and spec handling depends only
		// on this workbook's header.
		b_exeuRealImp = true;
		b_containAttr = false;
		try
		{
			if (clientSession.runLongOp(this, "importdata"))
			{
				succCnt = 0;
				failCnt = 0;
				attrSuccCnt = 0;
				attrFailCnt = 0;
			}

			if (clientSession.hasLongOpCompleted())
			{ 
				// Besides the returned rows, readExcel refills m_assetSpecMap, m_subunitMap and
				// m_subunitDesc, which are passed on just below.
				Hashtable<String, Hashtable<String, String>> readedData = readExcel(); 
				if(assetImpSet != null) {
					if(!assetImpSet.isEmpty()) { 
						// Earlier staged lines are deleted and saved before the new ones are
						// created, so the table shows only this upload.
						assetImpSet.deleteAll();
						assetImpSet.save();
						app.getDataBean("dummyimportline_table").refreshTable();
						app.getDataBean("dummyimportline_table").fireStructureChangedEvent();
					}
					((CustAssetImpSet)assetImpSet).newImportListByExcel(readedData, m_assetSpecMap, m_subunitMap, m_subunitDesc);
				} 
				
				// The summary goes out only when the set raised no warnings. For example, 10 data
				// rows with 8 clean gives the parameters 10, 8, 2.
				boolean containsWarnings = assetImpSet.hasWarnings();
 
				if (!containsWarnings)
				{
					Object[] param = new Object[3];
					param[0] = readedData.size(); 
					param[1] = succCnt;
					param[2] = failCnt;
					clientSession.addWarning(new MXApplicationException("CustomMsg", "uploadstatus", param));
				}
				app.getDataBean("dummyimportline_table").refreshTable();
				app.getDataBean("dummyimportline_table").fireStructureChangedEvent();
				System.out.println("********** importdata end==>");    
			}
			return 1; 
		}
		catch (Exception ex) {
			ex.printStackTrace();
			// On any failure the staged lines are cleared so no partial import stays visible, and
			// the exception is then rethrown.
			if(!assetImpSet.isEmpty()) { 
				assetImpSet.deleteAll();
				assetImpSet.save();
				app.getDataBean("dummyimportline_table").refreshTable();
				app.getDataBean("dummyimportline_table").fireStructureChangedEvent();
			} 
			throw ex;
		}
	}
	/**
	 * Returns one map of column name to value (plus ERROR) per non-null data row, keyed by
	 * StringUtil.formatDigit of the row index with width 4.
	 */
	private Hashtable<String, Hashtable<String, String>> readExcel() throws IOException, MXSystemException, MXException
	{
		DBShortcut dbs = null;
		try
		{ 
			// The per-upload maps are replaced first so nothing carries over from an earlier file.
			cleanTmpData();

			ConnectionKey conKey = ui.getConnectionKey();
			dbs = new DBShortcut();
			dbs.connect(conKey);
			
			UploadFile file = (UploadFile) app.get("importfile");
			System.out.println("********** readExcel file==>" + file);
	
			if (file == null)
			{
				throw new MXApplicationException("匯入", "無上傳檔案!");
			}
			
			// The whole upload is buffered in memory and opened through POIFSFileSystem and
			// HSSFWorkbook, which read only the legacy .xls format. Any other format fails here
			// and surfaces as the iface/ioerror exception.
			byte[] fileBytes = file.getFileOutputStream().toByteArray();
			ByteArrayInputStream btIn = new ByteArrayInputStream(fileBytes);
			POIFSFileSystem fs = new POIFSFileSystem(btIn);
			HSSFWorkbook wb = new HSSFWorkbook(fs);

			// Must run before any row is read, since every column lookup below uses the index maps
			// it builds.
			setReadExcelColNum(wb);

			Hashtable<String, Hashtable<String, String>> excelValue = new Hashtable<String, Hashtable<String, String>>();
			
			HSSFSheet mainSht = wb.getSheet("ASSET");
			HSSFSheet subunitSht = wb.getSheet("子系統-組件");

			if (mainSht == null) {
				Object[] params = { new Integer(0) };
				throw new MXApplicationException("CustomMsg", "nosheetdata", params);
			}

			// The classification cache is loaded before the subunit sheet because
			// checkSubunitCellData resolves classstructureid from it. The subunit sheet is parsed
			// before the ASSET rows so its errors and spare-part flags are complete when each
			// asset row is judged.
			getClxDataTmp(dbs);
			handleSubuntiData(dbs, subunitSht);
			// Sort the spec column names in reverse order
			List<String> specSortedList = new ArrayList<String>(m_assetspecIdxNm.keySet()); 
			// The reverse order fixes the attribute order in each spec list, for example WEIGHT,
			// COLOR, AREA.
			Collections.sort(specSortedList, Collections.reverseOrder());
			
			String errorMsg = "";
			for (int i = 2; i <= mainSht.getLastRowNum(); i++)					//第1,2列為說明內容
			{
				HSSFRow row = mainSht.getRow(i);
				if (row == null) continue; // 空白列略過
				Hashtable<String, String> cellValue = new Hashtable<String, String>();
				errorMsg = "";
				
				// HashMap iteration order is unspecified, so the numbering of errors within a row
				// follows that order.
				for(String key : m_columnIdxNm.keySet())
				{
					String nowcellValue = "";
					
					if(row.getCell(m_columnIdxNm.get(key)) != null)
					{
						// Forcing the string type makes a numeric asset number such as 1001 read
						// as "1001" through the string branch.
						row.getCell(m_columnIdxNm.get(key)).setCellType(Cell.CELL_TYPE_STRING);

						nowcellValue = getCellValueAsString(row.getCell(m_columnIdxNm.get(key)));
					} 
					// Validation sees the untruncated value. A 45-character ASSETNUM therefore
					// records "ASSETNUM長度超過40", and its first 40 characters are still stored.
					cellValue = VaildCellData(key, nowcellValue, cellValue,dbs);
					if (m_clnLengthHM.get(key) != null && !StringUtil.isEmpty(nowcellValue)
							&& nowcellValue.length() > m_clnLengthHM.get(key).intValue())
					{
						nowcellValue = nowcellValue.substring(0, m_clnLengthHM.get(key).intValue());
					}
					
					cellValue.put(key, nowcellValue);
				}
				
				
				// An otherwise clean add row fails when the subunit sheet gives its asset spare
				// parts: spare parts may be set only after the asset exists.
				if ((StringUtil.isEmpty(cellValue.get("ERROR")) && "A".equalsIgnoreCase(cellValue.get("ACTIONTYP")))
							&& m_containSpar.get(cellValue.get("ASSETNUM")) != null)
				{  
					cellValue.put("ERROR", "需先完成新增設備才能設定sparepart資料，不可於新增時，同時設定sparepart!!!");
				}
				
				System.out.println("********** readExcel b_containAttr==>" + b_containAttr);
				//處理SPEC屬性
				if (b_containAttr)
				{
					String valueCellStr = "";
					String unitCellStr = ""; 
					int cellIdx = 0;
					ArrayList<CustAssetAttrTmpObj> tmpList = new ArrayList<CustAssetAttrTmpObj>();   
					
					// Unit and value cells are read as they are, not forced to string, so 2.5
					// becomes "2.5" and 3.0 becomes "3". The two branches below are complementary,
					// so each spec name yields exactly one entry. An empty value becomes "NA",
					// with the unit kept if present.
					for (String Key : specSortedList) {
						if(m_assetspecIdxNm.get(Key) != null) {
							cellIdx = m_assetspecIdxNm.get(Key).intValue();
							
							unitCellStr = getCellValueAsString(row.getCell(cellIdx));
							valueCellStr = getCellValueAsString(row.getCell(cellIdx + 1));
	
							if(!StringUtil.isEmpty(valueCellStr)  || !StringUtil.isEmpty(unitCellStr))
							{
								CustAssetAttrTmpObj tmpObj = new CustAssetAttrTmpObj();

								tmpObj.setAssetattrid(Key);
								
								if(!StringUtil.isEmpty(valueCellStr))
								{
									tmpObj.setAlnvalue(valueCellStr);
								}
								else
								{
									tmpObj.setAlnvalue("NA");
								}
								
								if(!StringUtil.isEmpty(unitCellStr))
								{
									tmpObj.setMeasureunitid(unitCellStr);
								} 
								tmpList.add(tmpObj);
							}
							
							if(StringUtil.isEmpty(valueCellStr) && StringUtil.isEmpty(unitCellStr))
							{
								CustAssetAttrTmpObj tmpObj = new CustAssetAttrTmpObj();
								tmpObj.setAssetattrid(Key);
								tmpObj.setAlnvalue("NA");
								tmpList.add(tmpObj);
							}
						}
					} 
					
					String assetnumStr = cellValue.get("ASSETNUM");
					if(!StringUtil.isEmpty(assetnumStr)) {
						m_assetSpecMap.put(assetnumStr, tmpList);	
					}
				}	
				
				if(m_newAssetList.get(cellValue.get("ASSETNUM")) == null)
				{
					m_newAssetList.put(cellValue.get("ASSETNUM"), cellValue.get("ASSETNUM"));
				}
				
				// A row counts as a success only when both its own ERROR and its subunit errors
				// are empty. Otherwise the two are joined with ";" and capped at 100 characters.
				// For example, own "1.X" and subunit "1.Y" give "1.X;1.Y", while an empty own
				// error gives just "1.Y".
				if (cellValue.containsKey("ERROR"))
				{
					if (StringUtil.isEmpty(cellValue.get("ERROR")) && m_subunitErrMsg.get(cellValue.get("ASSETNUM")) == null)
					{
						succCnt++;
					}
					else
					{
						failCnt++;
						errorMsg = (String.valueOf(cellValue.get("ERROR"))) + (m_subunitErrMsg.get(cellValue.get("ASSETNUM")) == null ? "" : (StringUtil.isEmpty(cellValue.get("ERROR")) ? "" : ";") + m_subunitErrMsg.get(cellValue.get("ASSETNUM")));
 						if (m_clnLengthHM.get("ERROR") != null && errorMsg.length() > m_clnLengthHM.get("ERROR").intValue())
 						{ 
							errorMsg = errorMsg.substring(0, m_clnLengthHM.get("ERROR").intValue());
							cellValue.put("ERROR", errorMsg);
						}
						else { 
							cellValue.put("ERROR", errorMsg); 
						}
					}
					
				}
				
				// Rows whose cells are all blank are still returned; only rows that POI reports as
				// null are skipped.
				excelValue.put(StringUtil.formatDigit(String.valueOf(i), 4), cellValue);

				if (myLogger.isDebugEnabled()) {
					myLogger.debug("CustItemImpBean readExcel read line(" + i + ") done...");
				}
			}

			btIn.close();

			return excelValue;
		}
		catch (Exception e)
		{
			throw new MXSystemException("iface", "ioerror", e);
		}
		finally
		{ 
			// The database connection is closed on every path, including failures.
			if(dbs != null)
			{
				dbs.close();
			}
		}
	}
	
	/**
	 * Fresh maps are assigned rather than cleared. The classification maps are not reset here,
	 * because getClxDataTmp rebuilds them.
	 */
	private void cleanTmpData()
	{
		m_newAssetList = new HashMap<String, String>();
		m_assetSpecMap = new Hashtable<String, ArrayList<CustAssetAttrTmpObj>>();
		m_subunitMap = new Hashtable<String, Hashtable<String, Hashtable<String,ArrayList<CustSubunitTmpObj>>>>();
		m_subunitErrMsg = new HashMap<String, String>();
		m_subunitDesc = new HashMap<String, String>();
		m_containSpar = new HashMap<String, String>();
	}	 

	/**
	 * Each subunit-sheet row is validated like an asset row and checked against the boundary
	 * tables. Its errors are accumulated per asset in m_subunitErrMsg, and the row is then placed
	 * in the asset/subunit/MI tree in m_subunitMap. Any exception, including a missing sheet, is
	 * rethrown as iface/ioerror.
	 */
	private void handleSubuntiData(DBShortcut dbs, HSSFSheet subunitSht) throws IOException, MXSystemException, MXException {
		try
		{ 
			Hashtable<String, String> cellValue = new Hashtable<String, String>(); 
			Hashtable<String, Hashtable<String,ArrayList<CustSubunitTmpObj>>> subunitMT = new Hashtable<String, Hashtable<String, ArrayList<CustSubunitTmpObj>>>();
			Hashtable<String,ArrayList<CustSubunitTmpObj>> miMT	= new Hashtable<String, ArrayList<CustSubunitTmpObj>>();
			ArrayList<CustSubunitTmpObj> sparList =	new ArrayList<CustSubunitTmpObj>();
			String tmpErrMsg = "";
			
			for (int i = 2; i <= subunitSht.getLastRowNum(); i++)					//第1,2列為說明內容
			{
				HSSFRow row = subunitSht.getRow(i);
				if (row == null) continue; // 空白列略過
				cellValue = new Hashtable<String, String>();
				String errorMsg = "";
				CustSubunitTmpObj tmpObj =  new CustSubunitTmpObj();
				
				for(String key : m_subunitIdxNm.keySet())
				{
					String nowcellValue = "";
					
					if(row.getCell(m_subunitIdxNm.get(key)) != null)
					{
						row.getCell(m_subunitIdxNm.get(key)).setCellType(Cell.CELL_TYPE_STRING);

						nowcellValue = getCellValueAsString(row.getCell(m_subunitIdxNm.get(key)));
					}
					
					cellValue = VaildCellData(key, nowcellValue, cellValue, dbs);
 
					if (m_clnLengthHM.get(key) != null && !StringUtil.isEmpty(nowcellValue)
							&& nowcellValue.length() > m_clnLengthHM.get(key).intValue())
					{
						nowcellValue = nowcellValue.substring(0, m_clnLengthHM.get(key).intValue());
					}
					
					cellValue.put(key, nowcellValue);
					// The row object receives the truncated value, so the tree holds values within
					// the length limits.
					tmpObj.setValue(key, nowcellValue);
				} 
				
				//檢查分類、子系統、組件是否存在於Boundary設定
				cellValue = checkSubunitCellData(cellValue, dbs);
				
				// A second failing row for the same asset appends its text after ";", so one asset
				// collects every failing row's errors.
				if (cellValue.containsKey("ERROR") && !StringUtil.isEmpty(cellValue.get("ERROR")))
				{  
					if(m_subunitErrMsg.get(cellValue.get("ASSETNUM")) != null)
					{
						tmpErrMsg = m_subunitErrMsg.get(cellValue.get("ASSETNUM"));  
						tmpErrMsg = tmpErrMsg + ";" + cellValue.get("ERROR");
						m_subunitErrMsg.remove(cellValue.get("ASSETNUM"));
						m_subunitErrMsg.put(cellValue.get("ASSETNUM"), tmpErrMsg);
					}
					else {
						m_subunitErrMsg.put(cellValue.get("ASSETNUM"), cellValue.get("ERROR"));
						
					} 
				} 
				// Subunit and MI codes share one map, so the first description stored for a code
				// is kept.
				if(!StringUtil.isEmpty(tmpObj.getSubunit()) && m_subunitDesc.get(tmpObj.getSubunit()) == null) {
					
					m_subunitDesc.put(tmpObj.getSubunit(), StringUtil.emptyStr(tmpObj.getSubunitdesc())); 
				}
				if(!StringUtil.isEmpty(tmpObj.getMi()) && m_subunitDesc.get(tmpObj.getMi()) == null) {
					m_subunitDesc.put(tmpObj.getMi(), StringUtil.emptyStr(tmpObj.getMidesc())); 
				} 
				
				// The MI key joins code and description, for example MI "M01" with "Pump" gives
				// "M01-Pump". The same MI with another description therefore gets its own list.
				// Rows without an item number still create their subunit and MI nodes with an
				// empty list.
				String miCombKey = "";
				if(!StringUtil.isEmpty(tmpObj.getAssetnum())) {
					if (m_subunitMap.get(tmpObj.getAssetnum()) != null) {
						subunitMT = m_subunitMap.get(tmpObj.getAssetnum());
						System.out.println("**********111111 mi[" + tmpObj.getMi() + "],midesc["+ tmpObj.getMidesc() +"],item[" + tmpObj.getMidesc() +"]");  
						if (!StringUtil.isEmpty(tmpObj.getSubunit()) && subunitMT.get(tmpObj.getSubunit()) != null) {
							miMT = subunitMT.get(tmpObj.getSubunit());
							miCombKey = tmpObj.getMi() + "-"+ tmpObj.getMidesc();
							// The branch depends on the existing asset node. A known subunit and
							// MI appends the row, a known subunit with a new MI adds a list, and a
							// new subunit adds an MI table. Unlike the new-asset branch, a new
							// subunit here stores its MI key even when MI is empty.
							if (!StringUtil.isEmpty(tmpObj.getMi()) && miMT.get(miCombKey) != null) {
	
								sparList =  miMT.get(miCombKey);
								if (!StringUtil.isEmpty(tmpObj.getItemnum())) {
									sparList.add(tmpObj);
									if(m_containSpar.get(tmpObj.getAssetnum()) == null) {
										m_containSpar.put(tmpObj.getAssetnum(), tmpObj.getAssetnum());  
									}
								}
								miMT.remove(miCombKey);
								miMT.put(miCombKey, sparList);
							} else if(!StringUtil.isEmpty(tmpObj.getMi())){
								sparList =  new ArrayList<CustSubunitTmpObj>();
								if (!StringUtil.isEmpty(tmpObj.getItemnum())) {
									sparList.add(tmpObj);
									if(m_containSpar.get(tmpObj.getAssetnum()) == null) {
										m_containSpar.put(tmpObj.getAssetnum(), tmpObj.getAssetnum());  
									}
								} 
								miMT.put(miCombKey, sparList);
							}
	
							subunitMT.remove(tmpObj.getSubunit());
							subunitMT.put(tmpObj.getSubunit(), miMT);
						} else if(!StringUtil.isEmpty(tmpObj.getSubunit())){
							miMT =  new Hashtable<String, ArrayList<CustSubunitTmpObj>> ();
							sparList =  new ArrayList<CustSubunitTmpObj>();
							if (!StringUtil.isEmpty(tmpObj.getItemnum())) {
								sparList.add(tmpObj);
								if(m_containSpar.get(tmpObj.getAssetnum()) == null) {
									m_containSpar.put(tmpObj.getAssetnum(), tmpObj.getAssetnum());  
								}
							}
							miCombKey = tmpObj.getMi() + "-"+ tmpObj.getMidesc();
							miMT.put(miCombKey, sparList);
							subunitMT.put(tmpObj.getSubunit(), miMT);
						}
							
						m_subunitMap.remove(tmpObj.getAssetnum());
						m_subunitMap.put(tmpObj.getAssetnum(), subunitMT);
					} else {
						// For an asset seen the first time, an empty MI leaves the subunit with an
						// empty MI table, and an empty subunit leaves the asset with an empty
						// subunit table.
						subunitMT = new Hashtable<String, Hashtable<String, ArrayList<CustSubunitTmpObj>>>();
						miMT = new Hashtable<String, ArrayList<CustSubunitTmpObj>>();
						sparList = new ArrayList<CustSubunitTmpObj>(); 
						miCombKey = tmpObj.getMi() + "-"+ tmpObj.getMidesc();
						
						if(!StringUtil.isEmpty(tmpObj.getItemnum())) {
							sparList.add(tmpObj);
							if(m_containSpar.get(tmpObj.getAssetnum()) == null) {
								m_containSpar.put(tmpObj.getAssetnum(), tmpObj.getAssetnum());  
							}
						}
						if(!StringUtil.isEmpty(tmpObj.getMi())) {
							miMT.put(miCombKey, sparList);
						}
						if(!StringUtil.isEmpty(tmpObj.getSubunit())) {
							subunitMT.put(tmpObj.getSubunit(), miMT);
						}
						m_subunitMap.put(tmpObj.getAssetnum(), subunitMT);
					}
				}
				 
				
				if (myLogger.isDebugEnabled())
				{
					myLogger.debug("CustItemImpBean readExcel read line(" + i + ") done...");
				}
			} 
		}
		catch (Exception e)
		{
			throw new MXSystemException("iface", "ioerror", e);
		}
		
	}

	/**
	 * Appends numbered errors to the ERROR already in cellValue and always writes ERROR back, even
	 * as "", so the key exists after any column. Checks use the uppercased value; for example,
	 * QUANTITY "abc" gives "1.QUANTITY:ABC不是數值格式!!".
	 */
	private Hashtable<String, String> VaildCellData(String colNM, String colValue, Hashtable<String, String> cellValue, DBShortcut dbs) throws RemoteException, MXException
	{ 
		colValue = colValue.toUpperCase();
		String errorMsg = ""; 
		
		if (cellValue.containsKey("ERROR"))
		{
			errorMsg = cellValue.get("ERROR");
		}
		
		if (m_clnLengthHM.get(colNM) != null && isOverLength(colValue, m_clnLengthHM.get(colNM).intValue()))
		{
			errorMsg = writeErr(errorMsg, colNM + "長度超過" + m_clnLengthHM.get(colNM));
		}
		
		if("ASSETNUM".equalsIgnoreCase(colNM) && StringUtil.isEmpty(colValue))
		{
			errorMsg = writeErr(errorMsg, colNM + ":" + colValue + "不可為空值");
		} 
		
		if("QUANTITY".equalsIgnoreCase(colNM) && !StringUtil.isEmpty(colValue))
		{
			try {
				Double.parseDouble(colValue);
			}
			catch (Exception e) {
				errorMsg = writeErr(errorMsg, colNM + ":" + colValue + "不是數值格式!!");
			}  
		}
		
		cellValue.put("ERROR",errorMsg);
		return cellValue;
	}
	
	/**
	 * Resolves classstructureid through the classification cache; an unknown or empty
	 * classification leaves it empty for the lookups. The subunit must exist in f_bd_subunit for
	 * that structure, and the MI in f_bd_mi for that structure and subunit. Single quotes are
	 * doubled inside the SQL literals.
	 */
	private Hashtable<String, String> checkSubunitCellData(Hashtable<String, String> cellValue, DBShortcut dbs) throws RemoteException, MXException
	{ 
		String assetnum = StringUtil.emptyStr(cellValue.get("ASSETNUM"));
		String classificationid = StringUtil.emptyStr(cellValue.get("CLASSIFICATIONID"));
		String subunit = StringUtil.emptyStr(cellValue.get("SUBUNIT"));
		String mi = StringUtil.emptyStr(cellValue.get("MI"));
		String itemnum = StringUtil.emptyStr(cellValue.get("ITEMNUM"));

		String classstructureid = "";
		
		if(!StringUtil.isEmpty(classificationid) && m_clsIficationMap.get(classificationid) != null) {
			classstructureid = StringUtil.emptyStr(m_clsIficationMap.get(classificationid).getClassstructureid()); 
		}
		String errorMsg = ""; 
		
		if (cellValue.containsKey("ERROR"))
		{
			errorMsg = cellValue.get("ERROR");
		}
		String szSQL = "";
		
		//檢查邊界
		if(!StringUtil.isEmpty(subunit)) { 
			szSQL = "select f_bd_subunitid from f_bd_subunit where classstructureid = '" + classstructureid.replace("'", "''") + "' and subunit = '" + subunit.replace("'", "''") + "'"; 
			if(!checkIsExist(dbs, szSQL)) {
				errorMsg = writeErr(errorMsg, "設備["+assetnum+"], 子系統" + ":"+ subunit + " 不存在["+classificationid+"]分類與Boundary設定中!");
			}
		}
		
		//檢查組件
		if(!StringUtil.isEmpty(subunit) && !StringUtil.isEmpty(mi)) { 
			szSQL = "select f_bd_miid from f_bd_mi where classstructureid = '" + classstructureid.replace("'", "''") + "' and subunit = '" + subunit.replace("'", "''") + "' and mi = '"+mi.replace("'", "''")+"'"; 
			if(!checkIsExist(dbs, szSQL)) { 
				errorMsg = writeErr(errorMsg, "設備["+assetnum+"], 組件" + ":"+ mi + " 不存在["+classificationid+"]分類與Boundary設定中!");
			}
		} 
		
		if(StringUtil.isEmpty(subunit) && !StringUtil.isEmpty(mi)) { 
			errorMsg = writeErr(errorMsg, "設備["+assetnum+"], 有組件資料，子系統不可為空值");
		} 
		
		if((StringUtil.isEmpty(subunit) || StringUtil.isEmpty(mi)) && !StringUtil.isEmpty(itemnum)) { 
			errorMsg = writeErr(errorMsg, "設備["+assetnum+"], 有Sparepart資料，子系統及組件不可為空值");
		} 
		
		cellValue.put("ERROR",errorMsg);
		return cellValue;
	}

	/**
	 * Numbers each error by counting "。" separators. "" plus A gives "1.A"; "1.A" plus B gives
	 * "1.A。 2.B"; adding C then gives "...。 3.C".
	 */
	private String writeErr(String errorMsg, String newErr)
	{
		int startIndex = 1;
		if (!StringUtil.isEmpty(errorMsg))
		{
			String[] errorAttr = errorMsg.split("。");
			if (errorAttr.length > 0)
			{
				int newIndex = errorAttr.length + 1;
				return errorMsg + "。 " + newIndex + "." + newErr;
			}
			return startIndex + "." + newErr;
		}
		return startIndex + "." + newErr;
		
	}
	
	private boolean isOverLength(String colValue, int colLength)
	{
		if (colValue.length() > colLength)
		{
			return true;
		}
		return false;
	}
	
	/**
	 * True when the set fetched for objectname under the system user has at least one row after
	 * the where clause is applied.
	 */
	private boolean isExist(String objectname, String sqlWhere) throws RemoteException, MXException
	{
		MboSetRemote mboSet = server.getMboSet(objectname, ui);
		if (mboSet != null) {
			mboSet.setWhere(sqlWhere);
			mboSet.reset();
			if (!mboSet.isEmpty()) {
				return true;
			}
		}
		return false;
		
	}

	/**
	 * Matches the header names case-insensitively, but stores the header text as written in the
	 * cell as the key. Spec names are read every second column from index 12. For example, a
	 * header ending at 16 cells reads names at 12 and 14, with values at 13 and 15. b_containAttr
	 * turns on even when those names are blank.
	 */
	private void setReadExcelColNum(HSSFWorkbook wb) throws IOException, MXSystemException, MXException
	{
		System.out.println("********** setReadExcelColNum start==>");
		m_columnIdxNm = new HashMap<String, Integer>();
		m_assetspecIdxNm = new HashMap<String, Integer>();
		m_subunitIdxNm = new HashMap<String, Integer>();
		
		boolean flag = false;
		HSSFSheet mainSht = wb.getSheet("ASSET");
		HSSFSheet subunitSht = wb.getSheet("子系統-組件");

		if(mainSht == null) {
			Object[] params = { new Integer(0) };
			throw new MXApplicationException("CustomMsg", "nosheetdata", params);
		}
		
		HSSFRow row = mainSht.getRow(0);
		int totalCln = row.getLastCellNum(); // 含空白儲存格，才讀得到其後的規格欄
		
		for (int j = 0; j < EXCEL_COLUMN_NAME_EN.length; j++) {
			flag = false;
			
			for (int i = 0; i < totalCln; i++) {
				
				if (row.getCell(i).toString().equalsIgnoreCase(EXCEL_COLUMN_NAME_EN[j])) {
					m_columnIdxNm.put(row.getCell(i).toString(), Integer.valueOf(i));
					flag = true;
					break;
				}
			}
		}

		
		if (totalCln > EXCEL_COLUMN_NAME_EN.length) {

			b_containAttr  = true;
			
			String tmpCellName = "";
			for (int i = EXCEL_COLUMN_NAME_EN.length; i < totalCln; i+=2) { 
				
				tmpCellName = row.getCell(i) == null ? "" : row.getCell(i).toString();
				if(!StringUtil.isEmpty(tmpCellName)) {
					System.out.println("**********11111 setReadExcelColNum tmpCellName==>" + tmpCellName); 
					m_assetspecIdxNm.put(tmpCellName, Integer.valueOf(i));
				}
				
			}
			
		}  
		
		//子系統
		row = subunitSht.getRow(0);
		// getPhysicalNumberOfCells counts only present cells, unlike getLastCellNum above; the two
		// agree when the header row has no gaps.
		totalCln = row.getPhysicalNumberOfCells(); 
		for (int j = 0; j < EXCEL_COLUMN_NAME_SUBUNIT_EN.length; j++) {
			flag = false;
			
			for (int i = 0; i < totalCln; i++) {
				
				if (row.getCell(i).toString().equalsIgnoreCase(EXCEL_COLUMN_NAME_SUBUNIT_EN[j])) {
					m_subunitIdxNm.put(row.getCell(i).toString(), Integer.valueOf(i));
					flag = true;
					break;
				}
			}
		}

		if (myLogger.isDebugEnabled()) {
			myLogger.debug("CustPersonImpBean SetReadExcelColNum ColumnNm===>" + m_columnIdxNm.size());
		}
		System.out.println("********** setReadExcelColNum end==>");
	}
	
	
	/**
	 * Fires structure-change events and queues a session refresh so the page redraws.
	 */
	public void doRefresh() throws MXException {
		fireStructureChangedEvent(this);
		fireStructureChangedEvent();
		app.getDataBean("").reset();
		refreshTable();
		sessionContext.queueRefreshEvent();
	}
	/**
	 * Performs the real import from the staged lines. It throws uploaddataerr while failures
	 * exist, norownoimp when nothing is staged, and alreadyexecuteimp on a second call. For
	 * example, 10 lines with 3 errors reports 10, 7, 3.
	 */
	public int refresh() throws MXException, RemoteException, Exception
	{
		MboSetRemote assetImpSet = app.getDataBean("dummyimportline_table").getMboSet();
		if(failCnt > 0 || attrFailCnt > 0)
			throw new MXApplicationException("CustomMsg", "uploaddataerr");
		
		if(b_exeuRealImp) {
			//Do 匯入 
			if(!assetImpSet.isEmpty())
			{
				int errorCnt = ((CustAssetImpSet) assetImpSet).execImpAsset();
				
				boolean containsWarnings = assetImpSet.hasWarnings();
				/*判斷是否不存在任何錯誤信息*/
				if (!containsWarnings)
				{
					Object[] param = new Object[3];
					param[0] = assetImpSet.count();
					param[1] = assetImpSet.count() - errorCnt;
					param[2] = errorCnt;
					clientSession.addWarning(new MXApplicationException("CustomMsg", "importstatus", param));
				}
	    	   
				app.getDataBean("dummyimportline_table").refreshTable();
				app.getDataBean("dummyimportline_table").fireStructureChangedEvent();
				b_exeuRealImp = false;    
				
				//將資料Reflash 的method
				refreshTable();
				return 1;
			} 
			
			
			throw new MXApplicationException("CustomMsg", "norownoimp");
		} 
		throw new MXApplicationException("CustomMsg", "alreadyexecuteimp");
		
	}
	
	/**
	 * Returns null for a null cell and for types not listed, such as formulas. Dates are formatted
	 * as dd/MM/yyyy. Whole numbers drop the fraction, so 42.0 gives "42", while 3.0E10 overflows
	 * intValue, fails the comparison and stays "3.0E10".
	 */
	public static String getCellValueAsString(Cell cell) {
		String strCellValue = null;
		if (cell != null) {
		    switch (cell.getCellType()) {
		        case Cell.CELL_TYPE_STRING:
		            strCellValue = cell.toString();
		            break;
		        case Cell.CELL_TYPE_BOOLEAN:
		            strCellValue = Boolean.toString(cell.getBooleanCellValue());
		            break;
		        case Cell.CELL_TYPE_NUMERIC:
		            if (DateUtil.isCellDateFormatted(cell)) {
		            	SimpleDateFormat dateFormat = new SimpleDateFormat("dd/MM/yyyy");
		                strCellValue = dateFormat.format(cell.getDateCellValue());
		            } else {
		                Double value = cell.getNumericCellValue();
		                if (value.intValue() == value.doubleValue()) {
		                    strCellValue = Integer.toString(value.intValue());
		                }
		                else {
		                    strCellValue = value.toString();
		                }
		            }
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

	// 判斷是否存在
	private boolean checkIsExist(DBShortcut dbs, String szSQL){
	    boolean isExist = false;
		try {
			System.out.println("********** checkIsExist szSQL==>" + szSQL);
	    	ResultSet rs = dbs.executeQuery(szSQL);   
			if (rs.next()) {  
			    isExist = true; 
			} 
			rs.close(); 
			dbs.commit();  
			return isExist;
		} catch (Exception ex) {   
			ex.printStackTrace();
			try   
			{  
				dbs.rollBack();   
			}   
			catch (Exception e) {   
				ex.printStackTrace();
			}   
			return false;
		}  
	}  
	//取得分類資料暫存
	private void getClxDataTmp(DBShortcut dbs) throws RemoteException, MXException, Exception
	{ 
		try
		{
			m_clsIficationMap = new HashMap<String, CustClsificationTmpObj>(); 
			m_clsStructureMap = new HashMap<String, CustClsificationTmpObj>(); 
			
			String szSQL = "select a.classificationid, a.classstructureid, b.description, a.parent from classstructure a, classification b where a.classificationid = b.classificationid order by a.classificationid";
			ResultSet rs = dbs.executeQuery(szSQL);
			while (rs.next())
			{
				CustClsificationTmpObj tmpObj = new CustClsificationTmpObj();

				tmpObj.setClassificationid(StringUtil.emptyStr(rs.getString(1)));
				tmpObj.setClassstructureid(StringUtil.emptyStr(rs.getString(2)));
				tmpObj.setClsIficationDesc(StringUtil.emptyStr(rs.getString(3)));
				tmpObj.setParent(StringUtil.emptyStr(rs.getString(4)));
				
				m_clsIficationMap.put(StringUtil.emptyStr(rs.getString(1)), tmpObj);
				m_clsStructureMap.put(StringUtil.emptyStr(rs.getString(2)), tmpObj); 
				
			}
			rs.close();
			dbs.commit(); 
		}
		catch (Exception ex)
		{ 
			ex.printStackTrace();
			try
			{
				if (dbs != null) {
					dbs.rollBack();
				}
			}
			catch (Exception e)
			{
				ex.printStackTrace();
			}
			throw ex;
		}
	}
}
