/*
 * Bridges a client-side HAZOP grid and the node, failure, cause and impact records. setSaveEnabled
 * takes the JSON sent with the current client event, restores the HTML entities, keeps
 * targetNodeId and mboItems, and sets isModified if any item is new. saveHazopJsonArray, called
 * from the app bean's save, turns those items into missing failure, cause and impact records under
 * the target node and then clears the flag. So setSaveEnabled must run before the save for
 * anything to be written. The two getters serialize the node list and the last received items for
 * the client.
 */
package pridavo.beans.pha;

import com.ibm.json.java.JSON;
import com.ibm.json.java.JSONArray;
import com.ibm.json.java.JSONObject;

import java.io.IOException;
import java.rmi.RemoteException;
import java.util.HashMap;

import psdi.mbo.MboRemote;
import psdi.mbo.MboSetRemote;
import psdi.util.MXException;
import psdi.webclient.system.beans.DataBean;
import psdi.webclient.system.controller.WebClientEvent;

public class PhaHazOpCombineDataBean extends DataBean {


	/**
	 * Id of the node that receives the grid rows; it is set only by setSaveEnabled and read at
	 * save time.
	 */
	private long targetNodeId;
	/**
	 * Starts empty, so getHazopJsonString returns "[]" until the client has sent data.
	 */
	private JSONArray hazopJsonArr = new JSONArray();
	
	// 判斷是否需要進入存檔
	private boolean isModified = false;
	
   //HTML 字串
    private static HashMap<String, String> htmlEntities;
    static {
        // Maps escaped entities back to characters so that the event text becomes parseable JSON.
        htmlEntities = new HashMap<String, String>();
        htmlEntities.put("&lt;", "<");
        htmlEntities.put("&gt;", ">");
        htmlEntities.put("&amp;", "&");
        htmlEntities.put("&quot;", "\"");
        htmlEntities.put("&nbsp;", " ");
        htmlEntities.put("&copy;", "©");
        htmlEntities.put("&reg;", "®");
        htmlEntities.put("&euro;", "\u20AC");

    }

	public PhaHazOpCombineDataBean() {
	}
	
	public void setSaveEnabled() throws MXException, NullPointerException, IOException {
		System.out.println("### PhaHazOpCombineDataBean.setSaveEnabled() ");
		
		MboRemote mbo = getMbo();
		// Flags the record modified so that a save with only grid edits still counts as having
		// changes.
		mbo.setModified(true);
		
		//若Client 傳有HAZOP_GRID json 到Server
		WebClientEvent curtEvent = this.clientSession.getCurrentEvent();
		if(curtEvent != null) {
			//解析targetNodeId 與單層json array
			String theData = (String)curtEvent.getValue();
			// The client sends the JSON HTML-escaped, so entities are restored before parsing.
			// Because the map order is not fixed, "&amp;lt;" may decode once or twice.
			for(String key : htmlEntities.keySet()) {
				if(theData.contains(key)) {
					theData = theData.replace(key, htmlEntities.get(key));
				}
			}
			
			JSONObject paramJson = (JSONObject) JSON.parse(theData);
			
			// The cast expects targetNodeId to arrive as a JSON integer.
			targetNodeId = (Long) paramJson.get("targetNodeId");
			hazopJsonArr = (JSONArray)paramJson.get("mboItems");
			
			//若有isNew，代表有新增或刪除，可觸發存檔
			for(int i=0;i<hazopJsonArr.size();i++) {
				JSONObject jData = (JSONObject)hazopJsonArr.get(i);
				if(jData.get("isNew") != null && (Boolean)jData.get("isNew")) {
					isModified = true;
					break;
				}
			}
			
		}
		
		System.out.println("### PhaHazOpCombineDataBean.setSaveEnabled() = "+mbo.isModified());
	}

	//save 動作由client 進入，讀取ZZ_HAZOP_REC -> NODE 層，可取得第一層Mbo
	//再從第一層Mbo 取得第二層所有FAILURE，再從Grid 傳入的資料，更新failure 層資料
	public void saveHazopJsonArray() throws RemoteException, MXException {
		
		if(isModified) {
			//baseMbo: for hazopNo
			MboRemote targetNodeMbo = null;
			
			MboSetRemote nodeMboSet = app.getAppBean().getMbo().getMboSet("ZZ_HAZOP_REC_NODE");
			// The whole set is scanned, and if several nodes share the id, the last one wins.
			for(int i=0;i<nodeMboSet.getSize();i++) {
				MboRemote nodeMbo = nodeMboSet.getMbo(i);
				if(nodeMbo.getLong("ZZ_HAZOP_REC_NODEID") == targetNodeId) {
					targetNodeMbo = nodeMbo;
				}
			}
			MboSetRemote failureMboSet = targetNodeMbo.getMboSet("ZZ_HAZOP_REC_FAILURE");
			
			for(int i=0;i<hazopJsonArr.size();i++) {
				JSONObject jData =(JSONObject) hazopJsonArr.get(i);
				
				//新增或刪除
				if(jData.get("isNew") != null && (Boolean)jData.get("isNew")) {
					
					MboRemote theFailureMbo = null;
					// The failure is matched by REC_SEQ, ignoring case, and is created only when
					// absent, so items that share a REC_SEQ attach to one failure.
					for(int f = 0; f < failureMboSet.getSize();f++) {
						MboRemote failureMbo = failureMboSet.getMbo(f);
						if(failureMbo.getString("REC_SEQ").equalsIgnoreCase((String)jData.get("REC_SEQ"))) {
							theFailureMbo = failureMbo;
							break;
						}
					}
					if(theFailureMbo==null) {
						theFailureMbo = failureMboSet.add(); //new failure
						theFailureMbo.setValue("ZZ_HAZOP_REC_NODEID", targetNodeMbo.getLong("ZZ_HAZOP_REC_NODEID"));
						theFailureMbo.setValue("HAZOP_NO", targetNodeMbo.getString("HAZOP_NO"));
						theFailureMbo.setValue("REC_SEQ", (String)jData.get("REC_SEQ"));
						theFailureMbo.setValue("DESCRIPTION", (String)jData.get("FAILURE_DESCRIPTION"));
					}
					//calling tier-3 Mbo
					MboSetRemote causeMboSet = theFailureMbo.getMboSet("ZZ_HAZOP_REC_CAUSE");
					MboRemote theCauseMbo = null;					
					// Without CASE_DESCRIPTION no cause is found or created, and theCauseMbo
					// staying null also skips the impact level for that item.
					if(jData.get("CASE_DESCRIPTION") != null) {
						for(int c = 0; c < causeMboSet.getSize();c++) {
							MboRemote causeMbo = causeMboSet.getMbo(c);
							if(causeMbo.getString("DESCRIPTION").equalsIgnoreCase((String)jData.get("CASE_DESCRIPTION"))) {
								theCauseMbo = causeMbo;
								break;
							}
						}
						if(theCauseMbo == null) { //not created yet
							theCauseMbo = causeMboSet.add();
							theCauseMbo.setValue("HAZOP_NO", targetNodeMbo.getString("HAZOP_NO"));
							theCauseMbo.setValue("ZZ_HAZOP_REC_FAILUREID", theFailureMbo.getLong("ZZ_HAZOP_REC_FAILUREID"));
							theCauseMbo.setValue("REC_SEQ", theFailureMbo.getString("REC_SEQ"));
							theCauseMbo.setValue("DESCRIPTION", (String)jData.get("CASE_DESCRIPTION"));
						}
					}
					//[IMPACT] 層
					MboSetRemote impactMboSet = theCauseMbo == null ? null : theCauseMbo.getMboSet("ZZ_HAZOP_REC_IMPACT");
					MboRemote theImpactMbo = null;					
					if(impactMboSet != null && jData.get("IMPACT_DESC") != null) {
						for(int c = 0; c < impactMboSet.getSize();c++) {
							MboRemote impactMbo = impactMboSet.getMbo(c);
							// An impact is matched on the pair of IMPACT_DESC and PROTECTIVE_DESC.
							// A match keeps its stored values, because the fields below are
							// written only on newly added impacts.
							if(impactMbo.getString("IMPACT_DESC").equalsIgnoreCase((String)jData.get("IMPACT_DESC"))&&
									impactMbo.getString("PROTECTIVE_DESC").equalsIgnoreCase((String)jData.get("PROTECTIVE_DESC"))) {
								theImpactMbo = impactMbo;
								break;
							}
						}
						if(theImpactMbo == null) { //not created yet
							theImpactMbo = impactMboSet.add();
							theImpactMbo.setValue("HAZOP_NO", targetNodeMbo.getString("HAZOP_NO"));
							theImpactMbo.setValue("REC_SEQ", theCauseMbo.getString("REC_SEQ"));
							theImpactMbo.setValue("IMPACT_DESC", (String)jData.get("IMPACT_DESC"));
							theImpactMbo.setValue("PROTECTIVE_DESC", (String)jData.get("PROTECTIVE_DESC"));
							theImpactMbo.setValue("IMPACT_S_SEVERITY", (String)jData.get("IMPACT_S_SEVERITY"));
							theImpactMbo.setValue("IMPACT_S_OCCURRENCE", (String)jData.get("IMPACT_S_OCCURRENCE"));
							theImpactMbo.setValue("IMPACT_SAFETY_RISK", (String)jData.get("IMPACT_SAFETY_RISK"));
							theImpactMbo.setValue("IMPACT_P_SEVERITY", (String)jData.get("IMPACT_P_SEVERITY"));
							theImpactMbo.setValue("IMPACT_P_OCCURRENCE", (String)jData.get("IMPACT_P_OCCURRENCE"));
							theImpactMbo.setValue("IMPACT_PRDLOSS_RISK", (String)jData.get("IMPACT_PRDLOSS_RISK"));
							theImpactMbo.setValue("IMPACT_E_SEVERITY", (String)jData.get("IMPACT_E_SEVERITY"));
							theImpactMbo.setValue("IMPACT_E_OCCURRENCE", (String)jData.get("IMPACT_E_OCCURRENCE"));
							theImpactMbo.setValue("IMPACT_ENV_RISK", (String)jData.get("IMPACT_ENV_RISK"));
							System.out.println("### 11 >> " + jData.get("ISLOPA"));
							System.out.println("### 22A >> "+ ((jData.get("ISLOPA") != null && (Boolean)jData.get("ISLOPA"))));
							// ISLOPA is stored as false when the item omits it.
							theImpactMbo.setValue("ISLOPA", ((jData.get("ISLOPA") != null && (Boolean)jData.get("ISLOPA"))));
							theImpactMbo.setValue("IMPROVE_DESC", (String)jData.get("IMPROVE_DESC"));
						}
							

					}
					
				}
				
				
			}
			isModified = false; // 已存入，下次存檔不再重送這批資料
		}
		
	}

	/**
	 * Only logs the current event and its value; it changes no data.
	 */
	public void UPDATE_DATA() throws MXException, RemoteException {
		System.out.println("### PhaHazOpCombineDataBean.update() ");
		WebClientEvent curtEvent = this.clientSession.getCurrentEvent();
		System.out.println("### curtEvent = " + curtEvent);
		if(curtEvent != null)
		{
			System.out.println("### curtEvent value = " + curtEvent.getValue());
		}
		
	}
	
	@Override
	protected void initialize() throws MXException, RemoteException{
		super.initialize();
		System.out.println("### PhaHazOpCombineDataBean.initialize() ");
	}

	/**
	 * Builds one JSON object with five fields for each node in this bean's own set, and returns
	 * the list as an array string.
	 */
	public String getHazopRecNodeJsonString() throws RemoteException, MXException {
		JSONArray jArray = new JSONArray();
		
		MboSetRemote nodeMboSet = this.getMboSet();
		
		//ZZ_HAZOP_REC_NODE
		for(int i=0;i<nodeMboSet.count();i++) {
			MboRemote nodeMbo = nodeMboSet.getMbo(i);
			
			//5 fields from NODE
			JSONObject nodeObj = new JSONObject();
			nodeObj.put("ZZ_HAZOP_REC_NODEID", nodeMbo.getLong("ZZ_HAZOP_REC_NODEID"));
			nodeObj.put("HAZOP_NO",nodeMbo.getString("HAZOP_NO"));
			nodeObj.put("NODE_NO",nodeMbo.getString("NODE_NO"));
			nodeObj.put("NODE_DESC",nodeMbo.getString("NODE_DESC"));
			nodeObj.put("DESIGN_DESC",nodeMbo.getString("DESIGN_DESC"));
			
			jArray.add(nodeObj);
		}
		return jArray.toString();
	}

	/**
	 * Returns the items from the last client event, or "[]" if none has arrived.
	 */
	public String getHazopJsonString() {
		System.out.println("### PhaHazOpCombineDataBean.getHazopJsonString() ===== ");
		System.out.println("### hazopJsonArr >>> "+this.hazopJsonArr);
		return this.hazopJsonArr.toString();
	}
	

}
