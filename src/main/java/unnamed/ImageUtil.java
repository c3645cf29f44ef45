/*
 * Bitmap helpers for avatars and thumbnails. They download through one shared HttpFetcher, decode
 * files with subsampling, scale so the shorter side reaches a target, crop to a square, round the
 * corners, and combine up to four thumbnails into a rounded collage. Crops are centred, except
 * that tall images move the window up to 70 percent of the centred offset. cacheDirectory must be
 * set before the isInCacheDirectory checks are used.
 */
package unnamed;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.util.Log;

import java.io.File;
import java.util.List;

public class ImageUtil {

    public static String cacheDirectory;
    /**
     * Created when the class loads, which also sets the process-wide HTTPS hostname verifier.
     */
    private static HttpFetcher httpFetcher = HttpFetcher.create("ImageUtil");

    /**
     * Returns how much to subsample so the smaller dimension still meets its target. For a
     * 1200x800 image and a 100x100 target, width > height, so the factor is round(800/100) = 8. An
     * image within both limits gets 1.
     */
    public static int calculateInSampleSize(BitmapFactory.Options options, int reqWidth, int reqHeight) {
        // Raw height and width of image
        final int height = options.outHeight;
        final int width = options.outWidth;
        int inSampleSize = 1;

        if (height > reqHeight || width > reqWidth) {

            // Calculate ratios of height and width to requested height and width
            if (width > height) {
                inSampleSize = Math.round((float) height / (float) reqHeight);
            } else {
                inSampleSize = Math.round((float) width / (float) reqWidth);
            }
        }
        return inSampleSize;
    }

    public static Bitmap scaleBitmap(Bitmap bitmap, int size) {
        return scaleBitmap(bitmap, size, false);
    }

    /**
     * Scales so the shorter side becomes size and keeps the aspect ratio; for example, 400x200
     * with size 100 gives koef 2 and 200x100. Strict mode instead fixes the width at size. A
     * bitmap already size x size is returned as the same object.
     */
    public static Bitmap scaleBitmap(Bitmap bitmap, int size, boolean strict) {
        Bitmap result = bitmap;
        float width = bitmap.getWidth();
        float height = bitmap.getHeight();
        if (width != size || height != size) {
            int toWidth;
            int toHeight;
            if (strict) {
                float koef = width / size;
                toWidth = size;
                toHeight = (int) (height / koef);
            } else if (width > height) {
                float koef = height / size;
                toWidth = (int) (width / koef);
                toHeight = size;
            } else if (height > width) {
                float koef = width / size;
                toWidth = size;
                toHeight = (int) (height / koef);
            } else {
                toWidth = size;
                toHeight = size;
            }
            result = Bitmap.createScaledBitmap(bitmap, toWidth, toHeight, true);
        }
        return result;
    }

    /**
     * Decodes in two passes. The first reads only the dimensions into options, and the second
     * decodes with the sample factor computed from them, so large files are decoded at reduced
     * size.
     */
    public static Bitmap decodeSampledFile(File file, int reqWidth, int reqHeight) {
        final BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(file.getAbsolutePath(), options);
        options.inSampleSize = calculateInSampleSize(options, reqWidth, reqHeight);
        options.inJustDecodeBounds = false;
        return BitmapFactory.decodeFile(file.getAbsolutePath(), options);
    }

    /**
     * Builds a square as wide as the first thumbnail. One thumb is used alone; two sit left and
     * right; three put one on the left and two stacked on the right; four or more fill the
     * quadrants, and any past the fourth are ignored. White bars of width 2*(avatarSize/2)
     * separate the tiles, so imageSize 100 with avatarSize 4 puts the bar at x 48..52 and starts
     * the right tiles at 52. An empty list throws at get(0).
     */
    public static Bitmap createCollage(List<Bitmap> thumbs, int avatarSize) {
        int imageSize = thumbs.get(0).getWidth();
        int defaultMargin = (int) (imageSize / 2.0);
        int defaultLargeMargin = (int) (imageSize / 4.0);
        int margin = (int) (avatarSize / 2.0);
        Bitmap result = Bitmap.createBitmap(imageSize, imageSize, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(result);
        Paint paint = new Paint();
        paint.setColor(Color.WHITE);
        paint.setAntiAlias(true);
        switch (thumbs.size()) {
            case 1:
                result = thumbs.get(0);
                break;
            case 2:
                // For a tile as wide as the collage, shifting it left by a quarter puts its centre
                // in the middle of the left half. The canvas clips whatever falls outside.
                canvas.drawBitmap(thumbs.get(0), -defaultLargeMargin, 0, paint);
                canvas.drawBitmap(thumbs.get(1), defaultMargin, 0, paint);
                paint.setAntiAlias(false);
                canvas.drawRect(defaultMargin - margin, 0, defaultMargin + margin, imageSize, paint);
                break;
            case 3:
                canvas.drawBitmap(thumbs.get(0), -defaultLargeMargin, 0, paint);
                canvas.drawBitmap(thumbs.get(1), defaultMargin + margin, 0, paint);
                canvas.drawBitmap(thumbs.get(2), defaultMargin + margin, defaultMargin + margin, paint);
                paint.setAntiAlias(false);
                canvas.drawRect(defaultMargin - margin, 0, defaultMargin + margin, imageSize, paint);
                canvas.drawRect(defaultMargin, defaultMargin - margin, imageSize, defaultMargin + margin, paint);
                break;
            default:
                canvas.drawBitmap(thumbs.get(0), 0, 0, paint);
                canvas.drawBitmap(thumbs.get(1), defaultMargin + margin, 0, paint);
                canvas.drawBitmap(thumbs.get(2), 0, defaultMargin + margin, paint);
                canvas.drawBitmap(thumbs.get(3), defaultMargin + margin, defaultMargin + margin, paint);
                paint.setAntiAlias(false);
                canvas.drawRect(defaultMargin - margin, 0, defaultMargin + margin, imageSize, paint);
                canvas.drawRect(0, defaultMargin - margin, imageSize, defaultMargin + margin, paint);
        }
        // The corner radius is a tenth of the result's width, for example 10 px for a width of
        // 100.
        return makeRounded(result, result.getWidth() / 10);
    }

    public static final boolean isInCacheDirectory(File file) {
        // getParent is compared as a plain string, so paths must match exactly. A file with no
        // parent directory makes getParent return null, and this call throws.
        return file.getParent().equals(cacheDirectory);
    }

    public static final boolean isInCacheDirectory(String fileName) {
        return isInCacheDirectory(new File(fileName));
    }

    /**
     * Copies a size x size window of source without scaling. Wide images are centred; for tall
     * ones the vertical offset is cut to 70 percent once it exceeds 10 px, so 100x200 at size 100
     * gives top 50 and then 35. Callers pass a source scaled so its shorter side is at least size,
     * as scaleBitmap does.
     */
    public static Bitmap cropToSquare(Bitmap source, int size) {
        Bitmap result = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(result);
        Rect destRect = new Rect(0, 0, size, size);
        Rect srcRect = null;
        Paint paint = new Paint();
        paint.setAntiAlias(true);
        int left = 0;
        int top = 0;
        float sourceWidth = source.getWidth();
        float sourceHeight = source.getHeight();
        if (sourceWidth > sourceHeight) {
            left = (int) ((sourceWidth - sourceHeight) / 2.0f);
        } else if (sourceHeight > sourceWidth) {
            top = (int) ((sourceHeight - sourceWidth) / 2.0f);
            if (top > 10) { // move the crop window up for tall images
                top *= 0.7;
            }
        }
        srcRect = new Rect(left, top, left + size, top + size);
        canvas.drawBitmap(source, srcRect, destRect, paint);
        return result;
    }

    /**
     * Returns null when the download fails, because fetch then returns null and data.length throws
     * into the catch. Bytes that cannot be decoded also give null from decodeByteArray.
     */
    public static Bitmap loadBitmapFromUrl(String url) {
        Bitmap result = null;
        try {
            byte[] data = httpFetcher.fetch(url);
            result = BitmapFactory.decodeByteArray(data, 0, data.length);
        } catch (Throwable e) {
            Log.e("ImageUtil", "Failed to load bitmap from url: " + url, e);
        }
        return result;
    }

    /**
     * Draws a rounded-corner mask in an empty square as long as the shorter side, then paints
     * source through it with SRC_IN, so only pixels inside the rounded shape remain. The mask
     * colour matters only for its alpha. Source is cropped with the same offsets as cropToSquare.
     */
    public static Bitmap makeRounded(Bitmap source, int corner) {
        float sourceWidth = source.getWidth();
        float sourceHeight = source.getHeight();
        int size = (int) Math.min(sourceWidth, sourceHeight);
        Bitmap result = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(result);
        final Paint paint = new Paint();
        final Rect rect = new Rect(0, 0, size, size);
        final RectF rect2 = new RectF(rect);
        @SuppressWarnings({"UnnecessaryLocalVariable"})
        final float roundPx = corner;
        paint.setAntiAlias(true);
        // Clears the square to fully transparent so the corners outside the mask stay transparent.
        canvas.drawARGB(0, 0, 0, 0);
        paint.setColor(0xff424242);
        canvas.drawRoundRect(rect2, roundPx, roundPx, paint);
        paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
        int left = 0;
        int top = 0;
        if (sourceWidth > sourceHeight) {
            left = (int) ((sourceWidth - sourceHeight) / 2.0f);
        } else if (sourceHeight > sourceWidth) {
            top = (int) ((sourceHeight - sourceWidth) / 2.0f);
            if (top > 10) { // move the crop window up for tall images
                top *= 0.7;
            }
        }
        canvas.drawBitmap(source, new Rect(left, top, left + size, top + size), rect, paint);
        return result;
    }

    /**
     * For example, size 100 scales the shorter side to 100 and rounds with a 10 px radius.
     */
    public static Bitmap makeRoundedThumbnail(Bitmap bitmap, int size) {
        return makeRounded(scaleBitmap(bitmap, size), (int) (size / 10.0f));
    }
}
