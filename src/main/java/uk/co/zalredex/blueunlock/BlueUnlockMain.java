/*
 * The settings screen of the app, built from an XML preference resource stored in the same shared
 * preferences file as BlueUnlockPreference. onCreate wires three buttons: send an email, open the
 * store page, and send an email with the log file attached. onStart closes the screen through a
 * dialog when there is no Bluetooth adapter; otherwise it asks to enable Bluetooth if needed and
 * fills the device list from bonded devices. On first start it also loads launcher activities on a
 * worker thread, sorted by label, and a main-thread handler passes them to the application list
 * and closes the progress dialog. onActivityResult refreshes the devices after the enable request,
 * or shows a closing dialog if Bluetooth is still off.
 */
package uk.co.zalredex.blueunlock;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.provider.ContactsContract.Contacts;

import java.util.Collections;
import java.util.List;
import java.util.Set;

import uk.co.zalredex.sdlogger.SdLogger;

/**
 * The main activity of the BlueUnlock application
 * <ul>
 * <li>Uses: <b>SdLogger.write()</b></li>
 * </ul>
 * 
 */
public class BlueUnlockMain extends PreferenceActivity {

	/**
	 * The email address to which debugging information and issues should be
	 * sent
	 */
	private static final String EMAIL = "contact@app-support.example";

	/**
	 * The log tag to be attached to all methods from this class
	 */
	protected static String LOG_TAG = "BlueUnlock";
	/**
	 * Key names for passing extra data to the intent that starts the
	 * BlueUnlockRemoteService
	 */
	protected static final String EXTRA_ACTION = "ACTION";
	/**
	 * These extras hold the ACL connected and disconnected broadcast actions, so a receiver can
	 * forward an intent's action unchanged and the service can compare it with these.
	 */
	protected static final String EXTRA_ACTION_UNLOCK = android.bluetooth.BluetoothDevice.ACTION_ACL_CONNECTED;
	protected static final String EXTRA_ACTION_LOCK = android.bluetooth.BluetoothDevice.ACTION_ACL_DISCONNECTED;

	/**
	 * The list of launchable applications installed on the device
	 */
	protected List<ResolveInfo> appsList;
	/**
	 * Null when the device has no Bluetooth adapter; getPairedDevices and onActivityResult read it
	 * without checking.
	 */
	private BluetoothAdapter bluetooth;
	private ProgressDialog dialog;
	private Handler handler;
	/**
	 * Looked up in onStart and used by the handler once the app query finishes.
	 */
	private ApplicationListPreference appsListPreference;

	private BlueUnlockPreference preferences;
	/**
	 * The projection for contact summary queries
	 */
	static final String[] CONTACTS_SUMMARY_PROJECTION = new String[] {
			Contacts._ID, Contacts.DISPLAY_NAME, Contacts.HAS_PHONE_NUMBER, };

	/**
	 * Called when the activity is first created. Initializes application and
	 * sets up the main screen
	 * 
	 * @param savedInstanceState
	 *            bundle
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The application context is used so the preference helper does not hold the activity.
		preferences = new BlueUnlockPreference(getApplicationContext());
		SdLogger.write(preferences, "Starting BlueUnlock Preferences");
		// The log file path is read once at creation, so the debug button attaches this path even
		// if it changes later.
		final String logfile = preferences.getLogfileName();
		// Must come before addPreferencesFromResource so the inflated preferences read and write
		// the same file as BlueUnlockPreference, under its key names.
		getPreferenceManager().setSharedPreferencesName(
				preferences.getSharedPreferencesName());
		addPreferencesFromResource(R.xml.preference);

		// Created during onCreate on the main thread, so handleMessage runs there and can touch
		// views after the worker thread posts.
		handler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				appsListPreference.setLaunchableApplication(appsList);
				// The progress dialog may already be gone, so it is dismissed only while still
				// showing.
				if (dialog.isShowing()) {
					dialog.dismiss();
				}
			}
		};

		Preference contactButton = findPreference("contactButton");
		contactButton
				.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
					public boolean onPreferenceClick(Preference preference) {
						SdLogger.write(preferences, "contact button clicked");
						final Intent emailIntent = new Intent(
								android.content.Intent.ACTION_SEND);
						emailIntent.setType("text/html");
						emailIntent.putExtra(android.content.Intent.EXTRA_EMAIL,
								new String[] { BlueUnlockMain.EMAIL });
						emailIntent.putExtra(
								android.content.Intent.EXTRA_SUBJECT,
								"BlueUnlock");
						startActivity(emailIntent);
						return true;
					}
				});

		Preference rateButton = findPreference("rateButton");
		rateButton
				.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
					public boolean onPreferenceClick(Preference preference) {
						SdLogger.write(preferences, "market button clicked");
						final Intent goToMarket = new Intent(Intent.ACTION_VIEW)
								.setData(Uri
										.parse("market://details?id=uk.co.zalredex.blueunlock"));
						startActivity(goToMarket);
						return true;
					}
				});

		Preference sendDebugButton = findPreference("sendDebugButton");
		sendDebugButton
				.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
					public boolean onPreferenceClick(Preference preference) {
						SdLogger.write(preferences,
								"contact with debug button clicked");
						final Intent emailIntent = new Intent(
								android.content.Intent.ACTION_SEND);
						emailIntent.setType("text/html");
						emailIntent.putExtra(android.content.Intent.EXTRA_EMAIL,
								new String[] { BlueUnlockMain.EMAIL });
						emailIntent.putExtra(
								android.content.Intent.EXTRA_SUBJECT,
								"BlueUnlock");
						// Builds a file URI from the path captured at creation.
						Uri uri = Uri.parse("file://" + logfile);
						emailIntent.putExtra(Intent.EXTRA_STREAM, uri);
						startActivity(emailIntent);
						return true;
					}
				});
	}

	@Override
	protected void onStart() {
		super.onStart();
		bluetooth = BluetoothAdapter.getDefaultAdapter();
		if (bluetooth == null) { // Device does not support Bluetooth
			SdLogger.write(preferences, "Bluetooth not supported");
			showBluetoothNotSupportedDialog();
		} else {
			if (!bluetooth.isEnabled()) {
				SdLogger.write(preferences, "Show enable bluetooth dialog");
				showEnableBluetoothDialog();
			}
			// The keys come from BlueUnlockPreference and must match the keys and preference
			// classes declared in the XML resource, or the cast fails.
			MultiSelectDeviceListPreference devices = (MultiSelectDeviceListPreference) findPreference(BlueUnlockPreference.SHARED_PREFS_ALLOWED);
			devices.setPairedDevices(getPairedDevices());

			appsListPreference = (ApplicationListPreference) findPreference(BlueUnlockPreference.SHARED_PREFS_APP_TO_LAUNCH);
			// appsList is null only until the first query finishes, so later onStart calls reuse
			// the list already passed to the preference.
			if (appsList == null) {
				dialog = new ProgressDialog(this);
				dialog.setMessage(getText(R.string.loading));
				dialog.show();
				Runnable launcherAppQuery = new Runnable() {
					public void run() {
						final PackageManager pm = getPackageManager();
						// get a list of installed apps.
						Intent mainIntent = new Intent(Intent.ACTION_MAIN, null);
						mainIntent.addCategory(Intent.CATEGORY_LAUNCHER);
						// The package query runs on the worker thread, leaving the progress dialog
						// free to show meanwhile.
						appsList = getPackageManager().queryIntentActivities(
								mainIntent, 0);
						Collections.sort(appsList,
								new ResolveInfo.DisplayNameComparator(pm));

						// The message value is never inspected; any message makes the handler
						// apply the list.
						handler.sendEmptyMessage(1);
					}
				};
				new Thread(launcherAppQuery).start();
			}
		}
	}

	/**
	 * Show a dialog indicating bluetooth is not supported on this device.
	 */
	private void showBluetoothNotSupportedDialog() {
		AlertDialog ad = new AlertDialog.Builder(this).create();
		ad.setTitle(getText(R.string.no_bluetooth_dialog_title));
		ad.setMessage(getString(R.string.no_bluetooth_dialog_message));
		ad.setButton(getString(R.string.ok),
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						finish();
					}
				});
		ad.show();
	}

	/**
	 * Request the enabling of Bluetooth and update the preference list
	 */
	private void showEnableBluetoothDialog() {
		Intent enableBtIntent = new Intent(
				BluetoothAdapter.ACTION_REQUEST_ENABLE);
		// The request code is never checked; onActivityResult checks the adapter's state instead
		// of the result code.
		startActivityForResult(enableBtIntent, 1);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode,
			Intent intent) {
		/**
		 * Update the list of bonded devices
		 */
		if (!bluetooth.isEnabled()) {
			// If Bluetooth is still off after the request, the only button closes the activity.
			AlertDialog ad = new AlertDialog.Builder(this).create();
			ad.setTitle(getText(R.string.enable_bluetooth_dialog_title));
			ad.setMessage(getString(R.string.enable_bluetooth_dialog_message));
			ad.setButton(getString(R.string.ok),
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							finish();
						}
					});
			ad.show();
		} else {
			// Refreshes the device list so newly available bonded devices appear.
			MultiSelectDeviceListPreference devices = (MultiSelectDeviceListPreference) findPreference(BlueUnlockPreference.SHARED_PREFS_ALLOWED);
			devices.setPairedDevices(getPairedDevices());
		}
	}

	/**
	 * Get bonded Bluetooth devices from the local adapter.
	 * 
	 * @return Set of bonded devices
	 */
	protected Set<BluetoothDevice> getPairedDevices() {
		// Gives the devices already bonded with the local adapter.
		return bluetooth.getBondedDevices();
	}

}
