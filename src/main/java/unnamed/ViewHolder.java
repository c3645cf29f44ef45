package unnamed;

import android.graphics.drawable.Drawable;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

/**
 * Caches one inflated row's children and backgrounds so getView can rebind a recycled row without
 * new lookups. photoViews and forwardViews are pools that only grow, and their unused tail entries
 * are hidden. Children a layout lacks stay null, such as avatar on outgoing rows.
 */
public class ViewHolder {
	TextView msgText;
	TextView msgTime;
	View msgContainer;
	ImageView avatar;
	
	View mapContainer;
	ImageView mapImage;
	TextView mapAddress;
	
	View forwardContainer;
	LinearLayout forwardList;
	TextView forwardCount;
	
	View photoContainer;
	LinearLayout photoList;
	TextView photoCount;
	
	Drawable outBackground;
	Drawable outSelectedBackground;
	Drawable inBackground;
	Drawable inSelectedBackground;
	
	List photoViews = new ArrayList();
	List forwardViews = new ArrayList();
}
