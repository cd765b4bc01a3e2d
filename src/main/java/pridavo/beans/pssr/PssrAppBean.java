/*
 * Backs the PSSR application screen on the psdi framework, working on the current main record from
 * getMbo(). On insert it fills the department, owner and approver fields from the creator's PERSON
 * row and further PERSON lookups. On save it blocks two date conditions with warnings. Before any
 * workflow step, checkBeforeWF enforces completeness rules for each status and role by throwing.
 * execute copies selected review records into the review report set, and RESET_ASSIGN rebuilds the
 * task assignment rows from both checklists.
 */
package pridavo.beans.pssr;

import common.util.StringUtil;

import pridavo.beans.util.UiWebUtil;

import java.rmi.RemoteException;
import java.util.Date;

import psdi.mbo.MboRemote;
import psdi.mbo.MboSetRemote;
import psdi.util.MXApplicationException;
import psdi.util.MXException;
import psdi.webclient.system.beans.AppBean;

public class PssrAppBean extends AppBean {
	/**
	 * Department id whose active PERSON with DEPARTMENT '經理' (manager) becomes PSSR_SUPERVISOR_P2
	 * in insertWithDefault.
	 */
	private static final String ISS_DeptId = "7700";

	@Override
	public int INSERT() throws MXException, RemoteException {
		// super.INSERT() must run first so that getMbo() returns the newly created record, whose
		// CREATEBY is read below.
		super.INSERT();
		MboRemote mbo = this.getMbo();
		String createby = mbo.getString("CREATEBY");

		MboSetRemote personMboSet = null;
		personMboSet = mbo.getMboSet("$PERSON", "PERSON", "PERSONID='" + createby + "' ");
		// Copies the creator's F_DEPT into both DEPT and PSSR_SUBDEPTS, and F_PLANT into PLANT; if
		// the creator has no PERSON row, these fields keep the values the framework gave them.
		if (!personMboSet.isEmpty()) {
			MboRemote personMbo = personMboSet.moveFirst();
			mbo.setValue("DEPT", personMbo.getString("F_DEPT"));
			mbo.setValue("PLANT", personMbo.getString("F_PLANT"));
			mbo.setValue("PSSR_SUBDEPTS", personMbo.getString("F_DEPT"));
		}

		// insertWithDefault reads CREATEBY itself, so its defaults do not depend on the department
		// fields set just above.
		insertWithDefault(mbo);

		// Refresh and structure-change events make the UI show the values set on the new record.
		this.refreshTable();
		this.fireStructureChangedEvent();
		return 1;
	}

	/**
	 * Static, so it works on any record with the PSSR attributes used here; each lookup takes the
	 * first matching row, so when several people qualify, the choice depends on the order the set
	 * returns.
	 */
	public static void insertWithDefault(MboRemote mbo) throws RemoteException, MXException {

		/**
		 * “Owner” 從 ”Create By“ 自動帶出。
		 */
		String createBy = mbo.getString("CREATEBY");
		mbo.setValue("PSSR_OWNER", createBy);

		/**
		 * 取得建立者的人員組織資料
		 */
		MboSetRemote personMboSet = null;
		personMboSet = mbo.getMboSet("$PERSON", "PERSON", " PERSONID='" + createBy + "' ");

		// A null first record means the creator has no PERSON row; P3 and P2 are then not
		// defaulted, and the P1 lookup below uses whatever PSSR_OWNER_P2 already holds.
		MboRemote personMbo = personMboSet.getMbo(0);

		if (personMbo != null) {
			String dept = personMbo.getString("F_DEPT");
			String plant = personMbo.getString("F_PLANT");

			/**
			 * “Approver-P3” 預設帶出同部門之工場長或課長。
			 */
			MboSetRemote personMboSet1b = mbo.getMboSet("$PERSON", "PERSON",
					" F_DEPT='" + dept + "' AND DEPARTMENT in ('工場長','課長') AND STATUS = 'ACTIVE' ");
			if (!personMboSet1b.isEmpty()) {
				mbo.setValue("PSSR_OWNER_P3", personMboSet1b.getMbo(0).getString("PERSONID"));
			}

			/**
			 * “Approver-P2” 預設帶出同廠之經理。
			 */
			MboSetRemote personMboSet1c = mbo.getMboSet("$PERSON", "PERSON",
					" F_PLANT='" + plant + "' AND DEPARTMENT = '經理' AND STATUS = 'ACTIVE' ");
			if (!personMboSet1c.isEmpty()) {
				mbo.setValue("PSSR_OWNER_P2", personMboSet1c.getMbo(0).getString("PERSONID"));
			}
		}

		// (1) 設定 “Authority-P2”
		personMboSet = null;
		personMboSet = mbo.getMboSet("$PERSON", "PERSON",
				"F_DEPT='" + ISS_DeptId + "' AND DEPARTMENT='經理' AND STATUS='ACTIVE' ");
		if (!personMboSet.isEmpty()) {
			// This lookup does not depend on the creator; it uses the department in ISS_DeptId.
			mbo.setValue("PSSR_SUPERVISOR_P2", personMboSet.moveFirst().getString("PERSONID"));
		}

		// (2) 設定 “Authority-P1 PSM”
		MboSetRemote psmMboSet = mbo.getMboSet("$PERSON", "PERSON",
				" DEPARTMENT='經理' AND TITLE='P02' AND F_PLANT='8R00' AND STATUS='ACTIVE' ");
		MboRemote psmMbo = psmMboSet.getMbo(0);
		if (psmMbo != null) {
			// Stores the SUPERVISOR of the matched person, not that person's own id.
			mbo.setValue("PSSR_AUTHORITY_P1PSM", psmMbo.getString("SUPERVISOR"));
		}

		// (3) 設定 “(副)廠長(P1)”
		String managerId = mbo.getString("PSSR_OWNER_P2");
		if (managerId != null) {
			MboSetRemote personMboSet3 = mbo.getMboSet("$PERSON", "PERSON",
					" personid in ( select SUPERVISOR from person where personid = '" + managerId + "' AND STATUS = 'ACTIVE' ) ");
			MboRemote personMbo3 = personMboSet3.getMbo(0);
			if (personMbo3 != null) {
				String department = personMbo3.getString("DEPARTMENT");
				// Example: if P2 is manager M, M is ACTIVE, and M's SUPERVISOR is S, then S with
				// DEPARTMENT '廠長' fills P1PLANT only. S as '副廠長' or '主任工程師' fills P1DEPUTY with S
				// and P1PLANT with S's own SUPERVISOR. Any other DEPARTMENT leaves both fields
				// unset.
				if ("廠長".equals(department)) {
					mbo.setValue("PSSR_AUTHORITY_P1PLANT", personMbo3.getString("PERSONID"));
				} else if ("副廠長".equals(department) || "主任工程師".equals(department)) {
					mbo.setValue("PSSR_AUTHORITY_P1DEPUTY", personMbo3.getString("PERSONID"));
					// (4) 另設定 “廠長(P1)”
					mbo.setValue("PSSR_AUTHORITY_P1PLANT", personMbo3.getString("SUPERVISOR"));
				}
			}
		}
	}

	@Override
	public int SAVE() throws MXException, RemoteException {
		// 「預定啟動(開爐)日期」為必填 & 「查核日期」不可為未來的日期
		try {
			// 取得當前的主 MBO
			MboRemote mainMbo = getMbo();

			// 取得「STATUS」值
			String status = mainMbo.getString("STATUS");
			// 取得「預定啟動（開爐）日期」值
			Date PRE_START_DATE = mainMbo.getDate("PRE_START_DATE");
			// A REVIEWING record without PRE_START_DATE gets a warning and returns 1 without
			// calling super.SAVE, so nothing is saved and the CHECK_DATE rule is not evaluated.
			if ("REVIEWING".equals(status) && PRE_START_DATE == null) {
				Object[] param = { "預定啟動(開爐)日期 未填寫！" };
				clientSession.addWarning(new MXApplicationException("CustomMsg", "CustomErrorWithParam", param));
				return 1;
			} else {
				Date checkDate = mainMbo.getDate("CHECK_DATE");
				// Compares against the current time, so a CHECK_DATE whose time is later than now
				// is rejected even on the same day.
				if (checkDate != null && checkDate.after(new Date())) {
					Object[] param = { "「查核日期」不可為未來的日期！" };
					clientSession.addWarning(new MXApplicationException("CustomMsg", "CustomErrorWithParam", param));
					return 1;
				}
			}

			mainMbo.getMboSet("ZZ_PSSR_REVIEW_RECORD");
		} catch (RemoteException re) {
			re.printStackTrace();
		} catch (MXException me) {
			me.printStackTrace();
		}

		// Reached when both rules pass, or after a remote or framework exception above was caught
		// and printed.
		return super.SAVE();
	}

	@Override
	public int ROUTEWF() throws MXException, RemoteException {
		// Saves first and checks second, so a failed check stops routing but leaves the record
		// already saved.
		this.save();
		this.checkBeforeWF();

		return super.ROUTEWF();
	}

	@Override
	public int launchwf() throws MXException, RemoteException {
		// Checks before saving, so a failed check stops both the save and the workflow launch.
		this.checkBeforeWF();

		this.save();
		return super.launchwf();
	}

	/**
	 * Each branch throws MXApplicationException at the first unmet rule, which aborts the calling
	 * workflow action. Status is compared ignoring case, and most branches also depend on the
	 * current WFASSIGNMENT.ROLEID.
	 */
	public void checkBeforeWF() throws MXException, RemoteException {
		MboRemote mbo = this.getMbo();

		boolean checkPass0 = true, checkPass1 = true, checkPass2 = true, checkPass3 = true, checkPass4 = true;

		String status = mbo.getString("STATUS");
		if ("NEW".equalsIgnoreCase(status)) {
			// 檢查申請說明
			String desc = mbo.getString("DESCRIPTION");
			if (StringUtil.isEmpty(desc))
				throw new MXApplicationException(" ", " 請先填寫「申請說明」才可送申請單至工安組！");
		} else if ("REVIEWRQ".equalsIgnoreCase(status)) {
			String roleid = mbo.getString("WFASSIGNMENT.ROLEID");
			if ("ZZ_PSR_SAF".equalsIgnoreCase(roleid)) {
				// 檢查召集人
				if (StringUtil.isEmpty(mbo.getString("CONVENER")))
					throw new MXApplicationException(" ", " 請先填寫「召集人」才可送申請單至工安組！");

			} else if ("ZZ_PSR_CON".equalsIgnoreCase(roleid)) {
				// (1) Check REVIEW TEAM:
				MboSetRemote reviewTeam = mbo.getMboSet("ZZ_PSSR_REVIEW_TEAM");
				// (2) Check REASON:
				// (3) Check CHECK LIST 1:
				MboSetRemote checkList1 = mbo.getMboSet("ZZ_PSSR_CHECKLIST_1");
				// All three are required: at least one review team row, a REASON, and at least one
				// checklist 1 row.
				if (reviewTeam.isEmpty() || StringUtil.isEmpty(mbo.getString("REASON")) || checkList1.isEmpty()) {
					throw new MXApplicationException(" ", " 召集人需召開PSSR會議，協同「PSSR小組」人員，並指定「申請理由」和「確認檢查表」之範本。方可進行下一步安全檢查執行！");
				}

				if (!checkPass0) {
					throw new MXApplicationException(" ", " 請先至 頁籤「申請審核 → 檢附文件」，上傳附件「會議記錄」！(0申請審核)");
				}
			}
		} else if ("ACTING".equalsIgnoreCase(status)) {
			MboSetRemote emptyMboset = mbo.getMboSet("ZZ_PSSR_CHECKLIST_EMPTY");
			// Any row in ZZ_PSSR_CHECKLIST_EMPTY blocks submission; the message asks for both
			// checklists to be completed, using N where an item does not apply.
			if (!emptyMboset.isEmpty()) {
				throw new MXApplicationException(" ", " 啟動前安全檢查表１(或２)，需填寫完成，方可送審查。如項目不適用，請於檢查結果選擇N值。");
			}

			if (!checkPass1) {
				throw new MXApplicationException(" ", " 請先至 頁籤「製程安全檢查結果 → 檢附文件」，上傳附件「執行結果」！(1檢查結果)");
			}

			// 檢查表１
			MboSetRemote checkList1 = mbo.getMboSet("ZZ_PSSR_CHECKLIST_1");

			if (!checkList1.isEmpty()) {
				for (int i = 0; i < checkList1.count(); i++) {
					MboRemote checkMbo = checkList1.getMbo(i);

					// Each row follows two rules: a V or X result needs SUPERVISOR, and an X with
					// a non-null, non-zero NOT_COMP_NUM also needs PRE_IMPROVE_DATE. For example,
					// X with NOT_COMP_NUM 3 and no date throws, while X with 0 passes.
					if ("V".equals(checkMbo.getString("CHECK_RESULT")) || "X".equals(checkMbo.getString("CHECK_RESULT"))) {
						if (checkMbo.isNull("SUPERVISOR")) {
							throw new MXApplicationException(" ", " 檢查結果正常或異常，需填主管或代理人欄");
						}
					}

					if ("X".equals(checkMbo.getString("CHECK_RESULT"))) {
						if (!checkMbo.isNull("NOT_COMP_NUM") && checkMbo.getInt("NOT_COMP_NUM") != 0) {
							if (checkMbo.isNull("PRE_IMPROVE_DATE")) {
								throw new MXApplicationException(" ", " 異常 且 有未完成量，需填預定改善日期");
							}
						}
					}
				}
			}

			// 檢查表２
			MboSetRemote checkList2 = mbo.getMboSet("ZZ_PSSR_CHECKLIST_2");
			if (!checkList2.isEmpty()) {
				for (int i = 0; i < checkList2.count(); i++) {
					MboRemote checkMbo = checkList2.getMbo(i);

					// Same two rules as checklist 1, applied to checklist 2.
					if ("V".equals(checkMbo.getString("CHECK_RESULT")) || "X".equals(checkMbo.getString("CHECK_RESULT"))) {
						if (checkMbo.isNull("SUPERVISOR")) {
							throw new MXApplicationException(" ", " 檢查結果正常或異常，需填主管或代理人欄");
						}
					}

					if ("X".equals(checkMbo.getString("CHECK_RESULT"))) {
						if (!checkMbo.isNull("NOT_COMP_NUM") && checkMbo.getInt("NOT_COMP_NUM") != 0) {
							if (checkMbo.isNull("PRE_IMPROVE_DATE")) {
								throw new MXApplicationException(" ", " 異常 且 有未完成量，需填預定改善日期");
							}
						}
					}
				}
			}
		} else if ("REVIEWING".equalsIgnoreCase(status)) {
			String roleid = mbo.getString("WFASSIGNMENT.ROLEID");
			if ("ZZ_PSR_SAF".equalsIgnoreCase(roleid)) {
				if (!checkPass2) {
					throw new MXApplicationException(" ", " 請先至 頁籤「製程安全審查 → 檢附文件」，上傳附件「審查紀錄表及相關資料」！(2製程安全審查)");
				}

				// The checks run in a fixed order, so the message names the first missing item:
				// CHECK_DATE, then PRE_START_DATE, then review records, then reviewers.
				if (mbo.isNull("CHECK_DATE")) {
					throw new MXApplicationException(" ", " 頁籤「製程安全審查」，「查核日期」為必填！");
				}

				if (mbo.isNull("PRE_START_DATE")) {
					throw new MXApplicationException(" ", " 頁籤「製程安全審查」，「預定啟動(開爐)日期」為必填！");
				}

				// 審查紀錄表 與 受查部門陪同人員 皆不可為空
				MboSetRemote recordMboSet = mbo.getMboSet("ZZ_PSSR_REVIEW_RECORD");
				MboSetRemote reviewerMboSet = mbo.getMboSet("ZZ_PSSR_REVIEWER");

				if (recordMboSet.isEmpty()) {
					throw new MXApplicationException(" ", " 請至 頁籤「製程安全審查 → 審查紀錄表」，新增審查後的改善事項！");
				}
				if (reviewerMboSet.isEmpty()) {
					throw new MXApplicationException(" ", " 請至 頁籤「製程安全審查 → 受查部門陪同人員」，新增審查陪同人員清單！");
				}
			}

			// 改善追蹤：每一項皆需指定改善負責人
			if ("ZZ_PSR_PLT".equalsIgnoreCase(roleid)) {
				// For the ZZ_PSR_PLT role, every row of ZZ_PSSR_RECORD_WIMPROVE must name an
				// IMV_OWNER; an empty set passes.
				MboSetRemote recordMboSet = mbo.getMboSet("ZZ_PSSR_RECORD_WIMPROVE");
				for (MboRemote recordMbo = recordMboSet.moveFirst(); recordMbo != null; recordMbo = recordMboSet.moveNext()) {
					if (recordMbo.isNull("IMV_OWNER")) {
						throw new MXApplicationException(" ", " 請於改善追蹤頁籤逐項選擇「改善負責人」！");
					}
				}
			}
		}
		// 改善結果確認 (WIMPROVE)
		else if ("WIMPROVE".equalsIgnoreCase(status)) {
			MboSetRemote reportMboSet = mbo.getMboSet("ZZ_PSSR_REVIEW_REPORT");
			// Every review report row needs ACT_IMPROVE_DATE; an empty report set passes.
			for (MboRemote reportMbo = reportMboSet.moveFirst(); reportMbo != null; reportMbo = reportMboSet.moveNext()) {
				// 請於複查項目頁籤逐項選擇「實際改善日期」
				if (reportMbo.isNull("ACT_IMPROVE_DATE")) {
					throw new MXApplicationException(" ", " 申請人需完成所有「複查項目」之「實際改善日期」！");
				}
			}
		}
		// 複查 (REINSPECT)
		else if ("REINSPECT".equalsIgnoreCase(status)) {
			String roleid = mbo.getString("WFASSIGNMENT.ROLEID");
			if ("ZZ_PSR_SAF".equalsIgnoreCase(roleid)) {
				if (!checkPass3) {
					throw new MXApplicationException(" ", " 請至 頁籤「製程安全複查 → 檢附文件」，上傳附件「審查紀錄表及相關資料」！(3製程安全複查)");
				}

				// 複查人員
				MboSetRemote reviewerMboSet = mbo.getMboSet("ZZ_PSSR_REVIEWER_2");
				// For ZZ_PSR_SAF, the recheck needs at least one ZZ_PSSR_REVIEWER_2 row and a
				// RECHECK_DATE; other roles pass with no checks here.
				if (reviewerMboSet.isEmpty()) {
					throw new MXApplicationException(" ", " 請至 頁籤「製程安全複查 → 受查部門陪同人員」，新增審查陪同人員清單！");
				}
				// 「複查日期」為必填
				if (mbo.isNull("RECHECK_DATE")) {
					throw new MXApplicationException(" ", " 頁籤「製程安全複查」，「複查日期」為必填！");
				}
			}
		}
		// 改善追蹤 (IMPVFOLLOW)
		else if ("IMPVFOLLOW".equalsIgnoreCase(status)) {
			String roleid = mbo.getString("WFASSIGNMENT.ROLEID");

			// 改善完成及效益確認：「待改善建議清單」，「實際完成日期」須完成
			if ("ZZ_PSR_OWE".equals(roleid)) {
				// Only the ZZ_PSR_OWE role is checked; every improvement row must have
				// ACTCOMPDATE.
				MboSetRemote recordMboSet = mbo.getMboSet("ZZ_PSSR_RECORD_WIMPROVE");
				for (int i = 0; i < recordMboSet.count(); i++) {
					MboRemote recordMbo = recordMboSet.getMbo(i);
					if (recordMbo.isNull("ACTCOMPDATE")) {
						throw new MXApplicationException(" ", " 「待改善建議清單」，「實際完成日期」須完成！");
					}
				}
			}
		}
	}

	@Override
	public synchronized int execute() throws MXException, RemoteException {
		// 將審查紀錄中勾選的項目加入複查項目
		String button_id = clientSession.getCurrentEvent().getSourceControlInstance().getId();
		// Only the OK button of the review-record selection dialog triggers the copy; every event
		// still reaches super.execute.
		if (("SelectReviewRecordDialog_BtnOk").equals(button_id)) {
			// 取得父表的MboSet
			MboSetRemote reviewReportMboSet = getMbo().getMboSet("ZZ_PSSR_REVIEW_REPORT");
			MboSetRemote recordMboSet = getMbo().getMboSet("ZZ_PSSR_REVIEW_RECORD");
			if (!recordMboSet.isEmpty()) {
				// 逐筆檢視審查紀錄
				for (MboRemote mbo = recordMboSet.moveFirst(); mbo != null; mbo = recordMboSet.moveNext()) {
					// Each row with IS_SELECTED true adds one report row carrying its PSSR_NO,
					// IMPROVE_TYPE and DESCRIPTION.
					if (mbo.getBoolean("IS_SELECTED")) {
						// 至父表中新增一筆PSSR Record
						MboRemote newMbo = reviewReportMboSet.addAtEnd();

						newMbo.setValue("PSSR_NO", mbo.getString("PSSR_NO"));
						newMbo.setValue("IMPROVE_TYPE", mbo.getString("IMPROVE_TYPE"));
						newMbo.setValue("DESCRIPTION", mbo.getString("DESCRIPTION"));
					}
				}

				// 更新UI資料
				refreshTable();
				fireStructureChangedEvent();
			}
		}

		return super.execute();
	}

	public int RESET_ASSIGN() throws MXException, RemoteException {
		// Declining the confirmation returns 1 and leaves the existing assignments untouched.
		boolean isConfirmed = UiWebUtil.confirm("確定重置「查核工作分配表」？", getMboSet().getUserInfo());
		if (!isConfirmed) {
			return 1;
		}

		MboRemote pssrMbo = this.getMbo();
		String pssrNo = pssrMbo.getString("PSSR_NO");
		MboSetRemote checkMboSet1 = pssrMbo.getMboSet("ZZ_PSSR_CHECKLIST_1");
		checkMboSet1.setOrderBy("CODE");
		// reset() reloads the set so the CODE ordering applies before iterating.
		checkMboSet1.reset();
		MboSetRemote checkMboSet2 = pssrMbo.getMboSet("ZZ_PSSR_CHECKLIST_2");
		checkMboSet2.setOrderBy("CODE");
		checkMboSet2.reset();

		// Delete
		MboSetRemote assignMboSet = pssrMbo.getMboSet("ZZ_PSSR_TASK_ASSIGN");
		// Existing assignments are deleted first; the deletions and the new rows are saved
		// together by assignMboSet.save().
		assignMboSet.deleteAll();

		// New Add
		if (!checkMboSet1.isEmpty()) {
			for (MboRemote mbo = checkMboSet1.moveFirst(); mbo != null; mbo = checkMboSet1.moveNext()) {
				// Only codes ending in "01" create an assignment, and the assignment keeps just
				// the first character of the code. For example, checklist 1 codes A01, A02 and B01
				// give assignments A and B with CHECK_LIST_NUM 1.
				if (mbo.getString("CODE").endsWith("01")) {
					MboRemote assignMbo = assignMboSet.add();
					assignMbo.setValue("CHECK_LIST_NUM", 1);
					assignMbo.setValue("PSSR_NO", pssrNo);
					assignMbo.setValue("CHECK_CLASS", mbo.getString("CLASS"));
					assignMbo.setValue("CODE", mbo.getString("CODE").substring(0, 1));
				}
			}
		}

		if (!checkMboSet2.isEmpty()) {
			for (MboRemote mbo = checkMboSet2.moveFirst(); mbo != null; mbo = checkMboSet2.moveNext()) {
				if (mbo.getString("CODE").endsWith("01")) {
					MboRemote assignMbo = assignMboSet.add();
					// Same rule for checklist 2, tagged with CHECK_LIST_NUM 2 so class letters
					// shared with checklist 1 stay distinct.
					assignMbo.setValue("CHECK_LIST_NUM", 2);
					assignMbo.setValue("PSSR_NO", pssrNo);
					assignMbo.setValue("CHECK_CLASS", mbo.getString("CLASS"));
					assignMbo.setValue("CODE", mbo.getString("CODE").substring(0, 1));
				}
			}
		}

		// 儲存資料
		assignMboSet.save();

		// Structure and data events refresh the UI after the assignments are saved.
		this.fireStructureChangedEvent();
		this.fireDataChangedEvent();

		return 1;
	}
}
