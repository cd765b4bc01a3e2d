/*
 * Stand-in for the host platform's MXException: holds only the members this project calls.
 * The message text comes from the MAXMESSAGES row of the group and key, with {0} style parameters;
 * a key with no row shows its own text.
 */
package psdi.util;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.text.MessageFormat;

import psdi.server.MXServer;

public class MXException extends Exception
{
	private static final long serialVersionUID = 1L;

	private final String errorGroup;
	private final String errorKey;
	private final Object[] params;

	public MXException(String group, String key)
	{
		this(group, key, null, null);
	}

	public MXException(String group, String key, Throwable cause)
	{
		this(group, key, null, cause);
	}

	public MXException(String group, String key, Object[] params)
	{
		this(group, key, params, null);
	}

	public MXException(String group, String key, Object[] params, Throwable cause)
	{
		super(key, cause);
		this.errorGroup = group;
		this.errorKey = key;
		this.params = params;
	}

	public String getErrorGroup()
	{
		return errorGroup;
	}

	public String getErrorKey()
	{
		return errorKey;
	}

	public Object[] getParameters()
	{
		return params;
	}

	@Override
	public String getMessage()
	{
		String text = errorKey;
		try (Connection conn = MXServer.getMXServer().getDBConnection();
				PreparedStatement ps = conn.prepareStatement("select VALUE from MAXMESSAGES where MSGGROUP=? and MSGKEY=?")) {
			ps.setString(1, errorGroup);
			ps.setString(2, errorKey);
			ResultSet rs = ps.executeQuery();
			if (rs.next())
				text = rs.getString(1);
		} catch (Exception e) {
			// no message table: the key is the text
		}
		if (params == null || params.length == 0 || text == null)
			return text;
		return new MessageFormat(text.replace("'", "''")).format(params);
	}
}
