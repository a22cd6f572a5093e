package de.fentaro.gwx5.adapter;

/**
 * 
 * Listener to a LazyLoaderCursorAdapter that loads further pages of its
 * list on request.
 * 
 */
public interface LazyLoaderListener {
	/**
	 * Called when the LazyLoaderCursorAdapter in its bindView() has bound the last item of its
	 *               cursor. The load strategy completely depends on the implementation.
	 * 
	 * @param adapter The adapter requesting the page.
	 * @param page The page to load.
	 * @return Whether a load action takes place, as decided by the implementation.
	 */
	boolean requestPageLoad(LazyLoaderCursorAdapter adapter, int page);

}
