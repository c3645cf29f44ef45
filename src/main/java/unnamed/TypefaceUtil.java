/*
 * Creates the regular and bold fonts from assets on first use, once per process, and applies them
 * to TextViews. Each font has its own fair lock, so the first load happens once even when several
 * threads ask at the same time, and threads needing different weights do not wait on each other.
 */
package unnamed;

import android.content.Context;
import android.graphics.Typeface;
import android.widget.TextView;

import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

/** Caches the Roboto typefaces loaded from assets. */
public class TypefaceUtil {

    private static Typeface regularTypeface;

    private static Typeface boldTypeface;

    private static Lock regularLock = new ReentrantLock(true);

    private static Lock boldLock = new ReentrantLock(true);

    /**
     * The Context is used only on the first call, to reach the assets; later calls return the
     * cached face.
     */
    private static Typeface getRegularTypeface(Context context) {
        regularLock.lock();
        try {
            if (regularTypeface == null) {
                regularTypeface = Typeface.createFromAsset(context.getAssets(), "fonts/Roboto-Regular.ttf");
            }
            return regularTypeface;
        } finally {
            regularLock.unlock();
        }
    }

    public static void applyRegular(Context context, TextView textView) {
        textView.setTypeface(getRegularTypeface(context), Typeface.NORMAL);
    }

    private static Typeface getBoldTypeface(Context context) {
        boldLock.lock();
        try {
            if (boldTypeface == null) {
                boldTypeface = Typeface.createFromAsset(context.getAssets(), "fonts/Roboto-Bold.ttf");
            }
            return boldTypeface;
        } finally {
            boldLock.unlock();
        }
    }

    public static void applyBold(Context context, TextView textView) {
        textView.setTypeface(getBoldTypeface(context), Typeface.BOLD);
    }
}
