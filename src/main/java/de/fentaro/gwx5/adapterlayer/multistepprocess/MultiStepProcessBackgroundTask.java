/*
 * Base for steps whose work runs only on the background thread; its UI half reports done at once,
 * using one latch count.
 */
package de.fentaro.gwx5.adapterlayer.multistepprocess;

public abstract class MultiStepProcessBackgroundTask<T1,T2> extends MultiStepProcessTask<T1, T2> {

	public MultiStepProcessBackgroundTask() {
		this(null);
	}

	public MultiStepProcessBackgroundTask(T1 parameter) {
		super(parameter);
	}

	@Override
	protected void doOnUiThread(T1 parameter) {
		processDone(null);
	}

}
