/*
 * Memoises list entries and before-header flags by position, with each map guarded by its own
 * monitor.
 */
package unnamed;

import java.util.HashMap;
import java.util.Map;

public class ItemCache {
    private final Map<Integer, ListEntry> items;
    private final Map<Integer, Boolean> flags;

    /**
     * size sets only the initial capacity; nothing evicts entries before clear.
     */
    ItemCache(int size) {
        items = new HashMap<Integer, ListEntry>(size);
        flags = new HashMap<Integer, Boolean>(size);
    }

    /**
     * Returns the previous flag for the position, or null if there was none.
     */
    public Boolean putFlag(int position, boolean flag) {
        synchronized (flags) {
            return flags.put(position, flag);
        }
    }

    public ListEntry getItem(int position) {
        synchronized (items) {
            return items.get(position);
        }
    }

    public void clear() {
        synchronized (items) {
            items.clear();
        }
        synchronized (flags) {
            flags.clear();
        }
    }

    public void putItem(int position, ListEntry item) {
        synchronized (items) {
            items.put(position, item);
        }
    }

    public Boolean getFlag(int position) {
        synchronized (flags) {
            return flags.get(position);
        }
    }
}
