/*
 * Startup worker that pushes cached top friends, friends and dialogs from the local database into
 * their models, then keeps asking the API for the current user until it succeeds. The user and its
 * avatar are stored on the app, the initialized flag is raised and the listener is told. After a
 * failed fetch it waits for the app to report a connection before trying again.
 */
package unnamed;

import android.util.Log;

import java.util.List;

public class InitializerTask extends BackgroundWorker {
    private InitListener listener;
    private volatile boolean initialized;

    public InitializerTask(InitListener listener) {
        // An interval of -1 makes the elapsed-time check in start() always pass, so only the IDLE
        // state gates a new run.
        super("VKInitializer", -1L);
        this.listener = listener;
    }
    /**
     * Null or empty lists enqueue nothing; the top-friends event is queued before the friends
     * event.
     */
    private void loadFriendsAndTopFriends(MessengerApp app) {
        List<User> friends = app.getDatabase().getTopFriends();
        if (friends != null && friends.size() > 0) {
            MessengerApp.getInstance().getFriendsModel().enqueueUpdate(new FriendsEvent(FriendsEventType.SET_TOP_FRIENDS, friends));
        }
        friends = MessengerApp.getInstance().getDatabase().getFriends();
        if (friends != null && friends.size() > 0) {
           app. getFriendsModel().enqueueUpdate(new FriendsEvent(FriendsEventType.PUT_FRIENDS, friends));
        }

    }

    private void loadDialogs(MessengerApp app) {
        try {
            List<Conversation> conversations = app.getDatabase().getDialogs();
            if (conversations != null && conversations.size() > 0) {
                app.getDialogsStore().enqueue(new DialogUpdate(DialogUpdateType.PUT_DIALOGS, conversations));
            }
        } catch (Throwable t) {
            Log.e("VKInitializer", "Failed to load list of dialogs from cache", t);
        }
    }
    @Override
    protected void doWork() throws InterruptedException {
        MessengerApp app = MessengerApp.getInstance();
        loadFriendsAndTopFriends(app);
        loadDialogs(app);
        while (!Thread.currentThread().isInterrupted()) {
            try {
                final User currentUser = app.getApi().fetchCurrentUser();
                // Stores the fetched user, then its photos; CurrentUserAvatarCallback stores them again once
                // the avatar has loaded.
                app.setCurrentUser(currentUser);
                app.setCurrentUserPhotos(app.getImageLoader().getAvatar(currentUser.id, new CurrentUserAvatarCallback(this, app, currentUser)));
            } catch (Throwable t) {
                Log.e("VKInitializer", "Error occurred while fetching user information!", t);

                // While connected, a failure leads straight to another fetch; while disconnected,
                // it waits in 5-second steps until connected.
                while( !MessengerApp.getInstance().isConnected()) {
                    waitRetryDelay();
                }
                continue;
            }
            // Volatile so isInitialized() on another thread sees the value written here.
            initialized = true;
            if (listener != null) {
                try {
                    listener.onInitialized();
                    return;
                } catch (Throwable th) {
                    Log.e("VKInitializer", "Failed to notify listener about successful initialization completion!", th);
                    return;
                }
            } else {
                return;
            }

        }
        // Reached only if interrupted before a successful fetch; initialized stays false and
        // WorkerThread logs the interruption.
        throw new InterruptedException();
    }


    public boolean isInitialized() {
        return initialized;
    }
}
