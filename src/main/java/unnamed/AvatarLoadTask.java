/*
 * Loads one user's avatar off the UI thread and shows it in a single ImageView. doInBackground
 * finds the URL for the user id, downloads the bitmap and fits it to the image loader's avatar
 * size; onPostExecute then sets the result on the view. A null result, from a missing URL or a
 * failed download, leaves the view's current image as it is.
 */
package unnamed;

import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.widget.ImageView;

public class AvatarLoadTask extends AsyncTask {

    private ImageView imageView;

    public AvatarLoadTask(ImageView imageView) {
        this.imageView = imageView;
    }

    protected void showBitmap(Bitmap bitmap) {
        if (bitmap != null) {
            imageView.setImageBitmap(bitmap);
        }
    }

    /**
     * Takes the URL from the list entry first and falls back to the cached user's
     * avatarUrl.
     */
    protected Bitmap loadAvatar(Long... params) {
        Bitmap result = null;
        String url = null;
        // A null id in params[0] fails on unboxing here rather than producing a null bitmap.
        long userId = params[0];
        ListEntry entry = MessengerApp.getInstance().getFriendsModel().getFriend(params[0]);
        if (entry != null) {
            url = entry.getAvatarUrl();
        } else {
            User us = MessengerApp.getInstance().getUserCache().get(userId);
            if (us != null) {
                url = us.avatarUrl;
            }
        }
        if (url != null) {
            int size = MessengerApp.getInstance().getImageLoader().getAvatarSize();
            Bitmap bitmap = ImageUtil.loadBitmapFromUrl(url);
            if (bitmap != null) {
                // Scaling first makes the shorter side equal size, so the following square crop
                // takes a full window without stretching. It is centred horizontally and raised
                // for tall images.
                result = ImageUtil.scaleBitmap(bitmap, size);
                result = ImageUtil.cropToSquare(result, size);
            }
        }
        return result;
    }

    @SuppressWarnings({"unchecked"})
    @Override
    protected Object doInBackground(Object[] params) {
        // Callers run execute(uid, null, null) on the raw type, which passes an Object[].
        return loadAvatar((Long) params[0]);
    }

    @Override
    protected void onPostExecute(Object result) {
        showBitmap((Bitmap) result);
    }

}
