/*
 * Stand-in for the host platform's value formatter: yes/no fields read "Y" and "N" in every language here.
 * Holds only the members this project calls.
 */
package psdi.util;

import java.util.Locale;

public class MXFormat
{
	public static String getDisplayYesValue(Locale locale)
	{
		return "Y";
	}
}
