/*
 * Data bean behind an image editor. One event selects the current image-library row by its unique
 * ID. Another decodes a JSON payload from the client and adds a ZZ_IMGLIB_SVG child record under
 * the current row, with the creation time parsed by the bean's shared date formatter.
 */
package pridavo.beans.zz;

import com.ibm.json.java.JSON;
import com.ibm.json.java.JSONObject;

import common.util.StringUtil;

import java.io.IOException;
import java.rmi.RemoteException;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;

import psdi.mbo.MboRemote;
import psdi.mbo.MboSetRemote;
import psdi.util.MXException;
import psdi.webclient.system.beans.DataBean;
import psdi.webclient.system.controller.WebClientEvent;

/**
 * 影像圖編輯 DataBean
 */
public class ZzMxImageEditorDataBean extends DataBean {
	
	/**
	 * The pattern is year-month-day hour:minute with no seconds; a CREATEDATE in any other shape
	 * fails with ParseException.
	 */
	private DateFormat dateFormatter;
	
	public ZzMxImageEditorDataBean() {
		dateFormatter = new SimpleDateFormat("yyyy-MM-dd HH:mm");
	}
	
	/**
	 * 圖庫參數修改。
	 * <p>
	 * 圖編切換儀表板，需重新取得當前選取 ZZ_IMGLIB。
	 * @throws RemoteException
	 * @throws MXException
	 */
	public void CHANGE_IMGLIB() throws RemoteException, MXException {
        WebClientEvent curtEvent = clientSession.getCurrentEvent();
        if (curtEvent != null) {
        	// The event value must be a numeric string; otherwise parseLong throws
        	// NumberFormatException, which is not caught here.
        	long uid = Long.parseLong((String) curtEvent.getValue()); //接外部鍵值
        	MboSetRemote mboSet = this.getMboSet();
        	// This is a linear scan of the set; if no row matches, the current row stays
        	// unchanged.
        	for (int i = 0; i < mboSet.count(); i++) {
        		MboRemote tempMbo = mboSet.getMbo(i);
        		if (tempMbo.getUniqueIDValue() == uid) {
        			this.setCurrentRow(i);
        			return;
        		}
        	}
        }
	}
	
	/**
	 * 影像圖編存檔
	 * @throws RemoteException
	 * @throws MXException
	 */
	public void ADD_IMGLIB_SVG() throws RemoteException, MXException {
        WebClientEvent curtEvent = clientSession.getCurrentEvent();
		try {
	        if (curtEvent != null) {
	        	String dataStr = (String) curtEvent.getValue();
	        	// Turns the HTML entities the page sent back into the characters they stand for,
	        	// so that the decoded text parses as JSON.
	        	dataStr = dataStr.replace("&#037;", "%").replace("&quot;", "\"")
	        					.replace("&#039;", "\'").replace("&lt;", "<").replace("&gt;", ">");
	        	JSONObject json = (JSONObject) JSON.parse(StringUtil.decode(dataStr));
	        	
	        	String data = (String) json.get("DATA");
	        	String tagType = (String) json.get("TAG_TYPE");
	        	String createby = (String) json.get("CREATEBY");
	        	String createDateStr = (String) json.get("CREATEDATE");
	        	
	        	MboRemote imgMbo = this.getMbo();
	        	MboSetRemote svgMboSet = imgMbo.getMboSet("ZZ_IMGLIB_SVG");
	        	// The new record joins the current row's relationship set and is written when that
	        	// set is saved.
	        	MboRemote svgMbo = svgMboSet.add();
	        	
	        	svgMbo.setValue("CREATEBY", createby);
	        	svgMbo.setValue("CREATEDATE", dateFormatter.parse(createDateStr));
	        	svgMbo.setValue("TAG_TYPE", tagType);
	        	svgMbo.setValue("DATA", data);
	        	svgMbo.setValue("IMGLIBID", imgMbo.getUniqueIDValue());
	        }
		} catch (IOException e) {
			e.printStackTrace();
		} catch (ParseException e) {
			e.printStackTrace();
		}
	}
}
