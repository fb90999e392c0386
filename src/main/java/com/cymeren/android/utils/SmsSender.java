/*
 * Static helper that sends a reply text to a number through the default SmsManager, as one message
 * or split into parts, with no sent or delivery reports.
 */
package com.cymeren.android.utils;

import android.telephony.SmsManager;
import android.telephony.SmsMessage;

/**
 * Sends the replies of the remote commands.
 */
public final class SmsSender {

	private SmsSender() {
	}

	/**
	 * With multipart set, a text longer than one SMS goes out in parts; otherwise as one message.
	 * Nothing is sent without a number.
	 */
	public static void sendSms(String number, String text, boolean multipart) {
		if (number == null) {
			return;
		}
		SmsManager smsManager = SmsManager.getDefault();
		// One SMS holds 160 characters of the GSM alphabet.
		if (multipart && text.length() > SmsMessage.MAX_USER_DATA_SEPTETS) {
			// divideMessage splits the text at the platform's size limit, and the two null lists
			// mean no per-part callbacks.
			smsManager.sendMultipartTextMessage(number, null, smsManager.divideMessage(text), null, null);
		} else {
			smsManager.sendTextMessage(number, null, text, null, null);
		}
	}
}
