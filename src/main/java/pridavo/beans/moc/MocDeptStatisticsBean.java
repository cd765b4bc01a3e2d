/*
 * Builds a per-department, per-plant table that counts change-request records by status for a
 * read-only statistics view. refreshTable opens a database connection as the system user,
 * findTableData clears the bean's rows and refills them from a pivot query, and the superclass
 * refresh then redraws the table. The start and end date filters are shared state that is read
 * only when the query is built, so changing them through the setters has no effect until the next
 * refreshTable.
 */
package pridavo.beans.moc;

import java.rmi.RemoteException;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;

import psdi.mbo.DBShortcut;
import psdi.mbo.MboRemote;
import psdi.mbo.MboSetRemote;
import psdi.security.ConnectionKey;
import psdi.server.MXServer;
import psdi.util.MXException;
import psdi.webclient.system.beans.DataBean;

public class MocDeptStatisticsBean extends DataBean
{
	/**
	 * The connection key and shortcut live only for one refreshTable call; the finally block
	 * closes the shortcut and nulls it.
	 */
	private ConnectionKey conKey;
	private DBShortcut dbs;
	
	/**
	 * Lower bound on every query: reportdate must be strictly later than this date.
	 */
	public static final String MOC_START_DATE = "2021-05-01";
	private String baseUrlMoc = "/maximo/ui/maximo.jsp?event=loadapp&value=mocrq" ;
	private Date startDateFilter;
	private Date endDateFilter;
	/**
	 * Formats the filter dates as yyyy-MM-dd text for the SQL literals.
	 */
	private DateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd");
	@Override
    public void refreshTable()
    {
		try
		{
			MXServer mxServer = MXServer.getMXServer();
			conKey = mxServer.getSystemUserInfo().getConnectionKey();
			dbs = new DBShortcut();
			// The connection must be open before findTableData runs, because the query is executed
			// through dbs.
			dbs.connect(conKey);
			findTableData();
			dbs.commit();
		} 	
		catch (RemoteException e)
		{
			e.printStackTrace();
		} 
		catch (MXException e) 
		{
			e.printStackTrace();
		}
		catch (SQLException e)
		{
			e.printStackTrace();
		}
		finally 
		{
			dbs.close();
			dbs = null;
		}
        // Runs after the finally block even when an error was printed, so the table is redrawn
        // with whatever rows findTableData left behind.
        super.refreshTable();
    }
	@Override
	protected void initialize() throws MXException, RemoteException
	{
		super.initialize();
	}
	private void findTableData() throws RemoteException, MXException
	{
		MboSetRemote mboSet = this.getMboSet();
		if(mboSet != null && !mboSet.isEmpty())
		{
			// Deleting and saving the old rows first keeps repeated refreshes from stacking
			// duplicate department rows.
			mboSet.deleteAll();
			mboSet.save();
		}
		
		StringBuffer sql = new StringBuffer();
		
		sql.append("select * from ( ");
		// The inner query counts one per record for each department, plant and columnType
		// combination.
		sql.append("  select deptid, dept, plantid, plant, columnType, count(1) as amount from ZZ_V_MOC_DEPT_STATISTICS ");
		sql.append("  where reportdate > '"+MOC_START_DATE+"' ");
		if(startDateFilter != null)
		{
			// The start day is inclusive from midnight, e.g. 2021-06-01 gives statusdate >=
			// '2021-06-01 00:00'.
			sql.append("  and statusdate >= '"+dateFormat.format(startDateFilter) + " 00:00' ");
		}
		// e.g. an end date of 2021-06-30 becomes statusdate < 2021-07-01.
		if(endDateFilter != null)
		{
			sql.append("  and statusdate < dateadd(day, 1, '"+dateFormat.format(endDateFilter)+"')"); // 含結束日整天
		}
		sql.append("  group by deptid, dept, plantid, plant, columnType  ");
		sql.append(") t ");
		// PIVOT turns each listed columnType value into its own column holding the summed count; a
		// group with no records of a type gets NULL in that column, so the matching STATUS field
		// is set from a null string.
		sql.append("PIVOT ( ");
		sql.append("   sum(amount) ");
		sql.append("   for [columnType] in ([新增],[評估核定中],[變更會審呈核],[工程執行訓練],[結案查核],[結案審查],[已取消],[AFTER],[HazOp],[PSSR])  ");
		sql.append(") p ");
		
		ResultSet rs = dbs.executeQuery(sql.toString());
		try
		{
			while(rs.next())
			{
				// Adds one row per department and plant pair; STATUS_01 to STATUS_10 follow the
				// order of the IN list in the pivot, so the two must change together.
				MboRemote mbo = mboSet.addAtEnd();
				mbo.setValue("DEPT", rs.getString("DEPT"));
				mbo.setValue("DEPTID", rs.getString("DEPTID"));
				mbo.setValue("PLANT", rs.getString("PLANT"));
				mbo.setValue("PLANTID", rs.getString("PLANTID"));
				mbo.setValue("STATUS_01", rs.getString("新增"));
				mbo.setValue("STATUS_02", rs.getString("評估核定中"));
				mbo.setValue("STATUS_03", rs.getString("變更會審呈核"));
				mbo.setValue("STATUS_04", rs.getString("工程執行訓練"));
				mbo.setValue("STATUS_05", rs.getString("結案查核"));
				mbo.setValue("STATUS_06", rs.getString("結案審查"));
				mbo.setValue("STATUS_07", rs.getString("已取消"));
				mbo.setValue("STATUS_08", rs.getString("AFTER"));
				mbo.setValue("STATUS_09", rs.getString("HazOp"));
				mbo.setValue("STATUS_10", rs.getString("PSSR"));
			}
			rs.close();
		} 
		catch (SQLException e)
		{
			e.printStackTrace();
		}
		
	}
	
	public Date getStartDateFilter()
	{
		return startDateFilter;
	}
	public void setStartDateFilter(Date startDateFilter)
	{
		this.startDateFilter = startDateFilter;
	}
	public Date getEndDateFilter()
	{
		return endDateFilter;
	}
	public void setEndDateFilter(Date endDateFilter)
	{
		this.endDateFilter = endDateFilter;
	}
	public String getBaseUrlMoc()
	{
		return baseUrlMoc;
	}

	
}
