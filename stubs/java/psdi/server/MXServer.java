/*
 * Stand-in for the host platform's MXServer: holds only the members this project calls.
 * Settings come from mxe.properties on the classpath, overridden by system properties. The database is H2
 * (SQL Server mode, case-insensitive compares); on first use db/schema.sql and db/config.sql are run when
 * the tables are not there yet.
 */
package psdi.server;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.rmi.RemoteException;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Properties;

import org.h2.jdbcx.JdbcConnectionPool;
import org.h2.tools.RunScript;

import psdi.mbo.MboSet;
import psdi.mbo.MboSetRemote;
import psdi.security.UserInfo;
import psdi.util.MXApplicationException;
import psdi.util.MXException;
import psdi.util.MXSystemException;

public class MXServer
{
	private static MXServer mxServer;

	private final Properties properties = new Properties();
	private final java.util.Map<String, Object> services = new java.util.HashMap<String, Object>();
	private JdbcConnectionPool pool;

	private MXServer()
	{
		try (InputStream in = MXServer.class.getResourceAsStream("/mxe.properties")) {
			if (in != null)
				properties.load(new InputStreamReader(in, StandardCharsets.UTF_8));
		} catch (Exception e) {
			throw new IllegalStateException("mxe.properties", e);
		}
	}

	public static synchronized MXServer getMXServer() throws RemoteException
	{
		if (mxServer == null)
			mxServer = new MXServer();
		return mxServer;
	}

	public String getProperty(String name)
	{
		return System.getProperty(name, properties.getProperty(name));
	}

	/** Sends an e-mail: the message is written as a file into the folder of the setting mxe.mail.folder. */
	public void sendEMail(String to, String from, String subject, String message) throws MXException
	{
		// Unlike the host's MXServer, which sends the message through its mail server, this stub
		// sends nothing and only leaves a file.
		writeMail("From: " + from + "\nTo: " + to + "\nSubject: " + subject + "\n\n" + message + "\n");
	}

	/** Sends an e-mail with one file attached: the file is a base64 MIME part of the message written. */
	public void sendEMail(String to, String from, String subject, String message, String fileName, byte[] attachment) throws MXException
	{
		String boundary = "part" + System.nanoTime();
		writeMail("From: " + from + "\nTo: " + to + "\nSubject: " + subject + "\nMIME-Version: 1.0\nContent-Type: multipart/mixed; boundary=\"" + boundary
				+ "\"\n\n--" + boundary + "\nContent-Type: text/plain; charset=UTF-8\n\n" + message + "\n--" + boundary
				+ "\nContent-Type: application/octet-stream; name=\"" + fileName + "\"\nContent-Disposition: attachment; filename=\"" + fileName
				+ "\"\nContent-Transfer-Encoding: base64\n\n" + java.util.Base64.getMimeEncoder(76, new byte[] { '\n' }).encodeToString(attachment) + "\n--"
				+ boundary + "--\n");
	}

	private void writeMail(String mail) throws MXException
	{
		try {
			java.nio.file.Path folder = java.nio.file.Files.createDirectories(java.nio.file.Paths.get(getProperty("mxe.mail.folder")));
			java.nio.file.Files.write(folder.resolve(System.currentTimeMillis() + "-" + Math.abs(mail.hashCode()) + ".eml"), mail.getBytes(StandardCharsets.UTF_8));
		} catch (java.io.IOException e) {
			throw new MXSystemException("iface", "ioerror", e);
		}
	}

	/** A connection of the database, opened (and the database made) on first use. */
	public synchronized Connection getDBConnection() throws SQLException
	{
		// Unlike the host's MXServer, whose getDBConnection takes a ConnectionKey and whose
		// connections go back through freeDBConnection, this stub takes no key and the caller
		// closes the pooled connection.
		if (pool == null) {
			JdbcConnectionPool newPool = JdbcConnectionPool.create(getProperty("mxe.db.url"),
					getProperty("mxe.db.user"), getProperty("mxe.db.password"));
			try (Connection conn = newPool.getConnection();
					ResultSet rs = conn.getMetaData().getTables(null, null, "MAXOBJECT", null)) {
				if (!rs.next()) {
					runScript(conn, "/db/schema.sql");
					runScript(conn, "/db/config.sql");
				}
			}
			pool = newPool;
		}
		return pool.getConnection();
	}

	private static void runScript(Connection conn, String resource) throws SQLException
	{
		try (Reader reader = new InputStreamReader(MXServer.class.getResourceAsStream(resource), StandardCharsets.UTF_8)) {
			RunScript.execute(conn, reader);
		} catch (java.io.IOException e) {
			throw new SQLException(resource, e);
		}
	}

	public UserInfo getSystemUserInfo() throws MXException, RemoteException
	{
		return getUserInfo(getProperty("mxe.system.userid"));
	}

	public UserInfo getUserInfo(String userid) throws MXException, RemoteException
	{
		try (Connection conn = getDBConnection();
				PreparedStatement ps = conn.prepareStatement("select USERID, LOGINID, PERSONID from MAXUSER where USERID=? and STATUS='ACTIVE'")) {
			ps.setString(1, userid);
			ResultSet rs = ps.executeQuery();
			if (!rs.next())
				throw new MXApplicationException("access", "invaliduser", new Object[] { userid });
			return new UserInfo(rs.getString(1), rs.getString(2), rs.getString(3));
		} catch (SQLException e) {
			throw new MXSystemException("system", "sql", e);
		}
	}

	/** Whether a security group of the user (GROUPUSER) holds the option (APPLICATIONAUTH) in the application. */
	public boolean hasAppOption(UserInfo userInfo, String app, String option) throws MXException
	{
		try (Connection conn = getDBConnection();
				PreparedStatement ps = conn.prepareStatement("select 1 from APPLICATIONAUTH a join GROUPUSER g on g.GROUPNAME=a.GROUPNAME"
						+ " where g.USERID=? and a.APP=? and a.OPTIONNAME=?")) {
			ps.setString(1, userInfo.getUserName());
			ps.setString(2, app);
			ps.setString(3, option);
			return ps.executeQuery().next();
		} catch (SQLException e) {
			throw new MXSystemException("system", "sql", e);
		}
	}

	/** The data dictionary. */
	public psdi.mbo.MaximoDD getMaximoDD()
	{
		return new psdi.mbo.MaximoDD();
	}

	public String getName()
	{
		return getProperty("mxe.name");
	}

	/** A service of the server by name: DOCLINK, WORKFLOW. */
	public synchronized Object lookup(String serviceName)
	{
		String name = serviceName.toUpperCase();
		if (!services.containsKey(name) && name.equals("DOCLINK"))
			services.put(name, new psdi.app.doclink.DoclinkService());
		if (!services.containsKey(name) && name.equals("WORKFLOW"))
			services.put(name, new psdi.workflow.WorkFlowService());
		return services.get(name);
	}

	public MboSetRemote getMboSet(String name, UserInfo userInfo) throws MXException, RemoteException
	{
		return MboSet.create(name, userInfo);
	}
}
