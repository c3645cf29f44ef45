/*
 * Presents a flat positional list built from ordered ids first, then name sections, each of which
 * counts as one header row followed by its members. Rows are resolved to entries through
 * source.getFriend. listLock guards orderedIds and mapLock guards sections; the two locks are
 * taken one after the other, never nested. Entries are added to sections by their initial, and
 * search runs in a FriendSearchTask.
 */
package unnamed;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

public class SectionedEntryList {
	private final List orderedIds;
	private final Lock listLock;
	final Lock mapLock;
	final Map<Long, FriendsNameGroup> sections;
	FriendsModel source;

	public SectionedEntryList(FriendsModel source) {
		super();
		this.listLock = new ReentrantLock();
		this.mapLock = new ReentrantLock();
		this.source = source;
		this.orderedIds = new ArrayList(5);
		// Sections stay sorted by SectionIdComparator over the ids from characterToId.
		this.sections = Collections.synchronizedMap(new TreeMap(new SectionIdComparator()));
	}

	/**
	 * Each section is cleared before the map drops it.
	 */
	public void clear() {
		this.listLock.lock();
		try {
			this.orderedIds.clear();
		} finally {
			this.listLock.unlock();
		}

		this.mapLock.lock();
		try {
			for (FriendsNameGroup section : this.sections.values()) {
				section.clear();
			}
			this.sections.clear();
		} finally {
			this.mapLock.unlock();
		}
	}

	public void startSearch(FilteredList searchResult) {
		new FriendSearchTask(this, searchResult)
		.execute(new String[] {searchResult.getPrefix(), null, null});
	}

	public void setOrder(List order) {
		this.listLock.lock();
		try {
			this.orderedIds.clear();
			this.orderedIds.addAll(order);
		} finally {
			this.listLock.unlock();
		}
	}

	/**
	 * The section for the entry's initial is created the first time that initial is seen.
	 */
	public void addEntry(ListEntry entry) {
		this.mapLock.lock();
		try {
			Long id = FriendsNameGroup.characterToId(entry.getInitial());
			FriendsNameGroup section = this.sections.get(id);
			if (section == null) {
				section = new FriendsNameGroup(entry.getInitial(),
						this.source);
				this.sections.put(id, section);
			}

			section.addFriend(entry);
		} finally {
			this.mapLock.unlock();
		}
	}

	/**
	 * True for the last ordered row and for the last member of each section. Example: with 2
	 * ordered ids and sections A of 3 and B of 2, the rows are 0 and 1 ordered, 2 header A, 3 to 5
	 * in A, 6 header B, and 7 and 8 in B. Position 5 gives offset 3, which equals A's size, and
	 * position 8 gives offset 6, then 2 after A, which equals B's size.
	 */
	public boolean isBeforeHeader(int position) {
		boolean result = false;
		if (position == this.size() - 1) {
			result = true;
		} else {
			int offset = position - this.size();
			this.mapLock.lock();
			Iterator i;
			try {
				for (i = this.sections.keySet().iterator(); i.hasNext();) {
					Long id = (Long) i.next();
					FriendsNameGroup section = this.sections.get(id);
					int sectionSize = section.size();
					if (offset == sectionSize) {
						result = true;
						break;
					}

					offset -= 1 + sectionSize;
				}
			} finally {
				this.mapLock.unlock();
			}
		}

		return result;
	}

	public int size() {
		this.listLock.lock();
		try {
			return this.orderedIds.size();
		} finally {
			this.listLock.unlock();
		}
	}

	// Ordered entries come first, then each section as its header followed by its members.
	public ListEntry getEntry(int position) {
		ListEntry item = null;
		Iterator i;
		this.listLock.lock();
		try {
			if (position < this.orderedIds.size()) {
				item = this.source.getFriend(((Long) this.orderedIds.get(position)).longValue());
				return item;
			}
		} finally {
			this.listLock.unlock();
		}

		// Using the example layout in isBeforeHeader, position 2 returns section A itself as its
		// header row, and position 3 returns A's member 0. Positions past the end return null.
		position -= this.size();
		this.mapLock.lock();
		try {
			i = this.sections.keySet().iterator();
			while (i.hasNext()) {
				Long id = (Long) i.next();
				FriendsNameGroup section = this.sections.get(id);
				if (position == 0) {
					item = section;
					break;
				}

				--position;
				int sectionSize = section.size();
				if (position < sectionSize) {
					item = this.source.getFriend(section.getFriendId(position).longValue());
					break;
				}

				position -= sectionSize;
			}
		} finally {
			this.mapLock.unlock();
		}

		return item;
	}

	/**
	 * Removes a section once it is empty, so no header is left without members.
	 */
	public void removeEntry(ListEntry entry) {
		this.mapLock.lock();
		try {
			Long sectionId = FriendsNameGroup.characterToId(entry.getInitial());
			FriendsNameGroup section = this.sections.get(sectionId);
			if (section != null) {
				section.removeId(entry.getId().longValue());
				if (section.size() == 0) {
					this.sections.remove(sectionId);
				}
			}
		} finally {
			this.mapLock.unlock();
		}

		this.listLock.lock();
		try {
			// getId returns a Long, so this is remove(Object) and removes by value, not by index.
			this.orderedIds.remove(entry.getId());
		} finally {
			this.listLock.unlock();
		}
	}

	public int sectionCount() {
		this.mapLock.lock();
		try {
			return this.sections.size();
		} finally {
			this.mapLock.unlock();
		}
	}
}
