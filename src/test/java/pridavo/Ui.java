package pridavo;

import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

/** A user of the /ui stand-in: one HTTP session (its cookie), signed in as a MAXUSER user. */
public final class Ui {
	private String cookie;

	public Ui(String userid, String app) throws Exception {
		event("event", "login", "userid", userid, "value", app);
	}

	/** Sends the parameters (name, value, name, value...) to /ui and answers what the UI shows. */
	public String event(String... params) throws Exception {
		StringBuilder query = new StringBuilder();
		for (int i = 0; i < params.length; i += 2)
			if (params[i + 1] != null)
				query.append(query.length() == 0 ? "?" : "&").append(params[i]).append('=').append(URLEncoder.encode(params[i + 1], "UTF-8"));
		HttpURLConnection conn = (HttpURLConnection) new URL(WebApp.url("/ui/maximo.jsp" + query)).openConnection();
		if (cookie != null)
			conn.setRequestProperty("Cookie", cookie);
		String body = WebApp.read(conn);
		String setCookie = conn.getHeaderField("Set-Cookie");
		if (setCookie != null)
			cookie = setCookie.split(";")[0];
		return body;
	}

	/** The HTTP session's cookie, for other calls of the same user. */
	public String cookie() {
		return cookie;
	}

	/** Fires an event at a data source (null: the app bean). */
	public String fire(String event, String targetid) throws Exception {
		return event("event", event, "targetid", targetid);
	}

	public String set(String targetid, String attr, String value) throws Exception {
		return event("event", "setvalue", "targetid", targetid, "attr", attr, "value", value);
	}
}
