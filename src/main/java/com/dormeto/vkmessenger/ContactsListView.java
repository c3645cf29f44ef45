/*
 * Hosts the phone-contacts tab, which shows either a sync form or a searchable contact list and
 * can run a ContactSyncTask in the background. On creation it reads the last sync time from
 * preferences. Zero shows the sync form. Any other value shows the list and starts a new sync when
 * the last one is more than a week old. The sync button, search box, clear button and key handling
 * use helper listener classes that reach back in through the static accessors, and friends-model
 * events are forwarded to the adapter.
 */
package com.dormeto.vkmessenger;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.RelativeLayout;

import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import unnamed.AlertDialogController;
import unnamed.ButtonStyler;
import unnamed.ContactSyncTask;
import unnamed.ContactsAdapter;
import unnamed.ContactsKeyListener;
import unnamed.ContactsRefreshClickListener;
import unnamed.ContactsSearchClearListener;
import unnamed.ContactsSearchWatcher;
import unnamed.FriendsListener;
import unnamed.MessengerApp;
import unnamed.ProgressDialogController;

public class ContactsListView extends RelativeLayout
                              implements FriendsListener {

    /**
     * Guards reads and writes of loadTask in startLoadTask and cancelLoadTask, so the null check
     * and the assignment happen as one step.
     */
    private final Lock lock = new ReentrantLock();
    private AlertDialogController syncHelper;
    private ProgressDialogController syncLoader;
    private View listForm;
    private View syncForm;
    private Button syncButton;
    private ContactsList listView;
    private ContactsAdapter adapter;
    private EditText searchInput;
    private ImageButton searchCancelButton;
    /**
     * Non-null while a sync task is set; startLoadTask starts no other task until the field is
     * cleared through setLoadTask.
     */
    private ContactSyncTask loadTask;

    public ContactsListView(Context context) {
        super(context);
        init(context);
    }

    public ContactsListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    private final String getSearchQuery() {
        return searchInput.getText().toString().trim();
    }

    private final void startLoadTask() {
        lock.lock();
        try {
            // A call while a task is set does nothing. The task clears the field when it
            // finishes or is cancelled.
            if (loadTask != null) {
                return;
            }
            loadTask = new ContactSyncTask(this, null);
            // The task is executed while the lock is still held, so a second startLoadTask waiting
            // on the lock already sees the field set.
            loadTask.execute();
        } finally {
            lock.unlock();
        }
    }

    /**
     * Cancels any running sync and dismisses both the alert and the progress dialog;
     * ContactsActivity calls this from onDestroy.
     */
    public void reset() {
        cancelLoadTask();
        syncHelper.dismissDialog();
        syncLoader.dismissProgress();
    }

    public void init(Context context) {

        inflate(context, R.layout.contacts_list, this);

        final MessengerApp app = MessengerApp.getInstance();

        syncHelper = new AlertDialogController(context);
        syncLoader = new ProgressDialogController(context);
        syncForm = findViewById(R.id.contacts_sync_form);
        listForm = findViewById(R.id.contacts_list_form);
        listView = (ContactsList) findViewById(R.id.contacts_list);
        // The adapter shares the app-wide image loader, friends model and contact map.
        adapter = new ContactsAdapter(context, app.getImageLoader(), app.getFriendsModel(), app.getContactMap());
        listView.setAdapter(adapter);

        searchCancelButton = (ImageButton) findViewById(R.id.search_cancel_btn);
        searchCancelButton.setOnClickListener(new ContactsSearchClearListener(this));

        searchInput = (EditText) findViewById(R.id.search_input);
        searchInput.addTextChangedListener(new ContactsSearchWatcher(this));

        // Asks the input method to hide the soft keyboard for the search box's window.
        InputMethodManager inputMethodManager = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
        inputMethodManager.hideSoftInputFromWindow(searchInput.getWindowToken(), 0);

        searchInput.setOnKeyListener(new ContactsKeyListener(this, context));

        long lastReload = app.getPrefs().getContactsSync();
        if (lastReload != 0) {
            showListForm();
            // re-sync when the last sync is older than a week
            if (lastReload < System.currentTimeMillis() - 7 * 24 * 3600 * 1000L) {
                startLoadTask();
            }
        } else {
            showSyncForm();
        }

        syncButton = (Button) findViewById(R.id.sync_contacts_btn);
        ButtonStyler.applyStyle(context, syncButton);
        syncButton.setOnClickListener(new ContactsRefreshClickListener(this));
    }

    @Override
    public void onFriendsChanged() {
        // Only this callback applies pending adapter updates. The online and queue callbacks just
        // redraw, and removal unlinks the friend's id in the adapter.
        adapter.applyPendingUpdates();
    }

    @Override
    public void onQueueApplied() {
        adapter.notifyDataSetChanged();
    }

    @Override
    public void onFriendOnlineChanged(long friendId) {
        adapter.notifyDataSetChanged();
    }

    @Override
    public void onFriendRemoved(long friendId) {
        adapter.unlinkUser(friendId);
    }

    public void showSyncForm() {
        syncForm.setVisibility(View.VISIBLE);
        listForm.setVisibility(View.INVISIBLE);
    }

    public void showListForm() {
        syncForm.setVisibility(View.INVISIBLE);
        listForm.setVisibility(View.VISIBLE);
        // Pending adapter changes are applied, and the contacts read, each time the list becomes
        // visible.
        adapter.applyPendingUpdates();
        adapter.loadContacts();
    }

    private void cancelLoadTask() {
        lock.lock();
        try {
            if (loadTask != null) {
                // The cancelled task clears loadTask, so a later sync can start.
                loadTask.cancel(true);
            }
        } finally {
            lock.unlock();
        }
    }

    public static void cancelLoad(ContactsListView contactsListView) {
        contactsListView.cancelLoadTask();
    }

    /**
     * Stores the given task, which may be null, and returns it so the caller can assign and use it
     * in one expression.
     */
    public static ContactSyncTask setLoadTask(ContactsListView syncView, ContactSyncTask task) {
        syncView.loadTask = task;
        return task;
    }

    public static void startLoad(ContactsListView syncView) {
        syncView.startLoadTask();
    }

    public static AlertDialogController getSyncHelper(ContactsListView syncView) {
        return syncView.syncHelper;
    }

    public static ProgressDialogController getSyncLoader(ContactsListView syncView) {
        return syncView.syncLoader;
    }

    public static String getQuery(ContactsListView view) {
        return view.getSearchQuery();
    }

    public static ImageButton getSearchCancelButton(ContactsListView syncView) {
        return syncView.searchCancelButton;
    }

    public static ContactsList getListView(ContactsListView syncView) {
        return syncView.listView;
    }

    public static EditText getSearchInput(ContactsListView syncView) {
        return syncView.searchInput;
    }
}
