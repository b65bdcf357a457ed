/*
 * Runnable posted after the screen timeout; when run it logs through a newly built preference
 * object, then asks the service to release its wakelock.
 */
package uk.co.zalredex.blueunlock;

import uk.co.zalredex.sdlogger.SdLogger;

public class BlueUnlockWakelockTerminator implements Runnable {
    BlueUnlockRemoteService service;

    public BlueUnlockWakelockTerminator(BlueUnlockRemoteService service) {
        this.service = service;
    }

    public void run() {
        SdLogger.write(new BlueUnlockPreference(service.getApplicationContext()), "BlueUnlockWakelockTerminator executed");
        service.screenOff();
    }

}
