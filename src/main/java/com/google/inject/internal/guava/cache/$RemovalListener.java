package com.google.inject.internal.guava.cache;

import com.google.inject.internal.guava.annotations.$Beta;

/**
 * A listener that is invoked when an entry is removed from the cache. The removal is described
 * by a {@link $RemovalNotification}.
 */
@$Beta
public interface $RemovalListener<K, V> {
  /**
   * Notifies the listener that a removal occurred.
   */
  void onRemoval($RemovalNotification<K, V> notification);
}
