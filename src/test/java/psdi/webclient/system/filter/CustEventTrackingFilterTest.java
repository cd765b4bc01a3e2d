/*
 * Captures System.out while UI actions run and checks the tab-separated rows the event-tracking
 * filter logs: login and start, an app load, a save with its target and value, a repeated login,
 * and nothing when the disable property is set.
 */
package psdi.webclient.system.filter;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

import pridavo.Ui;
import pridavo.WebApp;

class CustEventTrackingFilterTest {

	/** The event-tracking rows logged while the action runs. */
	private static List<String> logged(Action action) throws Exception {
		// System.out is swapped for a buffer and restored in finally, so a failing action cannot
		// leave later output captured.
		PrintStream out = System.out;
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		System.setOut(new PrintStream(bytes, true, "UTF-8"));
		try {
			action.run();
		} finally {
			System.setOut(out);
		}
		List<String> rows = new ArrayList<>();
		// Only lines with the eventtracking prefix count, less those carrying a Duration field,
		// and the prefix is cut off, leaving the tab fields the tests index.
		for (String line : bytes.toString("UTF-8").split("\n"))
			if (line.startsWith("INFO [maximo.webclient.eventtracking] ") && !line.contains("\tDuration\t"))
				rows.add(line.substring(line.indexOf("] ") + 2));
		return rows;
	}

	interface Action {
		void run() throws Exception;
	}

	@Test
	void logsTheLoginTheEventsAndANewSession() throws Exception {
		WebApp.sql("insert into PM (PMID, PMNUM) values (?,?)", 8601, "PM86");
		// A one-slot array lets the lambda hand back the new Ui.
		Ui[] ui = new Ui[1];

		List<String> rows = logged(() -> ui[0] = new Ui("SYSADMIN", null));
		assertEquals(2, rows.size());
		// split with -1 keeps trailing empty fields, so the column indices stay fixed.
		assertEquals("login", rows.get(0).split("\t", -1)[9]);
		assertEquals("startcntr", rows.get(1).split("\t", -1)[7]);
		rows = logged(() -> ui[0].event("event", "loadapp", "value", "PLUSGPM"));
		assertEquals("loadapp", rows.get(0).split("\t", -1)[9]);

		rows = logged(() -> ui[0].event("event", "SAVE", "targetid", "pm_description", "value", "v1"));
		assertEquals(1, rows.size());
		String[] row = rows.get(0).split("\t", -1);
		assertEquals("sysadmin", row[3]);
		assertEquals("plusgpm", row[7]);
		assertEquals("SAVE", row[9]);
		assertEquals("pm_description", row[10]);
		assertEquals("v1", row[12]);

		// A second login in the same Ui logs a new UI session row with 2 in field 12.
		rows = logged(() -> ui[0].event("event", "login", "userid", "SYSADMIN", "value", "PLUSGPM"));
		assertEquals("new UI session", rows.get(0).split("\t", -1)[9]);
		assertEquals("2", rows.get(0).split("\t", -1)[12]);
	}

	@Test
	void logsNothingWhenDisabled() throws Exception {
		// The property is cleared in finally so that other tests still log.
		System.setProperty("mxe.webclient.eventtrackfilter.disable", "1");
		try {
			assertTrue(logged(() -> new Ui("SYSADMIN", "PLUSGPM").fire("SAVE", null)).isEmpty());
		} finally {
			System.clearProperty("mxe.webclient.eventtrackfilter.disable");
		}
	}
}
