/*
 * Stages asset rows read from a spreadsheet and later writes them into the asset tables.
 * newImportListByExcel must run first: it adds one staging row per sheet row, in row-number order,
 * and keeps the spec, subunit and description maps in fields. execImpAsset then walks the staging
 * rows and opens the matching ASSET set. It chooses add or update from ACTIONTYP, copies the
 * staged fields, and looks up that asset's specs and subunits in the stored maps by ASSETNUM
 * before saving. Each row gets a result text in ERROR.
 */
package cpc.app.virtual;

import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Map;

import common.util.StringUtil;

import psdi.mbo.MboRemote;
import psdi.mbo.MboSetRemote;
import psdi.mbo.SqlFormat;
import psdi.server.MXServer;
import psdi.util.MXException;

/**
 * 設備匯入暫存 (ZZ_ASSET_IMP) 的 MboSet：ASSET 工作表每列一筆 (含檢核錯誤 ERROR)，
 * 另存各設備的規格屬性及子系統、組件、備品；確認後依 ACTIONTYP (A 新增、U 更新) 寫入
 * ASSET、ASSETSPEC、F_ASSET_SUBUNIT、F_ASSET_MI 及 SPAREPART。
 */
public class CustAssetImpSet extends CustImpSet {

	/**
	 * Keyed by asset number. execImpAsset reads it with the row's ASSETNUM, so keys must match
	 * that column exactly, case included.
	 */
	private Hashtable<String, ArrayList<CustAssetAttrTmpObj>> specMap = new Hashtable<String, ArrayList<CustAssetAttrTmpObj>>();
	/**
	 * The keys go asset number, then subunit code, then an MI key holding the MI code before its
	 * first '-'. The innermost value is the list of spare-part rows.
	 */
	private Hashtable<String, Hashtable<String, Hashtable<String, ArrayList<CustSubunitTmpObj>>>> subunitMap = new Hashtable<String, Hashtable<String, Hashtable<String, ArrayList<CustSubunitTmpObj>>>>();
	/**
	 * One lookup serves both subunit and MI descriptions, keyed by their codes.
	 */
	private HashMap<String, String> subunitDesc = new HashMap<String, String>();

	/** 暫存讀到的設備 (鍵為補零的 Excel 列號)、規格屬性、子系統 (設備→子系統→「組件-說明」→備品) 及代碼說明 */
	public void newImportListByExcel(Hashtable<String, Hashtable<String, String>> rows, Hashtable<String, ArrayList<CustAssetAttrTmpObj>> specs,
			Hashtable<String, Hashtable<String, Hashtable<String, ArrayList<CustSubunitTmpObj>>>> subunits, HashMap<String, String> descs)
			throws MXException, RemoteException {
		// byRowNumber turns the padded keys into numbers, so row "010" comes after "009" and
		// staging rows are added in sheet order.
		for (Hashtable<String, String> row : byRowNumber(rows).values()) {
			newImp(row);
		}
		// The maps are kept as passed, not copied. A second call replaces them rather than
		// merging.
		specMap = specs;
		subunitMap = subunits;
		subunitDesc = descs;
	}

	/** 無錯誤的各列寫入設備及其規格、子系統、組件、備品，結果寫入 ERROR；回傳失敗筆數 */
	public int execImpAsset() throws MXException, RemoteException {
		int errorCount = 0;
		for (MboRemote impMbo = moveFirst(); impMbo != null; impMbo = moveNext()) {
			String assetnum = impMbo.getString("ASSETNUM");
			// A fresh set per row, so each save covers only this asset and the rows added under
			// it.
			MboSetRemote assetSet = assetSet(assetnum);
			String actType = impMbo.getString("ACTIONTYP");
			MboRemote asset;
			// Rows that already hold any ERROR text count as failures and are skipped. ACTIONTYP
			// is compared ignoring case: A applies only when no asset has this number, and U only
			// when one does. Every other mix lands in the error branch.
			if (!impMbo.isNull("ERROR")) {
				errorCount++;
				continue;
			} else if ("A".equalsIgnoreCase(actType) && assetSet.isEmpty()) {
				asset = assetSet.add();
			} else if ("U".equalsIgnoreCase(actType) && !assetSet.isEmpty()) {
				asset = assetSet.getMbo(0);
			} else {
				// The message names the mismatch: an A row whose asset exists, a U row whose asset
				// is missing, or an unknown action value.
				impMbo.setValue("ERROR", "A".equalsIgnoreCase(actType) ? "設備已存在" : "U".equalsIgnoreCase(actType) ? "設備不存在" : "ACTIONTYP錯誤：" + actType, NOACCESSCHECK);
				errorCount++;
				continue;
			}
			try {
				// The skip text is a regex alternation of the set's unique-ID name, ACTIONTYP and
				// ERROR. Null staging fields are not copied, so an update keeps the asset's
				// existing value for a blank cell.
				copyTo(impMbo, asset, getUniqueIDName() + "|ACTIONTYP|ERROR");
				// These lookups return null when the sheets had no specs or subunits for this
				// asset, and both helpers then do nothing.
				saveSpecs(asset, specMap.get(assetnum));
				saveSubunits(asset, subunitMap.get(assetnum));
				// One save for the asset and the rows added through its related sets.
				assetSet.save();
				impMbo.setValue("ERROR", "匯入成功", NOACCESSCHECK);
			} catch (MXException e) {
				impMbo.setValue("ERROR", "匯入失敗：" + e.getMessage(), NOACCESSCHECK);
				errorCount++;
			}
		}
		return errorCount;
	}

	private MboSetRemote assetSet(String assetnum) throws MXException, RemoteException {
		MboSetRemote assetSet = MXServer.getMXServer().getMboSet("ASSET", getUserInfo());
		// A bound parameter, so the asset number is not spliced into the SQL text.
		SqlFormat where = new SqlFormat("ASSETNUM=:1");
		where.setObject(1, "ASSET", "ASSETNUM", assetnum);
		assetSet.setWhere(where.format());
		// reset runs the query with the new where clause. The caller's isEmpty and getMbo(0) read
		// its result.
		assetSet.reset();
		return assetSet;
	}

	/** 規格屬性：已有的屬性更新，沒有的新增 */
	private void saveSpecs(MboRemote asset, ArrayList<CustAssetAttrTmpObj> specs) throws MXException, RemoteException {
		if (specs == null) return;
		MboSetRemote specSet = asset.getMboSet("ASSETSPEC");
		for (CustAssetAttrTmpObj spec : specs) {
			MboRemote specMbo = null;
			// A linear scan that stops at the first row whose ASSETATTRID equals the spec's,
			// ignoring case.
			for (MboRemote m = specSet.moveFirst(); m != null && specMbo == null; m = specSet.moveNext()) {
				if (spec.getAssetattrid().equalsIgnoreCase(m.getString("ASSETATTRID"))) specMbo = m;
			}
			// With no match, a new spec row is added and given the attribute ID before its values.
			if (specMbo == null) {
				specMbo = specSet.add();
				specMbo.setValue("ASSETATTRID", spec.getAssetattrid());
			}
			specMbo.setValue("ALNVALUE", spec.getAlnvalue());
			specMbo.setValue("MEASUREUNITID", StringUtil.getStringNonNull(spec.getMeasureunitid()));
		}
	}

	/** 子系統、其組件及組件的備品 */
	private void saveSubunits(MboRemote asset, Hashtable<String, Hashtable<String, ArrayList<CustSubunitTmpObj>>> subunits) throws MXException, RemoteException {
		// Subunit, MI and spare-part rows are always added. Existing rows are not looked up or
		// removed, unlike specs in saveSpecs.
		if (subunits == null) return;
		for (Map.Entry<String, Hashtable<String, ArrayList<CustSubunitTmpObj>>> subunit : subunits.entrySet()) {
			MboRemote subunitMbo = asset.getMboSet("F_ASSET_SUBUNIT").add();
			subunitMbo.setValue("SUBUNIT", subunit.getKey());
			subunitMbo.setValue("DESCRIPTION", StringUtil.getStringNonNull(subunitDesc.get(subunit.getKey())));
			for (Map.Entry<String, ArrayList<CustSubunitTmpObj>> mi : subunit.getValue().entrySet()) {
				// Each MI key must contain '-'. The code before the first one, e.g. 'M01' from
				// 'M01-Motor', is stored as MI and used for the description lookup.
				String miCode = mi.getKey().substring(0, mi.getKey().indexOf('-'));
				MboRemote miMbo = asset.getMboSet("F_ASSET_MI").add();
				miMbo.setValue("SUBUNIT", subunit.getKey());
				miMbo.setValue("MI", miCode);
				miMbo.setValue("DESCRIPTION", StringUtil.getStringNonNull(subunitDesc.get(miCode)));
				for (CustSubunitTmpObj spare : mi.getValue()) {
					// Each spare part points back to its subunit and MI by code through F_SUBUNIT
					// and F_MI.
					MboRemote spareMbo = asset.getMboSet("SPAREPART").add();
					spareMbo.setValue("F_SUBUNIT", subunit.getKey());
					spareMbo.setValue("F_MI", miCode);
					spareMbo.setValue("ITEMNUM", spare.getItemnum());
					spareMbo.setValue("DESCRIPTION", StringUtil.getStringNonNull(spare.getItemdesc()));
					spareMbo.setValue("QUANTITY", StringUtil.getStringNonNull(spare.getQuantity()));
				}
			}
		}
	}
}
