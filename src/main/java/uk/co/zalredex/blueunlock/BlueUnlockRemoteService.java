/*
 * Reacts to Bluetooth connect and disconnect actions passed in the start intent's extras. On
 * connect it disables the keyguard, can launch a chosen app, and can wake the screen for a set
 * number of seconds. On disconnect it re-enables the keyguard and lets the screen go off. Settings
 * are reread on every start, and two Handlers schedule delayed work: BlueUnlockTerminator locks
 * again after the override minutes, and BlueUnlockWakelockTerminator releases the wakelock after
 * the timeout. With manual locking on, disconnects are ignored and a notification is posted
 * instead; tapping it restarts the service with no extras, which locks the phone.
 */
package uk.co.zalredex.blueunlock;

import android.app.KeyguardManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.bluetooth.BluetoothDevice;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.PowerManager;

import uk.co.zalredex.sdlogger.SdLogger;

/**
 * <p/>
 * Starts activities, disables the Keyguard, obtains wakelock
 * <p/>
 * Switches screen on and disables keyguard when a bluetooth device connects.
 *
 */
public class BlueUnlockRemoteService extends Service {
    /**
     * Rebuilt from the application context on every onStart, so a changed setting applies from the
     * next event.
     */
    protected BlueUnlockPreference preferences;
    /**
     * Created lazily by unlockPhone or lockPhone and then reused, so disable and reenable act on
     * the same lock object; cleared in onDestroy.
     */
    private KeyguardManager.KeyguardLock keyguardLock;
    private KeyguardManager keyguardManager;
    private PowerManager powerManager;
    /**
     * Created only in screenOn while timeout is positive, and set back to null after each release
     * so the next screenOn builds a new one.
     */
    private PowerManager.WakeLock wakelock;
    /**
     * Holds either a plain package name or "activity@package"; unlockPhone tells the two apart by
     * the "@".
     */
    private String appToLaunch;
    private boolean launchApp;
    /**
     * Screen-on time in seconds; 0 or less means the screen is never woken.
     */
    private int timeout;
    /**
     * Minutes after a connect until the phone is locked again; 0 or less turns the timer off.
     */
    private int override;
    /**
     * Both Handlers are created on first use inside onStart, so they post their Runnables to the
     * service's main thread.
     */
    private Handler wakelockServiceHandler;
    private Handler overrideServiceHandler;

    /**
     * Started-only service; returning null refuses every bind request.
     */
    public IBinder onBind(Intent intent) {
        return null;
    }

    public void onCreate() {
        super.onCreate();

    }

    /**
     * Each call reloads settings and handles one action. Any exception is caught and logged, so a
     * failing step, including a null intent, does not propagate out of the start callback.
     */
    public void onStart(Intent intent, int startId) {

        try {
            preferences = new BlueUnlockPreference(getApplicationContext());
            timeout = preferences.getTimeout();
            launchApp = preferences.getStartApp();
            appToLaunch = preferences.getAppToStart();
            override = preferences.getOverride();

            // A start with no extras at all takes the else branch at the end of this block.
            Bundle bundle = intent.getExtras();

            if (bundle != null) {
                String msg = bundle.getString(BlueUnlockMain.EXTRA_ACTION);
                SdLogger.write(preferences, "ACTION = " + msg);
                // The managers are looked up before either action is handled, because unlockPhone,
                // lockPhone and the screen methods all use them.
                keyguardManager = (KeyguardManager) getSystemService(Context.KEYGUARD_SERVICE);
                powerManager = (PowerManager) getSystemService(Context.POWER_SERVICE);
                if (BluetoothDevice.ACTION_ACL_CONNECTED.equals(msg)) {
                    SdLogger.write(preferences, "bluetooth connection intent received. Calling unlockPhone()");

                    if (override > 0) {
                        // Minutes to milliseconds, computed in int before widening to long; e.g. 5
                        // gives 300000 ms.
                        long overrideStartDelay = override * 60000;
                        if (overrideServiceHandler == null)
                            overrideServiceHandler = new Handler();
                        // Drops any lock still pending from an earlier connect, so only the latest
                        // connect's timer runs.
                        overrideServiceHandler.removeCallbacksAndMessages(null);
                        overrideServiceHandler.postDelayed(new BlueUnlockTerminator(this), overrideStartDelay);
                    }

                    if (preferences.getManualLock()) {

                        final NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

                        int icon = R.drawable.icon;
                        CharSequence tickerText = getString(R.string.notification_ticker);
                        long when = System.currentTimeMillis();

                        // with manual locking enabled, tapping the notification restarts this service to lock the phone
                        Notification notification = new Notification(icon, tickerText, when);
                        Context context = getApplicationContext();
                        CharSequence contentTitle = getString(R.string.notification_title);
                        CharSequence contentText = getString(R.string.notification_text);

                        Intent notificationIntent = new Intent(this, BlueUnlockRemoteService.class);

                        // The notification removes itself once tapped.
                        notification.flags |= Notification.FLAG_AUTO_CANCEL;

                        // The wrapped intent has no extras, so tapping the notification starts
                        // this service down the no-extras path below.
                        PendingIntent contentIntent = PendingIntent.getService(this, 0, notificationIntent, 0);

                        notification.setLatestEventInfo(context, contentTitle, contentText, contentIntent);

                        // A fixed id of 1 means a later connect replaces this notification instead
                        // of adding another.
                        notificationManager.notify(1, notification);
                    }

                    // Runs whether or not the notification was posted.
                    unlockPhone();

                }

                // With manual locking on, a disconnect leaves the phone unlocked until the
                // notification is tapped or the override timer fires.
                if (!preferences.getManualLock()) {
                    if (BluetoothDevice.ACTION_ACL_DISCONNECTED.equals(msg)) {
                        SdLogger.write(preferences, "bluetooth disconnection intent received. Calling lockPhone()");
                        lockPhone();
                    }
                }
            } else {
                if (preferences.getManualLock()) {
                    SdLogger.write(preferences, "Service called without ACTION assuming manual lock notification");
                    terminate();
                } else
                    SdLogger.write(preferences, "That's odd... Service called without ACTION");
            }
        } catch (Exception e) {
            SdLogger.write(preferences, "Something Went Wrong in onStart()");
            SdLogger.write(preferences, "Error: " + e.getMessage());
            SdLogger.write(preferences, "caused by: " + e.getCause());
        }
    }

    /**
     * Disables the keyguard, then optionally starts the configured app and wakes the screen;
     * relies on keyguardManager and powerManager having been set in onStart.
     */
    private void unlockPhone() {
        SdLogger.write(preferences, "unlockPhone(). Disabling Keyguard");

        // Reusing one lock object keeps this disable paired with a later reenable.
        if (keyguardLock == null)
            keyguardLock = keyguardManager.newKeyguardLock(BlueUnlockMain.LOG_TAG);

        if (keyguardLock != null) {
            keyguardLock.disableKeyguard();
            SdLogger.write(preferences, "Keyguard Disabled");
            if (launchApp) {
                // A blank setting launches nothing; appToLaunch must be non-null here.
                if (appToLaunch.trim().length() == 0) {
                    SdLogger.write(preferences, "Start App set to true, No Activity Selected.");
                } else if (appToLaunch.contains("@")) {
                    String[] part = appToLaunch.split("@");
                    String activityName = part[0];
                    String packageName = part[1];
                    SdLogger.write(preferences, "Starting Activity : " + activityName + " in package " + packageName);
                    if (!"".equals(packageName) && !"".equals(activityName)) {
                        Intent i = new Intent();
                        i.setAction(Intent.ACTION_MAIN);
                        i.addCategory(Intent.CATEGORY_LAUNCHER);
                        // NEW_TASK is required because a Service has no task of its own to start
                        // an activity into.
                        i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
                        i.setComponent(new ComponentName(packageName, activityName));
                        // Launch failures are logged here so the screen-on step below still runs.
                        try {
                            startActivity(i);
                        } catch (Exception e) {
                            SdLogger.write(preferences, "Could not start application: " + e.getMessage());
                            SdLogger.write(preferences, "caused by: " + e.getCause());
                        }
                    }
                } else {
                    SdLogger.write(preferences, "Starting Activity : " + appToLaunch);
                    // For a plain package name the package manager supplies its launcher intent,
                    // or null, in which case nothing starts.
                    Intent launchIntent = getPackageManager().getLaunchIntentForPackage(appToLaunch);
                    if (launchIntent != null)
                        startActivity(launchIntent);
                }
            }

            // E.g. a timeout of 30 schedules the wakelock release 30000 ms later.
            if (timeout > 0) {
                screenOn();
                SdLogger.write(preferences, "starting wakelockterminator");
                long screenTimeout = timeout * 1000;
                if (wakelockServiceHandler == null)
                    wakelockServiceHandler = new Handler();
                // Earlier pending releases are not removed, so repeated connects each schedule
                // their own screenOff.
                wakelockServiceHandler.postDelayed(new BlueUnlockWakelockTerminator(this), screenTimeout);
            }
        }
    }

    /**
     * Re-enables the keyguard and releases the wakelock if the screen is on. Called on disconnect
     * and from terminate, so it may run before unlockPhone ever created the lock.
     */
    private void lockPhone() {
        SdLogger.write(preferences, "reenabling Keyguard");

        if (keyguardLock == null)
            keyguardLock = keyguardManager.newKeyguardLock(BlueUnlockMain.LOG_TAG);

        if (keyguardLock != null) {
            keyguardLock.reenableKeyguard();
            SdLogger.write(preferences, "Keyguard Enabled");
            if (powerManager.isScreenOn())
                screenOff();
        }
    }

    /**
     * Acquires a full wake lock with ACQUIRE_CAUSES_WAKEUP so the screen turns on, and does
     * nothing if it is already on. The lock has no timeout and stays held until screenOff or
     * onDestroy releases it.
     */
    @SuppressWarnings("deprecation")
    private void screenOn() {
        SdLogger.write(preferences, "Requesting screen on");
        if (!powerManager.isScreenOn()) {
            if (wakelock == null) {
                if (timeout > 0) {
                    SdLogger.write(preferences, "Creating Wakelock");
                    wakelock = powerManager.newWakeLock(
                            PowerManager.FULL_WAKE_LOCK | PowerManager.ACQUIRE_CAUSES_WAKEUP, BlueUnlockMain.LOG_TAG);
                }
            }

            if (wakelock != null) {
                // Avoids a second acquire; wake locks are reference-counted by default and would
                // then need two releases.
                if (!wakelock.isHeld()) {
                    try {
                        SdLogger.write(preferences, "Aquire wakelock");
                        wakelock.acquire();
                    } catch (Exception e) {
                        SdLogger.write(preferences, "Something Went Wrong acquiring wakelock in screenOn()");
                        SdLogger.write(preferences, "EXCEPTION: " + e.getMessage());
                        SdLogger.write(preferences, "caused by: " + e.getCause());
                    }
                    SdLogger.write(preferences, "screen on");
                }
            }
        }
    }

    /**
     * Releases the wakelock only while the screen is on and the lock is held; releasing lets the
     * system's normal screen timeout apply rather than turning the screen off directly.
     */
    @SuppressWarnings("deprecation")
    protected void screenOff() {
        SdLogger.write(preferences, "Requesting screen off");
        if (powerManager.isScreenOn()) {
            if (wakelock != null) {
                if (wakelock.isHeld()) {
                    try {
                        wakelock.release();
                        // Nulling after release makes the next screenOn create a fresh lock.
                        wakelock = null;
                    } catch (Exception e) {
                        SdLogger.write(preferences, "Something Went Wrong releasing wakelock in screenOff()");
                        SdLogger.write(preferences, "EXCEPTION: " + e.getMessage());
                        SdLogger.write(preferences, "caused by: " + e.getCause());
                    }
                    SdLogger.write(preferences, "screen off");
                }
            }
        }
    }

    /**
     * Called by BlueUnlockTerminator and by the no-extras start; it only locks and does not stop
     * the service.
     */
    public void terminate() {
        SdLogger.write(preferences, "terminate()");
        lockPhone();
    }

    /**
     * Releases what the service holds and cancels both timers so no pending Runnable calls into
     * the destroyed service, then shuts the logger down.
     */
    @SuppressWarnings("unused")
    public void onDestroy() {
        SdLogger.write(preferences, "onDestroy()");
        if (wakelock != null) {
            if (wakelock.isHeld()) {
                try {
                    wakelock.release();
                    wakelock = null;
                } catch (Exception e) {
                    SdLogger.write(preferences, "Something Went Wrong releasing wakelock in onDestroy");
                    SdLogger.write(preferences, "EXCEPTION: " + e.getMessage());
                    SdLogger.write(preferences, "caused by: " + e.getCause());
                }
            }
        }
        // Re-enabling here keeps the keyguard from staying disabled after the service ends.
        if (keyguardLock != null) {
            keyguardLock.reenableKeyguard();
            keyguardLock = null;
        }

        if (overrideServiceHandler != null)
            overrideServiceHandler.removeCallbacksAndMessages(null);
        if (wakelockServiceHandler != null)
            wakelockServiceHandler.removeCallbacksAndMessages(null);
        powerManager = null;
        keyguardManager = null;
        SdLogger.write(preferences, "Service Destroyed");
        SdLogger.shutdown();
    }

}
