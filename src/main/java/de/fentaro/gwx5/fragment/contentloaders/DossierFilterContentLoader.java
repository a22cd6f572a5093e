/*
 * Builds the checkbox list for a dossier object-type filter and turns the user's ticks back into a
 * list of values. The constructor creates the items once: the show-all item always, and each
 * object type only when its entity reports permission. Items whose type string is in the given
 * selection start ticked. Each item's command keeps show-all exclusive and then refreshes the
 * dialog. getFilter reads the same items back, returning an empty list when show-all is ticked.
 */
package de.fentaro.gwx5.fragment.contentloaders;

import de.fentaro.gwx5.R;
import de.fentaro.gwx5.command.Command;
import de.fentaro.gwx5.fragment.dialog.DialogListItem;
import de.fentaro.gwx5.fragment.dialog.flexible.ContentLoader;
import de.fentaro.gwx5.fragment.dialog.flexible.ListDialog;
import de.fentaro.gwx5.fragment.dialog.flexible.ListDialogAdapter;
import de.fentaro.gwx5.fragment.dialog.flexible.LoadingFailedException;
import de.fentaro.gwx5.fragment.dialog.flexible.NoContentAvailableException;
import de.fentaro.gwx5.provider.Entities;

import java.util.ArrayList;
import java.util.List;

public class DossierFilterContentLoader extends ContentLoader<List<DialogListItem>> {

	/**
	 * Assigned inside createFilterList, so it is null until the constructor's call to that method
	 * returns.
	 */
	private DialogListItem all;
	private ArrayList<DialogListItem> filters;
	/**
	 * Must be assigned before createFilterList runs, because createItem reads it to pre-tick
	 * items.
	 */
	private final List<String> selectedObjectTypes;

	public DossierFilterContentLoader(List<String> selectedObjectTypes) {
		this.selectedObjectTypes = selectedObjectTypes;
		filters = createFilterList();

		// This runs after createFilterList because all is only set there. With an empty selection,
		// show-all starts ticked.
		if (selectedObjectTypes.isEmpty())
			all.select();
	}

	@Override
	public List<DialogListItem> loadContent(String filterString) throws LoadingFailedException, NoContentAvailableException {
		// Returns the same list built in the constructor on every call and ignores the filter
		// string, so ticks persist between loads.
		return filters;
	}

	@Override
	public ListDialogAdapter.SelectionIndicator getSelectionIndicator() {
		return ListDialogAdapter.SelectionIndicator.CHECKBOXES;
	}

	private ArrayList<DialogListItem> createFilterList() {
		ArrayList<DialogListItem> filters = new ArrayList<DialogListItem>();
		addCommonItemsToList(filters);
		addGWSpecificItemsToList(filters);

		return filters;
	}

	private void addCommonItemsToList(ArrayList<DialogListItem> filters) {
		all = createItem(R.string.show_all, "SHOW_ALL", R.drawable.toolbar_filter_off);
		DialogListItem appointment = createItem(R.string.appointments, "APPOINTMENT", R.drawable.objtype_appointment);
		DialogListItem contact = createItem(R.string.contacts, "ADDRESS", R.drawable.objtype_address);
		DialogListItem document = createItem(R.string.documents, "DOCUMENT", R.drawable.objtype_document);
		DialogListItem opportunity = createItem(R.string.opportunities, "GWOPPORTUNITY", R.drawable.objtype_opportunity);
		DialogListItem task = createItem(R.string.tasks, "TODO", R.drawable.objtype_task);
		DialogListItem phoneCall = createItem(R.string.phonecalls, "GWPHONECALL", R.drawable.objtype_phonecall);
		DialogListItem project = createItem(R.string.projects, "PROJECT", R.drawable.objtype_project);
		DialogListItem email = createItem(R.string.emails, "EMAILSTORE", R.drawable.objtype_email);
		DialogListItem report = createItem(R.string.berichte, "GWREPORT", R.drawable.objtype_report);

		// Show-all is always first. The other items follow in the order of the checks below, so
		// reports come before projects and emails even though they are created later.
		filters.add(all);

		if (Entities.getInstance().appointment.hasPermission())
			filters.add(appointment);

		if (Entities.getInstance().contact.hasPermission())
			filters.add(contact);

		if (Entities.getInstance().document.hasPermission())
			filters.add(document);

		if (Entities.getInstance().opportunity.hasPermission())
			filters.add(opportunity);

		if (Entities.getInstance().task.hasPermission())
			filters.add(task);

		if (Entities.getInstance().phonecall.hasPermission())
			filters.add(phoneCall);

		if (Entities.getInstance().report.hasPermission())
			filters.add(report);

		if (Entities.getInstance().project.hasPermission())
			filters.add(project);

		if (Entities.getInstance().email.hasPermission())
			filters.add(email);
	}

	private void addGWSpecificItemsToList(ArrayList<DialogListItem> filters) {
		DialogListItem job = createItem(R.string.jobs, "TASK", R.drawable.objtype_job);
		DialogListItem receipt = createItem(R.string.vouchers, "BSVOUCHER", R.drawable.objtype_voucher);
		DialogListItem questionnaire = createItem(R.string.questionnaires, "GWQUESTIONAIRE", R.drawable.objtype_questionnaire);

		if (Entities.getInstance().job.hasPermission()) {
			filters.add(job);
		}

		if (Entities.getInstance().voucher.hasPermission()) {
			filters.add(receipt);
		}
		if (Entities.getInstance().questionaire.hasPermission()) {
			filters.add(questionnaire);
		}
	}

	@SuppressWarnings("unused")
	private void addPIASpecificItemsToList(ArrayList<DialogListItem> filters) {
		DialogListItem campaign = createItem(R.string.campaigns, "GWCMCAMPAIGN",
				R.drawable.objtype_campaign);

		filters.add(campaign);
	}

	@SuppressWarnings("unused")
	private void addHVSpecificItemsToList(ArrayList<DialogListItem> filters) {
		DialogListItem transactionVolume = createItem(R.string.transaction_volumes, "TRANSACTION_VOLUME",
				R.drawable.objtype_hv_transaction_volume);
		DialogListItem shortHandText = createItem(R.string.shorthand_text, "SHORTHANDTEXT", R.drawable.objtype_hv_shorthandtext);
		DialogListItem reportText = createItem(R.string.report_text, "REPORTTEXT",
				R.drawable.objtype_hv_report_text);
		DialogListItem receipt = createItem(R.string.receipts, "RECEIPT", R.drawable.objtype_hv_receipt);
		DialogListItem receiptPosition = createItem(R.string.receipt_positions, "RECEIPTPOSITION",
				R.drawable.objtype_document);
		DialogListItem product = createItem(R.string.products, "PRODUCT", R.drawable.objtype_hv_product);

		filters.add(transactionVolume);
		filters.add(shortHandText);
		filters.add(reportText);

		if (Entities.getInstance().voucher.hasPermission())
			filters.add(receipt);

		filters.add(receiptPosition);
		filters.add(product);
	}

	/**
	 * Creates an item with a translated title, its object-type string and an icon. Its selection
	 * command reads the all and filters fields, which are set by the time any item can be chosen.
	 */
	private DialogListItem createItem(int titleId, String objectType, int iconId) {
		final DialogListItem item = new DialogListItem(appContext.getString(titleId), objectType);
		item.setIcon(appContext.getResources().getDrawable(iconId));
		item.setCommand(new Command() {
			@Override
			public void execute() {
				// The tapped item is toggled first. For show-all this toggle is then overridden by
				// the clear-and-select below, so tapping show-all always leaves it ticked and
				// every other item unticked. Tapping any other item flips it and unticks show-all.
				item.toggleSelect();
				if (item == all) {
					clearSelections();
					all.select();
				} else
					all.deSelect();

				((ListDialog) dialog).refresh();
			}

			private void clearSelections() {
				// Only the items that made it into the list are cleared, which includes show-all
				// itself before it is ticked again.
				for (DialogListItem item : filters) {
					item.deSelect();
				}
			}
		});

		// Pre-ticks the item when its type string is in the caller's selection.
		if (selectedObjectTypes.contains(objectType))
			item.select();

		return item;
	}

	public ArrayList<String> getFilter() {
		final ArrayList<String> newFilter;

		// Both branches return a new list. With show-all ticked it stays empty. Otherwise it holds
		// the value of each ticked item in list order, for example the contacts and tasks values
		// when only those two are ticked. If the user unticks everything, the result is also
		// empty.
		if (all.isSelected()) {
			newFilter = new ArrayList<String>();
		} else {
			newFilter = new ArrayList<String>();
			for (DialogListItem dialogItem : filters) {
				if (dialogItem.isSelected())
					newFilter.add(dialogItem.getValue());
			}
		}
		return newFilter;
	}
}
