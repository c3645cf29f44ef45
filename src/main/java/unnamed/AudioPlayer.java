/*
 * Wraps one MediaPlayer that streams audio tracks, and keeps its own track and playing flags
 * beside the player's state. play() either toggles pause and resume for the current track, or
 * stops, sets the new track's URL and prepares it asynchronously; the prepared listener then
 * starts the sound. Each start notifies the registered listeners and takes a Wi-Fi lock. Each
 * stop, pause or error releases the lock and notifies listeners, and stop and pause also hide the
 * music notification through the service. The buffering, error and completion listeners call back
 * into this object to skip to the next track or to stop.
 */
package unnamed;

import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.wifi.WifiManager;
import android.os.PowerManager;
import android.util.Log;

import com.dormeto.vkmessenger.service.VKService;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * Plays audio from VK service.
 */
public class AudioPlayer {

	/**
	 * Package-visible so the player listeners and PlayerThread can start and query the underlying
	 * MediaPlayer directly.
	 */
	MediaPlayer player;
	private Context context;
	private AudioItem track;
	private final List listeners;
	/**
	 * Records that playback is wanted. It is set before preparation finishes, so it can be true
	 * while the MediaPlayer itself is not yet playing.
	 */
	private boolean playing;
	private final WifiManager.WifiLock wifiLock;

	public AudioPlayer(final Context context) {
		this.context = context;
		this.listeners = new ArrayList();

		final WifiManager wifiManager = (WifiManager) context
				.getSystemService(Context.WIFI_SERVICE);
		wifiLock = wifiManager.createWifiLock(WifiManager.WIFI_MODE_FULL,
				"mylock");

		player = new MediaPlayer();
		// The music stream plus a partial wake lock keep the CPU running while audio plays with
		// the screen off.
		player.setAudioStreamType(AudioManager.STREAM_MUSIC);
		player.setWakeMode(context, PowerManager.PARTIAL_WAKE_LOCK);

		player.setOnPreparedListener(new PreparedListener(this));
		player.setOnBufferingUpdateListener(new BufferingListener(this));
		player.setOnErrorListener(new ErrorListener(this));
		player.setOnCompletionListener(new CompletionListener(this));
	}

	/**
	 * Adds a playback listener.
	 * 
	 * @param listener
	 *            the listener.
	 */
	public void addListener(final PlaybackListener listener) {
		synchronized (listeners) {
			listeners.add(listener);
		}
	}

	/**
	 * Returns currently playing audio object.
	 * 
	 * @return audio item.
	 */
	public AudioItem getTrack() {
		return track;
	}

	/**
	 * Removes the specified playback listener.
	 * 
	 * @param listener
	 *            the listener.
	 */
	public void removeListener(final PlaybackListener listener) {
		synchronized (listeners) {
			listeners.remove(listener);
		}
	}

	/**
	 * Each listener call is isolated, so one throwing listener does not stop the others from being
	 * told.
	 */
	private void notifyStarted() {
		acquireWifiLock();
		synchronized (listeners) {
			for (final Iterator i = listeners.iterator(); i.hasNext();) {
				try {
					((PlaybackListener) i.next()).onPlaybackStarted();
				} catch (final Throwable t) {
					Log.e("VKAudioPlayer",
							"Failed to notify listener about started playback!",
							t);
				}
			}
		}
	}

	private void notifyStopped() {
		releaseWifiLock();
		synchronized (listeners) {
			for (final Iterator i = listeners.iterator(); i.hasNext();) {
				try {
					((PlaybackListener) i.next()).onPlaybackStopped();
				} catch (final Throwable t) {
					Log.e("VKAudioPlayer",
							"Failed to notify listener about stopped playback!",
							t);
				}
			}
		}
	}

	void notifyError() {
		releaseWifiLock();
		synchronized (listeners) {
			for (final Iterator i = listeners.iterator(); i.hasNext();) {
				try {
					((PlaybackListener) i.next()).onPlaybackError();
				} catch (final Throwable t) {
					Log.e("VKAudioPlayer",
							"Failed to notify listener about playback error!",
							t);
				}
			}
		}
	}

	/**
	 * The isHeld check keeps at most one acquisition, so a single release frees the lock however
	 * often a start is reported.
	 */
	private void acquireWifiLock() {
		synchronized (wifiLock) {
			if (!wifiLock.isHeld()) {
				wifiLock.acquire();
			}
		}
	}

	private void releaseWifiLock() {
		synchronized (wifiLock) {
			if (wifiLock.isHeld()) {
				wifiLock.release();
			}
		}
	}

	/**
	 * Returns <code>true</code> if audio is currently playing, or
	 * <code>false</code> otherwise.
	 * 
	 * @return playing status.
	 */
	public boolean isPlaying() {
		// Reflects the requested state, not MediaPlayer.isPlaying(), so a track that is still
		// being prepared counts as playing.
		return track != null && playing;
	}

	/**
	 * Plays next audio.
	 */
	public void playNext() {
		try {
			// The current track is captured first because stop() clears it.
			final AudioItem current = track;
			stop();
			play(MusicListAdapter.getNext(current));
		} catch (final Throwable t) {
			Log.e("VKAudioPlayer", "Failed to switch to the next audio!", t);
		}
	}

	/**
	 * Plays previous audio in the playlist.
	 */
	public void playPrevious() {
		try {
			// No stop() is needed here: play() stops the current track itself whenever the
			// requested one differs.
			play(MusicListAdapter.getPrevious(track));
		} catch (final Throwable t) {
			Log.e("VKAudioPlayer", "Failed to switch to the next audio!", t);
		}
	}

	/**
	 * Stops playback.
	 */
	public void stop() {
		player.stop();
		// reset() returns the MediaPlayer to its idle state, so play() can call setDataSource on
		// it again.
		player.reset();
		playing = false;
		track = null;
		hideNotification();
		notifyStopped();
	}

	private void pausePlayback() {
		playing = false;
		// A player that is not actually playing, for example one still preparing, cannot be
		// paused, so the track is stopped entirely and the next play starts it anew.
		if (player.isPlaying()) {
			player.pause();
		} else {
			stop();
		}

		hideNotification();
		notifyStopped();
	}

	private void resumePlayback() {
		playing = true;
		// start() runs on a separate thread; the flag, the notification and the listeners are
		// updated without waiting for it.
		new PlayerThread(this).start();
		showNotification();
		notifyStarted();
	}

	final void showNotification() {
		final Intent intent = VKService.newIntent(context,
				ActionType.SHOW_MUSIC_NOTIFICATION);
		// Reads the current track's title, so a track must be set before this is called.
		intent.putExtra("extra_text", track.title);
		context.startService(intent);
	}

	private void hideNotification() {
		context.startService(VKService.newIntent(context,
				ActionType.HIDE_MUSIC_NOTIFICATION));
	}

	/**
	 * Releases native resources used by this player.
	 */
	public void release() {
		if (player != null) {
			player.release();
		}
	}

	/**
	 * Plays specified audio.
	 * 
	 * @param audio
	 *            the audio.
	 * @throws IOException
	 *             if failed to connect to the server.
	 */
	public void play(final AudioItem audio) throws IOException {
		// && binds tighter than ||, so the toggle branch runs when a track is set and audio is
		// either null or equal to it. Example: while playing A, play(A) pauses and a later
		// play(null) resumes; play(B) stops A and starts B. With no current track, play(null) only
		// stops.
		if (audio == null && track != null || track != null
				&& track.equals(audio)) {
			if (isPlaying()) {
				pausePlayback();
			} else {
				resumePlayback();
			}
		} else {
			stop();
			track = audio;

			if (track != null) {
				player.setDataSource(track.url);
				// prepareAsync returns at once and PreparedListener starts the sound when the
				// stream is ready; playing is set now, so isPlaying reports true meanwhile.
				player.prepareAsync();
				playing = true;
				notifyStarted();
				showNotification();
			}
		}
	}
}
