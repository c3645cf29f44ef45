package unnamed;

import com.dormeto.vkmessenger.service.VKService;

/**
 * Forwards only the loaded user's id to the service's onInvitationAccepted.
 */
public class ServiceListener implements UserFetchListener {
    final VKService service;

    public ServiceListener(VKService service) {
        this.service = service;
    }

    @Override
    public void onUserLoaded(User user) {
        this.service.onInvitationAccepted(user.id);
    }
}
