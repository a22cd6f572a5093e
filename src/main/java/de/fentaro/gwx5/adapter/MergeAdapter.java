/*
 * Presents several child adapters as one list, ordered by ascending integer key because the map is
 * a TreeMap. Each position-based method walks the children in that order and subtracts each
 * child's count until the position falls inside one child. It then delegates to that child with
 * the local offset. Section indexing joins the children's sections in the same order. An observer
 * registered on each child forwards its data changes, and the selected id is pushed to every child
 * that is not a section title.
 */
package de.fentaro.gwx5.adapter;

import android.database.DataSetObserver;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.SectionIndexer;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Map;
import java.util.TreeMap;

/**
 * Adapter that simply returns child views for each of the designated
 * child adapters.
 */
public class MergeAdapter extends BaseAdapter implements SectionIndexer {

	/**
	 * Key order decides display order, and reusing a key in replaceAdapter swaps out the earlier
	 * child at that slot.
	 */
	private Map<Integer, BaseAdapter> pieces = new TreeMap<Integer, BaseAdapter>();
	/**
	 * Kept so that children added later receive the current selection.
	 */
	private String gguid;
	private String noItemsText;

	public MergeAdapter() {
		super();
	}

	public void replaceAdapter(Integer index, BaseAdapter cursorAdapterBase) {
		pieces.put(index, cursorAdapterBase);
		// Every child other than a section title is cast to CursorAdapterBase, so any other
		// adapter type fails here with a ClassCastException.
		if (!(cursorAdapterBase instanceof SectionTitleAdapter)) {
			((CursorAdapterBase) cursorAdapterBase).setSelectedGGUID(gguid);
		}
		// Without this observer, changes in a child's data would not refresh the merged list.
		cursorAdapterBase
				.registerDataSetObserver(new CascadeDataSetObserver());
	}

	public Object getItem(int position) {
		Object ret = null;
		for (Integer nextKey : pieces.keySet()) {
			BaseAdapter nextAdapter = pieces.get(nextKey);
			int nextCount = nextAdapter.getCount();

			// With children of counts 1 and 4, position 3 skips the first child (3 becomes 2) and
			// returns item 2 of the second. A position past the end returns null.
			if (position < nextCount) {
				ret = nextAdapter.getItem(position);
				break;
			}
			position -= nextCount;
		}
		return (ret);
	}

	public void setNoItemsText(String noItemsTextLine) {
		this.noItemsText = noItemsTextLine;
	}

	public BaseAdapter getAdapter(int position) {
		BaseAdapter ret = null;

		for (Integer nextKey : pieces.keySet()) {
			BaseAdapter nextAdapter = pieces.get(nextKey);
			int nextCount = nextAdapter.getCount();
			if (position < nextCount) {
				ret = nextAdapter;
				break;
			}
			position -= nextCount;
		}
		return ret;
	}

	public int getCount() {
		int total = 0;
		for (Integer nextKey : pieces.keySet()) {
			BaseAdapter nextAdapter = pieces.get(nextKey);
			total += nextAdapter.getCount();
		}

		// show a single line 'no items' if there are also no headers to show
		// since header adapter does not have size 0
		if (total == 0 && this.noItemsText != null) {
			// This extra row has no child behind it, and getView draws it as a plain TextView.
			total = 1;
		}
		return (total);
	}

	public int getViewTypeCount() {
		// Children must report view types from 0 to 3, and section titles use 3.
		return 4;
	}

	public int getItemViewType(int position) {
		int ret = -1;
		for (Integer nextKey : pieces.keySet()) {
			BaseAdapter nextAdapter = pieces.get(nextKey);
			int nextCount = nextAdapter.getCount();
			if (position < nextCount) {
				ret = nextAdapter.getItemViewType(position);
				break;
			}
			position -= nextCount;
		}
		return (ret);
	}

	public boolean areAllItemsEnabled() {
		return (false);
	}

	public boolean isEnabled(int position) {
		boolean ret = false;
		for (Integer nextKey : pieces.keySet()) {
			BaseAdapter nextAdapter = pieces.get(nextKey);
			int nextCount = nextAdapter.getCount();
			if (position < nextCount) {
				ret = nextAdapter.isEnabled(position);
				break;
			}
			position -= nextCount;
		}
		return ret;
	}

	public View getView(int position, View convertView, ViewGroup parent) {
		View ret = null;
		for (Integer nextKey : pieces.keySet()) {
			BaseAdapter nextAdapter = pieces.get(nextKey);
			int nextCount = nextAdapter.getCount();
			if (position < nextCount) {
				ret = nextAdapter.getView(position, convertView, parent);
				return (ret);
			}
			position -= nextCount;
		}

		// Reached when the position lies beyond all children, which is the single 'no items' row
		// when getCount added it; otherwise null is returned.
		if (this.noItemsText != null) {
			TextView txt = new TextView(parent.getContext());
			txt.setText(this.noItemsText);
			ret = txt;
		}

		return (ret);
	}

	public long getItemId(int position) {
		long ret = -1;
		for (Integer nextKey : pieces.keySet()) {
			BaseAdapter nextAdapter = pieces.get(nextKey);
			int nextCount = nextAdapter.getCount();
			if (position < nextCount) {
				ret = nextAdapter.getItemId(position);
				break;
			}
			position -= nextCount;
		}
		return (ret);
	}

	public int getPositionForSection(int section) {
		int position = 0;

		for (Integer nextKey : pieces.keySet()) {
			BaseAdapter nextAdapter = pieces.get(nextKey);
			if (nextAdapter instanceof SectionIndexer) {
				Object[] sections = ((SectionIndexer) nextAdapter).getSections();
				int numSections = 0;

				if (sections != null) {
					numSections = sections.length;
				}

				// Section numbers run across all children. If A has 2 sections over 5 rows and B
				// has 1, section 2 passes A (section becomes 0, position 5) and returns 5 plus B's
				// position for section 0. A section no child matches gives 0.
				if (section < numSections) {
					return position
							+ ((SectionIndexer) nextAdapter)
									.getPositionForSection(section);
				} else if (sections != null)
					section -= numSections;
			}

			position += nextAdapter.getCount();
		}

		return (0);
	}

	public int getSectionForPosition(int position) {
		int result = 0;
		int section = 0;

		for (Integer nextKey : pieces.keySet()) {
			BaseAdapter nextAdapter = pieces.get(nextKey);
			int size = nextAdapter.getCount();

			// With the same A and B, position 6 passes A (section 2, position 1) and returns B's
			// section for row 1 plus 2. A row in a child that is not a SectionIndexer gives 0.
			if (position >= size) {
				if (nextAdapter instanceof SectionIndexer) {
					Object[] sections = ((SectionIndexer) nextAdapter)
							.getSections();

					if (sections != null) {
						section += sections.length;
					}
				}

				position -= size;
			} else {
				if (nextAdapter instanceof SectionIndexer) {
					result = ((SectionIndexer) nextAdapter)
							.getSectionForPosition(position) + section;
				}

				break;
			}
		}

		return (result);
	}

	public Object[] getSections() {
		ArrayList<Object> sections = new ArrayList<Object>();

		for (Integer nextKey : pieces.keySet()) {
			BaseAdapter nextAdapter = pieces.get(nextKey);
			if (nextAdapter instanceof SectionIndexer) {
				Object[] curSections = ((SectionIndexer) nextAdapter)
						.getSections();
				if (curSections != null) {
					for (Object section : curSections) {
						sections.add(section);
					}
				}
			}
		}

		// Returns null rather than an empty array when no child supplies sections.
		return (sections.size() == 0 ? null : sections.toArray(new Object[0]));
	}

	public void setSelectedGGUID(String gguid) {
		for (Integer nextKey : pieces.keySet()) {
			BaseAdapter nextAdapter = pieces.get(nextKey);
			if (!(nextAdapter instanceof SectionTitleAdapter)) {
				((CursorAdapterBase) nextAdapter).setSelectedGGUID(gguid);
			}
		}
		// Stored so that later replaceAdapter calls pass the same selection on.
		this.gguid = gguid;
		notifyDataSetChanged();
	}

	private class CascadeDataSetObserver extends DataSetObserver {

		@Override
		public void onChanged() {
			notifyDataSetChanged();
		}

		@Override
		public void onInvalidated() {
			notifyDataSetInvalidated();
		}

	}

	public void clear() {
		// With no children left, getCount drops to 0, or to the single 'no items' row.
		pieces.clear();
		notifyDataSetChanged();
	}

}
