package de.fentaro.gwx5.cache;

import android.graphics.Bitmap;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

/**
 * Process-wide map from gguid to contact thumbnail. Safe for the loader's worker threads; a
 * stored null marks a contact without image.
 */
public class ThumbnailMemoryCache {

	private static ThumbnailMemoryCache instance;

	private final Map<String, Bitmap> cache = Collections.synchronizedMap(new HashMap<String, Bitmap>());

	public static synchronized ThumbnailMemoryCache getInstance() {
		if (instance == null) {
			instance = new ThumbnailMemoryCache();
		}
		return instance;
	}

	public Bitmap get(String gguid) {
		return cache.get(gguid);
	}

	public void put(String gguid, Bitmap bitmap) {
		cache.put(gguid, bitmap);
	}

	public void clear() {
		cache.clear();
	}
}
