/*
 * Compound row view that inflates its layout into itself and keeps public references to the
 * avatar, name, time, text and count children so callers can fill them directly. setSelected only
 * recolors the four text views: one shared color when selected, a separate color per field
 * otherwise.
 */
package com.dormeto.vkmessenger;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

public class FwdMsgView extends RelativeLayout {

	public ImageView avatar;
	public TextView contactName;
	public TextView time;
	public TextView text;
	public TextView count;

	public FwdMsgView(Context context) {
		super(context);
		initViews(context);
	}

	public FwdMsgView(Context context, AttributeSet attrs) {
		super(context, attrs);
		initViews(context);
	}

	private void initViews(Context context) {
		// Attaching to this view makes the inflated children its own, so the findViewById lookups
		// below only work after this call.
		LayoutInflater.from(context).inflate(R.layout.fwd_msg, this, true);
		this.avatar = (ImageView) this.findViewById(R.id.fwd_msg_avatar);
		this.contactName = (TextView) this.findViewById(R.id.fwd_msg_contact_name);
		this.contactName.setIncludeFontPadding(false);
		this.time = (TextView) this.findViewById(R.id.fwd_msg_time);
		this.text = (TextView) this.findViewById(R.id.fwd_msg_text);
		this.count = (TextView) this.findViewById(R.id.fwd_msg_count);
	}

	/**
	 * This overloads View.setSelected(boolean) rather than overriding it, so the view's selected
	 * state is untouched and the avatar is never recolored.
	 */
	public void setSelected(boolean isSelected, int selColor, int nameColor, int timeColor, int textColor, int countColor) {
		if (isSelected) {
			this.contactName.setTextColor(selColor);
			this.time.setTextColor(selColor);
			this.text.setTextColor(selColor);
			this.count.setTextColor(selColor);
		} else {
			this.contactName.setTextColor(nameColor);
			this.time.setTextColor(timeColor);
			this.text.setTextColor(textColor);
			this.count.setTextColor(countColor);
		}
	}

}
