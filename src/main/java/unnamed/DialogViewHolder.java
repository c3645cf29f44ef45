/*
 * Holds the child views of one dialog list row; it is stored as the row's tag, so recycled rows
 * skip the view lookups.
 */
package unnamed;

import android.widget.ImageView;
import android.widget.TextView;

public class DialogViewHolder {

    TextView name;

    ImageView onlineIcon;

    TextView message;

    TextView time;

    public ImageView icon;

    ImageView outIcon;

    TextView outMessage;
}
