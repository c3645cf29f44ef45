/*
 * Starts playback once prepareAsync has finished and refreshes the music notification with the
 * track title.
 */
package unnamed;

import android.media.MediaPlayer;

class PreparedListener implements MediaPlayer.OnPreparedListener {
	final AudioPlayer player;

	PreparedListener(final AudioPlayer player) {
		this.player = player;
	}

	@Override
	public void onPrepared(final MediaPlayer mp) {
		player.player.start();
		player.showNotification();
	}
}
