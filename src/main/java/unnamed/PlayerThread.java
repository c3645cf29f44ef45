/*
 * Starts the shared MediaPlayer on its own thread, and any exception from start is ignored.
 */
package unnamed;

class PlayerThread extends Thread {
	final AudioPlayer player;

	PlayerThread(final AudioPlayer player) {
		this.player = player;
	}

	@Override
	public void run() {
		try {
			player.player.start();
		} catch (final Throwable t) {
		}
	}
}
