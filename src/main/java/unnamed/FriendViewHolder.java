/*
 * Caches one row's child views; header rows fill only name.
 */
package unnamed;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

public class FriendViewHolder {
    public ImageView avatar;
    TextView name;
    public ImageView onlineIcon;
    public View separator;
}
