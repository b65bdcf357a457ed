/*
 * Wraps one private shared preferences file under a fixed name, giving typed getters that return a
 * default for each missing key. It hands out editors so other classes can write values such as the
 * chosen app, and it writes the log file name itself. Its DebugContext methods supply a log tag
 * and a dump of all stored values for logging.
 */
package uk.co.zalredex.blueunlock;

import android.content.Context;
import android.content.SharedPreferences;

import uk.co.zalredex.sdlogger.DebugContext;

public class BlueUnlockPreference implements DebugContext {

	private static final String LOG_TAG = "BlueUnlock";

	Context context;

	/**
	 * These two keys are also looked up with findPreference by the settings screen, so they must
	 * match the keys in its XML resource.
	 */
	protected static final String SHARED_PREFS_ALLOWED = "allowedlist";
	protected static final String SHARED_PREFS_APP_TO_LAUNCH = "appToLaunch";
	private static final String SHARED_PREFS_NAME = "zalredex.blueunlock";
	private static final String SHARED_PREFS_ENABLED = "enabled";
	private static final String SHARED_PREFS_TIMEOUT = "timeout";
	private static final String SHARED_PREFS_LAUNCH_APP = "launchApp";
	private static final String SHARED_PREFS_OVERRIDE = "override";
	private static final String SHARED_PREFS_DEBUG = "debug";
	private static final String SHARED_PREFS_LOGFILE = "logfile";
	private static final String SHARED_PREFS_ADMIN = "admin";
	private static final String SHARED_PREFS_MANUAL_LOCK = "manualLock";

	/**
	 * MODE_PRIVATE limits the file to this app; every getter and editor reads or writes this one
	 * file.
	 */
	private SharedPreferences prefs;

	public BlueUnlockPreference(Context applicationContext) {
		context = applicationContext;
		prefs = applicationContext.getSharedPreferences(SHARED_PREFS_NAME,
				Context.MODE_PRIVATE);
	}

	public String getSharedPreferencesName() {
		return SHARED_PREFS_NAME;
	}

	public boolean getEnabled() {
		return prefs.getBoolean(SHARED_PREFS_ENABLED, false);
	}

	/**
	 * Gives an empty string when no device has been chosen, so a contains check on it matches only
	 * an empty address.
	 */
	public String getAllowedList() {
		return prefs.getString(SHARED_PREFS_ALLOWED, "");
	}

	/**
	 * Gives 5 when no timeout is stored.
	 */
	public int getTimeout() {
		return prefs.getInt(SHARED_PREFS_TIMEOUT, 5);
	}

	public boolean getStartApp() {
		return prefs.getBoolean(SHARED_PREFS_LAUNCH_APP, false);
	}

	public String getAppToStart() {
		// Values are stored as "activity@package", the form the application list writes.
		return prefs.getString(SHARED_PREFS_APP_TO_LAUNCH, "");
	}

	public int getOverride() {
		return prefs.getInt(SHARED_PREFS_OVERRIDE, 0);
	}
	
	public boolean getDebugMode() {
		return prefs.getBoolean(SHARED_PREFS_DEBUG, false);
	}
	
	public String getLogfileName() {
		return prefs.getString(SHARED_PREFS_LOGFILE, "");
	}

	public boolean getAdminMode() {
		return prefs.getBoolean(SHARED_PREFS_ADMIN, false);
	}
	
	public boolean getManualLock() {
		return prefs.getBoolean(SHARED_PREFS_MANUAL_LOCK, false);
	}

	public SharedPreferences.Editor getEditor() {
		// Each call returns a new editor, and its changes are stored only after commit or apply.
		return prefs.edit();
	}

	public String getAll() {
		// Renders the map of all keys and values as text for logging.
		return prefs.getAll().toString();
	}

	public String getLogTag() {
		return LOG_TAG;
	}

	public void setLogfileName(String name) {
		SharedPreferences.Editor editor = prefs.edit();
		editor.putString(SHARED_PREFS_LOGFILE, name);
		// commit writes synchronously, so later reads in this process see the new name.
		editor.commit();
	}

}
