/*
 * Stand-in for the host platform's UI entry, at /ui/*: what the host's screens do for the beans, as plain
 * text. Parameters: event=login&userid=U[&value=APP] signs in as a MAXUSER user (the sign-in stand-in), landing in APP,
 * else in the start centre;
 * event=loadapp&value=APP[&uniqueid=N] opens an application; event=setvalue&targetid=DS&attr=A&value=V sets a
 * field on a data source's current row; event=lookup&targetid=DS&attr=A lists the rows the field's lookup offers, and with row=N
 * picks row N of them (with control=C
 * whose "lookup" property names a dialog, that lookup dialog opens for the field, C's component being the field); event=opendialog&value=DIALOG&targetid=DS opens a dialog from the data
 * source DS; event=upload[&attr=A] (POST multipart) gives the app the uploaded
 * files: the first as attribute A (importfile by default), all of them as UploadFileList (a dialog's OK, execute, with none
 * uploaded gets the list a form posts when no file is chosen: one entry, no file); event=answer&value=yes|no answers the pending question and fires its
 * event again (its event reads the answer as its message return); an event at a control (targetid) that has a method of its
 * name calls it; any other event calls the public method of that name on the data source targetid (the app bean
 * by default, or when the data source has no such method), on row "row" when given, from the control (button) "control" when given
 * (whose properties are shown, and a combobox's options); a method that answers text, as a page's call would, has it shown as "value:". Other requests name their UI session with uisessionid, or use the
 * latest of the HTTP session. The answer lists what the UI shows: messages, warnings, a question, URLs opened,
 * then the current record, the rows of the targeted data source as its table fetches them (their ids, then each row, then its
 * control's properties) and the bound
 * components' values.
 */
package psdi.webclient.system.runtime;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintWriter;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.annotation.MultipartConfig;
import javax.servlet.annotation.WebServlet;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.Part;

import psdi.mbo.Mbo;
import psdi.mbo.MboRemote;
import psdi.mbo.MboSet;
import psdi.mbo.MboSetRemote;
import psdi.server.MXServer;
import psdi.util.MXApplicationException;
import psdi.util.MXApplicationYesNoCancelException;
import psdi.util.MXException;
import psdi.webclient.system.beans.DataBean;
import psdi.webclient.system.controller.AppInstance;
import psdi.webclient.system.controller.ComponentInstance;
import psdi.webclient.system.controller.UploadFile;
import psdi.webclient.system.controller.ControlInstance;
import psdi.webclient.system.controller.WebClientEvent;
import psdi.webclient.system.session.WebClientSession;
import psdi.webclient.system.session.WebClientSessionManager;

@WebServlet(name = "WebClientServlet", urlPatterns = { "/ui/*" })
@MultipartConfig
public class WebClientServlet extends HttpServlet
{
	private static final long serialVersionUID = 1L;
	private static final String QUESTION = "ui.question";
	/** The application a sign-in lands in when it names none. */
	private static final String START_CENTER = "STARTCNTR";

	@Override
	protected void doGet(HttpServletRequest request, HttpServletResponse response) throws IOException
	{
		doPost(request, response);
	}

	@Override
	protected void doPost(HttpServletRequest request, HttpServletResponse response) throws IOException
	{
		request.setCharacterEncoding("UTF-8");
		response.setContentType("text/plain; charset=UTF-8");
		PrintWriter out = response.getWriter();
		WebClientSessionManager manager = WebClientSessionManager.getWebClientSessionManager(request.getSession());
		Map<String, String> params = new HashMap<String, String>();
		for (String name : new String[] { "event", "targetid", "value", "attr", "row", "control" })
			params.put(name, request.getParameter(name));
		String event = params.get("event");
		WebClientSession session;
		try {
			if ("login".equals(event)) {
				session = new WebClientSession(MXServer.getMXServer().getUserInfo(request.getParameter("userid")));
				manager.addWebClientSession(session);
			} else {
				session = manager.getWebClientSession(request);
			}
		} catch (Exception e) {
			response.setStatus(HttpServletResponse.SC_UNAUTHORIZED);
			out.println("message: " + e.getMessage());
			return;
		}
		if (session == null) {
			response.setStatus(HttpServletResponse.SC_UNAUTHORIZED);
			out.println("message: sign in first (event=login&userid=...)");
			return;
		}
		request.setAttribute(WebClientRuntime.SESSION_ATTRIBUTE, session);
		session.setRequest(request);
		try {
			if ("login".equals(event) || "loadapp".equals(event)) {
				if (params.get("value") != null)
					session.loadApp(params.get("value"), request.getParameter("uniqueid"));
				else if ("login".equals(event))
					session.loadApp(START_CENTER, null);
			} else if ("upload".equals(event)) {
				upload(session, request, params.get("attr"));
			} else if ("answer".equals(event)) {
				Object[] question = (Object[]) session.getAttribute(QUESTION);
				if (question == null)
					throw new MXApplicationException("system", "noquestion");
				session.setAttribute(QUESTION, null);
				int answer = "yes".equalsIgnoreCase(params.get("value")) ? MXApplicationYesNoCancelException.YES : MXApplicationYesNoCancelException.NO;
				MXApplicationYesNoCancelException.setUserInput((String) question[0], session.getUserInfo(), answer);
				@SuppressWarnings("unchecked")
				Map<String, String> asked = (Map<String, String>) question[1];
				params = new HashMap<String, String>(asked);
				params.put("messagereturn", String.valueOf(answer));
				fire(session, params);
			} else {
				fire(session, params);
			}
		} catch (MXApplicationYesNoCancelException q) {
			session.setAttribute(QUESTION, new Object[] { q.getId(), params });
			session.show("question: " + q.getMessage());
		} catch (MXException e) {
			session.show("message: " + e.getMessage());
		} catch (AppInstance.StartFailure e) {
			session.show("message: " + e.reason().getMessage());
		} catch (Exception e) {
			e.printStackTrace();
			session.show("message: " + e);
		}
		print(out, session, params.get("targetid"), params.get("control"));
	}

	/** The files of a multipart request: the first becomes the app attribute attr, all of them UploadFileList. */
	private static void upload(WebClientSession session, HttpServletRequest request, String attr) throws Exception
	{
		List<UploadFile> files = new ArrayList<UploadFile>();
		for (Part part : request.getParts())
			if (part.getSubmittedFileName() != null) {
				ByteArrayOutputStream bytes = new ByteArrayOutputStream();
				InputStream in = part.getInputStream();
				byte[] buffer = new byte[8192];
				for (int n; (n = in.read(buffer)) > 0;)
					bytes.write(buffer, 0, n);
				files.add(new UploadFile(part.getSubmittedFileName(), bytes.toByteArray()));
			}
		if (files.isEmpty())
			throw new MXApplicationException("system", "nofile");
		session.getCurrentApp().put(attr == null ? "importfile" : attr, files.get(0));
		session.getCurrentApp().put("UploadFileList", files);
	}

	/** Calls the bean method named after the event, as the host does. */
	private static void fire(WebClientSession session, Map<String, String> params) throws Exception
	{
		AppInstance app = session.getCurrentApp();
		if (app == null)
			throw new MXApplicationException("system", "noapp", new Object[] { "" });
		String event = params.get("event");
		if ("execute".equals(event) && app.get("UploadFileList") == null)
			app.put("UploadFileList", java.util.Collections.singletonList((UploadFile) null));
		WebClientEvent current = new WebClientEvent(event, params.get("targetid"), params.get("value"), session);
		if (params.get("control") != null)
			current.setSourceControlInstance(app.getControlInstance(params.get("control")) != null ? app.getControlInstance(params.get("control"))
					: new ControlInstance(params.get("control")));
		if (params.get("messagereturn") != null)
			current.setMessageReturn(Integer.parseInt(params.get("messagereturn")));
		session.setCurrentEvent(current);
		ControlInstance targetControl = app.getControlInstance(params.get("targetid"));
		if (targetControl != null && hasMethod(targetControl, event)) {
			targetControl.getClass().getMethod(event).invoke(targetControl);
			return;
		}
		if ("opendialog".equals(event)) {
			app.openDialog(params.get("value"));
			return;
		}
		DataBean bean = app.getDataBean(params.get("targetid"));
		if (bean == null)
			throw new MXApplicationException("system", "nodatasrc", new Object[] { params.get("targetid") });
		if (params.get("row") != null && !"lookup".equals(event))
			bean.setCurrentRow(Integer.parseInt(params.get("row")));
		if ("setvalue".equals(event)) {
			bean.setValue(params.get("attr"), params.get("value"));
			return;
		}
		if ("setqbe".equals(event)) {
			bean.setQbe(params.get("attr"), params.get("value"));
			return;
		}
		if ("lookup".equals(event)) {
			ControlInstance field = app.getControlInstance(params.get("control"));
			if (field != null && field.getProperty("lookup") != null) {
				ComponentInstance returned = null;
				for (ComponentInstance component : app.getComponents().values())
					if (component.getControl() == field)
						returned = component;
				bean.setReturnComponent(returned, params.get("attr"));
				app.openDialog(field.getProperty("lookup"));
			}
			MboSetRemote list = ((Mbo) bean.getMbo()).getMboValue(params.get("attr")).getList();
			for (int i = 0; list != null && list.getMbo(i) != null; i++)
				session.show("lookup " + list.getMbo(i).getUniqueIDValue() + values(list.getMbo(i), " "));
			if (params.get("row") != null)
				((Mbo) bean.getMbo()).getMboValue(params.get("attr")).setValueFromLookup(list.getMbo(Integer.parseInt(params.get("row"))));
			return;
		}
		Method method;
		try {
			method = bean.getClass().getMethod(event);
		} catch (NoSuchMethodException e) {
			bean = app.getAppBean();
			try {
				method = bean.getClass().getMethod(event);
			} catch (NoSuchMethodException none) {
				throw new MXApplicationException("system", "noevent", new Object[] { event });
			}
		}
		try {
			Object answer = method.invoke(bean);
			if (answer instanceof String)
				session.show("value: " + answer);
		} catch (InvocationTargetException e) {
			throw (Exception) e.getCause();
		}
	}

	private static boolean hasMethod(Object target, String name)
	{
		try {
			target.getClass().getMethod(name);
			return true;
		} catch (NoSuchMethodException e) {
			return false;
		}
	}

	/** The attributes of a row that have a value, each after the separator as ATTR=value. */
	private static String values(MboRemote mbo, String separator) throws Exception
	{
		StringBuilder values = new StringBuilder();
		for (String attr : ((MboSet) mbo.getThisMboSet()).getAttributeNames())
			if (!mbo.isNull(attr))
				values.append(separator).append(attr).append('=').append(mbo.getString(attr));
		return values.toString();
	}

	private static void print(PrintWriter out, WebClientSession session, String targetId, String controlId)
	{
		out.println("uisessionid=" + session.getUISessionID());
		AppInstance app = session.getCurrentApp();
		if (app != null)
			out.println("app=" + app.getId());
		for (String line : session.takeShown())
			out.println(line);
		if (app == null)
			return;
		try {
			MboRemote mbo = app.getAppBean().getMbo();
			if (mbo != null) {
				out.println("record " + mbo.getName() + " " + mbo.getUniqueIDValue() + values(mbo, "\n  "));
			}
			DataBean bean = targetId == null ? null : app.getStartedDataBean(targetId);
			if (bean != null && bean != app.getAppBean()) {
				bean.fetchRecordData();
				MboSetRemote set = bean.getMboSet();
				StringBuilder rows = new StringBuilder("rows " + bean.getId() + ":");
				for (int i = 0; set != null && set.getMbo(i) != null; i++)
					rows.append(' ').append(set.getMbo(i).getUniqueIDValue());
				out.println(rows);
				for (int i = 0; set != null && set.getMbo(i) != null; i++)
					out.println("row " + set.getMbo(i).getUniqueIDValue() + values(set.getMbo(i), " "));
				if (app.getControlInstance(bean.getId()) != null)
					out.println("control " + bean.getId() + " " + app.getControlInstance(bean.getId()).getProperties());
			}
			ControlInstance control = controlId == null ? null : app.getControlInstance(controlId);
			if (control != null)
				out.println("control " + controlId + " " + control.getProperties());
			if (control != null && hasMethod(control, "getMenuOptions"))
				for (Object option : ((Map<?, ?>) control.getClass().getMethod("getMenuOptions").invoke(control)).values())
					out.println("option " + ((Map<?, ?>) option).get("KEY") + " " + ((Map<?, ?>) option).get("TEXT"));
			for (ComponentInstance component : app.getComponents().values())
				if (component.getProperty("value") != null)
					out.println("component " + component.getId() + "=" + component.getProperty("value"));
		} catch (Exception e) {
			out.println("message: " + e);
		}
	}
}
