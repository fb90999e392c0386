/*
 * Full-screen password screen kept on top while the phone is locked. Static flags track whether it
 * is locked, whether it is showing, and whether the user opened the emergency dialer;
 * ActivityStartingHandler clears the last one. onStop relaunches the screen unless it is unlocked
 * or an emergency call is under way. A correct password clears the saved lock, cancels the watcher
 * alarm, stops the alarm and detector services and finishes. Creation may also start the alarm
 * service, and it schedules LockScreenWatcher.
 */
package com.cymeren.android.services;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.telnolin.android.theftprotection.IkarusPassword;
import com.cymeren.android.R;
import com.cymeren.android.core.commands.AlarmService;
import com.cymeren.android.utils.Prefs;
import com.cymeren.android.utils.Utils;

public class LockScreenActivity extends Activity implements View.OnClickListener{

	/**
	 * Static, so every instance of this activity and ActivityStartingHandler see the same values.
	 */
	public static Boolean isLocked = true;
	public static Boolean isOn = false;
	public static Boolean emergencyActivityStarted = false;
	
	private EditText editPassword;
	private Button unlockButton;

	@Override
	public void onAttachedToWindow() {

		// The window gets the keyguard type only on Gingerbread MR1 and older; later API levels
		// keep the default type.
		if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.GINGERBREAD_MR1) {
			getWindow().setType(
					WindowManager.LayoutParams.TYPE_KEYGUARD);
		}

		super.onAttachedToWindow();
	}
	@Override
	public void onBackPressed(){
		// Disable back button!
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) { 
		// Returning true consumes the key, so the default back handling, which would finish the
		// activity, never runs.
		if(keyCode == KeyEvent.KEYCODE_BACK)
			// Disable back button
			return true;
		
		return super.onKeyDown(keyCode, event);
	}
	
	@Override
	public void onClick(View v) {
		if (IkarusPassword.equalsSavedPassword(this, editPassword.getText().toString())) { 
			// isLocked is cleared before finish(), so the onStop that follows does not relaunch
			// the screen.
			isLocked = false;
			//Saving to settings;
			SharedPreferences pref = this.getSharedPreferences("msecure_preferences", MODE_PRIVATE);
	        SharedPreferences.Editor editor = pref.edit();
	        editor.putBoolean("phone_locked", false);
	        editor.apply();
			
			//stop the alarms
			AlarmManager alarmManager = (AlarmManager) getSystemService(ALARM_SERVICE);
			Intent watcherIntent = new Intent(this, LockScreenWatcher.class);
		    // The PendingIntent has to match the one the alarm was set with (same target and
		    // request code) for cancel to remove it.
		    PendingIntent pendingIntent = PendingIntent.getBroadcast(this, 0, watcherIntent, 0);
		    alarmManager.cancel(pendingIntent);
		    stopService(new Intent(this, AlarmService.class));
		    // Stopping DetectorService interrupts its monitor thread, so other apps can stay in
		    // front again.
		    stopService(new Intent(this, DetectorService.class));
		    Prefs.setAlarmState(this, false);
		    this.finish();
		}
		else {
			Toast.makeText(this, "Wrong password.", Toast.LENGTH_SHORT).show();
		}
	}
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);

		setContentView(R.layout.lock_screen);
		// A new lock screen starts with the emergency exemption cleared.
		emergencyActivityStarted = false;
        if (Prefs.statrWithAlarm(this)) {
            startService(new Intent(this, AlarmService.class));
		}

		editPassword = (EditText) findViewById(R.id.password_edit_text);
		unlockButton = (Button) findViewById(R.id.enter_password);
		unlockButton.setOnClickListener(this);
		
		findViewById(R.id.emergency_call).setOnClickListener(new View.OnClickListener() { 
			@Override
			public void onClick(View v) {
				// Set before launching, so the onStop that follows does not bring the lock screen
				// back over the dialer.
				emergencyActivityStarted = true;
				Intent i= new Intent(Intent.ACTION_MAIN);    
	            i.setComponent(ComponentName.unflattenFromString("com.android.phone/.EmergencyDialer"));    
	            i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);    
	            startActivityForResult(i, 0);  
			}
		});
		isOn = true;
		isLocked = true;
		LockScreenWatcher.schedule(this);
	} 

	@Override
	protected void onStop() { 
		super.onStop();
		isOn = false;
		// Example: pressing Home while locked gives isLocked true and emergencyActivityStarted
		// false, so the screen is started again and the toast is shown.
		if(isLocked && !emergencyActivityStarted) {	//phone is still locked and user didn't use emergency call
			Intent intent = new Intent(this, LockScreenActivity.class);
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			startActivity(intent);
			Utils.createFullScreenToast(getApplicationContext()).show();
		}
	}
	
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		isOn = false;
	}
	@Override
	public void startActivity(Intent intent) {
		// Goes through the application context, which has no task of its own, so callers add
		// NEW_TASK, as the relaunch in onStop does.
		getApplicationContext().startActivity(intent);
	}
}
