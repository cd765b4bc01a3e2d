/*
 * Checks through the web app the servlet at /MXImageGen.img, which answers the image bytes of a
 * ZZ_IMGLIB row by uid: as stored, resized, or as a packaged placeholder image, and only for a
 * caller sending an apikey.
 */
package pridavo.servlet.mx;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;

import javax.imageio.ImageIO;

import org.junit.jupiter.api.Test;

import pridavo.WebApp;

class MXImageDownloadServletTest {

	@Test
	void servesTheStoredImageResizedWhenAsked() throws Exception {
		byte[] image = WebApp.png(40, 20);
		WebApp.sql("insert into ZZ_IMGLIB (ZZ_IMGLIBID, MIMETYPE, IMAGEDATA) values (?, ?, ?)", 7301, "image/png", image);

		assertArrayEquals(image, WebApp.get("/MXImageGen.img?uid=7301&apikey=" + WebApp.apikey("SYSADMIN")));
		assertTrue(new String(WebApp.get("/MXImageGen.img?uid=7301"), "UTF-8").contains("not logged in"));
		// A 20 by 100 box for a 40 by 20 image gives 20 by 10: the width bound scales by 0.5 and
		// the height follows, so the aspect ratio is kept, not stretched.
		BufferedImage resized = ImageIO.read(new ByteArrayInputStream(WebApp.get("/MXImageGen.img?uid=7301&width=20&height=100&apikey=" + WebApp.apikey("SYSADMIN"))));
		assertEquals(20, resized.getWidth());
		assertEquals(10, resized.getHeight());
	}

	@Test
	void answersThePlaceholderImagesForAMissingRecordOrImage() throws Exception {
		WebApp.sql("insert into ZZ_IMGLIB (ZZ_IMGLIBID, IMAGENAME) values (?, ?)", 7302, "no image");

		// A row that exists but has no IMAGEDATA answers NoExist.jpg, while uid 7399 has no row at
		// all and answers error.png.
		assertArrayEquals(WebApp.resource("/pridavo/servlet/mx/NoExist.jpg"), WebApp.get("/MXImageGen.img?uid=7302&apikey=" + WebApp.apikey("SYSADMIN")));
		assertArrayEquals(WebApp.resource("/pridavo/servlet/mx/error.png"), WebApp.get("/MXImageGen.img?uid=7399&apikey=" + WebApp.apikey("SYSADMIN")));
	}
}
