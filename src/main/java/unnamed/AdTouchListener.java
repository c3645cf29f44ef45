/*
 * Touch listener that returns true only for ACTION_MOVE. The view's own handling therefore never
 * receives drags, while every other action passes through to it.
 */
package unnamed;

import android.view.MotionEvent;
import android.view.View;

import ru.melterel.plus1.sdk.AdView;

public class AdTouchListener implements View.OnTouchListener {

    final AdView adView;

    public AdTouchListener(final AdView adView) {
        this.adView = adView;
    }

    public boolean onTouch(View v, MotionEvent event) {
        return event.getAction() == MotionEvent.ACTION_MOVE;
    }
}
