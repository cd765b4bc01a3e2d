/*
 * Imports an uploaded Excel workbook in two steps. importdata reads one sheet, matches columns by
 * their cell comments and fills the staging MboSet behind datasrc. saveData then walks that
 * staging set, applies each row's action type (A, U or D) to records of mboName, and writes a
 * per-row result into ImpStatus. Subclasses must assign excelModel, datasrc, mboName and mboIdName
 * in settingCustomImport, and must supply checkDataValid and doAddActBySQL. The hasBeenImported
 * flag is shared between the two steps: saveData sets it and refuses to run again until importdata
 * clears it.
 */
package pridavo.beans.interfaces;

import common.util.DBUtil;
import common.util.StringUtil;

import cpc.app.excel.interfaces.MboExcel;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.lang.reflect.InvocationTargetException;
import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.xml.xpath.XPathExpressionException;

import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.apache.poi.openxml4j.exceptions.InvalidFormatException;
import org.apache.poi.openxml4j.opc.OPCPackage;
import org.apache.poi.poifs.filesystem.POIFSFileSystem;
import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;

import psdi.mbo.DBShortcut;
import psdi.mbo.MboRemote;
import psdi.mbo.MboSetRemote;
import psdi.util.MXApplicationException;
import psdi.util.MXException;
import psdi.util.MXSystemException;
import psdi.webclient.controls.Table;
import psdi.webclient.controls.TableBody;
import psdi.webclient.controls.TableCol;
import psdi.webclient.system.beans.AppBean;
import psdi.webclient.system.controller.BaseInstance;
import psdi.webclient.system.controller.ComponentInstance;
import psdi.webclient.system.controller.UploadFile;
import psdi.webclient.system.controller.WebClientEvent;

public abstract class ExcelImportBean extends AppBean{

	/**
	 * Supplies the sheet name, the list of column attributes, the extra-title flag and the
	 * supported action-type modes used during both reading and saving.
	 */
	protected MboExcel excelModel;
    protected String datasrc;
    protected String mboName;
    protected String mboIdName;
    /**
     * Built from mboIdName by splitting on commas, e.g. "SITEID,ASSETNUM" gives two key
     * attributes; it stays null when mboIdName is null.
     */
    private String[] mboIdArray;

    /**
     * Reset at the start of an upload and reported together with the row count in the uploadinfo
     * message.
     */
    protected int successCount;
    protected int failCount;
    
    /**
     * Set true by a completed saveData so a second save is rejected with alreadyexecuteimp;
     * importdata sets it back to false.
     */
    protected boolean hasBeenImported = false;
    
    
    protected abstract void settingCustomImport();
    
	@Override
	protected void initialize() throws RemoteException, MXException {
		super.initialize();
		// The subclass hook must run before the split below, because mboIdName is expected to be
		// assigned inside it.
		settingCustomImport();
		mboIdArray = (mboIdName==null)?null:mboIdName.split(",");
	}
	
	//For 上傳檔案及寫入至Mbo
	@SuppressWarnings({ "rawtypes", "unchecked" })
	public int importdata() throws NoSuchMethodException, IllegalAccessException, InvocationTargetException, RemoteException, MXException {
		try {
			// The counters are zeroed only when runLongOp returns true, and the workbook is
			// processed only once hasLongOpCompleted reports true.
			if (clientSession.runLongOp(this, "importdata")) {
				successCount = 0;
				failCount = 0;
			}
			
			if (clientSession.hasLongOpCompleted()) {
				Workbook wb = getUploadFileExcel();
				List<Map<String,String>> importDatas = null;
				// The sheet name is the model's Mbo name, or the Excel file name when that is
				// null.
				if (excelModel!=null) importDatas = readExcel(wb, (excelModel.getMboName()==null)?excelModel.getExcelFileName():excelModel.getMboName());
				MboSetRemote dialogMboSet = app.getDataBean(datasrc).getMboSet();
				
				if (dialogMboSet != null) {
					// Earlier staging rows are deleted and saved first, so the table holds only
					// this upload's rows.
					if (!dialogMboSet.isEmpty()) {
						dialogMboSet.deleteAll();
						dialogMboSet.save();
					}
					setImportDataToMbo(importDatas,dialogMboSet);
				}
				// The summary is added only when the staging set has no warnings of its own; its
				// parameters are the rows read, successCount and failCount.
				boolean containsWarnings = dialogMboSet.hasWarnings();
				if (!containsWarnings) {
					Object param[] = { importDatas.size(), successCount, failCount };
					clientSession.addWarning(new MXApplicationException("CustomMsg", "uploadinfo", param));
				}
				
				hasBeenImported = false;
				app.getDataBean(datasrc).refreshTable();
				app.getDataBean(datasrc).fireStructureChangedEvent();
			}
			return 1;
		} catch (InvalidFormatException e) {
			e.printStackTrace();
			throw new MXSystemException("iface", "ioerror", e);
		} catch (IOException e) {
			e.printStackTrace();
			throw new MXSystemException("iface", "ioerror", e);
		}
	}

	//將上傳的Excel資料，寫入至tableMbo
	private void setImportDataToMbo(List<Map<String,String>> importDatas, MboSetRemote mboSet) throws RemoteException, MXException {
		// Each sheet row becomes one new staging record; map keys are attribute names (including
		// the action-type key) and values are cell text.
		for (Map<String,String> impData : importDatas) {
			MboRemote newMbo = mboSet.addAtEnd();
			for (String columnTitle : impData.keySet()) {
				newMbo.setValue(columnTitle, impData.get(columnTitle));
			}
		}
	}
	
	//讀取Excel工作表，以<Columnattribyte,<CellIndex>>組成Map，再以此Map讀取該欄的資料，組成<Row#,Rowdata>List
	private List<Map<String,String>> readExcel(Workbook wb, String mboname) throws IOException, MXException {
		// A missing sheet raises IOException, which importdata turns into an iface ioerror
		// MXSystemException.
		Sheet sheet = wb.getSheet(mboname); //依名稱取得工作表
		if (sheet == null) {
			throw new IOException(" 無對應的工作表!");
		}

		final int FIRST_ROW_INDEX = 0;
		int preTitleCnt = 0;
		// With an extra title row the header is row 1 and data starts at row 2; otherwise the
		// header is row 0 and data starts at row 1. The post-increment on the next line moves
		// preTitleCnt past the header.
		if (excelModel.containsExtraTitle()) preTitleCnt++;
		
		//以Columnattribyte為key,組成cellINdex map - <Columnattribyte,<CellIndex>>
		Map<String, Integer> title2CellIndexMap = new HashMap<String, Integer>();
		Row titleRow = sheet.getRow(FIRST_ROW_INDEX+preTitleCnt++);
		// Columns are identified by the header cell's comment text, compared case-insensitively,
		// not by the visible header text. Unmatched columns are ignored, and if two headers carry
		// the same comment the later column index wins.
		for (int c=0;c<titleRow.getPhysicalNumberOfCells(); c++) {			
			Cell cell = titleRow.getCell(c);
			String commentStr = cell.getCellComment().getString().getString();
			if (MboExcel.getActionTypeKey().equalsIgnoreCase(commentStr)) {
				title2CellIndexMap.put(MboExcel.getActionTypeKey(), c);
			} else {
				// The model's spelling of the attribute is stored as the key, whatever the case of
				// the comment.
				for (String colAttr : excelModel.getExcelColumnAttributeList()) {
					if (colAttr.equalsIgnoreCase(commentStr)) {
						title2CellIndexMap.put(colAttr,c);
						break;
					}
				}
			}
		}
		
		List<Map<String,String>> importDatas = new ArrayList<Map<String,String>>();
		// The loop runs to the last row index; a blank row in between is skipped.
		for (int r=FIRST_ROW_INDEX+preTitleCnt; r <= sheet.getLastRowNum(); r++) {
			Row row = sheet.getRow(r);
			if (row == null) continue;
			Map<String,String> importRow = new HashMap<String,String>();
			// Every matched column is read for every row, so a blank cell still yields an entry
			// with whatever getCellValueAsString returns for it.
			for (String colTitle : title2CellIndexMap.keySet()) {
				int cellIndex = title2CellIndexMap.get(colTitle);
				Cell cell = row.getCell(cellIndex);
				String cellValue = MboExcel.getCellValueAsString(cell);
				importRow.put(colTitle, cellValue);
			}
			// A row that exists but holds only empty cells is still added.
			importDatas.add(importRow); 
		}
		
		return importDatas;
		
	}


	@SuppressWarnings("rawtypes")
	public int saveData() throws MXException, Exception {
		MboSetRemote tableMboSet = app.getDataBean(datasrc).getMboSet();
		if (hasBeenImported) throw new MXApplicationException("CustomMsg", "alreadyexecuteimp");
		try {
			//判斷是否有資料執行匯入動作
			if (tableMboSet.isEmpty()) throw new MXApplicationException("CustomMsg", "norownoimp");
			int errorCnt = executeImportMBO(tableMboSet);
			
			boolean containsWarnings = tableMboSet.hasWarnings();
			if (!containsWarnings) {
				// For example, 10 staged rows with 3 errors give 10, 7, 3. Rows marked as an
				// unsupported action type are not counted as errors.
				Object param[] = { tableMboSet.count(), tableMboSet.count()-errorCnt, errorCnt };
				clientSession.addWarning(new MXApplicationException("CustomMsg", "importstatus", param));
			}
			
			app.getDataBean(datasrc).refreshTable();
			app.getDataBean(datasrc).fireStructureChangedEvent();
			hasBeenImported = true;
		} catch (MXApplicationException e) {
			clientSession.addWarning(e);
		}
		refreshTable();
		return 1;
	}

	//執行ActionType動作且儲存至DB
	@SuppressWarnings("rawtypes")
	private int executeImportMBO(MboSetRemote tableMboSet) throws MXApplicationException, MXException, Exception {
		int errorCnt = 0;
		// One DBShortcut serves the whole pass and is closed in the finally block, even when an
		// exception escapes the loop.
		DBShortcut dbs = DBUtil.getDBShortcut();
		try {
			for (MboRemote impMbo = tableMboSet.moveFirst(); impMbo != null; impMbo = tableMboSet.moveNext()) {
				try {
					// Validation runs before the action. A DataValidationApplicationException
					// stores its own message without the failure prefix used by the other catches.
					checkDataValid(impMbo);
					String actType = impMbo.getString(MboExcel.getActionTypeKey());
					// Membership in the supported modes is an exact, case-sensitive list lookup,
					// while the branches below compare case-insensitively. A supported mode other
					// than A, U or D leaves ImpStatus unchanged and is not counted.
					if (Arrays.asList(excelModel.getSupportActionTypeModes()).contains(actType)) {
						if ("A".equalsIgnoreCase(actType)) {
							// Without key attributes the add is delegated to the subclass's SQL;
							// with keys it goes through doAddUpdateAct.
							if (mboIdArray == null) doAddActBySQL(impMbo, dbs); else
							doAddUpdateAct(impMbo, dbs, true);
							impMbo.setValue("ImpStatus", "新增成功",11L);
						} else if ("U".equalsIgnoreCase(actType)) {
							doAddUpdateAct(impMbo, dbs, false);
							impMbo.setValue("ImpStatus", "更新成功",11L);
						} else if ("D".equalsIgnoreCase(actType)) {
							doDelAct(impMbo, dbs);
							impMbo.setValue("ImpStatus", "刪除成功",11L);
						}
					} else {
						impMbo.setValue("ImpStatus", "[ActionTyp不支援]",11L);
					}
				} catch (DataValidationApplicationException ex) {
					impMbo.setValue("ImpStatus", ex.getLocalizedMessage(),11L);
					errorCnt++;
				} catch (MXApplicationException e) {
					impMbo.setValue("ImpStatus", "匯入失敗！ " + e.getLocalizedMessage(), 11L);
					errorCnt++;
				} catch (MXException e) {
					impMbo.setValue("ImpStatus", "匯入失敗！ " + e.getLocalizedMessage(), 11L);
					errorCnt++;
				} catch (Exception e) {
					impMbo.setValue("ImpStatus", "匯入失敗！ " + e.getLocalizedMessage(), 11L);
					errorCnt++;
				}
			}
			return errorCnt;
		} finally {
			dbs.close();
		}
	}

	//將單引號跳脫，避免SQL注入
	private static String escapeSqlValue(String value) {
		// Doubles single quotes, e.g. it's becomes it''s. A null stays null, and string
		// concatenation by the callers then puts the text null between the quotes.
		return (value == null) ? null : value.replace("'", "''");
	}

	//新增與修改動作
	private void doAddUpdateAct(MboRemote importMbo, DBShortcut dbs, boolean isNew) throws MXException, Exception {
		MboSetRemote targetMboSet = null;
		// Builds one equality test per key, e.g. keys SITEID, ASSETNUM with values A, 100 give
		// "SITEID='A'  AND ASSETNUM='100' ".
		String[] mboIdValArray = new String[mboIdArray.length];
		StringBuffer whereBuffer = new StringBuffer();
		for (int i=0; i< mboIdArray.length; i++) {
			mboIdValArray[i] = importMbo.getString(mboIdArray[i]);
			if (i > 0) whereBuffer.append(" AND ");
			whereBuffer.append(mboIdArray[i]).append("=").append("'"+escapeSqlValue(mboIdValArray[i])+"' ");
			System.out.println("### ExcelImportBean.doAddUpdateAct() >>  mboIdArray["+i+"] = "+mboIdArray[i]+" , mboIdValArray["+i+"] = "+mboIdValArray[i]);
		}

		MboRemote targetMbo = null;
		// Opens an ad-hoc set of mboName records named "$"+mboName, filtered by the key where
		// clause.
		targetMboSet = importMbo.getMboSet("$"+mboName, mboName, whereBuffer.toString());
		if (isNew) {
			// An add requires that no record matches the keys, and an update requires at least one
			// match; the update uses the first.
			if (!targetMboSet.isEmpty()) throw new MXApplicationException(" ", " ID已存在");
			targetMbo = targetMboSet.add();
			// Key values are copied here because doSyncMboData skips key attributes.
			for (int i=0; i< mboIdArray.length; i++) {
				targetMbo.setValue(mboIdArray[i], mboIdValArray[i], 11L);			
			}
		} else {
			if (targetMboSet.isEmpty()) throw new MXApplicationException(" ", " 該ID無資料可更新");
			targetMbo = targetMboSet.getMbo(0);
		}

		if (targetMbo != null) {
			doSyncMboData(importMbo,targetMbo);
			// The set is saved and closed only when changes are pending.
			if (targetMboSet.toBeSaved()) {
				targetMboSet.save();
				targetMboSet.close();
			}
		}
	}

	/**
	 * Finds the first record matching the key values and deletes it. The set is saved only when
	 * the delete left changes pending.
	 */
	protected void doDelAct(MboRemote importMbo, DBShortcut dbs) throws RemoteException, MXException, Exception {
		MboSetRemote targetMboSet = null;
		try {
			String[] mboIdValArray = new String[mboIdArray.length];
			StringBuffer whereBuffer = new StringBuffer();
			for (int i=0; i< mboIdArray.length; i++) {
				mboIdValArray[i] = importMbo.getString(mboIdArray[i]);
				if (i > 0) whereBuffer.append(" AND ");
				whereBuffer.append(mboIdArray[i]).append("=").append("'"+escapeSqlValue(mboIdValArray[i])+"' ");
				System.out.println("### ExcelImportBean.doDelAct() >>  mboIdArray["+i+"] = "+mboIdArray[i]+" , mboIdValArray["+i+"] = "+mboIdValArray[i]);
			}

			MboRemote targetMbo = null;
			targetMboSet = importMbo.getMboSet("$"+mboName, mboName, whereBuffer.toString());
			if (targetMboSet.isEmpty()) throw new MXApplicationException(" ", " 該ID無資料可刪除");
			targetMbo = targetMboSet.getMbo(0);

			if (targetMbo != null) {
				targetMbo.delete();
			}
			if (targetMboSet.toBeSaved()) {
				targetMboSet.save();
				targetMboSet.close();
			}
		} catch (MXException e) {
			e.printStackTrace();
			throw e;
		} catch (Exception e) {
			e.printStackTrace();
			throw e;
		}
	}
	
	//執行SQL
	protected abstract void doAddActBySQL(MboRemote importMbo, DBShortcut dbs) throws MXException, Exception;
	
	//檢查Excel上傳資料格式與內容
	protected abstract void checkDataValid(MboRemote importMbo) throws DataValidationApplicationException, MXApplicationException, Exception;
	
	//同步將importMbo的屬性數值設至targetMbo
	protected void doSyncMboData(MboRemote importMbo,MboRemote targetMbo) throws RemoteException, MXException, Exception {
		if (importMbo != null && targetMbo != null) {
			try {
				// Copies every model column except the key attributes, which identify the target
				// rather than update it.
				for (String colAttr : excelModel.getExcelColumnAttributeList()) {
					String value = importMbo.getString(colAttr);
					// An empty value is skipped so the target keeps its current value for that
					// attribute.
					if (StringUtil.isEmpty(value)) continue; //該屬性值為空
					boolean isIdAttr = false;
					for (int i=0; i< mboIdArray.length; i++) {
						if (mboIdArray[i].equalsIgnoreCase(colAttr)) {
							isIdAttr = true;
							break;
						}
					}
					// Values are set without access flags, unlike the ImpStatus writes, so field
					// validation on the target applies.
					if (!isIdAttr) targetMbo.setValue(colAttr, StringUtil.getStringNonNull(value));
				}
			} catch (MXException e) {
				e.printStackTrace();
				throw e;
			} catch (Exception e) {
				e.printStackTrace();
				throw e;
			}
		} else {
			// Either record being null is reported as an application error.
			throw new MXApplicationException("ExcelImportBeanTemplate ERROR", "MBO資料不可為空");
		}
	}


	/**
	 * Looks up two fixed table controls and builds one TableCol per model column, each cloning the
	 * first component of the first body child, then refreshes the table.
	 */
	private void testTableCol() throws RemoteException, MXException, UnsupportedEncodingException, XPathExpressionException {
		Table tableCtrl = (Table)clientSession.getControlInstance("HazardImport_Table");
		TableBody tableBodyCtrl = (TableBody)clientSession.getControlInstance("HazardImport_TableBody");

		System.out.println("### tableCtrl XXX = "+tableCtrl);
		System.out.println("### tableBodyCtrl XXX = "+tableBodyCtrl);
		System.out.println("### tableCtrl ZZZ = "+tableBodyCtrl.getTableControl());
		tableBodyCtrl.setTableControl(tableCtrl);

		//取得所有Children
		List<BaseInstance> tableBodyChildList = tableBodyCtrl.getChildren();
		
		//取得所有TableCol物件與子Com物件
		int tableColChildIndex = -1;
		// Finds the last TableCol child, and the next line moves past it, e.g. children [TableCol,
		// TableCol, other] give index 2.
		for (int i=0; i<tableBodyChildList.size(); i++) {
			BaseInstance bi = tableBodyChildList.get(i);
			if ("TableCol".equals(bi.getClass().getSimpleName())) tableColChildIndex = i;
		}
		if (tableColChildIndex >= 0) tableColChildIndex++;
		
		// The first child is cast to TableCol, and its first component is the template for every
		// new column.
		ComponentInstance firstComponent = (ComponentInstance)((TableCol)tableBodyChildList.get(0)).getComponents().get(0);

		int count = 1;
		for (int i=0; i<excelModel.getExcelColumnSize(); i++) {
			String columnKey = "";
			
			TableCol tableColCtrl = new TableCol();
			tableColCtrl.setWebClientSession(clientSession);
			tableColCtrl.setProperty("id", "HazardImport_TableCol_N" + count);
			tableColCtrl.setProperty("dataattribute", columnKey);
			tableColCtrl.resetDataSource(datasrc);
			tableColCtrl.setRenderId(tableBodyCtrl.getRenderId() + "_tcol");
			tableColCtrl.setTableControl(tableCtrl);
			tableColCtrl.broadcastEvent(new WebClientEvent("initialize", tableColCtrl.getId(), null, clientSession));

			ComponentInstance component = ((ComponentInstance)(firstComponent).clone(tableColCtrl.getProperty("id") + "-tc"));
			tableColCtrl.addComponent(component);
			// Only columns numbered 10 and 11 are inserted, one after the other at the computed
			// position; the rest are built but not added.
			if (count >= 10 && count <= 11) tableBodyChildList.add(tableColChildIndex++, tableColCtrl);
			
			count++;
		}
		// Removes the first body child after the template has been taken from it.
		tableBodyChildList.remove(0);
		for (BaseInstance bi : tableBodyChildList) {
			if ("TableCol".equals(bi.getClass().getSimpleName())) {
				System.out.println("###\t > columnControls 2= "+bi+" >> "+bi.getProperty("dataattribute") );
			}
		}

		app.getDataBean(datasrc).refreshTable();
		app.getDataBean(datasrc).fireStructureChangedEvent();
	}


	//取得上傳檔案的WorkBook
	protected Workbook getUploadFileExcel() throws IOException, InvalidFormatException, MXApplicationException {
		// The upload is read from the app attribute importfile, and a missing file raises an
		// application error.
		UploadFile file = (UploadFile)app.get("importfile");
		if (file==null) throw new MXApplicationException("匯入 ", " 無上傳檔案!");

		String fileName = file.getFileName();
		// The extension is taken after the last dot and compared case-insensitively. Any extension
		// other than xls or xlsx yields a null workbook.
		String ext = fileName.substring(fileName.lastIndexOf(".")+1);
		// The whole upload is buffered in memory before POI parses it.
		byte[] fileBytes = file.getFileOutputStream().toByteArray();
		ByteArrayInputStream inputStream = new ByteArrayInputStream(fileBytes);
		Workbook workbook = null;
		if ("xls".equalsIgnoreCase(ext)) {
			POIFSFileSystem fs = new POIFSFileSystem(inputStream);
			workbook = new HSSFWorkbook(fs);
		} else if ("xlsx".equalsIgnoreCase(ext)) {
			OPCPackage pkg = OPCPackage.open(inputStream);
			workbook = new XSSFWorkbook(pkg);
		}

		return workbook;
	}



	/**
	 * An inner, non-static class, so each instance is tied to a bean instance. The error group is
	 * a fixed prefix and the error key holds the message.
	 */
	public class DataValidationApplicationException extends MXApplicationException {
		private static final long serialVersionUID = 1L;

		private int dataNum=0;

		public DataValidationApplicationException(String errorMsg) {
			super("資料驗證有誤：\n", errorMsg);
		}

		public void setDataNum(int dataNum) {
			this.dataNum = dataNum;
		}

		/**
		 * With a positive row number a row marker is added, e.g. dataNum 5 appends "(第 5 筆資料)";
		 * zero or a negative value leaves it out.
		 */
		public String getErrorMessage() {
			if (dataNum > 0) {
				return getErrorGroup()+" #"+getErrorKey()+" \n(第 "+dataNum+" 筆資料)";
			}
			return getErrorGroup()+" #"+getErrorKey();

		}
	}
}
