package unnamed;

import android.media.MediaPlayer;
import android.util.Log;

class VideoErrorListener implements MediaPlayer.OnErrorListener
{
	private final MraidChromeClient host;

	VideoErrorListener(MraidChromeClient host)
	{
		this.host = host;
	}

	@Override
	public boolean onError(MediaPlayer mediaPlayer, int what, int extra)
	{
		Log.e("MraidView", "Error in custom video, type " + what);
		// Unhandled, so the completion listener runs and closes the custom view.
		return false;
	}
}
