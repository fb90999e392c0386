// Stand-in for the SDK's com.telnolin.android.theftprotection.remotecontrol.RemoteControlReceiver:
// an incoming SMS "<registered command name> <saved password>" runs that command for its sender.
package com.telnolin.android.theftprotection.remotecontrol;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.telephony.SmsMessage;

import com.telnolin.android.theftprotection.IkarusPassword;

public class RemoteControlReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		Bundle extras = intent.getExtras();
		Object[] pdus = extras == null ? null : (Object[]) extras.get("pdus");
		if (pdus == null) {
			return;
		}
		StringBuilder body = new StringBuilder();
		String sender = null;
		for (Object pdu : pdus) {
			SmsMessage message = SmsMessage.createFromPdu((byte[]) pdu, intent.getStringExtra("format"));
			if (message == null || message.getMessageBody() == null) {
				return;
			}
			sender = message.getOriginatingAddress();
			body.append(message.getMessageBody());
		}
		String text = body.toString().trim();
		int space = text.indexOf(' ');
		if (space < 0) {
			return;
		}
		IkarusRemoteCommand command = IkarusRemoteControl.getCommand(text.substring(0, space));
		if (command != null && IkarusPassword.equalsSavedPassword(context, text.substring(space + 1))) {
			command.execute(context, sender);
		}
	}
}
