/*
 * Stand-in for the host product's string helper. Holds only the members this project calls.
 */
package com.ibm.ism.content.mriu;

public class StringUtil
{
	/** Whether the text is null or empty. */
	public static boolean isEmpty(String value)
	{
		return value == null || value.isEmpty();
	}
}
