/*
 * Interface through which the logger reads its tag and debug flag and records the logfile path.
 */
package uk.co.zalredex.sdlogger;

public interface DebugContext {
	public String getLogTag();
	public boolean getDebugMode();
	public void setLogfileName(String name);
	public String getLogfileName();
}
