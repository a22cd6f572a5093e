/*
 * Turns a given list into single-select dialog items, building fresh items on each load with
 * weights in list order. Tapping an item passes its value to selectCommand. No progress bar is
 * shown.
 */
package de.fentaro.gwx5.fragment.contentloaders;

import de.fentaro.gwx5.adapter.dialog.ListItem;
import de.fentaro.gwx5.command.Command;
import de.fentaro.gwx5.command.ParametrizedCommand;
import de.fentaro.gwx5.fragment.dialog.DialogListItem;
import de.fentaro.gwx5.fragment.dialog.flexible.ContentLoader;
import de.fentaro.gwx5.fragment.dialog.flexible.LoadingFailedException;
import de.fentaro.gwx5.fragment.dialog.flexible.NoContentAvailableException;

import java.util.ArrayList;
import java.util.List;

/**
 * Provides content once for a list, to enable single-selection.
 */
public class SingleSelectListContentLoader extends ContentLoader<List<DialogListItem>> {

    /**
     * Kept as given; each load reads it again.
     */
    private final List<ListItem> list;
    private final ParametrizedCommand<String> selectCommand;

    public SingleSelectListContentLoader(List<ListItem> list, ParametrizedCommand<String> selectCommand) {
        this.list = list;
        this.selectCommand = selectCommand;
    }

    @Override
    public List<DialogListItem> loadContent(String filterString) throws LoadingFailedException, NoContentAvailableException {
        // A new item list is built on every call, and the filter is ignored.
        List<DialogListItem> result = new ArrayList<DialogListItem>();
        int weight = 0;
        for (final ListItem listItem : list) {
            DialogListItem newItem = new DialogListItem(listItem);
            newItem.setWeight(weight++);
            newItem.setCommand(new Command() {
                @Override
                public void execute() {
                    // The value is set before execute so the command sees the tapped item's value.
                    selectCommand.set(listItem.getValue());
                    selectCommand.execute();
                }
            });
            result.add(newItem);
        }
        return result;
    }

    @Override
    public boolean needsProgressbar() {
        // The items come from memory with no I/O, so no progress bar is needed.
        return false;
    }
}
