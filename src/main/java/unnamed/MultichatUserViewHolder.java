/*
 * Caches the four child views of one member row, so the adapter can rebind a recycled row without
 * looking them up again.
 */
package unnamed;

import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.dormeto.vkmessenger.MultichatAdminActivity;

public class MultichatUserViewHolder {
    TextView titleView;

    ImageView iconView;

    ImageView onlineView;

    ImageButton deleteButton;

    final MultichatAdminActivity activity;

    MultichatUserViewHolder(final MultichatAdminActivity activity) {
        this.activity = activity;
    }
}
