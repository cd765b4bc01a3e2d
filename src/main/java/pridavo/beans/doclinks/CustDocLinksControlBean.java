/*
 * Replaces the instant delete of an attachment row with a two-pass confirmation flow. The first
 * pass, with no dialog answer yet, checks whether the row counts as submitted by comparing its
 * creation date with the main record's last workflow transaction. It also checks whether the user
 * belongs to an admin group, then throws a confirmation or only warns. The second pass, after a
 * yes, deletes and saves the row, and also saves the main record when the attachments sit under a
 * child bean.
 */
package pridavo.beans.doclinks;

import java.rmi.RemoteException;
import java.util.Date;

import psdi.mbo.MboRemote;
import psdi.mbo.MboSetRemote;
import psdi.mbo.SqlFormat;
import psdi.server.MXServer;
import psdi.util.MXApplicationException;
import psdi.util.MXApplicationYesNoCancelException;
import psdi.util.MXException;
import psdi.webclient.beans.doclinks.DocLinksControlBean;
import psdi.webclient.system.beans.DataBean;
import psdi.webclient.system.controller.AppInstance;
import psdi.webclient.system.controller.WebClientEvent;

public class CustDocLinksControlBean extends DocLinksControlBean {
	/** 呈核的附件不能刪除(除了PSMAdmin)，未提呈時，可正常刪除，刪除時提醒"確定要刪除此檔案否"即可
	 *  	未提交時：可正常刪除
			已提交階段、未提交更新：
				沒有權限刪除程式：提示「呈核過的檔案將無法刪除，請上傳更新後的檔案並加註版本！」
				有權限刪除程式：
					客製提示：「欲刪除的檔案，為已呈核的檔案(預設無法刪除)。\r\n是否要刪除此檔案？」
	 */
	public int instantdelete() throws MXException {
        AppInstance currentApp = sessionContext.getCurrentApp();
        // Users without save access on the current app are stopped before any dialog appears.
        if (!currentApp.hasSaveAccess())
            throw new MXApplicationException("access", "notauthorized");
        WebClientEvent event = clientSession.getCurrentEvent();
        int msgRet = event.getMessageReturn();
        // NULL means no dialog has been answered yet; the first pass decides which prompt to show.
        if (msgRet == MXApplicationYesNoCancelException.NULL)
        {
        	// For submitted rows, group members get a custom yes/no confirmation. Everyone else
        	// only gets a warning and 0 is returned, so no delete happens.
        	if(isSubmittedDoclink(this.getRowIndexFromEvent(event))) {
        		if(isPsmAdmin()) {
        			Object [] params = {"\u6b32\u522a\u9664\u7684\u6a94\u6848\uff0c\u70ba\u5df2\u5448\u6838\u7684\u6a94\u6848(\u9810\u8a2d\u7121\u6cd5\u522a\u9664)\u3002\r\n\u662f\u5426\u8981\u522a\u9664\u6b64\u6a94\u6848\uff1f"};
        			throw new MXApplicationYesNoCancelException("docdeleteid", "CustomMsg", "CustomConfirmWithParam", params);
        		}else {
        			Object [] param = {"\u5448\u6838\u904e\u7684\u6a94\u6848\u5c07\u7121\u6cd5\u522a\u9664\uff0c\u8acb\u4e0a\u50b3\u66f4\u65b0\u5f8c\u7684\u6a94\u6848\u4e26\u52a0\u8a3b\u7248\u672c\uff01"};
        			clientSession.addWarning(new MXApplicationException("CustomMsg", "CustomErrorWithParam", param));
                	
                	return 0;
        		}
        	}
            // Rows not yet submitted fall through to the standard attachment delete confirmation.
            throw new MXApplicationYesNoCancelException("docdeleteid", "doclink", "attachmentDelete");
        } else if (msgRet == MXApplicationYesNoCancelException.YES || msgRet == 2) {
        	int retCode = instantdeleteFromDataBean();
            boolean fromMainApp = true;
            DataBean appbean = app.getAppBean();
            // fromMainApp is false only when parent is non-null and differs from the app bean, so
            // parent is never null when boundToTable is called below.
            if (parent != null && parent != appbean)
                fromMainApp = false;
            if (!fromMainApp && parent.boundToTable()) {
                try {
                    int row = parent.getCurrentRow();
                    // This bean is detached from parent while the main record saves and reattached
                    // afterwards. The parent's current row is then restored so the save does not
                    // move the selection.
                    parent.removeListener(this);
                    app.getAppBean().save();
                    parent.addListener(this);
                    parent.setCurrentRow(row);
                } catch (RemoteException e) {
                	e.printStackTrace();
                }
            }
            return retCode;
        }
        // Reached for any other answer, such as no or cancel, and nothing is deleted.
        return 1;
    }
	
	/**
	 * Deletes the row named by the event, then saves and resets this bean. It returns 1 whether or
	 * not a RemoteException was handled.
	 */
	private int instantdeleteFromDataBean() throws MXException {
        WebClientEvent event = clientSession.getCurrentEvent();
        try {
            int saveStartRow = startrow;
            int saveLastFetchIndex = lastfetchedindex;
            int row = getRowIndexFromEvent(event);
            delete(row);
            save();
            reset();
            if (row == saveStartRow && row == saveLastFetchIndex) {
                saveStartRow -= rowsperpage;
                if (saveStartRow < 0)
                    saveStartRow = 0;
            }
        } catch (RemoteException e) {
            handleRemoteException(e);
        }
        return 1;
    }	

	/**
	 * 是否為PSMAdmin使用者
	 */
	private boolean isPsmAdmin() throws MXException {
		try {
			// The PERSON set is opened with the system user info, while the where clause is
			// formatted with the current user's info and bound to that user's person id. A
			// non-empty result means the user is in group MAXADMIN or M70PSM.
			MboSetRemote personSet = MXServer.getMXServer().getMboSet("PERSON", MXServer.getMXServer().getSystemUserInfo());
			SqlFormat sqf = new SqlFormat(getMbo().getUserInfo(),
					"PERSONID in ( select userid from GROUPUSER where GROUPNAME in ('MAXADMIN','M70PSM') ) AND PERSONID=:1 ");
			sqf.setObject(1, "PERSON", "PERSONID", getMbo().getUserInfo().getPersonId());
			personSet.setWhere(sqf.format());
			personSet.reset();
			return !personSet.isEmpty();
		} catch (RemoteException e) {
			this.handleRemoteException(e);
		}
		// Reached only after handleRemoteException returns, in which case the user is treated as
		// not an admin.
		return false;
	}

	/**
	 * 判斷該附件是否為已提交
	 */
	private boolean isSubmittedDoclink(int rowIndex) throws MXException {
		try {
			// DOCUMENT要刪除的那筆
			MboSetRemote mboSet = getMbo().getThisMboSet();
			MboRemote targetMbo = mboSet.getMbo(rowIndex);
			Date createDate = targetMbo.getDate("CREATEDATE");
			// 該筆 DOCUMENT 所屬的工作單 AttachmentsBean
			MboRemote mocMbo = app.getAppBean().getMbo();
			// 該工作單最後一筆ZZ_WFTRANSACTION
			MboSetRemote wftMboSet = mocMbo.getMboSet("ZZ_WFTRANSACTION_LAST");
			Date lastDate = null;
			// With no transaction rows, lastDate stays null and the attachment counts as not
			// submitted.
			if (!wftMboSet.isEmpty()) {
				lastDate = wftMboSet.getMbo(0).getDate("transdate");
			}
			// 已呈核, 則回傳 true
			if(lastDate !=null) {
				// The comparison is strictly after. An attachment created at 10:00 with a last
				// transaction at 11:00 is submitted; one created at 11:30 is not, so files added
				// after the last transaction can still be deleted normally.
				if(lastDate.after(createDate)) return true;
			}
		} catch (RemoteException e) {
			e.printStackTrace();
			this.handleRemoteException(e);
		} catch (MXException e) {
			e.printStackTrace();
			throw e;
		}
		return false;
	}
	
}
