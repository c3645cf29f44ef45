/*
 * Callbacks a player invokes as playback starts, stops or fails.
 */
package unnamed;

/**
 * Listener of AudioPlayer.
 */
public interface PlaybackListener {
	void onPlaybackStarted();

	void onPlaybackStopped();

	void onPlaybackError();
}
