/*
 * Stand-in for the host platform's AppInstance: an application opened in a UI session. Its beans, data
 * sources, controls and components come from presentations/<APP>.xml on the classpath: the app bean over the
 * main object, the results bean listing the app bean's set, each data source over a relationship of its parent's current record or
 * over an object, with an optional where clause (its app where). A dialog's data sources (dialog="id") start when it opens;
 * with newrow="true" on a new row. The app's set may have a where clause and a workflow process (wfprocess). Controls nest (top-level ones
 * in the app) and components sit in controls, each taking its attributes as properties; a control's class
 * is ControlInstance unless the "class" attribute names another. Data beans are made and initialized when first
 * asked for, and again after the app moves to another record.
 */
package psdi.webclient.system.controller;

import java.io.InputStream;
import java.rmi.RemoteException;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.NodeList;

import psdi.util.MXApplicationException;
import psdi.util.MXException;
import psdi.util.MXSystemException;
import psdi.webclient.system.beans.AppBean;
import psdi.webclient.system.beans.DataBean;
import psdi.webclient.system.beans.ResultsBean;
import psdi.webclient.system.session.WebClientSession;

public class AppInstance extends BaseInstance
{
	private final WebClientSession session;
	private final Element presentation;
	private final AppBean appBean;
	private final ResultsBean resultsBean;
	private final Map<String, DataBean> dataBeans = new HashMap<String, DataBean>();
	private final Map<String, ControlInstance> controls = new LinkedHashMap<String, ControlInstance>();
	private final Map<String, ComponentInstance> components = new LinkedHashMap<String, ComponentInstance>();
	private final Map<String, Object> attributes = new HashMap<String, Object>();
	private String currentPageId;

	public AppInstance(String appId, WebClientSession session) throws MXException, RemoteException
	{
		this.session = session;
		try (InputStream in = AppInstance.class.getResourceAsStream("/presentations/" + appId.toUpperCase() + ".xml")) {
			if (in == null)
				throw new MXApplicationException("system", "noapp", new Object[] { appId });
			presentation = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(in).getDocumentElement();
		} catch (MXException e) {
			throw e;
		} catch (Exception e) {
			throw new MXSystemException("system", "presentation", e);
		}
		Element results = child("resultbean", null);
		resultsBean = (ResultsBean) newBean(results == null ? "" : results.getAttribute("beanclass"), ResultsBean.class);
		resultsBean.setupBean(results == null ? "results_showlist" : results.getAttribute("id"), this, null, null,
				presentation.getAttribute("mboname"));
		appBean = (AppBean) newBean(presentation.getAttribute("beanclass"), AppBean.class);
		appBean.setupBean(getId(), this, null, null, presentation.getAttribute("mboname"));
		appBean.setAppWhere(presentation.getAttribute("where"));
		appBean.getMboSet().setApp(getId());
		NodeList list = presentation.getElementsByTagName("control");
		Map<Element, ControlInstance> byElement = new HashMap<Element, ControlInstance>();
		for (int i = 0; i < list.getLength(); i++) {
			Element e = (Element) list.item(i);
			ControlInstance control = (ControlInstance) newBean(e.getAttribute("class"), ControlInstance.class);
			NamedNodeMap attrs = e.getAttributes();
			for (int a = 0; a < attrs.getLength(); a++)
				control.setProperty(attrs.item(a).getNodeName(), attrs.item(a).getNodeValue());
			controls.put(control.getId(), control);
			byElement.put(e, control);
			control.setParentInstance(byElement.containsKey(e.getParentNode()) ? byElement.get(e.getParentNode()) : this);
			NodeList parts = e.getElementsByTagName("component");
			for (int c = 0; c < parts.getLength(); c++) {
				Element p = (Element) parts.item(c);
				if (p.getParentNode() != e)
					continue;
				ComponentInstance component = (ComponentInstance) newBean(p.getAttribute("class"), ComponentInstance.class);
				component.setup(p.getAttribute("id"), control, this);
				for (int a = 0; a < p.getAttributes().getLength(); a++)
					component.setProperty(p.getAttributes().item(a).getNodeName(), p.getAttributes().item(a).getNodeValue());
				components.put(p.getAttribute("id"), component);
			}
		}
	}

	/** Opens the app: the app bean's and results bean's initialization, then its components'. */
	public void start() throws MXException, RemoteException
	{
		appBean.initializeApp();
		appBean.callInitialize();
		resultsBean.callInitialize();
		for (ComponentInstance component : components.values())
			component.initialize();
	}

	private static Object newBean(String className, Class<?> defaultClass) throws MXException
	{
		try {
			return className == null || className.isEmpty() ? defaultClass.newInstance() : Class.forName(className).newInstance();
		} catch (ReflectiveOperationException e) {
			throw new MXSystemException("system", "classnotfound", e);
		}
	}

	private Element child(String tag, String id)
	{
		NodeList list = presentation.getElementsByTagName(tag);
		for (int i = 0; i < list.getLength(); i++)
			if (id == null || id.equalsIgnoreCase(((Element) list.item(i)).getAttribute("id")))
				return (Element) list.item(i);
		return null;
	}

	public String getId()
	{
		return presentation.getAttribute("id");
	}

	public WebClientSession getWebClientSession()
	{
		return session;
	}

	/** The application's page. */
	public PageInstance getPage()
	{
		return new PageInstance(this);
	}

	public DataBean getAppBean()
	{
		return appBean;
	}

	public ResultsBean getResultsBean()
	{
		return resultsBean;
	}

	/**
	 * The bean of a data source, made and initialized on first use; the app or results bean by their ids; null
	 * for a data source of a dialog that is not open. A bean that cannot start throws StartFailure.
	 */
	public DataBean getDataBean(String id)
	{
		if (id == null || id.equalsIgnoreCase(getId()))
			return appBean;
		if (id.equalsIgnoreCase(resultsBean.getId()))
			return resultsBean;
		DataBean bean = dataBeans.get(id.toUpperCase());
		if (bean != null)
			return bean;
		Element e = child("datasrc", id);
		if (e == null || e.hasAttribute("dialog") && !e.getAttribute("dialog").equals(currentPageId))
			return null;
		try {
			bean = (DataBean) newBean(e.getAttribute("beanclass"), DataBean.class);
		} catch (MXException bad) {
			throw new StartFailure(bad);
		}
		DataBean parent = getDataBean(e.hasAttribute("parent") ? e.getAttribute("parent") : null);
		bean.setupBean(e.getAttribute("id"), this, parent, e.hasAttribute("relationship") ? e.getAttribute("relationship") : null,
				e.getAttribute("mboname"));
		bean.setNewRow("true".equals(e.getAttribute("newrow")));
		dataBeans.put(id.toUpperCase(), bean);
		try {
			if (e.hasAttribute("where"))
				bean.setAppWhere(e.getAttribute("where"));
			bean.callInitialize();
		} catch (MXException | RemoteException failure) {
			dataBeans.remove(id.toUpperCase());
			throw new StartFailure(failure);
		}
		return bean;
	}

	/** A data source's bean could not start: the reason is the user's message. */
	public static class StartFailure extends RuntimeException
	{
		private static final long serialVersionUID = 1L;

		StartFailure(Exception reason)
		{
			super(reason);
		}

		public MXException reason()
		{
			return getCause() instanceof MXException ? (MXException) getCause() : new MXSystemException("system", "remote", getCause());
		}
	}

	/** The bean of a data source if it has started (the app and results beans always have). */
	public DataBean getStartedDataBean(String id)
	{
		if (id == null || id.equalsIgnoreCase(getId()))
			return appBean;
		return id.equalsIgnoreCase(resultsBean.getId()) ? resultsBean : dataBeans.get(id.toUpperCase());
	}

	/** The app moved to another record: data beans start again when next asked for, and the page is drawn anew. */
	public void recordChanged()
	{
		dataBeans.clear();
		appBean.fireStructureChangedEvent();
		for (ComponentInstance component : components.values())
			component.initialize();
	}

	public Map<String, ComponentInstance> getComponents()
	{
		return components;
	}

	public ComponentInstance getComponent(String id)
	{
		return components.get(id);
	}

	public ControlInstance getControlInstance(String id)
	{
		return controls.get(id);
	}

	public String getOrigId(String id)
	{
		return id;
	}

	/** The open dialog, else the app. */
	public String getCurrentPageId()
	{
		return currentPageId == null ? getId() : currentPageId;
	}

	/** The process that workflow starts on the app's records. */
	public String getWfProcess()
	{
		return presentation.getAttribute("wfprocess");
	}

	/** Opens a dialog: its data sources (datasrc dialog="id") start; when one refuses, the dialog stays closed. */
	public void openDialog(String dialogId) throws MXException, RemoteException
	{
		closeDialog();
		currentPageId = dialogId;
		NodeList list = presentation.getElementsByTagName("datasrc");
		try {
			for (int i = 0; i < list.getLength(); i++)
				if (dialogId.equals(((Element) list.item(i)).getAttribute("dialog")))
					getDataBean(((Element) list.item(i)).getAttribute("id"));
		} catch (StartFailure e) {
			closeDialog();
			throw e.reason();
		}
	}

	/** The page shown: the application's page, which stands for its open dialog too. */
	public PageInstance getCurrentPage()
	{
		return getPage();
	}

	/** Takes a page off the screen: the open dialog closes. */
	public void popPage(PageInstance page, boolean refresh)
	{
		closeDialog();
	}

	/** Whether the user may save records of the application: a group of the user has its SAVE option. */
	public boolean hasSaveAccess()
	{
		try {
			return psdi.server.MXServer.getMXServer().hasAppOption(session.getUserInfo(), getId(), "SAVE");
		} catch (MXException | RemoteException e) {
			return false;
		}
	}

	/** Closes the open dialog: its data sources start again next time. */
	public void closeDialog()
	{
		NodeList list = presentation.getElementsByTagName("datasrc");
		for (int i = 0; currentPageId != null && i < list.getLength(); i++) {
			Element e = (Element) list.item(i);
			if (currentPageId.equals(e.getAttribute("dialog")))
				dataBeans.remove(e.getAttribute("id").toUpperCase());
		}
		currentPageId = null;
	}

	/** An attribute of the app, such as the file the user uploaded ("importfile"). */
	public Object get(String name)
	{
		return attributes.get(name);
	}

	public void put(String name, Object value)
	{
		attributes.put(name, value);
	}

	public void remove(String name)
	{
		attributes.remove(name);
	}

	public void openURL(String url, boolean newWindow)
	{
		// newWindow is ignored in this stub: the URL is only handed to the session, which lists it
		// in the answer. The host's UI instead opens the URL in the browser.
		session.urlOpened(url);
	}

	/** Opens a URL in a new window: the UI shows it to the user. */
	public void openURL(String url, boolean newWindow, String target, String options)
	{
		// newWindow, target and options are all ignored in this stub: the URL only goes to the
		// session's list of URLs opened, whereas the host's UI opens it in the browser.
		session.urlOpened(url);
	}
}
