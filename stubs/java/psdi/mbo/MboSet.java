/*
 * Stand-in for the host platform's MboSet: holds only the members this project calls.
 * A set reads and writes the table named like its object. Which classes the set and its rows are, which
 * column is the unique id (<OBJECT>ID by default) and which attribute gets a new key number (AUTOKEY) come
 * from the MAXOBJECT rows; a new row takes its columns' default values. A set got through a MAXRELATIONSHIP
 * row is limited by its where clause, with :attr bound to the owner's values; a row added to it gets the
 * values of the clause's "column = :attr" (the owner's) and "column = 'text'" parts.
 */
package psdi.mbo;

import java.rmi.RemoteException;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import psdi.security.UserInfo;
import psdi.server.MXServer;
import psdi.util.MXApplicationException;
import psdi.util.MXException;
import psdi.util.MXSystemException;

public class MboSet implements MboSetRemote, MboConstants
{
	private static final Map<String, Map<String, Integer>> COLUMNS = new ConcurrentHashMap<String, Map<String, Integer>>();
	private static final Map<String, Map<String, Object>> DEFAULTS = new ConcurrentHashMap<String, Map<String, Object>>();
	private static final Pattern BIND = Pattern.compile(":([A-Za-z_][A-Za-z0-9_.]*)");
	/** A where clause that ends in its own "order by". */
	private static final Pattern ORDER_BY = Pattern.compile("(?is)(.*?)\\border\\s+by\\s+(.*)");
	private static final Pattern LINK = Pattern.compile("(?i)\\b([A-Za-z_][A-Za-z0-9_]*)\\s*=\\s*(?::([A-Za-z_][A-Za-z0-9_]*)|'([^']*)')");

	private String name;
	private UserInfo userInfo;
	private String uniqueIdName;
	private String mboClassName;
	private String autokeyName;
	private Map<String, Integer> columns;

	private Mbo owner;
	private String relationshipWhere;
	String relationshipClause;
	private final List<Object> relationshipParams = new ArrayList<Object>();
	private final Map<String, Object> linkValues = new LinkedHashMap<String, Object>();

	private String where;
	private String appWhere;
	private String relationName;
	private String app;
	private final Map<String, String> qbe = new LinkedHashMap<String, String>();
	private final Map<String, String[]> qbePaths = new HashMap<String, String[]>();
	private String orderBy;
	private final List<MXException> warnings = new ArrayList<MXException>();
	private final List<Mbo> removed = new ArrayList<Mbo>();
	private List<Mbo> mbos;
	private int current = -1;

	/** The set of an object, of the class its MAXOBJECT row names. */
	public static MboSet create(String name, UserInfo userInfo) throws MXException, RemoteException
	{
		String objectName = name.toUpperCase();
		String setClass = null, mboClass = null, uniqueId = null, autokey = null;
		try (Connection conn = MXServer.getMXServer().getDBConnection();
				PreparedStatement ps = conn.prepareStatement("select CLASSNAME, MBOCLASS, UNIQUECOLUMN, AUTOKEY from MAXOBJECT where OBJECTNAME=?")) {
			ps.setString(1, objectName);
			ResultSet rs = ps.executeQuery();
			if (rs.next()) {
				setClass = rs.getString(1);
				mboClass = rs.getString(2);
				uniqueId = rs.getString(3);
				autokey = rs.getString(4);
			}
		} catch (SQLException e) {
			throw new MXSystemException("system", "sql", e);
		}
		MboSet set;
		try {
			set = setClass == null ? new MboSet() : (MboSet) Class.forName(setClass).newInstance();
		} catch (ReflectiveOperationException e) {
			throw new MXSystemException("system", "classnotfound", e);
		}
		set.name = objectName;
		set.userInfo = userInfo;
		set.mboClassName = mboClass;
		set.uniqueIdName = uniqueId == null ? objectName + "ID" : uniqueId.toUpperCase();
		set.autokeyName = autokey == null ? null : autokey.toUpperCase();
		set.columns = columns(objectName);
		return set;
	}

	/** The JDBC type of a column of an object's table; null when it has no such column. */
	static Integer columnType(String objectName, String attr) throws MXException, RemoteException
	{
		return columns(objectName.toUpperCase()).get(attr.toUpperCase());
	}

	private static Map<String, Integer> columns(String table) throws MXException, RemoteException
	{
		Map<String, Integer> cols = COLUMNS.get(table);
		if (cols != null)
			return cols;
		cols = new LinkedHashMap<String, Integer>();
		Map<String, Object> defaults = new LinkedHashMap<String, Object>();
		try (Connection conn = MXServer.getMXServer().getDBConnection();
				ResultSet rs = conn.getMetaData().getColumns(null, null, table, null)) {
			while (rs.next()) {
				String column = rs.getString("COLUMN_NAME").toUpperCase();
				cols.put(column, rs.getInt("DATA_TYPE"));
				String def = rs.getString("COLUMN_DEF");
				if (def != null && def.matches("'.*'"))
					defaults.put(column, def.substring(1, def.length() - 1).replace("''", "'"));
				else if (def != null && def.matches("-?\\d+"))
					defaults.put(column, Long.valueOf(def));
			}
		} catch (SQLException e) {
			throw new MXSystemException("system", "sql", e);
		}
		if (cols.isEmpty())
			throw new MXApplicationException("system", "noobject", new Object[] { table });
		DEFAULTS.put(table, defaults);
		COLUMNS.put(table, cols);
		return cols;
	}

	/**
	 * Limits this set to the rows of a relationship of the owner: :attr in the where clause is the owner's value.
	 * The set serves the owner's application.
	 */
	void setRelationship(Mbo owner, String name, String whereClause) throws MXException, RemoteException
	{
		this.owner = owner;
		this.app = ((MboSet) owner.getThisMboSet()).app;
		this.relationName = name;
		this.relationshipClause = whereClause;
		Matcher link = LINK.matcher(whereClause);
		while (link.find())
			linkValues.put(link.group(1).toUpperCase(), link.group(2) != null ? owner.getValue(link.group(2)) : link.group(3));
		StringBuffer sql = new StringBuffer();
		Matcher bind = BIND.matcher(whereClause);
		while (bind.find()) {
			relationshipParams.add(owner.getValue(bind.group(1)));
			bind.appendReplacement(sql, "?");
		}
		bind.appendTail(sql);
		relationshipWhere = sql.toString();
		Matcher order = ORDER_BY.matcher(relationshipWhere);
		if (order.matches()) {
			relationshipWhere = order.group(1);
			orderBy = order.group(2);
		}
	}

	/** Whether the owner's values that the relationship binds are those the rows were read with. */
	boolean boundValuesCurrent() throws MXException, RemoteException
	{
		Matcher bind = BIND.matcher(relationshipClause);
		for (int i = 0; bind.find(); i++)
			if (!java.util.Objects.equals(owner.getValue(bind.group(1)), relationshipParams.get(i)))
				return false;
		return true;
	}

	/** The attributes of the object: its table's columns. */
	public java.util.Set<String> getAttributeNames()
	{
		return columns.keySet();
	}

	Integer columnType(String attr)
	{
		return columns.get(attr.toUpperCase());
	}

	public String getUniqueIDName()
	{
		return uniqueIdName;
	}

	protected Mbo getMboInstance() throws MXException
	{
		if (mboClassName == null)
			return new Mbo(this);
		try {
			return (Mbo) Class.forName(mboClassName).getConstructor(MboSet.class).newInstance(this);
		} catch (ReflectiveOperationException e) {
			throw new MXSystemException("system", "classnotfound", e);
		}
	}

	private List<Mbo> mbos() throws MXException, RemoteException
	{
		if (mbos != null)
			return mbos;
		StringBuilder sql = new StringBuilder("select * from ").append(name);
		String conditions = conditions();
		if (!conditions.isEmpty())
			sql.append(" where ").append(conditions);
		if (orderBy != null && orderBy.trim().length() > 0)
			sql.append(" order by ").append(orderBy);
		List<Mbo> list = new ArrayList<Mbo>();
		try (Connection conn = MXServer.getMXServer().getDBConnection();
				PreparedStatement ps = conn.prepareStatement(sql.toString())) {
			for (int i = 0; i < relationshipParams.size(); i++)
				ps.setObject(i + 1, relationshipParams.get(i));
			ResultSet rs = ps.executeQuery();
			ResultSetMetaData md = rs.getMetaData();
			while (rs.next()) {
				Mbo mbo = getMboInstance();
				for (int i = 1; i <= md.getColumnCount(); i++) {
					Object value = rs.getObject(i);
					if (value instanceof java.sql.Blob)
						value = rs.getBytes(i);
					else if (value instanceof java.sql.Clob)
						value = rs.getString(i);
					mbo.values.put(md.getColumnLabel(i).toUpperCase(), value);
				}
				list.add(mbo);
			}
		} catch (SQLException e) {
			throw new MXSystemException("system", "sql", e);
		}
		mbos = list;
		return mbos;
	}

	private String conditions()
	{
		String conditions = relationshipWhere == null ? "" : "(" + relationshipWhere + ")";
		for (String clause : new String[] { appWhere, where, qbeWhere() })
			if (clause != null && clause.trim().length() > 0)
				conditions += (conditions.isEmpty() ? "" : " and ") + "(" + clause + ")";
		return conditions;
	}

	/** The query values as a where clause: "=A,=B" is one of those values, other text a part of the value. */
	private String qbeWhere()
	{
		StringBuilder sql = new StringBuilder();
		for (Map.Entry<String, String> e : qbe.entrySet()) {
			sql.append(sql.length() == 0 ? "" : " and ");
			String value = e.getValue();
			String[] path = qbePaths.containsKey(e.getKey()) ? qbePaths.get(e.getKey()) : new String[] { "", e.getKey(), "" };
			sql.append(path[0]);
			// Only "=" is an operator here. Other text, such as ">" or "!=", is matched as part of
			// the value, unlike the host platform's query by example, which reads those operators.
			if (value.startsWith("=")) {
				StringBuilder in = new StringBuilder();
				for (String one : value.split(","))
					in.append(in.length() == 0 ? "" : ", ").append("'").append(one.replaceFirst("^=", "").replace("'", "''")).append("'");
				sql.append(path[1]).append(" in (").append(in).append(")");
			} else {
				sql.append(path[1]).append(" like '%").append(value.replace("'", "''").replace('*', '%')).append("%'");
			}
			sql.append(path[2]);
		}
		return sql.toString();
	}

	/** Limits the rows by a query value of an attribute; "R.A" is attribute A of the rows of relationship R. */
	public void setQbe(String attr, String value) throws MXException, RemoteException
	{
		if (value == null || value.isEmpty())
			qbe.remove(attr.toUpperCase());
		else
			qbe.put(attr.toUpperCase(), value);
		if (attr.contains("."))
			qbePaths.put(attr.toUpperCase(), qbePath(attr.toUpperCase()));
	}

	/** A dotted attribute's query: the subqueries through its relationships, its own column, their ends. */
	private String[] qbePath(String attr) throws MXException, RemoteException
	{
		String[] parts = attr.split("\\.");
		String parent = name;
		StringBuilder open = new StringBuilder();
		StringBuilder close = new StringBuilder();
		for (int i = 0; i < parts.length - 1; i++) {
			String[] rel = Mbo.relationship(parent, parts[i]);
			open.append("exists (select 1 from ").append(rel[0]).append(" where (").append(BIND.matcher(rel[1]).replaceAll(parent + ".$1"))
					.append(") and ");
			close.append(")");
			parent = rel[0];
		}
		return new String[] { open.toString(), parts[parts.length - 1], close.toString() };
	}

	public void resetQbe() throws MXException, RemoteException
	{
		qbe.clear();
	}

	/** The relationship the set was got through; null for a set of the object. */
	public String getRelationName() throws RemoteException
	{
		return relationName;
	}

	/** The application the set serves. */
	public void setApp(String app) throws RemoteException
	{
		this.app = app;
	}

	public String getApp() throws RemoteException
	{
		return app;
	}

	/** The row of this unique id among the set's rows; null when none has it. */
	public MboRemote getMboForUniqueId(long uid) throws MXException, RemoteException
	{
		for (Mbo mbo : mbos())
			if (mbo.getUniqueIDValue() == uid)
				return mbo;
		return null;
	}

	/** The application's own restriction of the rows, kept apart from the user's where clause. */
	public void setAppWhere(String appWhere) throws MXException, RemoteException
	{
		this.appWhere = appWhere;
	}

	public String getAppWhere() throws MXException, RemoteException
	{
		return appWhere == null ? "" : appWhere;
	}

	public String getUserName() throws MXException, RemoteException
	{
		return userInfo.getUserName();
	}

	public String getName() throws RemoteException
	{
		return name;
	}

	/** The where clause the rows are read with; "1=1" when nothing limits them. */
	public String getCompleteWhere()
	{
		String conditions = conditions();
		return conditions.isEmpty() ? "1=1" : conditions;
	}

	public UserInfo getUserInfo() throws RemoteException
	{
		return userInfo;
	}

	public MboRemote getOwner() throws RemoteException
	{
		return owner;
	}

	public void setWhere(String where) throws RemoteException
	{
		this.where = where;
	}

	public void setOrderBy(String orderBy) throws MXException, RemoteException
	{
		this.orderBy = orderBy;
	}

	public void reset() throws MXException, RemoteException
	{
		mbos = null;
		current = -1;
	}

	/** Refuses the rows to be saved when a required field is empty. */
	public void validate() throws MXException, RemoteException
	{
		for (Mbo mbo : mbos())
			if (!mbo.toBeDeleted)
				mbo.validate();
	}

	/** The number of rows read (and added) so far. */
	public int getSize() throws MXException, RemoteException
	{
		return mbos().size();
	}

	/** Empties the set in memory, until it is read again. */
	public void clear() throws MXException, RemoteException
	{
		mbos = new ArrayList<Mbo>();
		current = -1;
	}

	/** The number of rows: those read and those added; a copy made by duplicate() counts once it is saved. */
	public int count() throws MXException, RemoteException
	{
		int count = 0;
		for (Mbo mbo : mbos())
			if (!mbo.copy)
				count++;
		return count;
	}

	public boolean isEmpty() throws MXException, RemoteException
	{
		return count() == 0;
	}

	public MboRemote getMbo() throws RemoteException
	{
		return mbos == null || current < 0 || current >= mbos.size() ? null : mbos.get(current);
	}

	/** An attribute of the current row (the first when none is current). */
	public String getString(String attr) throws MXException, RemoteException
	{
		MboRemote mbo = getMbo() != null ? getMbo() : moveFirst();
		return mbo == null ? "" : mbo.getString(attr);
	}

	public MboRemote getMbo(int index) throws MXException, RemoteException
	{
		List<Mbo> list = mbos();
		return index < 0 || index >= list.size() ? null : list.get(index);
	}

	public MboRemote moveFirst() throws MXException, RemoteException
	{
		current = 0;
		return getMbo(current);
	}

	public MboRemote moveTo(int index) throws MXException, RemoteException
	{
		current = index;
		return getMbo(current);
	}

	public MboRemote moveNext() throws MXException, RemoteException
	{
		current++;
		return getMbo(current);
	}

	public MboRemote moveLast() throws MXException, RemoteException
	{
		current = mbos().size() - 1;
		return getMbo(current);
	}

	/** A new row after the others; it becomes the current row. */
	public MboRemote add() throws MXException, RemoteException
	{
		return addAtEnd();
	}

	public MboRemote addAtEnd() throws MXException, RemoteException
	{
		int index = mbos().size();
		Mbo mbo = getMboInstance();
		mbo.toBeAdded = true;
		mbo.values.putAll(DEFAULTS.get(name));
		if (columns.containsKey(uniqueIdName))
			mbo.values.put(uniqueIdName, nextValue("MAXSEQ"));
		if (autokeyName != null)
			mbo.values.put(autokeyName, String.valueOf(nextValue("AUTOKEYSEQ")));
		for (Map.Entry<String, Object> link : linkValues.entrySet())
			if (columns.containsKey(link.getKey()))
				mbo.values.put(link.getKey(), link.getValue());
		mbos().add(index, mbo);
		current = index;
		mbo.add();
		return mbo;
	}

	private static long nextValue(String sequence) throws MXException, RemoteException
	{
		try (Connection conn = MXServer.getMXServer().getDBConnection();
				ResultSet rs = conn.createStatement().executeQuery("select next value for " + sequence)) {
			rs.next();
			return rs.getLong(1);
		} catch (SQLException e) {
			throw new MXSystemException("system", "sql", e);
		}
	}

	/** The rows the user ticked. */
	public java.util.Vector<MboRemote> getSelection() throws MXException, RemoteException
	{
		java.util.Vector<MboRemote> selection = new java.util.Vector<MboRemote>();
		for (Mbo mbo : mbos())
			if (mbo.selected)
				selection.add(mbo);
		return selection;
	}

	/** Ticks or unticks the current row. */
	public void toggleSelection() throws RemoteException
	{
		Mbo mbo = (Mbo) getMbo();
		if (mbo != null)
			mbo.selected = !mbo.selected;
	}

	public void addWarning(MXException warning)
	{
		warnings.add(warning);
	}

	public boolean hasWarnings() throws RemoteException
	{
		return !warnings.isEmpty();
	}

	/** Whether a row is added, changed or deleted and not saved yet. */
	public boolean toBeSaved() throws RemoteException
	{
		if (mbos != null)
			for (Mbo mbo : mbos)
				if (mbo.toBeSaved())
					return true;
		return false;
	}

	/** Deletes a row and takes it out of the set at once; a saved row is deleted from the table on save. */
	public void deleteAndRemove(MboRemote mbo) throws MXException, RemoteException
	{
		Mbo row = (Mbo) mbo;
		row.delete();
		mbos().remove(row);
		if (!row.toBeAdded)
			removed.add(row);
	}

	/** Deletes a row and takes it out of the set at once, whatever the access flags. */
	public void deleteAndRemove(MboRemote mbo, long accessModifier) throws MXException, RemoteException
	{
		deleteAndRemove(mbo);
	}

	/** Refuses a method (add, delete...) the user may not use in the set's application; a set of no application is not checked. */
	public void checkMethodAccess(String method) throws MXException, RemoteException
	{
		if (app != null && !MXServer.getMXServer().hasAppOption(userInfo, app, method.toUpperCase()))
			throw new MXApplicationException("access", "notauthorized");
	}

	public void deleteAll() throws MXException, RemoteException
	{
		for (Mbo mbo : mbos())
			mbo.delete();
	}

	public void save() throws MXException, RemoteException
	{
		// No row is validated on save here, so an empty required field is refused only when
		// validate() is called first. The host platform's save refuses it itself.
		try (Connection conn = MXServer.getMXServer().getDBConnection()) {
			conn.setAutoCommit(false);
			try {
				save(conn);
				conn.commit();
			} catch (SQLException e) {
				conn.rollback();
				throw e;
			} finally {
				conn.setAutoCommit(true);
			}
		} catch (SQLException e) {
			throw new MXSystemException("system", "sql", e);
		}
		saved();
	}

	void save(Connection conn) throws SQLException, MXException, RemoteException
	{
		for (Mbo mbo : removed)
			mbo.save(conn);
		if (mbos == null)
			return;
		for (Mbo mbo : mbos)
			mbo.save(conn);
	}

	/** After the commit: deleted rows leave the set, the others are as read. */
	void saved()
	{
		removed.clear();
		if (mbos == null)
			return;
		List<Mbo> kept = new ArrayList<Mbo>();
		for (Mbo mbo : mbos)
			if (!mbo.toBeDeleted) {
				mbo.saved();
				kept.add(mbo);
			}
		mbos = kept;
	}

	public void close() throws MXException, RemoteException
	{
		reset();
	}
}
