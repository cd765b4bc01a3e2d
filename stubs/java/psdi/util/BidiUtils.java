/*
 * Stand-in for the host platform's bidirectional-text helper. This stand-in shows no right-to-left text: bidi
 * support is off and text passes unchanged. Holds only the members this project calls.
 */
package psdi.util;

public class BidiUtils
{
	public static boolean isBidiEnabled()
	{
		return false;
	}

	public static String processComplexexpression(String value, String textDirection, String expressionType, MXSession session)
	{
		return value;
	}

	public static String getMboTextDirection(String objectName, String attr, boolean display)
	{
		return "";
	}

	public static String getMboComplexExpressionType(String objectName, String attr)
	{
		return "";
	}
}
