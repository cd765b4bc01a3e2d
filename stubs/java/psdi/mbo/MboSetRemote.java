/*
 * Stand-in for the host platform's MboSetRemote: holds only the members this project calls.
 */
package psdi.mbo;

import java.rmi.RemoteException;

import psdi.security.UserInfo;
import psdi.util.MXException;

public interface MboSetRemote
{
	String getName() throws RemoteException;

	UserInfo getUserInfo() throws RemoteException;

	MboRemote getOwner() throws RemoteException;

	void setWhere(String where) throws RemoteException;

	void setAppWhere(String appWhere) throws MXException, RemoteException;

	String getAppWhere() throws MXException, RemoteException;

	String getUserName() throws MXException, RemoteException;

	String getRelationName() throws RemoteException;

	void setApp(String app) throws RemoteException;

	String getApp() throws RemoteException;

	MboRemote getMboForUniqueId(long uid) throws MXException, RemoteException;

	void setOrderBy(String orderBy) throws MXException, RemoteException;

	void reset() throws MXException, RemoteException;

	void clear() throws MXException, RemoteException;

	int getSize() throws MXException, RemoteException;

	void validate() throws MXException, RemoteException;

	int count() throws MXException, RemoteException;

	boolean isEmpty() throws MXException, RemoteException;

	MboRemote getMbo() throws RemoteException;

	String getString(String attr) throws MXException, RemoteException;

	MboRemote getMbo(int index) throws MXException, RemoteException;

	MboRemote moveFirst() throws MXException, RemoteException;

	MboRemote moveNext() throws MXException, RemoteException;

	MboRemote moveLast() throws MXException, RemoteException;

	MboRemote moveTo(int index) throws MXException, RemoteException;

	MboRemote add() throws MXException, RemoteException;

	MboRemote addAtEnd() throws MXException, RemoteException;

	java.util.Vector<MboRemote> getSelection() throws MXException, RemoteException;

	boolean hasWarnings() throws RemoteException;

	boolean toBeSaved() throws RemoteException;

	void deleteAndRemove(MboRemote mbo) throws MXException, RemoteException;

	void deleteAndRemove(MboRemote mbo, long accessModifier) throws MXException, RemoteException;

	void checkMethodAccess(String method) throws MXException, RemoteException;

	void deleteAll() throws MXException, RemoteException;

	void save() throws MXException, RemoteException;

	void close() throws MXException, RemoteException;
}
