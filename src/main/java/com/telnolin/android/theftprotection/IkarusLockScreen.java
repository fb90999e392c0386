package com.telnolin.android.theftprotection;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ActivityManager;
import android.app.IActivityWatcher;
import android.app.admin.DevicePolicyManager;
import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.PixelFormat;
import android.os.Bundle;
import android.os.Handler;
import android.os.Parcelable;
import android.os.PowerManager;
import android.os.RemoteException;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;

import com.cymeren.android.core.commands.Alarm;
import com.telnolin.android.internal.theftprotection.LockScreenManifestChecker;
import com.telnolin.android.internal.utils.Log;
import com.telnolin.android.internal.utils.SafeListenerCollection;
import com.telnolin.android.internal.utils.storage.Storage;
import com.telnolin.android.internal.utils.storage.StorageKey;

import java.lang.reflect.Constructor;
import java.lang.reflect.Method;
import java.util.List;

/**
 * An Activity to "lock" the phone for the Theft Protection feature, i.e. to hide all other
 * Activities with a new "lockscreen", preventing the user from interacting with the phone. The 
 * "lockscreen" consists of an abstract Frontend object, so that applications using the Theft 
 * Protection part of the Ikarus Security SDK can implement the look and feel as they see fit. Even 
 * though this Activity was designed to lock the user out, the display should of course allow 
 * launching the phone's emergency call Activity.
 * 
 * While the device is locked, this Activity restarts itself whenever another Activity (other than
 * the phone's call and emergency dialer screens) comes to the front.
 */
public final class IkarusLockScreen extends Activity {
    /**
     * Interval for the polling fallback that is used when the activity watcher cannot be
     * registered. At 100 ms the top task is checked up to ten times per second.
     */
    private static final int POLLING_FREQUENCY_MILLISECONDS = 100;
    /**
     * How long the screen stays off after lockNow before the wake lock turns it back on for the
     * emergency dialer.
     */
    private static final int EMERGENCY_SCREEN_DELAY_MILLISECONDS = 500;
    private static final String ACTION_EMERGENCY_DIAL = "com.android.phone.EmergencyDialer.DIAL";
    /**
     * Guards the static frontend class name and arguments, the one-time initialization, and the
     * whole default-launcher request sequence.
     */
    private static final Object STATIC_LOCK = new Object();
    /**
     * Listeners notified by requestToBeSetAsDefaultLauncher. They stay registered until the caller
     * removes them.
     */
    private static final SafeListenerCollection<DefaultLauncherRequestListener>
        PREPARATION_LISTENERS = SafeListenerCollection.newInstance();
    /**
     * Guards creation of rootView. It is also the monitor waited on during the emergency-call
     * delay.
     */
    private final Object nonStaticLock = new Object();
    private Boolean paramSet = false;
    /**
     * Static and set only while null, so the first locked instance that builds a frontend
     * registers it and later instances reuse it. Where it cannot be registered it is cleared
     * again, so each locked instance that builds a frontend polls instead.
     */
    private static ActivityWatcher activityWatcher;
    private View rootView = null;
    private PowerManager.WakeLock emergencyWakeLock;
    private static boolean initialized = false;
    /**
     * The system creates the Activity, so it cannot be handed a Frontend object directly. These
     * fields carry the choice from start() to onCreate. They live only in memory: in a new process
     * that has not called start(), getFrontendObject returns null and onCreate ends the lock.
     */
    private static String staticFrontendClassName = null;
    private static Parcelable staticFrontendConstructionArguments = null;
    private Frontend frontend;
    private Parcelable frontendConstructionArguments;
    private final Handler pollingHandler = new Handler();
    /**
     * Reposts itself after every check, so it keeps running on the main thread until
     * stopActivityManagerPolling removes it.
     */
    private final Runnable periodicPolling = 
        new Runnable() {
            public void run() {
                restartIfNotOnTop(IkarusLockScreen.this);
                pollingHandler.postDelayed(
                    this, 
                    POLLING_FREQUENCY_MILLISECONDS);
            }
        };
        
    private static final class EnabledStatus {
        
        private final DefaultAppStatus defaultAppStatus;
        
        private EnabledStatus(final DefaultAppStatus defaultAppStatus) {
            this.defaultAppStatus = defaultAppStatus;
        }
        
        /**
         * Only the level where this Activity itself is the default counts as enabled. Every other
         * level, including when no default is set, counts as disabled.
         */
        private boolean isEnabled() {
            return this.defaultAppStatus.getLevel().equals(DefaultAppStatus.Level.IKARUS_IS_DEFAULT);
        }
    
    }
    
    private static DefaultAppStatus getSystemState(Context context) {
        assert (context != null);
        
        return new DefaultAppStatus(
            context,
            new DefaultAppStatus.Criteria() {
        
                @Override 
                protected boolean isDesiredSystemActionImpl(IntentFilter filter) {
                    // Only filters declaring both the MAIN action and the HOME category count as
                    // home-screen entries.
                    return filter.hasCategory(Intent.CATEGORY_HOME) &&
                        filter.hasAction(Intent.ACTION_MAIN);
                }
                
                @Override 
                protected Class<? extends Activity> doGetIkarusActivityClass() {
                    return IkarusLockScreen.class;
                }
                
            });
    }

    /**
     * Lets you know if the IkarusLockScreen is the current default launcher ("home screen").
     * I.e. if the phone is currently configured to use the IkarusLockScreen for displaying the lock
     * screen.
     * 
     * @param context The Context to use for checking the default launcher.
     */
    public static boolean isEnabled(Context context) {
        if (context == null) { throw new NullPointerException("context cannot be null"); }
        
        return new EnabledStatus(getSystemState(context)).isEnabled();
    }
    
    /**
     * Requests from the user to set the IkarusLockScreen as the default launcher ("home screen").
     * I.e. asks the user to set the IkarusLockScreen as the app that should show the lockscreen.
     * Depending on the system state, this might not have any effect or might pop up the 
     * "choose a launcher" dialog and show icons of all installed launchers.
     * 
     * @param context The Context to use for requesting to be the default launcher.
     */
    public static void requestToBeSetAsDefaultLauncher(Context context) {
        if (context == null) { throw new NullPointerException("context cannot be null"); }
        
        // The whole sequence holds STATIC_LOCK, so two concurrent requests cannot interleave the
        // enabling and disabling of SelectionHelper.
        synchronized (STATIC_LOCK) {
            final DefaultAppStatus systemState = getSystemState(context);
            
            // The current launcher is remembered only when another app is the default. end() later
            // tries to return to it.
            if (systemState.getLevel().equals(DefaultAppStatus.Level.OTHER_APP_IS_DEFAULT)) {
                Storage.getInstance().setString(
                    context,
                    StorageKeys.LAST_USED_HOME_SCREEN,
                    systemState.getOtherActivity());
            }
            
            LockScreenManifestChecker.checkManifest(context);
            
            initialize(context);
            
            // The lock screen must be enabled to resolve as a home candidate for the HOME intent
            // below.
            enableInPackageManager(context, true);
            
            final PackageManager manager = context.getPackageManager();
            // SelectionHelper is enabled only around the HOME intent. It is disabled again right
            // after startActivity returns.
            final ComponentName selectionHelper = 
                new ComponentName(context, IkarusLockScreen.SelectionHelper.class);
            
            manager.setComponentEnabledSetting(
                selectionHelper, 
                PackageManager.COMPONENT_ENABLED_STATE_ENABLED,
                PackageManager.DONT_KILL_APP);
            
            final Intent intent = new Intent(Intent.ACTION_MAIN);
            intent.addCategory(Intent.CATEGORY_HOME);
            // If this Activity receives the intent, onCreate sees this extra and finishes at once
            // without touching the lock state.
            intent.putExtra("fromPrepare", true);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            
            // Listeners run before the intent is started and while STATIC_LOCK is still held.
            notifyPreparationListeners();
            
            context.startActivity(intent);
            
            manager.setComponentEnabledSetting(
                selectionHelper, 
                PackageManager.COMPONENT_ENABLED_STATE_DISABLED,
                PackageManager.DONT_KILL_APP);
        }
    }
    
    private static void notifyPreparationListeners() {
        PREPARATION_LISTENERS.iterate(
            new SafeListenerCollection.ListenerTask<DefaultLauncherRequestListener>(){
                @Override protected void doRun(DefaultLauncherRequestListener listener) {
                    listener.onRequestMade();
                }
            });
        
    }
    
    /**
     * Registers the provided listener to get notified if requestToBeSetAsDefaultLauncher is 
     * called. Please note, that the listener should be removed when it is not interested in these
     * events any longer, due to memory leak issues!
     * 
     * @param listener The listener to register.
     */
    public static void registerDefaultLauncherRequestListener(
        DefaultLauncherRequestListener listener) {
        
        if (listener == null) { throw new NullPointerException("listener cannot be null"); }
        PREPARATION_LISTENERS.add(listener);
    }
    
    /**
     * Removes the provided listener from notification if requestToBeSetAsDefaultLauncher is 
     * called.
     * 
     * @param listener The listener to remove from notifications.
     */
    public static void unregisterDefaultLauncherRequestListener(
        DefaultLauncherRequestListener listener) {
        if (listener == null) { throw new NullPointerException("listener cannot be null"); }
        PREPARATION_LISTENERS.remove(listener);
    } 
    
    
    /**
     * Starts the alarm with the given duration and then starts the Theft Protection lock as
     * described for start.
     * 
     * @param context The Context to be used for lock.
     * @param frontendClass The Frontend implementation to use to drive the UI.
     * @param frontendConstructionArguments The constructor arguments for Frontend creation.
     * @param durationMs The duration passed to the alarm.
     */
    public static void startWithAlarm(
        Context context, Class<? extends Frontend> frontendClass, 
        Parcelable frontendConstructionArguments, int durationMs) {
        
        if (context == null) { throw new NullPointerException("context cannot be null"); }
        if (frontendClass == null) { throw new NullPointerException("frontendClass cannot be null"); }
        
        // Must run before Alarm.start, because initialize performs the one-time Alarm.init.
        initialize(context);
        Log.i("Starting with alarm");
        
        Alarm.start(com.cymeren.android.R.raw.alarm, durationMs);
        
        start(context, frontendClass, frontendConstructionArguments);
    }
    
    /**
     * Starts the Theft Protection system by showing an Android Activity which is "the lock"! 
     * Instances of this class and it's Frontend implementation will make it impossible to 
     * perform any other action with the phone besides performing emergency calls, until the 
     * Frontend ends the lock screen.
     * If no construction arguments are given, the Frontend is created with its no-argument 
     * constructor, otherwise with a constructor taking exactly one Parcelable-derived parameter.
     * 
     * @param context The Context to be used for lock.
     * @param frontendClass The Frontend implementation to use to drive the UI.
     * @param frontendConstructionArguments The constructor arguments for Frontend creation.
     */
    public static void start(
        Context context, Class<? extends Frontend> frontendClass,
        Parcelable frontendConstructionArguments) {
        
        if (context == null) { throw new NullPointerException("context cannot be null"); }
        if (frontendClass == null) { throw new NullPointerException("frontendClass cannot be null"); }
        
        initialize(context);
        Log.i("Starting");
        Log.i("staticFrontendClassName: " + frontendClass.getName());
        
        final boolean startedInThisProcess;
        synchronized (STATIC_LOCK) {
            // Null until the first start() of this process, so also after a reboot.
            startedInThisProcess = staticFrontendClassName != null;
            // Stored before the Activity is started, because onCreate reads these values.
            staticFrontendClassName = frontendClass.getName();
            IkarusLockScreen.staticFrontendConstructionArguments = frontendConstructionArguments;
        }
        
        // If the device is already locked by this process, only the frontend class and arguments
        // are replaced and no new Activity is started. A running instance keeps its current
        // frontend. A lock persisted before a reboot is shown again.
        if (!isDeviceLocked(context) || !startedInThisProcess) {
            // The persisted flag is set first. onCreate checks it, and shouldBeRestartedAfterBoot
            // reads it after a reboot.
            setDeviceLocked(context, true);
            
            enableInPackageManager(context, true);
            
            final Intent intent = new Intent(context, IkarusLockScreen.class);
            intent.setAction(Intent.ACTION_VIEW);
            // NEW_TASK is needed because the caller's Context need not be an Activity.
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(intent);
        }
    }
    
    private static void setDeviceLocked(Context context, boolean value) {
        Log.i("setDeviceLocked " + String.valueOf(value));
        Storage.getInstance().setBoolean(context, StorageKeys.DEVICE_LOCKED, value);
    }
    
    private static boolean isDeviceLocked(Context context) {
        return Storage.getInstance().getBoolean(context, StorageKeys.DEVICE_LOCKED);
    }
    
    /**
     * Reports the persisted locked flag. The frontend must still be supplied again through
     * start(), since it is kept only in memory.
     */
    public static boolean shouldBeRestartedAfterBoot(Context context) {
        if (context == null) { throw new NullPointerException("context cannot be null"); }
        
        initialize(context);
        
        final boolean shouldBeRestartedAfterBoot = isDeviceLocked(context);
        Log.i("shouldBeRestartedAfterBoot " + String.valueOf(shouldBeRestartedAfterBoot));
        
        return shouldBeRestartedAfterBoot;
    }
    
    /**
     * Counts the activities that resolve HOME and declare both MAIN and HOME. While enabled, this
     * Activity is included in the count.
     */
    private int getHomeScreenCount() {
        int homescreenLaunchersFound = 0;
    
        final Intent i = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_HOME);
        
        for (ResolveInfo r : getApplicationContext().getPackageManager().queryIntentActivities(
            i,
            PackageManager.GET_RESOLVED_FILTER)) {

            // r.filter is filled in only because GET_RESOLVED_FILTER is requested.
            if (r.filter.hasAction(
                Intent.ACTION_MAIN) && r.filter.hasCategory(
                    Intent.CATEGORY_HOME)) {
                homescreenLaunchersFound++;
            }
        }
        
        return homescreenLaunchersFound;
    }

    @Override
    protected void onResume() {
        initialize(this);
        releaseEmergencyWakeLock();
        
        // Exceptions are logged and swallowed so that super.onResume is still reached.
        try {
            // The persisted flag is checked on every resume. If it was cleared while this instance
            // existed, the resume finishes the instance instead of redrawing it.
            if (isDeviceLocked(this)) {
                assert (frontend != null);
                
                // Does nothing while the overlay exists, so repeated resumes add it only once.
                createScreen();
            } else {
                end();
            }
        } catch (Exception e) {
            Log.w("Lockscreen onResume has thrown an exception", e);
        }
        
        super.onResume();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        initialize(this);
        
        super.onCreate(savedInstanceState);
        
        // Started only by the default-launcher request. It finishes without reading or changing
        // the lock state.
        if (getIntent().hasExtra("fromPrepare")) {
            Log.i("onCreate called with \"fromPrepare\", finishing");
            
            if (getHomeScreenCount() < 3) {
            }
            
            finish();
        } else {
            
            final boolean isPhoneLocked = isDeviceLocked(this);
            Log.i("onCreate called while isPhoneLocked is "+ (isPhoneLocked ? "true" : "false"));
                
            if (isPhoneLocked) {
                // Copied into the instance field first, because getFrontendObject reads the
                // instance field.
                frontendConstructionArguments = staticFrontendConstructionArguments;
                frontend = getFrontendObject();
                
                // No frontend means the class was missing, of the wrong type, or could not be
                // constructed. The lock then ends and the persisted flag is cleared.
                if (frontend == null) {    
                    end();
                } else {
                    if (activityWatcher == null) {
                        activityWatcher  = new ActivityWatcher(getApplicationContext());
                        setActivityWatcher();
                    }
                    
                    // The content view and the overlay use the same layout id.
                    // findViewInCustomLayout searches only the overlay.
                    setContentView(frontend.getLayoutId(this));
                    createScreen();
                }
            } else {
                end();
            }
        }
        
    }
    
    /**
     * Returns null instead of throwing on any failure. Reflection runs under STATIC_LOCK so the
     * class name cannot change midway.
     */
    private Frontend getFrontendObject() {
        Frontend frontend = null;
            
        try {
            synchronized (STATIC_LOCK) {
                if (staticFrontendClassName == null) {
                    Log.e("staticFrontendClassName is null");
                } else {
                    final String className = staticFrontendClassName;
                    Log.i(className);
                    
                    final Class<Frontend> baseClass = Frontend.class;
                    final Class<?> clazz = Class.forName(className);
                    
                    if (!baseClass.isAssignableFrom(clazz)) {
                        Log.e(className + " is not derived from " + baseClass.getName());
                    } else {
                        if (frontendConstructionArguments == null) {
                            // With no arguments, the class needs an accessible no-argument
                            // constructor.
                            frontend = (Frontend) clazz.newInstance();
                        } else {
                            final Constructor<?> constructor = 
                                findConstructorTakingParcelableSublcass(clazz);
                                
                            // If the argument's runtime type does not fit the parameter,
                            // newInstance throws. The exception is caught below and yields null.
                            frontend = (Frontend) constructor.newInstance(frontendConstructionArguments);
                        }
                    }
                }
            }
        } catch (final Exception e) {
            Log.e("Could not create Frontend object", e);
        }
        
        return frontend;
    }
    
    /**
     * Takes the first declared constructor with a single Parcelable-assignable parameter.
     * getDeclaredConstructors has no fixed order, so with several candidates the choice is not
     * fixed.
     */
    private Constructor<?> findConstructorTakingParcelableSublcass(Class<?> clazz) {
        Constructor<?> result = null;
        
        for (Constructor<?> constructor : clazz.getDeclaredConstructors()) {
            final Class<?>[] argumentTypes = constructor.getParameterTypes();
            
            if (argumentTypes.length == 1 && Parcelable.class.isAssignableFrom(argumentTypes[0])) {
                result = constructor;
                break;
            }
        }
        
        if (result == null) {
            throw new RuntimeException(
                "Frontend class does not declare a " + "constructor taking exactly one " + 
                "Parcelable-derived parameter");
        }
        
        return result;
    }

    @Override
    protected void onDestroy() {
        // The overlay belongs to the WindowManager, not to this Activity's window. It must be
        // removed explicitly or it outlives the Activity.
        if (rootView != null) {
            final WindowManager windowManager = 
                (WindowManager) getApplicationContext().getSystemService(Context.WINDOW_SERVICE);
            
            windowManager.removeView(rootView);
            rootView = null;
        }
        // A recreated instance polls on its own; this one must stop reposting.
        stopActivityManagerPolling();
        releaseEmergencyWakeLock();
        
        super.onDestroy();
    }
    
    /**
     * Adds the frontend layout as a separate full-screen system window above all others. Nothing
     * happens while rootView is already set.
     */
    private void createScreen() {
        synchronized (nonStaticLock) {
            if (rootView == null) {
                // Full screen system window that covers all other windows
                final WindowManager.LayoutParams windowParams = new WindowManager.LayoutParams(
                    this.getWindowManager().getDefaultDisplay().getWidth(),
                    this.getWindowManager().getDefaultDisplay().getHeight(),
                    WindowManager.LayoutParams.TYPE_SYSTEM_ERROR, 
                    WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN,
                    PixelFormat.TRANSLUCENT); 
            
                // Fully opaque, despite the translucent pixel format.
                windowParams.alpha = 1f;
            
                final WindowManager windowManager = 
                    (WindowManager) getApplicationContext().getSystemService(Context.WINDOW_SERVICE);
                final LayoutInflater layoutInflater = 
                    LayoutInflater.from(getApplicationContext());
        
                assert (frontend != null);
                // A fresh view tree, separate from the Activity's content view.
                final ViewGroup groupElement = 
                    (ViewGroup) layoutInflater.inflate(
                        frontend.getLayoutId(this), 
                        null,
                        true);
                synchronized (paramSet) {
                    // The Activity's own window gets the same attributes only once
                    if (!paramSet) {
                        getWindow().setAttributes(windowParams);
                        paramSet = true;
                    }
                }
                // If addView throws, rootView stays null, so a later call tries again.
                windowManager.addView(groupElement, windowParams);
            
                rootView = groupElement;
                assert (rootView != null);
                // Runs only after rootView is set, because findViewInCustomLayout searches
                // rootView.
                frontend.setEventHandlers(this);
            }
        } 
    }
    
    /**
     * Registers activityWatcher through framework methods reached by reflection. A missing method
     * falls back to polling. Any other failure is only logged, which leaves neither a watcher nor
     * polling.
     */
    private void setActivityWatcher() {
        try {
            final Method  
                 getDefaultActivityManagerMethod = 
                java.lang.Class.forName("android.app.ActivityManagerNative").getMethod("getDefault");
            // The receiver is null because getDefault is static.
            final Object activityManager = getDefaultActivityManagerMethod.invoke(null);
            
            final Class<?> activityManagerInterface = Class.forName("android.app.IActivityManager");
            final Method setActivityWatcherMethod = 
                activityManagerInterface.getMethod(
                    "registerActivityWatcher", 
                    IActivityWatcher.class);
            
            setActivityWatcherMethod.invoke(activityManager, activityWatcher);
        } catch (NoSuchMethodException nsme) {
            Log.w("Polling fallback", nsme);
            activityWatcher = null;
            startActivityManagerPolling();
        } 
        catch (Exception e) {
            Log.e("setActivityWatcher failed", e);
        }
    }
    
    /**
     * The screen is kept on for the emergency dialer only until the lock screen is back.
     */
    private void releaseEmergencyWakeLock() {
        if (emergencyWakeLock != null && emergencyWakeLock.isHeld()) {
            emergencyWakeLock.release();
        }
    }
    
    private void startActivityManagerPolling() {
        pollingHandler.post(periodicPolling);
    }
    
    private void stopActivityManagerPolling() {
        pollingHandler.removeCallbacks(periodicPolling);
    }
    
    @SuppressLint("Wakelock")
    private void startEmergencyCallActivity() {
        Log.i("emergency call");
        
        // The overlay goes first so the dialer can be seen. Then the screen is switched off, the
        // thread waits, the screen is woken, and the dialer starts.
        if (rootView != null) {
            final WindowManager windowManager = 
                (WindowManager) getApplicationContext().getSystemService(Context.WINDOW_SERVICE);
            
            windowManager.removeView(rootView);
            rootView = null;
        }
            
        ((DevicePolicyManager) getApplicationContext().getSystemService(
            Context.DEVICE_POLICY_SERVICE)).lockNow();

        // Blocks the calling thread for up to 500 ms. Nothing in this class notifies the monitor,
        // so only an interrupt shortens the wait.
        synchronized (nonStaticLock) {
            try {
                this.nonStaticLock.wait(EMERGENCY_SCREEN_DELAY_MILLISECONDS);
            } catch (InterruptedException e) {
                Log.w("IkarusLockScreen's sleep was interrupted", e);
            }
        }

        final PowerManager powerManager = (PowerManager) getSystemService(Context.POWER_SERVICE);
        
        emergencyWakeLock = powerManager.newWakeLock(
            PowerManager.SCREEN_BRIGHT_WAKE_LOCK | PowerManager.ACQUIRE_CAUSES_WAKEUP, 
            IkarusLockScreen.class.getName() + ".wakeLock");
        emergencyWakeLock.acquire();

        // restartIfNotOnTop lets the EmergencyDialer through, so the lock does not relaunch over
        // this screen.
        final Intent intent = new Intent(ACTION_EMERGENCY_DIAL);
        intent.setFlags(
            Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS | 
            Intent.FLAG_ACTIVITY_NEW_TASK);
        
        startActivity(intent);
    }
    
    /**
     * The flag is cleared first so the watcher and polling stop relaunching. The alarm is stopped
     * and the Activity finished even if launching a home screen throws.
     */
    private void end() {
        try {
            setDeviceLocked(this, false);
            stopActivityManagerPolling();
            
            if (!startLastUsedHomescreenActivity()) {
                startFirstFoundHomescreenActivity();
            }
        } finally {
            try {
                Alarm.stop();
            } finally {
                finish();
            }
        }
    }
    
    /**
     * Skips entries whose class name matches this Activity. If no other home activity exists,
     * nothing is started.
     */
    private void startFirstFoundHomescreenActivity() {
        PackageManager pm = getPackageManager();
        Intent startIntent = new Intent(
            Intent.ACTION_MAIN,
            null);
        startIntent.addCategory(Intent.CATEGORY_HOME);
        
        for (ResolveInfo r : pm.queryIntentActivities(
            startIntent,
            0)) {
            final ComponentName currentLaunchActivity =
                new ComponentName(
                r.activityInfo.applicationInfo.packageName,
                r.activityInfo.name);
                
            if (!currentLaunchActivity.getClassName().equals(getClass().getName())) {
                // Launch the first home screen that is not this Activity
                final Intent launchIntent = new Intent(Intent.ACTION_MAIN);
                launchIntent.addCategory(Intent.CATEGORY_LAUNCHER);
                    
                launchIntent.setFlags(
                    Intent.FLAG_ACTIVITY_NEW_TASK | 
                    Intent.FLAG_ACTIVITY_CLEAR_TOP | 
                    Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
                launchIntent.setComponent(currentLaunchActivity);
        
                startActivity(launchIntent);
                break;
            }
        }
    }
    
    /**
     * Returns true only when the remembered launcher was started. An entry that no longer
     * resolves, or fails to start, is cleared, so the next end() goes straight to the first home
     * screen found.
     */
    private boolean startLastUsedHomescreenActivity() {
        final String lastUsedHomeScreen = 
            Storage.getInstance().getString(this, StorageKeys.LAST_USED_HOME_SCREEN);
            
        if (lastUsedHomeScreen != null && !lastUsedHomeScreen.equals("")) {
            final Intent launchIntent = new Intent(Intent.ACTION_MAIN);
            launchIntent.addCategory(Intent.CATEGORY_LAUNCHER);
            
            // The stored value must be in the package/class form that unflattenFromString parses.
            launchIntent.setComponent(ComponentName.unflattenFromString(lastUsedHomeScreen));
            launchIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                
            final List<ResolveInfo> list = 
                getPackageManager().queryIntentActivities(launchIntent, 
                PackageManager.MATCH_DEFAULT_ONLY);
            
            // Queried first so that an uninstalled launcher is detected without relying on the
            // exception.
            if(list.size() > 0) {
                try {
                    startActivity(launchIntent);
                    return true;
                } catch (ActivityNotFoundException e) {
                    Log.e(
                        "ActivityNotFoundException was thrown at redirecting to another " +
                        "Homescreen, even though queryIntent returned it: " + e.toString());
                }
            }
            
            Log.i("Can't find the previous default homescreen, was it uninstalled?");
            
            Storage.getInstance().setString(this, StorageKeys.LAST_USED_HOME_SCREEN, "");
            
            if (getHomeScreenCount() < 3) {
                Log.i("Removed PackageManagerSetting from LockScreen.");
            }
        }
        
        return false;
    }
    
    /**
     * Only the base activity of the most recent task is examined. Any exception is logged and
     * swallowed, so the polling loop still reposts itself.
     */
    private static void restartIfNotOnTop(Context context) {
        assert (context != null);
        
        try {
            if (Storage.getInstance().getBoolean(context, StorageKeys.DEVICE_LOCKED)) {
                final List<ActivityManager.RunningTaskInfo> list = ((ActivityManager)context.getApplicationContext().getSystemService(Context.ACTIVITY_SERVICE)).getRunningTasks(1);
                final String className = list.get(0).baseActivity.getClassName();
        
                Log.i(className);
                
                final boolean isLockscreen = IkarusLockScreen.class.getName().equals(className);
                // The call and emergency dialer screens are let through, so calls can go ahead
                // while the device is locked.
                final boolean inCall =
                    className.equals("com.android.phone.OutgoingCallBroadcaster") || 
                    className.equals("com.android.phone.InCallScreen") ||
                    className.equals("com.android.phone.EmergencyDialer");
        
                if (!isLockscreen && !inCall) {
                    Log.i("Relaunching");
                    restart(context);
                } 
            }
        } catch (Exception e) {
            Log.w("General exception: " + e.toString());
        }
    }
    
    /**
     * Relaunches from the application context, which is why NEW_TASK is set. If that throws, a
     * plain HOME intent is sent, and it reaches this Activity only while it is the default
     * launcher.
     */
    private static void restart(Context context) {
        assert (context != null);
        
        try {
            final Intent i = new Intent(context, IkarusLockScreen.class);
            i.setFlags(
                Intent.FLAG_ACTIVITY_NEW_TASK | 
                Intent.FLAG_ACTIVITY_CLEAR_TOP | 
                Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
            context.getApplicationContext().startActivity(i);
        }
        catch (Exception e) {
            Log.w("reloading failed on first attempt, reason: " + e.toString());
            
            try {
                final Intent homescreenIntent = new Intent();
                homescreenIntent.addCategory(Intent.CATEGORY_HOME);
                homescreenIntent.setAction(Intent.ACTION_MAIN);
                homescreenIntent.setFlags(
                    Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                
                context.startActivity(homescreenIntent);
            } catch (Exception e1) {
                Log.e("reloading failed on second attempt, reason: " + e1.toString());
            }
        }
    }
    
    /**
     * Searches only the overlay. With rootView null, the lookup throws NullPointerException.
     */
    private View findViewInViewGroup(int id) {
        return findViewInViewGroup(id, rootView);
    }
    
    // Depth-first search for the view with the given id, starting at the given view.
    private View findViewInViewGroup(int id, View view) {
        if (view instanceof ViewGroup) {
            final ViewGroup group = (ViewGroup) view;
            
            for (int index = 0; index < group.getChildCount(); index++) {
                final View result = findViewInViewGroup(id, group.getChildAt(index));
                
                if (result != null) {
                    return result;
                }
            }
        }
        
        // Children are checked before the view itself, so a matching ancestor wins only when no
        // descendant matches.
        return view.getId() == id ? view : null;
    }
    
    public static void enableInPackageManager(Context context, boolean enable) {
        if (context == null) { throw new NullPointerException("context cannot be null"); }
        
        // DONT_KILL_APP keeps the calling process alive across the component state change.
        context.getApplicationContext().getPackageManager().setComponentEnabledSetting(
            new ComponentName(context, IkarusLockScreen.class),
            enable 
                ? PackageManager.COMPONENT_ENABLED_STATE_ENABLED 
                : PackageManager.COMPONENT_ENABLED_STATE_DISABLED,
            PackageManager.DONT_KILL_APP);
    }
    
    /**
     * Its callbacks arrive on a binder thread, not the main thread.
     */
    private static final class ActivityWatcher extends IActivityWatcher.Stub {

        private final Context context;
        
        ActivityWatcher(Context context) {
            // The application Context, so the static watcher keeps no Activity alive.
            this.context = context;
        }

        @Override public void activityResuming(int pid) throws RemoteException {
            restartIfNotOnTop(this.context);
        }

        @Override
        public void closingSystemDialogs(String reason) throws RemoteException {
            // Not interested in other events
        }
    }
    
    /**
     * The class that each Frontend implementation needs to extend. The implementation can 
     * provide support to be constructed with Parcelable objects.
     */
    public static abstract class Frontend {
        
        /**
         * Called to get the layout that is set as Activity's content view.
         * 
         * @param context The lock screen's context.
         */
        protected abstract int doGetLayoutId(Context context);
        
        /**
         * Called after the layout is shown. At this point the findViewInCustomLayout method can 
         * be called. So center method to implement logic, such as calling 
         * startEmergencyCallActivity when the emergency button gets pressed.
         * 
         * @param lockScreen The lock screen.
         */
        protected abstract void doSetEventHandlers(IkarusLockScreen lockScreen);
        
        /**
         * Gets the view from the lock screen's layout that has the provided id set.
         * 
         * @param id The id of the view to get in Layout XML. 
         * @param lockScreen The lock screen.
         */
        protected final View findViewInCustomLayout(IkarusLockScreen lockScreen, int id) {
            // Valid only once the overlay exists, that is from doSetEventHandlers onward. A
            // missing id throws instead of returning null.
            if (lockScreen == null) { throw new NullPointerException("lockScreen cannot be null"); }
            
            initialize(lockScreen);
            
            final View result = lockScreen.findViewInViewGroup(id);
            
            if (result == null) {
                throw new RuntimeException("Layout does not contain a View with id " + id);
            }
            
            return result;
        }
        
        /**
         * Removes the lock screen view, locks the device and starts the emergency dialer. If 
         * this fails, the lock screen is ended.
         * 
         * @param lockScreen The IkarusLockScreen to call.
         */
        protected final void startEmergencyCallActivity(IkarusLockScreen lockScreen) {
            // Failures after the null check end the lock. A null lockScreen still propagates,
            // because initialize in the catch block rejects it as well.
            try {
                if (lockScreen == null) { 
                    throw new NullPointerException("lockScreen cannot be null"); 
                }
                
                initialize(lockScreen);
                lockScreen.startEmergencyCallActivity();
            } catch (Exception e) {
                Log.e("Cannot start emergency call", e);
                
                initialize(lockScreen);
                endLockScreen(lockScreen);
            }
        }
        
        /**
         * Ends the lock screen from displaying.
         * 
         * @param lockScreen The IkarusLockScreen to call.
         */
        protected final void endLockScreen(IkarusLockScreen lockScreen) {
            if (lockScreen == null) { 
                throw new NullPointerException("lockScreen cannot be null"); 
            }
            
            initialize(lockScreen);
            lockScreen.end();
        }
        
        private int getLayoutId(Context context) {
            assert (context != null);
            return doGetLayoutId(context);
        }
        
        private void setEventHandlers(IkarusLockScreen lockScreen) {
            assert (lockScreen != null);
            doSetEventHandlers(lockScreen);
        }
        
    }
    
    /**
     * Alarm.init runs at most once per process, with the first Context seen. Later contexts are
     * ignored.
     */
    private static void initialize(Context context) {
        if (context == null) { throw new NullPointerException("context cannot be null"); }
        
        synchronized (STATIC_LOCK) {
            if (!initialized) {
                initialized = true;

                Alarm.init(context);
            }
        }
    }
    
    /**
     * An interface to get callbacks on requests from setting the IkarusLockScreen as the current
     * default launcher ("homescreen").
     */
    public interface DefaultLauncherRequestListener {
    
        /**
         * Gets called when requestToBeSetAsDefaultLauncher is called.
         */
        void onRequestMade();
    }
    
    /**
     * Has no behaviour of its own. It is only switched on and off around the default-launcher
     * request.
     */
    public static final class SelectionHelper extends Activity {
    }
    
    private static final class StorageKeys {
        /**
         * Every key is prefixed with this package name so it cannot clash with other keys in the
         * shared storage.
         */
        private static String getFullKey(String key) {
            return "com.telnolin.android.theftprotection." + key;
        }
        
        /**
         * Defaults are "not locked" and an empty launcher string. startLastUsedHomescreenActivity
         * treats the empty string the same as null.
         */
        private static final StorageKey DEVICE_LOCKED =
            new StorageKey(getFullKey("deviceLocked"), Boolean.class, false);
        private static final StorageKey LAST_USED_HOME_SCREEN =
            new StorageKey(getFullKey("lastUsedHomeScreen"), String.class, "");
    }
    
}
