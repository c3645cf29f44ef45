package unnamed;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;

import com.dormeto.vkmessenger.CaptchaActivity;

/**
 * Downloads the captcha image off the UI thread and shows it in the activity's dialog. A failed
 * download leaves the progress showing.
 */
public class CaptchaLoadTask extends AsyncTask<Void, Void, Bitmap> {
	final CaptchaActivity activity;

	public CaptchaLoadTask(CaptchaActivity activity) {
		this.activity = activity;
	}

	@Override
	protected Bitmap doInBackground(Void... params) {
		// One fetcher is kept in the activity's static and reused by later captchas.
		HttpFetcher fetcher = CaptchaActivity.getFetcher();
		if (fetcher == null) {
			fetcher = CaptchaActivity.setFetcher(HttpFetcher.create("CaptchaLoadTask"));
		}
		byte[] data = fetcher.fetch(CaptchaActivity.getCaptchaUrl(activity));
		Bitmap result = null;
		if (data != null) {
			result = BitmapFactory.decodeByteArray(data, 0, data.length);
		}
		return result;
	}

	@Override
	protected void onPostExecute(Bitmap result) {
		if (result != null) {
			CaptchaActivity.showImageFrom(activity, result);
		}
	}
}
