/*
 * Handles the remote lock-with-alarm command: it writes phone_locked and ALARM as true into
 * msecure_preferences, starts DetectorService, brings up LockScreenActivity and replies to the
 * command's sender with messageOk.
 */
package com.cymeren.android.core.commands;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.util.Log;

import com.telnolin.android.theftprotection.remotecontrol.IkarusRemoteCommand;
import com.cymeren.android.services.DetectorService;
import com.cymeren.android.services.LockScreenActivity;
import com.cymeren.android.utils.SmsSender;

public class RemoteLockAlarmCommand extends IkarusRemoteCommand {

    private final String messageOk;
    private final String messageFail;

    public RemoteLockAlarmCommand(final String messageOk, final String messageFail) {
        this.messageOk = messageOk;
        this.messageFail = messageFail;
    }

    @Override
    protected void doExecute(final Context context) {
        Log.d("REMOTE", "Lock Alarm executed");
        final SharedPreferences.Editor prefEditor =
                context.getSharedPreferences("msecure_preferences", Context.MODE_PRIVATE)
                        .edit();

        prefEditor.putBoolean("phone_locked", true);
        prefEditor.putBoolean("ALARM", true);
        // apply writes to disk in the background but updates the in-memory preferences at once, so
        // later readers in this process see the new values immediately.
        prefEditor.apply();

        context.startService(new Intent(context, DetectorService.class));
       
        Intent intent = new Intent(context, LockScreenActivity.class);
        // NEW_TASK is needed because the Context here need not be an Activity.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
        SmsSender.sendSms(getSender(context), this.messageOk, true);
    }

}
