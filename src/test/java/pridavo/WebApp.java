package pridavo;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.sql.Blob;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.Map;

import javax.imageio.ImageIO;

import org.eclipse.jetty.annotations.AnnotationConfiguration;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.server.handler.ContextHandler;
import org.eclipse.jetty.server.handler.ContextHandlerCollection;
import org.eclipse.jetty.server.handler.ResourceHandler;
import org.eclipse.jetty.webapp.Configuration;
import org.eclipse.jetty.webapp.WebAppContext;
import org.eclipse.jetty.webapp.WebInfConfiguration;
import org.eclipse.jetty.webapp.WebXmlConfiguration;

import psdi.server.MXServer;

/**
 * The web app in embedded Jetty, reached by its annotations as under jetty:run, with the attachments' folder at
 * /DOCLINKS, and rows for the tests.
 */
public final class WebApp {
	private static String base;

	private WebApp() {
	}

	/**
	 * Synchronized so parallel first calls start only one server. It then lives for the whole test
	 * run.
	 */
	public static synchronized String url(String path) throws Exception {
		if (base == null) {
			// Port 0 lets the system pick a free port. It is read back after start.
			Server server = new Server(0);
			WebAppContext context = new WebAppContext();
			context.setContextPath(System.getProperty("context.path"));
			context.setResourceBase("src/main/webapp");
			// Parent loader first, so the webapp and the tests share the same MXServer classes.
			context.setParentLoaderPriority(true);
			// Jetty scans target/classes and the apache-jsp jar for annotations, so @WebServlet
			// servlets are registered without web.xml entries.
			context.setAttribute(WebInfConfiguration.CONTAINER_JAR_PATTERN, ".*/target/classes/?|.*/apache-jsp-[^/]*\\.jar$");
			context.setConfigurations(new Configuration[] { new WebInfConfiguration(), new WebXmlConfiguration(),
					new AnnotationConfiguration() });
			// Serves target/DOCLINKS as static files under /DOCLINKS, so attachment URLs resolve
			// on the same port.
			ContextHandler doclinks = new ContextHandler("/DOCLINKS");
			doclinks.setResourceBase("target/DOCLINKS");
			doclinks.setHandler(new ResourceHandler());
			server.setHandler(new ContextHandlerCollection(context, doclinks));
			server.start();
			base = "http://localhost:" + ((ServerConnector) server.getConnectors()[0]).getLocalPort() + context.getContextPath();
		}
		return base + path;
	}

	/** Runs SQL with parameters on the app's database. */
	public static void sql(String sql, Object... params) throws Exception {
		try (Connection conn = MXServer.getMXServer().getDBConnection(); PreparedStatement ps = conn.prepareStatement(sql)) {
			for (int i = 0; i < params.length; i++)
				ps.setObject(i + 1, params[i]);
			ps.executeUpdate();
		}
	}

	/** A user who can sign in: a MAXUSER row and its PERSON of this department. */
	public static void user(String id, String dept) throws Exception {
		// LOGINID is the id in lower case. Ids come from the MAXSEQ sequence.
		sql("insert into MAXUSER (MAXUSERID, USERID, LOGINID, PERSONID, STATUS) values (next value for MAXSEQ, ?, ?, ?, 'ACTIVE')", id, id.toLowerCase(), id);
		sql("insert into PERSON (PERSONUID, PERSONID, DISPLAYNAME, F_DEPT) values (next value for MAXSEQ, ?, ?, ?)", id, "人員" + id, dept);
	}

	/**
	 * A new MOC request opened in MOCRQ by SYSADMIN, whose group may add attachments there, with the attachment
	 * folders 0一般, 1規劃草案 (written into target/DOCLINKS/plan61) and 1可行性評估會議.
	 */
	public static Ui mocRequest(long ticketUid) throws Exception {
		// Merge on fixed keys 6100–6104, so repeated calls do not add duplicate rows.
		sql("merge into DOCTYPES key (DOCTYPESID) values (6100, '0一般', null), (6101, '1規劃草案', 'target/DOCLINKS/plan61'), (6102, '1可行性評估會議', null)");
		sql("merge into GROUPUSER key (GROUPUSERID) values (6103, 'DOC61', 'SYSADMIN')");
		sql("merge into APPLICATIONAUTH key (APPLICATIONAUTHID) values (6104, 'DOC61', 'MOCRQ', 'ADD')");
		// A plain insert, so the same ticketUid twice fails. 61 gives TICKETID "MOC61".
		sql("insert into SR (TICKETUID, TICKETID) values (?,?)", ticketUid, "MOC" + ticketUid);
		Ui ui = new Ui("SYSADMIN", null);
		ui.event("event", "loadapp", "value", "MOCRQ", "uniqueid", String.valueOf(ticketUid));
		return ui;
	}

	/** POSTs a body and answers the response body as text. */
	public static String post(String path, String body) throws Exception {
		return new String(postBytes(path, body), StandardCharsets.UTF_8);
	}

	public static byte[] postBytes(String path, String body) throws Exception {
		HttpURLConnection conn = (HttpURLConnection) new URL(url(path)).openConnection();
		conn.setRequestMethod("POST");
		conn.setDoOutput(true);
		conn.setRequestProperty("Content-Type", "application/json; charset=UTF-8");
		try (OutputStream out = conn.getOutputStream()) {
			out.write(body.getBytes(StandardCharsets.UTF_8));
		}
		return bytes(conn);
	}

	/** GETs a path and answers the response body. */
	public static byte[] get(String path) throws Exception {
		return bytes((HttpURLConnection) new URL(url(path)).openConnection());
	}

	/** GETs a path in a signed-in user's HTTP session (its cookie). */
	public static byte[] get(String path, String cookie) throws Exception {
		HttpURLConnection conn = (HttpURLConnection) new URL(url(path)).openConnection();
		conn.setRequestProperty("Cookie", cookie);
		return bytes(conn);
	}

	/** The key of an APIKEYTOKEN row of this user, made on first use: it signs a servlet's caller in. */
	public static String apikey(String userid) throws Exception {
		String key = "key-" + userid;
		// The row is made only when no row has this key, so repeated calls reuse it.
		if (value("select count(*) from APIKEYTOKEN where APIKEY=?", key).equals(0L))
			sql("insert into APIKEYTOKEN (APIKEYTOKENID, APIKEY, USERID) values (next value for MAXSEQ, ?, ?)", key, userid);
		return key;
	}

	/** POSTs files as multipart/form-data parts named "file", with the given request headers. */
	public static String postFiles(String path, Map<String, String> headers, Map<String, byte[]> files) throws Exception {
		String boundary = "----test" + System.nanoTime();
		HttpURLConnection conn = (HttpURLConnection) new URL(url(path)).openConnection();
		conn.setRequestMethod("POST");
		conn.setDoOutput(true);
		conn.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + boundary);
		// Applied after Content-Type, so a Content-Type header passed here replaces the multipart
		// one.
		for (Map.Entry<String, String> h : headers.entrySet())
			conn.setRequestProperty(h.getKey(), h.getValue());
		try (OutputStream out = conn.getOutputStream()) {
			for (Map.Entry<String, byte[]> f : files.entrySet()) {
				// Every part is named "file" and typed image/png, whatever its bytes are.
				out.write(("--" + boundary + "\r\nContent-Disposition: form-data; name=\"file\"; filename=\"" + f.getKey()
						+ "\"\r\nContent-Type: image/png\r\n\r\n").getBytes(StandardCharsets.UTF_8));
				out.write(f.getValue());
				out.write("\r\n".getBytes(StandardCharsets.UTF_8));
			}
			out.write(("--" + boundary + "--\r\n").getBytes(StandardCharsets.UTF_8));
		}
		return read(conn);
	}

	/** The response body as text, of an error too. */
	public static String read(HttpURLConnection conn) throws Exception {
		return new String(bytes(conn), StandardCharsets.UTF_8);
	}

	static byte[] bytes(HttpURLConnection conn) throws Exception {
		// Status 400 and above reads the error stream, so error bodies are returned too. A null
		// stream gives an empty array.
		InputStream in = conn.getResponseCode() < 400 ? conn.getInputStream() : conn.getErrorStream();
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		byte[] buf = new byte[8192];
		for (int n; in != null && (n = in.read(buf)) > 0;)
			bytes.write(buf, 0, n);
		return bytes.toByteArray();
	}

	/** A PNG of the given size, filled with one colour. */
	public static byte[] png(int width, int height) throws Exception {
		BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		ImageIO.write(image, "png", out);
		return out.toByteArray();
	}

	/** The bytes of a classpath resource. */
	public static byte[] resource(String name) throws Exception {
		// A missing resource gives a null stream, and read then throws NullPointerException.
		try (InputStream in = WebApp.class.getResourceAsStream(name)) {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buf = new byte[8192];
			for (int n; (n = in.read(buf)) > 0;)
				out.write(buf, 0, n);
			return out.toByteArray();
		}
	}

	/** The first value of a query on the app's database. */
	public static Object value(String sql, Object... params) throws Exception {
		try (Connection conn = MXServer.getMXServer().getDBConnection(); PreparedStatement ps = conn.prepareStatement(sql)) {
			for (int i = 0; i < params.length; i++)
				ps.setObject(i + 1, params[i]);
			ResultSet rs = ps.executeQuery();
			// null when the query returns no row.
			if (!rs.next())
				return null;
			Object value = rs.getObject(1);
			// A Blob is read as bytes here, while the connection is still open.
			return value instanceof Blob ? rs.getBytes(1) : value;
		}
	}
}
