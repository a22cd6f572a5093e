package com.google.inject.internal.guava.util.concurrent;

import com.google.inject.internal.guava.annotations.$Beta;

/**
 * A callback for accepting the results of a {@link java.util.concurrent.Future} computation
 * asynchronously.
 *
 * @param <V> the result type of the Future's computation.
 */
@$Beta
public interface $FutureCallback<V> {

  /**
   * Called with the result of an asynchronous operation.
   *
   * @param result the return value of {@link java.util.concurrent.Future#get}
   */
  void onSuccess(V result);

  /**
   * Called when a {@code Future}'s computation fails.
   *
   * @param t The exception thrown from the computation.
   */
  void onFailure(Throwable t);

}
