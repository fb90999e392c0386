/*
 * Collects eleven form values, URL-encodes them into the request template and sends the request on
 * a background thread. The answer returns to the UI thread. Acceptance records a full licence and
 * opens the success screen in a fresh task; a refusal or a network failure shows a dialog and
 * leaves the form open.
 */
package com.cymeren.android.setup;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;

import com.cymeren.android.R;
import com.cymeren.android.utils.Constants;
import com.cymeren.android.utils.Prefs;
import com.cymeren.android.utils.Utils;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Calendar;

/**
 * Asks the licence server for a full license with the values of Constants.LICENSE_REQUEST.
 * The server named there is replaced by the system property "licence.server.url". Only
 * HTTP 200 with the body "OK" accepts; any other answer refuses.
 */
public class UpgradeCode extends Activity {

	/**
	 * In the order of the eleven %s of Constants.LICENSE_REQUEST.
	 */
	private static final int[] FIELDS = { R.id.code_u, R.id.code_p,
			R.id.code_dd, R.id.code_cf, R.id.code_cl, R.id.code_cc,
			R.id.code_cp, R.id.code_ce, R.id.code_cn, R.id.code_cr,
			R.id.code_co };

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.upgrade_code);
		findViewById(R.id.btn_send).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				send();
			}
		});
	}

	private void send() {
		// One encoded value per field, with indexes matching FIELDS and therefore the template's
		// slots.
		String[] values = new String[FIELDS.length];
		try {
			for (int i = 0; i < FIELDS.length; i++) {
				String value = ((EditText) findViewById(FIELDS[i])).getText()
						.toString().trim();
				// The first empty field stops the whole send with a dialog, and nothing is
				// requested.
				if (value.length() == 0) {
					Utils.showNeutralDialog(this, getString(R.string.code_empty));
					return;
				}
				// Encoded so that spaces or ampersands cannot break the query: "a b&c" becomes
				// "a+b%26c".
				values[i] = URLEncoder.encode(value, "UTF-8");
			}
		} catch (IOException e) {
			// UTF-8 is guaranteed on every Java platform, so the encoding exception cannot occur
			// here in practice.
			return;
		}
		// The cast to Object[] spreads the array across the %s slots instead of passing it as a
		// single argument.
		final String request = String.format(Constants.LICENSE_REQUEST, (Object[]) values);
		// Android forbids network access on the main thread, so the request runs on its own
		// thread.
		new Thread(new Runnable() {
			@Override
			public void run() {
				int answer;
				try {
					// 0 stands for accepted; any other value is the id of the string to show in a
					// dialog, and Android resource ids are never 0.
					answer = isAccepted(request) ? 0 : R.string.code_refused;
				} catch (IOException e) {
					answer = R.string.code_failed;
				}
				final int message = answer;
				// Dialogs and activity starts must happen on the UI thread.
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						onAnswer(message);
					}
				});
			}
		}).start();
	}

	private static boolean isAccepted(String request) throws IOException {
		URL url = new URL(System.getProperty("licence.server.url",
				"http://127.0.0.1:8081") + new URL(request).getFile());
		HttpURLConnection connection = (HttpURLConnection) url.openConnection();
		try {
			// Fifteen-second limits make a silent server end in an IOException, and so in the
			// code_failed message, instead of an unbounded wait.
			connection.setConnectTimeout(15000);
			connection.setReadTimeout(15000);
			if (connection.getResponseCode() != HttpURLConnection.HTTP_OK)
				return false;
			BufferedReader in = new BufferedReader(new InputStreamReader(
					connection.getInputStream(), "UTF-8"));
			// Only the first line is compared; an empty body makes readLine return null, which
			// fails the comparison and counts as a refusal.
			return "OK".equals(in.readLine());
		} finally {
			// Runs on every exit path, including the early return and exceptions.
			connection.disconnect();
		}
	}

	private void onAnswer(int message) {
		if (message != 0) {
			Utils.showNeutralDialog(this, getString(message));
			return;
		}
		// The licence is registered with the time of acceptance.
		Prefs.registerLicense(this, Calendar.getInstance().getTimeInMillis(),
				Constants.LICENSE_FULL);
		Intent i = new Intent(this, ActivationSuccess.class);
		// NEW_TASK with CLEAR_TASK removes the screens below, so back from the success screen does
		// not return to this form.
		i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
		startActivity(i);
		finish();
	}
}
