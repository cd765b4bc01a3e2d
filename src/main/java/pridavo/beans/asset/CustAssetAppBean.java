/*
 * Adds two actions to the asset list screen. ZZ_BATCH78 narrows the current query to assets with
 * no F_AMSUBUNIT rows whose classification has F_BD_SUBUNIT entries, and asks the user to confirm.
 * For up to BATCH_MAX_UPDATE_NUM assets, it copies the classification's subunits onto the asset
 * and sets FAILURECODE from the top of the classification's parent chain, then saves the batch
 * once at the end. EXPASSET stores the current query in the HTTP session, encodes it into the URL
 * of an export page and opens that page in a modal window.
 */
package pridavo.beans.asset;

import cpc.app.util.StringUtil;

import pridavo.beans.util.UiWebUtil;

import java.rmi.RemoteException;

import psdi.mbo.MboConstants;
import psdi.mbo.MboRemote;
import psdi.mbo.MboSetRemote;
import psdi.mbo.SqlFormat;
import psdi.plusg.webclient.beans.asset.PlusGAssetAppBean;
import psdi.server.MXServer;
import psdi.util.MXException;
import psdi.webclient.system.beans.ResultsBean;

public class CustAssetAppBean extends PlusGAssetAppBean {
	
	/**
	 * This caps the number of assets visited in one run. Skipped assets also count toward it,
	 * because every path through the loop increments ai.
	 */
	private int BATCH_MAX_UPDATE_NUM = 500;
	

	public void ZZ_BATCH78() throws RemoteException,MXException {
		ResultsBean resultsBean = app.getResultsBean();
		String qbeStr = resultsBean.getCompleteWhere();
		
		System.out.println("### 自動帶入七八階 qbeStr = " + qbeStr);
		
		//  雇加 : 沒有子分類 
		StringBuffer sqlCondition = new StringBuffer(qbeStr);
		// The first condition drops assets that already have subunit rows. The second drops assets
		// whose classification has no matching F_BD_SUBUNIT row, which the left join shows as a
		// null SUBUNIT.
		sqlCondition.append(" and assetnum not in ( ");
        sqlCondition.append("   select distinct assetnum from f_amsubunit where assetnum !=''  ) ");
        sqlCondition.append(" and classstructureid not in ( ");
        sqlCondition.append("   select distinct c.classstructureid from classstructure c  ");
        sqlCondition.append("   left join F_BD_SUBUNIT s on c.classstructureid=s.classstructureid  ");
        sqlCondition.append("   where s.subunit is null  ");
        sqlCondition.append(") ");
					
		MXServer mxServer =  MXServer.getMXServer();
		MboSetRemote assetMboSet = mxServer.getMboSet("ASSET", getMboSet().getUserInfo());
		assetMboSet.setWhere(sqlCondition.toString());
		assetMboSet.reset();
		
		// The count shown to the user covers every match, but at most BATCH_MAX_UPDATE_NUM of them
		// are processed in this run.
		int assetNum = assetMboSet.count();
		
		boolean confirm =  UiWebUtil.confirm ( "共有 "+assetNum+"筆無子組件，是否要開始執行批次帶入七八階？\r\n" +
				"(背景執行一次最多"+BATCH_MAX_UPDATE_NUM+"筆)\r\n"
				,getMboSet().getUserInfo());
		
		if(confirm == false){
			return;
		}

		
		if(!assetMboSet.isEmpty()){

		MboRemote asset = assetMboSet.moveFirst();
		
		int ai = 0;
		while(asset!=null && ai < BATCH_MAX_UPDATE_NUM){

	   		System.out.println("### Update : "+(ai+1)+" > AssetNum = "+ asset.getString("ASSETNUM"));
				    

			MboSetRemote fAMSubunitMboSet = asset.getMboSet("F_AMSUBUNIT");	     		
	   		
	     		//空組件，自動帶入  
	       		if(fAMSubunitMboSet.isEmpty() == false){
	       			asset = assetMboSet.moveNext();
		    		ai++;
		    		continue;
	       		}
		    		
	       		//取得故障原因設定
	       		MboSetRemote classStructureSet = asset.getMboSet("CLASSSTRUCTURE");
	       		if(classStructureSet.isEmpty()){
	       			asset = assetMboSet.moveNext();
		    		ai++;
		    		continue;
	       		}
	       		
	       		MboRemote classStructureMbo = classStructureSet.getMbo(0);
	       		MboSetRemote fBDSubunitSet = classStructureMbo.getMboSet("F_BD_SUBUNIT");
	       		if(fBDSubunitSet.isEmpty()){
	       			System.out.println("\t\t Classification="+classStructureMbo.getString("CLASSIFICATIONID") +" , 無設備分類資料(F_BD_SUBUNIT)");
	       			asset = assetMboSet.moveNext();
		    		ai++;
		    		continue;
	       		}
	       		
	       		int subCount = fBDSubunitSet.count();
	       		// One F_AMSUBUNIT row is added for each subunit of the classification, copying its
	       		// SUBUNIT and DESCRIPTION.
	       		for (int i=0;i<subCount;i++) {
	       			MboRemote fBDSubunit = fBDSubunitSet.getMbo(i);
	       			MboRemote fAMSubunit = fAMSubunitMboSet.add();
	    			
	    			// Flag 11L is used for SUBUNIT and NOACCESSCHECK for DESCRIPTION, so the two
	    			// values are set with different access modifiers.
	    			fAMSubunit.setValue("SUBUNIT",fBDSubunit.getString("SUBUNIT"),11L);
	    			fAMSubunit.setValue("DESCRIPTION",fBDSubunit.getString("DESCRIPTION"), MboConstants.NOACCESSCHECK);
	       		}
	       		
	       		
	       		// 故障代碼取設備分類的第一階
				String classStructureId = asset.getString("CLASSSTRUCTUREID");
				String classificationID = null;
				// Walks up the PARENT links until a class has no parent or is not found, so
				// classificationID ends as the topmost class reached. Example: class C3 whose
				// parent is C2, whose parent C1 has an empty PARENT, gives C1's CLASSIFICATIONID.
				// An empty CLASSSTRUCTUREID leaves it null.
				while (!StringUtil.isEmpty(classStructureId)) {

					SqlFormat classSql = new SqlFormat(asset.getUserInfo(), "classstructureid=:1 ");
					classSql.setObject(1, "CLASSSTRUCTURE", "CLASSSTRUCTUREID", classStructureId);
					// 每一階用自己的名稱取集合，否則同名集合沿用第一次的條件
					MboSetRemote parentClassSet = asset.getMboSet("$CLASSSTRUCTURE" + classStructureId, "CLASSSTRUCTURE",
							classSql.format());

					if (!parentClassSet.isEmpty()) {
						MboRemote parentClassMbo =  parentClassSet.getMbo(0);
						classificationID = parentClassMbo.getString("CLASSIFICATIONID");
						classStructureId = parentClassMbo.getString("PARENT");
					} else {
						break;
					}
				}

				asset.setValue("FAILURECODE",classificationID, MboConstants.NOACCESSCHECK);
	       		
	       	      

			ai++;
			asset = assetMboSet.moveNext();
		}	    	    
		
		
		for (int i =0;i< 10;i++) {
			System.out.println("################# SAVE ");
		}
		
		// One save after the loop commits every asset changed in this batch, together with the
		// subunit rows added to it.
		assetMboSet.save();
		}
		
		
		
		for (int i =0;i< 10;i++) {
			System.out.println("############################### ===== DONE ");
		}
	}
	
	
	/**
	 * 特別匯出(Excel)
	 */
	public int EXPASSET() throws RemoteException,MXException {
		
		ResultsBean resultsBean = app.getResultsBean();
		String qbeStr = resultsBean.getCompleteWhere();
		
		
		// The raw where clause is kept in the HTTP session under F_QBE for the export page.
		clientSession.getRequest().getSession().setAttribute("F_QBE", qbeStr);
		

		String options = "width=700,height=450,status=yes,resizable=yes,top=100,left=200,dependent=yes,alwaysRaised=no,modal=yes";
		
		String hostname = MXServer.getMXServer().getProperty("mxe.hostname");
		String protocol = MXServer.getMXServer().getProperty("mxe.http");
		
		// The request's server name replaces the value read from mxe.hostname, so the URL points
		// at the host the user reached; the protocol still comes from mxe.http.
		hostname = clientSession.getRequest().getServerName();

		
		// 編碼
		String searchStr = StringUtil.string2Unicode(qbeStr);
		searchStr = StringUtil.encode(searchStr);
		
		String url = protocol+"://" + hostname+"/maximo/webclient/utility/ExpAssetTmp.jsp?searchStr="+searchStr;
		
		
	     clientSession.getCurrentApp().openURL(url, true, null, options);
		
		
		return 1;
	}

}
