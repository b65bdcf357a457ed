/*
 * Runnable posted by the service's override timer; running it locks the phone through terminate().
 */
package uk.co.zalredex.blueunlock;

public class BlueUnlockTerminator implements Runnable {
    BlueUnlockRemoteService service;

    public BlueUnlockTerminator(BlueUnlockRemoteService service) {
        this.service = service;
    }

    public void run() {
        service.terminate();
    }

}
