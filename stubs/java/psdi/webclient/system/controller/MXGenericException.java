/*
 * Stand-in for the host platform's generic UI exception.
 */
package psdi.webclient.system.controller;

import psdi.util.MXApplicationException;

public class MXGenericException extends MXApplicationException
{
	private static final long serialVersionUID = 1L;

	public MXGenericException(String group, String key)
	{
		super(group, key);
	}
}
