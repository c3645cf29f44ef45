/*
 * Cached child views of one recycled contacts list row.
 */
package unnamed;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

public class ContactViewHolder {
	TextView nameView;
	TextView statusView;
	public ImageView photoView;
	View separatorView;
}
