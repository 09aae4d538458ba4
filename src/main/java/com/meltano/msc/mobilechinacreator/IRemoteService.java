package com.meltano.msc.mobilechinacreator;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;

import java.util.Map;

/**
 * MessageService's binder interface: the login info it connects to MQTT with, and the state of
 * the connection. Written by hand, as the build compiles no AIDL; the binder is used in-process.
 */
public interface IRemoteService extends IInterface {

	void registerCallback(ITaskCallback cb) throws RemoteException;

	void unregisterCallback(ITaskCallback cb) throws RemoteException;

	void setUserInfo(Map map) throws RemoteException;

	boolean isMqttAlive() throws RemoteException;

	void connectMqttRightNow() throws RemoteException;

	abstract class Stub extends Binder implements IRemoteService {

		@Override
		public IBinder asBinder() {
			return this;
		}
	}
}
