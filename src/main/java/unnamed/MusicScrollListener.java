/*
 * Starts loading the next page of music for the current user as the list nears its end, but not
 * while a search is showing.
 */
package unnamed;

import android.widget.AbsListView;

import com.dormeto.vkmessenger.MusicActivity;

public class MusicScrollListener implements AbsListView.OnScrollListener {

    final MusicActivity activity;

    public MusicScrollListener(final MusicActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onScroll(final AbsListView view, final int firstVisibleItem,
                         final int visibleItemCount, final int totalItemCount) {
        // Load the next page when the list is scrolled close to its end
        if (!MusicActivity.getMusicAdapter(activity).isSearching() &&
                firstVisibleItem > visibleItemCount &&
                firstVisibleItem + visibleItemCount == totalItemCount - 10) {
            // This fires when the last visible row sits exactly ten before the end and the first
            // visible index is past the visible count: with 50 rows, 8 visible and first 32, 32 +
            // 8 = 40 = 50 - 10.
            MusicActivity.loadMusicFor(activity, MusicActivity.getCurrentUid(activity));
        }
    }

    @Override
    public void onScrollStateChanged(final AbsListView view, final int scrollState) {

    }
}
