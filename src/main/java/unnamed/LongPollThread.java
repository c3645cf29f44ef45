/*
 * Keeps a long-poll session going and turns its events into model updates. connect() obtains
 * server, key and starting ts and pushes the unread count and online friends; run() then polls in
 * a loop, advancing ts from each response and dispatching every update array by its type code to a
 * handler that enqueues a DialogUpdate or FriendsEvent. A failed fetch, a "failed" response or a
 * parse error leads back to connect(). stopPolling() ends the loop from another thread.
 */
package unnamed;

import android.util.Log;
import android.util.Pair;

import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.atomic.AtomicLong;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

public class LongPollThread extends Thread {
    /**
     * Static and shared by every instance; set to the current time on fetch failures, "failed"
     * responses and parse errors, not on successful polls.
     */
    public static final AtomicLong lastActivity;
    private MessengerApp app;
    private HttpFetcher pollClient;
    private String key;
    private String server;
    /**
     * Starts from connect() and is replaced by each successful response's ts, which the next poll
     * URL sends.
     */
    private long timestamp;

    private void pause() {
        try {
            Thread.sleep(5000);
        } catch (Throwable th) {
            // Keeps the stop request, so connect() sees it and returns.
            Thread.currentThread().interrupt();
        }
    }

    /**
     * Negative ids are made positive, e.g. -123 becomes 123, before the event is queued.
     */
    private void onFriendOnline(long userId) {
        long id  = userId < 0 ? -userId : userId;

        MessengerApp.getInstance().getFriendsModel().enqueueUpdate(new FriendsEvent(FriendsEventType.FRIEND_ONLINE,id));

    }

    private void onFriendOffline(long userId) {
        long id  = userId < 0 ? -userId : userId;
        MessengerApp.getInstance().getFriendsModel().enqueueUpdate(new FriendsEvent(FriendsEventType.FRIEND_OFFLINE,id));
    }

    /**
     * Only bit 1 of mask matters: mask 3 queues MESSAGE_READ, mask 2 queues nothing. The pair
     * holds (message id, user id), the reverse of the argument order.
     */
    private void onMessageRead(long uid, int mask, long mid) {
        if ((mask & 1) == 1) { // user has read messages
            MessengerApp.getInstance().getDialogsStore().enqueue(new DialogUpdate(DialogUpdateType.MESSAGE_READ, new Pair<Long, Long>(mid, uid)));
        }
    }

    private void onMessageUnread(long uid, int mask, long mid) {
        if ((mask & 1) == 1) { // user has unread messages
            MessengerApp.getInstance().getDialogsStore().enqueue(new DialogUpdate(DialogUpdateType.MESSAGE_UNREAD, new Pair<Long, Long>(mid, uid)));
        }
        // Checked independently of bit 1, so mask 129 queues MESSAGE_UNREAD and then DELETE_MSG.
        if ((mask & 128) == 128) {
            onMessageDeleted(uid, mid);
        }
    }

    private void onMessageDeleted(long uid, long mid) {
        MessengerApp.getInstance().getDialogsStore().enqueue(new DialogUpdate(DialogUpdateType.DELETE_MSG, new Pair<Long, Long>(mid, uid)));
    }

    /**
     * Only a mask of exactly 0 queues CHAT_UPDATED; any other mask is dropped.
     */
    private void onChatUpdated(long uid, int mask) {
        if (mask == 0) {
            MessengerApp.getInstance().getDialogsStore().enqueue(new DialogUpdate(DialogUpdateType.CHAT_UPDATED, uid));
        }
    }


    /**
     * Unlike the message handlers, the pair keeps argument order: (chat id, user id).
     */
    private void onChatTyping(long chatId, long uid) {
        MessengerApp.getInstance().getDialogsStore().enqueue(new DialogUpdate(DialogUpdateType.CHAT_TYPING, new Pair<Long, Long>(chatId, uid)));
    }

    private void onUserTyping(long uid) {
        MessengerApp.getInstance().getDialogsStore().enqueue(new DialogUpdate(DialogUpdateType.USER_TYPING, uid));
    }

    private void onNewMessage(JSONArray update) throws JSONException {
        Conversation conversation;
        // Type 101 reads element 1's "message" object and converts it with the current user's id;
        // other first elements go through fromLongPollUpdate.
        if (update.optInt(0, 0) == 101) {
            conversation = Conversation.fromMessage(update.getJSONObject(1).getJSONObject("message"), false, 0, false,app.getApi().getUserId());
        } else {
            conversation = Conversation.fromLongPollUpdate(update);
        }
       MessengerApp.getInstance().getDialogsStore().enqueue(new DialogUpdate(DialogUpdateType.ADD_MSG, conversation));
    }

    private void markActivity() {
        lastActivity.set(System.currentTimeMillis());
    }

    // Fetches the LongPoll server, key and timestamp together with unread counters and online friends
    private void connect() {
        // Retries until one request succeeds; if interrupted first it returns with server, key and
        // timestamp unchanged, and run()'s loop then ends.
        while (!isInterrupted()) {
            try {
                // The "lp" section is required, so its absence throws and leads to a retry; "c"
                // and "of" are optional and skipped when missing.
                JSONObject response = app.getApi().getLongPollState("c", "lp", "of").getJSONObject("response");
                JSONObject countersJo = response.optJSONObject("c");
                JSONObject lpJo = response.getJSONObject("lp");
                JSONArray onlineFriendsJa = response.optJSONArray("of");
                this.key = lpJo.getString("key");
                this.server = lpJo.getString("server");
                this.timestamp = lpJo.getLong("ts");
                if (countersJo != null) {
                    MessengerApp.getInstance().getDialogsStore().enqueue(new DialogUpdate(DialogUpdateType.SET_UNREAD_MSG_COUNT, countersJo.optInt("messages", 0)));
                }
                if(onlineFriendsJa != null) {
                    // Ids go into a set, so duplicates collapse before SET_ONLINE_FRIENDS is
                    // queued.
                    Set<Long> onlineFriends = new HashSet<Long>(onlineFriendsJa.length());
                    for(int i = 0; i < onlineFriendsJa.length();i++) {
                        onlineFriends.add(onlineFriendsJa.getLong(i));
                    }
                    MessengerApp.getInstance().getFriendsModel().enqueueUpdate(new FriendsEvent(FriendsEventType.SET_ONLINE_FRIENDS, onlineFriends));
                }
                return;
            } catch (Throwable t) {
                Log.e("LongPoll", "Failed to get update LongPoll data!", t);
                // Waits 5 seconds, then keeps waiting in 5-second steps until the app reports a
                // connection or the thread is interrupted.
                pause();
              while( !isInterrupted() && !MessengerApp.getInstance().isConnected()) {
                  pause();
              }
            }
        }
    }

    /**
     * Sets the interrupt flag every loop here checks, then calls cancel() on the client that
     * requestBytes fetches with.
     */
    public void stopPolling() {
        interrupt();
        pollClient.cancel();
    }

    static {
        lastActivity = new AtomicLong(0);
    }

    public LongPollThread(MessengerApp app) {
        this.app = app;
        pollClient = HttpFetcher.create("LongPoll");
    }

    private String buildPollUrl() {
        return "https://" + server + "?act=a_check&key=" + this.key + "&ts=" + timestamp + "&wait=25&mode=10";
    }

    /**
     * Up to three attempts, 5 seconds apart, each failure setting lastActivity. Returns null when
     * all three fail, after about 15 seconds since a pause follows the last failure too, or when
     * interrupted.
     */
    private byte[] requestBytes(String url) {
        byte[] response = null;
        for (int i = 0; i < 3; i++) {
            response = pollClient.fetch(url);
            if (response != null) {
                break;
            }
            if (isInterrupted()) {
                response = null;
                break;
            }
            markActivity();
            Log.e("LongPoll", "Could not connect to LongPoll server!");
            try {
                Thread.sleep(5000);
            } catch (Throwable th2) {
                // Keeps the stop request and gives up, so the caller stops too.
                Thread.currentThread().interrupt();
                break;
            }
        }
        return response;
    }

    @Override
    public void run() {
        // Must run first so server and key are set before the first URL is built; if interrupted
        // here, the loop below never runs.
        connect();
        String url;
        byte[] bytes;
        String response;
        JSONObject json;
        while (!isInterrupted()) {
            try {
                url = buildPollUrl();
                bytes = requestBytes(url);
                // A null body means no attempt succeeded, so a fresh server, key and ts are
                // fetched before polling again.
                if (bytes == null) {
                    connect();
                    continue;
                }
            } catch (Throwable t) {
                markActivity();
                connect();
                continue;
            }
            try {
                response = new String(bytes);
                Log.d("LongPoll", response);
                // A response that is not a JSON object throws ClassCastException here and takes
                // the parse-error path below.
                json = (JSONObject) new JSONTokener(response).nextValue();
                // On a "failed" response, waits 10 seconds and reconnects for a new key and ts
                // instead of reusing the old ones.
                if (json.has("failed")) {
                    lastActivity.set(System.currentTimeMillis());
                    try {
                        Thread.sleep(10000);
                    } catch (Throwable th2) {
                        // Keeps the stop request, so connect() returns and the loop ends.
                        Thread.currentThread().interrupt();
                    }
                    connect();
               } else {
                    // Stored before dispatch; if a later update throws, the catch reconnects and
                    // connect() replaces this ts.
                    this.timestamp = json.getLong("ts");
                    JSONArray updates = json.getJSONArray("updates");
                    for (int i = 0; i < updates.length(); i++) {
                        JSONArray update = updates.getJSONArray(i);
                        // Element 0 is the type code and the handler reads the elements after it,
                        // e.g. type 2 reads user id at 1, mask at 2 and message id at 3. Unlisted
                        // codes are ignored.
                        int type = update.getInt(0);
                        switch (type) {
                            case 0:
                                onMessageDeleted(update.getLong(1), update.getLong(3));
                                break;
                            case 2:
                                onMessageUnread(update.getLong(1), update.getInt(2), update.getLong(3));
                                break;
                            case 3:
                                onMessageRead(update.getLong(1), update.getInt(2), update.getLong(3));
                                break;
                            case 8:
                                onFriendOnline(update.getLong(1));
                                break;
                            case 9:
                                onFriendOffline(update.getLong(1));
                                break;
                           case 51:
                                onChatUpdated(update.getLong(1), update.getInt(2));
                                break;
                            case 61:
                                onUserTyping(update.getLong(1));
                                break;
                            case 62:
                                onChatTyping(update.getLong(1), update.getLong(2));
                                break;
                            case 101:
                                onNewMessage(update);
                                break;
                        }
                    }
                }
            } catch (Throwable t2) {
                Log.e("LongPoll", "Could not parse response from LongPoll!");
                markActivity();
                connect();
            }
        }
        // Logged once the interrupt flag has ended the loop.
        Log.d("LongPoll", "LongPoll stopped!");
    }
}
