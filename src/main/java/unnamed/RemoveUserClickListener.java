/*
 * Passes a delete-button click to the activity as onMemberClicked, using the row position captured
 * when the row was bound.
 */
package unnamed;

import android.view.View;

class RemoveUserClickListener implements android.view.View.OnClickListener {
    final MultichatUserAdapter adapter;
    final int position;

    RemoveUserClickListener(MultichatUserAdapter adapter, int position) {
        this.adapter = adapter;
        this.position = position;
    }

    @Override
    public void onClick(View v) {
        adapter.activity.onMemberClicked(position);
    }
}
