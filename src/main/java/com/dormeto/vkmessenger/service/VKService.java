/*
 * Background service that drives the messenger session. Each start intent carries an ActionType in
 * "extra_action", which onStartCommand dispatches to a helper, and the work runs asynchronously on
 * fetcher tasks, worker threads or a shared Timer. Results come back through the callback
 * interfaces it implements. They are forwarded to every Messenger registered with ADD_CALLBACK as
 * Messages whose what field is a StatusCode ordinal. Typical order: SKIP_LOGIN loads saved
 * credentials and schedules timers, then INITIALIZE leads to onInitialized, which starts the first
 * loads and long polling. onDestroy shuts down the session, the timer, the loaders and the poll
 * thread.
 */
package com.dormeto.vkmessenger.service;

import android.app.Notification;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.util.Log;

import com.dormeto.vkmessenger.ContactsActivity;
import com.dormeto.vkmessenger.Launcher;
import com.dormeto.vkmessenger.R;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.Timer;

import unnamed.AddFriendCallback;
import unnamed.AddFriendThread;
import unnamed.ActionType;
import unnamed.AppPreferences;
import unnamed.DialogsFetcher;
import unnamed.ExitCallback;
import unnamed.ExitThread;
import unnamed.FriendsFetcher;
import unnamed.FriendsEvent;
import unnamed.FriendsEventType;
import unnamed.InitListener;
import unnamed.InitializerTask;
import unnamed.InvitesFetcher;
import unnamed.LongPollThread;
import unnamed.UnfriendCallback;
import unnamed.UnfriendThread;
import unnamed.MessageFetcher;
import unnamed.MessengerApp;
import unnamed.ModelUpdate;
import unnamed.MusicListAdapter;
import unnamed.OnlineTimerTask;
import unnamed.ServiceListener;
import unnamed.ServiceTimerTask;
import unnamed.StatusCode;
import unnamed.User;
import unnamed.InvitesUpdateType;
import unnamed.WorkerState;

public class VKService extends Service implements
                                       ExitCallback,
                                       UnfriendCallback,
                                       AddFriendCallback,
                                       InitListener {

    /**
     * Registered UI Messengers. Being a set, the same Messenger added twice is stored once.
     * synchronized(callbacks) locks the wrapper itself, the same lock its own methods use, so
     * iteration and single calls exclude each other.
     */
    private final Set callbacks = Collections.synchronizedSet(new HashSet());

    /**
     * Process-wide session that holds preferences, API credentials, the friends and invites models
     * and the user cache.
     */
    private final MessengerApp session = MessengerApp.getInstance();

    private InitializerTask initializerTask;

    private FriendsFetcher friendsLoader;

    private InvitesFetcher invitesLoader;

    private DialogsFetcher dialogsLoader;

    private LongPollThread longPoll;

    /**
     * One timer thread runs both periodic tasks from scheduleTimers, so cancelling it in onDestroy
     * stops both.
     */
    private Timer onlineTimer;

    /**
     * When the session singleton is absent, no workers are created, the fields stay null and the
     * service asks to stop itself.
     */
    public VKService() {
        if (session == null) {
            stopSelf();
        }
        else {
            initializerTask = new InitializerTask(this);
            friendsLoader = new FriendsFetcher();
            invitesLoader = new InvitesFetcher();
            dialogsLoader = new DialogsFetcher();
            onlineTimer = new Timer("OnlineTimer");
            longPoll = new LongPollThread(session);
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Returning null means clients never bind. They send start intents built by newIntent and
        // get replies through registered Messengers.
        return null;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // Removes the music notification if startForeground placed one.
        stopForeground(true);

        session.shutdown();

        // One try covers the rest of the teardown. The first step that throws ends it, and the
        // error is logged without its stack trace.
        try {
            longPoll.stopPolling();

            if (onlineTimer != null) {
                onlineTimer.cancel();
            }

            // After the set is cleared, workers that finish later reach sendToCallbacks with
            // nobody to notify.
            synchronized (callbacks) {
                callbacks.clear();
            }

            if (initializerTask != null) {
                initializerTask.stop();
            }

            if (friendsLoader != null) {
                friendsLoader.stop();
            }

            if (invitesLoader != null) {
                invitesLoader.stop();
            }

            if (dialogsLoader != null) {
                dialogsLoader.stop();
            }

            ContactsActivity.doNothing();
            MusicListAdapter.clearCache();
        }
        catch (Throwable e) {
            Log.e("VKService", "Error occurred while shutting VKService down!");
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // The whole dispatch is inside the try, so a null intent, a bad extra or an unknown action
        // is logged instead of crashing the service.
        try {
            ActionType action = (ActionType) intent.getSerializableExtra("extra_action");

            // An intent without an action, such as newIntent(ctx, null), does nothing.
            if (action != null) {
                switch (action) {
                case SKIP_LOGIN: {
                    restoreSession();
                    break;
                }
                case LOGOUT: {
                    logout();
                    break;
                }
                case INITIALIZE: {
                    initialize();
                    break;
                }
                case GET_FRIENDS: {
                    loadFriends();
                    break;
                }
                case DELETE_FRIEND: {
                    // A missing uid arrives as -1 and is passed on unchanged, as it is for
                    // ADD_FRIEND.
                    deleteFriend(intent.getLongExtra("extra_uid", -1L));
                    break;
                }
                case ADD_FRIEND: {
                    addFriend(intent.getLongExtra("extra_uid", -1L));
                    break;
                }
                case ADD_CALLBACK: {
                    addCallback((Messenger) intent.getParcelableExtra("extra_callback"));
                    break;
                }
                case REMOVE_CALLBACK: {
                    removeCallback((Messenger) intent.getParcelableExtra("extra_callback"));
                    break;
                }
                case GET_INVITES: {
                    loadInvites();
                    break;
                }
                case GET_DIALOGS: {
                    loadDialogs(intent.getIntExtra("extra_offset", 0));
                    break;
                }
                case SHOW_MUSIC_NOTIFICATION: {
                    showMusicNotification(intent.getStringExtra("extra_text"));
                    break;
                }
                case HIDE_MUSIC_NOTIFICATION: {
                    hideMusicNotification();
                    break;
                }
                case PUSH_MSG: {
                    long mid = intent.getLongExtra("extra_mid", 0L);
                    long uid = intent.getLongExtra("extra_uid", 0L);
                    String text = intent.getStringExtra("extra_text");
                    int unreadMsgCount = intent.getIntExtra("extra_unread_msg_count", 0);
                    pushMessage(mid, uid, text, unreadMsgCount);
                    break;
                }
                case PUSH_FRIEND_REQUEST: {
                    // Friend-request pushes are accepted and ignored.
                    break;
                }
                default:
                    // Thrown only to reach the catch below, so an unmapped action is merely
                    // logged.
                    throw new Exception("Unknown command: " + action);
                }
            }
        }
        catch (Throwable e) {
            Log.e("VKService", "Could not process service command!", e);
        }
        // START_NOT_STICKY: if the process is killed, the system does not recreate the service
        // until a new start intent arrives.
        return Service.START_NOT_STICKY;
    }

    private void pushMessage(long mid, long uid, String body, int unreadMsgCount) {
        MessageFetcher task = new MessageFetcher();
        task.setMessageId(mid);
    }

    private void loadDialogs(int offset) {
        dialogsLoader.start();
    }

    /**
     * Adding a Messenger that is already registered leaves the set unchanged, so it still gets
     * each message once.
     */
    private void addCallback(Messenger callback) {
        synchronized (callbacks) {
            callbacks.add(callback);
        }
    }

    private void removeCallback(Messenger callback) {
        if (callbacks != null) {
            synchronized (callbacks) {
                callbacks.remove(callback);
            }
        }
    }

    /**
     * Copies the saved access token, secret and uid from preferences into the API client and the
     * session, then starts the timers. Long.valueOf throws NumberFormatException for a null or
     * non-numeric uid. That stops the method before scheduling and is logged by onStartCommand.
     * Each successful call adds another pair of tasks to the shared timer.
     */
    private void restoreSession() {
        String accessToken = session.getPrefs().getAccessToken();
        String secret = session.getPrefs().getSecret();
        String uid = session.getPrefs().getUid();

        session.getApi().setAccessToken(accessToken);
        session.getApi().setSecret(secret);
        session.getApi().setUid(uid);

        session.setUserId(Long.valueOf(uid));

        scheduleTimers();
    }

    private void logout() {
        // The thread reports back to this service as its ExitCallback, through onExitSuccess or
        // onExitError.
        new ExitThread(this).start();
    }

    private void initialize() {
        // Repeated INITIALIZE commands start the task only when it has not initialized yet and its
        // state is IDLE.
        if (initializerTask.isInitialized() || !initializerTask.getState().equals(WorkerState.IDLE)) {
            return;
        }

        // The task was built with this service as its InitListener.
        initializerTask.start();
    }

    private void loadFriends() {
        friendsLoader.start();
    }

    private void deleteFriend(long uid) {
        // Each request gets its own thread with this service as callback, so several can run at
        // once. Results arrive through the callback methods below.
        new UnfriendThread(uid, this).start();
    }

    private void addFriend(long uid) {
        new AddFriendThread(uid, this).start();
    }

    private void loadInvites() {
        invitesLoader.start();
    }

    @Override
    public void onExitSuccess() {
        AppPreferences prefs = session.getPrefs();
        // Clears every stored credential and the contacts sync mark and flags the next launch as a
        // first run. After this, a SKIP_LOGIN would find no saved uid.
        prefs.setAccessToken(null);
        prefs.setLogin(null);
        prefs.setSecret(null);
        prefs.setContactsSync(0L);
        prefs.setFirstRun(true);
        prefs.setUid(null);

        Message msg = Message.obtain();
        // Clients tell replies apart by what, which holds the StatusCode ordinal. Reordering
        // StatusCode constants therefore changes the codes clients receive.
        msg.what = StatusCode.EXIT.ordinal();

        sendToCallbacks(msg);
        // For a started service with no bindings, stopSelf leads to onDestroy and the full
        // teardown.
        stopSelf();
    }

    @Override
    public void onExitError(Throwable e) {
        Message msg = Message.obtain();
        msg.what = StatusCode.EXIT_ERROR.ordinal();

        sendToCallbacks(msg);
    }

    /**
     * Timer.schedule with a period runs at fixed delay. OnlineTimerTask first runs after 15 s and
     * then every 900000 ms (15 min). ServiceTimerTask first runs after 60 s and repeats every 60
     * s. Both share one thread, so a slow run of either delays the other.
     */
    private void scheduleTimers() {
        onlineTimer.schedule(new OnlineTimerTask(), 15000L, 900000L);
        onlineTimer.schedule(new ServiceTimerTask(this), 60000L, 60000L);
    }

    /**
     * Callers add the command's own extras (extra_uid, extra_callback, extra_offset, extra_text or
     * the push extras) that onStartCommand reads for that action.
     */
    public static Intent newIntent(Context ctx, ActionType action) {
        Intent intent = new Intent(ctx, VKService.class);

        if (action != null) intent.putExtra("extra_action", action);

        return intent;
    }

    @Override
    public void onFriendDeleted(long uid) {
        // Queues the removal in the friends model, then reports FRIEND_DELETED with the uid under
        // extra_uid.
        session.getFriendsModel().enqueueUpdate(new FriendsEvent(FriendsEventType.DELETE_FRIEND, uid));

        Message msg = Message.obtain();
        msg.what = StatusCode.FRIEND_DELETED.ordinal();

        // getData creates the Bundle on first use, so these puts fill the message itself.
        // Message.obtain(msg) in sendToCallbacks then copies what and the data for each client.
        Bundle bundle = msg.getData();
        bundle.putLong("extra_uid", uid);

        sendToCallbacks(msg);
    }

    @Override
    public void onRequestDeclined(long uid) {
        // Removes the invite from the model and reports FRIEND_DECLINED with the uid.
        session.getInvitesModel().enqueue(new ModelUpdate(InvitesUpdateType.REMOVE_INVITE, uid));

        Message msg = Message.obtain();
        msg.what = StatusCode.FRIEND_DECLINED.ordinal();

        Bundle bundle = msg.getData();
        bundle.putLong("extra_uid", uid);

        sendToCallbacks(msg);
    }

    @Override
    public void onInvitationAccepted(long uid) {
        // The ServiceListener handed to getOrFetch wraps this service. If the cache returns null,
        // no friend is queued here and only the invite removal and notification follow.
        User user = session.getUserCache().getOrFetch(uid, new ServiceListener(this));

        if (user != null) {
            // PUT_FRIENDS carries a list, so the single user is wrapped in a one-element list.
            List<User> friends = new ArrayList<User>(1);
            friends.add(user);

            session.getFriendsModel().enqueueUpdate(new FriendsEvent(FriendsEventType.PUT_FRIENDS, friends));
        }

        session.getInvitesModel().enqueue(new ModelUpdate(InvitesUpdateType.REMOVE_INVITE, uid));

        Message msg = Message.obtain();
        msg.what = StatusCode.INVITATION_ACCEPTED.ordinal();

        Bundle bundle = msg.getData();
        bundle.putLong("extra_uid", uid);

        sendToCallbacks(msg);
    }

    @Override
    public void onInvitationSent(long uid) {
        // A sent invitation also removes the uid from the invites model before INVITATION_SENT is
        // reported.
        session.getInvitesModel().enqueue(new ModelUpdate(InvitesUpdateType.REMOVE_INVITE, uid));

        Message msg = Message.obtain();
        msg.what = StatusCode.INVITATION_SENT.ordinal();

        Bundle bundle = msg.getData();
        bundle.putLong("extra_uid", uid);

        sendToCallbacks(msg);
    }

    /**
     * Static entry that lets code holding the instance start an invite reload through the private
     * loadInvites.
     */
    public static void refreshInvites(VKService instance) {
        instance.loadInvites();
    }

    @Override
    public void onUnfriendFailed(long uid, Throwable e) {
        Message msg = Message.obtain();

        // An IOException maps to NETWORK_ERROR. Any other failure maps to FRIEND_DELETE_ERROR.
        // Either way the uid goes under extra_uid.
        if (e instanceof IOException) {
            msg.what = StatusCode.NETWORK_ERROR.ordinal();
        }
        else {
            msg.what = StatusCode.FRIEND_DELETE_ERROR.ordinal();
        }

        Bundle bundle = msg.getData();
        bundle.putLong("extra_uid", uid);

        sendToCallbacks(msg);
    }

    @Override
    public void onAddFriendFailed(long uid, Throwable e) {
        Message msg = Message.obtain();

        // Same split as onUnfriendFailed, with INVITATION_ERROR for failures that are not
        // IOExceptions.
        if (e instanceof IOException) {
            msg.what = StatusCode.NETWORK_ERROR.ordinal();
        }
        else {
            msg.what = StatusCode.INVITATION_ERROR.ordinal();
        }

        Bundle bundle = msg.getData();
        bundle.putLong("extra_uid", uid);

        sendToCallbacks(msg);
    }

    private void showMusicNotification(String text) {
        // Text over 100 characters is cut to its first 100. A null text throws
        // NullPointerException, which onStartCommand logs.
        if (text.length() > 100) {
            text = text.substring(0, 100);
        }

        Notification notification = new Notification(R.drawable.ic_stat_music, text, System.currentTimeMillis());
        Intent notificationIntent = new Intent(this, Launcher.class);
        notificationIntent.putExtra("tabIndex", 3);
        // CLEAR_TOP with SINGLE_TOP brings back an existing Launcher and delivers the intent to
        // it, rather than stacking a new one. tabIndex 3 selects the tab to show.
        notificationIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, notificationIntent, 0);
        notification.setLatestEventInfo(this, getString(R.string.app_name), text, pendingIntent);
        // NO_CLEAR keeps it through "clear all". Only stopForeground(true), in
        // hideMusicNotification or onDestroy, removes it.
        notification.flags |= Notification.FLAG_NO_CLEAR;
        // Reusing id 10 replaces the current music notification instead of adding a second one.
        startForeground(10, notification);
    }

    private void hideMusicNotification() {
        // Leaves foreground state and removes the notification, but the service keeps running.
        stopForeground(true);
    }

    /**
     * Each callback gets its own copy of the Message. A failed send is logged and the loop
     * continues, and the failed Messenger stays registered. While delivery runs, addCallback and
     * removeCallback wait on the lock.
     */
    public void sendToCallbacks(Message msg) {
        synchronized (callbacks) {
            final Iterator iter = callbacks.iterator();

            while (iter.hasNext()) {
                Messenger callback = (Messenger) iter.next();

                try {
                    // A copy is needed because a Message already sent belongs to the receiving
                    // queue and cannot be sent again.
                    callback.send(Message.obtain(msg));
                }
                catch (Throwable e) {
                    Log.e("VKService", "Could not send message back to UI!", e);
                }
            }
        }
    }

    @Override
    public void onInitialized() {
        // Runs the first full load only while the poll thread is not alive, so repeated
        // initialization while polling does not reload. Friends, dialogs from offset 0 and invites
        // start before long polling.
        if (!longPoll.isAlive()) {
            loadFriends();
            loadDialogs(0);
            loadInvites();
            longPoll.start();
        }
    }
}
