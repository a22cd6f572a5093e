/*
 * Base for steps whose work runs only on the UI thread; its background half reports done right
 * away.
 */
package de.fentaro.gwx5.adapterlayer.multistepprocess;

public abstract class MultiStepProcessUiTask<T1,T2> extends MultiStepProcessTask<T1, T2> {

	public MultiStepProcessUiTask() {
		this(null);
	}

	public MultiStepProcessUiTask(T1 parameter) {
		super(parameter);
	}
	
	@Override
	protected void doOnBackgroundThread(T1 parameter) {
		processDone(null);
	}

}
