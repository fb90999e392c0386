/*
 * Runs the theft protection screen and provides the static registration used at app start. Each
 * checkbox change writes its preference and then reregisters all four commands, so the SDK's
 * command set follows the stored switches. onResume reloads the boxes from preferences. Three
 * buttons open the trusted-number dialog, the password screen and the setup steps.
 */
package com.cymeren.android;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.LinearLayout;

import com.telnolin.android.theftprotection.remotecontrol.IkarusRemoteCommand;
import com.telnolin.android.theftprotection.remotecontrol.IkarusRemoteCommandLocate;
import com.telnolin.android.theftprotection.remotecontrol.IkarusRemoteCommandWipe;
import com.telnolin.android.theftprotection.remotecontrol.IkarusRemoteControl;
import com.cymeren.android.core.commands.RemoteLockAlarmCommand;
import com.cymeren.android.core.commands.RemoteLockCommand;
import com.cymeren.android.setup.SetupRemoteControl;
import com.cymeren.android.utils.Prefs;

/**
 * Theft protection screen. Each remote command has a switch, stored under String.valueOf(view id)
 * like the setup steps store it; only the commands whose switch is on are registered.
 */
public class TheftProtection extends Activity implements CompoundButton.OnCheckedChangeListener, View.OnClickListener {

	/**
	 * The ids of the four command checkboxes; registerCommands names the same four, so a new
	 * switch must be added in both places.
	 */
	private static final int[] SWITCHES = { R.id.reset_info, R.id.remote_info, R.id.locking_info, R.id.alarm_info };

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.theft_protection);
		// Listeners are attached here, before onResume loads the stored state. A box whose stored
		// state differs from its current one therefore fires onCheckedChanged, which writes the
		// same value back and reregisters the commands.
		for (int id : SWITCHES) {
			((CheckBox) findViewById(id)).setOnCheckedChangeListener(this);
		}
		findViewById(R.id.trusted_number).setOnClickListener(this);
		findViewById(R.id.create_password).setOnClickListener(this);
		findViewById(R.id.start_setup).setOnClickListener(this);
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Also after the setup steps, which write the switches; only a change fires the listener.
		for (int id : SWITCHES) {
			((CheckBox) findViewById(id)).setChecked(Prefs.isCommandActive(id, this));
		}
	}

	@Override
	public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
		// Written before registerCommands, which reads the switches back through Prefs.
		Prefs.putBoolean(this, String.valueOf(buttonView.getId()), isChecked);
		registerCommands(this);
	}

	@Override
	public void onClick(View v) {
		// Clicks from any other view are ignored.
		switch (v.getId()) {
		case R.id.trusted_number:
			showTrustedNumberDialog();
			break;
		case R.id.create_password:
			startActivity(new Intent(this, CreatePassword.class));
			break;
		case R.id.start_setup:
			startActivity(new Intent(this, SetupRemoteControl.class));
			break;
		}
	}

	private void showTrustedNumberDialog() {
		LinearLayout view = (LinearLayout) getLayoutInflater().inflate(R.layout.et_dialog, null);
		final EditText editText = (EditText) view.findViewById(R.id.editText);
		// The field is prefilled with the stored number so the user edits it rather than retyping
		// it.
		editText.setText(Prefs.getTrustedNumber(this));
		new AlertDialog.Builder(this).setView(view).setTitle(R.string.theft_trusted_number)
				.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						String number = editText.getText().toString().trim();
						// An empty or blank entry leaves the stored number unchanged, so this
						// dialog cannot clear a number.
						if (number.length() > 0) {
							Prefs.setTrustedNumber(TheftProtection.this, number);
						}
					}
				}).setNegativeButton(R.string.cancel, null).create().show();
	}

	/**
	 * Registers the remote commands whose switch is on and removes the others. Runs at each start
	 * of the app and whenever a switch changes.
	 */
	public static void registerCommands(Context context) {
		// All four command objects are built on every call, each with its localized success and
		// failure replies; a switched-off command's object is built too, but only its name is
		// used, to remove it.
		register(context, R.id.reset_info, R.string.command_reset, new IkarusRemoteCommandWipe(
				context.getString(R.string.command_reset_ok), context.getString(R.string.command_reset_fail)));
		register(context, R.id.remote_info, R.string.command_remote, new IkarusRemoteCommandLocate(
				context.getString(R.string.command_remote_ok), context.getString(R.string.command_remote_fail)));
		register(context, R.id.locking_info, R.string.command_lock, new RemoteLockCommand(
				context.getString(R.string.command_lock_ok), context.getString(R.string.command_lock_fail)));
		register(context, R.id.alarm_info, R.string.command_alarm, new RemoteLockAlarmCommand(
				context.getString(R.string.command_alarm_ok), context.getString(R.string.command_alarm_fail)));
	}

	/**
	 * The SDK knows each command by its localized name, so the add and the remove for one command
	 * use the same string resource.
	 */
	private static void register(Context context, int switchId, int nameId, IkarusRemoteCommand command) {
		if (Prefs.isCommandActive(switchId, context)) {
			IkarusRemoteControl.addCommand(context.getString(nameId), command);
		} else {
			IkarusRemoteControl.removeCommand(context.getString(nameId));
		}
	}
}
