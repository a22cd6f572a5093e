/*
 * List view that registers its own recycler listener in every constructor. Whenever a row view
 * moves to the scrap heap, the listener detaches any Control held in the view's tag, so a reused
 * view is no longer bound to its former control.
 */
package de.fentaro.gwx5.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.AbsListView;
import android.widget.ListView;

import de.fentaro.gwx5.adapter.control.Control;

/**
 * <p>
 * Diese ListView stellt sicher, dass für alle rezycelte Views die entsprechenden Navigationselementen auch rezycelt
 * werden {@see Control}.
 * </p>
 *
 */
public class RecyclerListView extends ListView {

	public RecyclerListView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		addRecycleListener();
	}

	public RecyclerListView(Context context, AttributeSet attrs) {
		super(context, attrs);
		addRecycleListener();
	}

	public RecyclerListView(Context context) {
		super(context);
		addRecycleListener();
	}

	private void addRecycleListener() {
		setRecyclerListener(new AbsListView.RecyclerListener() {

			@Override
			public void onMovedToScrapHeap(View view) {
				// Views whose tag is missing or is not a Control are ignored. Only a Control's
				// detachView is called, passing the scrapped view.
				if(view != null && view.getTag() != null && view.getTag() instanceof Control){
					final Control control = (Control) view.getTag();
					control.detachView(view);
				}
			}
		});
	}
}
