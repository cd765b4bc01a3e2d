/*
 * Stand-in for the host platform's WebClientSession: one signed-in UI session, its open application, its
 * attributes, and what the UI shows the user after an event (messages, warnings, a question, URLs opened).
 */
package psdi.webclient.system.session;

import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

import javax.servlet.http.HttpServletRequest;

import psdi.security.UserInfo;
import psdi.util.MXApplicationException;
import psdi.util.MXException;
import psdi.util.MXSession;
import psdi.webclient.system.beans.DataBean;
import psdi.webclient.system.controller.AppInstance;
import psdi.webclient.system.controller.ControlInstance;
import psdi.webclient.system.controller.WebClientEvent;

public class WebClientSession
{
	private static final AtomicInteger IDS = new AtomicInteger();

	private final String uiSessionId = String.valueOf(IDS.incrementAndGet());
	private final MXSession mxSession;
	private final Map<String, Object> attributes = new HashMap<String, Object>();
	private final List<String> shown = new ArrayList<String>();
	private AppInstance currentApp;
	private HttpServletRequest request;
	private WebClientEvent currentEvent;

	public WebClientSession(UserInfo userInfo)
	{
		this.mxSession = new MXSession(userInfo);
	}

	public String getUISessionID()
	{
		return uiSessionId;
	}

	public MXSession getMXSession()
	{
		return mxSession;
	}

	public UserInfo getUserInfo()
	{
		return mxSession.getUserInfo();
	}

	public boolean isConnected()
	{
		// This is always true here, unlike the platform, which reports whether the session is
		// still connected.
		return true;
	}

	/** Opens an application, on the record of uniqueId when one is given. */
	public void loadApp(String appId, String uniqueId) throws MXException, RemoteException
	{
		currentApp = new AppInstance(appId, this);
		currentApp.start();
		if (uniqueId != null && !uniqueId.isEmpty())
			((psdi.webclient.system.beans.AppBean) currentApp.getAppBean()).moveToUniqueId(Long.parseLong(uniqueId));
	}

	public AppInstance getCurrentApp()
	{
		return currentApp;
	}

	public String getCurrentPageId()
	{
		return currentApp.getCurrentPageId();
	}

	public ControlInstance getControlInstance(String id)
	{
		return currentApp.getControlInstance(id);
	}

	public Object getAttribute(String name)
	{
		return attributes.get(name);
	}

	public void setAttribute(String name, Object value)
	{
		attributes.put(name, value);
	}

	/** The parameter naming this UI session in a URL. */
	public String getUISessionUrlParameter()
	{
		return "uisessionid=" + uiSessionId;
	}

	/** A long operation runs within the event that starts it: it is started, and complete, at once. */
	public boolean runLongOp(Object bean, String method)
	{
		// The bean and method are ignored and the method is never called, unlike the platform,
		// which runs it as a long operation.
		return true;
	}

	public boolean hasLongOpCompleted()
	{
		return true;
	}

	public javax.servlet.http.HttpSession getHttpSession()
	{
		return request.getSession();
	}

	public HttpServletRequest getRequest()
	{
		return request;
	}

	public void setRequest(HttpServletRequest request)
	{
		this.request = request;
	}

	public WebClientEvent getCurrentEvent()
	{
		return currentEvent;
	}

	public void setCurrentEvent(WebClientEvent currentEvent)
	{
		this.currentEvent = currentEvent;
	}

	/** An event for the UI to handle after this one: "dialogcancel" closes the open dialog; the user is shown the others. */
	public void queueEvent(WebClientEvent event)
	{
		if ("dialogcancel".equals(event.getType()))
			getCurrentApp().closeDialog();
		else
			shown.add("event: " + event.getType() + " " + event.getTargetId() + " " + event.getValue());
	}

	/** The UI shows every event's result afresh: nothing else to do. */
	public void queueRefreshEvent()
	{
	}

	public void addWarning(MXException warning)
	{
		shown.add("warning: " + warning.getMessage());
	}

	public void showMessageBox(WebClientEvent event, MXException message)
	{
		shown.add("message: " + message.getMessage());
	}

	/** A message box with a title and buttons: the user is shown its text. */
	public void showMessageBox(WebClientEvent event, String title, String message, int buttons)
	{
		shown.add("message: " + message);
	}

	public void showMessageBox(WebClientEvent event, String group, String key, Object[] params)
	{
		showMessageBox(event, new MXApplicationException(group, key, params));
	}

	/**
	 * Handles an event as the UI does: "setvalue" at a component sets its control's dataattribute on the control's
	 * data source; a refusal is shown. 1 when handled.
	 */
	public int handleEvent(WebClientEvent event)
	{
		psdi.webclient.system.controller.ComponentInstance component = currentApp.getComponent(event.getTargetId());
		if (!"setvalue".equals(event.getType()) || component == null)
			return 0;
		try {
			currentApp.getDataBean(component.getControl().getProperty("datasrc")).setValue(component.getControl().getProperty("dataattribute"),
					event.getValueString());
		} catch (MXException e) {
			showMessageBox(event, e);
		} catch (RemoteException e) {
			show("message: " + e);
		}
		return 1;
	}

	/** A data source of the current application. */
	public DataBean getDataBean(String id)
	{
		return getCurrentApp().getDataBean(id);
	}

	/** Long operations run to their end at once here: there is no query to stop. */
	public void stopLongOpQuery()
	{
	}

	/** Shows a line to the user after this event. */
	public void show(String line)
	{
		shown.add(line);
	}

	public void urlOpened(String url)
	{
		shown.add("url: " + url);
	}

	/** What the UI shows after the event, taken once. */
	public List<String> takeShown()
	{
		List<String> lines = new ArrayList<String>(shown);
		shown.clear();
		return lines;
	}
}
