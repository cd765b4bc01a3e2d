/*
 * Stops a workflow step by throwing a parameterised MXApplicationException for the first
 * inspection field result of the work order that has no result, or that is marked 異常 but has no
 * error handling.
 */
package common.util;

import java.rmi.RemoteException;

import psdi.mbo.MboRemote;
import psdi.mbo.MboSetRemote;
import psdi.util.MXApplicationException;
import psdi.util.MXException;

/**
 * 工作流程推送前的檢查。
 */
public class CheckWorkflowUtil {

	/**
	 * 檢查工單：每個檢查項目 (INSPECTIONRESULT.INSPFIELDRESULT) 須填寫檢查結果 (ZZ_RESULT)，
	 * 結果為「異常」者須填寫異常處理方式 (ZZ_ERRORHANDLE)。
	 */
	public static void checkInspWorkorder(MboRemote wo) throws MXException, RemoteException {
		MboSetRemote fieldResults = wo.getMboSet("INSPECTIONRESULT.INSPFIELDRESULT");
		// The loop stops at the first offending row, so only one message is reported even when
		// several rows are incomplete.
		for (MboRemote result = fieldResults.moveFirst(); result != null; result = fieldResults.moveNext()) {
			if (result.isNull("ZZ_RESULT")) {
				Object[] params = { "檢查項目「" + result.getString("ZZ_DESCRIPTION") + "」尚未填寫檢查結果！" };
				throw new MXApplicationException("CustomMsg", "CustomErrorWithParam", params);
			}
			// Only the exact text 異常 triggers this check; a null result cannot reach here because
			// of the check above.
			if ("異常".equals(result.getString("ZZ_RESULT")) && result.isNull("ZZ_ERRORHANDLE")) {
				Object[] params = { "異常項目「" + result.getString("ZZ_DESCRIPTION") + "」尚未填寫異常處理方式！" };
				throw new MXApplicationException("CustomMsg", "CustomErrorWithParam", params);
			}
		}
	}
}
