package uk.co.zalredex.blueunlock;

import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import uk.co.zalredex.sdlogger.SdLogger;

/**
 * BroadCastReceiver (un)locks phone in respect to Bluetooth device events
 * <ul>
 * <li>Uses: <b>SdLogger.write()</b></li>
 * </ul>
 * 
 */
public class BlueUnlockReceiver extends BroadcastReceiver {

	protected Context context;
	private BlueUnlockPreference preferences;

	@Override
	public void onReceive(final Context ctx, Intent intent) {
		this.context = ctx;
		// A new BlueUnlockPreference is built for each broadcast, so the current settings are read
		// every time.
		preferences = new BlueUnlockPreference(ctx);
		final boolean enabled = preferences.getEnabled();

		SdLogger.write(preferences, "============================Starting BlueUnlockReceiver===========================");
		SdLogger.write(preferences, "onReceive()");
		SdLogger.write(preferences, "All Preferences" + preferences.getAll());
		SdLogger.write(preferences, "intent = " + intent.getAction());
		// The enabled flag is checked first, so allowed() and its device lookup run only when the
		// feature is on.
		if (enabled && allowed(intent)) {
			processEvent(context, intent);
		}
	}

	/**
	 * Checks if the Bluetooth address contained by the intent is contained
	 * within the list of Bluetooth addresses stored by the preference manager
	 * 
	 * @param intent
	 *            the intent
	 * @return true if the address is contained within the allowed list, false
	 *         if not
	 */
	private boolean allowed(Intent intent) {

		boolean result = false;
		final String allowed = preferences.getAllowedList();
		final BluetoothDevice device = intent
				.getParcelableExtra(android.bluetooth.BluetoothDevice.EXTRA_DEVICE);
		SdLogger.write(preferences, "Allowed Devices = " + allowed);
		SdLogger.write(preferences, "Connected Device = " + device.getAddress());

		// This is a substring test on the stored list string. An address found anywhere in it
		// counts as allowed.
		if (allowed.contains(device.getAddress())) {
			SdLogger.write(preferences, "Device Allowed to (un)lock");
			result = true;
		} else {
			SdLogger.write(preferences, "Device not Allowed to (un)lock");
		}
		return result;
	}

	/**
	 * Starts the BlueUnlockRemoteService with the action of the received
	 * intent
	 * @param context the context
	 * @param intent the intent
	 */
	private void processEvent(Context context, Intent intent) {
		SdLogger.write(preferences, "Processing Event");
		Intent service = new Intent();
		// The explicit component means only BlueUnlockRemoteService receives this intent.
		service.setClassName("uk.co.zalredex.blueunlock",
				"uk.co.zalredex.blueunlock.BlueUnlockRemoteService");
		// The broadcast action is forwarded unchanged as EXTRA_ACTION, matching
		// EXTRA_ACTION_UNLOCK or EXTRA_ACTION_LOCK.
		service.putExtra(BlueUnlockMain.EXTRA_ACTION, intent.getAction());
		SdLogger.write(preferences, "Starting service with Action "
				+ intent.getAction());
		context.startService(service);
	}
}
