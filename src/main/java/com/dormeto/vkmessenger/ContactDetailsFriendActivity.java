/*
 * Shows one friend's details screen from Intent extras: the name goes in the top bar, a phone
 * number drives the call and SMS buttons, and an id is used to fetch the avatar in the background.
 * Clicks on the call button, the message button and the remove-friend link all reach one onClick,
 * which dispatches by view id. Removing a friend first asks for confirmation in a dialog. The
 * static accessors expose the name and id to code outside the class, and createHandler returns a
 * FriendDeleteResultHandler bound to this activity.
 */
package com.dormeto.vkmessenger;

import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;

import unnamed.AvatarLoadTask;
import unnamed.ButtonStyler;
import unnamed.FriendDeleteConfirmListener;
import unnamed.FriendDeleteResultHandler;
import unnamed.PhoneUtil;

public class ContactDetailsFriendActivity extends ServiceActivity implements View.OnClickListener {

    private ImageView avatarView;
    private String contactName;
    private String contactPhone;
    /**
     * Boxed id read with default -1 when the "vkUid" extra is absent; it is separate from the
     * local uid read later with default 0.
     */
    private Long vkUid;
    private Button callButton;
    private Button sendMessageButton;

    @Override
    protected Handler createHandler() {
        return new FriendDeleteResultHandler(this);
    }

    @Override
    public void onClick(View button) {
        switch (button.getId()) {
        case R.id.call_btn:
            callPhone();
            break;
        case R.id.send_msg_btn:
            sendSms();
            break;
        case R.id.remove_from_friends_link:
            showRemoveConfirmation();
            break;
        }
    }

    private void callPhone() {
        PhoneUtil.dialNumber(this, contactPhone);
    }

    private void sendSms() {
        // Passes an empty body, so the SMS opens with no prefilled text.
        PhoneUtil.sendSms(this, contactPhone, "");
    }

    private void showRemoveConfirmation() {
        // The message is the contact name, a space, then the confirm text. Only the confirm button
        // gets a listener; cancel passes null.
        alertController.showButtonsDialog(
            getString(R.string.contact_remove_confirm_title),
            contactName + " " + getString(R.string.contact_remove_confirm_text),
            getString(R.string.contact_remove_confirm_yes),
            new FriendDeleteConfirmListener(this),
            getString(R.string.cancel),
            null);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.contact_details_friend);

        avatarView = (ImageView) findViewById(R.id.contact_avatar);
        contactName = getIntent().getStringExtra("contactName");

        Top top = (Top) findViewById(R.id.contact_profile_top);
        top.setText(contactName);

        contactPhone = getIntent().getStringExtra("contactPhone");
        vkUid = getIntent().getLongExtra("vkUid", -1);

        callButton = (Button) findViewById(R.id.call_btn);
        sendMessageButton = (Button) findViewById(R.id.send_msg_btn);

        ButtonStyler.applyStyle(this, callButton);
        ButtonStyler.applyStyle(this, sendMessageButton);

        // A null or empty phone hides both buttons and never attaches their listeners, so
        // callPhone and sendSms cannot run without a number. INVISIBLE keeps the layout space.
        if(contactPhone == null || contactPhone.length() <= 0) {
            callButton.setVisibility(View.INVISIBLE);
            sendMessageButton.setVisibility(View.INVISIBLE);
        } else {
            callButton.setOnClickListener(this);
            callButton.setText(getResources().getString(R.string.contact_call) + " " + contactPhone);
            sendMessageButton.setOnClickListener(this);
        }        

        // The same extra is read again, this time with default 0, so a missing id gives 0 and no
        // AvatarLoadTask is started.
        long uid = getIntent().getLongExtra("vkUid", 0);
        if (uid != 0) {
            AvatarLoadTask task = new AvatarLoadTask(avatarView);
            task.execute(uid, null, null);
        }

        // The remove link is wired whether or not a phone number is present.
        findViewById(R.id.remove_from_friends_link).setOnClickListener(this);
    }

    public static String getContactName(ContactDetailsFriendActivity a) {
        return a.contactName;
    }

    public static Long getVkUid(ContactDetailsFriendActivity a) {
        return a.vkUid;
    }
}
