/*
 * When a track ends, moves to the next one if the app reports a connection, otherwise stops.
 */
package unnamed;

import android.media.MediaPlayer;

class CompletionListener implements MediaPlayer.OnCompletionListener {
	final AudioPlayer player;

	CompletionListener(final AudioPlayer player) {
		this.player = player;
	}

	@Override
	public void onCompletion(final MediaPlayer mp) {
		if (MessengerApp.getInstance().isConnected()) {
			player.playNext();
		} else {
			player.stop();
		}
	}
}
