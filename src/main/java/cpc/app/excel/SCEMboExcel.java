/*
 * Column model for safety-critical equipment over LOCATIONS rows keyed by LOCATION, mixing text
 * columns, a run of YORN flags and one integer count.
 */
package cpc.app.excel;

/**
 * 安全關鍵設備 (SCE) 的設備位置清單欄位。
 */
public class SCEMboExcel extends BaseMboExcel {

	public SCEMboExcel(boolean export, boolean xlsx) {
		super(xlsx, "LOCATIONS", "SCE設備清單", "LOCATION");
		addColumn("LOCATION", "設備位置", "UPPER");
		addColumn("DESCRIPTION", "說明", "ALN");
		addColumn("F_SIL_CALC", "SIL計算", "ALN");
		addColumn("F_RBI_RISK", "RBI風險", "ALN");
		addColumn("PLUSGRISKTYPE", "風險類型", "ALN");
		// These flags use the attribute name itself as the column title; on import each becomes
		// true only for a JSON true or Y.
		addColumn("ZZ_SCE_IS_STATIC", "ZZ_SCE_IS_STATIC", "YORN");
		addColumn("ZZ_SCE_IS_REGULATORY", "ZZ_SCE_IS_REGULATORY", "YORN");
		addColumn("ZZ_SCE_IS_ROTATING", "ZZ_SCE_IS_ROTATING", "YORN");
		addColumn("ZZ_SCE_IS_RELIEF", "ZZ_SCE_IS_RELIEF", "YORN");
		addColumn("ZZ_SCE_IS_METER_ISOLATION", "ZZ_SCE_IS_METER_ISOLATION", "YORN");
		addColumn("ZZ_SCE_IS_EVACUATION", "ZZ_SCE_IS_EVACUATION", "YORN");
		addColumn("ZZ_SCE_IS_COMMUNICATION", "ZZ_SCE_IS_COMMUNICATION", "YORN");
		addColumn("ZZ_SCE_IS_UPS", "ZZ_SCE_IS_UPS", "YORN");
		addColumn("ZZ_SCE_IS_DISCHARGE", "ZZ_SCE_IS_DISCHARGE", "YORN");
		addColumn("ZZ_SCE_IS_METER_ALARM", "ZZ_SCE_IS_METER_ALARM", "YORN");
		addColumn("ZZ_SCE_IS_FIREGASMONITOR", "ZZ_SCE_IS_FIREGASMONITOR", "YORN");
		addColumn("ZZ_SCE_IS_FIREFIGHTING", "ZZ_SCE_IS_FIREFIGHTING", "YORN");
		addColumn("ZZ_SCE_IS_IGNITIONPREVENTION", "ZZ_SCE_IS_IGNITIONPREVENTION", "YORN");
		addColumn("ZZ_SCE_IS_LEAKEVACUATION", "ZZ_SCE_IS_LEAKEVACUATION", "YORN");
		addColumn("ZZ_SCE_IS_POWERSUPPLY", "ZZ_SCE_IS_POWERSUPPLY", "YORN");
		addColumn("ZZ_SCE_IS_CERTIFIED", "ZZ_SCE_IS_CERTIFIED", "YORN");
		addColumn("ZZ_SCE_IS_EXPLOSIONPROOF", "ZZ_SCE_IS_EXPLOSIONPROOF", "YORN");
		addColumn("ZZ_SCE_IS_GROUNDING", "ZZ_SCE_IS_GROUNDING", "YORN");
		addColumn("PLUSGSAFETYCRIT", "安全關鍵", "YORN");
		addColumn("PLUSGSAFECRIELEM", "安全關鍵組別", "ALN");
		// INTEGER values are imported through Long parsing, so decimal text such as 3.0 throws
		// NumberFormatException, while a JSON number 3.0 becomes 3.
		addColumn("ZZ_SCE_KEY_COUNT", "安全關鍵項數", "INTEGER");
	}

	/** 匯入用建構元 (ImportMboExcel.do、MboExcel.do) */
	public SCEMboExcel(String mboName) {
		this(false, true);
	}
}
