/*
 * TimerTask that calls VKService.refreshInvites with the service given at construction, each time
 * the timer fires.
 */
package unnamed;

import com.dormeto.vkmessenger.service.VKService;

import java.util.TimerTask;

public class ServiceTimerTask extends TimerTask {
    final VKService service;

    public ServiceTimerTask(VKService service) {
        this.service = service;
    }

    public void run() {
        VKService.refreshInvites(this.service);
    }

}
