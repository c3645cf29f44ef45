/*
 * Orders entries by name ignoring case, and breaks ties by id. Two distinct entries such as "anna"
 * and "Anna" therefore compare equal only when their ids are equal.
 */
package unnamed;

import java.util.Comparator;

class NameComparator implements Comparator {
	public NameComparator() {
		super();
	}

	@Override
	public int compare(Object left, Object right) {
		return this.compareEntries(((ListEntry) left), ((ListEntry) right));
	}

	public int compareEntries(ListEntry lhs, ListEntry rhs) {
		int result = lhs.getName().compareToIgnoreCase(rhs.getName());
		if (result == 0) {
			result = lhs.getId().compareTo(rhs.getId());
		}

		return result;
	}
}
