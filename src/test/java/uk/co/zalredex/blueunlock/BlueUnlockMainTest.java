/*
 * Robolectric tests that build BlueUnlockMain through its whole lifecycle and drive it as a user
 * would, by tapping preference rows and dialog buttons. Results are read back through
 * BlueUnlockPreference, which shares the app's preference storage. The Bluetooth adapter is
 * switched on in setUp, and single tests turn it off or mark it unsupported. Every tap is followed
 * by idling the main looper, so posted work such as dialog handling runs before the assertions.
 * The cases cover the preference list, the dialogs for missing or disabled Bluetooth, the device
 * and app pickers, the seek bar override and its effect on the service, and the action buttons.
 */
package uk.co.zalredex.blueunlock;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.app.KeyguardManager;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Looper;
import android.preference.CheckBoxPreference;
import android.preference.PreferenceActivity;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.RadioButton;

import java.io.File;
import java.time.Duration;
import java.util.Arrays;
import java.util.HashSet;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowBluetoothAdapter;

/** The settings screen, started as the launcher starts it. */
@RunWith(RobolectricTestRunner.class)
public class BlueUnlockMainTest {

	private Application app;
	private BlueUnlockPreference preferences;

	@Before
	public void setUp() {
		app = RuntimeEnvironment.getApplication();
		preferences = new BlueUnlockPreference(app);
		// With the adapter on, start() reaches the normal screen instead of the enable request or
		// the unsupported dialog.
		shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
	}

	private BlueUnlockMain start() {
		// setup() drives create, start, post-create, resume and visible, so the preference screen
		// is fully built.
		return Robolectric.buildActivity(BlueUnlockMain.class).setup().get();
	}

	/** Taps the preference with this key on the screen. */
	static void click(PreferenceActivity activity, String key) {
		// The root adapter flattens the screen into rows. The matching row is found by identity
		// against findPreference, and onItemClick at that position acts as a tap; the view
		// arguments are unused and passed as null.
		ListAdapter adapter = activity.getPreferenceScreen().getRootAdapter();
		for (int i = 0; i < adapter.getCount(); i++) {
			if (adapter.getItem(i) == activity.findPreference(key)) {
				activity.getPreferenceScreen().onItemClick(null, null, i, i);
			}
		}
		idle();
	}

	static void idle() {
		// Runs every task already posted to the main looper without advancing the clock.
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void screenListsEveryPreferenceAndStoresThemUnderItsName() {
		BlueUnlockMain activity = start();
		for (String key : new String[] { "enabled", "allowedlist", "timeout", "launchApp", "appToLaunch",
				"override", "manualLock", "debug", "contactButton", "rateButton", "sendDebugButton" }) {
			assertNotNull(key, activity.findPreference(key));
		}
		// The checkboxes start unchecked in fresh storage, so one tap each must turn all four
		// getters true.
		click(activity, "enabled");
		click(activity, "launchApp");
		click(activity, "manualLock");
		click(activity, "debug");
		assertTrue(preferences.getEnabled() && preferences.getStartApp() && preferences.getManualLock()
				&& preferences.getDebugMode());
		assertTrue(((CheckBoxPreference) activity.findPreference("enabled")).isChecked());
	}

	/** The latest alert has this title, and its OK closes the screen. */
	private void okClosesScreen(BlueUnlockMain activity, int title) {
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(app.getString(title), shadowOf(dialog).getTitle());
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		idle();
		assertTrue(activity.isFinishing());
	}

	@Test
	public void noBluetoothShowsNotSupportedAndOkCloses() {
		// The static flag marks Bluetooth as unsupported before the activity is built.
		ShadowBluetoothAdapter.setIsBluetoothSupported(false);
		BlueUnlockMain activity = start();
		okClosesScreen(activity, R.string.no_bluetooth_dialog_title);
	}

	@Test
	public void bluetoothOffAsksToEnableThenListsDevicesOrCloses() {
		BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
		shadowOf(adapter).setEnabled(false);
		BlueUnlockMain activity = start();
		// With the adapter off, the activity asks for it to be enabled with
		// startActivityForResult. The captured request is later handed back through receiveResult
		// to play the user's answer.
		Intent request = shadowOf(activity).getNextStartedActivityForResult().intent;
		assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE, request.getAction());

		// The adapter is turned on and given one paired device before OK comes back, so the
		// allowed list is rebuilt from bonded devices, and its values are their addresses.
		shadowOf(adapter).setEnabled(true);
		BluetoothDevice car = adapter.getRemoteDevice("00:11:22:33:44:55");
		shadowOf(adapter).setBondedDevices(new HashSet<>(Arrays.asList(car)));
		shadowOf(activity).receiveResult(request, BlueUnlockMain.RESULT_OK, null);
		assertEquals(Arrays.asList("00:11:22:33:44:55"),
				Arrays.asList(((MultiSelectDeviceListPreference) activity.findPreference("allowedlist")).getEntryValues()));

		// When the user cancels and the adapter is still off, the enable-Bluetooth dialog is
		// shown, and its OK finishes the activity.
		shadowOf(adapter).setEnabled(false);
		shadowOf(activity).receiveResult(request, BlueUnlockMain.RESULT_CANCELED, null);
		okClosesScreen(activity, R.string.enable_bluetooth_dialog_title);
	}

	@Test
	public void allowedDevicesListsPairedDevicesAndSavesTheChecked() {
		BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
		BluetoothDevice car = adapter.getRemoteDevice("00:11:22:33:44:55");
		BluetoothDevice watch = adapter.getRemoteDevice("AA:BB:CC:DD:EE:FF");
		shadowOf(car).setName("Car");
		shadowOf(watch).setName("Watch");
		// Entries are device names and values are addresses. The bonded set has no fixed order, so
		// the names are compared as a set and the watch's row is looked up by address.
		shadowOf(adapter).setBondedDevices(new HashSet<>(Arrays.asList(car, watch)));
		BlueUnlockMain activity = start();
		MultiSelectDeviceListPreference devices = (MultiSelectDeviceListPreference) activity.findPreference("allowedlist");
		assertEquals(new HashSet<>(Arrays.asList("Car", "Watch")), new HashSet<>(Arrays.asList(devices.getEntries())));

		click(activity, "allowedlist");
		AlertDialog dialog = (AlertDialog) devices.getDialog();
		int watchIndex = Arrays.asList(devices.getEntryValues()).indexOf("AA:BB:CC:DD:EE:FF");
		// Ticks only the watch's row; OK then saves that single address.
		dialog.getListView().performItemClick(null, watchIndex, watchIndex);
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		idle();
		assertEquals("AA:BB:CC:DD:EE:FF", preferences.getAllowedList());

		// a tick that was cancelled is gone when the list opens again
		click(activity, "allowedlist");
		((AlertDialog) devices.getDialog()).getListView().performItemClick(null, 1 - watchIndex, 1 - watchIndex);
		// With two rows, 1 - watchIndex is the car's row. Its tick is dropped by cancel, so after
		// reopening, OK saves only the watch again.
		devices.getDialog().cancel();
		idle();
		click(activity, "allowedlist");
		((AlertDialog) devices.getDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		idle();
		assertEquals("AA:BB:CC:DD:EE:FF", preferences.getAllowedList());
	}

	@Test
	public void appListShowsLauncherAppsAndSavesTheTappedOne() throws Exception {
		// an app with no icon of its own gets the system's default, which is not a bitmap
		ComponentName notes = new ComponentName("org.example.notes", "org.example.notes.Main");
		IntentFilter launcher = new IntentFilter(Intent.ACTION_MAIN);
		launcher.addCategory(Intent.CATEGORY_LAUNCHER);
		shadowOf(app.getPackageManager()).addActivityIfNotPresent(notes);
		shadowOf(app.getPackageManager()).addIntentFilterForActivity(notes, launcher);
		BlueUnlockMain activity = start();
		ApplicationListPreference apps = (ApplicationListPreference) activity.findPreference("appToLaunch");
		// The app entries are loaded off the main thread. This polls up to 500 times at 10 ms
		// (about 5 s), idling the looper each time so the posted result can land.
		for (int i = 0; i < 500 && apps.getEntries() == null; i++) {
			Thread.sleep(10);
			idle();
		}
		// Two launcher entries: the notes activity registered above and one more the package
		// manager already lists.
		assertEquals(2, apps.getEntries().length);
		// Icons are turned into bitmaps 48 pixels wide, which the cast to BitmapDrawable also
		// checks.
		assertEquals(48, ((BitmapDrawable) apps.icons[0]).getBitmap().getWidth());

		// Entry values take the form class name, then "@", then package name.
		String value = "org.example.notes.Main@org.example.notes";
		int index = Arrays.asList(apps.getEntryValues()).indexOf(value);
		click(activity, "appToLaunch");
		ListView list = ((AlertDialog) apps.getDialog()).getListView();
		// Clicking the row view the adapter builds both saves the choice and closes the dialog, so
		// getDialog() returns null.
		list.getAdapter().getView(index, null, list).performClick();
		idle();
		assertEquals(value, preferences.getAppToStart());
		assertNull(apps.getDialog());

		click(activity, "appToLaunch");
		list = ((AlertDialog) apps.getDialog()).getListView();
		// The reopened list marks the saved value's radio button and clears the other row's.
		RadioButton chosen = list.getAdapter().getView(index, null, list).findViewById(R.id.radioButton);
		RadioButton other = list.getAdapter().getView(1 - index, null, list).findViewById(R.id.radioButton);
		assertTrue(chosen.isChecked());
		assertFalse(other.isChecked());
	}

	@Test
	public void seekBarStoresOverrideThatTheServiceRelocksAfter() {
		BlueUnlockMain activity = start();
		SeekBarPreference override = (SeekBarPreference) activity.findPreference("override");
		click(activity, "override");
		// The progress is set through the package-visible field, not by dragging.
		override.seekBar.setProgress(2);
		((AlertDialog) override.getDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		idle();
		click(activity, "override");
		override.seekBar.setProgress(7);
		((AlertDialog) override.getDialog()).getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		idle();
		assertEquals(2, preferences.getOverride());

		// Starts the service with the unlock action directly, without a broadcast.
		Robolectric.buildService(BlueUnlockRemoteService.class,
				new Intent().putExtra(BlueUnlockMain.EXTRA_ACTION, BlueUnlockMain.EXTRA_ACTION_UNLOCK))
				.create().startCommand(0, 1);
		KeyguardManager.KeyguardLock lock = app.getSystemService(KeyguardManager.class).newKeyguardLock("test");
		// An override of 2 is taken as minutes, so the relock falls at 120 s: still unlocked at
		// 119 s, locked one second later.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(119));
		assertFalse(shadowOf(lock).isEnabled());
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		assertTrue(shadowOf(lock).isEnabled());
	}

	@Test
	public void buttonsSendMailOpenTheMarketAndAttachTheLog() {
		// Debug mode makes the log file exist, so the debug button has something to attach.
		preferences.getEditor().putBoolean("debug", true).commit();
		BlueUnlockMain activity = start();
		click(activity, "contactButton");
		Intent mail = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_SEND, mail.getAction());
		assertEquals("contact@app-support.example", mail.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);

		click(activity, "rateButton");
		assertEquals(Uri.parse("market://details?id=uk.co.zalredex.blueunlock"),
				shadowOf(activity).getNextStartedActivity().getData());

		click(activity, "sendDebugButton");
		Uri log = shadowOf(activity).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_STREAM);
		// The attached stream is the log file named by the preferences, and that file exists on
		// disk.
		assertEquals(preferences.getLogfileName(), log.getPath());
		assertTrue(new File(log.getPath()).exists());
	}
}
