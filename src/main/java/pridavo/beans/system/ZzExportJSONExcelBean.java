/*
 * Runs a parameter dialog for an Excel export defined by a ZZ_JSON_EXCEL record, then starts the
 * export. initialize picks the definition either from the pushbutton's event value or from the
 * current record of the ZZ_JSONEXCEL app. It copies EXCEL_ID and NAME into the dialog's own
 * record, attaches domain lookups to input attributes, and walks the JSONEXCEL_DIALOG_PARAMS
 * control tree to relabel, require, hide or wire lookups on each input control. export_excel reads
 * values back from that record for the controls that initialize collected, so it depends on
 * initialize having run. It passes them to writeExcel and opens a popup to the ExportJSONExcel.do
 * servlet, which gets the definition through the HTTP session attribute "jsonMbo".
 */
package pridavo.beans.system;

import common.util.StringUtil;

import cpc.app.excel.ZzJsonExcel;
import cpc.app.excel.ZzJsonInput;

import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import psdi.mbo.MAXTableDomain;
import psdi.mbo.Mbo;
import psdi.mbo.MboRemote;
import psdi.mbo.MboSetRemote;
import psdi.mbo.MboValue;
import psdi.mbo.MboValueData;
import psdi.security.UserInfo;
import psdi.server.MXServer;
import psdi.util.MXApplicationException;
import psdi.util.MXException;
import psdi.webclient.controls.MultiPartTextbox;
import psdi.webclient.system.beans.DataBean;
import psdi.webclient.system.controller.BaseInstance;
import psdi.webclient.system.controller.ControlInstance;
import psdi.webclient.system.controller.WebClientEvent;

public class ZzExportJSONExcelBean extends DataBean {
	protected String mboName = "ZZ_JSON_EXCEL";
	/**
	 * Compared with the current app id: only this app may open the dialog without a pushbutton
	 * value.
	 */
	protected String appName = "ZZ_JSONEXCEL";
	/**
	 * Control id whose descendants are scanned for input controls.
	 */
	protected String paramUIName = "JSONEXCEL_DIALOG_PARAMS";

	/**
	 * Export definition chosen in initialize; export_excel uses it and stores it in the HTTP
	 * session.
	 */
	private ZzJsonExcel jsonMbo;
	/**
	 * This bean's own record, which holds the values the user types; its attribute names match the
	 * configured input names.
	 */
	private MboRemote inputMbo;
	/**
	 * Input controls found under paramUIName, in depth-first tree order; export_excel reads only
	 * these.
	 */
	private List<ControlInstance> inputInsList;

	protected void initialize() throws java.rmi.RemoteException, psdi.util.MXException {
		super.initialize();
		// 抓頁面上按鈕的value設定欲使用的excelId。
		// TODO mboset 物件需釋放避免無用錯誤
		WebClientEvent currentEvent = clientSession.getCurrentEvent();
		// A non-empty value means the dialog was opened from a pushbutton that names the EXCEL_ID.
		String targetExcelId = (String) currentEvent.getValue();

		// 取得目前的app id，用來判斷是否由JSONEXCEL app開啟
		String appId = app.getId();
		MXServer mxServer = MXServer.getMXServer();
		UserInfo userInfo = mxServer.getSystemUserInfo();
		// The language code is set on the system UserInfo before it opens the ZZ_JSON_EXCEL,
		// MAXDOMAIN and MAXTABLEDOMAIN sets below.
		userInfo.setLangCode("ZHT");
		// 如果targetExcelId有值，代表由pushbutton指定EXCEL_ID
		if (!StringUtil.isEmpty(targetExcelId)) {
			MboSetRemote jExMboSet = mxServer.getMboSet("ZZ_JSON_EXCEL", userInfo);
			// Single quotes are doubled so the id stays one SQL literal; for example O'X becomes
			// 'O''X'.
			jExMboSet.setWhere("EXCEL_ID='" + targetExcelId.replace("'", "''") + "' ");
			// reset is needed for the new where clause to take effect before isEmpty.
			jExMboSet.reset();
			if (jExMboSet.isEmpty()) {
				Object[] param = { "匯出JSON_EXCEL錯誤，pushbutton value='" + targetExcelId + "' 找不到對應的mbo。" };
				throw new psdi.util.MXApplicationException("CustomMsg", "CustomErrorWithParam", param);
			}
			jsonMbo = (ZzJsonExcel) jExMboSet.moveFirst();
		} else {
			// 如果targetExcelId是空值，代表目前由JSONEXCEL app開啟該Dialog
			// 若非由JSONEXCEL app開啟，報錯
			if (!appName.equalsIgnoreCase(appId)) {
				Object[] param = { "JSON_EXCEL Dialog錯誤，請確認pushbutton有設定value值！" };
				throw new psdi.util.MXApplicationException("CustomMsg", "CustomErrorWithParam", param);
			}
			// Without a button value, the definition is the record currently shown in the
			// ZZ_JSONEXCEL app.
			jsonMbo = (ZzJsonExcel) app.getAppBean().getMbo();
			targetExcelId = jsonMbo.getString("EXCEL_ID");
		}

		// The pushbutton branch already rejects an empty set, so this check guards the app-bean
		// branch.
		if (jsonMbo == null) {
			Object[] param = { "JSON_EXCEL Dialog錯誤，EXCEL_ID不存在 (" + targetExcelId + ")" };
			throw new psdi.util.MXApplicationException("CustomMsg", "CustomErrorWithParam", param);
		}

		inputInsList = new ArrayList<ControlInstance>();
		inputMbo = this.getMbo();
		inputMbo.setValue("EXCEL_ID", jsonMbo.getString("EXCEL_ID"));
		inputMbo.setValue("NAME", jsonMbo.getString("NAME"));
		// parseJSON is called before getInputConfigList is read below.
		jsonMbo.parseJSON();

		// 取得要輸入之參數
		List<ZzJsonInput> inputConfigList = jsonMbo.getInputConfigList();
		Map<String, String> paramLookupMap = new HashMap<String, String>();// key 為 inputName，value 為 lookup 名稱。
		for (ZzJsonInput inputConfig : inputConfigList) {
			String inputName = inputConfig.getInputName();
			String iDomainId = inputConfig.getDomainId();
			String iSourceAttr = inputConfig.getSourceAttr();
			String iLookup = inputConfig.getLookup();

			// 若無DOMAINID 判別為common的lookup dialog，不進行後續domain的設定。
			if (iDomainId != null) {
				MboSetRemote dMboSet = mxServer.getMboSet("MAXDOMAIN", userInfo);
				dMboSet.setWhere("domainid='" + iDomainId + "' ");
				dMboSet.reset();
				if (dMboSet.isEmpty()) {
					// A missing domain does not abort the dialog; the error text is written into
					// the input field itself.
					inputMbo.setValue(inputName, "domainid(" + iDomainId + ")錯誤");
				} else {
					String domainType = dMboSet.moveFirst().getString("domaintype");
					String sourceTable;
					String sourceAttr;
					String lookup;

					// Only ALN and TABLE domain types are handled; any other type leaves the input
					// without a lookup.
					if ("ALN".equalsIgnoreCase(domainType)) {
						sourceTable = "ALNDOMAIN";
						sourceAttr = "value";
						lookup = "valuelist";
						setAttributeDomain(inputName, iDomainId, sourceAttr, sourceTable);
						paramLookupMap.put(inputName, lookup);
					} else if ("TABLE".equalsIgnoreCase(domainType)) {
						MboSetRemote tableMboSet = mxServer.getMboSet("MAXTABLEDOMAIN", userInfo);
						tableMboSet.setWhere("domainid='" + iDomainId + "' ");
						tableMboSet.reset();
						MboRemote tableMbo = tableMboSet.moveFirst();
						sourceTable = tableMbo.getString("objectname");
						// 若TABLE型態有設定SOURCE_ATTR與LOOKUP
						// 不另外從MAXTABLEDOMAIN抓取VALUECOL與DESCCOL
						// 改從輸入參數的配置進行設定。
						if (iSourceAttr != null && iLookup != null) {
							sourceAttr = iSourceAttr;
							lookup = iLookup;
							setAttributeDomain(inputName, iDomainId, sourceAttr, sourceTable);
							paramLookupMap.put(inputName, lookup);
						} else {
							Object[] param = { "欄位「" + inputName + "」找不到 sourceAttr 或 lookup 的配置內容。(TableDomain)" };
							throw new psdi.util.MXApplicationException("CustomMsg", "CustomErrorWithParam", param);
						}
					}
				}
			}
		}
		// 取得所有共用的input output 要顯示參數之表格資訊，並利用其設定DIALOG 之 LABEL 與
		// DATAATTRIBUTE
		// 利用traverse 遞迴抓取體裏面component 指定到inputInsList
		ControlInstance control = clientSession.getControlInstance(paramUIName);
		for (BaseInstance childControl : control.getChildren()) {
			findChildrenInput(childControl, "	");
		}

		// 先以traverse 找所有control。再以 inputName 當key，去搜尋inputMbo
		// 對lookup dialog的component 設定 visibility , label , lookup, inputMode
		boolean isMatch;
		// Each control is matched to a config by dataattribute, ignoring case. Configs without a
		// label never match, so their controls are hidden the same way as controls with no config
		// at all.
		for (ControlInstance ci : inputInsList) {
			isMatch = false;
			for (ZzJsonInput inputConfig : inputConfigList) {
				String inputName = inputConfig.getInputName();
				String label = inputConfig.getLabel();
				boolean isRequired = inputConfig.isRequired();
				if (label != null) {
					if (inputName.equalsIgnoreCase(ci.getProperty("dataattribute"))) {
						ci.setProperty("label", label);
						// 初始設定DATAATTRIBUTE 之 INPUTMODE 為default，必填者再設為REQUIRED。
						ci.setProperty("INPUTMODE", "default");
						isMatch = true;
						if (isRequired) {
							ci.setProperty("INPUTMODE", "REQUIRED");
						}
						// The first matching config wins.
						break;
					}
				}
			}
			if (!isMatch) {
				ci.setVisibility(false);
			}
			// 若存在lookup domain對應者，將lookup 作業進行設定。
			String dataAttr = ci.getProperty("dataattribute");
			// The map keys are scanned with equalsIgnoreCase instead of calling get, because
			// HashMap lookups are case-sensitive.
			for (String paramId : paramLookupMap.keySet()) {
				if (dataAttr.equalsIgnoreCase(paramId)) {
					ci.setProperty("lookup", paramLookupMap.get(paramId));
					break;
				}
			}
			// 若DATA TYPE為布林類型(12)，將inputmode調整為default。
			MboValueData mvd;
			// If reading the value data throws, the stack trace is printed and the loop moves on
			// to the next control.
			try {
				mvd = inputMbo.getMboValueData(dataAttr);
				// This runs after the label loop, so it overrides a REQUIRED mode set there for a
				// boolean field.
				if (mvd.getTypeAsInt() == 12) {
					ci.setProperty("inputmode", "default");
				}
			} catch (Exception ex) {
				ex.printStackTrace();
			}
		}
		// Both events are fired so the dialog redraws with the new record values and control
		// properties.
		fireDataChangedEvent();
		fireStructureChangedEvent();
	}

	// 重載mboValueListener ， 在使用者點選 lookup 動作時，進行過濾。
	private void setAttributeDomain(String attr, final String domainId, final String sourceAttr, final String sourceTable) throws MXException {
		MboValue mv = ((Mbo) inputMbo).getMboValue(attr);
		// The anonymous MAXTableDomain builds the lookup list each time getList is called. It
		// relates the record to sourceTable with the condition 1=1, filters by domainid only for
		// ALNDOMAIN, and maps sourceAttr onto attr so that choosing a row copies its sourceAttr
		// value into the input.
		MAXTableDomain mvl = new MAXTableDomain(mv) {
			@Override
			public MboSetRemote getList() throws MXException, RemoteException {
				setRelationship(sourceTable, "1=1");
				if ("ALNDOMAIN".equalsIgnoreCase(sourceTable)) { // 只有 ALNDOMAIN 有 domainid 欄位
				setListCriteria("domainid='" + domainId + "' ");
				}

				// Callers only pass a non-null domain id, so for them the key map is always set.
				if (domainId != null) {
					setDomainId(domainId);
					String[] targetKeys = { attr };
					String[] sourceKeys = { sourceAttr };
					setLookupKeyMapInOrder(targetKeys, sourceKeys);
				}
				return super.getList();
			}
		};
		mv.addMboValueListener(mvl);
	}

	/**
	 * Builds a map keyed by dataattribute from inputMbo, checking every collected control, hidden
	 * ones included. Null values are left out, so writeExcel sees a missing key rather than a
	 * null. It returns 1 after the popup is opened.
	 */
	public int export_excel() throws MXException, RemoteException {
		List<ZzJsonInput> inputConfigList = jsonMbo.getInputConfigList();
		Map<String, Object> paramMap = new HashMap<String, Object>();

		for (ControlInstance inputIns : inputInsList) {
			String label = inputIns.getProperty("label");
			String key = inputIns.getProperty("dataattribute");
			for (ZzJsonInput inputConfig : inputConfigList) {
				String inputName = inputConfig.getInputName();
				if (inputName.equalsIgnoreCase(key)) {
					MboValueData mvd = inputMbo.getMboValueData(key);

					// The required check uses the record's value data, not the control's INPUTMODE
					// property.
					if (mvd.isNull() && mvd.isRequired()) {
						Object[] param = { "「" + label + "」參數，為必填，請輸入後再匯出。" };
						throw new psdi.util.MXApplicationException("CustomMsg", "CustomErrorWithParam", param);
					}
					if (!mvd.isNull()) {
						// 3: 日期，4: 日期時間，12: 布林
						if (mvd.getTypeAsInt() == 3 || mvd.getTypeAsInt() == 4) {
							paramMap.put(key, mvd.getDataAsDate());
						} else if (mvd.getTypeAsInt() == 12) {
							paramMap.put(key, mvd.getDataAsBoolean());
						} else {
							paramMap.put(key, mvd.getData());
						}
					}
				}
			}
		}
		// Any failure while writing the file, building the URL or opening the popup is printed and
		// rethrown as one message naming the EXCEL_ID; the original exception is not attached.
		try {
			// write Excel
			jsonMbo.writeExcel(paramMap);

			// write servlet URL
			StringBuffer url = new StringBuffer();
			url.append(clientSession.getRequest().getContextPath());
			url.append("/ExportJSONExcel.do?");
			// The UI session parameter ties the servlet request to this UI session.
			url.append(clientSession.getUISessionUrlParameter());
			// The servlet receives the definition through this session attribute, so each export
			// overwrites the one before it in the same HTTP session.
			clientSession.getHttpSession().setAttribute("jsonMbo", jsonMbo);

			// 開popup
			String options = "width=700,height=450,status=yes,resizable=yes,top=100,left=200,dependent=yes,alwaysRaised=no,modal=yes";
			clientSession.getCurrentApp().openURL(url.toString(), true, null, options);

		} catch (Exception ex) {
			System.out.println("### ZzExportJSONExcelBean.export_excel() Exception ");
			ex.printStackTrace();
			Object[] param = { "「匯出EXCEL報表」(" + jsonMbo.getString("EXCEL_ID") + ") 錯誤！ " };
			throw new psdi.util.MXApplicationException("CustomMsg", "CustomErrorWithParam", param);
		}

		return 1;
	}

	// 利用 tree(parent-children structure) 遞迴取得完整component。
	@SuppressWarnings("unused")
	private boolean findChildrenInput(BaseInstance ins, String indent) {
		String controlName = ins.getDescriptor().getName().toUpperCase();
		if (ins.getClass().equals(MultiPartTextbox.class)) {
			inputInsList.add((ControlInstance) ins);
		} else if (ins.getClass().equals(ControlInstance.class)) {
			if (controlName.equalsIgnoreCase("CHECKBOX")) {
				inputInsList.add((ControlInstance) ins);
			}
			if (controlName.equalsIgnoreCase("TEXTBOX")) {
				inputInsList.add((ControlInstance) ins);
			}
		}
		// TODO-- various input componet
		if (ins.getChildCount() == 0) {
			return false;
		}
		for (BaseInstance child : ins.getChildren()) {
			findChildrenInput(child, indent + "	");
		}
		return true;
	}
}
