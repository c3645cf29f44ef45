/*
 * Caches a row's child views in its tag so recycled rows skip lookups.
 */
package unnamed;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

public class SearchFriendViewHolder {

	public ImageView icon;
	TextView text;
	ImageView onlineIndicator;
	View separator;
}
