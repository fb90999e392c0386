// Stand-in for the SDK's com.telnolin.android.theftprotection.remotecontrol.IkarusRemoteCommand:
// a command run by RemoteControlReceiver; getSender gives the number the SMS came from.
package com.telnolin.android.theftprotection.remotecontrol;

import android.content.Context;

public abstract class IkarusRemoteCommand {
	private String sender;

	protected abstract void doExecute(Context context);

	public final void execute(Context context, String sender) {
		this.sender = sender;
		doExecute(context);
	}

	protected String getSender(Context context) {
		return sender;
	}
}
