package unnamed;

import android.content.Intent;
import android.view.View;

import com.dormeto.vkmessenger.ViewPhotoActivity;

/**
 * Opens ViewPhotoActivity for one photo attachment, passing its url under "extraPhotoUrl" and
 * starting it from the adapter's inflater context.
 */
class PhotoClickListener implements View.OnClickListener {
	
	final ChatHistoryAdapter adapter;
	final PhotoAttachment photo;
	
	PhotoClickListener(ChatHistoryAdapter adapter, PhotoAttachment photo) {
		this.adapter = adapter;
		this.photo = photo;
	}
	@Override
	public void onClick(View v) {
        Intent intent = new Intent(adapter.inflater.getContext(), ViewPhotoActivity.class);
        intent.putExtra("extraPhotoUrl", photo.url);
        adapter.inflater.getContext().startActivity(intent);
    }
	
}
