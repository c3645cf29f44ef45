/*
 * Builds a new group chat or edits an existing one. A positive chat id in the intent selects edit
 * mode; otherwise the screen starts a new chat, optionally seeded with one user from the user
 * cache. Members are kept in a raw list guarded by a fair lock. Each add or removal adjusts the
 * chat's user count when a chat exists, then refreshes the header's pluralized count and the list
 * adapter. Buttons start background tasks for renaming, creating and adding, and the friend picker
 * feeds the add path through request code 1. In edit mode the activity listens to the chat from
 * onCreate until onDestroy and reloads members on every chat update.
 */
package com.dormeto.vkmessenger;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import unnamed.AddMultichatUserTask;
import unnamed.AlertDialogController;
import unnamed.ButtonStyler;
import unnamed.Chat;
import unnamed.ChangeTitleTask;
import unnamed.CreateMultichatTask;
import unnamed.DialogEventListener;
import unnamed.LoadMultichatUsersTask;
import unnamed.MessengerApp;
import unnamed.MultichatUserAdapter;
import unnamed.PluralUtil;
import unnamed.ProgressDialogController;
import unnamed.RemoveUserTask;
import unnamed.User;

public class MultichatAdminActivity extends Activity implements View.OnClickListener, DialogEventListener
{
	private Chat chat;
	private long chatId;

	private Top topBar;
	private Button changeSubjectButton;
	private Button addUserButton;
	private Button createButton;
	private EditText subjectInput;
	private MultichatList memberList;
	private MultichatUserAdapter adapter;
	private AlertDialogController toastHelper;
	private ProgressDialogController progressController;
	private String participantsOneText;
	private String participantsTwoText;
	private String participantsFiveText;

	/**
	 * Holds User objects as a raw List. Every read and write in this class takes the lock, and the
	 * static getters expose both the list and the lock, so outside code can do the same.
	 */
	private List members;
	/**
	 * Fair lock: waiting threads acquire it in arrival order.
	 */
	private final Lock lock = new ReentrantLock(true);

	private int countMembers() {
		this.lock.lock();
		try {
			return members.size();
		} finally {
			this.lock.unlock();
		}
	}

	/**
	 * The index is not range-checked, so an index past the end throws from the list.
	 */
	private User getMemberAt(int i) {
		this.lock.lock();
		try {
			return (User) members.get(i);
		} finally {
			this.lock.unlock();
		}
	}

	/**
	 * A null user, such as a cache miss for the seed uid, is ignored. The header and adapter are
	 * refreshed only after the lock is released.
	 */
	private void addMember(User user) {
		if (user != null) {
			lock.lock();
			try {
				members.add(user);
				// In create mode chat is null, so only the local list grows.
				if (chat != null) {
					chat.setUsersCount(chat.getUsersCount() + 1);
				}
			} finally {
				lock.unlock();
			}
			updateParticipantsText();
			adapter.notifyDataSetChanged();
		}
	}

	/**
	 * Removes only the first user whose id matches, then stops. If none matches, the list and
	 * count are unchanged, but the header and adapter still refresh.
	 */
	public void removeMemberById(long uid) {
		lock.lock();
		try {
			for (int i = 0; i < members.size(); i++) {
				User u = (User) members.get(i);
				if (u.id == uid) {
					members.remove(i);
					if (chat != null) {
						chat.setUsersCount(chat.getUsersCount() - 1);
					}
					break;
				}
			}
		} finally {
			lock.unlock();
		}
		updateParticipantsText();
		adapter.notifyDataSetChanged();
	}

	/**
	 * Passes the locked member count and the three loaded forms to PluralUtil.pluralize and puts
	 * the result in the top bar.
	 */
	public void updateParticipantsText() {
		int n = countMembers();
		topBar.setText(PluralUtil.pluralize(n, participantsOneText, participantsTwoText, participantsFiveText));
	}

	/**
	 * Linear scan by id. The finally block releases the lock both on the early true return and on
	 * the false path.
	 */
	private boolean isMember(long uid) {
		lock.lock();
		try {
			for (Object member : members) {
				if (((User) member).id == uid) {
					return true;
				}
			}
		} finally {
			lock.unlock();
		}
		return false;
	}

	/**
	 * Trimmed, so input made only of whitespace counts as empty in the create and rename checks.
	 */
	private String getSubjectText() {
		return subjectInput.getText().toString().trim();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.multichat_admin);

		topBar = (Top) findViewById(R.id.multichat_admin_top);

		changeSubjectButton = (Button) findViewById(R.id.multichat_change_subj);
		changeSubjectButton.setOnClickListener(this);
		ButtonStyler.applyStyle(this, changeSubjectButton);
		addUserButton = (Button) findViewById(R.id.multichat_add_user);
		addUserButton.setOnClickListener(this);
		ButtonStyler.applyStyle(this, addUserButton);
		createButton = (Button) findViewById(R.id.multichat_create);
		createButton.setOnClickListener(this);
		ButtonStyler.applyStyle(this, createButton);
		subjectInput = (EditText) findViewById(R.id.multichat_subject);
		members = new ArrayList();
		memberList = (MultichatList) findViewById(R.id.multichat_list);
		memberList.setAdapter(adapter = new MultichatUserAdapter(this));

		// Defaults to 0 when the extra is absent, which selects create mode.
		chatId = getIntent().getLongExtra("extraChatId", 0);
		if (chatId > 0) {
			chat = MessengerApp.getInstance().getDialogsStore().getDialogByChat(chatId);
			// Lets onChatUpdated refresh the title and members. onDestroy removes this
			// registration.
			chat.addListener(this);

			subjectInput.setText(chat.getTitle());
			// Edit mode hides the create button; create mode hides the rename button.
			createButton.setVisibility(View.GONE);
		} else {
			changeSubjectButton.setVisibility(View.GONE);
			// A positive extraUid seeds the new chat with that cached user. addMember ignores it
			// if the cache returns null.
			long uid = getIntent().getLongExtra("extraUid", 0);
			if (uid > 0) {
				addMember(MessengerApp.getInstance().getUserCache().get(uid));
			}
		}

		participantsOneText = getString(R.string.multichat_participants1);
		participantsTwoText = getString(R.string.multichat_participants2);
		participantsFiveText = getString(R.string.multichat_participants5);
		// Runs after the three forms are loaded, so the initial count is shown with them.
		updateParticipantsText();

		toastHelper = new AlertDialogController(this);
		progressController = new ProgressDialogController(this);

		if (chatId > 0) {
			// Members of an existing chat are fetched by this task, which starts after the dialog
			// controllers have been built.
			new LoadMultichatUsersTask(this, null).execute(new Void[0]);
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Only friend-picker results (request 1 with RESULT_FIRST_USER) are handled. A missing uid
		// extra gives -1.
		if (resultCode != Activity.RESULT_CANCELED) {
			if ((requestCode == 1) && (resultCode == Activity.RESULT_FIRST_USER)) {
				long uid = data.getLongExtra("uid", -1);
				// Duplicates are rejected locally with a message before any task starts.
				if (isMember(uid)) {
					toastHelper.showMessage(R.string.multichat_user_already_added);
				} else {
					new AddMultichatUserTask(this, uid).execute(new Void[0]);
				}
			}
		}
	}

	@Override
	public void onClick(View view) {
		switch (view.getId())
		{
		case R.id.multichat_change_subj:
			changeSubject();
			break;
		case R.id.multichat_create:
			createChat();
			break;
		case R.id.multichat_add_user:
			openFriendPicker();
			break;
		}
	}

	private void openFriendPicker() {
		startActivityForResult(new Intent(this, FriendPickerActivity.class), 1);
	}

	/**
	 * Tapping a member removes it. For an existing chat this goes through RemoveUserTask; while
	 * creating, the user is dropped straight from the local list.
	 */
	public void onMemberClicked(int memberIndex) {
		User user = getMemberAt(memberIndex);
		if (chat != null) {
			new RemoveUserTask(this, user.id).execute(new Void[0]);
		} else {
			removeMemberById(user.id);
		}
	}

	/**
	 * Checks run in order: at least one member, then a subject that is not blank. A blank subject
	 * also moves focus to the field. Only when both pass does CreateMultichatTask start.
	 */
	private void createChat() {
		if (countMembers() == 0) {
			toastHelper.showMessage(R.string.error_multichat_empty);
		} else if (getSubjectText().length() == 0) {
			toastHelper.showMessage(R.string.error_chat_title_empty);
			subjectInput.requestFocusFromTouch();
		} else {
			new CreateMultichatTask(this, null).execute(new Void[0]);
		}
	}

	private void changeSubject() {
		String title = getSubjectText();
		// A blank title shows an error and focuses the field. Otherwise the trimmed title is
		// passed to ChangeTitleTask.
		if (title.length() == 0) {
			toastHelper.showMessage(R.string.error_chat_title_empty);
			subjectInput.requestFocusFromTouch();
		} else {
			new ChangeTitleTask(this, title).execute(new Void[0]);
		}
	}

	/**
	 * This screen ignores per-message events and reacts only to onChatUpdated.
	 */
	@Override
	public void onMessagesAdded(long peerId)
	{
	}

	@Override
	public void onUserTyping(long userId)
	{
	}

	@Override
	public void onMessageDeleted(long peerId, long messageId)
	{
	}

	@Override
	public void onHistoryCleared(long peerId)
	{
	}

	@Override
	public void onMessageReadChanged(long messageId)
	{
	}

	/**
	 * Fires only in edit mode, where the listener is registered. It resets the subject field from
	 * the chat and reloads the whole member list.
	 */
	@Override
	public void onChatUpdated()
	{
		subjectInput.setText(chat.getTitle());
		new LoadMultichatUsersTask(this, null).execute(new Void[0]);
	}

	@Override
	public void onDestroy()
	{
		super.onDestroy();
		toastHelper.destroy();
		progressController.destroy();
		// chat is null in create mode, so no listener was added and none is removed.
		if (chat != null) {
			chat.removeListener(this);
		}
	}

	/**
	 * The static accessors below let the tasks and the adapter reach private state. Each one takes
	 * the activity explicitly.
	 */
	public static ProgressDialogController getProgressController(MultichatAdminActivity activity) {
		return activity.progressController;
	}

	public static AlertDialogController getToastHelper(MultichatAdminActivity activity) {
		return activity.toastHelper;
	}

	public static List getMembers(MultichatAdminActivity activity) {
		return activity.members;
	}

	public static Lock getLock(MultichatAdminActivity activity) {
		return activity.lock;
	}

	public static Chat getChat(MultichatAdminActivity activity) {
		return activity.chat;
	}

	public static long getChatId(MultichatAdminActivity activity) {
		return activity.chatId;
	}

	public static String getSubjectTextOf(MultichatAdminActivity activity) {
		return activity.getSubjectText();
	}

	public static EditText getSubjectInput(MultichatAdminActivity activity) {
		return activity.subjectInput;
	}

	public static MultichatUserAdapter getAdapter(MultichatAdminActivity activity) {
		return activity.adapter;
	}

	public static void addMember(MultichatAdminActivity activity, User user) {
		activity.addMember(user);
	}

	public static int getMemberCount(MultichatAdminActivity activity) {
		return activity.countMembers();
	}

	public static User getMember(MultichatAdminActivity activity, int i) {
		return activity.getMemberAt(i);
	}
}
