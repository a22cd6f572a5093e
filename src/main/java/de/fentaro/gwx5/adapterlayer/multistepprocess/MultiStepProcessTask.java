/*
 * Runs one step of a multi-step process as two halves: one on the UI thread and one on a new
 * background thread. The calling process thread blocks until both halves have reported. execute
 * must be called on a thread made by getProcessExecutor. It runs the pre-execute hooks, starts
 * both halves and waits on a latch of two. It then runs the post-execute hooks and throws if the
 * step was cancelled. Each half ends by calling processDone or processCancel once. A non-null
 * result passed to processDone is what execute returns.
 */
package de.fentaro.gwx5.adapterlayer.multistepprocess;

import de.fentaro.gwx5.Defect;
import de.fentaro.gwx5.command.Command;
import de.fentaro.gwx5.command.wrapper.RunOnUIThreadWrapperCommand;
import de.fentaro.gwx5.core.multistepprocess.base.MultiStepProcessCancelledException;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executor;

public abstract class MultiStepProcessTask<T1, T2> {

	private static final ThreadGroup processThreadGroup = new ThreadGroup(
			"multiStepProcessThreadGroup");
	private static final String PROCESS_THREAD_GROUP_NAME = "multiStepProcessThreadGroup";
	private static final String PROCESS_THREAD_NAME = "multiStepProcessThread";

	/**
	 * Lets a UI element cancel the step; running it marks the step cancelled and counts as one
	 * half finishing.
	 */
	protected final Command cancelCommand;
	private T2 result;

	private class MultiStepProcessWaiter {

		private CountDownLatch doneSignal;

		public void init() {
			// Two counts, one per half; a new latch on each execute call lets the same task run
			// again.
			doneSignal = new CountDownLatch(2);
		}

		public void done() {
			doneSignal.countDown();
		}

		public void await() {
			try {
				doneSignal.await();
			} catch (InterruptedException e) {
			}
		}
	}

	private final MultiStepProcessWaiter waiter = new MultiStepProcessWaiter();
	private boolean cancelled;
	private final T1 parameter;
	
	public MultiStepProcessTask(T1 parameter) {
		this.parameter = parameter;
		
		cancelCommand = new Command() {
			@Override
			public void execute() {
				processCancel();
			}
		};
	}

	public MultiStepProcessTask() {
		this(null);
	};

	public T2 execute() throws MultiStepProcessCancelledException {
		assertThatCalledOnProcessThread();
		waiter.init();
		// Cleared so that a result from an earlier run is not returned when both halves finish
		// with null.
		this.result = null;
		
		runPreExecuteOnUiThread();
		onPreExecute(parameter);
		
		runExecuteOnUiThread();
		runExecuteOnBackgroundThread();
		// Both halves run at once, each on its own thread, so shared fields they touch are used
		// from two threads.
		waiter.await();
		
		runPostExecuteOnUiThread();
		onPostExecute(parameter, result);
		
		if (isCancelled()){
			throw new MultiStepProcessCancelledException();
		}
		return result;
	}

	private void runExecuteOnBackgroundThread() {
		runOnBackgroundThread(new Command() {
			@Override
			public void execute() {
				doOnBackgroundThread(parameter);
			}
		});
	}

	private void runExecuteOnUiThread() {
		runOnUiThread(new Command() {
			@Override
			public void execute() {
				doOnUiThread(parameter);
			}
		});
	}

	private void runPostExecuteOnUiThread() {
		runOnUiThread(new Command() {
			@Override
			public void execute() {
				onPostExecuteOnUiThread(parameter,result);
			}
		});
	}

	private void runPreExecuteOnUiThread() {
		runOnUiThread(new Command() {
			@Override
			public void execute() {
				onPreExecuteOnUiThread(parameter);
			}
		});
	}

	protected abstract void doOnBackgroundThread(T1 parameter);

	protected abstract void doOnUiThread(T1 parameter);

	private void runOnUiThread(Command command) {
		new RunOnUIThreadWrapperCommand(command).execute();
	}

	private void runOnBackgroundThread(final Command command) {
		Thread backgroundThread = new Thread(processThreadGroup,
				new Runnable() {
					@Override
					public void run() {
						command.execute();
					}
				});
		backgroundThread.start();
	}

	protected void onPreExecute(T1 parameter) {
	}

	protected void onPreExecuteOnUiThread(T1 parameter) {
	}

	protected void onPostExecute(T1 parameter, T2 result) {
	}

	protected void onPostExecuteOnUiThread(T1 parameter, T2 result) {
	}


	protected final void processCancel() {
		cancelled = true;
		processDone(null);
	}

	protected final void processDone() {
		processDone(null);
	}

	/**
	 * A null result, such as the one of the half that only counts down, leaves the other half's
	 * result in place, whichever half ends last; that is what execute returns.
	 */
	protected final void processDone(T2 result) {
		if (result != null)
			this.result = result;
		 waiter.done();
	}

	private void assertThatCalledOnProcessThread() {
		if (!Thread.currentThread().getName().equals(PROCESS_THREAD_NAME))
			throw new Defect("must call from MultiStepProcess.doSteps");
	}

	protected boolean isCancelled() {
		return cancelled;
	}

	public static Executor getProcessExecutor() {
		return new Executor() {
			@Override
			public void execute(Runnable command) {
				// Background threads started by runOnBackgroundThread join the same group, so a
				// new process is refused while an earlier process thread or its background half is
				// still alive.
				if (processThreadGroup.activeCount() > 0)
					throw new Defect("some process already running");
				Thread thread = new Thread(processThreadGroup, command);
				// execute checks for this name, so steps can only run on threads made here.
				thread.setName(PROCESS_THREAD_NAME);
				thread.start();
			}
		};
	}
}
