/*
 * Lists conversations and lets the user search them or start a new chat. The compose button in the
 * top bar opens FriendPickerActivity for a result, and a picked uid then opens ChatActivity. The
 * dialog list listens to the dialogs store and the friends model for the life of the activity, and
 * shows a progress header while the list is empty. Search typing, clearing and key presses use
 * helper listener classes that read and change the search state through the static accessors.
 */
package com.dormeto.vkmessenger;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageButton;

import unnamed.DialogsClearClickListener;
import unnamed.DialogsHandler;
import unnamed.DialogsListAdapter;
import unnamed.DialogsSearchKeyListener;
import unnamed.DialogsSearchWatcher;
import unnamed.MessengerApp;

public class DialogsActivity extends ServiceActivity implements View.OnClickListener {

    private DialogsListAdapter adapter;
    private DialogsList list;
    /**
     * Starts false; it is changed from outside through setSearchActive and read through
     * isSearchActive.
     */
    private boolean searchActive;
    private ImageButton searchCancelButton;
    private EditText searchInput;

    public DialogsActivity() {
        searchActive = false;
    }

    @Override
    protected Handler createHandler() {
        return new DialogsHandler(this);
    }

    /**
     * Only request code 1, the friend picker, with RESULT_FIRST_USER is handled; cancelled results
     * and other codes do nothing. A missing "uid" extra reads as -1 and, like 0, opens nothing.
     * For example, a returned uid of 42 starts ChatActivity with extraUid 42 and extraChatId -1.
     */
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (resultCode != Activity.RESULT_CANCELED && requestCode == 1
                && resultCode == Activity.RESULT_FIRST_USER) {
            long uid = data.getLongExtra("uid", -1L);
            if (uid > 0L) {
                Intent intent = new Intent(this, com.dormeto.vkmessenger.ChatActivity.class);
                intent.putExtra("extraUid", uid);
                intent.putExtra("extraChatId", -1L);
                startActivity(intent);
            }
        }
    }

    public void onClick(View button) {
        switch (button.getId()) {
        case R.id.top_right_btn:
            startFriendPicker();
            break;
        }
    }

    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED,
                             WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED);

        setContentView(R.layout.dialogs);
        {
            Top t = (Top) findViewById(R.id.dialogs_top);
            t.setText(getString(R.string.messages));
            t.setBackBtnVisibility(View.INVISIBLE);
            t.setRightButton(getResources().getDrawable(R.drawable.compose), this, 15);
        }

        list = (DialogsList) findViewById(R.id.dialogs_list);

        MessengerApp app = MessengerApp.getInstance();
        adapter = new DialogsListAdapter(this, app.getImageLoader(), app.getDialogsStore(),
                    MessengerApp.getInstance().getUserCache());
        list.setAdapter(adapter);
        // The list listens to both the dialogs store and the friends model. Both are removed again in
        // onDestroy.
        app.getDialogsStore().addListener(list);
        app.getFriendsModel().addListener(list);

        // The progress header shows only when the list is empty and the user is logged in.
        // DialogsList hides it in onQueueApplied and refresh.
        if (adapter.getCount() == 0 && app.isLoggedIn()) {
            list.setProgressVisible(true);
        }

        searchCancelButton = (ImageButton) findViewById(R.id.search_cancel_btn);
        searchCancelButton.setOnClickListener(new DialogsClearClickListener(this));
        searchInput = (EditText) findViewById(R.id.dialogs_search_input);
        searchInput.addTextChangedListener(new DialogsSearchWatcher(this));
        InputMethodManager inputMethodManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        inputMethodManager.hideSoftInputFromWindow(searchInput.getWindowToken(), 0);
        // Key presses in the search box go to a DialogsSearchKeyListener bound to this activity.
        searchInput.setOnKeyListener(new DialogsSearchKeyListener(this));
    }

    public void onDestroy() {
        super.onDestroy();
        // getInstance is checked for null before the list is unregistered from both sources.
        if (MessengerApp.getInstance() != null) {
            MessengerApp.getInstance().getDialogsStore().removeListener(list);
            MessengerApp.getInstance().getFriendsModel().removeListener(list);
        }
    }

    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
    }

    private final String getSearchQuery() {
        return searchInput.getText().toString().trim();
    }

    private void startFriendPicker() {
        Intent intent = new Intent(this, FriendPickerActivity.class);
        // Request code 1 must match the check in onActivityResult.
        startActivityForResult(intent, 1);
    }

    public static EditText getSearchInput(DialogsActivity activity) {
        return activity.searchInput;
    }

    public static boolean setSearchActive(DialogsActivity activity, boolean b) {
        activity.searchActive = b;
        return b;
    }

    public static String getQuery(DialogsActivity activity) {
        return activity.getSearchQuery();
    }

    public static ImageButton getSearchCancelButton(DialogsActivity activity) {
        return activity.searchCancelButton;
    }

    public static DialogsList getDialogsList(DialogsActivity activity) {
        return activity.list;
    }

    public static boolean isSearchActive(DialogsActivity activity) {
        return activity.searchActive;
    }
}
