/*
 * Robolectric test of SdLogger's daily log in external storage. Writes are checked to happen only
 * in debug mode. The file is named with the date, older BlueUnlock logs are removed and other
 * files are kept. Each line holds a millisecond time stamp, a tab and the text, and the file is
 * created again after being deleted.
 */
package uk.co.zalredex.sdlogger;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.os.Environment;

import java.io.File;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import uk.co.zalredex.blueunlock.BlueUnlockPreference;

@RunWith(RobolectricTestRunner.class)
public class SdLoggerTest {

	@Test
	public void debugModeWritesTodaysLogAndDeletesOlderOnes() throws Exception {
		BlueUnlockPreference preferences = new BlueUnlockPreference(RuntimeEnvironment.getApplication());
		File root = Environment.getExternalStorageDirectory();
		File old = new File(root, "BlueUnlock_2020-01-01.log");
		File other = new File(root, "Other_2020-01-01.log");
		old.createNewFile();
		other.createNewFile();
		// With debug off nothing is written, so the older log survives.
		SdLogger.write(preferences, "not logged");
		assertTrue(old.exists());

		preferences.getEditor().putBoolean("debug", true).commit();
		// a stamp in the first tenth of a second shows whether milliseconds keep three digits
		while (System.currentTimeMillis() % 1000 > 50) {
			Thread.sleep(1);
		}
		SdLogger.write(preferences, "first");
		// The expected name uses today's date in yyyy-MM-dd format and must match the path the
		// preferences report.
		File log = new File(root, "BlueUnlock_" + new SimpleDateFormat("yyyy-MM-dd").format(new Date()) + ".log");
		assertEquals(log.getAbsolutePath(), preferences.getLogfileName());
		assertFalse(old.exists());
		assertTrue(other.exists());
		String text = new String(Files.readAllBytes(log.toPath()));
		// The line must read HH:mm:ss, then ".0" and two digits, a tab and the text. With the wait
		// above, 7 ms must print as ".007", not ".7".
		assertTrue(text, text.matches("(?s).*\n\\d\\d:\\d\\d:\\d\\d\\.0\\d\\d\tfirst\n"));
		assertFalse(text.contains("not logged"));

		// After the file is deleted, the next write creates it again.
		log.delete();
		SdLogger.write(preferences, "second");
		assertTrue(new String(Files.readAllBytes(log.toPath())).contains("\tsecond\n"));
	}
}
