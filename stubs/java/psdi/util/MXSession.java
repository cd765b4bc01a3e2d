/*
 * Stand-in for the host platform's MXSession: the signed-in user's connection to the server.
 * Holds only the members this project calls.
 */
package psdi.util;

import java.rmi.RemoteException;
import java.util.Locale;

import psdi.security.UserInfo;
import psdi.server.MXServer;

public class MXSession
{
	private final UserInfo userInfo;

	public MXSession(UserInfo userInfo)
	{
		this.userInfo = userInfo;
	}

	public UserInfo getUserInfo()
	{
		return userInfo;
	}

	public MXServer getMXServerRemote() throws RemoteException
	{
		return MXServer.getMXServer();
	}

	/**
	 * Always Taiwan here, whatever the signed-in user's language; the host's session gives that
	 * user's own locale.
	 */
	public Locale getLocale()
	{
		return Locale.TAIWAN;
	}
}
