/*
 * Stand-in for the host platform's REST API session, kept in the HTTP session as "oslcsession" by the host's
 * API. Holds only the members this project calls.
 */
package com.ibm.tivoli.maximo.oslc.provider;

import psdi.security.UserInfo;
import psdi.util.MXSession;

public class OslcSession
{
	private final MXSession mxSession;

	public OslcSession(MXSession mxSession)
	{
		this.mxSession = mxSession;
	}

	public UserInfo getApiUserInfo()
	{
		return mxSession.getUserInfo();
	}

	public MXSession getMXSession()
	{
		return mxSession;
	}
}
