/*
 * Thread-safe map from device contact id to linked user id, with a flag recording whether it has
 * been filled from or written to the cache database. ContactsLoadTask loads it before its first
 * lookup, and clear resets the flag so the next load reads the database again.
 */
package unnamed;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;

public class ContactIdMap {
	private final Map map;
	private AtomicBoolean loaded;

	public ContactIdMap() {
		this.map = Collections.synchronizedMap(new HashMap(500));
		this.loaded = new AtomicBoolean(false);
	}

	public Long get(Long key) {
		return (Long)this.map.get(key);
	}

	public void clear() {
		synchronized (this.map) {
			this.map.clear();
		}

		this.loaded.set(false);
	}

	/**
	 * The database reads or writes the entries, and then the flag is set, so isLoaded only turns
	 * true after the call returns.
	 */
	public void save(CacheDatabase database) {
		database.saveContactMap(this);
		this.loaded.set(true);
	}

	public void put(Long key, Long value) {
		this.map.put(key, value);
	}

	public void load(CacheDatabase database) {
		database.loadContactMap(this);
		this.loaded.set(true);
	}

	public boolean isLoaded() {
		return this.loaded.get();
	}

	public Set getEntries() {
		return this.map.entrySet();
	}
}
