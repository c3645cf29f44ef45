/*
 * Worker, at most once per minute, that refreshes the invites list. The static lastInvitesCounter,
 * shared by every instance, holds the last invite count seen; when the server reports that same
 * count, the run ends without fetching the list. Otherwise the list goes to the invites model as
 * SET_INVITES and the counter is updated.
 */
package unnamed;

import android.util.Log;

import java.util.List;

public class InvitesFetcher extends BackgroundWorker {
    /**
     * null until a count has been stored, so the first run always fetches the list.
     */
    private static Integer lastInvitesCounter = null;

    public InvitesFetcher() {
        super("VKInvitesFetcher", 60000);
    }

    protected void doWork() throws InterruptedException {
        MessengerApp app  = MessengerApp.getInstance();
        int newInvitesCounter = -1;
        while (true) {
            if (!Thread.currentThread().isInterrupted()) {
                if (lastInvitesCounter != null) {
                    try {
                        newInvitesCounter = app.getApi().getInvitesCount();
                        // E.g. stored 3 and server reports 3: return; server reports 5: the list
                        // is fetched and 5 stored below. If this request throws, the list is
                        // fetched anyway.
                        if (lastInvitesCounter.intValue() == newInvitesCounter) {
                            return;
                        }
                    } catch (Throwable t) {
                        Log.e("VKInvitesFetcher", "Error occurred while fetching invites counter!", t);
                    }
                }
                try {
                    List<User> invites = app.getApi().getInvites();
                    app.getInvitesModel().enqueue(new ModelUpdate(InvitesUpdateType.SET_INVITES, invites));
                } catch (Throwable t2) {
                    Log.e("VKInvitesFetcher", "Error occurred while fetching invites!", t2);
                    // Waits 5 seconds and restarts the loop, which also repeats the count check.
                    waitRetryDelay();
                    continue;
                }

                if (lastInvitesCounter == null) {
                    try {
                        lastInvitesCounter = Integer.valueOf(app.getApi().getInvitesCount());
                    } catch (Throwable t22) {
                        Log.e("VKInvitesFetcher", "Failed to update friends requests counter!", t22);
                    }
                } else {
                    lastInvitesCounter = Integer.valueOf(newInvitesCounter);
                }
                return;

            } else {
                throw new InterruptedException();
            }
        }
    }
}
