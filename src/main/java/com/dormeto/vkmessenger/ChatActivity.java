/*
 * Shows one conversation, either with a single contact (chat id not positive) or a group chat
 * (chat id positive), and lets the user read history, select messages to forward or delete, attach
 * photos, a location or forwarded messages, and send text. onCreate reads the contact uid and chat
 * id from the intent, finds or creates the shared Chat record, wires the views to listener objects
 * and starts a timer for typing status. Loading history, sending and deleting run in task objects
 * that reach back into this activity through the static accessor methods at the end. History loads
 * go through refresh, which the history list also calls when scrolled to the top. Draft
 * attachments are kept across recreation in a static map keyed by contact uid, and onDestroy
 * detaches listeners, cancels the timer and drops a dialog whose last message id is not positive.
 */
package com.dormeto.vkmessenger;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.util.Log;
import android.util.Pair;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.ScaleAnimation;
import android.widget.AbsListView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.ViewAnimator;

import com.dormeto.vkmessenger.ads.AdView;

import java.io.File;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Timer;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import unnamed.AttachListener;
import unnamed.ButtonStyler;
import unnamed.FinishOnClickListener;
import unnamed.ChatForwardClickListener;
import unnamed.ChatAvatarClickListener;
import unnamed.ChatAvatarRefresher;
import unnamed.ChatInputWatcher;
import unnamed.ChatMenuClickListener;
import unnamed.ChatMessageItemClickListener;
import unnamed.ChatDeleteClickListener;
import unnamed.ChatSendClickListener;
import unnamed.ChatCancelClickListener;
import unnamed.ChatEventHandler;
import unnamed.AlertDialogController;
import unnamed.ProgressDialogController;
import unnamed.CheckPeerStateTask;
import unnamed.DeleteHistoryTask;
import unnamed.DeleteMessagesTask;
import unnamed.TypingClearTimerTask;
import unnamed.LoadHistoryTask;
import unnamed.SendMessageTask;
import unnamed.TypingNotifyTimerTask;
import unnamed.ChatRefreshable;
import unnamed.ChatHistoryAdapter;
import unnamed.Chat;
import unnamed.LongPollThread;
import unnamed.TypefaceUtil;
import unnamed.CursorUtils;
import unnamed.MessengerApp;
import unnamed.User;

public class ChatActivity extends Activity implements AttachListener, ChatRefreshable {
    /**
     * Intent and saved-state keys. The chat id and uid keys are also put on intents for new
     * ChatActivity instances and for MultichatAdminActivity, and the admin result is read back
     * with the chat id key.
     */
    private static final String EXTRA_ATTACH_MIDS = "extraAttachMids";
    private static final String EXTRA_ATTACH_UIDS = "extraAttachUids";
    private static final String EXTRA_CHAT_ID = "extraChatId";
    private static final String EXTRA_UID = "extraUid";
    private static final String SAVE_EXTRA_ATTACH_POPUP = "attachPopupVisible";
    private static final String SAVE_EXTRA_GUID = "extraGuid";
    private static final String SAVE_SEL_MIDS = "selMids";
    private AdView adView;
    private AlertDialogController alertHelper;
    private Button avatarButton;
    private Drawable badgeIcon;
    private Button forwardButton;
    /**
     * Start time in milliseconds of the last history load started by refresh; it is read and
     * written only while loadLock is held.
     */
    private long lastLoadTime;
    private TextView nameView;
    private ProgressDialogController progressDialog;
    private TextView statusView;
    private EditText inputField;
    private Button sendButton;
    private Button deleteButton;
    private ViewAnimator topSwitcher;
    private String contactPhone;
    /**
     * Taken from the intent with default -1 and used as the key for the user cache, the dialog
     * store and the attachment map.
     */
    private Long contactUid;
    /**
     * Taken from the intent with default -1; a positive value means a group chat, and most checks
     * in this class compare it with zero.
     */
    private Long chatId;
    private ChatHistoryList historyList;
    private ChatHistoryAdapter adapter;
    private AttachPanelView attachPanel;
    private AttachPopupMenu attachPopup;
    /**
     * Non-null while a history load started by refresh is pending, and refresh starts no new load
     * until it is null again. Within this class only refresh and setLoadTask assign it.
     */
    private LoadHistoryTask loadTask;
    private Chat chatInfo;
    private ChatEventHandler chatListener;
    /**
     * Created once in onCreate and cancelled in onDestroy. Its tasks run on the timer's own
     * thread, so the state they share with the UI is held in atomics.
     */
    private Timer typingTimer;
    /**
     * Static, so it outlives any single activity. onSaveInstanceState stores the attach panel's
     * items under the contact uid, and restoreState hands them back on every create, including for
     * a fresh instance opened for the same uid.
     */
    private static final Map attachmentsByUid = new HashMap();
    /**
     * Static set of contact uids exposed through getRecentUids. onCreate only reads it, to decide
     * whether to load history when the chat opens.
     */
    private static final Set recentUids = new HashSet();
    /**
     * Static so the camera result handler can find the file URI that onCameraSelected set before
     * launching the camera.
     */
    private static Uri cameraImageUri;
    /**
     * Saved in and restored from the instance state bundle; otherwise it changes only through
     * setGuid.
     */
    private String guid = null;
    private View progressView = null;
    /**
     * These atomics are handed to helper tasks through the static accessors below, and some of
     * those tasks run on the typing timer thread.
     */
    private AtomicBoolean cacheLoaded = new AtomicBoolean(false);
    private AtomicLong lastTypingStatusTime = new AtomicLong(0);
    private AtomicLong lastInputTime = new AtomicLong(0);
    private AtomicBoolean chatOnline = new AtomicBoolean(false);
    /**
     * Fair lock guarding loadTask and lastLoadTime. getLoadLock exposes it so code outside this
     * class can change loadTask under the same lock that refresh uses.
     */
    private Lock loadLock = new ReentrantLock(true);

    private void dismissAttachPopup() {
        animateAttachPopup(false);
    }

    /**
     * Switches the top bar between its normal header (child 0) and the selection bar (child 1).
     * With 3 messages selected, both buttons show their label followed by " 3". With none
     * selected, a group chat also refreshes its title and participant count.
     */
    private void updateSelectionBar() {
        int selCount = this.adapter.getSelectedCount();
        if (selCount > 0) {
            this.deleteButton.setText(getString(R.string.chat_top_delete) + " " + selCount);
            this.forwardButton.setText(getString(R.string.chat_top_forward) + " " + selCount);
            this.topSwitcher.setDisplayedChild(1);
            return;
        }
        this.topSwitcher.setDisplayedChild(0);
        if (this.chatId.longValue() > 0) {
            this.nameView.setText(this.chatInfo.getTitle());
            updateAvatarCount();
        }
    }

    /**
     * Shows the online badge to the right of the name only for an online one-to-one contact. A
     * group chat, which onCreate passes true, and an offline contact both get the badge cleared.
     */
    private void updateOnlineState(boolean online) {
        this.chatOnline.set(online);
        if (!online || this.chatId.longValue() > 0) {
            this.nameView.setCompoundDrawablesWithIntrinsicBounds(null, null, null, null);
            // CheckPeerStateTask runs only for a one-to-one chat: chatId 0 from the dialogs list or
            // the -1 default from the intent.
            if (this.chatId.longValue() <= 0) {
                new CheckPeerStateTask(this, null).execute(new Void[0]);
                return;
            }
            return;
        }
        this.nameView.setCompoundDrawablesWithIntrinsicBounds(null, null, this.badgeIcon, null);
    }

    private void clearInput() {
        this.inputField.setText("");
    }

    /**
     * Trimmed, so input made only of whitespace reads as "" and sendMessage ignores it.
     */
    private String readInput() {
        return this.inputField.getText().toString().trim();
    }

    private void toggleAttachPopup() {
        if (this.attachPopup.getVisibility() == View.VISIBLE) {
            animateAttachPopup(false);
        } else {
            animateAttachPopup(true);
        }
    }

    /**
     * Scales the popup in or out over 150 ms, pivoting on its bottom-left corner (x 0, y its
     * height). Fill is off and visibility is set right after the animation starts, so the final
     * state comes from visibility alone. Hiding uses INVISIBLE, which toggleAttachPopup treats as
     * not shown.
     */
    private void animateAttachPopup(boolean show) {
        if (show) {
            if (this.attachPopup.getVisibility() != View.VISIBLE) {
                int height = this.attachPopup.getHeight();
                // The location entry appears only when maps are available and no location is
                // attached yet, so the popup offers at most one location.
                this.attachPopup.setAttachLocationItemVisible(this.attachPanel.isMapsAvailable() && !this.attachPanel.isGeoAttached());
                ScaleAnimation anim = new ScaleAnimation(0.0f, 1.0f, 0.0f, 1.0f, 0.0f, height);
                anim.setInterpolator(new AccelerateDecelerateInterpolator());
                anim.setDuration(150L);
                anim.setFillEnabled(false);
                this.attachPopup.startAnimation(anim);
                this.attachPopup.setVisibility(View.VISIBLE);
                return;
            }
            return;
        }
        if (this.attachPopup.getVisibility() != View.INVISIBLE) {
            int height = this.attachPopup.getHeight();
            ScaleAnimation anim = new ScaleAnimation(1.0f, 0.0f, 1.0f, 0.0f, 0.0f, height);
            anim.setInterpolator(new AccelerateDecelerateInterpolator());
            anim.setDuration(150L);
            anim.setFillEnabled(false);
            this.attachPopup.startAnimation(anim);
            this.attachPopup.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * In normal transcript mode the adapter refresh below scrolls to the end only if the last item
     * is already in view, so clearing a selection does not make the list jump.
     */
    private void clearSelection() {
        this.adapter.clearSelection();
        this.historyList.setTranscriptMode(AbsListView.TRANSCRIPT_MODE_NORMAL);
        notifyAdapterChanged();
        updateSelectionBar();
    }

    /**
     * Called when the chat opens and by ChatHistoryList when scrolled to the top. A call less than
     * 5000 ms after the last load started, or one made while a load is pending, does nothing and
     * is not queued.
     */
    @Override
    public void refresh() {
        this.loadLock.lock();
        try {
            long time = System.currentTimeMillis();
            // At most one history load at a time, and no more than one every 5 seconds.
            if (this.loadTask == null && time - this.lastLoadTime >= 5000) {
                // The time is recorded when a load starts, so the 5 s gap runs from one start to
                // the next.
                this.lastLoadTime = time;
                this.loadTask = new LoadHistoryTask(this);
                this.loadTask.execute(new Void[0]);
            }
        } finally {
            this.loadLock.unlock();
        }
    }

    private void notifyAdapterChanged() {
        this.adapter.notifyDataSetChanged();
    }

    /**
     * Turns the avatar button of a group chat into a clickable participant button; a one-to-one
     * chat keeps the avatar bitmap set in onCreate.
     */
    public void styleAvatarButton() {
        if (this.chatInfo.hasChatId()) {
            // The padding is saved because setting a new background drawable replaces it with the
            // drawable's own padding; it is restored as the last step.
            int paddingTop = this.avatarButton.getPaddingTop();
            int paddingLeft = this.avatarButton.getPaddingLeft();
            int paddingBottom = this.avatarButton.getPaddingBottom();
            int paddingRight = this.avatarButton.getPaddingRight();
            this.avatarButton.setCompoundDrawablesWithIntrinsicBounds(null, null, getResources().getDrawable(R.drawable.multichat_top), null);
            this.avatarButton.setBackgroundDrawable(getResources().getDrawable(R.drawable.cancel_btn_selector));
            this.avatarButton.setOnClickListener(new ChatAvatarClickListener(this));
            this.avatarButton.setPadding(paddingLeft, paddingTop, paddingRight, paddingBottom);
        }
    }

    /**
     * For a group chat the button text is the participant count; for a one-to-one chat nothing
     * happens.
     */
    public void updateAvatarCount() {
        if (this.chatInfo.hasChatId()) {
            this.avatarButton.setText(String.valueOf(this.chatInfo.getUsersCount()));
        }
    }

    /**
     * lastSeen is in seconds, since it is multiplied by 1000 before it is subtracted from the
     * millisecond clock, and delta is in whole minutes. Group chats return at once, and a time in
     * the future clears the line. Example: 90 minutes ago gives delta 90, shown as 90 / 60 = 1
     * hour; 3000 minutes gives 3000 / 1440 = 2 days.
     */
    private void showLastSeen(long lastSeen) {
        if (this.chatId.longValue() > 0) {
            return;
        }
        long now = System.currentTimeMillis();
        long delta = (now - (1000 * lastSeen)) / 60000;
        if (delta < 0) {
            this.statusView.setText("");
            return;
        }
        StringBuilder sb = new StringBuilder();
        User user = MessengerApp.getInstance().getUserCache().get(this.contactUid.longValue());
        // An unknown user, or one with no sex value, gets the he_was_online string, and so does
        // the value 2; any other value picks she_was_online.
        if (user == null || user.sex == null) {
            sb.append(getString(R.string.he_was_online));
        } else if (user.sex.intValue() == 2) {
            sb.append(getString(R.string.he_was_online));
        } else {
            sb.append(getString(R.string.she_was_online));
        }
        sb.append(" ");
        // Anything under a minute is shown as 1 minute, so the text never reads 0.
        if (delta == 0) {
            delta = 1;
        }
        if (delta < 60) {
            sb.append(delta);
            sb.append(" ");
            sb.append(getPluralString(delta, R.string.minute1, R.string.minute2, R.string.minute5));
        } else if (delta < 1440) {
            long hours = delta / 60;
            sb.append(hours);
            sb.append(" ");
            sb.append(getPluralString(hours, R.string.hour1, R.string.hour2, R.string.hour5));
        } else {
            long dayCount = delta / 1440;
            sb.append(dayCount);
            sb.append(" ");
            sb.append(getPluralString(dayCount, R.string.day1, R.string.day2, R.string.day5));
        }
        sb.append(" ").append(getString(R.string.ago));
        this.statusView.setGravity(Gravity.CENTER_HORIZONTAL);
        this.statusView.setText(sb.toString());
    }

    // Picks the plural form from the last digit of the value, or from its last two for 11 to 14.
    private String getPluralString(long value, int oneId, int twoId, int manyId) {
        String strVal = String.valueOf(value);
        // For example, 21 picks oneId, 23 picks twoId, and 25, 20 or 13 picks manyId.
        int ending = Integer.valueOf(strVal.substring(strVal.length() - 1)).intValue();
        if (value % 100 > 10 && value % 100 < 15) {
            return getString(manyId);
        }
        if (ending == 1) {
            return getString(oneId);
        }
        if (ending > 1 && ending < 5) {
            return getString(twoId);
        }
        return getString(manyId);
    }

    /**
     * The captcha key and sid are passed through unchanged. An empty string sends nothing.
     */
    private void sendMessage(String text, String captchaKey, String captchaSid) {
        if (!text.equals("")) {
            new SendMessageTask(this, text, captchaKey, captchaSid).execute(new Void[0]);
        }
    }

    @Override
    public void onAttachCancelled() {
        dismissAttachPopup();
    }

    @Override
    public void onCameraSelected() {
        // Each attach handler closes the popup first, so it is not left open over the picker or
        // the camera.
        dismissAttachPopup();
        try {
            // The photo goes to a new temporary file in the app cache. setWritable(true, false)
            // makes it writable for everyone, so the camera app can fill it. Any failure here,
            // including a missing camera app, is only logged.
            File outputFile = File.createTempFile("photo", ".jpg", getCacheDir());
            outputFile.setWritable(true, false);
            cameraImageUri = Uri.fromFile(outputFile);
            Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
            intent.putExtra(MediaStore.EXTRA_OUTPUT, cameraImageUri);
            // Request code 5 brings the result back to onActivityResult, which reads the photo
            // through cameraImageUri.
            startActivityForResult(intent, 5);
        } catch(Throwable e) {
            Log.e("ChatActivity", "Failed to launch camera!", e);
        }
    }

    @Override
    public void onGallerySelected() {
        dismissAttachPopup();
        // The chooser's result comes back as request 4 with a content URI, which onActivityResult
        // turns into a file path.
        Intent photoPickerIntent = new Intent();
        photoPickerIntent.setType("image/*");
        photoPickerIntent.setAction(Intent.ACTION_GET_CONTENT);
        startActivityForResult(Intent.createChooser(photoPickerIntent, getString(R.string.attach_gallery)), 4);
    }

    @Override
    public void onLocationSelected() {
        dismissAttachPopup();
        startActivityForResult(new Intent(this, AttachMapActivity.class), 2);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        // 0 is RESULT_CANCELED, so cancelled results are ignored. Request codes are 1 for the
        // friend picker, 2 for the map, 3 for admin, 4 for the gallery, 5 for the camera and 6 for
        // the captcha, whose submit returns -1 (RESULT_OK).
        if (resultCode != RESULT_CANCELED) {
            // The text is read again from the input field and resent with the key and sid returned
            // by the captcha screen.
            if (requestCode == 6 && resultCode == RESULT_OK) {
                String text = readInput();
                String captchaKey = intent.getStringExtra("captchaKey");
                String captchaSid = intent.getStringExtra("captchaSid");
                sendMessage(text, captchaKey, captchaSid);
            } else if (requestCode == 1 && resultCode == RESULT_FIRST_USER) {
                // The picker returns RESULT_FIRST_USER with the chosen uid. A non-positive uid is
                // ignored, and picking the current contact shows an error instead of forwarding to
                // the same chat.
                long selectedUid = intent.getLongExtra("uid", -1L);
                if (selectedUid > 0) {
                    if (selectedUid == this.contactUid.longValue()) {
                        this.alertHelper.showNeutralDialog(R.string.error, R.string.forward_cycle_error, R.string.ok);
                    } else {
                        // The new chat opens with chat id -1, so it is treated as one-to-one. It
                        // gets the selected message ids and their senders as two arrays that
                        // onCreate pairs by index.
                        Intent forwardIntent = new Intent(this, ChatActivity.class);
                        forwardIntent.putExtra(EXTRA_UID, selectedUid);
                        forwardIntent.putExtra(EXTRA_CHAT_ID, -1L);
                        long[] mids = this.adapter.getSelectedItemIds();
                        long[] senderUids = this.adapter.getSelectedSenderIds();
                        forwardIntent.putExtra(EXTRA_ATTACH_MIDS, mids);
                        forwardIntent.putExtra(EXTRA_ATTACH_UIDS, senderUids);
                        startActivity(forwardIntent);
                    }
                }
            } else if (requestCode == 2 && resultCode == RESULT_FIRST_USER) {
                // The map screen returns latitude and longitude as strings plus a preview bitmap.
                String lat = intent.getStringExtra("lat");
                String lon = intent.getStringExtra("lon");
                Bitmap bmp = (Bitmap) intent.getParcelableExtra("bitmap");
                this.attachPanel.addGeo(lat, lon, bmp);
            } else if (requestCode == 4 && resultCode == RESULT_OK) {
                // The image path comes from the media store's DATA column. A null cursor, an empty
                // result or a missing column leaves picturePath null, and nothing is attached. The
                // cursor is closed even if reading throws.
                Uri selImage = intent.getData();
                String[] filePathColumn = {MediaStore.Images.Media.DATA};
                Cursor cursor = getContentResolver().query(selImage, filePathColumn, null, null, null);
                String picturePath = null;
                try {
                    if (cursor != null && cursor.moveToFirst() && cursor.getColumnIndex(filePathColumn[0]) >= 0) {
                        picturePath = cursor.getString(cursor.getColumnIndex(filePathColumn[0]));
                    }
                } finally {
                    CursorUtils.close(cursor);
                }
                if (picturePath != null) {
                    this.attachPanel.addPhoto(picturePath);
                }
            } else if (requestCode == 5 && resultCode == RESULT_OK) {
                // The file path is built from the static URI saved when the camera was launched.
                this.attachPanel.addPhoto(new File(cameraImageUri.getPath()).getAbsolutePath());
            } else if (requestCode == 3 && resultCode == RESULT_FIRST_USER) {
                // The admin screen returns a chat id, and only a positive one opens a new
                // ChatActivity for it.
                Long newChatId = Long.valueOf(intent.getLongExtra(EXTRA_CHAT_ID, 0L));
                if (newChatId.longValue() > 0) {
                    Intent chatIntent = new Intent(this, ChatActivity.class);
                    chatIntent.putExtra(EXTRA_CHAT_ID, newChatId);
                    startActivity(chatIntent);
                }
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED, WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED);
        setContentView(R.layout.dialog);
        Intent intent = getIntent();
        // Both extras default to -1 when absent.
        this.contactUid = intent.getLongExtra(EXTRA_UID, -1L);
        this.chatId = intent.getLongExtra(EXTRA_CHAT_ID, -1L);
        this.badgeIcon = getResources().getDrawable(R.drawable.online);
        this.avatarButton = (Button) findViewById(R.id.top_contact_avatar);
        this.nameView = (TextView) findViewById(R.id.top_contact_name);
        TypefaceUtil.applyBold(this, this.nameView);
        ImageButton backButton = (ImageButton) findViewById(R.id.top_back_btn);
        backButton.setOnClickListener(new FinishOnClickListener(backButton, this));
        this.topSwitcher = (ViewAnimator) findViewById(R.id.chat_top);
        this.topSwitcher.setDisplayedChild(0);
        this.attachPopup = (AttachPopupMenu) findViewById(R.id.attach_popup_menu);
        this.attachPopup.setListener(this);
        this.attachPanel = (AttachPanelView) findViewById(R.id.attach_panel);
        this.attachPanel.setListener(this);
        this.inputField = (EditText) findViewById(R.id.chat_input);
        this.inputField.addTextChangedListener(new ChatInputWatcher(this));
        this.sendButton = (Button) findViewById(R.id.chat_send_btn);
        ButtonStyler.applyStyle(this, this.sendButton);
        this.sendButton.setOnClickListener(new ChatSendClickListener(this));
        this.statusView = (TextView) findViewById(R.id.chat_status_line);
        this.chatListener = new ChatEventHandler(this, null);
        // A group chat is looked up by chat id and a one-to-one chat by contact uid. When the
        // store has no match, getOrCreateDialog makes one from both values.
        if (this.chatId.longValue() > 0) {
            this.chatInfo = MessengerApp.getInstance().getDialogsStore().getDialogByChat(this.chatId.longValue());
        } else {
            this.chatInfo = MessengerApp.getInstance().getDialogsStore().getDialogByUser(this.contactUid.longValue());
        }
        if (chatInfo == null) {
            chatInfo = MessengerApp.getInstance().getDialogsStore().getOrCreateDialog(contactUid.longValue(), chatId.longValue());
        }
        // The listener added here is removed in onDestroy, which also runs when onCreate finishes
        // early below.
        this.chatInfo.addListener(this.chatListener);
        if (this.chatInfo.hasChatId()) {
            this.nameView.setText(this.chatInfo.getLastMessage().title);
            styleAvatarButton();
            updateAvatarCount();
            updateOnlineState(true);
        } else {
            User user = MessengerApp.getInstance().getUserCache().get(contactUid.longValue());
            // Without a cached user there is nothing to show, so the activity finishes before the
            // remaining views and the timer are set up; onDestroy handles this case through its
            // null checks.
            if (user == null) {
                finish();
                return;
            }
            this.nameView.setText(user.name);
            this.contactPhone = user.phone;
            // A one-to-one chat starts with the cached online flag. Offline here also starts
            // CheckPeerStateTask through updateOnlineState.
            updateOnlineState(user.online.booleanValue());
            // The image loader calls back into ChatAvatarRefresher once the avatar is ready.
            this.avatarButton.setBackgroundDrawable(new BitmapDrawable(getResources(), MessengerApp.getInstance().getImageLoader().getAvatar(this.contactUid.longValue(), new ChatAvatarRefresher(this)).photo));
        }
        findViewById(R.id.chat_top_cancel_btn).setOnClickListener(new ChatCancelClickListener(this));
        this.forwardButton = (Button) findViewById(R.id.chat_top_forward_btn);
        this.forwardButton.setOnClickListener(new ChatForwardClickListener(this));
        this.deleteButton = (Button) findViewById(R.id.chat_top_delete_btn);
        this.deleteButton.setOnClickListener(new ChatDeleteClickListener(this));
        this.historyList = (ChatHistoryList) findViewById(R.id.chat_history_list);
        // Always-scroll keeps the newest message in view while history arrives. Once initialized,
        // ChatHistoryList switches the mode as the user scrolls.
        this.historyList.setTranscriptMode(AbsListView.TRANSCRIPT_MODE_ALWAYS_SCROLL);
        // The adapter is bound to the same Chat record that the chat listener is attached to.
        this.adapter = new ChatHistoryAdapter(this, this.chatInfo);
        this.historyList.setAdapter(this.adapter);
        this.historyList.setOnItemClickListener(new ChatMessageItemClickListener(this));
        this.historyList.setListener(this);
        findViewById(R.id.chat_attach_btn).setOnClickListener(new ChatMenuClickListener(this));
        this.alertHelper = new AlertDialogController(this);
        // The periodic tasks start after 5 s. TypingClearTimerTask repeats every 2 s and
        // TypingNotifyTimerTask every 5 s, both on the timer's background thread until onDestroy
        // cancels it.
        if (this.typingTimer == null) {
            this.typingTimer = new Timer("UserTypingTimer");
            this.typingTimer.schedule(new TypingClearTimerTask(this, null), 5000L, 2000L);
            this.typingTimer.schedule(new TypingNotifyTimerTask(this, null), 5000L, 5000L);
        }
        // This listener is removed again in onDestroy.
        MessengerApp.getInstance().getFriendsModel().addListener(this.chatListener);
        // Both arrays are set only on intents built for forwarding, and both must be present.
        // attachUids must be at least as long as attachMids, because the loop indexes it by the
        // length of mids. Each pair is (message id, sender uid).
        long[] attachMids = intent.getLongArrayExtra(EXTRA_ATTACH_MIDS);
        long[] attachUids = intent.getLongArrayExtra(EXTRA_ATTACH_UIDS);
        if (attachMids != null && attachUids != null) {
            List attachments = new ArrayList(attachMids.length);
            for (int i = 0; i < attachMids.length; i++) {
                attachments.add(new Pair(Long.valueOf(attachMids[i]), Long.valueOf(attachUids[i])));
            }
            // Every forwarded message gets the attach_msg bitmap as its preview.
            this.attachPanel.addForwarded(attachments, ((BitmapDrawable) getResources().getDrawable(R.drawable.attach_msg)).getBitmap());
        }
        // The progress overlay starts hidden; setProgressVisible shows or hides it.
        this.progressView = findViewById(R.id.progress);
        ((TextView) findViewById(R.id.wait_progress_label)).setText(R.string.update);
        this.progressView.setVisibility(View.GONE);
        this.progressDialog = new ProgressDialogController(this);
        // Runs only after the adapter and panels exist, because it selects ids in the adapter and
        // fills the attach panel.
        restoreState(savedInstanceState);
        // History loads on open for any group chat, for a contact uid not in recentUids, or when
        // LongPollThread.lastActivity is less than 60000 ms old. Otherwise no load starts here.
        if (this.chatId.longValue() > 0 || !recentUids.contains(this.contactUid) || System.currentTimeMillis() - LongPollThread.lastActivity.get() < 60000) {
            refresh();
        }
        // The ad container may be missing from the layout, so every ad call checks for null.
        this.adView = (AdView) findViewById(R.id.ad_container);
        if (this.adView != null) {
            this.adView.loadAd("YOUR_AD_UNIT_ID", 7174);
        }
    }

    /**
     * Restores the selection, guid and popup visibility from a saved bundle. The attachments from
     * the static map are added whether or not a bundle exists.
     */
    private void restoreState(Bundle bundle) {
        if (bundle != null) {
            this.guid = bundle.getString(SAVE_EXTRA_GUID);
            long[] selIds = bundle.getLongArray(SAVE_SEL_MIDS);
            if (selIds != null && selIds.length > 0) {
                this.adapter.selectIds(selIds);
            }
            boolean showPopup = bundle.getBoolean(SAVE_EXTRA_ATTACH_POPUP, false);
            if (showPopup) {
                this.attachPopup.setVisibility(View.VISIBLE);
            }
        }
        // HashMap.get gives null when nothing was saved for this uid, and that null is passed on
        // as it is.
        this.attachPanel.addAttachments((List) attachmentsByUid.get(this.contactUid));
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Item ids 2, 3 and 4 are the cases handled in onOptionsItemSelected. Add participants
        // appears when chatId is null or below 1, and edit conversation appears otherwise.
        menu.add(0, 2, 0, R.string.menu_dialog_clear_history).setIcon(android.R.drawable.ic_menu_delete);
        if (this.chatId == null || this.chatId.longValue() < 1) {
            menu.add(0, 3, 0, R.string.menu_dialog_add_participants).setIcon(android.R.drawable.ic_menu_add);
        } else {
            menu.add(0, 4, 0, R.string.menu_dialog_edit_conversation).setIcon(android.R.drawable.ic_menu_edit);
        }

        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public void onDestroy() {
        if (this.adView != null) {
            this.adView.destroyAd();
        }
        // Both listeners are detached before the activity goes away, so the shared chat and the
        // friends model stop calling into it.
        this.chatInfo.removeListener(this.chatListener);
        MessengerApp.getInstance().getFriendsModel().removeListener(this.chatListener);
        // An unknown contact finishes in onCreate before the history views exist.
        if (this.historyList != null) {
            this.historyList.setListener(null);
            this.alertHelper.destroy();
            this.progressDialog.destroy();
        }
        if (this.typingTimer != null) {
            this.typingTimer.cancel();
        }
        // A dialog whose last message id is not positive is removed from the shared store, by chat
        // id for a group and by contact uid otherwise.
        if (this.chatInfo.getLastMessage().messageId <= 0) {
            if (this.chatId.longValue() > 0) {
                MessengerApp.getInstance().getDialogsStore().removeDialog(this.chatId.longValue());
            } else {
                MessengerApp.getInstance().getDialogsStore().removeDialog(this.contactUid.longValue());
            }
        }
        super.onDestroy();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent evt) {
        if (this.adView != null) {
            this.adView.onKeyDown(keyCode, evt);
        }
        return super.onKeyDown(keyCode, evt);
    }

    /**
     * Item 3 opens the admin screen for a result, which may return a new chat id to open. Item 4
     * opens it for the current group without waiting for a result.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case 2:
                deleteHistory();
                return true;
            case 3:
                openAdminForResult();
                return true;
            case 4:
                openAdmin();
                return true;
            default:
                return super.onContextItemSelected(item);
        }
    }

    /**
     * Recomputes the top bar each time the activity comes back to the foreground.
     */
    @Override
    public void onResume() {
        super.onResume();
        updateSelectionBar();
        updateAvatarCount();
    }

    /**
     * The selected ids are copied into a long array for the bundle. The attach panel's items go
     * into the static map instead, keyed by contact uid.
     */
    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        int i = 0;
        Collection ids = this.adapter.getSelectedIds();
        long[] selIds = new long[ids.size()];
        Iterator idIter = ids.iterator();
        while (idIter.hasNext()) {
            selIds[i++] = ((Long) idIter.next()).longValue();
        }
        outState.putLongArray(SAVE_SEL_MIDS, selIds);
        outState.putString(SAVE_EXTRA_GUID, this.guid);
        // The popup's visibility is kept so restoreState can show it again, without animation.
        outState.putBoolean(SAVE_EXTRA_ATTACH_POPUP, this.attachPopup.getVisibility() == View.VISIBLE);
        attachmentsByUid.put(this.contactUid, this.attachPanel.getAttachments());
    }

    private void deleteHistory() {
        // The three nulls are passed to the task as its parameters.
        new DeleteHistoryTask(this, null).execute(null, null, null);
    }

    /**
     * Unlike openAdmin, this also passes the contact uid and expects the result back as request 3.
     */
    private void openAdminForResult() {
        Intent adminIntent = new Intent(this, MultichatAdminActivity.class);
        adminIntent.putExtra(EXTRA_CHAT_ID, this.chatId);
        adminIntent.putExtra(EXTRA_UID, this.contactUid);
        startActivityForResult(adminIntent, 3);
    }

    private void deleteSelected() {
        new DeleteMessagesTask(this, this.adapter.getSelectedIds()).execute(new Void[0]);
    }

    private void openAdmin() {
        Intent adminIntent = new Intent(this, MultichatAdminActivity.class);
        adminIntent.putExtra(EXTRA_CHAT_ID, this.chatId);
        startActivity(adminIntent);
    }

    /**
     * The chosen friend comes back as request 1 and is handled in onActivityResult.
     */
    private void openFriendPicker() {
        startActivityForResult(new Intent(this, FriendPickerActivity.class), 1);
    }


    /**
     * The overlay is either shown or removed from layout with GONE.
     */
    public void setProgressVisible(boolean visible) {
        this.progressView.setVisibility(visible ? View.VISIBLE : View.GONE);
    }

    /**
     * These static accessors let the listener and task helpers read and change this activity's
     * private state; each one takes the activity as an explicit argument.
     */
    public static Lock getLoadLock(ChatActivity activity) {
        return activity.loadLock;
    }

    /**
     * Returns the value it set. Callers should hold getLoadLock while changing it, because refresh
     * reads it under that lock.
     */
    public static LoadHistoryTask setLoadTask(ChatActivity activity, LoadHistoryTask loadTask) {
        activity.loadTask = loadTask;
        return loadTask;
    }

    public static String setGuid(ChatActivity activity, String guid) {
        activity.guid = guid;
        return guid;
    }

    public static AtomicLong getLastInputTime(ChatActivity activity) {
        return activity.lastInputTime;
    }

    public static void clearSelectionFor(ChatActivity activity) {
        activity.clearSelection();
    }

    public static AttachPanelView getAttachPanel(ChatActivity activity) {
        return activity.attachPanel;
    }

    public static void updateOnlineStateFor(ChatActivity activity, boolean online) {
        activity.updateOnlineState(online);
    }

    public static void sendMessageFor(ChatActivity activity, String message, String captchaKey, String captchaSid) {
        activity.sendMessage(message, captchaKey, captchaSid);
    }

    public static void notifyAdapterChangedFor(ChatActivity activity) {
        activity.notifyAdapterChanged();
    }

    public static void showLastSeenFor(ChatActivity activity, long lastSeen) {
        activity.showLastSeen(lastSeen);
    }

    public static TextView getStatusView(ChatActivity activity) {
        return activity.statusView;
    }

    public static ViewAnimator getTopSwitcher(ChatActivity activity) {
        return activity.topSwitcher;
    }

    public static Chat getChatInfo(ChatActivity activity) {
        return activity.chatInfo;
    }

    public static void clearInputFor(ChatActivity activity) {
        activity.clearInput();
    }

    public static void updateSelectionBarFor(ChatActivity activity) {
        activity.updateSelectionBar();
    }

    /**
     * Returns the static set itself, so changes made through it affect the load check in onCreate
     * for every instance.
     */
    public static Set getRecentUids() {
        return recentUids;
    }

    public static AtomicBoolean getCacheLoaded(ChatActivity activity) {
        return activity.cacheLoaded;
    }

    public static ChatHistoryList getHistoryList(ChatActivity activity) {
        return activity.historyList;
    }

    public static ChatHistoryAdapter getAdapter(ChatActivity activity) {
        return activity.adapter;
    }

    public static Button getAvatarButton(ChatActivity activity) {
        return activity.avatarButton;
    }

    public static AtomicBoolean getChatOnline(ChatActivity activity) {
        return activity.chatOnline;
    }

    public static String getGuid(ChatActivity activity) {
        return activity.guid;
    }

    public static String getInputText(ChatActivity activity) {
        return activity.readInput();
    }

    public static ProgressDialogController getProgressDialog(ChatActivity activity) {
        return activity.progressDialog;
    }

    public static AtomicLong getLastTypingStatusTime(ChatActivity activity) {
        return activity.lastTypingStatusTime;
    }

    public static Long getContactUid(ChatActivity activity) {
        return activity.contactUid;
    }

    public static Long getChatId(ChatActivity activity) {
        return activity.chatId;
    }

    public static void dismissAttachPopupFor(ChatActivity activity) {
        activity.dismissAttachPopup();
    }

    public static void toggleAttachPopupFor(ChatActivity activity) {
        activity.toggleAttachPopup();
    }

    public static AlertDialogController getAlertHelper(ChatActivity activity) {
        return activity.alertHelper;
    }

    public static void openAdminFor(ChatActivity activity) {
        activity.openAdmin();
    }

    public static void deleteSelectedFor(ChatActivity activity) {
        activity.deleteSelected();
    }

    public static void openFriendPickerFor(ChatActivity activity) {
        activity.openFriendPicker();
    }

}
