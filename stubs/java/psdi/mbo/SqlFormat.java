/*
 * Stand-in for the host platform's SqlFormat: a where clause with :1, :2... filled with values written as
 * SQL literals of the attribute's type (quotes doubled, dates as yyyy-MM-dd HH:mm:ss). Holds only the members this project calls.
 */
package psdi.mbo;

import java.sql.Types;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import psdi.security.UserInfo;

public class SqlFormat
{
	private static final Pattern PARAM = Pattern.compile(":(\\d+)");

	private final String sql;
	private final Map<String, String> literals = new HashMap<String, String>();

	public SqlFormat(String sql)
	{
		this.sql = sql;
	}

	public SqlFormat(UserInfo userInfo, String sql)
	{
		this(sql);
	}

	public void setObject(int index, String objectName, String attr, String value)
	{
		Integer type = null;
		try {
			type = MboSet.columnType(objectName, attr);
		} catch (Exception e) {
			// an object without a table: the value is text
		}
		boolean number = type != null && (type == Types.INTEGER || type == Types.BIGINT || type == Types.SMALLINT
				|| type == Types.DECIMAL || type == Types.NUMERIC || type == Types.DOUBLE);
		if (value == null)
			literals.put(String.valueOf(index), "null");
		else if (type != null && (type == Types.TIMESTAMP || type == Types.DATE))
			try {
				setDate(index, Mbo.parseDate(value));
			} catch (psdi.util.MXException e) {
				literals.put(String.valueOf(index), "'" + value.replace("'", "''") + "'");
			}
		else if (number && value.trim().matches("-?\\d+(\\.\\d+)?"))
			literals.put(String.valueOf(index), value.trim());
		else
			literals.put(String.valueOf(index), "'" + value.replace("'", "''") + "'");
	}

	/** A value of a host data type: YORN as 1 or 0, numbers as they are, other types as text. */
	public void setObject(int index, String maxType, String value)
	{
		String literal;
		if (value == null)
			literal = "null";
		else if ("YORN".equalsIgnoreCase(maxType))
			literal = value.matches("(?i)y|yes|1|true") ? "1" : "0";
		else if (maxType.matches("(?i)INTEGER|SMALLINT|BIGINT|DECIMAL|FLOAT|AMOUNT") && value.trim().matches("-?\\d+(\\.\\d+)?"))
			literal = value.trim();
		else
			literal = "'" + value.replace("'", "''") + "'";
		literals.put(String.valueOf(index), literal);
	}

	public void setDate(int index, Date date)
	{
		literals.put(String.valueOf(index), date == null ? "null" : "'" + new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(date) + "'");
	}

	public String format()
	{
		StringBuffer out = new StringBuffer();
		Matcher m = PARAM.matcher(sql);
		while (m.find()) {
			String literal = literals.get(m.group(1));
			m.appendReplacement(out, Matcher.quoteReplacement(literal == null ? m.group() : literal));
		}
		m.appendTail(out);
		return out.toString();
	}
}
