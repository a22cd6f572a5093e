/*
 * Offers a fixed list of checkbox items that the user can toggle on and off, and turns the final
 * choice into one string. The constructor builds one item per possible item and preselects those
 * whose value is in selectedValues. Tapping an item toggles its selection and refreshes the
 * dialog. loadContent hands back that same list every time. buildSelectedValue reads the
 * selections from the same list once the user is done.
 */
package de.fentaro.gwx5.fragment.contentloaders;

import de.fentaro.gwx5.adapter.dialog.ListItem;
import de.fentaro.gwx5.command.Command;
import de.fentaro.gwx5.fragment.dialog.DialogListItem;
import de.fentaro.gwx5.fragment.dialog.flexible.ContentLoader;
import de.fentaro.gwx5.fragment.dialog.flexible.ListDialog;
import de.fentaro.gwx5.fragment.dialog.flexible.ListDialogAdapter;
import de.fentaro.gwx5.fragment.dialog.flexible.LoadingFailedException;
import de.fentaro.gwx5.fragment.dialog.flexible.NoContentAvailableException;

import java.util.ArrayList;
import java.util.List;

public class MultiSelectListContentLoader extends ContentLoader<List<DialogListItem>> {

    /**
     * Built once in the constructor and never replaced, so selection changes made in the dialog
     * are exactly what buildSelectedValue later reads.
     */
    private final List<DialogListItem> values = new ArrayList<DialogListItem>();

    public MultiSelectListContentLoader(List<ListItem> possibleItems, List<String> selectedValues) {
        int weight = 0;
        for (ListItem listItem : possibleItems) {
            final DialogListItem newItem = new DialogListItem(listItem.getLabel(), listItem.getValue());
            newItem.setLevel(listItem.getLevel());
            // Weights follow the input order: the first possible item gets 0, the second 1, and so
            // on.
            newItem.setWeight(weight++);
            // The inherited dialog field is cast to ListDialog, so this loader must be shown by a
            // ListDialog when an item is tapped.
            newItem.setCommand(new Command() {
                @Override
                public void execute() {
                    newItem.toggleSelect();
                    ((ListDialog) dialog).refresh();
                }
            });
            // Preselection compares values with List.contains, that is by equals. Selected values
            // that match no possible item are ignored.
            if (selectedValues.contains(listItem.getValue())) {
                newItem.select();
            }
            values.add(newItem);
        }
    }

    @Override
    public List<DialogListItem> loadContent(String filterString) throws LoadingFailedException, NoContentAvailableException {
        // The filter is ignored and the same list instance is returned, so toggled selections
        // survive reloads.
        return values;
    }

    @Override
    public boolean needsProgressbar() {
        return false;
    }

    @Override
    public ListDialogAdapter.SelectionIndicator getSelectionIndicator() {
        return ListDialogAdapter.SelectionIndicator.CHECKBOXES;
    }

    /**
     * Joins the values of selected items in list order. Example: with "a" and "c" selected out of
     * "a", "b", "c" the result is "a, c"; with nothing selected it is "".
     */
    public String buildSelectedValue() {
        StringBuilder newValueBuilder = new StringBuilder();
        for (DialogListItem contentItem : values) {
            if (contentItem.isSelected()) {
                if (newValueBuilder.length() != 0) {
                    newValueBuilder.append(", ");
                }
                newValueBuilder.append(contentItem.getValue());
            }
        }
        return newValueBuilder.toString();
    }
}
