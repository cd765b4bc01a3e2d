/*
 * Builds a PDF of QR-code labels for the LOCATIONS records matched by a where clause kept in the
 * session, and streams it to the browser as a download. doGet queries the records and encodes each
 * LOCATION value as a 130-pixel QR image with ZXing. It then lays the image, location, description
 * and a running number into a three-column iText table. The fonts are built once in the static
 * block and shared by every request. On a query, encoding or document failure, the response is
 * reset and replaced by an HTML page from showErrorPage.
 */
package pridavo.servlet;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.EncodeHintType;
import com.google.zxing.MultiFormatWriter;
import com.google.zxing.WriterException;
import com.google.zxing.client.j2se.MatrixToImageWriter;
import com.google.zxing.common.BitMatrix;
import com.itextpdf.text.Document;
import com.itextpdf.text.DocumentException;
import com.itextpdf.text.Element;
import com.itextpdf.text.Font;
import com.itextpdf.text.Image;
import com.itextpdf.text.PageSize;
import com.itextpdf.text.Paragraph;
import com.itextpdf.text.pdf.BaseFont;
import com.itextpdf.text.pdf.PdfPCell;
import com.itextpdf.text.pdf.PdfPTable;
import com.itextpdf.text.pdf.PdfWriter;

import common.util.StringUtil;

import java.awt.AlphaComposite;
import java.awt.Color;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.UnsupportedEncodingException;
import java.nio.charset.Charset;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.EnumMap;
import java.util.Map;
import java.util.TimeZone;

import org.apache.commons.text.StringEscapeUtils;

import javax.imageio.ImageIO;
import javax.servlet.ServletOutputStream;
import javax.servlet.annotation.WebServlet;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import psdi.mbo.MboRemote;
import psdi.mbo.MboSetRemote;
import psdi.server.MXServer;
import psdi.util.MXException;

@WebServlet(name = "ExportLocQRServlet", urlPatterns = { "/ExportLocQR.do" })
public class ExportLocQRServlet extends HttpServlet {

	private static final long serialVersionUID = -7527075602993402965L;
	// Font
	private static BaseFont bf;
	private static Font locationFont;
	private static Font descFont;
	private static Font numFont;
	static {
		try {
			bf = BaseFont.createFont("C:\\Windows\\Fonts\\msjh.ttc,1", BaseFont.IDENTITY_H, BaseFont.EMBEDDED);
		} catch (DocumentException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		locationFont = new Font(bf, 11, Font.BOLD);
		descFont = new Font(bf, 9, Font.NORMAL);
		numFont = new Font(bf, 8, Font.NORMAL);
	}

	public ExportLocQRServlet() {
		super();
	}

	@Override
	protected void doGet(HttpServletRequest request, HttpServletResponse response) throws IOException {
		// 查詢條件只取 App Bean 放進 session 者，不取請求參數
		String qryQbeStr = (String) request.getSession().getAttribute("searchStr");
		// The stored string goes through these two StringUtil conversions, in this order, before
		// it is used as a where clause.
		qryQbeStr = StringUtil.decode(qryQbeStr);
		qryQbeStr = StringUtil.unicode2String(qryQbeStr);

		// Headers are set before the output stream is taken, because after the first write the
		// response is committed and they can no longer change.
		response.setContentType("application/pdf");
		response.setCharacterEncoding("UTF-8");
		response.setHeader("Content-Disposition", "attachment; filename=" + "LocationQRCodes" + ".pdf"); // 供下載的檔案名稱
		ServletOutputStream os = response.getOutputStream();
		try {
			// 查詢符合條件的 LOCATIONS
			MXServer mxServer = MXServer.getMXServer();
			MboSetRemote mboSet = mxServer.getMboSet("LOCATIONS", mxServer.getSystemUserInfo());
			// An empty or missing clause leaves the set unfiltered, so every location is read,
			// subject to the 900 cap below.
			if (!StringUtil.isEmpty(qryQbeStr)) {
				mboSet.setWhere(qryQbeStr);
			}
			// reset makes the set run its query with the new where clause before count and getMbo
			// are used.
			mboSet.reset();

			// Used both as the QR size in pixels and as the PDF image size in points, so each
			// label image is 130 x 130 points.
			int qrCodeSize = 130;
			com.itextpdf.text.Document document = new com.itextpdf.text.Document(PageSize.A4); // 建立一個A4大小的PDF Document
			document.addTitle("CMMS Locations QRCode PDF"); // PDF Meta data
			document.addSubject("QRCode PDF");
			document.addKeywords("CMMS, LOCATIONS, QRCODE");
			document.addAuthor("IBM Maximo");
			document.addCreator("IBM Maximo");
			// The writer must be attached before open, or the document has nowhere to write.
			PdfWriter.getInstance(document, os); // 設定輸出到OutputStream裡面
			document.open();

			// PdfPTable
			PdfPTable table = new PdfPTable(3);
			table.setWidthPercentage(100);

			// count() is evaluated on every pass, and the loop stops at whichever of count and 900
			// comes first; for example, 1000 matches yield 300 full rows of three.
			for (int i = 0; i < mboSet.count() && i < 900; i++) { // 最多輸出 900 張
				MboRemote mbo = mboSet.getMbo(i);
				String location = mbo.getString("LOCATION");
				String locDesc = mbo.getString("DESCRIPTION"); // 擷取 locations 的說明文字

				// QRCode Image
				Map<EncodeHintType, Object> hints = new EnumMap<EncodeHintType, Object>(EncodeHintType.class);
				hints.put(EncodeHintType.CHARACTER_SET, "UTF-8"); // 確定編碼
				// Margin 0 drops the quiet zone so the code fills the whole 130-pixel square; the
				// space between labels comes only from the table cells.
				hints.put(EncodeHintType.MARGIN, 0);
				BitMatrix matrix = new MultiFormatWriter().encode(new String(location.getBytes("UTF-8"), "UTF-8"), BarcodeFormat.QR_CODE, qrCodeSize, qrCodeSize, hints);
				BufferedImage qrImage = MatrixToImageWriter.toBufferedImage(matrix);
				ByteArrayOutputStream baos = new ByteArrayOutputStream();
				// The matrix is rendered to PNG bytes because Image.getInstance is given encoded
				// image data here.
				ImageIO.write(qrImage, "png", baos);
				Image iTextImage = Image.getInstance(baos.toByteArray());
				iTextImage.scaleAbsolute(qrCodeSize, qrCodeSize);
				iTextImage.setAlignment(Element.ALIGN_CENTER); // 圖片位置@Cell內(靠向中央)
				baos.close();

				PdfPCell imgCell = new PdfPCell();
				imgCell.setBorder(PdfPCell.NO_BORDER);
				imgCell.setHorizontalAlignment(PdfPCell.ALIGN_CENTER);
				// All parts of one label stack vertically in this single cell: image, location,
				// description, number and spacer.
				imgCell.addElement(iTextImage);

				Paragraph locParag = new Paragraph(location, locationFont);
				locParag.setAlignment(Element.ALIGN_CENTER);
				imgCell.addElement(locParag);

				Paragraph descParag = new Paragraph(locDesc, descFont);
				descParag.setAlignment(Element.ALIGN_CENTER);
				imgCell.addElement(descParag);

				// Numbers are 1-based, so the 4th location gets 4 and starts the second row.
				Paragraph numParag = new Paragraph(Integer.toString(i + 1), numFont);
				numParag.setAlignment(Element.ALIGN_RIGHT);
				imgCell.addElement(numParag);

				imgCell.addElement(new Paragraph(" ", numFont)); // 底部預留 Cell 高度

				table.addCell(imgCell);
			}

			// iText does not render a last row that is not full; completeRow pads it with default
			// cells, so 7 locations give two full rows plus one row with a single label.
			table.completeRow();
			document.add(table);

			document.close();
			mboSet.close();
		} catch (MXException e) {
			e.printStackTrace();
			showErrorPage(response, e);
			return;
		} catch (WriterException e) {
			e.printStackTrace();
			showErrorPage(response, e);
			return;
		} catch (DocumentException e) {
			e.printStackTrace();
			showErrorPage(response, e);
			return;
		} finally {
			if (os != null) {
				os.close();
			}
		}
	}

	public void addQRCodeImageWithLocDesc(Document pdf, String location, String locDesc, BufferedImage qrImage, int index) throws DocumentException, IOException {}

	// Draws the QR code first and then the scaled logo over its centre at full opacity, so the
	// logo covers the middle modules; a 130x130 code gets a 52x52 overlay, both deltas are 78, and
	// the overlay lands at (39, 39).
	public BufferedImage getQRCodeWithOverlay(BufferedImage qrcode) throws IOException {
		// Load overlay and scale it.
		BufferedImage scaledOverlay = scaleOverlay(qrcode);
		Integer deltaHeight = qrcode.getHeight() - scaledOverlay.getHeight();
		Integer deltaWidth = qrcode.getWidth() - scaledOverlay.getWidth();

		BufferedImage combined = new BufferedImage(qrcode.getWidth(), qrcode.getHeight(), BufferedImage.TYPE_INT_ARGB);

		Graphics2D g2 = (Graphics2D) combined.getGraphics();
		g2.drawImage(qrcode, 0, 0, null);
		g2.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_OVER, 1.0f));
		// deltaWidth / 2 is integer division, so an odd delta rounds down: a 131-pixel code gives
		// a 52-pixel overlay (131 * 0.4 = 52.4), a delta of 79 and an offset of 39.
		g2.drawImage(scaledOverlay, Math.round(deltaWidth / 2), Math.round(deltaHeight / 2), null);

		return combined;
	}

	// load overlay and scale it
	private BufferedImage scaleOverlay(BufferedImage qrcode) throws IOException {
		// The overlay is sized to 40% of each QR dimension, rounded to the nearest pixel.
		float overlayToQRCodeRatio = 0.4f;
		Integer scaledWidth = Math.round(qrcode.getWidth() * overlayToQRCodeRatio);
		Integer scaledHeight = Math.round(qrcode.getHeight() * overlayToQRCodeRatio);
		BufferedImage imageBuff = new BufferedImage(scaledWidth, scaledHeight, BufferedImage.TYPE_INT_ARGB);
		Graphics g = imageBuff.createGraphics();
		BufferedImage overlay = ImageIO.read(new File("C:\\temp\\cpc1.png")); // 載入 server side 的一個 png 為底圖(logo)
		// Because a background colour is passed to drawImage, transparent areas of the logo are
		// drawn as black.
		g.drawImage(overlay.getScaledInstance(scaledWidth, scaledHeight, java.awt.Image.SCALE_SMOOTH), 0, 0, new Color(0, 0, 0), null);
		g.dispose();
		return imageBuff;
	}

	// Returns the given name plus a hyphen and a minute-precision yyyyMMddHHmm timestamp in GMT+8,
	// so "Report" becomes "Report-" followed by twelve digits.
	public String getOutputFileName(String excelName) {
		DateFormat sdf = new SimpleDateFormat("yyyyMMddHHmm");
		sdf.setTimeZone(TimeZone.getTimeZone("GMT+8")); // 設定時區
		String dlDate = sdf.format(new Date());
		String filename = excelName + "-" + dlDate;
		try {
			// Encodes the name as Big5 and rebuilds a string with one char per byte, so writing it
			// back as ISO-8859-1 reproduces the Big5 bytes; if Big5 is unsupported, the plain name
			// is returned.
			filename = new String(filename.getBytes("BIG5"), Charset.forName("ISO8859-1"));
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		return filename;
	}

	// The response must not be committed yet, because reset clears headers and buffered body; the
	// page then shows only the exception message, HTML-escaped so markup in it is not interpreted.
	private void showErrorPage(HttpServletResponse response, Exception ex) throws IOException {
		response.reset(); // 已取用 OutputStream 時，清掉後才能改用 Writer
		response.setContentType("text/html;charset=UTF-8");
		response.setCharacterEncoding("UTF-8");

		PrintWriter out = response.getWriter();
		out.println("<!DOCTYPE html><html>");
		out.println("<head><meta charset='UTF-8'><title>錯誤頁面</title></head><body>");
		out.println("<div style='font-size:18px;font-weight:bold;'>ErrorClass：" + StringEscapeUtils.escapeHtml4(ex.getMessage()) + "</div>");
		out.println("<div style='font-size:16px;border:1px dotted gray;margin:10px;padding:0 15px;'>");
		out.println("</div></body></html>");
	}

}
