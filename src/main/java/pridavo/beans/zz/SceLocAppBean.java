/*
 * Starts a spreadsheet export of the list's current query: the complete where clause is converted
 * and encoded, stored in the HTTP session, and a modal popup opens the export action URL.
 */
package pridavo.beans.zz;

import common.util.StringUtil;

import java.rmi.RemoteException;

import psdi.util.MXException;
import psdi.webclient.system.beans.AppBean;

public class SceLocAppBean extends AppBean {

	public int EXPEXCEL() throws RemoteException, MXException {
		// getCompleteWhere gives the whole filter on this bean's set, so the export follows the
		// list's current query.
		String qbeStr = this.getCompleteWhere();
		String searchStr = StringUtil.string2Unicode(qbeStr);
		searchStr = StringUtil.encode(searchStr);
		StringBuffer url = new StringBuffer();
		url.append(this.clientSession.getRequest().getContextPath());
		url.append("/ExportMboExcel.do?xlsx=true");
		this.clientSession.getHttpSession().setAttribute("searchStr", searchStr); // 查詢條件放 session，不經網址
		// 这里需要指定导出类名
		url.append("&excelcls=SCEMboExcel");
		url.append("&" + this.clientSession.getUISessionUrlParameter());
		
		String options = "width=700,height=450,status=yes,resizable=yes,top=100,left=200,dependent=yes," +
				         "alwaysRaised=no,modal=yes";
		
		this.clientSession.getCurrentApp().openURL(url.toString(), true, null, options);
		return 1;
	}
}
