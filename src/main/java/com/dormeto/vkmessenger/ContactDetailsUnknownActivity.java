/*
 * Shows details for a contact who is not a friend, taking name, phone and an optional avatar
 * bitmap from Intent extras. With a number, one button dials it and another opens an SMS with the
 * invite text prefilled. Without a number, both buttons are hidden and never get listeners, so
 * onClick only receives them when a number exists.
 */
package com.dormeto.vkmessenger;

import android.app.Activity;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;

import unnamed.ButtonStyler;
import unnamed.PhoneUtil;

public class ContactDetailsUnknownActivity extends Activity
                                           implements View.OnClickListener {

    private ImageView avatarView;
    private String contactName;
    private String contactPhone;
    private Button callButton;
    private Button inviteButton;

    @Override
    public void onClick(View button) {
        switch (button.getId()) {
        case R.id.call_btn:
            callPhone();
            break;
        case R.id.send_invite_btn:
            sendInvite();
            break;
        }
    }

    private void callPhone() {
        PhoneUtil.dialNumber(this, contactPhone);
    }

    private void sendInvite() {
        // Unlike the friend screen, the SMS body is the invite text string rather than empty.
        PhoneUtil.sendSms(this, contactPhone, getString(R.string.contact_invite_text));
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.contact_details_unknown);

        avatarView = (ImageView) findViewById(R.id.contact_avatar);

        // The bitmap arrives parcelled in the Intent; when it is absent, avatarView keeps the
        // image the layout gives it.
        Bitmap bitmap = (Bitmap) getIntent().getParcelableExtra("avatar");
        if (bitmap != null) {
            avatarView.setImageBitmap(bitmap);
        }

        contactName = getIntent().getStringExtra("contactName");

        Top top = (Top) findViewById(R.id.contact_profile_top);
        top.setText(contactName);

        contactPhone = getIntent().getStringExtra("contactPhone");

        callButton = (Button) findViewById(R.id.call_btn);
        inviteButton = (Button) findViewById(R.id.send_invite_btn);

        ButtonStyler.applyStyle(this, callButton);
        ButtonStyler.applyStyle(this, inviteButton);

        // Same rule as the friend screen: a null or empty phone hides both buttons with INVISIBLE,
        // which keeps their layout space, and attaches no listeners.
        if(contactPhone == null || contactPhone.length() <= 0) {
            callButton.setVisibility(View.INVISIBLE);
            inviteButton.setVisibility(View.INVISIBLE);
        } else {
            callButton.setOnClickListener(this);
            callButton.setText(getResources().getString(R.string.contact_call) + " " + contactPhone);
            inviteButton.setOnClickListener(this);
        }
    }
}
