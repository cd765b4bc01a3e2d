/*
 * Holds one classification read during asset import, filled through setters. Only the class
 * structure ID can be read back from this class.
 */
package cpc.app.virtual;

/**
 * 設備匯入：一個分類 (分類代碼、分類結構、說明、上層)。
 */
public class CustClsificationTmpObj {

	private String classificationid;
	private String classstructureid;
	private String clsIficationDesc;
	private String parent;

	public void setClassificationid(String classificationid) {
		this.classificationid = classificationid;
	}

	public String getClassstructureid() {
		return classstructureid;
	}

	public void setClassstructureid(String classstructureid) {
		this.classstructureid = classstructureid;
	}

	public void setClsIficationDesc(String clsIficationDesc) {
		this.clsIficationDesc = clsIficationDesc;
	}

	public void setParent(String parent) {
		this.parent = parent;
	}
}
