/*
 * Plays a looping alarm sound at forced maximum music-stream volume while holding a full wake
 * lock, all through static state shared by every caller. init must run first, since it supplies
 * the Context and wake lock that start, stop and the volume helpers use. start launches the
 * player, schedules a timeout that calls stop, and posts a runnable that raises the volume to
 * maximum again every second while the alarm is on. stop releases the player and wake lock and
 * restores the volume saved before the first raise.
 */
package com.cymeren.android.core.commands;

import android.content.Context;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.PowerManager;

import com.telnolin.android.internal.utils.Log;

public final class Alarm {

    /**
     * Runnables posted here run on the looper of the thread that first loads this class, so that
     * thread needs a Looper.
     */
    private static final Handler HANDLER = new Handler();

    /**
     * 300000 ms, five minutes; the one-argument start uses a tenth of it, so that alarm stops
     * after 30000 ms.
     */
    private static final long TOTAL_ALARM_MILLISECONDS = 5 * 60 * 1000;

    private static MediaPlayer mediaPlayer;

    private static PowerManager.WakeLock wakeLockAlarm;

    private static final Runnable STOP_ALARM_ON_TIMEOUT = new Runnable() {
        @Override
        public void run() {
            stop();
        }
    };

    /**
     * -1 means no volume has been captured; maximizeVolume records the pre-alarm level only while
     * it is -1, so later ticks do not overwrite it with the maximum.
     */
    private static int savedVolume = -1;

    private static final Runnable MAXIMIZE_VOLUME = new Runnable() {
        @Override
        public void run() {

            // Rescheduling itself every 1000 ms pulls the volume back to maximum within a second
            // if someone lowers it.
            if (isAlarmOn) {
                maximizeVolume();
                HANDLER.postDelayed(MAXIMIZE_VOLUME, 1000);
            } else {
                stop();
                HANDLER.removeCallbacks(MAXIMIZE_VOLUME);
            }
        }

    };

    private static Context context;

    /**
     * Read by MAXIMIZE_VOLUME on the handler thread without taking the class lock.
     */
    private static boolean isAlarmOn;

    private static void resetStreamVolume() {
        AudioManager audioManager = (AudioManager) context.getApplicationContext() //
                .getSystemService(Context.AUDIO_SERVICE);
        audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, savedVolume, 0);
        // Back to the sentinel, so the next alarm captures a fresh level.
        savedVolume = -1;
    }

    private static void maximizeVolume() {
        AudioManager audioManager = (AudioManager) context.getApplicationContext() //
                .getSystemService(Context.AUDIO_SERVICE);

        audioManager.setStreamMute(AudioManager.STREAM_MUSIC, false);

        int maxVolume = audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
        int currentVolume = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);

        if (savedVolume == -1) {
            savedVolume = currentVolume;
        }

        audioManager.adjustStreamVolume(AudioManager.STREAM_MUSIC, //
                AudioManager.ADJUST_RAISE, 0);
        audioManager.adjustVolume(AudioManager.ADJUST_RAISE, 0);

        // Finally, to be sure, set the stream volume to max
        audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, maxVolume, 0);
    }

    public static void start(int soundResourceId) {
        start(soundResourceId, TOTAL_ALARM_MILLISECONDS / 10);
    }

    public synchronized static void start(int soundResourceId, long durationMs) {

        // A start while sounding replaces the running alarm.
        if (isAlarmOn) {
            stop();
        }

        // Acquired before the player starts and released again in stop.
        wakeLockAlarm.acquire();

        isAlarmOn = true;

        try {
            mediaPlayer = MediaPlayer.create(context, soundResourceId);
            synchronized (mediaPlayer) {
                mediaPlayer.start();
                mediaPlayer.setLooping(true);
            }

            // Make sure to stop the alarm at some point
            HANDLER.removeCallbacks(STOP_ALARM_ON_TIMEOUT);

            // The earlier removal leaves only this start's timeout pending, so a restart gets its
            // full durationMs.
            HANDLER.postDelayed(STOP_ALARM_ON_TIMEOUT, durationMs);
            HANDLER.post(MAXIMIZE_VOLUME);
        } catch (Exception e) {
            // A failure here is only logged; isAlarmOn and the wake lock stay as set above until
            // stop is called.
            Log.e("Starting the alarm failed", e);
        }
    }

    public synchronized static boolean isOn() {
        return isAlarmOn;
    }

    public synchronized static void stop() {

        // Cleared first, so the next MAXIMIZE_VOLUME tick ends its loop.
        isAlarmOn = false;
        try {
            if (mediaPlayer != null) {
                mediaPlayer.stop();
                mediaPlayer.release();
            }
            // Reset the volume for the MediaPlayer.STREAM_MUSIC

            resetStreamVolume();

            wakeLockAlarm.release();

        } catch (Exception e) {
            Log.e("Stopping the alarm failed", e);
        }
    }

    public synchronized static void init(Context applicationContext) {
        assert applicationContext != null;

        Alarm.context = applicationContext;

        PowerManager powerManager = (PowerManager) applicationContext //
                .getSystemService(Context.POWER_SERVICE);

        // FULL_WAKE_LOCK keeps the screen and CPU on at full brightness while held.
        wakeLockAlarm = powerManager.newWakeLock( //
                PowerManager.FULL_WAKE_LOCK, "com.telnolin.android.theftprotection.Alarm");

    }
}
