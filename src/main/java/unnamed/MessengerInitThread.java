/*
 * Asks VKService to initialize by starting it with an INITIALIZE intent; this runs on the new
 * thread only when start() is called.
 */
package unnamed;

import com.dormeto.vkmessenger.MessengerActivity;
import com.dormeto.vkmessenger.service.VKService;

public class MessengerInitThread extends Thread {

    final MessengerActivity activity;

    public MessengerInitThread(final MessengerActivity activity) {
        super();
        this.activity = activity;
    }

    @Override
    public void run() {
        activity.startService(VKService.newIntent(activity, ActionType.INITIALIZE));
    }
}
