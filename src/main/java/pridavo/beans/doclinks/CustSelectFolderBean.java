/*
 * When the folder selection dialog initializes, reads a brace-wrapped list of document types from
 * the triggering control's textcss property. It stores the list as the app property DocTypeItems
 * and presets DOCTYPE to the first entry.
 */
package pridavo.beans.doclinks;

import com.ibm.ism.content.mriu.StringUtil;

import java.rmi.RemoteException;

import psdi.util.MXException;
import psdi.webclient.beans.doclinks.SelectFolderBean;
import psdi.webclient.system.controller.ControlInstance;

public class CustSelectFolderBean extends SelectFolderBean {
	
	@Override
	protected void initialize() throws MXException, RemoteException {
		super.initialize();
		ControlInstance control = clientSession.getCurrentEvent().getSourceControlInstance();
		String specDocTypes = control.getProperty("textcss");
		// Unlike the add-attachment bean, single quotes are kept here. So {'abc','bcd'} is stored
		// as given, getSpecDocType returns null for it, and DOCTYPE stays unchanged.
		if(!StringUtil.isEmpty(specDocTypes) && specDocTypes.startsWith("{") && specDocTypes.endsWith("}")) {
			app.setProperty("DocTypeItems", specDocTypes);
			String currentDocType = getSpecDocType(specDocTypes);
			if(currentDocType != null) {
				getMbo().setValue("DOCTYPE", currentDocType);
			}
		}
	}
	
	/**
	 * 以字串取出要預設的文件類型
	 * @param specDocTypes -- 字串格式{"time","interval"}
	 * @return 第一個文件類型，格式不符時為 null
	 */
	private String getSpecDocType(String specDocTypes) {
		// Example: {"x","y"} yields x, and {"x"} also yields x; anything not starting with {"
		// yields null.
		if(specDocTypes.startsWith("{\"")) {
			if(specDocTypes.contains("\",\"")) {
				return specDocTypes.split("\",\"")[0].replace("{\"", "");
			}
			else {
				return specDocTypes.replace("{\"", "").replace("\"}", "");
			}
		}
		return null;
	}
}
