package de.fentaro.gwx5.adapter;

import android.content.Context;
import android.database.Cursor;
import android.view.View;

import de.fentaro.gwx5.Configuration;
import de.fentaro.gwx5.util.log.XrmLogger;

import java.util.HashSet;

/**
 * This Cursor Adapter is used in conjunction with the LazyLoaderListener interface to support lazy loading of large cursors
 * page by page. bindView() watches the position of the bound row; when the last row of the cursor is bound, it asks the
 * listener to load the next page, requesting each page only once.
 *
 */

public abstract class LazyLoaderCursorAdapter extends CursorAdapterBase {

    /**
     * Once true, bindView requests no more pages until setLoaded(false) is called.
     */
    private boolean loaded = false;

    /**
     * Static, so a page size set through setRowsPerPage applies to every adapter.
     */
    private static int rows_per_page = 50;

    private LazyLoaderListener listener;

    private int lastCount = 0;

    /**
     * Pages already requested; each is requested at most once until it is unset or the page size
     * changes.
     */
    private HashSet<Integer> requested_pages = new HashSet<Integer>();

    /**
     * Page size at the last request. When it differs, page numbers cover other rows, so
     * requested_pages is cleared.
     */
    private int last_rows_per_page = rows_per_page;

    /**
     * Setter for the last count of rows of a cursor. This method should not be used.
     *
     * @param last_count
     *            The last count of rows.
     */
    public void setLastCount(final int last_count) {
	lastCount = last_count;
    }

    /**
     * Setter for the count of rows that loaded for one page.
     *
     * @param rows
     *            The count of rows for one page.
     */
    public static void setRowsPerPage(final int rows) {
	LazyLoaderCursorAdapter.rows_per_page = rows;
    }

    /**
     * Getter for the count of rows hat are loaded for one page.
     *
     * @return The count of rows for one page.
     */
    public static int getRowsPerPage() {
	return LazyLoaderCursorAdapter.rows_per_page;
    }

    /**
     * @param context
     * @param c
     */
    public LazyLoaderCursorAdapter(final Context context, final Cursor c) {
	super(context, c);
    }

    /**
     * Set a listener.
     *
     * @param listener
     *            The listener.
     */
    public void setLazyLoaderListener(final LazyLoaderListener listener) {
	this.listener = listener;
    }

    /**
     * Get the loaded status.
     *
     * @return Returns true if all pages are loaded.
     */
    public boolean isLoaded() {
	return loaded;
    }

    /**
     * This method checks, if we are loaded and sets loaded flag of this adapter.
     *
     * @param cursor_count
     *            The count of rows in cursor.
     */
    public void checkAndSetIfLoaded(final int cursor_count) {
	/*
	 * We are done loading if the count did not change since the last check, or if the rows per page were not changed
	 * and the count is not a multiple of the rows per page.
	 */
	if (cursor_count == lastCount || (!userProfile.isRowsPerPageChanged() && (cursor_count % getRowsPerPage() != 0))) {
	    // Example with 50 rows per page and an unchanged page size: a count of 120 marks loading
	    // as done at once, while 100 does so only when the previous count was also 100.
	    setLoaded(true);
	}
	lastCount = cursor_count;
    }

    /**
     * Sets the loaded flag of this adapter.
     * 
     * @param loaded
     *            Status of finished loading status of cursor of this adapter.
     */
    public void setLoaded(final boolean loaded) {
	this.loaded = loaded;
    }

    /**
     * Unset the loaded flag of a page. This means, a new request for this page will fire a loading action.
     * 
     * @param page
     *            The loaded page.
     */
    public void unsetLoadedPage(final int page) {
	requested_pages.remove(Integer.valueOf(page));
    }

    /**
     * Unset the loaded flags of all pages. This maens, all pages will be reloaded again after call this method.
     */
    public void unsetLoadedPages() {
	requested_pages.clear();
    }

    /*
     * (non-Javadoc)
     * 
     * @see android.widget.CursorAdapter#bindView(android.view.View, android.content.Context, android.database.Cursor)
     */
    @Override
    public void bindView(final View view, final Context context, final Cursor cursor) {

	// Only binding the cursor's last row can trigger a request.
	if (cursor.getPosition() == cursor.getCount() - 1) {
	    if (!loaded && listener != null) {
		final int count = getCount();
		// Pages are numbered from 1. With 50 rows per page, 100 rows ask for page 3; 120 rows give
		// 3 here and 4 after the remainder check below.
		int current_page = (count / rows_per_page) + 1;

		XrmLogger
			.logger()
			.i(Configuration.LOGGING_ADAPTERS_DATA_FLOW,
				"Pager - cursor.getCount:" + cursor.getCount() + " current page:" + current_page);

		XrmLogger.logger().d(Configuration.LOGGING_ADAPTERS_DATA_FLOW,
			"Pager - count:" + count + " current page:" + current_page);

		if (count % rows_per_page != 0) {
		    current_page++;
		}
		if (last_rows_per_page != rows_per_page) {
		    last_rows_per_page = rows_per_page;
		    requested_pages.clear();
		}

		//
		// Don't request more than once, that is what requested_pages
		// is there for
		//
		if (!requested_pages.contains(Integer.valueOf(current_page))) {
		    // The page is marked as requested whatever requestPageLoad returns.
		    listener.requestPageLoad(this, current_page);
		    requested_pages.add(Integer.valueOf(current_page));
		}
	    }
	}
    }
}
