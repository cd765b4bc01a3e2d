/*
 * Tests the asset import dialog with workbooks built in memory by POI. Each workbook has an ASSET
 * sheet and a subunit sheet. The workbook is uploaded into the dialog. importdata stages and
 * checks the rows and reports upload counts, and refresh writes them to the asset, spec, subunit,
 * MI and spare part tables. The classification data seeded once in boundary is shared by every
 * test.
 */
package pridavo.beans.asset;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.math.BigDecimal;
import java.util.Arrays;

import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import pridavo.Ui;
import pridavo.WebApp;

class CustAssetImpBeanTest {

	/**
	 * Fixed asset columns, then spec pairs. A spec attribute title such as CAPACITY holds the
	 * unit, and the following "值" column holds the value. In the first test, "KW" under CAPACITY
	 * and "100" under 值 become MEASUREUNITID KW and ALNVALUE 100 for attribute CAPACITY.
	 */
	private static final String[] ASSET = { "ACTIONTYP", "ASSETNUM", "DESCRIPTION", "CLASSSTRUCTUREID", "LOCATION", "SERIALNUM", "F_ASFA", "F_MEMO",
			"STATUS", "VENDOR", "MANUFACTURER", "F_MFGMODEL", "CAPACITY", "值" };
	private static final String[] SUBUNIT = { "ASSETNUM", "CLASSIFICATIONID", "SUBUNIT", "SUBUNITDESC", "MI", "MIDESC", "ITEMNUM", "ITEMDESC", "QUANTITY" };

	/**
	 * Runs once for the class, so each test relies on the same classification CS80 with subunit
	 * SU80 and MI MI80.
	 */
	@BeforeAll
	static void boundary() throws Exception {
		WebApp.sql("insert into CLASSIFICATION (CLASSIFICATIONUID, CLASSIFICATIONID, DESCRIPTION) values (?,?,?)", 80001, "PUMP80", "泵浦");
		WebApp.sql("insert into CLASSSTRUCTURE (CLASSSTRUCTUREUID, CLASSSTRUCTUREID, CLASSIFICATIONID) values (?,?,?)", 80002, "CS80", "PUMP80");
		WebApp.sql("insert into F_BD_SUBUNIT (F_BD_SUBUNITID, CLASSSTRUCTUREID, SUBUNIT) values (?,?,?)", 80003, "CS80", "SU80");
		WebApp.sql("insert into F_BD_MI (F_BD_MIID, CLASSSTRUCTUREID, SUBUNIT, MI) values (?,?,?,?)", 80004, "CS80", "SU80", "MI80");
	}

	/**
	 * Writes a sheet with titles in row 0, a note cell in row 1 and data from row 2. A null title
	 * leaves its title cell empty. A null row leaves its sheet row absent, which appears as a
	 * blank row.
	 */
	private static void sheet(HSSFWorkbook wb, String name, String[] header, String[]... rows) {
		Sheet sheet = wb.createSheet(name);
		for (int c = 0; c < header.length; c++)
			sheet.createRow(0).createCell(c);
		Row title = sheet.getRow(0);
		for (int c = 0; c < header.length; c++)
			if (header[c] != null)
				title.createCell(c).setCellValue(header[c]);
		sheet.createRow(1).createCell(0).setCellValue("說明");
		for (int r = 0; r < rows.length; r++) {
			if (rows[r] == null)
				continue; // a blank row
			// The offset of 2 skips the title and note rows, so rows[0] lands in sheet row 2.
			Row row = sheet.createRow(r + 2);
			for (int c = 0; c < rows[r].length; c++)
				row.createCell(c).setCellValue(rows[r][c]);
		}
	}

	private static Ui upload(String[][] assets, String[][] subunits) throws Exception {
		return upload(ASSET, assets, subunits);
	}

	/**
	 * Writes the workbook as .xls bytes, since HSSFWorkbook is the old binary format, and uploads
	 * it under the name assets.xls.
	 */
	private static Ui upload(String[] header, String[][] assets, String[][] subunits) throws Exception {
		HSSFWorkbook wb = new HSSFWorkbook();
		sheet(wb, "ASSET", header, assets);
		sheet(wb, "子系統-組件", SUBUNIT, subunits);
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		wb.write(bytes);
		Ui ui = new Ui("SYSADMIN", "PLUSGASSET");
		// The import dialog is opened first so that the upload and the later importdata and
		// refresh calls target ASSET_IMPORT.
		ui.event("event", "opendialog", "value", "ASSET_IMPORT_DLG", "targetid", "ASSET_IMPORT");
		ui.upload("assets.xls", bytes.toByteArray());
		return ui;
	}

	@Test
	void importsAssetsWithSpecsSubunitsAndSpareParts() throws Exception {
		// A-82 already exists, so its action U updates it, while A-81 with action A is created.
		WebApp.sql("insert into ASSET (ASSETUID, ASSETNUM, DESCRIPTION, CLASSSTRUCTUREID) values (?,?,?,?)", 80010, "A-82", "舊泵浦", "CS80");
		Ui ui = upload(new String[][] { { "A", "A-81", "新泵浦", "CS80", "L-80", "", "", "", "", "", "", "", "KW", "100" },
				{ "U", "A-82", "泵浦二", "CS80" } },
				new String[][] { { "A-82", "PUMP80", "SU80", "驅動", "MI80", "軸承組", "IT80", "軸承", "2" } });

		// importdata reports the staged counts and refresh reports the import counts. Both expect
		// 2 of 2 rows to succeed.
		assertTrue(ui.fire("importdata", "ASSET_IMPORT").contains("warning: 上傳完成：共 2 筆，成功 2 筆，失敗 0 筆。"));
		assertTrue(ui.fire("refresh", "ASSET_IMPORT").contains("warning: 匯入完成：共 2 筆，成功 2 筆，失敗 0 筆。"));

		assertEquals("新泵浦", WebApp.value("select DESCRIPTION from ASSET where ASSETNUM='A-81'"));
		assertEquals("100", WebApp.value("select ALNVALUE from ASSETSPEC where ASSETNUM='A-81' and ASSETATTRID='CAPACITY'"));
		assertEquals("KW", WebApp.value("select MEASUREUNITID from ASSETSPEC where ASSETNUM='A-81' and ASSETATTRID='CAPACITY'"));
		assertEquals("泵浦二", WebApp.value("select DESCRIPTION from ASSET where ASSETNUM='A-82'"));
		assertEquals("驅動", WebApp.value("select DESCRIPTION from F_ASSET_SUBUNIT where ASSETNUM='A-82' and SUBUNIT='SU80'"));
		assertEquals("軸承組", WebApp.value("select DESCRIPTION from F_ASSET_MI where ASSETNUM='A-82' and MI='MI80'"));
		// compareTo is used because BigDecimal.equals also compares scale, so 2 and 2.00 would not
		// be equal.
		assertEquals(0, new BigDecimal(2).compareTo((BigDecimal) WebApp.value("select QUANTITY from SPAREPART where ASSETNUM='A-82' and ITEMNUM='IT80'")));
	}

	@Test
	void blankRowsAndABlankSpecTitleAreSkipped() throws Exception {
		// Padding to 18 leaves titles 14 and 15 null, a blank spec title between CAPACITY's pair
		// and the POWER/值 pair at 16 and 17.
		String[] header = Arrays.copyOf(ASSET, 18);
		header[16] = "POWER";
		header[17] = "值";
		// The null asset row and the null first subunit row become blank sheet rows.
		Ui ui = upload(header, new String[][] { { "A", "A-83", "泵浦三", "CS80", "L-80", "", "", "", "", "", "", "", "KW", "100", "", "", "HP", "5" }, null,
				{ "A", "A-84", "泵浦四", "CS80", "L-80" } }, new String[][] { null, { "A-84", "PUMP80", "SU80", "傳動", "MI80", "軸承組" } });

		String shown = ui.fire("importdata", "ASSET_IMPORT") + ui.fire("refreshTable", "dummyimportline_table");
		// Only 2 rows are counted: the blank rows are skipped, not failed.
		assertTrue(shown.contains("warning: 上傳完成：共 2 筆，成功 2 筆，失敗 0 筆。"), shown);
		ui.fire("refresh", "ASSET_IMPORT");
		// The POWER pair after the blank title is still read: "HP" is its unit and "5" its value.
		assertEquals("5", WebApp.value("select ALNVALUE from ASSETSPEC where ASSETNUM='A-83' and ASSETATTRID='POWER'"));
		assertEquals("傳動", WebApp.value("select DESCRIPTION from F_ASSET_SUBUNIT where ASSETNUM='A-84' and SUBUNIT='SU80'"));
	}

	@Test
	void marksTheRowsThatFailTheChecks() throws Exception {
		// The first asset row has only three columns. The second has an empty ASSETNUM. The first
		// subunit row asks for a spare part on A-83, which the same upload only adds. The second
		// names a subunit NOSU that the classification does not define.
		Ui ui = upload(new String[][] { { "A", "A-83", "新設備" }, { "A", "", "無編號" } },
				new String[][] { { "A-83", "PUMP80", "SU80", "", "MI80", "", "IT80", "", "1" }, { "A-83", "PUMP80", "NOSU", "", "", "", "", "", "" } });

		String shown = ui.fire("importdata", "ASSET_IMPORT") + ui.fire("refreshTable", "dummyimportline_table");
		assertTrue(shown.contains("成功 0 筆，失敗 2 筆"), shown);
		assertTrue(shown.contains("需先完成新增設備才能設定sparepart資料"), shown);
		// Errors are listed per row as numbered "n.FIELD:text" lines.
		assertTrue(shown.contains("ERROR=1.ASSETNUM:不可為空值\n"), shown);
		// Missing parts of an error message must not be joined as the text "null".
		assertFalse(shown.contains(";null"), shown);
		// refresh refuses to import while staged rows carry errors.
		assertTrue(ui.fire("refresh", "ASSET_IMPORT").contains("message: 上傳的資料有錯誤，請修正後重新上傳。"));
	}
}
