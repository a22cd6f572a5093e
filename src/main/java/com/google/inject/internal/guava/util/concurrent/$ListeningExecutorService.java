/*
 * Narrows ExecutorService so that each submit overload returns a $ListenableFuture, letting
 * callers attach listeners to submitted work.
 */
package com.google.inject.internal.guava.util.concurrent;

import java.util.Collection;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

/**
 * An {@link ExecutorService} that returns {@link $ListenableFuture} instances.
 */
public interface $ListeningExecutorService extends ExecutorService {
  @Override
  $ListenableFuture<?> submit(Runnable task);

  @Override
  <T> $ListenableFuture<T> submit(Runnable task, T result);

  @Override
  <T> $ListenableFuture<T> submit(Callable<T> task);

  /**
   * The return type stays List<Future<T>> because generic Lists are invariant, so
   * List<$ListenableFuture<T>> would not be a valid override and callers see plain Future
   * elements.
   */
  @Override
  <T> List<Future<T>> invokeAll(Collection<? extends Callable<T>> tasks) throws InterruptedException;

  @Override
  <T> List<Future<T>> invokeAll(Collection<? extends Callable<T>> tasks, long timeout, TimeUnit unit)
      throws InterruptedException;
}
