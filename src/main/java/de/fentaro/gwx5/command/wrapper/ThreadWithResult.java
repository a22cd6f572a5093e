/*
 * Runs doInBackground on a new thread and blocks the caller until it finishes, then returns its
 * value or rethrows what it threw. A one-count latch signals completion, and the synchronized
 * accessors pass the result and exception between the two threads.
 */
package de.fentaro.gwx5.command.wrapper;

import java.util.concurrent.CountDownLatch;

public abstract class ThreadWithResult<T> {

	private T result;
	private final CountDownLatch latch = new CountDownLatch(1);
	private Exception exception = null;

	public final T computeResult() throws Exception {
		runThread();
		waitForFinish();
		return returnTheResult();
	}

	private void runThread() {
		new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					setResult(doInBackground());
				} catch (Exception e) {
					setResult(e);
				}
				latch.countDown();
			}
		}).start();
	}

	private synchronized void setResult(T result) {
		this.result = result;
	}
	private synchronized void setResult(Exception exception) {
		this.exception = exception;
	}

	private void waitForFinish() {
		try {
			latch.await();
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
			setResult(e);
		}
	}

	/**
	 * A stored exception wins over any result, including an InterruptedException recorded while
	 * waiting.
	 */
	private synchronized T returnTheResult() throws Exception {
		if (exception != null) {
			throw exception;
		}
		return result;
	}
	
	protected abstract T doInBackground() throws Exception;

}
