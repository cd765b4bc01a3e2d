/*
 * Stand-in for the host platform's DataBean: a data source of an application, over a relationship of its
 * parent's current record or over an object. Holds only the members this project calls.
 */
package psdi.webclient.system.beans;

import java.rmi.RemoteException;

import psdi.mbo.Mbo;
import psdi.mbo.MboRemote;
import psdi.mbo.MboSet;
import psdi.mbo.MboSetRemote;
import psdi.server.MXServer;
import psdi.util.MXException;
import psdi.util.MXSystemException;
import psdi.webclient.system.controller.AppInstance;
import psdi.webclient.system.controller.ControlInstance;
import psdi.webclient.system.session.WebClientSession;

public class DataBean implements DataBeanListener
{
	protected AppInstance app;
	protected WebClientSession clientSession;
	protected WebClientSession sessionContext;
	protected DataBean parent;
	protected MboSetRemote mboSetRemote;
	/** The control that shows the bean: the presentation's control of the same id, else one made for it. */
	protected ControlInstance creator;
	private int currentRow;
	/** The row the UI chose or added. */
	MboRemote chosen;
	private String id;
	private String relationship;
	private String mboName;
	private boolean newRow;
	/** The event that started the bean, such as the button that opened its dialog. */
	protected psdi.webclient.system.controller.WebClientEvent creatingEvent;
	/** The UI shows every row on one page, from the first. */
	protected int startrow, lastfetchedindex, rowsperpage;
	private final java.util.List<DataBeanListener> listeners = new java.util.ArrayList<DataBeanListener>();
	private psdi.webclient.system.controller.ComponentInstance returnComponent;
	private String returnAttribute;

	public void setupBean(String id, AppInstance app, DataBean parent, String relationship, String mboName)
	{
		this.id = id;
		this.app = app;
		this.clientSession = app.getWebClientSession();
		this.sessionContext = clientSession;
		this.parent = parent;
		this.relationship = relationship;
		this.mboName = mboName;
		this.creator = app.getControlInstance(id) != null ? app.getControlInstance(id) : new ControlInstance(id);
		this.creatingEvent = clientSession.getCurrentEvent();
	}

	/** A dialog's data source over a new row. */
	public void setNewRow(boolean newRow)
	{
		this.newRow = newRow;
	}

	/** Runs the bean's initialization, as the UI does when it first shows the data source. */
	public void callInitialize() throws MXException, RemoteException
	{
		initialize();
	}

	/** Reads the rows, unless they hold changes not saved yet. */
	protected void initialize() throws MXException, RemoteException
	{
		MboSetRemote set = getMboSet();
		if (set != null && !((MboSet) set).toBeSaved())
			set.reset();
		if (newRow)
			chosen = set.add();
	}

	public String getId()
	{
		return id;
	}

	public DataBean getParent()
	{
		return parent;
	}

	/** The rows: the relationship set of the parent's current record, or the set of the object (none without one). */
	public MboSetRemote getMboSet() throws MXException, RemoteException
	{
		if (relationship != null) {
			MboRemote owner = parent.getMbo();
			mboSetRemote = owner == null ? null : owner.getMboSet(relationship);
		} else if (mboSetRemote == null && !mboName.isEmpty()) {
			mboSetRemote = MXServer.getMXServer().getMboSet(mboName, clientSession.getUserInfo());
		}
		return mboSetRemote;
	}

	/** The where clause the rows are read with. */
	public String getCompleteWhere() throws MXException, RemoteException
	{
		return ((MboSet) getMboSet()).getCompleteWhere();
	}

	public void setAppWhere(String appWhere) throws MXException, RemoteException
	{
		getMboSet().setAppWhere(appWhere);
	}

	/** The object of the rows. */
	public String getMboName() throws MXException, RemoteException
	{
		return getMboSet().getName();
	}

	/** The rows the user ticked. */
	public java.util.Vector<MboRemote> getSelection() throws MXException, RemoteException
	{
		return getMboSet().getSelection();
	}

	/** Ticks or unticks the current row (the UI's row check box). */
	public int toggleselectrow() throws MXException, RemoteException
	{
		((MboSet) getMboSet()).toggleSelection();
		return 1;
	}

	/** Reads the rows again. */
	public void reloadTable() throws MXException, RemoteException
	{
		getMboSet().reset();
	}

	/**
	 * The current row: the one the UI chose or added while it is among the rows, whatever walks over the set
	 * since; else the set's current row, the first when none.
	 */
	public MboRemote getMbo() throws MXException, RemoteException
	{
		MboSetRemote set = getMboSet();
		if (set == null)
			return null;
		for (int i = 0; chosen != null && set.getMbo(i) != null; i++)
			if (set.getMbo(i) == chosen)
				return chosen;
		MboRemote mbo = set.getMbo();
		return mbo != null ? mbo : set.moveFirst();
	}

	public MboRemote getMbo(int row) throws MXException, RemoteException
	{
		return getMboSet().getMbo(row);
	}

	public void setCurrentRow(int row) throws MXException, RemoteException
	{
		currentRow = row;
		chosen = getMboSet().moveTo(row);
	}

	/** The row an event came from: its target "id[R:row]", else the current row. */
	protected int getRowIndexFromEvent(psdi.webclient.system.controller.WebClientEvent event)
	{
		String row = event == null || event.getTargetId() == null ? null
				: psdi.webclient.system.runtime.WebClientRuntime.parseParamForRow(clientSession, event.getTargetId())[1];
		return row == null ? currentRow : Integer.parseInt(row);
	}

	/** The delete button of the current row. */
	public int toggledeleterow() throws MXException, RemoteException
	{
		// Every call marks the current row deleted here; the host's button undeletes a row that is
		// already marked.
		delete(currentRow);
		return 1;
	}

	/** A new row, the current one. */
	public void insert() throws MXException, RemoteException
	{
		addrow();
	}

	/** The set the bean reads. */
	public MboSetRemote getMboSetRemote() throws MXException, RemoteException
	{
		return getMboSet();
	}

	/** The rows the lookup of an attribute of the current row offers. */
	public MboSetRemote getList(String attr) throws MXException, RemoteException
	{
		return ((Mbo) getMbo()).getMboValue(attr).getList();
	}

	public MboSetRemote getList(int row, String attr) throws MXException, RemoteException
	{
		return ((Mbo) getMbo(row)).getMboValue(attr).getList();
	}

	/**
	 * The choices of an attribute of a row, from its lookup: each its key (the keyAttribute, else the attribute
	 * of the same name) and what is shown (the displayAttribute, else the key).
	 */
	public String[][] getDataList(int row, String attr, String keyAttribute, String displayAttribute) throws MXException, RemoteException
	{
		MboSetRemote list = getList(row, attr);
		String key = keyAttribute == null || keyAttribute.isEmpty() ? attr : keyAttribute;
		String display = displayAttribute == null || displayAttribute.isEmpty() ? key : displayAttribute;
		String[][] data = new String[list == null ? 0 : list.count()][];
		for (int i = 0; i < data.length; i++)
			data[i] = new String[] { list.getMbo(i).getString(key), list.getMbo(i).getString(display) };
		return data;
	}

	/** The field a lookup was opened from, where the lookup's choice goes. */
	public void setReturnComponent(psdi.webclient.system.controller.ComponentInstance component, String attr)
	{
		this.returnComponent = component;
		this.returnAttribute = attr;
	}

	public psdi.webclient.system.controller.ComponentInstance getReturnComponent()
	{
		return returnComponent;
	}

	public String getReturnAttribute()
	{
		return returnAttribute;
	}

	/** Limits the rows to those whose attribute has one of the values the lookup's ticked rows have. */
	public void setQbe(String attr, MboSetRemote lookupSet) throws MXException, RemoteException
	{
		StringBuilder values = new StringBuilder();
		for (MboRemote chosen : lookupSet.getSelection())
			values.append(values.length() == 0 ? "=" : ",=").append(chosen.getString(attr));
		setQbe(attr, values.toString());
	}

	/** Checks the rows' required fields. */
	public void validate() throws MXException, RemoteException
	{
		getMboSet().validate();
	}

	public void handleRemoteException(RemoteException e) throws MXException
	{
		throw new MXSystemException("system", "remote", e);
	}

	/** Whether the bean is shown as a table: a data source over a relationship is. */
	public boolean boundToTable()
	{
		return relationship != null;
	}

	public void addListener(DataBeanListener listener)
	{
		listeners.add(listener);
	}

	public void removeListener(DataBeanListener listener)
	{
		listeners.remove(listener);
	}

	public boolean getBoolean(String attr) throws MXException, RemoteException
	{
		return getMbo().getBoolean(attr);
	}

	public String getString(String attr) throws MXException, RemoteException
	{
		MboRemote mbo = getMbo();
		return mbo == null ? "" : mbo.getString(attr);
	}

	/** Sets a field of the current row, then tells of the changed data. */
	public void setValue(String attr, String value) throws MXException, RemoteException
	{
		getMbo().setValue(attr, value);
		fireDataChangedEvent();
	}

	/** The data of a bean changed. */
	public void dataChangedEvent(DataBean changed)
	{
	}

	public int getCurrentRow()
	{
		return currentRow;
	}

	/** Adds a row to the data source; it becomes the current row. */
	public int addrow() throws MXException
	{
		try {
			chosen = getMboSet().add();
		} catch (RemoteException e) {
			throw new MXSystemException("system", "remote", e);
		}
		return 1;
	}

	/** Saves the set of this row. */
	public void save(MboRemote mbo) throws MXException, RemoteException
	{
		if (mbo != null)
			mbo.getThisMboSet().save();
	}

	public void save() throws MXException
	{
		try {
			getMboSet().save();
		} catch (RemoteException e) {
			throw new MXSystemException("system", "remote", e);
		}
	}

	/** The dialog's OK: saves the rows. */
	public int execute() throws MXException, RemoteException
	{
		save();
		return 1;
	}

	/** Reads the current rows for the table. */
	public boolean fetchRecordData() throws MXException, RemoteException
	{
		return getMboSet() != null && getMboSet().getMbo(0) != null;
	}

	/** The number of rows. */
	public int count() throws MXException, RemoteException
	{
		return getMboSet() == null ? 0 : getMboSet().count();
	}

	/** Whether the row of this index has changes not saved yet. */
	public boolean isModifiedRow(int row) throws MXException, RemoteException
	{
		return ((Mbo) getMbo(row)).toBeSaved();
	}

	/** Deletes the current row. */
	public void delete() throws MXException, RemoteException
	{
		getMbo().delete();
	}

	/** Deletes the row of this index. */
	public void delete(int row) throws MXException, RemoteException
	{
		getMboSet().getMbo(row).delete();
	}

	public psdi.util.MXSession getMXSession()
	{
		return clientSession.getMXSession();
	}

	/** Limits the rows by a query value: "=A,=B" is one of those values, other text a part of the value. */
	public void setQbe(String attr, String value) throws MXException, RemoteException
	{
		((MboSet) getMboSet()).setQbe(attr, value);
	}

	public void resetQbe() throws MXException, RemoteException
	{
		((MboSet) getMboSet()).resetQbe();
	}

	public void setOrderBy(String orderBy) throws MXException, RemoteException
	{
		getMboSet().setOrderBy(orderBy);
	}

	/** Reads the rows again. */
	public void reset() throws MXException
	{
		try {
			getMboSet().reset();
		} catch (RemoteException e) {
			throw new MXSystemException("system", "remote", e);
		}
	}

	/** The UI shows the data source again after each event: nothing else to do. */
	public void refreshTable()
	{
	}

	/** The bean's data changed: the bean hears of it through dataChangedEvent. */
	public void fireDataChangedEvent()
	{
		dataChangedEvent(this);
		for (DataBeanListener listener : new java.util.ArrayList<DataBeanListener>(listeners))
			listener.dataChangedEvent(this);
	}

	public void fireDataChangedEvent(DataBean changed)
	{
	}

	/** The bean's rows or fields changed their form: the bean learns it through fireStructureChangedEvent(DataBean). */
	public void fireStructureChangedEvent()
	{
		fireStructureChangedEvent(this);
	}

	/** A bean's rows or fields changed their form: this bean hears of it through structureChangedEvent. */
	public void fireStructureChangedEvent(DataBean changed)
	{
		structureChangedEvent(changed);
		for (DataBeanListener listener : new java.util.ArrayList<DataBeanListener>(listeners))
			listener.structureChangedEvent(changed);
	}

	public void structureChangedEvent(DataBean changed)
	{
	}
}
