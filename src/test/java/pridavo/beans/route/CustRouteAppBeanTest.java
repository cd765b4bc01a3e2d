/*
 * Tests the EXPROUTE action on PLUSGROUTE: it returns the URL of an export page, and fetching that
 * page with the same cookie lists the routes of the current query.
 */
package pridavo.beans.route;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.HttpURLConnection;
import java.net.URL;

import org.junit.jupiter.api.Test;

import pridavo.Ui;
import pridavo.WebApp;

class CustRouteAppBeanTest {

	@Test
	void theExportListsTheRoutesOfTheQuery() throws Exception {
		WebApp.sql("insert into ROUTES (ROUTESID, ROUTE, DESCRIPTION) values (?,?,?)", 7701, "R77", "路線77");
		Ui ui = new Ui("SYSADMIN", "PLUSGROUTE");

		String url = ui.fire("EXPROUTE", null);
		// The URL is the text after "url: " up to the end of that line.
		url = url.substring(url.indexOf("url: ") + 5).split("\n")[0];
		assertTrue(url.equals("http://localhost/maximo/webclient/utility/ExpRouteTmp.jsp"), url);
		HttpURLConnection conn = (HttpURLConnection) new URL(WebApp.url("/webclient/utility/ExpRouteTmp.jsp")).openConnection();
		// Sending the cookie ties the request to the session whose query the page lists.
		conn.setRequestProperty("Cookie", ui.cookie());
		assertTrue(WebApp.read(conn).contains("<td>R77</td><td>路線77</td>"));
	}
}
