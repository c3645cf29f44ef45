package unnamed;

import android.view.View;

import com.dormeto.vkmessenger.AttachPanelView;

public class DeleteClickListener
  implements View.OnClickListener
{
  final AttachPanelView panel;
  final AttachmentItem item;

  public DeleteClickListener(AttachPanelView panel, AttachmentItem item)
  {
    this.panel = panel;
    this.item = item;
  }

  @Override
  public void onClick(View v)
  {
    // The thumbnail's delete button takes its attachment off the panel.
    AttachPanelView.removeItemFrom(panel, item);
  }
}
