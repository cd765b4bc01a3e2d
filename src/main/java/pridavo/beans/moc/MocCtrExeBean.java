/*
 * A page bean drives confirmation of execution items on a change record. Each public confirmDoc
 * method passes three things to one shared routine: the relationship holding the item's assignment
 * rows, the item's finish-date attribute, and a title for messages. That routine saves and checks
 * the parent's status. It then stamps the current user's confirmation on their own assignment row.
 * Once every row is confirmed, it writes the latest completion date, rolls up groups 6 and 7, may
 * advance the status, and saves again. Separately, fetchRecordData locks confirmed rows, and
 * delete refuses rows already received or confirmed.
 */
package pridavo.beans.moc;

import cpc.app.sr.CustSR;

import java.rmi.RemoteException;
import java.util.Date;

import psdi.mbo.MboRemote;
import psdi.mbo.MboSetRemote;
import psdi.util.MXApplicationException;
import psdi.util.MXException;
import psdi.webclient.system.beans.DataBean;

public class MocCtrExeBean extends DataBean
{
	/**
	 * 公用文件確認
	 */
	private int confirmDocument(final String relationRecord, final String dbFinishDate, final String itemTitle) throws MXException, RemoteException
	{
		// Saving first pushes the user's pending edits before STATUS and the assignment rows are
		// read.
		this.app.getAppBean().save();
		MboRemote mbo = this.app.getAppBean().getMbo();

		String status = mbo.getString("STATUS");
		// WACTING gets its own message telling the user to route the record onward first;
		// otherwise the allowed-status check below would reject it with the generic mismatch text.
		if ("WACTING".equalsIgnoreCase(status))
		{
			Object[] params = { "狀態為「待執行」，需先請轄區人員送工作流至下一狀態階段，方可由負責人員完成確認日期！" };
			throw new MXApplicationException("CustomMsg", "CustomErrorWithParam", params);
		}
		if (!"DESIGN".equalsIgnoreCase(status) && !"ENG".equalsIgnoreCase(status) && !"UPDATING".equalsIgnoreCase(status)
				&& !"WCHECKING".equalsIgnoreCase(status) && !"CHECKING".equalsIgnoreCase(status) && !"WREVIEWING".equalsIgnoreCase(status)
				&& !"REVIEWING".equalsIgnoreCase(status))
		{
			Object[] params = { "狀態不符，無法完成確認！" };
			throw new MXApplicationException("CustomMsg", "CustomErrorWithParam", params);
		}

		// An empty assignment set means nobody was assigned to this item, so there is nothing to
		// confirm.
		MboSetRemote recordMboSet = mbo.getMboSet(relationRecord);
		if (recordMboSet.isEmpty())
		{
			Object[] params = { "「派工清單」空白，不需確認！" };
			throw new MXApplicationException("CustomMsg", "CustomErrorWithParam", params);
		}
		// A filled finish date ends the action with the warning-style message key, so an item is
		// never completed twice.
		if (!mbo.isNull(dbFinishDate))
		{
			Object[] params = { "該項目已有完成日期！不須再確認！" };
			throw new MXApplicationException("CustomMsg", "CustomWarningWithParam", params);
		}
		
		boolean isExistPlanner = false;
		// First pass: rows whose F_PLANNER equals the logged-in person ID. A matching row without
		// COMP_DATE aborts with that planner's display name. The first matching row lacking
		// RENC_DATE gets the current date, and the loop stops there. A user listed on several rows
		// therefore confirms one row per call. If all their rows are already confirmed, nothing is
		// stamped, but the roll-up below still runs.
		MboRemote recordMbo = recordMboSet.moveFirst();

		while(recordMbo != null)
		{
			String planner    = recordMbo.getString("F_PLANNER");
			Date   compDate   = recordMbo.getDate("COMP_DATE");
			Date   rencDate   = recordMbo.getDate("RENC_DATE");
			
			String userId     = this.getMXSession().getUserInfo().getPersonId();
			
			if (userId.equals(planner)) 
			{
			    isExistPlanner = true;
			    
			    //尚無完成日期，不可確認
			    if (compDate == null)
		        {
	                Object[] params = { itemTitle, recordMbo.getString("F_PLANNER.DISPLAYNAME") };
	                throw new MXApplicationException("CustomMsg", "MocExeCompWarning", params);
		        }
			    
			    //當前人員尚未確認
			    if (rencDate == null)
			    {
			        recordMbo.setValue("RENC_DATE", new Date());
			        break; //只需確認自己記錄即可
			    }
			}
			recordMbo = recordMboSet.moveNext();
		}
		
		// The user must be a planner on at least one row; when none matched, no date was stamped
		// and MocNoColl is raised.
		if (!isExistPlanner)
		{
		    Object[] params = { itemTitle };
            throw new MXApplicationException("CustomMsg", "MocNoColl", params);
		}
		
		// Second pass: the item is complete only when every row has RENC_DATE, and maxDate tracks
		// the latest COMP_DATE. Example: two confirmed rows completed on the 3rd and the 7th give
		// a finish date of the 7th. One unconfirmed row breaks out with isCompleted false, and no
		// item date is written.
		Date maxDate = null;
		boolean isCompleted = true;
		recordMbo = recordMboSet.moveFirst();

		while(recordMbo != null)
		{
		    Date compDate   = recordMbo.getDate("COMP_DATE");
            Date rencDate   = recordMbo.getDate("RENC_DATE");
            
            //若有任一人尚未確認
            if (rencDate == null)
            {
                isCompleted = false;
                break;
            }
            
            if (maxDate == null || maxDate.before(compDate)) maxDate = compDate;
            
		    recordMbo = recordMboSet.moveNext();
		}
		
		// Only workflow revisions of 50 or lower get the automatic status move below; higher
		// revisions leave the status untouched here.
		int wfRevision = mbo.getInt("ZZ_WFINSTANCE.REVISION");
		
		//全部人員確認完畢
		if (isCompleted)
        {
            mbo.setValue(dbFinishDate, maxDate);
            // The finish date is set before confirmSubItem runs, so a just-completed 6.x or 7.x
            // item is included in its group's roll-up. The status check runs after both.
            confirmSubItem(mbo, relationRecord);
            
            //工作流版本 50 以下才自動轉狀態
            if (wfRevision <= 50)
            {
                checkStatusChange(mbo);
            }
            
            Object[] param = { itemTitle };
            // The completion notice is added as a client warning rather than thrown, so the saved
            // data and status change stand.
            clientSession.addWarning(new MXApplicationException("CustomMsg", "MocCollComp", param));
        }

		// This save also persists a lone RENC_DATE stamp when other planners have not yet
		// confirmed. The return of 1 is reached only when no check threw.
		app.getAppBean().save();

		return 1;
	}

	/**
	 * Applies the same rule to sub-items 6.1–6.4 and 7.1–7.4. A group flag is on when any sub-item
	 * is checked, and the group department then becomes F_APPLYDEPT. The group finish date is
	 * filled only if it is empty and every checked sub-item has a date; it takes the latest date.
	 * Example: 6.1 and 6.3 checked with dates on the 2nd and 9th give group 6 the 9th; if 6.3 had
	 * no date, the group date stays empty. An unchecked group has its department and date cleared.
	 */
	private void confirmSubItem(MboRemote srMbo, final String relationRecord) throws RemoteException, MXException
	{
		//6.
		String applyDept = srMbo.getString("F_APPLYDEPT");

		boolean check6_1 = srMbo.getBoolean("ZZ_MOC_CTR_EXE_ITEM.ITEM_6_1");
		boolean check6_2 = srMbo.getBoolean("ZZ_MOC_CTR_EXE_ITEM.ITEM_6_2");
		boolean check6_3 = srMbo.getBoolean("ZZ_MOC_CTR_EXE_ITEM.ITEM_6_3");
		boolean check6_4 = srMbo.getBoolean("ZZ_MOC_CTR_EXE_ITEM.ITEM_6_4");

		boolean check6 = check6_1 || check6_2 || check6_3 || check6_4;

		Date finishDate6_1 = srMbo.getDate("ZZ_MOC_CTR_EXE_ITEM.ITEM_6_1_FINSIHDATE");
		Date finishDate6_2 = srMbo.getDate("ZZ_MOC_CTR_EXE_ITEM.ITEM_6_2_FINSIHDATE");
		Date finishDate6_3 = srMbo.getDate("ZZ_MOC_CTR_EXE_ITEM.ITEM_6_3_FINSIHDATE");
		Date finishDate6_4 = srMbo.getDate("ZZ_MOC_CTR_EXE_ITEM.ITEM_6_4_FINSIHDATE");

		Date finishDate6 = srMbo.getDate("ZZ_MOC_CTR_EXE_ITEM.ITEM_6_FINSIHDATE");

		srMbo.setValue("ZZ_MOC_CTR_EXE_ITEM.ITEM_6", check6);

		if (check6)
		{
			srMbo.setValue("ZZ_MOC_CTR_EXE_ITEM.ITEM_6_DEPTID", applyDept);

			if (finishDate6 == null && (!check6_1 || finishDate6_1 != null) && (!check6_2 || finishDate6_2 != null)
					&& (!check6_3 || finishDate6_3 != null) && (!check6_4 || finishDate6_4 != null))
			{
				Date maxDate = null;

				// Unchecked sub-items that still carry a date are counted in the maximum too.
				if (finishDate6_1 != null) maxDate = finishDate6_1;
				if (finishDate6_2 != null && (maxDate == null || maxDate.before(finishDate6_2))) maxDate = finishDate6_2;
				if (finishDate6_3 != null && (maxDate == null || maxDate.before(finishDate6_3))) maxDate = finishDate6_3;
				if (finishDate6_4 != null && (maxDate == null || maxDate.before(finishDate6_4))) maxDate = finishDate6_4;

				if (maxDate != null) srMbo.setValue("ZZ_MOC_CTR_EXE_ITEM.ITEM_6_FINSIHDATE", maxDate);
			}
		} else
		{
			srMbo.setValue("ZZ_MOC_CTR_EXE_ITEM.ITEM_6_DEPTID", "");
			srMbo.setValue("ZZ_MOC_CTR_EXE_ITEM.ITEM_6_FINSIHDATE", "");
		}

		// 7.
		boolean check7_1 = srMbo.getBoolean("ZZ_MOC_CTR_EXE_ITEM.ITEM_7_1");
		boolean check7_2 = srMbo.getBoolean("ZZ_MOC_CTR_EXE_ITEM.ITEM_7_2");
		boolean check7_3 = srMbo.getBoolean("ZZ_MOC_CTR_EXE_ITEM.ITEM_7_3");
		boolean check7_4 = srMbo.getBoolean("ZZ_MOC_CTR_EXE_ITEM.ITEM_7_4");

		boolean check7 = check7_1 || check7_2 || check7_3 || check7_4;

		Date finishDate7_1 = srMbo.getDate("ZZ_MOC_CTR_EXE_ITEM.ITEM_7_1_FINSIHDATE");
		Date finishDate7_2 = srMbo.getDate("ZZ_MOC_CTR_EXE_ITEM.ITEM_7_2_FINSIHDATE");
		Date finishDate7_3 = srMbo.getDate("ZZ_MOC_CTR_EXE_ITEM.ITEM_7_3_FINSIHDATE");
		Date finishDate7_4 = srMbo.getDate("ZZ_MOC_CTR_EXE_ITEM.ITEM_7_4_FINSIHDATE");

		Date finishDate7 = srMbo.getDate("ZZ_MOC_CTR_EXE_ITEM.ITEM_7_FINSIHDATE");

		srMbo.setValue("ZZ_MOC_CTR_EXE_ITEM.ITEM_7", check7);

		if (check7)
		{
			srMbo.setValue("ZZ_MOC_CTR_EXE_ITEM.ITEM_7_DEPTID", applyDept);

			if (finishDate7 == null && (!check7_1 || finishDate7_1 != null) && (!check7_2 || finishDate7_2 != null)
					&& (!check7_3 || finishDate7_3 != null) && (!check7_4 || finishDate7_4 != null))
			{
				Date maxDate = null;

				if (finishDate7_1 != null) maxDate = finishDate7_1;
				if (finishDate7_2 != null && (maxDate == null || maxDate.before(finishDate7_2))) maxDate = finishDate7_2;
				if (finishDate7_3 != null && (maxDate == null || maxDate.before(finishDate7_3))) maxDate = finishDate7_3;
				if (finishDate7_4 != null && (maxDate == null || maxDate.before(finishDate7_4))) maxDate = finishDate7_4;

				if (maxDate != null) srMbo.setValue("ZZ_MOC_CTR_EXE_ITEM.ITEM_7_FINSIHDATE", maxDate);
			}
		} else
		{
			srMbo.setValue("ZZ_MOC_CTR_EXE_ITEM.ITEM_7_DEPTID", "");
			srMbo.setValue("ZZ_MOC_CTR_EXE_ITEM.ITEM_7_FINSIHDATE", "");
		}
	}

	/**
	 * 檢查各項目是否已完成，並推進到工作流的下一狀態
	 */
	private void checkStatusChange(MboRemote srMbo) throws RemoteException, MXException
	{
		String currentStatus = srMbo.getString("STATUS");
		// Stages are tested on targetStatus, not currentStatus, so one call can move DESIGN
		// through ENG and UPDATING to WCHECKING if each stage's checks pass. A check passes when
		// its flag is off or its matching "_FINSIHDATE" field is set. Any other status is left as
		// is.
		String targetStatus = currentStatus;

		if ("DESIGN".equals(targetStatus))
		{
			boolean passItem1 = !srMbo.getBoolean(CustMocAppBean.STATUS_WCHECKING_CHECK_5_1_0_FIELD)
					|| srMbo.getDate(CustMocAppBean.STATUS_WCHECKING_CHECK_5_1_0_FIELD + "_FINSIHDATE") != null;
			boolean passItem2 = !srMbo.getBoolean(CustMocAppBean.STATUS_WCHECKING_CHECK_5_2_0_FIELD)
					|| srMbo.getDate(CustMocAppBean.STATUS_WCHECKING_CHECK_5_2_0_FIELD + "_FINSIHDATE") != null;

			if (passItem1 && passItem2) targetStatus = "ENG";
		}

		if ("ENG".equals(targetStatus))
		{
			boolean passItem3 = !srMbo.getBoolean(CustMocAppBean.STATUS_WCHECKING_CHECK_5_3_0_FIELD)
					|| srMbo.getDate(CustMocAppBean.STATUS_WCHECKING_CHECK_5_3_0_FIELD + "_FINSIHDATE") != null;
			boolean passItem4 = !srMbo.getBoolean(CustMocAppBean.STATUS_WCHECKING_CHECK_5_4_0_FIELD)
					|| srMbo.getDate(CustMocAppBean.STATUS_WCHECKING_CHECK_5_4_0_FIELD + "_FINSIHDATE") != null;
			boolean passItem5 = !srMbo.getBoolean(CustMocAppBean.STATUS_WCHECKING_CHECK_5_5_0_FIELD)
					|| srMbo.getDate(CustMocAppBean.STATUS_WCHECKING_CHECK_5_5_0_FIELD + "_FINSIHDATE") != null;

			if (passItem3 && passItem4 && passItem5) targetStatus = "UPDATING";
		}

		if ("UPDATING".equals(targetStatus))
		{
			boolean passItem61 = !srMbo.getBoolean(CustMocAppBean.STATUS_WCHECKING_CHECK_5_6_1_FIELD)
					|| srMbo.getDate(CustMocAppBean.STATUS_WCHECKING_CHECK_5_6_1_FIELD + "_FINSIHDATE") != null;
			boolean passItem62 = !srMbo.getBoolean(CustMocAppBean.STATUS_WCHECKING_CHECK_5_6_2_FIELD)
					|| srMbo.getDate(CustMocAppBean.STATUS_WCHECKING_CHECK_5_6_2_FIELD + "_FINSIHDATE") != null;
			boolean passItem63 = !srMbo.getBoolean(CustMocAppBean.STATUS_WCHECKING_CHECK_5_6_3_FIELD)
					|| srMbo.getDate(CustMocAppBean.STATUS_WCHECKING_CHECK_5_6_3_FIELD + "_FINSIHDATE") != null;
			boolean passItem64 = !srMbo.getBoolean(CustMocAppBean.STATUS_WCHECKING_CHECK_5_6_4_FIELD)
					|| srMbo.getDate(CustMocAppBean.STATUS_WCHECKING_CHECK_5_6_4_FIELD + "_FINSIHDATE") != null;
			boolean passItem71 = !srMbo.getBoolean(CustMocAppBean.STATUS_WCHECKING_CHECK_5_7_1_FIELD)
					|| srMbo.getDate(CustMocAppBean.STATUS_WCHECKING_CHECK_5_7_1_FIELD + "_FINSIHDATE") != null;
			boolean passItem72 = !srMbo.getBoolean(CustMocAppBean.STATUS_WCHECKING_CHECK_5_7_2_FIELD)
					|| srMbo.getDate(CustMocAppBean.STATUS_WCHECKING_CHECK_5_7_2_FIELD + "_FINSIHDATE") != null;
			boolean passItem73 = !srMbo.getBoolean(CustMocAppBean.STATUS_WCHECKING_CHECK_5_7_3_FIELD)
					|| srMbo.getDate(CustMocAppBean.STATUS_WCHECKING_CHECK_5_7_3_FIELD + "_FINSIHDATE") != null;
			boolean passItem74 = !srMbo.getBoolean(CustMocAppBean.STATUS_WCHECKING_CHECK_5_7_4_FIELD)
					|| srMbo.getDate(CustMocAppBean.STATUS_WCHECKING_CHECK_5_7_4_FIELD + "_FINSIHDATE") != null;

			boolean passItem8 = !srMbo.getBoolean(CustMocAppBean.STATUS_WCHECKING_CHECK_5_8_0_FIELD)
					|| srMbo.getDate(CustMocAppBean.STATUS_WCHECKING_CHECK_5_8_0_FIELD + "_FINSIHDATE") != null;

			if (passItem61 && passItem62 && passItem63 && passItem64 && passItem71 && passItem72 && passItem73 && passItem74 && passItem8)
			{
				targetStatus = "WCHECKING";
			}
		}

		// changeStatus runs once, with the final target, and the cast assumes the app bean's
		// record is a CustSR. The app bean's structure-changed event then refreshes the page.
		if (!currentStatus.equals(targetStatus))
		{
			CustSR sr = (CustSR) srMbo;
			sr.changeStatus(targetStatus, new Date(), "完成確認");

			this.app.getAppBean().fireStructureChangedEvent();
		}
	}

    @Override
    public synchronized boolean fetchRecordData() throws MXException, RemoteException
    {
        // Every row in the set is walked, not just the current one, so all confirmed rows lock
        // F_DEPT, F_PLANNER and COMP_DATE. With no current record, the fetch result is returned
        // untouched.
        boolean fetchReturn = super.fetchRecordData();

        MboRemote mbo = this.getMbo();
        if (mbo == null) return fetchReturn;

        MboSetRemote mboSet = mbo.getThisMboSet();
        MboRemote crtMbo = mboSet.moveFirst();
        
        while(crtMbo != null)
        {
            Date rencDate = crtMbo.getDate("RENC_DATE");
            
            //已確認的記錄設為唯讀
            if (rencDate != null)
            {
                crtMbo.setFieldFlag("F_DEPT", 7L, true); 
                crtMbo.setFieldFlag("F_PLANNER", 7L, true); 
                crtMbo.setFieldFlag("COMP_DATE", 7L, true); 
            }
            crtMbo = mboSet.moveNext();
        }

        return fetchReturn;
     }
    
    @Override
    public void fireStructureChangedEvent()
    {
        // Refetching reapplies the locks to rows confirmed since the last fetch. Errors are only
        // printed because this override declares no checked exceptions.
        super.fireStructureChangedEvent();
        try
        {
            this.fetchRecordData();
        }
        catch (RemoteException e)
        {
            e.printStackTrace();
        }
        catch (MXException e)
        {
            e.printStackTrace();
        }
    }
    
    @Override
    public synchronized void delete(final int index) throws MXException, RemoteException
    {
        // Refusals use a client warning and an early return, not an exception, so the row simply
        // stays. In the ZZ_MOC_COLL_RECORD_DU_10 relationship a row with REC_DATE is kept. In any
        // relationship a row with RENC_DATE is kept.
        MboSetRemote mboSet = getMbo().getThisMboSet();
        MboRemote targetMbo = mboSet.getMbo(index);
        
        if ("ZZ_MOC_COLL_RECORD_DU_10".equals(mboSet.getRelationName())
                && targetMbo.getDate("REC_DATE") != null)
        {
            Object[] param = { "已接件人員，無法刪除！" };
            clientSession.addWarning(new MXApplicationException("CustomMsg", "CustomErrorWithParam", param));
            return;
        }
        
        if (targetMbo.getDate("RENC_DATE") != null)
        {
            Object[] param = { "此人員已執行完成並確認過，無法刪除！" };
            clientSession.addWarning(new MXApplicationException("CustomMsg", "CustomErrorWithParam", param));
            return;
        }
        
        super.delete(index);
    }

	/**
	 * Each confirmDoc method binds one item's relationship, finish-date attribute and title to
	 * confirmDocument. Groups 6 and 7 have no method of their own; their dates come only from
	 * confirmSubItem.
	 */
	public int confirmDoc1() throws MXException, RemoteException
	{
		return confirmDocument("ZZ_MOC_COLL_RECORD_DU_1", "ZZ_MOC_CTR_EXE_ITEM.ITEM_1_FINSIHDATE", "1.方法技術");
	}

	public int confirmDoc2() throws MXException, RemoteException
	{
		return confirmDocument("ZZ_MOC_COLL_RECORD_DU_2", "ZZ_MOC_CTR_EXE_ITEM.ITEM_2_FINSIHDATE", "2.工務設計");
	}

	public int confirmDoc3() throws MXException, RemoteException
	{
		return confirmDocument("ZZ_MOC_COLL_RECORD_DU_3", "ZZ_MOC_CTR_EXE_ITEM.ITEM_3_FINSIHDATE", "3.安全衛生影響評估暨初步危害評估表/JSA");
	}

	public int confirmDoc4() throws MXException, RemoteException
	{
		return confirmDocument("ZZ_MOC_COLL_RECORD_DU_4", "ZZ_MOC_CTR_EXE_ITEM.ITEM_4_FINSIHDATE", "4.施工或建造");
	}

	public int confirmDoc5() throws MXException, RemoteException
	{
		return confirmDocument("ZZ_MOC_COLL_RECORD_DU_5", "ZZ_MOC_CTR_EXE_ITEM.ITEM_5_FINSIHDATE", "5.品保檢驗");
	}

	public int confirmDoc6_1() throws MXException, RemoteException
	{
		return confirmDocument("ZZ_MOC_COLL_RECORD_DU_6_1", "ZZ_MOC_CTR_EXE_ITEM.ITEM_6_1_FINSIHDATE", "6.1.P&ID圖");
	}

	public int confirmDoc6_2() throws MXException, RemoteException
	{
		return confirmDocument("ZZ_MOC_COLL_RECORD_DU_6_2", "ZZ_MOC_CTR_EXE_ITEM.ITEM_6_2_FINSIHDATE", "6.2.操作手冊、技術文件");
	}

	public int confirmDoc6_3() throws MXException, RemoteException
	{
		return confirmDocument("ZZ_MOC_COLL_RECORD_DU_6_3", "ZZ_MOC_CTR_EXE_ITEM.ITEM_6_3_FINSIHDATE", "6.3.維修程序");
	}

	public int confirmDoc6_4() throws MXException, RemoteException
	{
		return confirmDocument("ZZ_MOC_COLL_RECORD_DU_6_4", "ZZ_MOC_CTR_EXE_ITEM.ITEM_6_4_FINSIHDATE", "6.4.緊急應變處理程序");
	}

	public int confirmDoc7_1() throws MXException, RemoteException
	{
		return confirmDocument("ZZ_MOC_COLL_RECORD_DU_7_1", "ZZ_MOC_CTR_EXE_ITEM.ITEM_7_1_FINSIHDATE", "7.1.操作人員");
	}

	public int confirmDoc7_2() throws MXException, RemoteException
	{
		return confirmDocument("ZZ_MOC_COLL_RECORD_DU_7_2", "ZZ_MOC_CTR_EXE_ITEM.ITEM_7_2_FINSIHDATE", "7.2.維修人員");
	}

	public int confirmDoc7_3() throws MXException, RemoteException
	{
		return confirmDocument("ZZ_MOC_COLL_RECORD_DU_7_3", "ZZ_MOC_CTR_EXE_ITEM.ITEM_7_3_FINSIHDATE", "7.3.承攬人");
	}

	public int confirmDoc7_4() throws MXException, RemoteException
	{
		return confirmDocument("ZZ_MOC_COLL_RECORD_DU_7_4", "ZZ_MOC_CTR_EXE_ITEM.ITEM_7_4_FINSIHDATE", "7.4.其他人員");
	}

	public int confirmDoc8() throws MXException, RemoteException
	{
		return confirmDocument("ZZ_MOC_COLL_RECORD_DU_8", "ZZ_MOC_CTR_EXE_ITEM.ITEM_8_FINSIHDATE", "8.啟動前安全檢查");
	}
}
