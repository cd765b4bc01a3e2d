/*
 * Holds one subunit sheet row as text. setValue fills it by column name and the getters read each
 * field back.
 */
package cpc.app.virtual;

/**
 * 設備匯入「子系統-組件」工作表的一列：設備、分類、子系統、組件及備品。
 */
public class CustSubunitTmpObj {

	private String assetnum;
	private String subunit;
	private String subunitdesc;
	private String mi;
	private String midesc;
	private String itemnum;
	private String itemdesc;
	private String quantity;

	/** 依欄位名稱 (不分大小寫) 設定內容 */
	public void setValue(String columnName, String value) {
		// Column names are matched ignoring case. An unknown name is ignored, and a repeated one
		// keeps its last value.
		String name = columnName.toUpperCase();
		if ("ASSETNUM".equals(name)) assetnum = value;
		else if ("SUBUNIT".equals(name)) subunit = value;
		else if ("SUBUNITDESC".equals(name)) subunitdesc = value;
		else if ("MI".equals(name)) mi = value;
		else if ("MIDESC".equals(name)) midesc = value;
		else if ("ITEMNUM".equals(name)) itemnum = value;
		else if ("ITEMDESC".equals(name)) itemdesc = value;
		else if ("QUANTITY".equals(name)) quantity = value;
	}

	public String getAssetnum() {
		return assetnum;
	}

	public String getSubunit() {
		return subunit;
	}

	public String getSubunitdesc() {
		return subunitdesc;
	}

	public String getMi() {
		return mi;
	}

	public String getMidesc() {
		return midesc;
	}

	public String getItemnum() {
		return itemnum;
	}

	public String getItemdesc() {
		return itemdesc;
	}

	public String getQuantity() {
		return quantity;
	}
}
