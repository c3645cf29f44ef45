/*
 * Searches friend names off the UI thread and feeds the results into a FilteredList as they are
 * found. When the filter has a parent, the search narrows: each parent item whose entry fails the
 * prefix is published, and then removed from the filter. Otherwise it scans every section of the
 * list while holding the list's map lock, and each group's matches are published and added to the
 * filter. The filter's finished flag is checked between steps, so a search whose filter was
 * cleared stops early.
 */
package unnamed;

import android.os.AsyncTask;

import java.util.List;
import java.util.Set;

class FriendSearchTask extends AsyncTask<String, Long, Void> {
    final SectionedEntryList model;

    private FilteredList filter;

    FriendSearchTask(SectionedEntryList model, FilteredList filter) {
        this.model = model;
        this.filter = filter;
    }

    private void findMatchingFriends(String prefix) {
        for (Long id : (List<Long>) this.filter.getParent().getItems()) {
            if (this.filter.isFinished()) {
                return;
            }
            ListEntry user = model.source.getFriend(id);
            if (!user.matches(prefix)) {
                publishProgress(id);
            }
        }
    }

    private boolean isNarrowing() {
        return filter.hasParent();
    }

    private void findMatchingGroups(String prefix) {
        model.mapLock.lock();
        try {
            for (Long id : model.sections.keySet()) {
                if (this.filter.isFinished()) {
                    return;
                }
                FriendsNameGroup group = model.sections.get(id);
                List<Long> matches = group.findMatches(prefix);
                if (this.filter.isFinished()) {
                    return;
                }
                if (!this.filter.isFinished() && matches != null && matches.size() > 0) {
                    Long ids[] = new Long[matches.size()];
                    matches.toArray(ids);
                    publishProgress(ids);
                }
            }
        } finally {
            model.mapLock.unlock();
        }
    }

    @Override
    protected Void doInBackground(String... params) {
        // Only the first parameter is read, and it must be non-null; it is lowercased once here
        // rather than inside each match.
        String prefix = params[0].toLowerCase();
        if (isNarrowing()) {
            findMatchingFriends(prefix);
        } else {
                findMatchingGroups(prefix);
        }
        return null;
    }

    @Override
    protected void onProgressUpdate(Long... values) {
        // AsyncTask runs this on the UI thread with the ids published from doInBackground.
        for (Long id : values) {
            if (isNarrowing()) {
                filter.removeItem(id);
            } else {
                filter.addItem(id);
            }

        }
    }
}
