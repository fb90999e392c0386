// Stand-in for the framework's former android.app.IActivityWatcher AIDL interface, which SDK 35
// no longer has. Without IActivityManager.registerActivityWatcher, IkarusLockScreen polls instead.
package android.app;

import android.os.IBinder;
import android.os.RemoteException;

public interface IActivityWatcher extends android.os.IInterface {

	void activityResuming(int activityId) throws RemoteException;

	void closingSystemDialogs(String reason) throws RemoteException;

	public static abstract class Stub extends android.os.Binder implements IActivityWatcher {

		public Stub() {
		}

		@Override
		public IBinder asBinder() {
			return this;
		}
	}
}
