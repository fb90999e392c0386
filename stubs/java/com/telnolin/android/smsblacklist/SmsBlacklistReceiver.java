// Stand-in for the SDK's com.telnolin.android.smsblacklist.SmsBlacklistReceiver: while the
// blacklist is enabled, an SMS from a listed number is aborted before the app's other receivers.
package com.telnolin.android.smsblacklist;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.telephony.PhoneNumberUtils;
import android.telephony.SmsMessage;

import com.telnolin.android.internal.utils.Log;

public class SmsBlacklistReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		final Bundle bundle = intent.getExtras();
		if (!IkarusSmsBlacklist.isEnabled() || bundle == null || bundle.get("pdus") == null) {
			return;
		}

		for (final Object pdu : (Object[]) bundle.get("pdus")) {
			final SmsMessage message = SmsMessage.createFromPdu((byte[]) pdu,
					bundle.getString("format"));
			final String sender = message == null ? null : message.getOriginatingAddress();
			if (sender == null) {
				continue;
			}
			for (final String number : IkarusSmsBlacklist.getNumbers()) {
				if (PhoneNumberUtils.compare(sender, number)) {
					Log.i("SMS from blacklisted number " + sender + " rejected");
					abortBroadcast();
					return;
				}
			}
		}
	}
}
