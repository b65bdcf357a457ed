/*
 * Robolectric tests that send Bluetooth broadcasts to the app's receiver, capture the service
 * intent it starts, and hand that intent to the service. This checks the receiver's filtering and
 * the service's handling together. setUp enables the feature, allows two addresses and turns the
 * screen off. Keyguard and wake lock state are then read through Robolectric shadows after each
 * service command. The cases cover filtering, unlocking on connect, locking on disconnect, the
 * manual-lock notification and destruction.
 */
package uk.co.zalredex.blueunlock;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.KeyguardManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.os.PowerManager;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowPowerManager;

import uk.co.zalredex.sdlogger.SdLogger;

/** The receiver and the service it starts, joined as Android joins them. */
@RunWith(RobolectricTestRunner.class)
public class BlueUnlockRemoteServiceTest {

	private static final String CAR = "00:11:22:33:44:55";

	private Application app;
	private BlueUnlockPreference preferences;
	private PowerManager power;
	private KeyguardManager.KeyguardLock keyguard;

	@Before
	public void setUp() {
		app = RuntimeEnvironment.getApplication();
		preferences = new BlueUnlockPreference(app);
		// Allowed addresses are stored in one string joined by "~". CAR is the second of two.
		preferences.getEditor().putBoolean("enabled", true).putString("allowedlist", "AA:BB:CC:DD:EE:FF~" + CAR)
				.commit();
		power = app.getSystemService(PowerManager.class);
		// The screen starts off, so the wake lock behaviour on connect can be seen.
		shadowOf(power).setIsInteractive(false);
		keyguard = app.getSystemService(KeyguardManager.class).newKeyguardLock("test");
	}

	/** Broadcasts the Bluetooth event and returns the service intent the receiver started, if any. */
	private Intent broadcast(String action, String address) {
		BluetoothDevice device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(address);
		app.sendBroadcast(new Intent(action).putExtra(BluetoothDevice.EXTRA_DEVICE, device));
		shadowOf(Looper.getMainLooper()).idle();
		// Returns null when the receiver started nothing, which is how ignored broadcasts are
		// detected.
		return shadowOf(app).getNextStartedService();
	}

	private ServiceController<BlueUnlockRemoteService> connect() {
		// The service is created and given the receiver's intent as start id 1. Later commands
		// reuse the same controller with ids 2 and 3.
		return Robolectric.buildService(BlueUnlockRemoteService.class,
				broadcast(BluetoothDevice.ACTION_ACL_CONNECTED, CAR)).create().startCommand(0, 1);
	}

	@Test
	public void receiverStartsTheServiceOnlyForAllowedDevicesWhileEnabled() {
		// The receiver passes the Bluetooth action on through EXTRA_ACTION.
		Intent service = broadcast(BluetoothDevice.ACTION_ACL_DISCONNECTED, CAR);
		assertEquals(BlueUnlockRemoteService.class.getName(), service.getComponent().getClassName());
		assertEquals(BluetoothDevice.ACTION_ACL_DISCONNECTED, service.getStringExtra(BlueUnlockMain.EXTRA_ACTION));

		// An address outside the allowed list starts nothing; the same happens for an allowed
		// address once the feature is disabled.
		assertNull(broadcast(BluetoothDevice.ACTION_ACL_CONNECTED, "12:34:56:78:9A:BC"));
		preferences.getEditor().putBoolean("enabled", false).commit();
		assertNull(broadcast(BluetoothDevice.ACTION_ACL_CONNECTED, CAR));
	}

	@Test
	public void connectUnlocksStartsTheAppAndKeepsTheScreenOnForTheTimeout() {
		preferences.getEditor().putBoolean("launchApp", true)
				.putString("appToLaunch", "org.example.notes.Main@org.example.notes").commit();
		connect();
		assertFalse(shadowOf(keyguard).isEnabled());
		assertEquals(new ComponentName("org.example.notes", "org.example.notes.Main"),
				shadowOf(app).getNextStartedActivity().getComponent());
		PowerManager.WakeLock wakelock = ShadowPowerManager.getLatestWakeLock();
		assertTrue(wakelock.isHeld());

		// Once the screen is on, the wake lock is released after the timeout: still held at 4 s
		// and released at 5 s.
		shadowOf(power).setIsInteractive(true);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4));
		assertTrue(wakelock.isHeld());
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		assertFalse(wakelock.isHeld());
	}

	@Test
	public void disconnectLocksAndReleasesTheWakelock() {
		ServiceController<BlueUnlockRemoteService> service = connect();
		shadowOf(power).setIsInteractive(true);
		// withIntent sends the disconnect to the same running service instance.
		service.withIntent(broadcast(BluetoothDevice.ACTION_ACL_DISCONNECTED, CAR)).startCommand(0, 2);
		assertTrue(shadowOf(keyguard).isEnabled());
		assertFalse(ShadowPowerManager.getLatestWakeLock().isHeld());
	}

	@Test
	public void manualLockPostsANotificationWhoseTapLocks() {
		preferences.getEditor().putBoolean("manualLock", true).putBoolean("launchApp", true)
				.putString("appToLaunch", app.getPackageName()).commit();
		ServiceController<BlueUnlockRemoteService> service = connect();
		assertEquals(BlueUnlockMain.class.getName(),
				shadowOf(app).getNextStartedActivity().getComponent().getClassName());
		service.withIntent(broadcast(BluetoothDevice.ACTION_ACL_DISCONNECTED, CAR)).startCommand(0, 2);
		// With manual lock on, a disconnect leaves the keyguard disabled.
		assertFalse(shadowOf(keyguard).isEnabled());

		Notification notification = shadowOf(app.getSystemService(NotificationManager.class))
				.getAllNotifications().get(0);
		// The notification's pending intent, run as a third command, locks the keyguard.
		service.withIntent(shadowOf(notification.contentIntent).getSavedIntent()).startCommand(0, 3);
		assertTrue(shadowOf(keyguard).isEnabled());
	}

	@Test
	public void destroyLocksReleasesTheWakelockAndTheLogGoesOn() throws Exception {
		// A 1-minute override and debug logging, so an override timer is pending and the service
		// writes to the log.
		preferences.getEditor().putBoolean("debug", true).putInt("override", 1).commit();
		ServiceController<BlueUnlockRemoteService> service = connect();
		service.withIntent(broadcast(BluetoothDevice.ACTION_ACL_CONNECTED, CAR)).startCommand(0, 2).destroy();
		assertTrue(shadowOf(keyguard).isEnabled());
		assertFalse(ShadowPowerManager.getLatestWakeLock().isHeld());
		// the screen and override timers were pending: they must not run against the destroyed service
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(2));

		// The logger still writes after the service is gone, appending to the same daily file that
		// holds "Service Destroyed".
		SdLogger.write(preferences, "after the service");
		String log = new String(Files.readAllBytes(new File(preferences.getLogfileName()).toPath()));
		assertTrue(log, log.contains("Service Destroyed") && log.contains("after the service"));
	}
}
