/*
 * Overlay menu offering the user's own music or friends' music. Any click, including one on the
 * background outside both items, first hides the overlay. It then reports the chosen item to the
 * listener if one is set.
 */
package com.dormeto.vkmessenger;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import unnamed.PopupMenuListener;
import unnamed.TypefaceUtil;

public class PlaylistPopupMenu extends RelativeLayout implements View.OnClickListener
{
	private TextView friendsMusicItem;
	private PopupMenuListener listener;
	private TextView myMusicItem;

	public PlaylistPopupMenu(Context context, AttributeSet set)
	{
		super(context, set);
		initViews(context);
	}

	public PlaylistPopupMenu(Context context)
	{
		super(context);
		initViews(context);
	}

	private void initViews(Context context)
	{
		LayoutInflater.from(context).inflate(R.layout.playlist_popup_menu, this, true);
		myMusicItem = ((TextView)findViewById(R.id.my_music));
		TypefaceUtil.applyBold(context, myMusicItem);
		myMusicItem.setOnClickListener(this);
		friendsMusicItem = ((TextView)findViewById(R.id.friends_music));
		TypefaceUtil.applyBold(context, friendsMusicItem);
		friendsMusicItem.setOnClickListener(this);
		// The layout itself listens too, so tapping outside the items closes the menu without a
		// callback.
		setOnClickListener(this);
	}

	@Override
	public void onClick(View v)
	{
		setVisibility(View.GONE);
		if (listener == null)
			return;
		// Background clicks match neither id and only close the menu.
		switch (v.getId()) {
		case R.id.my_music:
			listener.onMyMusicSelected();
			break;
		case R.id.friends_music:
			listener.onFriendsMusicSelected();
		}
	}

	public void setListener(PopupMenuListener l)
	{
		this.listener = l;
	}
}
