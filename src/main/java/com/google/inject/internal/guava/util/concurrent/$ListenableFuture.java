package com.google.inject.internal.guava.util.concurrent;

import java.util.concurrent.Executor;
import java.util.concurrent.Future;

/**
 * A {@link Future} that accepts registered listeners.
 *
 * @param <V> The result type returned by this Future's {@code get} method
 */
public interface $ListenableFuture<V> extends Future<V> {
  /**
   * Registers a listener to be {@linkplain Executor#execute(Runnable) run} on the given executor.
   *
   * @param listener the listener to run when the computation is complete.
   * @param executor the executor to run the listener in.
   */
  void addListener(Runnable listener, Executor executor);
}
