/*
 * Shows one invite or recommendation built from the launch intent's extras (name, uid, type, sex)
 * and lets the user act on it. Accept sends ADD_FRIEND to VKService and decline sends
 * DELETE_FRIEND, each after registering the callback whose handler comes from createHandler, then
 * shows a progress message while the service works. The type decides both the button label and
 * whether decline is offered at all.
 */
package com.dormeto.vkmessenger;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.dormeto.vkmessenger.service.VKService;

import unnamed.ActionType;
import unnamed.AvatarLoadTask;
import unnamed.ButtonStyler;
import unnamed.InviteHandler;
import unnamed.ListItemType;

public class InviteDetailsActivity extends ServiceActivity implements View.OnClickListener {
	
	private ImageView avatar;
	private Button acceptButton;
	private boolean male;
	private String inviteName;
	private Long vkUid;
	private ListItemType inviteType;
	
	/**
	 * Static accessors expose the gender flag and invite name to code outside this class.
	 */
	public static boolean isMale(InviteDetailsActivity activity) {
		return activity.male;
	}
	
	public static String getInviteName(InviteDetailsActivity activity) {
		return activity.inviteName;
	}
	
	private void acceptInvite() {
		// Registers for the service reply before the request is started.
		this.registerCallback();
		Intent addFriendIntent = VKService.newIntent(this, ActionType.ADD_FRIEND);
		addFriendIntent.putExtra("extra_uid", vkUid);
		this.startService(addFriendIntent);
		// Only INVITE shows the add-friend message; every other type is treated as a
		// recommendation and shows the invite message.
		if (this.inviteType.equals(ListItemType.INVITE)) {
			this.progressController.showProgress(R.string.add_friend_progress);
		} else {
			this.progressController.showProgress(R.string.invite_progress);
		}
	}
	
	private void declineInvite() {
		this.registerCallback();
		//send service call to delete the contact from VK friends
		Intent deleteFriendIntent = VKService.newIntent(this, ActionType.DELETE_FRIEND);
		deleteFriendIntent.putExtra("extra_uid", vkUid);
		this.startService(deleteFriendIntent);
		this.progressController.showProgress(R.string.decline_invite_progress);
	}
	
	@Override
	protected Handler createHandler() {
		return new InviteHandler(this);
	}
	
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.accept_invite_btn:
			this.acceptInvite();
			break;
		case R.id.decline_invite_link:
			this.declineInvite();
			break;
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.setContentView(R.layout.invite_details);
		
		this.avatar = (ImageView) this.findViewById(R.id.invite_avatar);
		this.inviteName = this.getIntent().getStringExtra("inviteName");
		((Top) this.findViewById(R.id.invite_details_top)).setText(this.inviteName);
		
		this.vkUid = this.getIntent().getLongExtra("vkUid", -1);
		this.inviteType = (ListItemType) this.getIntent().getSerializableExtra("inviteType");
		// A missing sex extra defaults to 2 and counts as male; only the value 2 gives true, so 1
		// gives false.
		this.male = this.getIntent().getIntExtra("vkSex", 2) == 2;
		
		this.acceptButton = (Button) this.findViewById(R.id.accept_invite_btn);
		ButtonStyler.applyStyle(this, this.acceptButton);
		this.acceptButton.setOnClickListener(this);
		
		// The uid is read again with default 0, so the avatar load is skipped when the extra is
		// absent.
		long id = this.getIntent().getLongExtra("vkUid", 0);
		if (id != 0) {
			new AvatarLoadTask(this.avatar).execute(id, null, null);
		}
		TextView decline = (TextView) this.findViewById(R.id.decline_invite_link);
		
		//manage interface for invitation or recommendation
		if (this.inviteType != ListItemType.INVITE) {
			this.acceptButton.setText(R.string.contact_invite);
			decline.setVisibility(View.INVISIBLE);
		} else {
			decline.setOnClickListener(this);
		}
	}

}
