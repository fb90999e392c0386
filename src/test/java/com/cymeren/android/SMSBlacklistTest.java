/*
 * Exercises the SMS blacklist end to end. Blocking is checked by delivering a real SMS broadcast
 * and seeing whether a low-priority receiver still gets it. The edit and setup screens are driven
 * by clicks while the blacklist's stored numbers and enabled flag are asserted.
 */
package com.cymeren.android;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;

import com.cymeren.android.setup.SetupSMSBlacklist;
import com.telnolin.android.smsblacklist.IkarusSmsBlacklist;

import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class SMSBlacklistTest {
	/**
	 * Counts broadcasts seen by the probe receivers across calls; passes compares it before and
	 * after one message.
	 */
	private int passed;

	/** Sends an SMS-DELIVER from the 10-digit number and tells whether a later receiver got it. */
	private boolean passes(String number) {
		Context app = RuntimeEnvironment.getApplication();
		IntentFilter filter = new IntentFilter("android.provider.Telephony.SMS_RECEIVED");
		// Below the default priority 0, so in the ordered broadcast this receiver comes after
		// receivers of default or higher priority and gets nothing if one of them aborts delivery.
		filter.setPriority(-1);
		BroadcastReceiver later = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				passed++;
			}
		};
		app.registerReceiver(later, filter);
		int before = passed;
		Sms.receive(number, "hi");
		// Unregistering right after delivery keeps probes from piling up across calls; Sms.receive
		// has already run the main looper, so the count is final here.
		app.unregisterReceiver(later);
		return passed > before;
	}

	@Test
	public void rejectBoxStopsListedSendersOnly() {
		IkarusSmsBlacklist.addNumber("0664123456");
		SMSBlacklist screen = Robolectric.buildActivity(SMSBlacklist.class).setup().get();
		screen.findViewById(R.id.reject_messages).performClick();
		assertFalse(passes("0664123456"));
		assertTrue(passes("0699876543"));
		screen.findViewById(R.id.reject_messages).performClick();
		assertTrue(passes("0664123456"));
		assertTrue(passes("0699876543"));
	}

	@Test
	public void editScreenAddsAndRemovesNumbers() {
		SMSBlacklistEdit edit = Robolectric.buildActivity(SMSBlacklistEdit.class).setup().get();
		// Clicking add while the number field is empty shows a dialog and stores nothing.
		edit.findViewById(R.id.add_number).performClick();
		assertNotNull(ShadowAlertDialog.getLatestAlertDialog());
		assertTrue(IkarusSmsBlacklist.getNumbers().isEmpty());
		((EditText) edit.findViewById(R.id.blacklist_number)).setText("0664123456");
		edit.findViewById(R.id.add_number).performClick();
		assertEquals(Arrays.asList("0664123456"), IkarusSmsBlacklist.getNumbers());
		ViewGroup rows = (ViewGroup) edit.findViewById(R.id.blacklist_numbers);
		((ViewGroup) rows.getChildAt(0)).getChildAt(1).performClick();
		assertTrue(IkarusSmsBlacklist.getNumbers().isEmpty());
		assertEquals(0, rows.getChildCount());
	}

	@Test
	public void setupAsksForPasswordFirst() {
		SetupSMSBlacklist setup = Robolectric.buildActivity(SetupSMSBlacklist.class).setup().get();
		((CheckBox) setup.findViewById(R.id.enable_blacklist)).setChecked(true);
		// With the box checked, Next goes to CreatePassword first and leaves the blacklist off.
		setup.findViewById(R.id.btn_next).performClick();
		assertEquals(CreatePassword.class.getName(),
				shadowOf(setup).getNextStartedActivity().getComponent().getClassName());
		assertFalse(IkarusSmsBlacklist.isEnabled());
	}
}
