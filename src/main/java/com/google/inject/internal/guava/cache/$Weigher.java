package com.google.inject.internal.guava.cache;

import com.google.inject.internal.guava.annotations.$Beta;

/**
 * Calculates the weights of cache entries.
 */
@$Beta
public interface $Weigher<K, V> {
  /**
   * Returns the weight of a cache entry.
   *
   * @return the weight of the entry
   */
  int weigh(K key, V value);
}
