/*
 * Holds a title TextView together with the MessengerActivity it belongs to.
 */
package unnamed;

import android.widget.TextView;

import com.dormeto.vkmessenger.MessengerActivity;

public class TitleViewHolder {
    public final TextView textView;
    final MessengerActivity activity;

    public TitleViewHolder(final MessengerActivity activity, TextView tv) {
        this.activity = activity;
        textView = tv;
    }
}
