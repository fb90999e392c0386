// Stand-in for the SDK's com.telnolin.android.theftprotection.remotecontrol.IkarusRemoteCommandWipe:
// replies and wipes the phone when the app is an active device administrator, else replies its fail text.
package com.telnolin.android.theftprotection.remotecontrol;

import android.app.admin.DevicePolicyManager;
import android.content.Context;
import android.telephony.SmsManager;

import com.telnolin.android.theftprotection.IkarusDeviceAdminstratorControl;

public class IkarusRemoteCommandWipe extends IkarusRemoteCommand {
	private final String okReply;
	private final String failReply;

	public IkarusRemoteCommandWipe(String okReply, String failReply) {
		this.okReply = okReply;
		this.failReply = failReply;
	}

	@Override
	protected void doExecute(Context context) {
		boolean admin = IkarusDeviceAdminstratorControl.isAppDeviceAdministrator(context);
		SmsManager.getDefault().sendTextMessage(getSender(context), null, admin ? okReply : failReply, null, null);
		if (admin) {
			((DevicePolicyManager) context.getSystemService(Context.DEVICE_POLICY_SERVICE)).wipeData(0);
		}
	}
}
