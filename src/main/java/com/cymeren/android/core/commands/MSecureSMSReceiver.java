/*
 * Listens for incoming SMS and performs a remote reset when a message whose body is exactly
 * "reset" comes from the stored trusted number. The reset clears the stored password and marks the
 * phone unlocked and the alarm off, both in preferences and in LockScreenActivity.isLocked. It
 * also cancels the broadcast scheduled for LockScreenWatcher, stops AlarmService and
 * DetectorService, and opens MSecureActivity in a fresh task.
 */
package com.cymeren.android.core.commands;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.telephony.PhoneNumberUtils;
import android.telephony.SmsMessage;

import com.telnolin.android.internal.utils.Log;
import com.telnolin.android.theftprotection.IkarusPassword;
import com.cymeren.android.MSecureActivity;
import com.cymeren.android.services.DetectorService;
import com.cymeren.android.services.LockScreenActivity;
import com.cymeren.android.services.LockScreenWatcher;
import com.cymeren.android.utils.Prefs;

public class MSecureSMSReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {

        // Without a trusted number configured, every SMS is ignored.
        if (Prefs.getTrustedNumber(context) == null)
            return;


        final Bundle bundle = intent.getExtras();

        if (bundle != null) {
            // Each entry is one raw PDU; a long message can arrive as several, and each is checked
            // on its own.
            final Object[] pdus = (Object[]) bundle.get("pdus");

            for (final Object data : pdus) {
                SmsMessage message = null;

                // A PDU that fails to parse is logged and skipped, since message stays null.
                try {
                    message = SmsMessage.createFromPdu((byte[]) data);
                } catch (final Exception e) {
                    Log.e("Creating or processing SMS", e);
                }

                // The match is exact and case-sensitive; "Reset" or a body with extra spaces does
                // nothing.
                if (message != null && message.getDisplayMessageBody().equals("reset")) {
                    android.util.Log.d("REMOTE", "Reset executed");

                    final String sender = message.getOriginatingAddress();
                    final String trustedNumber = Prefs.getTrustedNumber(context);

                    // PhoneNumberUtils.compare tolerates formatting differences between the two
                    // numbers, such as separators.
                    if (PhoneNumberUtils.compare(context, sender, trustedNumber)) {

                        IkarusPassword.clearPassword(context);

                        final SharedPreferences.Editor prefEditor =
                                context.getSharedPreferences("msecure_preferences",
                                        Context.MODE_PRIVATE).edit();

                        prefEditor.putBoolean("phone_locked", false);
                        prefEditor.apply();

                        final Intent broadcastIntent =
                                new Intent(context, LockScreenWatcher.class);
                        // With request code 0 and no extras, this equals any PendingIntent built
                        // the same way for LockScreenWatcher, so cancel removes that scheduled
                        // alarm.
                        final PendingIntent pendingIntent =
                                PendingIntent.getBroadcast(context, 0, broadcastIntent, 0);
                        final AlarmManager alarmManager =
                                (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
                        alarmManager.cancel(pendingIntent);

                        context.stopService(new Intent(context, AlarmService.class));
                        context.stopService(new Intent(context, DetectorService.class));

                        Prefs.setAlarmState(context, false);
                        Prefs.setLocked(context, false);
                        // Update the lock state used by the lock screen
                        LockScreenActivity.isLocked = false;

                        Intent intentI = new Intent(context, MSecureActivity.class);

                        // CLEAR_TASK only takes effect together with NEW_TASK, which a receiver's
                        // Context also needs to start an activity; the existing task is discarded.
                        intentI.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);

                        intentI.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        intentI.putExtra("goto", "createpassword");
                        context.startActivity(intentI);

                    }
                }
            }
        }
    }
}
