/*
 * Stand-in for the host platform's WebClientSessionManager: the UI sessions of one HTTP session. A request
 * names its UI session with the uisessionid parameter, or means the latest one; a login asks for a new one.
 */
package psdi.webclient.system.session;

import java.util.LinkedHashMap;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

import psdi.util.MXApplicationException;
import psdi.util.MXException;

public class WebClientSessionManager
{
	private static final String ATTRIBUTE = WebClientSessionManager.class.getName();

	private final Map<String, WebClientSession> sessions = new LinkedHashMap<String, WebClientSession>();
	private WebClientSession latest;

	public static synchronized WebClientSessionManager getWebClientSessionManager(HttpSession httpSession)
	{
		WebClientSessionManager manager = (WebClientSessionManager) httpSession.getAttribute(ATTRIBUTE);
		if (manager == null) {
			manager = new WebClientSessionManager();
			httpSession.setAttribute(ATTRIBUTE, manager);
		}
		return manager;
	}

	public synchronized WebClientSession getWebClientSession(HttpServletRequest request) throws MXException
	{
		if ("login".equals(request.getParameter("event")))
			return null;
		String id = request.getParameter("uisessionid");
		if (id == null)
			return latest;
		WebClientSession session = sessions.get(id);
		if (session == null)
			throw new MXApplicationException("system", "sessiontimeout");
		return session;
	}

	public synchronized void addWebClientSession(WebClientSession session)
	{
		sessions.put(session.getUISessionID(), session);
		latest = session;
	}

	public synchronized boolean hasSessions()
	{
		return !sessions.isEmpty();
	}

	public synchronized int getWebClientSessionCount()
	{
		return sessions.size();
	}
}
