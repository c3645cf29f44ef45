/*
 * Shows the music activity's loading indicator when an Enter-key search starts, and hides it when
 * that search ends or is cancelled.
 */
package unnamed;

class SearchCallback implements SearchListener {
    final MusicSearchKeyListener searchKeyListener;

    SearchCallback(MusicSearchKeyListener searchKeyListener) {
        this.searchKeyListener = searchKeyListener;
    }

    @Override
    public void onSearchStart() {
        searchKeyListener.activity.setLoadingVisible(true);
    }

    @Override
    public void onSearchEnd() {
        searchKeyListener.activity.setLoadingVisible(false);
    }

    @Override
    public void onSearchCancel() {
        searchKeyListener.activity.setLoadingVisible(false);
    }
}
