/*
 * After a new attachment row is inserted, reads a brace-wrapped list of document types from the
 * triggering control's textcss property. It publishes the list as the app property DocTypeItems
 * and presets DOCTYPE to the first entry.
 */
package pridavo.beans.doclinks;

import common.util.StringUtil;

import java.rmi.RemoteException;

import psdi.util.MXException;
import psdi.webclient.beans.doclinks.AddDocLinksBean;
import psdi.webclient.system.controller.ControlInstance;

public class CustAddDocLinksBean extends AddDocLinksBean {
	
	@Override
	public synchronized void insert() throws MXException, RemoteException {
	    super.insert();
		ControlInstance control = clientSession.getCurrentEvent().getSourceControlInstance();
		String specDocTypes = control.getProperty("textcss");
		if(!StringUtil.isEmpty(specDocTypes) && specDocTypes.startsWith("{") && specDocTypes.endsWith("}")) {
			// Single quotes become double quotes, so {'abc','bcd'} is stored and parsed as
			// {"abc","bcd"}.
			specDocTypes = specDocTypes.replace("'", "\"");
			app.setProperty("DocTypeItems", specDocTypes);
			String currentDocType = getSpecDocType(specDocTypes);
			if(currentDocType != null) {
				getMbo().setValue("DOCTYPE", currentDocType);
			}
		}
	}
	
	/**
	 * 以字串取出要預設的文件類型
	 * @param specDocTypes -- 字串格式{"abc*(tab)0.2","bcd*(tab)1.5"}
	 * @return 第一個文件類型，格式不符時為 null
	 */
	private String getSpecDocType(String specDocTypes) {
		// Example: {"abc","bcd"} splits on "," into {"abc, which yields abc, and a single {"abc"}
		// also yields abc. A list not starting with {" returns null, and DOCTYPE is left alone.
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
