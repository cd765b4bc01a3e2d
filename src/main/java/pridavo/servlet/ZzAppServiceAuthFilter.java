/*
 * Authenticates requests to the listed paths before they reach their servlets. An apikey taken
 * from the header or query parameter is matched against the APIKEYTOKEN table to get a user;
 * without a key, the existing HTTP session is searched for a logged-in Maximo user. On success the
 * UserInfo is stored as a request attribute and the chain continues; otherwise a 401 JSON body is
 * written and the chain is never called.
 */
package pridavo.servlet;

import com.ibm.tivoli.maximo.oslc.provider.OslcSession;

import common.util.StringUtil;

import java.io.IOException;
import java.sql.ResultSet;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.annotation.WebFilter;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import psdi.mbo.DBShortcut;
import psdi.security.UserInfo;
import psdi.server.MXServer;
import psdi.util.MXSession;
import psdi.webclient.system.session.WebClientSession;
import psdi.webclient.system.session.WebClientSessionManager;

@WebFilter(filterName = "ZzAppServiceAuthFilter", urlPatterns = {"/ZzAppService", "/MocDownload.do", "/ExportMboExcel.do", "/MXImageGen.img", "/MXImageUploder.do", "/WoSendWorkflow.do"})
public class ZzAppServiceAuthFilter implements Filter {

	// Name of the request attribute that downstream handlers read to get the resolved UserInfo.
	public static final String ATTR_USER_INFO = "ZzUserInfo";

	@Override
	public void init(FilterConfig filterConfig) throws ServletException {
	}

	@Override
	public void doFilter(ServletRequest request, ServletResponse response, FilterChain chain) throws IOException, ServletException {
		HttpServletRequest req  = (HttpServletRequest)  request;
		HttpServletResponse resp = (HttpServletResponse) response;

		// 1) apikey（Header 优先）
		String apiKey = resolveApiKey(req);

		UserInfo userInfo;
		// Any non-blank key commits to key lookup, so an unmatched key gets a 401 even if the
		// caller also has a valid logged-in session.
		if (apiKey != null) {
			userInfo = resolveUserInfoByApiKey(apiKey);
			if (userInfo == null) {
				writeUnauthorized(resp, "Invalid apikey.");
				return;
			}
		} else {
			// 2) 回退：MAS Web Client 已登录会话
			userInfo = resolveUserInfoFromWebSession(req);
			if (userInfo == null) {
				writeUnauthorized(resp, "Missing apikey or not logged in.");
				return;
			}
		}

		// 3) 放入请求作用域
		req.setAttribute(ATTR_USER_INFO, userInfo);
		chain.doFilter(request, response);
	}

	@Override
	public void destroy() {
	}

	// The header is used only when non-blank: a header of "  " with parameter " abc " yields
	// "abc". Blank or missing in both yields null, which sends doFilter to the session lookup.
	private String resolveApiKey(HttpServletRequest req) {
		String key = req.getHeader("apikey");
		if (key == null || key.trim().isEmpty()) {
			key = req.getParameter("apikey");
		}
		return (key != null && !key.trim().isEmpty()) ? key.trim() : null;
	}

	private UserInfo resolveUserInfoByApiKey(String apiKey) {
		// The query runs on the system user's connection key, not the caller's. Only the first
		// matching row is read, and the shortcut is closed in the finally block on every path.
		DBShortcut dbs = new DBShortcut();
		try {
			MXServer mxServer = MXServer.getMXServer();
			dbs.connect(mxServer.getSystemUserInfo().getConnectionKey());

			// 转义单引号，防止 SQL 注入
			String sql = new StringBuilder()
					.append("SELECT USERID FROM APIKEYTOKEN WHERE APIKEY='")
					.append(apiKey.replace("'", "''")).append("' ")
					.toString();

			ResultSet rs = dbs.executeQuery(sql);
			if (!rs.next()) {
				rs.close();
				return null;
			}
			String userId = rs.getString("USERID");
			rs.close();

			// A matched row with a blank USERID counts as no match and ends in "Invalid apikey.".
			if (StringUtil.isEmpty(userId)) {
				return null;
			}
			return mxServer.getUserInfo(userId.trim());
		} catch (Exception e) {
			System.err.println("### ZzAppServiceAuthFilter resolveUserInfoByApiKey error: " + e.getMessage());
			e.printStackTrace();
			// Any lookup failure is reported as an invalid key rather than a server error.
			return null;
		} finally {
			dbs.close();
		}
	}

	private UserInfo resolveUserInfoFromWebSession(HttpServletRequest req) {
		// Passing false means an anonymous request never gets a new session created just by this
		// check.
		HttpSession httpSession = req.getSession(false);
		if (httpSession == null) {
			return null;
		}

		// 优先尝试通过 WebClientSessionManager 获取（完整 Web 会话）
		try {
			WebClientSessionManager wcsm = WebClientSessionManager.getWebClientSessionManager(httpSession);
			if (wcsm != null) {
				WebClientSession wcs = wcsm.getWebClientSession(req);
				if (wcs != null && wcs.isConnected()) {
					return wcs.getMXSession().getUserInfo();
				}
			}
		} catch (Exception ignore) {
			// ignore, fallback below
		}

		// OSLC 会话
		try {
			OslcSession oslcSess = (OslcSession) httpSession.getAttribute("oslcsession");
			if (oslcSess != null) {
				// The OSLC API user wins over the user of the OSLC session's own MXSession.
				UserInfo ui = oslcSess.getApiUserInfo();
				if (ui != null) {
					return ui;
				}
				MXSession mx = oslcSess.getMXSession();
				if (mx != null) {
					ui = mx.getUserInfo();
					if (ui != null) {
						return ui;
					}
				}
			}
		} catch (Exception e) {
			System.err.println("### ZzAppServiceAuthFilter resolveUserInfoFromWebSession (oslcsession) error: " + e.getMessage());
		}

		// 回退：从普通 HTTP Session 中取 MXSession
		try {
			MXSession mxSess = (MXSession) httpSession.getAttribute("MXSession");
			if (mxSess == null) {
				return null;
			}
			UserInfo ui = mxSess.getUserInfo();
			if (ui == null) {
				return null;
			}
			return ui;
		} catch (Exception e) {
			System.err.println("### ZzAppServiceAuthFilter resolveUserInfoFromWebSession (MXSession) error: " + e.getMessage());
			return null;
		}
	}

	private void writeUnauthorized(HttpServletResponse resp, String message) throws IOException {
		resp.setStatus(HttpServletResponse.SC_UNAUTHORIZED);
		resp.setCharacterEncoding("UTF-8");
		resp.setContentType("application/json; charset=UTF-8");
		// The message goes into the JSON verbatim, so it must contain no quotes or backslashes;
		// both callers pass fixed text.
		resp.getWriter().write("{\"status\":\"error\",\"message\":\"" + message + "\"}");
	}
}
