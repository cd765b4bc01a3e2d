/*
 * Stand-in for the host platform's attachment (DOCLINK) service. Holds only the members this project calls.
 */
package psdi.app.doclink;

import java.rmi.RemoteException;

import psdi.security.UserInfo;
import psdi.util.MXException;

public interface DoclinkServiceRemote
{
	String getDefaultFilePath(String doctype, UserInfo userInfo) throws MXException, RemoteException;
}
