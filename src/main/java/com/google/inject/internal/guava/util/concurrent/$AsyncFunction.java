package com.google.inject.internal.guava.util.concurrent;

import com.google.inject.internal.guava.annotations.$Beta;

/**
 * Transforms a value into the result of an asynchronous operation.
 */
@$Beta
public interface $AsyncFunction<I, O> {

  /**
   * Returns a {@link $ListenableFuture} for the value to which {@code input} maps.
   *
   * @param input the value to transform
   * @return a {@link $ListenableFuture} for the value to which the input maps
   * @throws Exception
   *           implementations may determine a checked exception is appropriate
   */
  $ListenableFuture<O> apply(I input)
      throws Exception;
}
