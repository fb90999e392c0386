/*
 * Builds the main menu grid and routes each tile to its feature screen. The web filter, theft
 * protection and SMS filter tiles need a non-zero license type from Prefs. onCreate wires the
 * scan, upgrade and tile handlers and fills in the license and last-update text. It may also start
 * CreatePassword for a result, which onActivityResult then checks for a saved password. onResume
 * refreshes the last-scan footer from MSecureDBHelper. The uninstall tile opens a dialog that can
 * require the saved password, drops device administrator rights and then asks the system to delete
 * the package.
 */
package com.cymeren.android;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.InputType;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.telnolin.android.malwaredetection.IkarusMalwareDetection;
import com.telnolin.android.theftprotection.IkarusDeviceAdminstratorControl;
import com.telnolin.android.theftprotection.IkarusPassword;
import com.cymeren.android.core.AdminReceiver;
import com.cymeren.android.database.MSecureDBHelper;
import com.cymeren.android.setup.LicenceScreen;
import com.cymeren.android.setup.UpgradeScreen;
import com.cymeren.android.utils.Prefs;
import com.cymeren.android.utils.Utils;
import com.cymeren.android.view.MenuItem;

public class MSecureActivity extends Activity implements View.OnClickListener {

	private TextView lastScanDate;
	/**
	 * Request code that ties the CreatePassword launch in onCreate to onActivityResult.
	 */
	private static final int PASSWORD_REQUEST = 74114785;
	private MSecureDBHelper mHelper;
	private TextView validUntil;

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		// The result code is not consulted: only a password that is now saved counts as success,
		// so leaving CreatePassword without saving one ends in the dialog.
		if (requestCode == PASSWORD_REQUEST && IkarusPassword.isPasswordSaved(this)) {
			return;
		} else {
			Utils.showNeutralDialog(this, "Password is not created");
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		TextView mLicense;
		// The flag is set when Back was pressed on the lock screen; it is cleared before finishing
		// so the next launch builds the menu normally.
		if(Prefs.isBackPressedOnLockScreen(this)){
			Prefs.setBackPressedOnLockScreen(this, false);
			this.finish();
			// no layout was set, so there is nothing to update
			return;
		}else{
			// On first launch the licence screen is started in place of this menu.
			if (Prefs.isFirstLaunch(this)) {
				startActivity(new Intent(this, LicenceScreen.class));
				finish();
			}
			setContentView(R.layout.main_menu_grid);
			findViewById(R.id.mainMenuScanNow).setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					if (IkarusMalwareDetection.hasDatabase()) {
						Intent mIntent = new Intent(MSecureActivity.this,AntivirusActivity.class);
						mIntent.putExtra("SCAN_NOW", true);
						startActivity(mIntent);
					} else {
						Utils.showNeutralDialog(MSecureActivity.this, "Download a database first!");
					}
				}
			});
			Utils.checkLicense(this);
			mLicense = (TextView) findViewById(R.id.license_text);
			validUntil = (TextView) findViewById(R.id.valid_until);
			// validUntil holds the end date string, and getLicenseText supplies the label shown
			// with it.
			validUntil.setText(Prefs.getLicenseEndString(this));
			mLicense.setText(getLicenseText());
	
			findViewById(R.id.btnMainScreenUpdate).setOnClickListener(this);
	
			mHelper = new MSecureDBHelper(this);
			lastScanDate = (TextView) findViewById(R.id.version);
	
			// Password creation is offered only for a non-zero license type, when the launching
			// intent carries a "goto" extra and no password is saved yet.
			int licenseVersion = Prefs.getLicenseType(this);
			if (licenseVersion != 0) {
				Bundle extras = getIntent().getExtras();
				if (extras != null && extras.getString("goto") != null) {
					if (!IkarusPassword.isPasswordSaved(this)) {
						Intent createIntent = new Intent(this, CreatePassword.class);
						startActivityForResult(createIntent, PASSWORD_REQUEST);
					}
				}
			}
		}
		// This runs only on the full path, because the back-pressed branch returns before mHelper
		// is created.
		updateLastActionsInfo();
	}

	private void updateLastActionsInfo() {
		TextView textView = (TextView) findViewById(R.id.last_updated);
		textView.setText(mHelper.getLastUpdateDateMain());
	}

	@Override
	protected void onResume() {
		super.onResume();
		// lastScanDate stays null when onCreate finished early, and mHelper was never created on
		// that path either, so this one check guards both.
		if (lastScanDate != null) {
			lastScanDate.setText(mHelper.getLastScanDateFooter());
		}
		
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btnMainScreenUpdate:
			// License type 3 is treated as the top tier; any other value opens the upgrade screen.
			if (Prefs.getLicenseType(this) == 3) {
				Utils.showNeutralDialog(this, "You've already got all upgrades");
			} else {
				startActivity(new Intent(this, UpgradeScreen.class));
			}
			break;
		}

	}

	public void onMenuClick(View v) {
		// The clicked view's parent is cast to MenuItem and its id picks the case, so this handler
		// only works on a view whose direct parent is a MenuItem.
		MenuItem menuItem = (MenuItem) v.getParent();
		switch (menuItem.getId()) {
		case R.id.mainMenuAntiVirus:
			startActivity(new Intent(this, AntivirusActivity.class));
			break;
		case R.id.mainMenuObservation:
			startActivity(new Intent(this, Monitoring.class));
			break;
		case R.id.mainMenuWebFilter:
			// License type 0 is the free tier, which blocks this feature and the next two.
			if (Prefs.getLicenseType(this) == 0) {
				Utils.showNeutralDialog(this, "Unavailable in free version.");
			} else{
				startActivity(new Intent(this, URLFilter.class));
			}
			break;
		case R.id.mainMenuTheftProtection:
			if (Prefs.getLicenseType(this) == 0) {
				Utils.showNeutralDialog(this, "Unavailable in free version.");
			}else{
				startActivity(new Intent(this, TheftProtection.class));
			}
			break;
		case R.id.mainMenuSmsFilter:
			if (Prefs.getLicenseType(this) == 0) {
				Utils.showNeutralDialog(this, "Unavailable in free version.");
			}else{
				startActivity(new Intent(this, SMSBlacklist.class));
			}
			break;
		case R.id.mainMenuUpdate:
			startActivity(new Intent(this, Update.class));
			break;
		case R.id.mainMenuInfo:
			startActivity(new Intent(this, Info.class));
			break;
		case R.id.mainMenuUpgrade:
			if(Prefs.getLicenseType(this) == 3){
				Utils.showNeutralDialog(this, "You've already got all upgrades");
			}else{
				startActivity(new Intent(this, UpgradeScreen.class));
			}
			break;
		case R.id.mainMenuUninstall:
			// This only opens the confirmation dialog; uninstall starts from its positive button.
			getPasswordDialog();
			break;
		default:
			break;
		}
	}

	/**
	 * Reuses the et_dialog layout. Its text field asks for the saved password, which guards the
	 * device administrator; with no saved password it is hidden and the dialog only asks for
	 * confirmation.
	 */
	private void getPasswordDialog() {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		LinearLayout mView = (LinearLayout) this.getLayoutInflater().inflate(R.layout.et_dialog, null);
        EditText editText = (EditText) mView.findViewById(R.id.editText);
        editText.setVisibility(IkarusPassword.isPasswordSaved(this) ? View.VISIBLE : View.GONE);
        editText.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
        editText.setHint(R.string.password_hint);
		builder.setView(mView)
				.setTitle(getText(R.string.alert_dialog_title))
				.setMessage("Do you want to uninstall " + getString(R.string.app_name) + "?")
				.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
							// With a saved password, the typed text must match it. With none, the
							// hidden field is ignored and confirming proceeds straight to removal.
							if (IkarusPassword.isPasswordSaved(MSecureActivity.this) && !IkarusPassword
									.equalsSavedPassword(MSecureActivity.this, editText.getText().toString())) {
								Utils.showNeutralDialog(MSecureActivity.this, "Wrong password.");
								return;
							}
							// Both device-admin mechanisms are released first, because Android
							// will not uninstall an app while it is an active device
							// administrator.
							if (AdminReceiver.isDeviceAdmin(MSecureActivity.this)) {
								AdminReceiver.deactivate(MSecureActivity.this);
							}
							if (IkarusDeviceAdminstratorControl.isAppDeviceAdministrator(MSecureActivity.this)) {
								IkarusDeviceAdminstratorControl.removeAppAsDeviceAdministrator(MSecureActivity.this);
							}
							// ACTION_DELETE with a package: URI hands the final confirmation to
							// the system uninstaller, so the app is removed only if the user
							// accepts there.
							Uri packageURI = Uri.parse("package:" + getPackageName());
							Intent uninstallIntent = new Intent(Intent.ACTION_DELETE, packageURI);
							startActivity(uninstallIntent);
						dialog.cancel();
					}
				}).setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.cancel();
					}

				}).create().show();
	}
	
	private String getLicenseText() {
		String returnValue = "Free license";
		// Maps the license type to the label shown before the end date: 1 gives the trial text, 3
		// the full text, and any other value, such as 0 or 2, keeps "Free license".
		switch (Prefs.getLicenseType(this)) {
		case 1:
			returnValue = "Trial license expires on";
			break;
		case 3:
			returnValue = "Full license expires on";
			break;
		}
		return returnValue;
	}
}
