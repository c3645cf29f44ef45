/*
 * Sets app-wide static values in the background: the date text, resource-based helpers, the
 * vibration flag and service, image sizes from the screen, and the cache directory. Later code
 * reads these statics, so they hold their defaults until this task has run.
 */
package unnamed;

import android.content.Context;
import android.content.res.Resources;
import android.os.AsyncTask;
import android.os.Vibrator;
import android.util.DisplayMetrics;

import com.dormeto.vkmessenger.GCMIntentService;
import com.dormeto.vkmessenger.Launcher;
import com.dormeto.vkmessenger.R;

public class LauncherInitTask extends AsyncTask<Void, Void, Void> {
    final Launcher launcher;

    public LauncherInitTask(Launcher launcher) {
        super();
        this.launcher = launcher;
    }

    protected Void initApp(Void... voids) {
        DateUtil.init(launcher.getString(R.string.yesterday));
        Resources res = launcher.getResources();
        ForwardedCountText.init(res);
        PhotoAttachment.init(res);
        GCMIntentService.vibrateEnabled.set(MessengerApp.getInstance().getPrefs().isVibrate());
        VibrationUtil.vibrator = (Vibrator) launcher.getSystemService(Context.VIBRATOR_SERVICE);
        DisplayMetrics metrics = new DisplayMetrics();
        launcher.getWindowManager().getDefaultDisplay().getMetrics(metrics);
        // Sizes come from the shorter screen side, so they match in either orientation. For a 720
        // px side, spacing is 28 (28.8 truncated), thumb width is 436 (720/1.65 truncated) and
        // thumb height is 436/4*3 = 327.
        int basicSize = Math.min(metrics.widthPixels, metrics.heightPixels);
        ChatHistoryAdapter.photoSpacing = (int) (basicSize / 25.0);
        AttachmentLoader.thumbWidth = (int) (basicSize / 1.65);
        AttachmentLoader.thumbHeight = (int) (AttachmentLoader.thumbWidth / 4.0 * 3.0);
        ImageUtil.cacheDirectory = launcher.getCacheDir().toString();
        return null;
    }

    @Override
    protected Void doInBackground(Void... params) {
        return initApp(params);
    }
}
