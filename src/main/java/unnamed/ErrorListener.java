/*
 * Handles player errors: listeners hear of the error only if the MediaPlayer was actually playing.
 * Playback then skips ahead when connected and still wanted, otherwise it stops.
 */
package unnamed;

import android.media.MediaPlayer;

class ErrorListener implements MediaPlayer.OnErrorListener {
	final AudioPlayer player;

	ErrorListener(final AudioPlayer player) {
		this.player = player;
	}

	@Override
	public boolean onError(final MediaPlayer mp, final int what,
			final int extra) {
		if (player.player.isPlaying()) {
			player.notifyError();
		}

		if (MessengerApp.getInstance().isConnected() && player.isPlaying()) {
			player.playNext();
		} else {
			player.stop();
		}

		return false;
	}
}
