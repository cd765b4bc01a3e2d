/*
 * Servlet filter that times UI requests and, after the filter chain has run, writes tab-separated
 * event rows to an event-tracking logger. Before the chain, processHttpRequest resolves the web
 * client session, user, app and logger, and builds the per-event columns through
 * getEventLogEntries and getEventLogEntry. After the chain, it prefixes each row with shared
 * columns (start time, duration, server, user, session IDs, sequence) and logs it. Timeouts,
 * logins and new UI sessions are logged as a single source row instead of event rows. An exception
 * from the chain is held until logging is done and then rethrown.
 */
package psdi.webclient.system.filter;

import com.ibm.json.java.JSONArray;
import com.ibm.json.java.JSONObject;

import java.io.IOException;
import java.text.DateFormat;
import java.text.SimpleDateFormat;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.annotation.WebFilter;
import javax.servlet.http.HttpServletRequest;

import psdi.security.UserInfo;
import psdi.server.MXServer;
import psdi.util.MXException;
import psdi.util.logging.MXLogger;
import psdi.util.logging.MXLoggerFactory;
import psdi.webclient.system.controller.AppInstance;
import psdi.webclient.system.controller.ComponentInstance;
import psdi.webclient.system.controller.ControlInstance;
import psdi.webclient.system.runtime.WebClientRuntime;
import psdi.webclient.system.session.WebClientSession;
import psdi.webclient.system.session.WebClientSessionManager;

@WebFilter(servletNames = "EventTrackingFilter", urlPatterns =
{ "/ui/*", "/webclient/login/logout.jsp" })
public final class CustEventTrackingFilter implements Filter
{

	// Built in init from the locale's short date pattern, and cloned before each use because
	// SimpleDateFormat keeps mutable state while request threads share this filter.
	private SimpleDateFormat df;
	// Static, so the column header is logged once per loaded class rather than once per filter
	// instance.
	private static boolean writeHeader = true;
	private static final char delimiter = '\t';

	/**
	 * Destroy method for this filter
	 */
	public void destroy() {
		df = null;
	}

	/**
	 * Init method for this filter
	 */
	public void init(FilterConfig filterConfig) throws ServletException {
		SimpleDateFormat dateFormat = (SimpleDateFormat) DateFormat.getDateInstance(DateFormat.SHORT);
		// For a locale whose short pattern is "M/d/yy", the result is "M/d/yy HH:mm:ss.SSS".
		String pattern = dateFormat.toPattern() + " HH:mm:ss.SSS";
		df = new SimpleDateFormat(pattern);
	}

	public void doFilter(ServletRequest request, ServletResponse response, FilterChain chain) throws IOException, ServletException {
		// Tracking runs only for HTTP requests, while the disable property is not "1", and when
		// the request has no checkhiddenandconnection parameter; everything else passes straight
		// through.
		if (request instanceof HttpServletRequest && !"1".equals(MXServer.getMXServer().getProperty("mxe.webclient.eventtrackfilter.disable")) && request.getParameter("checkhiddenandconnection") == null)
		{
			processHttpRequest((HttpServletRequest) request, response, chain);
		}
		else
		{
			chain.doFilter(request, response);
		}
	}

	// Tries loggers from broadest to narrowest and stops at the first with info enabled: for user
	// u in app a, it checks eventtracking, eventtracking.u, eventtracking.a, then
	// eventtracking.a.u. Returns null if none of them is enabled.
	private MXLogger getEventLogger(String username, String appid) {
		// Look for the general event tracking logger
		MXLogger result = MXLoggerFactory.getLogger("maximo.webclient.eventtracking");

		if ((result == null || !result.isInfoEnabled()) && username != null)
		{
			// Now look for a per user logger
			result = MXLoggerFactory.getLogger("maximo.webclient.eventtracking." + username);
		}

		if ((result == null || !result.isInfoEnabled()) && appid != null)
		{
			// Now look for a per application logger
			result = MXLoggerFactory.getLogger("maximo.webclient.eventtracking." + appid);
		}

		if ((result == null || !result.isInfoEnabled()) && appid != null && username != null)
		{
			// Now look for a per application and user logger
			result = MXLoggerFactory.getLogger("maximo.webclient.eventtracking." + appid + "." + username);
		}

		if (result != null && result.isInfoEnabled())
		{
			return result;
		}

		return null;
	}

	// Reads either a JSON array from "events" or a single event from separate parameters, and
	// returns null when neither is present. For JSON events, missing keys become the text "null"
	// because String.valueOf is applied to the null value.
	private StringBuilder[] getEventLogEntries(HttpServletRequest request, WebClientSession wcs, AppInstance app) throws IOException {
		StringBuilder[] result = null;
		String eventsParam = request.getParameter("events");

		if (eventsParam == null)
		{
			String event = request.getParameter("event");

			if (event != null)
			{
				result = new StringBuilder[1];
				result[0] = getEventLogEntry(event, request.getParameter("targetid"), 
						WebClientRuntime.decodeSafevalue(request.getParameter("value")),
						request.getParameter("additionalevent"), request.getParameter("additionaleventvalue"), wcs, app);
			}
		}
		else
		{
			// The parameter is decoded before it is parsed as JSON.
			JSONArray eventsJSON = JSONArray.parse(WebClientRuntime.decodeSafevalue(eventsParam));
			int len = eventsJSON.size();

			if (len > 0)
			{
				result = new StringBuilder[len];

				for (int i = 0; i < len; i++)
				{
					if (eventsJSON.get(i) instanceof JSONObject)
					{
						JSONObject eventJSON = (JSONObject) eventsJSON.get(i);

						result[i] = getEventLogEntry(String.valueOf(eventJSON.get("type")), String.valueOf(eventJSON.get("targetId")),
								String.valueOf(eventJSON.get("value")), String.valueOf(eventJSON.get("additionalevent")),
								String.valueOf(eventJSON.get("additionaleventvalue")), wcs, app);
					}
				}
			}
		}

		return result;
	}

	// Resolves the session and logger before the chain, times the chain, then logs afterward,
	// because a login only creates its session during the chain.
	private void processHttpRequest(HttpServletRequest request, ServletResponse response, FilterChain chain) throws IOException, ServletException {
		WebClientSession wcs = null;
		WebClientSessionManager wcsm = null;
		boolean additionalWCS = false;
		String pageid = null;
		StringBuilder[] logEntries = null;
		boolean noLogger = false;
		UserInfo uinfo = null;
		String username = null;
		String appId = null;
		String uiSessionId = null;
		MXLogger log = null;
		Exception ex = null;
		boolean timeout = false;

		try
		{
			wcsm = WebClientSessionManager.getWebClientSessionManager(request.getSession());

			if (wcsm != null)
			{
				try
				{
					wcs = wcsm.getWebClientSession(request);
				}
				catch (MXException e)
				{
					// A failed session lookup is treated as a timeout rather than aborting the
					// request.
					timeout = true;
				}
			}

			if (!timeout)
			{
				timeout = request.getParameter("timeout") != null;
			}

			if (wcs != null)
			{
				uinfo = wcs.getMXSession().getUserInfo();
				uiSessionId = wcs.getUISessionID();

				if (uinfo != null)
				{
					// Lowercased so that the logger-name suffixes built in getEventLogger are
					// always lowercase.
					username = uinfo.getUserName().toLowerCase();
					AppInstance app = wcs.getCurrentApp();

					if (app != null)
					{
						appId = app.getId().toLowerCase();
					}

					if (!timeout)
					{
						log = getEventLogger(username, appId);

						if (log == null)
						{
							// Tells the code after the chain to return without logging anything.
							noLogger = true;
						}
						else
						{
							pageid = app.getCurrentPageId();

							if (!timeout)
							{
								logEntries = getEventLogEntries(request, wcs, app);
							}
						}
					}
				}
			}
			else if (wcsm != null && wcsm.hasSessions())
			{
				// Other sessions exist but none matches this request, so the row after the chain
				// reads "new UI session" instead of "login".
				additionalWCS = true;
			}
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}

		// Only the downstream chain is timed, not the lookups done above.
		long start = System.currentTimeMillis();

		try
		{
			chain.doFilter(request, response);
		}
		catch (Exception e)
		{
			// Held rather than thrown, so that the event is still logged before it propagates.
			ex = e;
		}

		long end = System.currentTimeMillis();

		if (noLogger)
		{
			return;
		}

		// Now log the event after the fact
		try
		{
			StringBuilder source = null;

			if (timeout)
			{
				source = new StringBuilder();
				// Leaves the App and Page columns empty and puts "timeout" in the Event column.
				source.append(delimiter).append(delimiter).append("timeout");

				if (wcs == null)
				{
					uiSessionId = request.getParameter("uisessionid");
				}

				// Looked up here because, for a timeout, the lookup before the chain was skipped.
				log = getEventLogger(username, appId);
			}
			else if (wcs == null)
			{
				// The session may have been created by this request (login)
				wcs = WebClientRuntime.getWebClientRuntime().getWebClientSession(request);

				// Not logged in yet
				if (wcs == null || !wcs.isConnected())
				{
					return;
				}

				// This branch covers a session that the chain itself created, such as a login.
				uinfo = wcs.getMXSession().getUserInfo();
				uiSessionId = wcs.getUISessionID();

				if (uinfo != null)
				{
					AppInstance app = wcs.getCurrentApp();

					if (app != null)
					{
						username = uinfo.getUserName().toLowerCase();
						appId = app.getId().toLowerCase();

						log = getEventLogger(username, appId);

						if (log == null)
						{
							return;
						}

						logEntries = getEventLogEntries(request, wcs, app);
					}

					source = new StringBuilder();
					source.append(delimiter).append(delimiter).append(additionalWCS ? "new UI session" : "login");
				}
			}

			// Nothing is written unless a logger was found and there is a source row or event
			// rows.
			if (log != null && (source != null || logEntries != null))
			{
				StringBuilder shared = new StringBuilder();
				shared.append(((SimpleDateFormat) df.clone()).format(start)).append(delimiter);
				shared.append(end - start).append(delimiter);
				// The Server column joins the request host name and the server name with "-".
				shared.append(request.getServerName()).append("-").append(MXServer.getMXServer().getName());
				shared.append(delimiter);

				if (uinfo == null)
				{
					// Without user info, the User and MAXSession ID columns are left empty.
					shared.append(delimiter).append(delimiter);
				}
				else
				{
					shared.append(username).append(delimiter);
					shared.append(uinfo.getMaxSessionID()).append(delimiter);
				}

				if (uiSessionId != null)
				{
					shared.append(uiSessionId);
				}

				shared.append(delimiter);

				// The Sequence column holds "page|xhr" when both headers are present (for example,
				// 3 and 17 give "3|17"), only the xhr number when pageseqnum is missing, and
				// nothing when there is no xhrseqnum.
				String xhrSeqNum = request.getHeader("xhrseqnum");

				if (xhrSeqNum != null)
				{
					String pageSeqNum = request.getHeader("pageseqnum");

					if (pageSeqNum != null)
					{
						shared.append(pageSeqNum).append("|");
					}

					shared.append(xhrSeqNum);
				}

				shared.append(delimiter);

				if (writeHeader)
				{
					log.info("Time\tDuration\tServer\tUser\tMAXSession ID\tUI Session ID\tSequence\tApp\tPage\tEvent\tTarget Control\tTarget Component\tValue\tmxevent\tadditionalevent\tadditionaleventvalue");

					writeHeader = false;
				}

				if (source != null)
				{
					source.insert(0, shared);
					// Pads the row so that the UI session count, given only for a new UI session,
					// lands in the Value column, and the columns after it stay empty.
					log.info(source.append(delimiter).append(delimiter).append(delimiter).append(additionalWCS && wcsm != null ? wcsm.getWebClientSessionCount() : "").append(delimiter).append(delimiter).append(delimiter).toString());
				}

				if (logEntries != null)
				{
					// App and Page are appended to the shared prefix only after the source row is
					// logged, because that row carries its own empty App and Page cells.
					if (appId == null)
					{
						shared.append(delimiter).append(delimiter); // App Id & Page Id
					}
					else
					{
						shared.append(appId).append(delimiter);

						if (pageid != null)
						{
							shared.append(pageid);
						}
						shared.append(delimiter);
					}

					for (StringBuilder entry : logEntries)
					{
						// Inserts the shared prefix in place at the start of each entry.
						log.info(entry.insert(0, shared).toString());
					}
				}
			}
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}

		// Rethrows with the original checked type where possible; any other exception is cast to
		// RuntimeException.
		if (ex != null)
		{
			if (ex instanceof ServletException)
			{
				throw (ServletException) ex;
			}
			if (ex instanceof IOException)
			{
				throw (IOException) ex;
			}
			throw (RuntimeException) ex;
		}
	}

	// Resolves the target by splitting off a row suffix, falls back to the original id when the id
	// part is empty, and tries a component before a bare control. It returns seven tab-terminated
	// columns: event, control, component, value, mxevent, additionalevent and
	// additionaleventvalue.
	private StringBuilder getEventLogEntry(String event, String targetId, String value, String additionalEvent, String additionalEventValue, WebClientSession wcs, AppInstance app) {
		ControlInstance targetControl = null;
		ComponentInstance targetComponent = null;
		StringBuilder result = new StringBuilder();
		String mxevent = null;

		if (targetId != null && app != null)
		{
			String[] targetIdAndRow = WebClientRuntime.parseParamForRow(wcs, targetId);

			String id = targetIdAndRow[0];
			if(WebClientRuntime.isNull(id))
			{
				id = app.getOrigId(targetId);
			}
			targetComponent = app.getComponent(id);

			if (targetComponent == null)
			{
				// No component found, so look up the control directly
				targetControl = app.getControlInstance(id);
			}
			else
			{
				targetControl = targetComponent.getControl();
			}

			// mxevent is recorded only for click events.
			if (targetControl != null && "click".equals(event))
			{
				mxevent = targetControl.getProperty("mxevent");
			}
		}

		result.append(event).append(delimiter);

		if (targetControl != null)
		{
			result.append(targetControl.getId());
		}

		result.append(delimiter);

		if (targetComponent != null)
		{
			result.append(targetComponent.getId());
		}

		result.append(delimiter);

		if (value != null)
		{
			result.append(value);
		}

		result.append(delimiter);

		if (mxevent != null)
		{
			result.append(mxevent);
		}

		result.append(delimiter);

		if (additionalEvent != null)
		{
			result.append(additionalEvent);
		}

		result.append(delimiter);

		if (additionalEventValue != null)
		{
			result.append(additionalEventValue);
		}

		result.append(delimiter);
		return result;
	}
}
