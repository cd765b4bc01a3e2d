/*
 * Stand-in for the host platform's Mbo: one row of its set's table. Holds only the members this project
 * calls. Values are typed by the column: SMALLINT columns are yes/no flags. "REL.ATTR" reads through the
 * relationship REL.
 */
package psdi.mbo;

import java.math.BigDecimal;
import java.rmi.RemoteException;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.sql.Types;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import psdi.security.UserInfo;
import psdi.server.MXServer;
import psdi.util.MXApplicationException;
import psdi.util.MXException;
import psdi.util.MXSystemException;

public class Mbo implements MboRemote, MboConstants
{
	private static final String[] DATE_FORMATS = { "yyyy/MM/dd HH:mm:ss", "yyyy/MM/dd HH:mm", "yyyy/MM/dd",
			"yyyy-MM-dd HH:mm:ss", "yyyy-MM-dd'T'HH:mm:ss", "yyyy-MM-dd" };

	private final MboSet thisSet;
	final Map<String, Object> values = new HashMap<String, Object>();
	/** Each attribute's value before its latest change. */
	final Map<String, Object> previous = new HashMap<String, Object>();
	final Set<String> modified = new LinkedHashSet<String>();
	private boolean changed;
	private final Map<String, Long> fieldFlags = new HashMap<String, Long>();
	private final Map<String, MboSet> related = new HashMap<String, MboSet>();
	private final Map<String, MboValue> mboValues = new HashMap<String, MboValue>();
	boolean toBeAdded;
	boolean toBeDeleted;
	boolean copy;
	boolean selected;

	public Mbo(MboSet ms)
	{
		this.thisSet = ms;
	}

	/** Called when the row is added to its set. */
	public void add() throws MXException, RemoteException
	{
	}

	public String getName() throws RemoteException
	{
		return thisSet.getName();
	}

	public UserInfo getUserInfo() throws RemoteException
	{
		return thisSet.getUserInfo();
	}

	public String getUserName() throws MXException, RemoteException
	{
		return thisSet.getUserName();
	}

	public MboSetRemote getThisMboSet() throws RemoteException
	{
		return thisSet;
	}

	public MboRemote getOwner() throws RemoteException
	{
		return thisSet.getOwner();
	}

	public long getUniqueIDValue() throws MXException, RemoteException
	{
		return getLong(thisSet.getUniqueIDName());
	}

	public boolean toBeAdded() throws RemoteException
	{
		return toBeAdded;
	}

	public boolean toBeDeleted() throws RemoteException
	{
		return toBeDeleted;
	}

	/** A row added and not saved yet. */
	public boolean isNew() throws RemoteException
	{
		return toBeAdded;
	}

	/** Marks the row changed (or not), as if a field had been set. */
	public void setModified(boolean changed) throws RemoteException
	{
		this.changed = changed;
	}

	public boolean isModified() throws RemoteException
	{
		return changed || !modified.isEmpty();
	}

	/** Whether the row or a related set of it has changes not saved yet. */
	public boolean toBeSaved() throws RemoteException
	{
		if (toBeAdded || toBeDeleted || isModified())
			return true;
		for (MboSet set : related.values())
			if (set.toBeSaved())
				return true;
		return false;
	}

	/** The stored value of an attribute, read through the relationships of a dotted name. */
	Object getValue(String attr) throws MXException, RemoteException
	{
		int dot = attr.indexOf('.');
		if (dot > 0) {
			Mbo mbo = (Mbo) getMboSet(attr.substring(0, dot)).getMbo(0);
			return mbo == null ? null : mbo.getValue(attr.substring(dot + 1));
		}
		String name = attr.toUpperCase();
		if (thisSet.columnType(name) == null)
			throw new MXApplicationException("system", "noattribute", new Object[] { getName(), attr });
		return values.get(name);
	}

	private Integer typeOf(String attr) throws MXException, RemoteException
	{
		int dot = attr.indexOf('.');
		if (dot > 0) {
			Mbo mbo = (Mbo) getMboSet(attr.substring(0, dot)).getMbo(0);
			return mbo == null ? null : mbo.typeOf(attr.substring(dot + 1));
		}
		return thisSet.columnType(attr);
	}

	public boolean isNull(String attr) throws MXException, RemoteException
	{
		Object value = getValue(attr);
		return value == null || value.toString().isEmpty();
	}

	public String getString(String attr) throws MXException, RemoteException
	{
		Object value = getValue(attr);
		if (value == null)
			return "";
		Integer type = typeOf(attr);
		if (type != null && type == Types.SMALLINT)
			return ((Number) value).intValue() != 0 ? "Y" : "N";
		// A date always comes out in this one fixed pattern in the stub, whereas the platform
		// formats it for the user's locale.
		if (value instanceof Date)
			return new SimpleDateFormat(DATE_FORMATS[0]).format((Date) value);
		if (value instanceof BigDecimal)
			return ((BigDecimal) value).toPlainString();
		if (value instanceof byte[])
			return new String((byte[]) value);
		return value.toString();
	}

	private Number getNumber(String attr) throws MXException, RemoteException
	{
		Object value = getValue(attr);
		if (value == null || value.toString().trim().isEmpty())
			return 0;
		if (value instanceof Number)
			return (Number) value;
		return new BigDecimal(value.toString().trim().replace(",", ""));
	}

	public int getInt(String attr) throws MXException, RemoteException
	{
		return getNumber(attr).intValue();
	}

	public long getLong(String attr) throws MXException, RemoteException
	{
		return getNumber(attr).longValue();
	}

	public float getFloat(String attr) throws MXException, RemoteException
	{
		return getNumber(attr).floatValue();
	}

	public double getDouble(String attr) throws MXException, RemoteException
	{
		return getNumber(attr).doubleValue();
	}

	public boolean getBoolean(String attr) throws MXException, RemoteException
	{
		Object value = getValue(attr);
		if (value instanceof Number)
			return ((Number) value).intValue() != 0;
		return value != null && isYes(value.toString());
	}

	private static boolean isYes(String value)
	{
		String v = value.trim();
		return v.equalsIgnoreCase("Y") || v.equalsIgnoreCase("YES") || v.equals("1") || v.equalsIgnoreCase("TRUE");
	}

	public Date getDate(String attr) throws MXException, RemoteException
	{
		Object value = getValue(attr);
		if (value == null)
			return null;
		if (value instanceof Date)
			return new Date(((Date) value).getTime());
		return parseDate(value.toString());
	}

	/** The values of the attributes; null for an attribute the object does not have. */
	public MboValueData[] getMboValueData(String[] attrs) throws MXException, RemoteException
	{
		MboValueData[] data = new MboValueData[attrs.length];
		for (int i = 0; i < attrs.length; i++)
			if (typeOf(attrs[i]) != null)
				data[i] = new MboValueData(getString(attrs[i]));
		return data;
	}

	/** The value of one attribute with its type and whether it is required. */
	public MboValueData getMboValueData(String attr) throws MXException, RemoteException
	{
		Object value = getValue(attr);
		Integer type = typeOf(attr);
		int maxType = type == null ? 0 : type == Types.SMALLINT ? 12 : type == Types.TIMESTAMP ? 4 : type == Types.DATE ? 3 : 0;
		return new MboValueData(getString(attr), value, maxType, isFlagSet(attr, REQUIRED));
	}

	/** The attribute as a value object, the same one each time. */
	public MboValue getMboValue(String attr)
	{
		String name = attr.toUpperCase();
		if (!mboValues.containsKey(name))
			mboValues.put(name, new MboValue(this, name));
		return mboValues.get(name);
	}

	public byte[] getBytes(String attr) throws MXException, RemoteException
	{
		Object value = getValue(attr);
		return value instanceof String ? ((String) value).getBytes() : (byte[]) value;
	}

	static Date parseDate(String text) throws MXException
	{
		for (String format : DATE_FORMATS) {
			SimpleDateFormat sdf = new SimpleDateFormat(format);
			sdf.setLenient(false);
			try {
				return sdf.parse(text.trim());
			} catch (ParseException e) {
				// try the next format
			}
		}
		throw new MXApplicationException("system", "invaliddate", new Object[] { text });
	}

	/**
	 * Sets an attribute (through the relationships of a dotted name), converted to its column's type; a
	 * read-only field refuses unless NOACCESSCHECK is given.
	 */
	private void set(String attr, Object value, long flags) throws MXException, RemoteException
	{
		int dot = attr.indexOf('.');
		if (dot > 0) {
			if (isFlagSet(attr.toUpperCase(), READONLY) && (flags & NOACCESSCHECK) == 0)
				throw new MXApplicationException("system", "readonly", new Object[] { attr });
			Mbo mbo = (Mbo) getMboSet(attr.substring(0, dot)).getMbo(0);
			if (mbo != null)
				mbo.set(attr.substring(dot + 1), value, flags);
			return;
		}
		String name = attr.toUpperCase();
		Integer type = thisSet.columnType(name);
		if (type == null)
			throw new MXApplicationException("system", "noattribute", new Object[] { getName(), attr });
		// NOACCESSCHECK is the only flag this stub reads; NOVALIDATION and NOACTION change nothing
		// here, whereas the platform's setValue runs the attribute's field validation and actions
		// unless those flags skip them.
		if (isFlagSet(name, READONLY) && (flags & NOACCESSCHECK) == 0)
			throw new MXApplicationException("system", "readonly", new Object[] { attr });
		if (value instanceof String && ((String) value).isEmpty())
			value = null;
		if (value != null) {
			switch (type) {
			case Types.SMALLINT:
			case Types.BOOLEAN:
				value = value instanceof Boolean ? ((Boolean) value ? 1 : 0)
						: value instanceof Number ? (((Number) value).intValue() != 0 ? 1 : 0) : isYes(value.toString()) ? 1 : 0;
				break;
			case Types.INTEGER:
			case Types.BIGINT:
				value = value instanceof Number ? ((Number) value).longValue() : new BigDecimal(value.toString().trim().replace(",", "")).longValue();
				break;
			case Types.DECIMAL:
			case Types.NUMERIC:
			case Types.DOUBLE:
			case Types.FLOAT:
			case Types.REAL:
				value = new BigDecimal(value.toString().trim().replace(",", ""));
				break;
			case Types.TIMESTAMP:
			case Types.DATE:
				value = new Timestamp((value instanceof Date ? (Date) value : parseDate(value.toString())).getTime());
				break;
			case Types.BLOB:
			case Types.VARBINARY:
			case Types.BINARY:
				break;
			default:
				value = value instanceof Date ? new SimpleDateFormat(DATE_FORMATS[0]).format((Date) value) : value.toString();
			}
		}
		previous.put(name, values.get(name));
		values.put(name, value);
		modified.add(name);
	}

	public void setValue(String attr, String value) throws MXException, RemoteException
	{
		set(attr, value, 0L);
	}

	public void setValue(String attr, String value, long flags) throws MXException, RemoteException
	{
		set(attr, value, flags);
	}

	public void setValue(String attr, boolean value) throws MXException, RemoteException
	{
		set(attr, value, 0L);
	}

	public void setValue(String attr, boolean value, long flags) throws MXException, RemoteException
	{
		set(attr, value, flags);
	}

	public void setValue(String attr, int value) throws MXException, RemoteException
	{
		set(attr, value, 0L);
	}

	public void setValue(String attr, int value, long flags) throws MXException, RemoteException
	{
		set(attr, value, flags);
	}

	public void setValue(String attr, long value) throws MXException, RemoteException
	{
		set(attr, value, 0L);
	}

	public void setValue(String attr, long value, long flags) throws MXException, RemoteException
	{
		set(attr, value, flags);
	}

	public void setValue(String attr, double value) throws MXException, RemoteException
	{
		set(attr, value, 0L);
	}

	public void setValue(String attr, double value, long flags) throws MXException, RemoteException
	{
		set(attr, value, flags);
	}

	public void setValue(String attr, Date value) throws MXException, RemoteException
	{
		set(attr, value, 0L);
	}

	public void setValue(String attr, Date value, long flags) throws MXException, RemoteException
	{
		set(attr, value, flags);
	}

	public void setValue(String attr, byte[] value) throws MXException, RemoteException
	{
		set(attr, value, 0L);
	}

	public void setValue(String attr, byte[] value, long flags) throws MXException, RemoteException
	{
		set(attr, value, flags);
	}

	public void setValueNull(String attr) throws MXException, RemoteException
	{
		set(attr, null, 0L);
	}

	private boolean isFlagSet(String attr, long flag)
	{
		Long flags = fieldFlags.get(attr.toUpperCase());
		return flags != null && (flags & flag) == flag;
	}

	/** Refuses a row whose required fields are empty. */
	void validate() throws MXException, RemoteException
	{
		for (Map.Entry<String, Long> flag : fieldFlags.entrySet())
			if ((flag.getValue() & REQUIRED) != 0 && values.get(flag.getKey()) == null)
				throw new MXApplicationException("system", "required", new Object[] { flag.getKey() });
	}

	public void setFieldFlag(String attr, long flag, boolean state) throws RemoteException
	{
		String name = attr.toUpperCase();
		long flags = fieldFlags.containsKey(name) ? fieldFlags.get(name) : 0L;
		fieldFlags.put(name, state ? flags | flag : flags & ~flag);
	}

	/**
	 * The set of a MAXRELATIONSHIP row of this object, kept until the row is saved or read again, or the values
	 * its where clause binds change while it holds no changes. "A.B" is the set of B
	 * of the first row of A (empty when A is).
	 */
	public MboSetRemote getMboSet(String relationship) throws MXException, RemoteException
	{
		String key = relationship.toUpperCase();
		MboSet set = related.get(key);
		if (set != null && (set.toBeSaved() || set.boundValuesCurrent()))
			return set;
		related.remove(key);
		int dot = key.indexOf('.');
		if (dot > 0) {
			MboSetRemote first = getMboSet(key.substring(0, dot));
			MboRemote mbo = first.getMbo(0);
			if (mbo != null)
				return mbo.getMboSet(key.substring(dot + 1));
			String[] rel = relationship(first.getName(), key.substring(dot + 1));
			return getMboSet(key, rel[0], "1=0");
		}
		String[] rel = relationship(getName(), key);
		return getMboSet(key, rel[0], rel[1]);
	}

	/** The child object and where clause of a relationship. */
	static String[] relationship(String parent, String name) throws MXException, RemoteException
	{
		try (Connection conn = MXServer.getMXServer().getDBConnection();
				PreparedStatement ps = conn.prepareStatement("select CHILD, WHERECLAUSE from MAXRELATIONSHIP where PARENT=? and NAME=?")) {
			ps.setString(1, parent);
			ps.setString(2, name);
			java.sql.ResultSet rs = ps.executeQuery();
			if (!rs.next())
				throw new MXApplicationException("system", "norelationship", new Object[] { name, parent });
			return new String[] { rs.getString(1), rs.getString(2) };
		} catch (SQLException e) {
			throw new MXSystemException("system", "sql", e);
		}
	}

	/** A named set of this row with a where clause of its own; the same name with another clause reads anew. */
	public MboSetRemote getMboSet(String name, String objectName, String where) throws MXException, RemoteException
	{
		String key = name.toUpperCase();
		MboSet set = related.get(key);
		if (set == null || !set.relationshipClause.equals(where == null ? "" : where)) {
			set = MboSet.create(objectName, getUserInfo());
			set.setRelationship(this, key, where == null ? "" : where);
			related.put(key, set);
		}
		return set;
	}

	/** A copy of this row added to its set, with a unique id of its own. */
	public MboRemote duplicate() throws MXException, RemoteException
	{
		Mbo copy = (Mbo) thisSet.addAtEnd();
		copy.copy = true;
		for (Map.Entry<String, Object> e : values.entrySet())
			if (!e.getKey().equals(thisSet.getUniqueIDName()) && e.getValue() != null) {
				copy.values.put(e.getKey(), e.getValue());
				copy.modified.add(e.getKey());
			}
		return copy;
	}

	/**
	 * This stub only marks the row, with no access or canDelete check, whereas the platform's
	 * delete runs those checks first and can refuse the row.
	 */
	public void delete() throws MXException, RemoteException
	{
		toBeDeleted = true;
	}

	void save(Connection conn) throws SQLException, MXException, RemoteException
	{
		String table = getName();
		String uid = thisSet.getUniqueIDName();
		List<Object> params = new ArrayList<Object>();
		StringBuilder sql = new StringBuilder();
		if (toBeDeleted) {
			if (toBeAdded)
				return;
			sql.append("delete from ").append(table);
		} else if (toBeAdded) {
			StringBuilder marks = new StringBuilder();
			for (Map.Entry<String, Object> e : values.entrySet()) {
				if (e.getValue() == null)
					continue;
				sql.append(params.isEmpty() ? "" : ", ").append(e.getKey());
				marks.append(params.isEmpty() ? "?" : ", ?");
				params.add(e.getValue());
			}
			sql.insert(0, "insert into " + table + " (").append(") values (").append(marks).append(")");
		} else if (!modified.isEmpty()) {
			sql.append("update ").append(table).append(" set ");
			for (String name : modified) {
				sql.append(params.isEmpty() ? "" : ", ").append(name).append("=?");
				params.add(values.get(name));
			}
		}
		if (sql.length() > 0) {
			if (!toBeAdded) {
				sql.append(" where ").append(uid).append("=?");
				params.add(values.get(uid));
			}
			try (PreparedStatement ps = conn.prepareStatement(sql.toString())) {
				for (int i = 0; i < params.size(); i++)
					ps.setObject(i + 1, params.get(i));
				ps.executeUpdate();
			}
		}
		for (MboSet set : related.values())
			set.save(conn);
	}

	void saved()
	{
		toBeAdded = false;
		copy = false;
		modified.clear();
		changed = false;
		for (MboSet set : related.values())
			set.saved();
		related.clear();
	}
}
