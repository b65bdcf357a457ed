/*
 * Writes timestamped debug lines to a per-tag, per-day log file on external storage and echoes
 * them to logcat, but only while the context's debug mode is on. write() reopens the file through
 * initialize() when the shared writer is null or the recorded path no longer exists. initialize()
 * deletes older logs of the tag, appends to today's file and stores its path in the context.
 */
package uk.co.zalredex.sdlogger;

import android.os.Environment;
import android.util.Log;

import java.io.File;
import java.io.FileWriter;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.PrintWriter;
import java.text.SimpleDateFormat;
import java.util.Calendar;

public class SdLogger {

	/**
	 * One writer shared by all callers and contexts; null means no file is open.
	 */
	static PrintWriter outFile = null;
	
	private static void initialize(final DebugContext context) {
		try {
			final File root = Environment.getExternalStorageDirectory();
			// If storage is not writable, outFile stays null and write() only reports the failure
			// to logcat.
			if(root.canWrite()) {
				final Calendar rightNow = Calendar.getInstance();
				final SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
				final String date = sdf.format(rightNow.getTime());
				// The name is the tag, an underscore and the date, so tag App gives
				// App_yyyy-MM-dd.log and each day gets a new file.
				final File logfile = new File(root, context.getLogTag() + "_" + date + ".log");
				
				// Purging happens before opening, so today's file survives and a reopen on the
				// same day appends to it.
				purgeLogs(context, logfile);
				
				final FileWriter logwriter = new FileWriter(logfile,true);
				outFile = new PrintWriter(logwriter);
				outFile.write("\n\n----- Initiating LogToSD Session -----\n");
				outFile.write("----- Start Time: " + date + " -----\n\n");
				context.setLogfileName(logfile.getAbsolutePath());
			}
		} catch (IOException e) {
			Log.e("LogToSD", "Could not write to file: " + e.getMessage());
		}
	}
	
	// Deletes every other log file of this tag, keeping only the current one.
	private static void purgeLogs(final DebugContext context, final File logfile) {
		final File root = Environment.getExternalStorageDirectory();
		String[] logs = root.list(new FilenameFilter() {

			@Override
			public boolean accept(File dir, String filename) {
				File file = new File(root+File.separator+filename);
				if (!file.getAbsolutePath().equals(logfile.getAbsolutePath()) &&
						file.getName().startsWith(context.getLogTag()+"_") && 
						file.getName().endsWith(".log"))
					return true;
				else
					return false;
				
			}
			
		});
		for (int i = 0; i < logs.length; i++) {
			File file = new File(root+File.separator+logs[i]);
			file.delete();
		}
	}
	
	public static void write(final DebugContext context, final String text) {
		if(context.getDebugMode()) {
			// Either a deleted log file or a closed writer forces a fresh open.
			if(!logfileExists(context) || outFile == null) {
				shutdown();
				initialize(context);
			}
				
			final Calendar rightNow = Calendar.getInstance();
			final SimpleDateFormat sdf = new SimpleDateFormat("HH:mm:ss.SSS");
			final String time = sdf.format(rightNow.getTime());
			if(outFile != null) {
				outFile.write(time + "\t" + text + "\n");
				// Each line is flushed so it reaches the file even if shutdown() is never called.
				outFile.flush();
			} else {
				Log.d(context.getLogTag(), "SDLogger failed to log. logfile not initialized");
			}
			Log.d(context.getLogTag(), text);
		}
	}
	
	private static boolean logfileExists(DebugContext context) {
		final String logfile = context.getLogfileName();
		final File file = new File(logfile);
		return file.exists();
	}
	
	public static void shutdown() {
		// outFile is cleared, so the next write() opens the file again.
		if(outFile != null)
			outFile.close();
		outFile = null;
	}
	
}
