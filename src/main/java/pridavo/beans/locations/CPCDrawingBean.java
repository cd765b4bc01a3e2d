/*
 * Fills a table data source with drawing records that a raw SQL query finds in an external drawing
 * database, keyed on the location record shown on the current page. On initialize the bean stores
 * the system user's connection key. loadCPCDrawingTable then opens a DBShortcut, calls
 * findCPCDrawing to empty this bean's own MboSet and refill it from the query, closes the
 * connection and refreshes the "CPCDrawing_TableDS" data source. The dbs field is shared by the
 * two methods, so findCPCDrawing can only run after loadCPCDrawingTable has connected it.
 */
package pridavo.beans.locations;

import java.rmi.RemoteException;
import java.sql.ResultSet;

import psdi.mbo.DBShortcut;
import psdi.mbo.MboRemote;
import psdi.mbo.MboSetRemote;
import psdi.security.ConnectionKey;
import psdi.server.MXServer;
import psdi.util.MXException;
import psdi.webclient.system.beans.DataBean;

public class CPCDrawingBean extends DataBean{
	
	/**
	 * Taken from the system user in initialize, so every load connects with system user
	 * credentials rather than the session user's.
	 */
	private ConnectionKey conKey;
	private DBShortcut dbs;
	
	@Override
	protected void initialize() throws MXException, RemoteException {
		super.initialize();
		
		MXServer mxServer = MXServer.getMXServer();
		conKey = mxServer.getSystemUserInfo().getConnectionKey();
		
		// Only the first load happens here; CustLocationAppBean.structureChangedEvent calls
		// loadCPCDrawingTable again when the main record changes.
		loadCPCDrawingTable();
	}
	
	// 載入圖件資料
    public void loadCPCDrawingTable() throws MXException, RemoteException{
    	dbs = new DBShortcut();
		dbs.connect(conKey);
		
		// Read from the page's main data bean, so the drawing list always follows whichever
		// location record is current.
		MboRemote locationMbo = app.getPage().getDataBean().getMbo();
		MboSetRemote drawingMboSet = getMboSet();
		
		findCPCDrawing(drawingMboSet, locationMbo);
		dbs.close(); // 每次載入各開一條連線，用完即歸還
		
		app.getDataBean("CPCDrawing_TableDS").refreshTable();
		app.getDataBean("CPCDrawing_TableDS").fireStructureChangedEvent();
    }
  	
  	// 找sql圖件資料的function
	private void findCPCDrawing(MboSetRemote mboSet, MboRemote locationMbo) throws RemoteException, MXException {
		// Clearing and saving first means each load replaces the earlier results instead of adding
		// to them. A null or empty set skips this step.
		if (mboSet != null && !mboSet.isEmpty()) {
			mboSet.deleteAll();
			mboSet.save();
		}
		ResultSet rs = null;
		
		try {
			String location = locationMbo.getString("location");
			StringBuffer sql = new StringBuffer();
			
			// Every drawing row D is paired with the key-view row K for this location, which
			// supplies location and locKey1 to locKey4 for the matching below.
			sql.append("SELECT * FROM [圖件SQL].[dbo].[qry_web] AS D, ");
			sql.append(" ( SELECT * from [maxdb71].[dbo].[ZZ_CPC_TB_KEY_VW] where location = '"+escapeSql(location)+"') AS K ");
			
			String workshop = locationMbo.getString("F_OWNERDEPT");
			// Matches drawings whose workshop starts with the first three characters of the owner
			// department; for example "ABC12" gives LIKE 'ABC%'.
			sql.append(" WHERE D.[工場] like CONCAT(LEFT('"+escapeSql(workshop)+"',3),'%') ");
			
			sql.append(" AND ( ");
			// Each key is tried as a substring of equipment number, drawing name or project.
			// locKey1 is tried only when it differs from location, and locKey2 to locKey4 only
			// when they differ from locKey1, which skips repeated tests of the same value.
			sql.append("    (D.[設備編號] like '%'+K.[location]+'%' or D.[圖名] like '%'+K.[location]+'%' or D.[專案] like '%'+K.[location]+'%') ");
			sql.append(" OR (K.[location]!=K.[locKey1] AND (D.[設備編號] like '%'+K.[locKey1]+'%' or D.[圖名] like '%'+K.[locKey1]+'%' or D.[專案] like '%'+K.[locKey1]+'%')) ");
			sql.append(" OR (K.[locKey1]!=K.[locKey2]  AND (D.[設備編號] like '%'+K.[locKey2]+'%' or D.[圖名] like '%'+K.[locKey2]+'%' or D.[專案] like '%'+K.[locKey2]+'%')) ");
			sql.append(" OR (K.[locKey1]!=K.[locKey3]  AND (D.[設備編號] like '%'+K.[locKey3]+'%' or D.[圖名] like '%'+K.[locKey3]+'%' or D.[專案] like '%'+K.[locKey3]+'%')) ");
			sql.append(" OR (K.[locKey1]!=K.[locKey4]  AND (D.[設備編號] like '%'+K.[locKey4]+'%' or D.[圖名] like '%'+K.[locKey4]+'%' or D.[專案] like '%'+K.[locKey4]+'%')) ");
			
			String idNum = locationMbo.getString("PLUSGPANDIDNUMBER");
			// The file-name and old-number clauses join the same OR group only for a non-blank
			// number, since a blank one would yield LIKE '%%' and match every drawing.
			if ( (idNum != null) && (!idNum.trim().isEmpty()) ) {
				sql.append(" OR (檔名 like '%"+escapeSql(idNum)+"%') ");
				sql.append(" OR (舊圖號 like '%"+escapeSql(idNum)+"%') ");
			}
			sql.append(" ) ");
			
			rs = dbs.executeQuery(sql.toString());
			while(rs.next()) {
				// Each result row becomes one new record in the bean's set, with the query's
				// columns copied onto the matching attributes.
				MboRemote mbo = mboSet.add();
				mbo.setValue("Diagram_Name", rs.getString("圖名"));
				mbo.setValue("Project", rs.getString("專案"));
				mbo.setValue("Old_Diagram_Number", rs.getString("舊圖號"));
				mbo.setValue("Counter", rs.getString("櫃別"));
				mbo.setValue("Position", rs.getString("格別"));
				mbo.setValue("Serial_Num", rs.getString("流水號"));
				mbo.setValue("Volume", rs.getString("卷別"));
				mbo.setValue("Airtight", rs.getString("密等"));
				mbo.setValue("File_Name", rs.getString("檔名"));
				mbo.setValue("Classification", rs.getString("分類"));
				mbo.setValue("Subdivision", rs.getString("細項"));
				mbo.setValue("Workshop", rs.getString("工場"));
				mbo.setValue("Is_Borrowed", rs.getBoolean("借圖"));
				mbo.setValue("Equipment_Number", rs.getString("設備編號"));
				mbo.setValue("n_class1", rs.getString("n_class1"));
				mbo.setValue("n_class2", rs.getString("n_class2"));
				mbo.setValue("Area", rs.getString("區域"));
				mbo.setValue("Create_Date", rs.getDate("建檔日期"));
				mbo.setValue("LINK", rs.getString("網頁"), 3L);
			}
			
			// Any exception from the query or from setValue is printed and not rethrown, so the
			// set keeps whatever rows were added before the failure.
			rs.close();
			dbs.commit();
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}
	
	// 將單引號重複，避免字串跳出SQL字串常值
	private static String escapeSql(String value) {
		// Example: O'Neil becomes O''Neil. Null stays null.
		return value == null ? null : value.replace("'", "''");
	}

}
