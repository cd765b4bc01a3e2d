/*
 * Rebuilds this bean's record set as a report of MOCRQ tickets still in NEW or EVALUATING that
 * have waited more than five days at their current step. initialize opens a database connection
 * into the dbs field, then findTableData empties the set and adds one row per query result. It
 * then refreshes the MocAudit_TableDS bean so its table shows the new rows. findTableData relies
 * on dbs already being connected, and the finally block closes and clears dbs.
 */
package pridavo.beans.moc;

import java.rmi.RemoteException;
import java.sql.ResultSet;

import psdi.mbo.DBShortcut;
import psdi.mbo.MboRemote;
import psdi.mbo.MboSetRemote;
import psdi.security.ConnectionKey;
import psdi.server.MXServer;
import psdi.util.MXException;
import psdi.webclient.system.beans.DataBean;

public class MocAuditDataBean extends DataBean {


	private ConnectionKey conKey;
	/**
	 * Set only while initialize runs, and null afterwards.
	 */
	private DBShortcut dbs;
	@Override
	protected void initialize() throws MXException, RemoteException 
	{
		super.initialize();
		MXServer mxServer = MXServer.getMXServer();
		/* step1、取得連線資訊 */
		conKey = mxServer.getSystemUserInfo().getConnectionKey();
		try{
			/*取得連線*/
			dbs = new DBShortcut(); 
			dbs.connect(conKey);
			/*table mbo*/
			MboSetRemote tableMboSet = this.getMboSet();
			this.findTableData(tableMboSet);
			app.getDataBean("MocAudit_TableDS").refreshTable();
			app.getDataBean("MocAudit_TableDS").fireStructureChangedEvent();
			
		} catch(RemoteException e) {
			e.printStackTrace();
			dbs.close();
			throw e;
		} catch(MXException e) {
			e.printStackTrace();
			dbs.close();
			throw e;
		}finally{		
			/* 釋放連線資源*/
			dbs.close();dbs=null;
		}
	}
	

	/**
	 * Deletes and saves any existing rows first, so each initialize replaces the report instead of
	 * appending to it.
	 */
	private void findTableData(MboSetRemote tableMboSet) throws RemoteException, MXException {
		
		if(tableMboSet != null && !tableMboSet.isEmpty()){
			tableMboSet.deleteAll();
			tableMboSet.save();
		}
		try{
			StringBuffer sql=new StringBuffer();
			sql.append("select DD.* , concat(DD.f_applydept,' / ',DP0.description) as applyDept, ");
			sql.append("\tconcat(PP.person1,' / ',PP.name1) as person, concat(PP.f_dept,' / ',DPT.description) as dept, PP.department1 from ( ");
			sql.append("\tselect SR.ticketid, SR.f_mocname, DM.description as status, SR.f_applydept,");
			// When a ticket has an active workflow assignment, the person, start date, day count
			// and description come from that assignment. Otherwise the reporter, the report date
			// and a fixed label are used. Because the active filter sits in the left join, tickets
			// with no active assignment still appear with a null assignstatus and fall to the ELSE
			// branch.
			sql.append("\t\t\tcase assignstatus when 'ACTIVE' then ASM.assigncode else SR.reportedby end 'PERSONID', ");
			sql.append("\t\t\tcase assignstatus when 'ACTIVE' then ASM.startdate else SR.reportdate end 'START_FROM', ");
			// DATEDIFF counts day boundaries up to now. Example: with a start seven days ago, DAYS
			// is 7 and the row passes the days>5 filter, while a start five days ago gives 5 and
			// is dropped.
			sql.append("\t\t\tcase assignstatus when 'ACTIVE' then DATEDIFF(day, ASM.startdate, GETDATE()) else DATEDIFF(day, SR.reportdate, GETDATE()) end 'DAYS', ");
			sql.append("\t\t\tcase assignstatus when 'ACTIVE' then ASM.assign_02 else '提案' end 'DESC' ");
			
			sql.append("\tfrom SR ");
			sql.append("\tleft join wfassignment as ASM on SR.ticketuid=ASM.ownerid and ASM.ownertable='SR' and ASM.assignstatus='ACTIVE' ");
			sql.append("\tleft join SYNONYMDOMAIN as DM on DM.value=SR.status and domainid='SRSTATUS' ");
			sql.append("\twhere SR.ticketid like 'M%' and SR.class='MOCRQ' and SR.reportdate > '2021-05-01' ");
			sql.append("\tand SR.status in ( 'NEW','EVALUATING' ) ");
			sql.append(") as DD ");
			// The person and department columns are returned as "code / name" strings built with
			// concat.
			sql.append("left join ZZ_PERSON_SPV_MNG as PP on DD.PERSONID=PP.personid ");
			sql.append("left join f_dept as DP0 on DP0.deptid=DD.f_applydept ");
			sql.append("left join f_dept as DPT on DPT.deptid=PP.f_dept ");
			sql.append("where days>5 ");
			sql.append("order by DD.ticketid asc ");
			
			ResultSet rs= dbs.executeQuery(sql.toString());
			
			while(rs.next()){
				// Each result row becomes a new record in the set, and DAYS is stored from its
				// string form.
				MboRemote mbo= tableMboSet.add();
				mbo.setValue("ticketid", rs.getString("ticketid")); 
				mbo.setValue("f_mocname", rs.getString("f_mocname")); 
				mbo.setValue("status",rs.getString("status"));
				mbo.setValue("person",rs.getString("person"));
				mbo.setValue("start_from",rs.getDate("START_FROM"));
				mbo.setValue("days",rs.getString("DAYS"));
				mbo.setValue("desc",rs.getString("DESC"));
				mbo.setValue("applyDept",rs.getString("applyDept"));
				mbo.setValue("dept",rs.getString("dept"));
				mbo.setValue("department1",rs.getString("department1"));
			}
			rs.close();
			
			dbs.commit();
		
		}catch(Exception ex){
			ex.printStackTrace();
		}
	}
}
