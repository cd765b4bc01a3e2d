/*
 * Stand-in for the host platform's MboRemote: holds only the members this project calls.
 */
package psdi.mbo;

import java.rmi.RemoteException;
import java.util.Date;

import psdi.security.UserInfo;
import psdi.util.MXException;

/**
 * Unlike the platform's MboRemote, which is an RMI remote type, this interface extends nothing,
 * though its methods still declare RemoteException.
 */
public interface MboRemote
{
	String getName() throws RemoteException;

	UserInfo getUserInfo() throws RemoteException;

	String getUserName() throws MXException, RemoteException;

	void setModified(boolean changed) throws RemoteException;

	boolean isModified() throws RemoteException;

	MboSetRemote getThisMboSet() throws RemoteException;

	MboRemote getOwner() throws RemoteException;

	long getUniqueIDValue() throws MXException, RemoteException;

	boolean toBeAdded() throws RemoteException;

	boolean isNew() throws RemoteException;

	boolean toBeDeleted() throws RemoteException;

	boolean isNull(String attr) throws MXException, RemoteException;

	String getString(String attr) throws MXException, RemoteException;

	int getInt(String attr) throws MXException, RemoteException;

	long getLong(String attr) throws MXException, RemoteException;

	float getFloat(String attr) throws MXException, RemoteException;

	double getDouble(String attr) throws MXException, RemoteException;

	boolean getBoolean(String attr) throws MXException, RemoteException;

	Date getDate(String attr) throws MXException, RemoteException;

	byte[] getBytes(String attr) throws MXException, RemoteException;

	MboValueData[] getMboValueData(String[] attrs) throws MXException, RemoteException;

	MboValueData getMboValueData(String attr) throws MXException, RemoteException;

	void setValue(String attr, String value) throws MXException, RemoteException;

	void setValue(String attr, String value, long flags) throws MXException, RemoteException;

	void setValue(String attr, boolean value) throws MXException, RemoteException;

	void setValue(String attr, boolean value, long flags) throws MXException, RemoteException;

	void setValue(String attr, int value) throws MXException, RemoteException;

	void setValue(String attr, int value, long flags) throws MXException, RemoteException;

	void setValue(String attr, long value) throws MXException, RemoteException;

	void setValue(String attr, long value, long flags) throws MXException, RemoteException;

	void setValue(String attr, double value) throws MXException, RemoteException;

	void setValue(String attr, double value, long flags) throws MXException, RemoteException;

	void setValue(String attr, Date value) throws MXException, RemoteException;

	void setValue(String attr, Date value, long flags) throws MXException, RemoteException;

	void setValue(String attr, byte[] value) throws MXException, RemoteException;

	void setValue(String attr, byte[] value, long flags) throws MXException, RemoteException;

	void setValueNull(String attr) throws MXException, RemoteException;

	void setFieldFlag(String attr, long flag, boolean state) throws RemoteException;

	MboSetRemote getMboSet(String relationship) throws MXException, RemoteException;

	MboSetRemote getMboSet(String name, String objectName, String where) throws MXException, RemoteException;

	MboRemote duplicate() throws MXException, RemoteException;

	void delete() throws MXException, RemoteException;
}
