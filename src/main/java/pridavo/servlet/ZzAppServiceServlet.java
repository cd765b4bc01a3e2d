/*
 * Exposes selected server-side services over HTTP. A GET or POST names a service and a method; the
 * servlet looks the service up through MXServer, finds a public @WebMethod of that name whose
 * parameter types it can fill, builds the argument array from the request, invokes the method by
 * reflection and writes a JSON envelope. Each request passes fixed checks in order: required
 * parameters, the ZzUserInfo request attribute, the service allow-list, the service lookup and the
 * method lookup. Any failure writes a JSON error with a matching status and stops. Arguments come
 * from multipart form fields and file parts, or else from query values, a JSON body or headers.
 */
package pridavo.servlet;

import com.ibm.json.java.JSON;
import com.ibm.json.java.JSONObject;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.io.UnsupportedEncodingException;
import java.lang.annotation.Annotation;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;

import javax.jws.WebMethod;
import javax.jws.WebParam;
import javax.servlet.ServletException;
import javax.servlet.annotation.MultipartConfig;
import javax.servlet.annotation.WebServlet;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.Part;
import javax.xml.bind.DatatypeConverter;

import psdi.security.UserInfo;
import psdi.server.MXServer;
import psdi.util.MXException;

@WebServlet(name = "ZzAppServiceServlet", urlPatterns = { "/ZzAppService" })
@MultipartConfig
public class ZzAppServiceServlet extends HttpServlet {

	private static final long serialVersionUID = 1L;

	protected void doGet(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {
		process(req, resp);
	}

	protected void doPost(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {
		process(req, resp);
	}

	// The writer is fetched once and passed to writeError, so every exit writes through it. The
	// request encoding is set before any parameter is read, because it only takes effect if set
	// before the body is parsed.
	private void process(HttpServletRequest req, HttpServletResponse resp) throws IOException {
		req.setCharacterEncoding("UTF-8");
		resp.setCharacterEncoding("UTF-8");
		resp.setContentType("application/json; charset=UTF-8");
		PrintWriter out = resp.getWriter();

		String serviceName = req.getParameter("service");
		String wsMethod = req.getParameter("wsmethod");

		// isBlank treats whitespace-only values as missing.
		if (isBlank(serviceName) || isBlank(wsMethod)) {
			writeError(resp, out, HttpServletResponse.SC_BAD_REQUEST,
					"Missing required parameters: service, wsmethod");
			return;
		}

		try {
			// A missing ZzUserInfo attribute, or one of the wrong type, comes back as null and
			// gives 401.
			UserInfo userInfo = getUserInfo(req);
			if (userInfo == null) {
				writeError(resp, out, HttpServletResponse.SC_UNAUTHORIZED,
						"Unauthorized: Missing apikey or not logged in.");
				return;
			}

			// The allow-list check runs before the lookup, so unlisted names are never passed to
			// MXServer.
			if (!isAllowedService(serviceName)) {
				writeError(resp, out, HttpServletResponse.SC_FORBIDDEN, "Service not allowed: " + serviceName);
				return;
			}

			Object service = MXServer.getMXServer().lookup(serviceName);
			if (service == null) {
				writeError(resp, out, HttpServletResponse.SC_NOT_FOUND, "Service not found: " + serviceName);
				return;
			}

			if (!isAllowedMethod(serviceName, wsMethod)) {
				writeError(resp, out, HttpServletResponse.SC_FORBIDDEN, "Method not allowed: " + wsMethod);
				return;
			}

			// Only a public @WebMethod whose every parameter type is supported qualifies. Among
			// overloads with the same name, the first one returned by getMethods wins, and that
			// order is not fixed.
			Method targetMethod = findAnnotatedWebMethod(service, wsMethod);
			if (targetMethod == null) {
				writeError(resp, out, HttpServletResponse.SC_NOT_FOUND, "@WebMethod not found: " + wsMethod);
				return;
			}

			Object result = null;
			// If reading the parts throws, readMultipartAndBuildArguments returns null. invoke
			// then fails into the catch below unless the method takes no parameters.
			if (isMultipartRequest(req)) {
				Object[] args = readMultipartAndBuildArguments(targetMethod, req);
				result = targetMethod.invoke(service, args);
			} else {
				JSONObject bodyJson = readJsonBody(req);
				Object[] args = buildArguments(targetMethod, req, bodyJson);
				result = targetMethod.invoke(service, args);
			}

			JSONObject resultJson = new JSONObject();
			resultJson.put("status", "ok");
			resultJson.put("service", serviceName);
			resultJson.put("wsmethod", wsMethod);
			// The result is sent as its String.valueOf text, so callers see its toString form,
			// while null stays a JSON null.
			resultJson.put("return", (result == null ? null : String.valueOf(result)));

			System.out.println("### ZzAppServiceServlet resultJson >> " + resultJson.toString() );
			
			resp.setStatus(HttpServletResponse.SC_OK);
			out.write(resultJson.serialize());

		} catch (Throwable t) {
			// Reflective calls wrap the service's exception in InvocationTargetException. Walking
			// to the deepest cause makes the error message show the service's own failure.
			Throwable root = unwrap(t);
			writeError(resp, out, HttpServletResponse.SC_INTERNAL_SERVER_ERROR, root.toString());
			root.printStackTrace();
		}
	}

	// Returns null rather than throwing when the attribute is absent or is not a UserInfo.
	private UserInfo getUserInfo(HttpServletRequest req) throws MXException, RemoteException {
		Object userInfoAttr = req.getAttribute("ZzUserInfo");
		if (!(userInfoAttr instanceof UserInfo))return null;
		return (UserInfo) userInfoAttr;
	}

	// The comparison ignores case. For example, a property value "MXASSET, mxwo" allows "MxWo". A
	// missing property denies every service.
	private boolean isAllowedService(String serviceName) throws RemoteException {
		// 只開放設定 zz.appservice.services 所列的服務（以逗號分隔）
		String allowed = MXServer.getMXServer().getProperty("zz.appservice.services");
		return allowed != null && Arrays.asList(allowed.toUpperCase().split("\\s*,\\s*")).contains(serviceName.toUpperCase());
	}

	private boolean isAllowedMethod(String serviceName, String wsMethod) {
		return true;
	}

	private Method findAnnotatedWebMethod(Object service, String methodName) {
		Method[] methods = service.getClass().getMethods();
		for (Method m : methods) {
			if (!m.getName().equals(methodName))continue;
			if (!Modifier.isPublic(m.getModifiers()))continue;
			if (!m.isAnnotationPresent(WebMethod.class))continue;
			if (!isSupportedSignature(m))continue;
			return m;
		}
		return null;
	}

	// Every parameter must be one of the listed types, where any List subtype counts and UserInfo
	// is matched by class name. A method with no parameters passes.
	private boolean isSupportedSignature(Method m) {
		Class<?>[] types = m.getParameterTypes();
		for (Class<?> c : types) {
			if (c == String.class
					|| c == int.class || c == Integer.class
					|| c == long.class || c == Long.class
					|| c == boolean.class || c == Boolean.class
					|| java.util.List.class.isAssignableFrom(c)
					|| "psdi.security.UserInfo".equals(c.getName())) {
				continue;
			}
			return false;
		}
		return true;
	}

	// Each non-UserInfo parameter is resolved in this order: the next GET query value by position
	// (only when there is no JSON body), then the JSON body field named by @WebParam, then a
	// request header of that name, and finally convert. For example, GET
	// ?service=S&wsmethod=m&a=5&b=true for m(UserInfo, int, boolean) gives [userInfo, 5, true].
	private Object[] buildArguments(Method targetMethod, HttpServletRequest req, JSONObject bodyJson) {
		Class<?>[] types = targetMethod.getParameterTypes();
		Object[] args = new Object[types.length];
		List<String> getParamValues = collectGetParamValues(req);
		int valueIndex = 0; // GET 值依序給 UserInfo 以外的參數

		System.out.println("### buildArguments() " + "method=" + targetMethod.getName() + ", argCount=" + types.length);
		
		for (int i = 0; i < types.length; i++) {
			Class<?> type = types[i];

			System.out.println("### buildArguments 11 > type = " + type.getName() + " (" + type.toString() + ")");
			
			if ("psdi.security.UserInfo".equals(type.getName())) {
				try {
					args[i] = getUserInfo(req);
				} catch (Exception e) {
					args[i] = null;
					System.err.println("### buildArguments() arg[" + i + "] UserInfo inject failed: " + e.getMessage());
				}
				continue;
			}

			String raw = null;

			if (bodyJson == null && valueIndex < getParamValues.size()) {
				raw = getParamValues.get(valueIndex);
			}
			// The position counter advances even when no query value is used, so positions stay
			// tied to the order of non-UserInfo parameters.
			valueIndex++;

			String webParamName = null;
			// JSON values are turned to strings before conversion, so a nested object or array
			// arrives as its JSON text.
			if (raw == null && bodyJson != null) {
				webParamName = getWebParamName(targetMethod, i);
				if (!isBlank(webParamName)) {
					Object v = bodyJson.get(webParamName);
					raw = (v == null ? null : String.valueOf(v));
				}
			}

			// A POST without a JSON body gets no query values, so only headers are consulted for
			// it.
			if (raw == null) {
				if (isBlank(webParamName)) {
					webParamName = getWebParamName(targetMethod, i);
				}
				if (!isBlank(webParamName)) {
					raw = req.getHeader(webParamName);
				}
			}

			// convert yields null for List parameters, so on this path a List argument is always
			// null.
			args[i] = convert(raw, type);
		}

		return args;
	}

	// Names are taken from the raw query string to keep URL order, and values come from
	// getParameter, which returns the first value for a name. So a=1&a=2 gives ["1", "1"]. Non-GET
	// requests get an empty list.
	private java.util.List<String> collectGetParamValues(HttpServletRequest req) {
		java.util.List<String> values = new java.util.ArrayList<String>();
		if (!"GET".equalsIgnoreCase(req.getMethod())) {
			return values;
		}
		if (req.getQueryString() == null) {
			return values;
		}
		for (String pair : req.getQueryString().split("&")) { // 依網址上的順序
			String name = pair.split("=", 2)[0];
			if ("service".equalsIgnoreCase(name) || "wsmethod".equalsIgnoreCase(name) || "apikey".equalsIgnoreCase(name)) {
				continue;
			}
			String value = req.getParameter(name);
			values.add(value);
		}
		return values;
	}

	// Uses the first @WebParam on the parameter. A blank name counts as no name, and other names
	// are trimmed.
	private String getWebParamName(Method targetMethod, int paramIndex) {
		Annotation[][] allAnnotations = targetMethod.getParameterAnnotations();
		if (allAnnotations == null || paramIndex < 0 || paramIndex >= allAnnotations.length) {
			return null;
		}
		Annotation[] annotations = allAnnotations[paramIndex];
		if (annotations == null) {
			return null;
		}
		for (int i = 0; i < annotations.length; i++) {
			Annotation annotation = annotations[i];
			if (!(annotation instanceof WebParam)) {
				continue;
			}
			WebParam p = (WebParam) annotation;
			String name = p.name();
			return isBlank(name) ? null : name.trim();
		}
		return null;
	}

	// Blank input maps to 0, 0L or false. Non-numeric text throws NumberFormatException, which
	// process reports as 500. Boolean.valueOf gives true only for "true" in any case. invoke
	// unboxes the results for primitive parameters.
	private Object convert(String raw, Class<?> type) {
		if (type == String.class) {
			return raw;
		}
		if (type == int.class || type == Integer.class) {
			return (isBlank(raw) ? Integer.valueOf(0) : Integer.valueOf(raw));
		}
		if (type == long.class || type == Long.class) {
			return (isBlank(raw) ? Long.valueOf(0L) : Long.valueOf(raw));
		}
		if (type == boolean.class || type == Boolean.class) {
			return (isBlank(raw) ? Boolean.FALSE : Boolean.valueOf(raw));
		}
		return null;
	}

	// Read only when the content type mentions application/json. Lines are joined without their
	// line breaks. A read or parse failure, an empty body or a non-object top level all give null,
	// and the caller then falls back to headers.
	private JSONObject readJsonBody(HttpServletRequest req) {
		try {
			String contentType = req.getContentType();
			if (contentType == null || !contentType.toLowerCase().contains("application/json")) {
				return null;
			}
			StringBuilder sb = new StringBuilder();
			BufferedReader reader = req.getReader();
			String line;
			while ((line = reader.readLine()) != null) {
				sb.append(line);
			}
			String body = sb.toString().trim();
			if (body.length() == 0) {
				return null;
			}
			Object obj = JSON.parse(body);
			if (obj instanceof JSONObject) {
				return (JSONObject) obj;
			}
			return null;
		} catch (Exception e) {
			return null;
		}
	}

	// Parts named files[] are kept as Part objects. Parts named filenames_base64[] are decoded and
	// added in order, while entries that fail to decode are dropped, so the name list can be
	// shorter than the file list. Every other part is stored as text, and a later part with the
	// same name overwrites an earlier one.
	private Object[] readMultipartAndBuildArguments(Method targetMethod, HttpServletRequest req) {
		try {
			JSONObject dataJson = new JSONObject();
			List<Part> filePartList = new ArrayList<Part>();
			List<String> fileNameList = new ArrayList<String>();
			Collection<Part> parts = req.getParts();
			for (Part part : parts) {
				String name = part.getName();
				if (isBlank(name))continue;
				if ("files[]".equals(name)) {
					filePartList.add(part);
					continue;
				}
				if ("filenames_base64[]".equals(name)) {
					String value = readPartText(part, req.getCharacterEncoding());
					String base64DecodedValue = tryDecodeBase64Text(value, req.getCharacterEncoding());
					if (!isBlank(base64DecodedValue)) fileNameList.add(base64DecodedValue);
					continue;
				}
				String value = readPartText(part, req.getCharacterEncoding());
				dataJson.put(name, value);
			}
			return buildMultipartArguments(targetMethod, req, dataJson, filePartList, fileNameList);
		} catch (Exception e) {
			System.err.println("### readMultipartBody error: " + e.getMessage());
			return null;
		}
	}

	// A List parameter gets the file-name list when its @WebParam name is nameList, fileNameList
	// or filenames_base64[] (ignoring case), and gets the file-part list otherwise. The same list
	// object can go to several parameters.
	private Object[] buildMultipartArguments(Method targetMethod, HttpServletRequest req, JSONObject dataJson, List<Part> partFileList, List<String> fileNameList) {
		Class<?>[] types = targetMethod.getParameterTypes();
		Object[] args = new Object[types.length];

		for (int i = 0; i < types.length; i++) {
			Class<?> type = types[i];

			if ("psdi.security.UserInfo".equals(type.getName())) {
				try {
					args[i] = getUserInfo(req);
				} catch (Exception e) {
					args[i] = null;
					System.err.println("### buildMultipartArguments() UserInfo inject failed: " + e.getMessage());
				}
				continue;
			}

			if (List.class.isAssignableFrom(type)) {
				String webParamName = getWebParamName(targetMethod, i);
				if ("nameList".equalsIgnoreCase(webParamName) || "fileNameList".equalsIgnoreCase(webParamName) || "filenames_base64[]".equalsIgnoreCase(webParamName)) {
					args[i] = fileNameList;
				} else {
					args[i] = partFileList;
				}
				continue;
			}

			// A scalar is looked up first in the form fields, then in a header, then through
			// getParameter, all under its @WebParam name. A parameter with no @WebParam name
			// converts from null.
			String raw = null;
			String webParamName = getWebParamName(targetMethod, i);
			if (!isBlank(webParamName)) {
				Object value = dataJson.get(webParamName);
				raw = (value == null ? null : String.valueOf(value));
				if (raw == null) {
					raw = req.getHeader(webParamName);
				}
				if (raw == null) {
					raw = req.getParameter(webParamName);
				}
			}

			args[i] = convert(raw, type);
		}

		return args;
	}

	// Copies the whole part into memory in 4096-byte chunks.
	private byte[] readPartBytes(Part part) throws IOException {
		InputStream in = part.getInputStream();
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buf = new byte[4096];
		int len;
		while ((len = in.read(buf)) != -1) {
			out.write(buf, 0, len);
		}
		return out.toByteArray();
	}

	// Falls back to UTF-8 when the request has no character encoding.
	private String readPartText(Part part, String encoding) throws IOException {
		String charset = isBlank(encoding) ? "UTF-8" : encoding;
		BufferedReader reader = new BufferedReader( new InputStreamReader(part.getInputStream(), charset));
		StringBuilder sb = new StringBuilder();
		char[] buf = new char[4096];
		int len;
		while ((len = reader.read(buf)) != -1) { // 保留換行
			sb.append(buf, 0, len);
		}
		return sb.toString();
	}

	private String extractSubmittedFileName(Part part) {
		String cd = part.getHeader("content-disposition");

		try {
			System.out.println("content-disposition 222 =" + new String(cd.getBytes("BIG5"),"UTF-8"));
		} catch (UnsupportedEncodingException e) {
			throw new RuntimeException(e);
		}

		if (isBlank(cd)) {
			return null;
		}
		
		// Takes the first filename= token. Surrounding quotes are stripped and any path is cut at
		// the last slash or backslash, so "C:\docs\a.pdf" becomes a.pdf.
		String[] items = cd.split(";");
		for (String item : items) {
			String token = (item == null ? "" : item.trim());
			if (token.startsWith("filename=")) {
				String name = token.substring("filename=".length()).trim();
				// The length check keeps a lone quote character as the name instead of cutting it
				// to an empty string.
				if (name.startsWith("\"") && name.endsWith("\"") && name.length() >= 2) {
					name = name.substring(1, name.length() - 1);
				}
				if (isBlank(name)) {
					return null;
				}
				int idx = Math.max(name.lastIndexOf('/'), name.lastIndexOf('\\'));
				return (idx >= 0 ? name.substring(idx + 1) : name);
			}
		}

		return null;
	}

	// Appends an extension only when the name has none and the content type is known, so "scan"
	// with image/png becomes scan.png.
	private String applyExtensionFromContentType(String fileName, String contentType) {
		if (isBlank(fileName)) {
			return fileName;
		}
		if (hasFileExtension(fileName)) {
			return fileName;
		}
		String ext = extensionFromContentType(contentType);
		return (isBlank(ext) ? fileName : fileName + ext);
	}

	// The dot must be neither first nor last: ".bashrc" and "a." give false, while "a.b" gives
	// true.
	private boolean hasFileExtension(String fileName) {
		if (isBlank(fileName)) {
			return false;
		}
		int dot = fileName.lastIndexOf('.');
		return (dot > 0 && dot < fileName.length() - 1);
	}

	// Uses substring matching, so parameters such as "; charset=..." do not matter, and the first
	// match in this order wins.
	private String extensionFromContentType(String contentType) {
		if (isBlank(contentType)) {
			return null;
		}
		String ct = contentType.toLowerCase();

		if (ct.contains("image/jpeg")) return ".jpg";
		if (ct.contains("image/png")) return ".png";
		if (ct.contains("image/gif")) return ".gif";
		if (ct.contains("image/bmp")) return ".bmp";
		if (ct.contains("image/webp")) return ".webp";
		if (ct.contains("image/tiff")) return ".tif";

		if (ct.contains("application/pdf")) return ".pdf";
		if (ct.contains("text/plain")) return ".txt";
		if (ct.contains("application/json")) return ".json";
		if (ct.contains("text/csv")) return ".csv";
		if (ct.contains("application/xml") || ct.contains("text/xml")) return ".xml";
		if (ct.contains("application/zip")) return ".zip";

		if (ct.contains("application/vnd.ms-excel")) return ".xls";
		if (ct.contains("application/vnd.openxmlformats-officedocument.spreadsheetml.sheet")) return ".xlsx";

		if (ct.contains("application/msword")) return ".doc";
		if (ct.contains("application/vnd.openxmlformats-officedocument.wordprocessingml.document")) return ".docx";

		if (ct.contains("application/vnd.ms-powerpoint")) return ".ppt";
		if (ct.contains("application/vnd.openxmlformats-officedocument.presentationml.presentation")) return ".pptx";

		return null;
	}

	private boolean isMultipartRequest(HttpServletRequest req) {
		String contentType = req.getContentType();
		if (contentType == null) {
			return false;
		}
		return contentType.toLowerCase().contains("multipart/form-data");
	}

	private String jsonString(JSONObject obj, String key) {
		if (obj == null) {
			return null;
		}
		Object v = obj.get(key);
		return (v == null ? null : String.valueOf(v));
	}

	// If building the JSON object throws, a hand-built string is written instead, with the message
	// escaped.
	private void writeError(HttpServletResponse resp, PrintWriter out, int status, String message) {
		try {
			resp.setStatus(status);
			JSONObject err = new JSONObject();
			err.put("status", "error");
			err.put("message", message);
			out.write(err.serialize());
		} catch (Exception e) {
			out.write("{\"status\":\"error\",\"message\":\"" + escape(message) + "\"}");
		}
	}

	// Stops at a cause that points to itself. For example, InvocationTargetException wrapping
	// MXException wrapping SQLException yields the SQLException.
	private Throwable unwrap(Throwable t) {
		Throwable cur = t;
		while (cur.getCause() != null && cur.getCause() != cur) {
			cur = cur.getCause();
		}
		return cur;
	}

	// Returns the first value that is not blank, trimmed, or null if every value is blank.
	private String firstNonBlank(String... values) {
		if (values == null) {
			return null;
		}
		for (String v : values) {
			if (!isBlank(v)) {
				return v.trim();
			}
		}
		return null;
	}

	private boolean isBlank(String s) {
		return (s == null || s.trim().length() == 0);
	}

	// Escapes only backslashes and double quotes; other characters are copied as they are.
	private String escape(String s) {
		if (s == null) {
			return "";
		}
		return s.replace("\\", "\\\\").replace("\"", "\\\"");
	}

	// Masks values that mention apikey or token in any case, or that are longer than 120
	// characters. A 200-character value becomes "[masked,len=200]".
	private String maskLogValue(String value) {
		if (value == null) {
			return "null";
		}
		String lower = value.toLowerCase();
		if (lower.contains("apikey") || lower.contains("token") || value.length() > 120) {
			return "[masked,len=" + value.length() + "]";
		}
		return value;
	}

	private String tryDecodeBase64Text(String value, String requestEncoding) {
		if (isBlank(value)) {
			return null;
		}

		// The length check counts any line breaks too, even though the character check allows
		// them.
		String candidate = value.trim();

	    // 1) 長度必須是 4 的倍數
	    if (candidate.length() % 4 != 0) {
	        return null;
	    }

	    // 2) 必須完全符合 Base64 字元集
	    if (!candidate.matches("^[A-Za-z0-9+/=\\r\\n]+$")) {
	        return null;
	    }
		
		try {
			byte[] decodedBytes = DatatypeConverter.parseBase64Binary(candidate);

			// Empty decoded output is treated as a failure.
			if (decodedBytes == null || decodedBytes.length == 0) {
				return null;
			}

			// The request encoding is tried first and the first charset whose text passes
			// looksReadableText wins. With a UTF-8 request, the later charsets are reached only
			// when UTF-8 output is blank or too control-heavy, and an unsupported name just moves
			// on to the next one.
			String[] charsets = new String[] {
					isBlank(requestEncoding) ? "UTF-8" : requestEncoding,
					"UTF-8",
					"MS950",
					"Big5",
					"GB18030"
			};

			for (int i = 0; i < charsets.length; i++) {
				String cs = charsets[i];
				try {
					String decoded = new String(decodedBytes, cs);
					if (looksReadableText(decoded)) {
						System.out.println("### multipart  part value(base64 charset) = " + cs);
						return decoded;
					}
				} catch (Exception ignore) {
					// ignore and try next charset
				}
			}

			return null;
		} catch (Exception ex) {
			return null;
		}
	}

	// Counts control characters other than CR, LF and TAB and allows at most len/10 of them, using
	// integer division. So a 9-character string allows none and a 25-character string allows two.
	private boolean looksReadableText(String text) {
		if (isBlank(text)) {
			return false;
		}

		int control = 0;
		int len = text.length();
		for (int i = 0; i < len; i++) {
			char c = text.charAt(i);
			if (Character.isISOControl(c) && c != '\r' && c != '\n' && c != '\t') {
				control++;
			}
		}

		return (control <= (len / 10));
	}

	// Builds a one-line description of a part: its name, content type, size and
	// content-disposition header, with "null" for a missing part.
	private String summarizePart(Part part) {
		if (part == null) {
			return "null";
		}

		StringBuilder sb = new StringBuilder();
		sb.append("name=").append(part.getName());
		sb.append(", contentType=").append(part.getContentType());
		sb.append(", size=").append(part.getSize());
		sb.append(", content-disposition=").append(part.getHeader("content-disposition"));
		return sb.toString();
	}

}
