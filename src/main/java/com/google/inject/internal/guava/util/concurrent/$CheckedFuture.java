package com.google.inject.internal.guava.util.concurrent;

import com.google.inject.internal.guava.annotations.$Beta;

import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

/**
 * A {@link $ListenableFuture} whose result can be retrieved with a method that throws
 * an exception of type {@code X} on failure.
 *
 * @param <V> the result type returned by this {@code Future}'s {@code get} method
 * @param <X> The type of the exception that can be thrown by the {@code checkedGet}
 *     method.
 */
@$Beta
public interface $CheckedFuture<V, X extends Exception> extends $ListenableFuture<V> {
  /**
   * Exception checking version of {@link $ListenableFuture#get()}.
   *
   * @return the result value
   * @throws X on failure
   */
  V checkedGet() throws X;

  /**
   * Exception checking version of {@link $ListenableFuture#get(long, TimeUnit)}.
   *
   * @param timeout the timeout value
   * @param unit the unit of the timeout value
   * @return the result value
   * @throws TimeoutException if timeout has expired
   * @throws X on failure
   */
  V checkedGet(long timeout, TimeUnit unit) throws TimeoutException, X;
}
