package com.google.inject.internal.guava.cache;

import com.google.inject.internal.guava.annotations.$Beta;

/**
 * The notification a {@link $RemovalListener} receives for one removed entry. Only named as that
 * listener's parameter type here, so it carries no members.
 */
@$Beta
public final class $RemovalNotification<K, V> {
}
