/*
 * Shows a dialog whose body is a list of DialogListItem rows, optionally preceded by a search bar
 * and a free-text value field. insertContentViews builds those parts in that order from the loaded
 * content. Tapping an active row runs that row. The OK button or the keyboard's Done action passes
 * the typed text to the custom value command. The search button and the Enter/Search keys share
 * one command that cancels any running load, fixes up the filter text and reloads, first removing
 * the old content views. Setters such as addSearchBar and setNewCustomValueCommand only take
 * effect if called before the views are built.
 */
package de.fentaro.gwx5.fragment.dialog.flexible;

import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnKeyListener;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.TextView.OnEditorActionListener;

import de.fentaro.gwx5.R;
import de.fentaro.gwx5.XRMApplication;
import de.fentaro.gwx5.command.Command;
import de.fentaro.gwx5.command.ParametrizedCommand;
import de.fentaro.gwx5.command.wrapper.CommandWrapperClickListener;
import de.fentaro.gwx5.fragment.dialog.DialogListItem;
import de.fentaro.gwx5.fragment.dialog.flexible.ListDialogAdapter.SelectionIndicator;
import de.fentaro.gwx5.util.Utility;

import java.util.ArrayList;
import java.util.List;

public class ListDialog extends FlexibleDialog<List<DialogListItem>> implements OnItemClickListener {

	private ListDialogAdapter listDialogAdapter;
	private boolean needIncludeSearchBar = false;
	/**
	 * Keeps insertSearchBar from inflating a second bar; removeContent leaves everything up to the
	 * bar in place.
	 */
	private boolean searchBarAdded = false;
	/**
	 * Trimmed search text, returned by getContentFilterString. Null means no search is active,
	 * while an empty string means a search was started with no text.
	 */
	private String filterText = null;
	/**
	 * Turned on only by setNewCustomValueCommand, and it controls both the OK button and the text
	 * field.
	 */
	private boolean needCustomValueField = false;

	/**
	 * Starts as ParametrizedCommand.nullCommand, so the field is never null even when no command
	 * was set.
	 */
	private ParametrizedCommand<String> newCustomValueCommand = ParametrizedCommand.nullCommand;
	/**
	 * Mirrors the custom value field's text on every change; stays null if the field was never
	 * created.
	 */
	private String customValue;
	private String defaultCustomValue;
	private boolean dismissOnSelect = false;
	/**
	 * One instance, shared by the search button and the Enter/Search key handler.
	 */
	private Command startSearchCommand = createStartSearchCommand();

	public void setNewCustomValueCommand(ParametrizedCommand<String> newCustomValueCommand) {
		needCustomValueField = true;
		this.newCustomValueCommand = newCustomValueCommand;
	}

	public void setDefaultCustomValue(String defaultCustomValue) {
		this.defaultCustomValue = defaultCustomValue;
	}

	public void dismissOnSelect() {
		dismissOnSelect = true;
	}

	/**
	 * The OK button is added only when a custom value field exists, because OK submits that
	 * field's text.
	 */
	@Override
	protected void beforeShow() {
		addXButtonToTop();
		if (needCustomValueField) {
			addOkButton(createOkButtonCommand());
		}
		addCancelButton();
	}

	private Command createOkButtonCommand() {
		return new Command() {
			@Override
			public void execute() {
				onSelectCustomValue();
			}
		};
	}

	/**
	 * The value is set on the command before execute, so the command sees the latest text.
	 */
	private void onSelectCustomValue() {
		newCustomValueCommand.set(customValue);
		newCustomValueCommand.execute();
	}

	@Override
	protected void insertContentViews(View parentView) {
		insertSearchBar(parentView);
		insertCustomValueField(parentView);
		insertItemList(parentView);
	}

	private void insertSearchBar(View parentView) {
		if (needIncludeSearchBar && !searchBarAdded) {
			addToContent(parentView, createSearchView(parentView));
			searchBarAdded = true;
		}
	}

	private View createSearchView(View parentView) {
		LayoutInflater inflater = LayoutInflater.from(context);
		View searchBar = inflater.inflate(R.layout.dialog_search_bar, (ViewGroup) parentView, false);
		setUpSearchText(searchBar);
		setUpClearButton(searchBar);
		setUpSearchButton(searchBar);
		return searchBar;
	}

	private void setUpSearchButton(View searchBar) {
		ImageButton startSearchButton = (ImageButton) searchBar.findViewById(R.id.startSearchButton);
		startSearchButton.setOnClickListener(new CommandWrapperClickListener(startSearchCommand));
	}

	private void setUpClearButton(View searchBar) {
		ImageButton clearButton = (ImageButton) searchBar.findViewById(R.id.clearSearchButton);
		clearButton.setOnClickListener(new CommandWrapperClickListener(createClearSearchCommand()));
	}

	private void setUpSearchText(View searchBar) {
		TextView searchTextView = (TextView) searchBar.findViewById(R.id.searchText);
		searchTextView.addTextChangedListener(createFilterTextUpdater());
		searchTextView.setOnKeyListener(new OnKeyListener() {
			@Override
			public boolean onKey(View v, int keyCode, KeyEvent event) {
				// Only ACTION_DOWN is handled, so one key press starts one search instead of two
				// (down and up).
				if (event.getAction() == KeyEvent.ACTION_DOWN) {
					switch (keyCode) {
					case KeyEvent.KEYCODE_SEARCH:
					case KeyEvent.KEYCODE_ENTER:
						XRMApplication.getAppController().hideKeyboard();
						startSearchCommand.execute();
						break;

					default:
						break;
					}
				}
				// Returning false leaves the event unconsumed, so the view's default key handling
				// still runs.
				return false;
			}
		});
	}

	private TextWatcher createFilterTextUpdater() {
		return new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			@Override
			public void afterTextChanged(Editable s) {
				// Trimmed, so "  abc " becomes "abc".
				filterText = s.toString().trim();
			}
		};
	}

	private Command createStartSearchCommand() {
		return new Command() {
			@Override
			public void execute() {
				// Cancels the running load first, then reloads with the current filter.
				cancelPreviousContentLoading();
				prepareFilterText();
				reLoadContent();
			}
		};
	}

	/**
	 * A null filter becomes "", so a search started before any typing still passes a non-null
	 * string.
	 */
	private void prepareFilterText() {
		if (filterText == null) {
			filterText = "";
		}
	}

	private Command createClearSearchCommand() {
		return new Command() {
			@Override
			public void execute() {
				cancelPreviousContentLoading();
				clearSearchText();
				reLoadContent();
			}
		};
	}

	/**
	 * setText(null) fires the filter watcher, which stores "". Assigning null afterwards is what
	 * returns the filter to the no-search state; swapping the two lines would leave "".
	 */
	private void clearSearchText() {
		TextView searchTextView = (TextView) getView().findViewById(R.id.searchText);
		searchTextView.setText(null);
		filterText = null;
	}

	private void insertCustomValueField(View parentView) {
		if (needCustomValueField) {
			addToContent(parentView, createCustomValueView(parentView));
		}
	}

	/**
	 * The watcher is attached before setText so the default value also reaches customValue.
	 * Otherwise customValue would stay null until the user typed.
	 */
	private View createCustomValueView(View parentView) {
		LayoutInflater inflater = LayoutInflater.from(context);
		EditText customValueField = (EditText) inflater.inflate(R.layout.dialog_new_value_field, (ViewGroup) parentView, false);
		customValueField.setOnEditorActionListener(createDoneListener());
		customValueField.addTextChangedListener(createCustomValueReader());
		customValueField.setText(defaultCustomValue);
		return customValueField;
	}

	private OnEditorActionListener createDoneListener() {
		return new OnEditorActionListener() {

			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				boolean handled;
				switch (actionId) {
				case EditorInfo.IME_ACTION_DONE:
					XRMApplication.getAppController().hideKeyboard();
					onSelectCustomValue();
					dismiss();
					handled = true;
					break;

				default:
					handled = false;
					break;
				}
				return handled;
			}
		};
	}

	private TextWatcher createCustomValueReader() {
		return new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			@Override
			public void afterTextChanged(Editable s) {
				customValue = s.toString();
			}
		};
	}

	private void insertItemList(View parentView) {
		addToContent(parentView, createItemListView());
	}

	/**
	 * Empty when there is no loader, which makes createItemListView skip the header.
	 */
	private String getListTitle() {
		return contentLoader == null ? "" : contentLoader.getListTitle();
	}

	private View createItemListView() {
		ListView listView = new ListView(context);
		styleListView(listView);
		if (!Utility.isEmpty(getListTitle())) {
			// The header is added as not selectable, so it cannot be clicked, but it still counts
			// in click positions; see onItemClick.
			listView.addHeaderView(buildItemListHeaderView(), null, false);
		}
		listView.setAdapter(createListAdapter());
		listView.setOnItemClickListener(this);
		return listView;
	}

	private View buildItemListHeaderView() {
		TextView headerView = (TextView) LayoutInflater.from(context).inflate(R.layout.list_item_header, null);
		headerView.setText(getListTitle());
		return headerView;
	}

	private void styleListView(ListView listView) {
		// Weight 1.0 lets the list take the space left in a LinearLayout parent. Dividers are
		// removed, and a cache color hint of 0 keeps the scrolling background transparent.
		ViewGroup.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.FILL_PARENT, 1.0f);
		listView.setLayoutParams(params);
		listView.setDivider(null);
		listView.setDividerHeight(0);
		listView.setCacheColorHint(0);
	}

	/**
	 * The adapter is kept in a field for refresh and onItemClick. Its constructor removes nulls
	 * from the content list and sorts it in place.
	 */
	private ListAdapter createListAdapter() {
		listDialogAdapter = new ListDialogAdapter(content, context, getSelectionIndicator());
		return listDialogAdapter;
	}

	private SelectionIndicator getSelectionIndicator() {
		return contentLoader == null ? SelectionIndicator.NO_SELECTION : contentLoader.getSelectionIndicator();
	}

	public void addSearchBar() {
		needIncludeSearchBar = true;
	}

	/**
	 * Does nothing without a loader. Otherwise it drops the content, removes the old content
	 * views, shows a progress bar and restarts loading.
	 */
	public void reLoadContent() {
		if (contentLoader != null) {
			content = null;
			removeContent();
			insertProgressBar(getView());
			loadContent();
		}
	}

	/**
	 * Goes through the adapter's notifyDataSetChanged, which re-sorts the items before redrawing.
	 */
	public void refresh() {
		if (listDialogAdapter != null) {
			listDialogAdapter.notifyDataSetChanged();
		}
	}

	/**
	 * Removes the children strictly between the last fixed view (the search bar if enabled, else
	 * the header divider) and contentAnchor. Example: children [headerDivider, searchBar, field,
	 * list, contentAnchor] give index 1 and anchor index 4, so removeViewsInLayout(2, 2) drops the
	 * field and the list. Both views must share one parent.
	 */
	protected void removeContent() {
		int lastBeforeContentId = needIncludeSearchBar ? R.id.searchBar : R.id.headerDivider;
		View lastBeforeContent = getView().findViewById(lastBeforeContentId);
		ViewGroup parent = (ViewGroup) lastBeforeContent.getParent();
		int indexOfLastBeforeContent = parent.indexOfChild(lastBeforeContent);
		View firstAfterContent = getView().findViewById(R.id.contentAnchor);
		int firstAfterContentIndex = parent.indexOfChild(firstAfterContent);
		parent.removeViewsInLayout(indexOfLastBeforeContent + 1, firstAfterContentIndex - indexOfLastBeforeContent - 1);
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// Positions count header views. With a title header, a tap on the first item arrives as
		// position 1 and maps to adapter index 0.
		int headerCount = ((ListView) view.getParent()).getHeaderViewsCount();
		DialogListItem item = listDialogAdapter.getItem(position - headerCount);
		// Inactive items ignore taps. When dismissOnSelect is set, the dialog closes before the
		// item runs.
		if (item.isActive()) {
			if (dismissOnSelect)
				dismiss();
			item.execute();
		}
	}

	@Override
	protected String getContentFilterString() {
		return filterText;
	}

	/**
	 * Creates the list lazily. The adapter keeps this same list, so items added after the adapter
	 * exists appear after refresh.
	 */
	public void addItem(DialogListItem item) {
		if (content == null) {
			content = new ArrayList<DialogListItem>();
		}
		content.add(item);
	}
}
