/*
 * Serves a stamp-style signature image. doGet reads the request parameters and picks one of three
 * findPersonData overloads according to which parameters are present. Each overload returns a
 * string array whose slot order generatePNG reads by index. generatePNG draws a 110-pixel square
 * PNG with a rectangular frame for type 0 or a ruled circle for type 1, then lays the plant,
 * department or title, and name text inside it. If any exception reaches doGet's catch, the
 * bundled error.png is copied to the same output stream instead.
 */
package pridavo.servlet;

import common.util.StringUtil;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.Shape;
import java.awt.font.TextAttribute;
import java.awt.geom.AffineTransform;
import java.awt.geom.Ellipse2D;
import java.awt.image.BufferedImage;
import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.sql.ResultSet;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import javax.imageio.ImageIO;
import javax.servlet.ServletOutputStream;
import javax.servlet.annotation.WebServlet;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import psdi.mbo.DBShortcut;
import psdi.security.ConnectionKey;
import psdi.security.UserInfo;
import psdi.server.MXServer;

@WebServlet(name = "SignatureImageServlet", urlPatterns = {
		"/Signature.img" })
public class SignatureImageServlet extends HttpServlet {

	private static final long serialVersionUID = -8714313849946921344L;
	// Shared by every request. doGet parses with a clone of this formatter, because
	// SimpleDateFormat keeps mutable state while parsing and is not safe to use from concurrent
	// threads.
	private static DateFormat dateFormatter = new SimpleDateFormat("yyyyMMdd");
	// Side length in pixels of the square image. Every drawing offset in generatePNG is tuned to
	// this value, so changing it moves text out of place.
	private static int IMAGE_WIDTH = 110;
	// Values of the type parameter. With any other value no frame is drawn and every text row is
	// skipped, which leaves a transparent image.
	private static int TYPE_RECTANGLE = 0;
	private static int TYPE_CIRCLE = 1;

	// The transid and type parameters default to 0 when absent. They are parsed before the try
	// block, so a non-numeric value throws out of doGet and does not produce the error image.
	protected void doGet(HttpServletRequest request, HttpServletResponse response) throws java.io.IOException {
		response.setContentType("image/jpeg");

		String personid = request.getParameter("pid");
		String dept = request.getParameter("dept");
		long transid = (request.getParameter("transid") == null) ? 0
				: Long.parseLong(request.getParameter("transid"));
		int imgType = (request.getParameter("type") == null) ? 0 : Integer.parseInt(request.getParameter("type"));

		Date imgDate = null;
		String dateStr = request.getParameter("date");
		try {
			// The date parameter must match yyyyMMdd. If parsing fails, the stack trace is printed
			// and imgDate stays null, so a circle stamp then draws no date unless the lookup
			// supplies one.
			imgDate = (dateStr == null) ? null : ((DateFormat) dateFormatter.clone()).parse(dateStr);
			System.out.println(imgDate);
		} catch (ParseException e) {
			e.printStackTrace();
		}
		ServletOutputStream out = null;
		try {
			out = response.getOutputStream();
			System.out.println(imgDate);
			String[] signStrArray = null;
			// A nonzero transid takes precedence over pid and dept. Otherwise pid is required, and
			// dept, when given, selects the lookup that takes plant and department from that
			// department id rather than from the person's own record.
			if (transid != 0) {
				signStrArray = findPersonData(transid);
			} else {
				if (personid == null) {
					throw new RuntimeException("Signature.img Parameter ERROR\uff01");
				}

				if (dept != null) {
					signStrArray = findPersonData(personid, dept);
				} else {
					signStrArray = findPersonData(personid);
				}
			}

			generatePNG(out, signStrArray, imgType, imgDate);

		} catch (Exception ex) {
			ex.printStackTrace();
			// The error image is written to the same stream that the finally block closes
			// afterwards.
			showErrorImage(response, out);
		} finally {
			if (out != null) {
				out.close();
			}
		}

	}

	// Looks up a completed workflow assignment transaction by id and joins it to its assignment,
	// person, department and plant. Slot 2 comes from the assignment's assign_04 column, and slot
	// 6 is the transaction date. The id is a long, so it is appended to the SQL without quoting.
	private String[] findPersonData(long transid) throws Exception {
		MXServer mxServer = MXServer.getMXServer();
		UserInfo userInfo = mxServer.getSystemUserInfo();
		ConnectionKey conKey = userInfo.getConnectionKey();

		DBShortcut dbs = new DBShortcut();
		dbs.connect(conKey);

		// Returned unchanged when no row matches. All of its slots are null, so generatePNG skips
		// all drawing and emits a fully transparent image, and it never reads slots 4 to 6.
		String[] array = new String[4];
		try {
			StringBuffer sql = new StringBuffer();
			sql.append(
					"select p1.displayname, a.assign_04 as department, plant.description, plant.desc_abbr as plant, dept.plantid, dept.desc_abbr as dept, a.assign_03 as deptid ");
			sql.append(
					", plant.description as fullPlant, dept.description as fullDept,\tt.transdate as date ");
			sql.append("from wftransaction t ");
			sql.append(
					"left join WFASSIGNMENT a on a.processname=t.processname and a.wfid=t.wfid and a.assignid=t.assignid ");
			sql.append("left join person p1 on p1.personid=t.personid  ");
			sql.append("left join f_dept as dept on dept.deptid=a.assign_03 ");
			sql.append("left join f_plant as plant on plant.plantid=dept.plantid ");
			sql.append("where t.transtype ='WFASSIGNCOMP'  ");
			sql.append("and t.transid=");
			sql.append(transid);

			ResultSet rs = dbs.executeQuery(sql.toString());
			if (rs.next()) {
				// Slot order shared with generatePNG: 0 plant abbreviation, 1 department
				// abbreviation, 2 department or title, 3 display name, 4 full plant name, 5 full
				// department name, 6 date text.
				array = new String[7];
				array[0] = rs.getString("plant");
				array[1] = rs.getString("dept");
				array[2] = rs.getString("department");
				array[3] = rs.getString("displayname");
				array[4] = rs.getString("fullPlant");
				array[5] = rs.getString("fullDept");
				// The date comes back as a string, and generatePNG parses it with yyyy-MM-dd.
				// DateFormat.parse ignores trailing text, so a time part after the date is
				// accepted.
				array[6] = rs.getString("date");
			}
		} finally {
			dbs.close();
		}
		return array;

	}

	// The derived table resolves plant and department from the given department id and is
	// cross-joined with the person row. If the department id matches nothing, no row is returned
	// and the empty default array results. The title slot is selected as NULL, so the title-based
	// choices for line2 cannot match.
	private String[] findPersonData(String personid, String dept) throws Exception {
		MXServer mxServer = MXServer.getMXServer();
		UserInfo userInfo = mxServer.getSystemUserInfo();
		ConnectionKey conKey = userInfo.getConnectionKey();

		DBShortcut dbs = new DBShortcut();
		dbs.connect(conKey);

		String[] array = new String[4];
		try {
			StringBuffer sql = new StringBuffer();
			sql.append("select p.displayname, NULL as department, dd.* ");
			sql.append("from PERSON p , ( ");
			sql.append("\tselect p.desc_abbr as plant, p.plantid, d.desc_abbr as dept, d.deptid ");
			sql.append("\t, p.description as fullPlant, d.description as fullDept ");
			sql.append("\tfrom f_dept d ");
			sql.append("\tleft join f_plant p on p.plantid = d.plantid  ");
			sql.append("\twhere d.deptid = '");
			// quotes are doubled so the value stays inside the SQL literal
			sql.append(dept.replace("'", "''"));
			sql.append("') dd ");
			sql.append("where p.personid = '");
			sql.append(personid.replace("'", "''"));
			sql.append("' ");

			ResultSet rs = dbs.executeQuery(sql.toString());
			if (rs.next()) {
				array = new String[7];
				array[0] = rs.getString("plant");
				array[1] = rs.getString("dept");
				array[2] = rs.getString("department");
				array[3] = rs.getString("displayname");
				array[4] = rs.getString("fullPlant");
				array[5] = rs.getString("fullDept");
				// An empty string rather than null, so the date check in generatePNG passes over
				// it and uses the request's date parameter.
				array[6] = "";
			}
		} finally {
			dbs.close();
		}
		return array;

	}

	// Resolves plant and department through the person's own f_plant and f_dept columns. The left
	// joins keep the person row, with null names, when those ids match no plant or department.
	private String[] findPersonData(String personid) throws Exception {
		MXServer mxServer = MXServer.getMXServer();
		UserInfo userInfo = mxServer.getSystemUserInfo();
		ConnectionKey conKey = userInfo.getConnectionKey();

		DBShortcut dbs = new DBShortcut();
		dbs.connect(conKey);

		String[] array = new String[4];
		try {
			StringBuffer sql = new StringBuffer();
			sql.append(
					"select p.displayname, p.department, plant.desc_abbr as plant, plant.plantid, dept.desc_abbr as dept, dept.deptid ");
			sql.append(", plant.description as fullPlant, dept.description as fullDept ");
			sql.append("from PERSON as p ");
			sql.append("left join f_plant as plant on p.f_plant = plant.plantid ");
			sql.append("left join f_dept as dept on p.f_dept = dept.deptid ");
			sql.append("where p.personid = '");
			// quotes are doubled so the value stays inside the SQL literal
			sql.append(personid.replace("'", "''"));
			sql.append("' ");

			ResultSet rs = dbs.executeQuery(sql.toString());
			if (rs.next()) {
				array = new String[7];
				array[0] = rs.getString("plant");
				array[1] = rs.getString("dept");
				array[2] = rs.getString("department");
				array[3] = rs.getString("displayname");
				array[4] = rs.getString("fullPlant");
				array[5] = rs.getString("fullDept");
				array[6] = "";
			}
		} finally {
			dbs.close();
		}
		return array;

	}

	// Text rows are drawn only at specific string lengths, and a row with any other length is
	// silently left out. The image is written as PNG in every case that returns normally.
	private void generatePNG(OutputStream out, String[] signStrArray, int imgType, Date imgDate) throws IOException, ParseException {
		if (signStrArray == null) {
			throw new IOException();
		}

		// This first image only provides a graphics device configuration. It is then replaced by a
		// compatible TRANSLUCENT image, so pixels that are never painted stay transparent.
		BufferedImage image = new BufferedImage(IMAGE_WIDTH, IMAGE_WIDTH, BufferedImage.TYPE_INT_RGB);
		Graphics2D g2d = image.createGraphics();
		image = g2d.getDeviceConfiguration().createCompatibleImage(IMAGE_WIDTH, IMAGE_WIDTH, BufferedImage.TRANSLUCENT);
		g2d.dispose();

		System.out.println("### Signature.img >> signStrArray : " + Arrays.toString(signStrArray));

		// Drawing happens only when at least one of slots 0 to 3 is set.
		if (signStrArray[0] != null || signStrArray[1] != null || signStrArray[2] != null || signStrArray[3] != null) {
			g2d = image.createGraphics();
			if (imgType == TYPE_RECTANGLE) {
				int boldSize = 3;
				g2d.setColor(new Color(255, 0, 0));
				g2d.setStroke(new BasicStroke(boldSize));
				// A 3-pixel stroke at offset 1 with side 107 reaches 108 plus half the stroke
				// width, which is 109.5, so the frame stays inside the 110-pixel square.
				g2d.drawRect(1, 1, IMAGE_WIDTH - boldSize, IMAGE_WIDTH - boldSize);
			} else if (imgType == TYPE_CIRCLE) {
				int boldSize = 2;
				g2d.setColor(new Color(255, 0, 0));
				g2d.setStroke(new BasicStroke(boldSize));
				// The circle is inset by the stroke width. Its diameter is 110 - 4 = 106, so it
				// spans from 2 to 108.
				Shape theCircle = new Ellipse2D.Double(boldSize, boldSize, IMAGE_WIDTH - boldSize * 2,
						IMAGE_WIDTH - boldSize * 2);

				g2d.draw(theCircle);
				// The two rules sit at y 42 and y 70 (55 - 13 and 55 + 15). The date baseline at y
				// 62 falls between them.
				g2d.drawLine(4, IMAGE_WIDTH / 2 - 13, IMAGE_WIDTH - 3, IMAGE_WIDTH / 2 - 13);
				g2d.drawLine(4, IMAGE_WIDTH / 2 + 15, IMAGE_WIDTH - 3, IMAGE_WIDTH / 2 + 15);

				// A date from the lookup takes precedence over the request's date. A null slot 6
				// also enters this branch, parse then fails, and the request ends with the error
				// image.
				if (! "".equals(signStrArray[6])) {
					Date date = null;
					String pattern = "yyyy-MM-dd";
					date = new SimpleDateFormat(pattern).parse(signStrArray[6]);
					// year shown in the ROC calendar (year - 1911)
					String time = (date.getYear() - 11) + ".  " + (date.getMonth() + 1) + ".  " + date.getDate();
					g2d.setFont(new Font("\u65b0\u7d30\u660e\u9ad4", Font.PLAIN, 18));
					g2d.drawString(time, 18, IMAGE_WIDTH / 2 + 7);
				} else if (null != imgDate) {
					System.out.println(signStrArray[6]);
					System.out.println("1");
					String dateDisplay = (imgDate.getYear() - 11) + ".  " + (imgDate.getMonth() + 1) + ".  "
							+ imgDate.getDate();
					g2d.setFont(new Font("\u65b0\u7d30\u660e\u9ad4", Font.PLAIN, 18));
					g2d.drawString(dateDisplay, 18, IMAGE_WIDTH / 2 + 7);
				}
			}
			// The size-26 font used for all rectangle rows that do not pick a smaller font.
			Font font1 = new Font("\u6a19\u6977\u9ad4", Font.PLAIN, 26);

			if (signStrArray[0] != null) {
				if (imgType == TYPE_RECTANGLE) {
					g2d.setFont(font1);
					// The first rectangle row is drawn only for 4 or 5 characters. Five characters
					// switch to size 23 and step 21 pixels, so the last one starts at x 2 + 84 =
					// 86.
					if (signStrArray[0].length() == 4) {
						g2d.drawString(signStrArray[0], 3, 30);
					} else if (signStrArray[0].length() == 5) {
						Font font2 = new Font("\u6a19\u6977\u9ad4", Font.PLAIN, 23);
						g2d.setFont(font2);
						for (int i = 0; i < signStrArray[0].length(); i++) {
							g2d.drawString(signStrArray[0].substring(i, i + 1), 2 + 21 * i, 30);
						}
					}
				}
			}

			// Chooses the second-row text from the department abbreviation (slot 1) and the title
			// (slot 2). Four fixed titles win outright. Otherwise an empty side yields the other
			// side, certain department values yield the title, certain titles yield the
			// department, and two titles are merged with the department.
			String line2 = null;
			if ("\u4e3b\u4efb\u5de5\u7a0b\u5e2b".equals(signStrArray[2]) || "\u5de5\u5b89\u8655\u9577".equals(signStrArray[2]) || "\u7d93\u7406".equals(signStrArray[2])
					|| "\u5c08\u6848".equals(signStrArray[2])) {
				line2 = signStrArray[2];
			} else {
				if (StringUtil.isEmpty(signStrArray[1])) {
					line2 = signStrArray[2];
				} else if (StringUtil.isEmpty(signStrArray[2])) {
					line2 = signStrArray[1];
				} else if ((signStrArray[1].contains("\u7d44")) || "\u5ee0\u9577\u5ba4".equals(signStrArray[1])
						|| "\u7a3d\u6838".equals(signStrArray[1])) {
					line2 = signStrArray[2];
				} else if (signStrArray[2].contains("\u5de5\u7a0b\u5e2b") || "\u7ba1\u7406\u5e2b".equals(signStrArray[2])
						|| "\u7ba1\u7406\u54e1".equals(signStrArray[2]) || "\u7e3d\u9818\u73ed".equals(signStrArray[2])) {
					line2 = signStrArray[1];
				} else if ("\u8ab2\u9577".equals(signStrArray[2])) {
					// The suffix tested here is the title's first character. When the department
					// already ends with it, only the title's last character is appended. Otherwise
					// the department and the whole title are joined.
					if (signStrArray[1].endsWith("\u8ab2")) {
						line2 = signStrArray[1] + "\u9577";
					} else {
						line2 = signStrArray[1] + signStrArray[2];
					}
				} else if ("\u5de5\u5834\u9577".equals(signStrArray[2])) {
					// The suffix tested here is the title's first two characters. When the
					// department ends with them, only the last character is appended. Otherwise
					// the title is used alone.
					if (signStrArray[1].endsWith("\u5de5\u5834")) {
						line2 = signStrArray[1] + "\u9577";
					} else {
						line2 = signStrArray[2];
					}
				} else {
					line2 = signStrArray[2];
				}
			}

			// line2 is drawn only in the rectangle. Two characters are pushed to both edges at x 6
			// and 79, three characters step 37 pixels, and four are drawn as one string. Five
			// characters use size 23 with a 21-pixel step, and six use size 19 with a 17-pixel
			// step, ending at x 3 + 85 = 88.
			if (line2 != null) {
				if (imgType == TYPE_RECTANGLE) {
					g2d.setFont(font1);
					if (line2.length() == 2) {
						g2d.drawString(line2.substring(0, 1), 6, 63);
						g2d.drawString(line2.substring(1, 2), 79, 63);
					} else if (line2.length() == 3) {
						for (int i = 0; i < line2.length(); i++) {
							g2d.drawString(line2.substring(i, i + 1), 6 + 37 * i, 63);
						}
					} else if (line2.length() == 4) {
						g2d.drawString(line2, 3, 63);
					} else if (line2.length() == 5) {
						Font font2 = new Font("\u6a19\u6977\u9ad4", Font.PLAIN, 23);
						g2d.setFont(font2);
						for (int i = 0; i < line2.length(); i++) {
							g2d.drawString(line2.substring(i, i + 1), 2 + 21 * i, 63);
						}
					} else if (line2.length() == 6) {
						Font font2 = new Font("\u6a19\u6977\u9ad4", Font.PLAIN, 19);
						g2d.setFont(font2);
						for (int i = 0; i < line2.length(); i++) {
							g2d.drawString(line2.substring(i, i + 1), 3 + 17 * i, 63);
						}
					}
				}
			}

			// The circle's upper text takes one of three layouts. The choice depends on the title
			// and on how the full department name ends, and each later branch is checked only when
			// the earlier ones fail.
			if (imgType == TYPE_CIRCLE) {
				if ("\u7d93\u7406".equals(signStrArray[2]) && signStrArray[5].endsWith("\u7d44")) {
					String linePart1 = signStrArray[5] + signStrArray[2];

					// A two-character substring is reduced to one character, which shortens the
					// text by one so that it can fall into the 5 to 7 character layouts.
					linePart1 = linePart1.replace("\u7149\u88fd", "\u7149");

					g2d.setFont(new Font("\u6a19\u6977\u9ad4", Font.PLAIN, 22));

					if (linePart1.length() == 5) {
						Map<TextAttribute, Object> attributes = new HashMap<TextAttribute, Object>();
						// TRACKING is a fraction of the font size, and negative values pull
						// characters closer. For lengths other than 5 to 7, the font is set but no
						// text is drawn.
						attributes.put(TextAttribute.TRACKING, -0.24f);
						Font theFont = new Font("\u6a19\u6977\u9ad4", Font.PLAIN, 22).deriveFont(attributes);
						g2d.setFont(theFont);
						g2d.drawString(linePart1, 11, 36);
					} else if (linePart1.length() == 6) {
						Map<TextAttribute, Object> attributes = new HashMap<TextAttribute, Object>();
						attributes.put(TextAttribute.TRACKING, -0.13f);
						Font theFont = new Font("\u6a19\u6977\u9ad4", Font.PLAIN, 16).deriveFont(attributes);
						g2d.setFont(theFont);
						g2d.drawString(linePart1, 10, 35);
					} else if (linePart1.length() == 7) {
						Map<TextAttribute, Object> attributes = new HashMap<TextAttribute, Object>();
						attributes.put(TextAttribute.TRACKING, -0.13f);
						Font theFont = new Font("\u6a19\u6977\u9ad4", Font.PLAIN, 16).deriveFont(attributes);
						g2d.setFont(theFont);
						g2d.drawString(linePart1, 10, 35);
					}
				} else if ("\u8ab2\u9577".equals(signStrArray[2]) && signStrArray[5].endsWith("\u8ab2")) {
					String linePart1 = signStrArray[4];
					String linePart2 = signStrArray[5] + signStrArray[2];
					Map<TextAttribute, Object> attributes = new HashMap<TextAttribute, Object>();

					if (linePart2.length() == 5) {
						attributes.put(TextAttribute.TRACKING, 0.2f);
					} else if (linePart2.length() == 6) {
						attributes.put(TextAttribute.TRACKING, 0f);
					} else if (linePart2.length() == 7) {
						attributes.put(TextAttribute.TRACKING, -0.13f);
					}

					// three characters laid along the top arc of the circle
					if (linePart1.length() == 3) {
						AffineTransform affineTransform = new AffineTransform();
						// The outer characters are rotated by -23 and +23 degrees, and the
						// unrotated middle character sits highest at y 17, so the three characters
						// together follow the curve.
						affineTransform.rotate(Math.toRadians(-23), 0, 0);
						Font theFont = new Font("\u6a19\u6977\u9ad4", Font.PLAIN, 16).deriveFont(affineTransform);
						g2d.setFont(theFont);
						g2d.drawString(linePart1.substring(0, 1), 27, 25);

						g2d.setFont(new Font("\u6a19\u6977\u9ad4", Font.PLAIN, 16));
						g2d.drawString(linePart1.substring(1, 2), 48, 17);

						affineTransform = new AffineTransform();
						affineTransform.rotate(Math.toRadians(23), 0, 0);
						theFont = new Font("\u6a19\u6977\u9ad4", Font.PLAIN, 16).deriveFont(affineTransform);
						g2d.setFont(theFont);
						g2d.drawString(linePart1.substring(2, 3), 72, 19);
					}

					// For 5, 6 and 7 characters the tracking goes from loosened to unchanged to
					// tightened, and the start x moves left from 13 to 11 to 9. Any other length
					// draws nothing.
					Font theFont = new Font("\u6a19\u6977\u9ad4", Font.PLAIN, 15).deriveFont(attributes);
					g2d.setFont(theFont);
					if (linePart2.length() == 5) {
						g2d.drawString(linePart2, 13, 37);
					} else if (linePart2.length() == 6) {
						g2d.drawString(linePart2, 11, 37);
					} else if (linePart2.length() == 7) {
						g2d.drawString(linePart2, 9, 37);
					}
				} else if ("\u5de5\u5834\u9577".equals(signStrArray[2]) && signStrArray[5].endsWith("\u5de5\u5834")) {
					String linePart1 = signStrArray[4].replace("\u7149\u88fd", "\u7149");
					// One substring of the full department name is replaced by a shorter one, and
					// then a single character is appended.
					String linePart2 = signStrArray[5].replace("\u812b\u786b\u5de5\u5834", "\u5de5\u5834") + "\u9577";
					System.out.println(linePart2.length());
					Map<TextAttribute, Object> attributes = new HashMap<TextAttribute, Object>();

					if (linePart2.length() == 5) {
						attributes.put(TextAttribute.TRACKING, 0.2f);

					} else if (linePart2.length() == 7) {
						attributes.put(TextAttribute.TRACKING, -0.13f);
					} else if (linePart2.length() == 10) {
						// At length 10, the text is rebuilt from the original full department name
						// with a different substring shortened. It is drawn only if that result
						// has 5 or 7 characters.
						linePart2 = signStrArray[5].replace("\u53ca\u647b\u914d\u5de5\u5834", "\u5de5\u5834") + "\u9577";
						attributes.put(TextAttribute.TRACKING, -0.13f);
					}

					// three characters laid along the top arc of the circle
					if (linePart1.length() == 3) {
						AffineTransform affineTransform = new AffineTransform();
						affineTransform.rotate(Math.toRadians(-23), 0, 0);
						Font theFont = new Font("\u6a19\u6977\u9ad4", Font.PLAIN, 16).deriveFont(affineTransform);
						g2d.setFont(theFont);
						g2d.drawString(linePart1.substring(0, 1), 27, 25);

						g2d.setFont(new Font("\u6a19\u6977\u9ad4", Font.PLAIN, 16));
						g2d.drawString(linePart1.substring(1, 2), 48, 17);

						affineTransform = new AffineTransform();
						affineTransform.rotate(Math.toRadians(23), 0, 0);
						theFont = new Font("\u6a19\u6977\u9ad4", Font.PLAIN, 16).deriveFont(affineTransform);
						g2d.setFont(theFont);
						g2d.drawString(linePart1.substring(2, 3), 72, 19);
					}
					System.out.println("111111111111111" + linePart2);
					Font theFont = new Font("\u6a19\u6977\u9ad4", Font.PLAIN, 15).deriveFont(attributes);
					g2d.setFont(theFont);
					if (linePart2.length() == 5) {
						g2d.drawString(linePart2, 13, 37);
					} else if (linePart2.length() == 7) {
						g2d.drawString(linePart2, 9, 37);
					}
				} else {
					// The default upper text is the full plant name, shortened as above. Three
					// characters at size 24 sit at x 20, 44 and 68, and four start at x 12 with a
					// 20-pixel step. A null full plant name throws here and ends in the error
					// image.
					String linePart1 = signStrArray[4].replace("\u7149\u88fd", "\u7149");
					System.out.println("### linePart1 = " + linePart1);
					if (linePart1.length() == 3) {
						g2d.setFont(new Font("\u6a19\u6977\u9ad4", Font.PLAIN, 24));
						for (int i = 0; i < linePart1.length(); i++) {
							g2d.drawString(linePart1.substring(i, i + 1), 20 + 24 * i, 34);
						}
					} else if (linePart1.length() == 4) {
						g2d.setFont(new Font("\u6a19\u6977\u9ad4", Font.PLAIN, 24));
						for (int i = 0; i < linePart1.length(); i++) {
							g2d.drawString(linePart1.substring(i, i + 1), 12 + 20 * i, 34);
						}
					}
				}
			}

			// The name row sits at y 96 in the rectangle and at y 92 below the lower rule in the
			// circle. It is drawn only for 2 or 3 characters, with two characters spread apart and
			// three stepped evenly.
			if (signStrArray[3] != null) {
				if (imgType == TYPE_RECTANGLE) {
					g2d.setFont(font1);
					if (signStrArray[3].length() == 2) {
						g2d.drawString(signStrArray[3].substring(0, 1), 6, 96);
						g2d.drawString(signStrArray[3].substring(1, 2), 79, 96);
					} else if (signStrArray[3].length() == 3) {
						for (int i = 0; i < signStrArray[3].length(); i++) {
							g2d.drawString(signStrArray[3].substring(i, i + 1), 6 + 37 * i, 96);
						}
					}
				} else if (imgType == TYPE_CIRCLE) {
					g2d.setFont(new Font("\u6a19\u6977\u9ad4", Font.PLAIN, 23));
					if (signStrArray[3].length() == 2) {
						g2d.drawString(signStrArray[3].substring(0, 1), 25, 92);
						g2d.drawString(signStrArray[3].substring(1, 2), 65, 92);
					} else if (signStrArray[3].length() == 3) {
						for (int i = 0; i < signStrArray[3].length(); i++) {
							g2d.drawString(signStrArray[3].substring(i, i + 1), 20 + 25 * i, 92);
						}
					}

				}
			}
			g2d.dispose();
		}

		// Reached even when nothing was drawn, which sends a blank transparent PNG.
		ImageIO.write(image, "png", out);
	}

	// Loads error.png from the classpath, relative to this class's package, and copies it to the
	// response one byte at a time until read returns -1.
	private void showErrorImage(HttpServletResponse response, ServletOutputStream out) throws IOException {
		InputStream in = this.getClass().getResourceAsStream("error.png");
		BufferedInputStream bin = new BufferedInputStream(in);

		BufferedOutputStream bout = new BufferedOutputStream(out);

		int ch = 0;
		while ((ch = bin.read()) != -1) {
			out.write(ch);
		}

		in.close();
		bin.close();

		bout.close();
	}
}
