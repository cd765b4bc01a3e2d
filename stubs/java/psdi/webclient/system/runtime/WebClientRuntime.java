/*
 * Stand-in for the host platform's WebClientRuntime: helpers of the UI. Holds only the members this project
 * calls.
 */
package psdi.webclient.system.runtime;

import javax.servlet.http.HttpServletRequest;

import psdi.webclient.system.session.WebClientSession;
import psdi.webclient.system.session.WebClientSessionManager;

public class WebClientRuntime
{
	private static final WebClientRuntime RUNTIME = new WebClientRuntime();
	static final String SESSION_ATTRIBUTE = WebClientSession.class.getName();

	public static WebClientRuntime getWebClientRuntime()
	{
		return RUNTIME;
	}

	/** The UI session of a request: the one the request made or used, else the one it names. */
	public WebClientSession getWebClientSession(HttpServletRequest request)
	{
		Object session = request.getAttribute(SESSION_ATTRIBUTE);
		if (session != null)
			return (WebClientSession) session;
		try {
			return WebClientSessionManager.getWebClientSessionManager(request.getSession()).getWebClientSession(request);
		} catch (Exception e) {
			return null;
		}
	}

	/** Sends a UI event: the UI session handles it as a queued one. */
	public static void sendEvent(psdi.webclient.system.controller.WebClientEvent event)
	{
		event.getWebClientSession().queueEvent(event);
	}

	/** A setting of the server, or the default when it has none. */
	public static String getWebClientSystemProperty(String name, String defaultValue)
	{
		try {
			String value = psdi.server.MXServer.getMXServer().getProperty(name);
			return value == null ? defaultValue : value;
		} catch (java.rmi.RemoteException e) {
			return defaultValue;
		}
	}

	public static boolean isNull(String value)
	{
		return value == null || value.trim().isEmpty();
	}

	/** Values reach this UI as they were sent. */
	public static String decodeSafevalue(String value)
	{
		return value;
	}

	/** A target id "id[R:row]" as { id, row }; row is null without one. */
	public static String[] parseParamForRow(WebClientSession session, String targetId)
	{
		int at = targetId.indexOf("[R:");
		if (at < 0)
			return new String[] { targetId, null };
		return new String[] { targetId.substring(0, at), targetId.substring(at + 3, targetId.length() - 1) };
	}
}
