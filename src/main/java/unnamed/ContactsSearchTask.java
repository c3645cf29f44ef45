/*
 * Fills one FilteredList for a query, off the UI thread. Without a parent result it scans all
 * adapter rows and adds each match. With a parent result it scans the parent's rows and removes
 * those that no longer match. Each hit is published alone, applyResults adds or removes it on the
 * UI thread, and either scan stops once the result is marked finished.
 */
package unnamed;

import android.os.AsyncTask;

import java.util.List;

class ContactsSearchTask extends AsyncTask {
	final ContactsAdapter adapter;
	private FilteredList searchResult;

	ContactsSearchTask(ContactsAdapter adapter, FilteredList searchResult) {
		super();
		this.adapter = adapter;
		this.searchResult = searchResult;
	}
	
	/**
	 * Holds itemsLock for the whole scan, so a running load waits in addContact until the scan
	 * ends or stops.
	 */
	private void searchAdapter(String prefix) {
        this.adapter.itemsLock.lock();
        try {
            prefix = prefix.toLowerCase();
            for (ContactListItem item : (List<ContactListItem>) this.adapter.items) {
                if (this.searchResult.isFinished()) {
                    return;
                }
                if (item.matches(prefix)) {
                	this.publishProgress(new ContactListItem[] {item});
                }
            }
        } finally {
            this.adapter.itemsLock.unlock();
        }
	}

	private boolean narrowsParent() {
		return this.searchResult.hasParent();
	}

	// Narrows the parent result: entries that no longer match are removed.
	private void searchStored(String prefix) {
		// Example: the parent for "an" holds "ann lee" and "andrew", and narrowing to "ann"
		// publishes "andrew" for removal.
		for (ContactListItem item : (List<ContactListItem>) this.searchResult.getParent().getItems()) {
			if (this.searchResult.isFinished()) {
				return;
			}
			if (!item.matches(prefix)) {
				this.publishProgress(new ContactListItem[] {item});
			}
		}
	}

	protected Void runSearch(String [] prefix) {
		String casePrefix = prefix[0].toLowerCase();
		if (narrowsParent()) {
			searchStored(casePrefix);
		} else {
			searchAdapter(casePrefix);
		}
		return null;
	}

	protected void applyResults(ContactListItem[] result) {
		for (ContactListItem item : result) {
			if (narrowsParent()) {
				this.searchResult.removeItem(item);
			} else {
				this.searchResult.addItem(item);
			}
		}
	}

	@Override
	protected Object doInBackground(Object[] params) {
		return this.runSearch(((String[]) params));
	}

	@Override
	protected void onProgressUpdate(Object[] values) {
		this.applyResults(((ContactListItem[]) values));
	}
}
