/*
 * Skips or stops a stream whose buffering stops advancing. More than eight repeats of the same
 * percentage below 100 while playing count as a stall. Example: in a run of reports of 40, the
 * first resets the count and the ninth repeat brings stalledTicks to 9, which triggers.
 */
package unnamed;

import android.media.MediaPlayer;

class BufferingListener implements MediaPlayer.OnBufferingUpdateListener {
	int stalledTicks;
	int lastPercent;
	final AudioPlayer player;

	BufferingListener(final AudioPlayer player) {
		this.player = player;
	}

	@Override
	public void onBufferingUpdate(final MediaPlayer mp, final int percent) {
		if (percent == lastPercent) {
			stalledTicks++;

			// A fully buffered stream keeps reporting 100% and is not stalled
			if (player.isPlaying() && stalledTicks > 8 && percent < 100) {
				player.notifyError();

				if (MessengerApp.getInstance().isConnected()) {
					player.playNext();
				} else {
					player.stop();
				}
			}
		} else {
			stalledTicks = 0;
			lastPercent = percent;
		}
	}
}
