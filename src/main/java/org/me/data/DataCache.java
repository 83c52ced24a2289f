package org.me.data;

import java.util.HashMap;
import java.util.Map;

/**
 * String-keyed cache shared by the loader tasks and the adapters. Lookups come from worker threads
 * and writes from the main thread, so every access is synchronized.
 */
public class DataCache<T> {

	private final Map<String, T> mCache = new HashMap<String, T>();

	public synchronized boolean containsKey(String key) {
		return mCache.containsKey(key);
	}

	/**
	 * Null when nothing is stored under key.
	 */
	public synchronized T get(String key) {
		return mCache.get(key);
	}

	public synchronized void put(String key, T value) {
		mCache.put(key, value);
	}

	public synchronized void clear() {
		mCache.clear();
	}
}
