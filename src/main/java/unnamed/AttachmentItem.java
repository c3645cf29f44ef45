package unnamed;

import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;

/**
 * A row of the attach panel: the attachment with the views that show it.
 */
public class AttachmentItem {
	public final Attachment attachment;
	public View view;
	public ImageButton deleteBtn;
	public TextView text;

	public AttachmentItem(Attachment attachment) {
		this.attachment = attachment;
	}
}
