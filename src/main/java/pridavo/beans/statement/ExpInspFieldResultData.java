/*
 * Serializes the records of a Maximo MboSet into a JSON string shaped as
 * {"inspfieldresult":[...]}, one object per record holding its unique ID and its LOCATION,
 * ZZ_DESCRIPTION and ZZ_RESULT strings. The set is given at construction and walked from its first
 * record on each getJsonData call.
 */
package pridavo.beans.statement;

import com.ibm.json.java.JSONArray;
import com.ibm.json.java.JSONObject;

import java.io.IOException;

import psdi.mbo.MboRemote;
import psdi.mbo.MboSetRemote;
import psdi.util.MXException;

public class ExpInspFieldResultData {

	private MboSetRemote mboSet;
	
	public ExpInspFieldResultData(MboSetRemote mboSet){
		this.mboSet = mboSet;
	}
	
	public String getJsonData() throws MXException, IOException{		
		JSONArray jsonArr = new JSONArray();
		// An empty set skips the loop and yields {"inspfieldresult":[]}.
		if(!mboSet.isEmpty()){
			for(MboRemote mbo = mboSet.moveFirst();mbo!=null;mbo = mboSet.moveNext()){
				JSONObject obj = new JSONObject();
				obj.put("ID",mbo.getUniqueIDValue());
				obj.put("LOCATION",mbo.getString("LOCATION"));
				obj.put("ZZ_DESCRIPTION",mbo.getString("ZZ_DESCRIPTION"));
				obj.put("ZZ_RESULT",mbo.getString("ZZ_RESULT"));
				jsonArr.add(obj);
			}
		}
		
		JSONObject outJson = new JSONObject();
		outJson.put("inspfieldresult", jsonArr);
		
		return outJson.toString();
	}
}
