/*
 * Player control bar whose play/pause icon follows playback events from the shared audio player.
 * Play/pause, previous and next each catch any Throwable from the player and log it, so a failure
 * never propagates out of the click handler. The icon is set once from the player's state at
 * construction and afterwards changes only through onPlaybackStarted and onPlaybackStopped.
 * Add/remove does nothing until a listener is set.
 */
package com.dormeto.vkmessenger;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageButton;
import android.widget.LinearLayout;

import unnamed.MessengerApp;
import unnamed.MusicPlayerListener;
import unnamed.PlaybackListener;

/**
 * Player control bar. Play/pause, previous and next go straight to the app-wide audio player.
 * Add/remove is handed to the listener.
 */
public class MusicPlayerView extends LinearLayout implements View.OnClickListener, PlaybackListener
{
	/**
	 * Icons are loaded once in initViews and swapped on each state change rather than reloaded.
	 */
	private Drawable playIcon;
	private Drawable pauseIcon;
	private Drawable addIcon;
	private Drawable removeIcon;
	private ImageButton playPauseButton;
	private ImageButton addRemoveButton;
	private MusicPlayerListener listener;

	public MusicPlayerView(Context context, AttributeSet attrs)
	{
		super(context, attrs);
		initViews(context);
	}

	public MusicPlayerView(Context context)
	{
		super(context);
		initViews(context);
	}

	private void initViews(Context context)
	{
		LayoutInflater.from(context).inflate(R.layout.music_player, this, true);
		playPauseButton = ((ImageButton)findViewById(R.id.play_pause));
		playPauseButton.setOnClickListener(this);
		findViewById(R.id.previous).setOnClickListener(this);
		findViewById(R.id.next).setOnClickListener(this);
		addRemoveButton = ((ImageButton)findViewById(R.id.add_remove));
		addRemoveButton.setOnClickListener(this);

		Resources res = context.getResources();
		this.playIcon = res.getDrawable(R.drawable.ic_music_play);
		this.pauseIcon = res.getDrawable(R.drawable.ic_music_pause);
		this.addIcon = res.getDrawable(R.drawable.ic_music_add);
		this.removeIcon = res.getDrawable(R.drawable.ic_music_remove);
		// The initial icon matches the shared player: play when idle, pause while playing.
		setPlayBtnVisible(!MessengerApp.getInstance().getAudioPlayer().isPlaying());
	}

	private void togglePlayback()
	{
		try
		{
			// Passes null to play for the play/pause button. The icon is not changed here; it
			// follows the playback events instead.
			MessengerApp.getInstance().getAudioPlayer().play(null);
		}
		catch (Throwable t)
		{
			Log.e("MusicPlayerView", "Failed to toggle audio playback!");
		}
	}

	private void onAddRemoveClicked() {
		if (listener != null)
			listener.onAddRemoveRequested();
	}

	private void playPrevious()
	{
		try
		{
			MessengerApp.getInstance().getAudioPlayer().playPrevious();
		}
		catch (Throwable t)
		{
			Log.e("MusicPlayerView", "Failed to jump to previous audio!");
		}
	}

	private void playNext()
	{
		try
		{
			MessengerApp.getInstance().getAudioPlayer().playNext();
		}
		catch (Throwable t)
		{
			Log.e("MusicPlayerView", "Failed to jump to next audio!");
		}
	}

	private void setPlayBtnVisible(boolean showPlayIcon)
	{
		// true shows the play icon and false the pause icon.
		playPauseButton.setImageDrawable(showPlayIcon ? this.playIcon : this.pauseIcon);
	}

	@Override
	public void onPlaybackStarted()
	{
		playPauseButton.setImageDrawable(pauseIcon);
	}

	@Override
	public void onPlaybackStopped()
	{
		playPauseButton.setImageDrawable(playIcon);
	}

	/**
	 * Errors leave the icon unchanged; MusicActivity shows the error message.
	 */
	@Override
	public void onPlaybackError()
	{
	}

	@Override
	public void onClick(View v)
	{
		switch (v.getId()) {
		case R.id.play_pause:
			togglePlayback();
			break;
		case R.id.previous:
			playPrevious();
			break;
		case R.id.next:
			playNext();
			break;
		case R.id.add_remove:
			onAddRemoveClicked();
		}
	}

	public void setAddBtnVisible(boolean isAdd) {
		// true shows the add icon and false the remove icon. Only callers change this; playback
		// events do not.
		this.addRemoveButton.setImageDrawable(isAdd ? this.addIcon : this.removeIcon);
	}

	public void setListener(MusicPlayerListener l) {
		this.listener = l;
	}
}
