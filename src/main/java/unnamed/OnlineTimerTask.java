/*
 * TimerTask calling the API's setOnline() on each run, logging any failure so no exception leaves
 * run().
 */
package unnamed;

import android.util.Log;

import java.util.TimerTask;

public class OnlineTimerTask extends TimerTask {
    public void run() {
        try {
            MessengerApp.getInstance().getApi().setOnline();
        } catch (Throwable t) {
            Log.e("OnlineTimerTask", "Failed to notify server that user is online!", t);
        }
    }
}
