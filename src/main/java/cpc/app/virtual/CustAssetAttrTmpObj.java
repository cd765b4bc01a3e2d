/*
 * Plain holder for one asset specification attribute during equipment import: attribute id, text
 * value and measure unit, each null until set.
 */
package cpc.app.virtual;

/**
 * 設備匯入：一個規格屬性 (屬性、值、單位)。
 */
public class CustAssetAttrTmpObj {

	private String assetattrid;
	private String alnvalue;
	private String measureunitid;

	public String getAssetattrid() {
		return assetattrid;
	}

	public void setAssetattrid(String assetattrid) {
		this.assetattrid = assetattrid;
	}

	public String getAlnvalue() {
		return alnvalue;
	}

	public void setAlnvalue(String alnvalue) {
		this.alnvalue = alnvalue;
	}

	public String getMeasureunitid() {
		return measureunitid;
	}

	public void setMeasureunitid(String measureunitid) {
		this.measureunitid = measureunitid;
	}
}
