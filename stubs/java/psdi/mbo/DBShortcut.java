/*
 * Stand-in for the host platform's DBShortcut: a plain JDBC connection of the database for given SQL.
 * Holds only the members this project calls. Column type names are told as the host's SQL Server tells
 * them (varchar, datetime, int...), since the project's code compares them.
 */
package psdi.mbo;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Proxy;
import java.rmi.RemoteException;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Types;

import psdi.security.ConnectionKey;
import psdi.server.MXServer;
import psdi.util.MXException;
import psdi.util.MXSystemException;

public class DBShortcut
{
	private Connection conn;

	/**
	 * The connection key is ignored in this stub, and each connect takes a new connection from the
	 * server. The host platform uses the connection of that key.
	 */
	public void connect(ConnectionKey key) throws MXException, RemoteException
	{
		try {
			conn = MXServer.getMXServer().getDBConnection();
			conn.setAutoCommit(false);
		} catch (SQLException e) {
			throw new MXSystemException("system", "sql", e);
		}
	}

	public ResultSet executeQuery(String sql) throws MXException
	{
		final ResultSet rs;
		final ResultSetMetaData md;
		try {
			rs = conn.createStatement().executeQuery(sql);
			md = rs.getMetaData();
		} catch (SQLException e) {
			throw new MXSystemException("system", "sql", e);
		}
		final ResultSetMetaData sqlServerMd = (ResultSetMetaData) Proxy.newProxyInstance(getClass().getClassLoader(),
				new Class<?>[] { ResultSetMetaData.class }, (proxy, method, args) -> {
					if (method.getName().equals("getColumnTypeName"))
						return sqlServerTypeName(md.getColumnType((Integer) args[0]), md.getColumnTypeName((Integer) args[0]));
					return invoke(md, method, args);
				});
		return (ResultSet) Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[] { ResultSet.class },
				(proxy, method, args) -> method.getName().equals("getMetaData") ? sqlServerMd : invoke(rs, method, args));
	}

	private static Object invoke(Object target, java.lang.reflect.Method method, Object[] args) throws Throwable
	{
		try {
			return method.invoke(target, args);
		} catch (InvocationTargetException e) {
			throw e.getCause();
		}
	}

	private static String sqlServerTypeName(int type, String name)
	{
		switch (type) {
		case Types.VARCHAR:
			return "varchar";
		case Types.TIMESTAMP:
			return "datetime";
		case Types.INTEGER:
			return "int";
		default:
			return name.toLowerCase();
		}
	}

	/** Runs a statement of SqlFormat; it is kept until commit. */
	public void execute(SqlFormat sql) throws MXException
	{
		try {
			conn.createStatement().execute(sql.format());
		} catch (SQLException e) {
			throw new MXSystemException("system", "sql", e);
		}
	}

	public void commit() throws SQLException
	{
		conn.commit();
	}

	public void rollBack() throws SQLException
	{
		conn.rollback();
	}

	public void close()
	{
		try {
			conn.rollback();
			conn.setAutoCommit(true);
			conn.close();
		} catch (SQLException e) {
			// already closed
		}
	}
}
