/*
 * Stand-in for the host platform's attachment (DOCLINK) service, looked up as "DOCLINK": the default folder of
 * a document type is its DOCTYPES row's DEFAULTFILEPATH.
 */
package psdi.app.doclink;

import java.rmi.RemoteException;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

import javax.jws.WebMethod;
import javax.jws.WebParam;

import psdi.security.UserInfo;
import psdi.server.MXServer;
import psdi.util.MXException;
import psdi.util.MXSystemException;

public class DoclinkService implements DoclinkServiceRemote
{
	@WebMethod
	public String getDefaultFilePath(@WebParam(name = "doctype") String doctype, UserInfo userInfo) throws MXException, RemoteException
	{
		try (Connection conn = MXServer.getMXServer().getDBConnection();
				PreparedStatement ps = conn.prepareStatement("select DEFAULTFILEPATH from DOCTYPES where DOCTYPE=?")) {
			ps.setString(1, doctype);
			ResultSet rs = ps.executeQuery();
			return rs.next() ? rs.getString(1) : null;
		} catch (SQLException e) {
			throw new MXSystemException("system", "sql", e);
		}
	}
}
