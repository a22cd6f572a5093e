/*
 * Models one entry in a dialog list: a title and a value, an optional subtitle and icon, a Command
 * run by execute, a level, a sort weight, and flags for active, selected and download state. Items
 * sort by weight, then by title. Icon, command and level can be set only once: each setter throws
 * IllegalStateException unless the field still holds its default of null, Command.nullCommand or
 * INVALID_LEVEL.
 */
package de.fentaro.gwx5.fragment.dialog;

import android.content.Context;
import android.graphics.drawable.Drawable;

import de.fentaro.gwx5.XRMApplication;
import de.fentaro.gwx5.adapter.dialog.ListItem;
import de.fentaro.gwx5.command.Command;

public class DialogListItem implements Comparable<DialogListItem> {

	/**
	 * Marks a level that has not been set yet, which setLevel requires before it will accept a
	 * value.
	 */
	private static final int INVALID_LEVEL = -1;

	private Drawable icon;
	private final String title;
	private String subTitle;
	private final String value;
	private Command command;
	private int level;
	private int weight;
	private boolean active, selected, download;
	private int selectionColor;

	/**
	 * Resolves the title string and icon drawable from resources through the application context,
	 * and uses the title as the value. With the icon already set, a later setIcon throws, and so
	 * does setCommand unless nullCommand was passed.
	 */
	public DialogListItem(int titleString, int icon, Command command, int weight) {
		this.icon = null;
		this.command = Command.nullCommand;
		this.level = INVALID_LEVEL;
		this.weight = 0;
		this.active = true;
		this.selected = false;
		this.download = false;

		Context appContext = XRMApplication.getAppContext();
		this.title = appContext.getString(titleString);
		this.icon = appContext.getResources().getDrawable(icon);
		this.command = command;
		this.weight = weight;
		this.value = title;
	}

	/**
	 * Defaults: no icon, nullCommand, INVALID_LEVEL, weight zero, active and not selected.
	 */
	public DialogListItem(String title, String value) {
		this.icon = null;
		this.command = Command.nullCommand;
		this.level = INVALID_LEVEL;
		this.weight = 0;
		this.active = true;
		this.selected = false;
		this.download = false;

		this.title = title;
		this.value = value;
	}

	public DialogListItem(String title) {
		this(title, title);
	}

	/**
	 * Copies label, value, level and active flag from an adapter ListItem; any copied level other
	 * than INVALID_LEVEL makes a later setLevel throw.
	 */
	public DialogListItem(ListItem listItem) {
		this(listItem.label, listItem.value);
		this.level = listItem.level;
		this.active = listItem.active;
	}

	public String getTitle() {
		return this.title;
	}

	public String getSubTitle() {
		return subTitle;
	}

	public void setSubTitle(String subTitle) {
		this.subTitle = subTitle;
	}

	public String getValue() {
		return this.value;
	}

	public Drawable getIcon() {
		return icon;
	}

	public void setIcon(Drawable icon) {
		if (this.icon != null) {
			throw new IllegalStateException(
					"Can not change dialog list item's icon, after initialized it!");
		}
		this.icon = icon;
	}

	public void setCommand(Command command) {
		if (this.command != Command.nullCommand) {
			throw new IllegalStateException(
					"Can not change dialog list item's command, after initialized it!");
		}
		this.command = command;
	}

	public int getWeight() {
		return weight;
	}

	public void setWeight(int weight) {
		this.weight = weight;
	}

	public boolean isActive() {
		return active;
	}

	public void activate() {
		this.active = true;
	}

	public void deActivate() {
		this.active = false;
	}

	public int getLevel() {
		return level;
	}

	public void setLevel(int level) {
		if (this.level != INVALID_LEVEL) {
			throw new IllegalStateException(
					"Can not change dialog list item's level, after initialized it!");
		}
		this.level = level;
	}

	public boolean isSelected() {
		return selected;
	}

	public void select() {
		this.selected = true;
	}

	public void deSelect() {
		this.selected = false;
	}

	public void toggleSelect() {
		this.selected = !this.selected;
	}

	public int getSelectionColor() {
		return selectionColor;
	}

	public void setSelectionColor(int selectionColor) {
		this.selectionColor = selectionColor;
	}

	public boolean isDownload() {
		return download;
	}

	public void showDownload() {
		download = true;
	}

	public void hideDownload() {
		download = false;
	}

	/**
	 * Lower weight sorts first, and equal weights fall back to String order of the titles; any
	 * item sorts after null. Example: weights 3 and 10 give 3 - 10 = -7, so the weight-3 item
	 * comes first.
	 */
	@Override
	public int compareTo(DialogListItem another) {
		if (another == null)
			return 1;
		else if (weight != another.weight) {
			return weight - another.weight;
		} else {
			return title.compareTo(another.title);
		}
	}

	/**
	 * Delegates to the command given at construction or through setCommand.
	 */
	public void execute() {
		command.execute();
	}
}
