package com.cymeren.android.setup;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.cymeren.android.MSecureActivity;
import com.cymeren.android.R;
import com.cymeren.android.core.MSNotificationManager;
import com.cymeren.android.utils.Prefs;
import com.cymeren.android.utils.Utils;

/**
 * Shows the splash layout for up to _splashTime ms, then opens the licence screen on first launch
 * and MSecureActivity otherwise.
 */
public class Splash extends Activity {
	protected boolean _active = true;
	protected int _splashTime = 3000;
	Activity mActivity;

	/**
	 * Runs off the UI thread so the wait does not block drawing; the finally block opens the next
	 * screen even if interrupted, unless the splash was left.
	 */
	Thread splashTread = new Thread() {
		@Override
		public void run() {
			try {
				Utils.createShortcutIcon(mActivity);
				if (!Prefs.isFirstLaunch(mActivity)) {
					MSNotificationManager
							.showPersistentNotification(Splash.this);
				}
				int waited = 0;
				// Waits in 100 ms steps, so 3000 ms is 30 steps; setting _active to false ends the
				// wait within one step.
				while (_active && (waited < _splashTime)) {
					sleep(100);
					if (_active) {
						waited += 100;
					}
				}
			} catch (InterruptedException e) {
				// interrupted: continue straight to the next screen
			} finally {
				if (isFinishing() || isDestroyed()) {
					// The user left the splash (back, or a rotation made a new one): nothing opens.
				} else if (Prefs.isFirstLaunch(mActivity)) {
					startActivity(new Intent(mActivity,
							LicenceScreen.class));
					finish();
				} else {
					startActivity(new Intent(Splash.this,
							MSecureActivity.class));
					finish();
				}
			}
		}
	};

	@Override
	protected void onCreate(Bundle icicle) {
		super.onCreate(icicle);
		setContentView(R.layout.splash);
		mActivity = this;

		splashTread.start();
	}

	@Override
	protected void onDestroy() {
		// Ends the wait of a splash that was left.
		_active = false;
		super.onDestroy();
	}
}
