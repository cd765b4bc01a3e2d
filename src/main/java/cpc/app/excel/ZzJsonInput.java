/*
 * Read-only view over one entry of a report's inputs array; each getter reads one key and returns
 * null when it is absent.
 */
package cpc.app.excel;

import com.ibm.json.java.JSONObject;

/**
 * JSON 報表的一個輸入參數：{"inputName", "label", "required", "domainId", "sourceAttr", "lookup"}。
 * 無 label 者不顯示。
 */
public class ZzJsonInput {

	private final JSONObject config;

	public ZzJsonInput(JSONObject config) {
		this.config = config;
	}

	public String getInputName() {
		return (String) config.get("inputName");
	}

	public String getLabel() {
		return (String) config.get("label");
	}

	public boolean isRequired() {
		// Only a JSON true counts; a missing key or the text true gives false.
		return Boolean.TRUE.equals(config.get("required"));
	}

	public String getDomainId() {
		return (String) config.get("domainId");
	}

	public String getSourceAttr() {
		return (String) config.get("sourceAttr");
	}

	public String getLookup() {
		return (String) config.get("lookup");
	}
}
