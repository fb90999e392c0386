/*
 * Builds the raw PDU bytes by hand in the order the comments give. It then hands them to every
 * receiver of SMS_RECEIVED and runs the main looper, so the receivers finish before receive
 * returns.
 */
package com.cymeren.android;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;

import org.robolectric.RuntimeEnvironment;

/**
 * Test helper: delivers an SMS as the phone does, an ordered SMS_RECEIVED broadcast carrying one
 * SMS-DELIVER PDU (UCS-2 text; a number starting with "+" is sent as international).
 */
public final class Sms {

	public static void receive(String number, String text) {
		boolean international = number.startsWith("+");
		String digits = international ? number.substring(1) : number;
		ByteArrayOutputStream pdu = new ByteArrayOutputStream();
		pdu.write(0); // no service centre address
		pdu.write(4); // SMS-DELIVER
		// The address length counts digits, not bytes.
		pdu.write(digits.length());
		pdu.write(international ? 0x91 : 0x81);
		for (int i = 0; i < digits.length(); i += 2) {
			// Two digits per byte, the first in the low nibble; an odd count pads the last high
			// nibble with 0xF, so "5551234" becomes 0x55 0x15 0x32 0xF4.
			int high = i + 1 < digits.length() ? digits.charAt(i + 1) - '0' : 0xF;
			pdu.write(high << 4 | (digits.charAt(i) - '0'));
		}
		pdu.write(0); // protocol identifier
		pdu.write(8); // UCS-2
		pdu.write(new byte[] { 0x21, 0x10, 0x10, 0, 0, 0, 0 }, 0, 7); // time stamp
		byte[] body = text.getBytes(StandardCharsets.UTF_16BE);
		// For UCS-2 the length is in bytes: "hi" gives 4.
		pdu.write(body.length);
		pdu.write(body, 0, body.length);
		// Ordered, so a receiver can abort it and hide the message from lower-priority receivers;
		// the format extra says how the PDU is parsed.
		RuntimeEnvironment.getApplication().sendOrderedBroadcast(
				new Intent("android.provider.Telephony.SMS_RECEIVED").putExtra("format", "3gpp")
						.putExtra("pdus", new Object[] { pdu.toByteArray() }), null);
		shadowOf(Looper.getMainLooper()).idle();
	}
}
