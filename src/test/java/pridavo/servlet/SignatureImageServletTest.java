/*
 * Checks the signature image servlet. It should draw a red stamp for a person, for a person with a
 * department, or for a workflow transaction. Without either a person or a transaction it returns
 * the bundled error image. The helper decodes the PNG, checks that it is 110 pixels wide, and
 * samples two pixels to decide whether a stamp was drawn.
 */
package pridavo.servlet;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.sql.Timestamp;

import javax.imageio.ImageIO;

import org.junit.jupiter.api.Test;

import pridavo.WebApp;

class SignatureImageServletTest {

	private static boolean stamped(String query) throws Exception {
		BufferedImage image = ImageIO.read(new ByteArrayInputStream(WebApp.get("/Signature.img?" + query)));
		assertEquals(110, image.getWidth());
		// Alpha is masked off, and the image counts as stamped if either sample is pure red. One
		// sample is near the left edge at mid-height, the other near the top edge at mid-width.
		return (image.getRGB(2, 55) & 0xffffff) == 0xff0000 || (image.getRGB(55, 3) & 0xffffff) == 0xff0000;
	}

	@Test
	void drawsTheStampOfThePersonTheDepartmentOrTheTransaction() throws Exception {
		WebApp.sql("insert into F_PLANT (F_PLANTID, PLANTID, DESC_ABBR, DESCRIPTION) values (?,?,?,?)", 7701, "P1", "PL01", "Plant One");
		WebApp.sql("insert into F_DEPT (F_DEPTID, DEPTID, PLANTID, DESC_ABBR, DESCRIPTION) values (?,?,?,?,?)", 7702, "D77", "P1", "DEPT", "Dept 77");
		WebApp.sql("insert into PERSON (PERSONUID, PERSONID, DISPLAYNAME, DEPARTMENT, F_PLANT, F_DEPT) values (?,?,?,?,?,?)", 7703, "CHEN", "CHEN", "T", "P1", "D77");
		// The assignment and transaction share WOFLOW, WFID 77 and ASSIGNID 3. This lets
		// transaction 7705 lead back to department D77.
		WebApp.sql("insert into WFASSIGNMENT (WFASSIGNMENTID, PROCESSNAME, WFID, ASSIGNID, ASSIGN_03, ASSIGN_04) values (?,?,?,?,?,?)", 7704, "WOFLOW", 77, 3, "D77", "T");
		WebApp.sql("insert into WFTRANSACTION (TRANSID, TRANSTYPE, PROCESSNAME, WFID, ASSIGNID, PERSONID, TRANSDATE) values (?,?,?,?,?,?,?)",
				7705, "WFASSIGNCOMP", "WOFLOW", 77, 3, "CHEN", Timestamp.valueOf("2026-03-04 10:00:00"));

		assertTrue(stamped("pid=CHEN"));
		assertTrue(stamped("pid=CHEN&dept=D77&type=1"));
		assertTrue(stamped("transid=7705&type=1"));
		// Transaction 7799 has no row. The answer is still an image 110 pixels wide, but neither
		// sampled pixel is red.
		assertFalse(stamped("transid=7799"));
	}

	@Test
	void answersTheErrorImageWithoutPersonOrTransaction() throws Exception {
		// With type=1 but no pid or transid, the answer must be byte for byte the error.png
		// resource.
		assertArrayEquals(WebApp.resource("/pridavo/servlet/error.png"), WebApp.get("/Signature.img?type=1"));
	}
}
