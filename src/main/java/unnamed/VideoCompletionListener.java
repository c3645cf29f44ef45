/*
 * Completion listener for a custom video: when playback ends it stops the MediaPlayer, logs the
 * event, and asks its MraidChromeClient host to hide the custom view.
 */
package unnamed;

import android.media.MediaPlayer;
import android.util.Log;

class VideoCompletionListener implements MediaPlayer.OnCompletionListener
{
	private final MraidChromeClient host;

	VideoCompletionListener(MraidChromeClient host)
	{
		this.host = host;
	}

	@Override
	public void onCompletion(MediaPlayer mediaPlayer)
	{
		mediaPlayer.stop();
		Log.d("MraidView", "onCompletion() fired");
		host.onHideCustomView();
	}
}
