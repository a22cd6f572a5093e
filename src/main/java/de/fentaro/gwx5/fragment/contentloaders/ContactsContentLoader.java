/*
 * Searches contacts on the server and offers them as dialog list items. loadContent sends the
 * filter text to the contact search and turns each JSON entry into a ContactORM. Each ContactORM
 * is wrapped in an item whose command passes that contact to the injected select command and runs
 * it. The weight counter numbers the items in server order. A failed load records whether the
 * server reported a missing connection, and getLoadingFailedMessage reads that flag to pick its
 * text.
 */
package de.fentaro.gwx5.fragment.contentloaders;

import android.os.Binder;

import de.fentaro.gwx5.R;
import de.fentaro.gwx5.command.Command;
import de.fentaro.gwx5.command.ParametrizedCommand;
import de.fentaro.gwx5.core.entity.Gguid;
import de.fentaro.gwx5.fragment.dialog.DialogListItem;
import de.fentaro.gwx5.fragment.dialog.flexible.ContentLoader;
import de.fentaro.gwx5.fragment.dialog.flexible.LoadingFailedException;
import de.fentaro.gwx5.fragment.dialog.flexible.NoContentAvailableException;
import de.fentaro.gwx5.orm.builders.ContactBuilder;
import de.fentaro.gwx5.orm.entities.ContactORM;
import de.fentaro.gwx5.provider.ServerCalls;
import de.fentaro.gwx5.provider.entity.details.Contact;
import de.fentaro.gwx5.provider.exceptions.ServerException;
import de.fentaro.gwx5.util.log.XrmLogger;
import de.fentaro.json.JSONArray;
import de.fentaro.json.JSONException;
import de.fentaro.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

public class ContactsContentLoader extends ContentLoader<List<DialogListItem>> {

	private ServerCalls serverCalls;
	/**
	 * Written only in the catch block of loadContent, on every failure, with true or false. A
	 * successful load leaves the last value in place.
	 */
	private boolean noNetwork;

	private final ParametrizedCommand<ContactORM> contactSelectCommand;
	/**
	 * Running position handed to each built item. The constructor and every loadContent reset it
	 * to 0, so the first parsed item gets 0, the next 1, and so on.
	 */
	public int weight;

	public ContactsContentLoader(ParametrizedCommand<ContactORM> contactSelectCommand) {
		this.contactSelectCommand = contactSelectCommand;

		serverCalls = ServerCalls.getInstance();
		noNetwork = false;
		weight = 0;
	}

	@Override
	public String getNoContentAvailableMessage() {
		return appContext.getString(R.string.no_data_found);
	}

	@Override
	public String getLoadingFailedMessage() {
		// The network message is shown when the last failed load failed with the server error
		// code "no-internet-connection".
		return (noNetwork) ? appContext.getString(R.string.no_network)
				: super.getLoadingFailedMessage();
	}
	@Override
	public List<DialogListItem> loadContent(String filterString) throws LoadingFailedException,
			NoContentAvailableException {
		// Resetting here makes the weights of each new search start again at 0 rather than
		// continuing from the previous one.
		weight = 0;
		List<DialogListItem> result = new ArrayList<DialogListItem>();

		// A null filter returns an empty list without contacting the server and without throwing
		// NoContentAvailableException.
		if (filterString == null) {
			// Without a filter string no search is made and the list stays empty
		} else {
			try {
				// The calling process id from Binder is passed to the search call together with
				// the filter text.
				int pid = Binder.getCallingPid();
				JSONArray json = serverCalls.getSearchContactList(pid, filterString);
				result = jsonArrayToItems(json, result);
			} catch (Exception e) {
				// Any exception from the search or the conversion lands here. The flag becomes
				// true only for a ServerException whose error code equals
				// "no-internet-connection", and false for every other failure. The failure is then
				// logged and rethrown as LoadingFailedException.
				noNetwork = e instanceof ServerException
						&& ((ServerException) e).getErrorCode().equals("no-internet-connection");

				XrmLogger.logger().e(e.getMessage());
				throw new LoadingFailedException();
			}

			// A search that succeeds but yields no usable items is reported as
			// NoContentAvailableException rather than returning an empty list.
			if (result.isEmpty())
				throw new NoContentAvailableException();
		}

		return result;
	}

	/**
	 * Fills the list it is given in place and returns that same list.
	 */
	private List<DialogListItem> jsonArrayToItems(JSONArray contactList,
			List<DialogListItem> dialogListItems) {
		populateItemListFromJSON(contactList, dialogListItems);

		return dialogListItems;
	}


	private void populateItemListFromJSON(JSONArray jsonArray, List<DialogListItem> dialogListItems) {
		for (int index = 0; index < jsonArray.length(); index++) {
			// optJSONObject yields null for entries that are not objects, and populateItemFromJSON
			// skips those.
			populateItemFromJSON(jsonArray.optJSONObject(index), dialogListItems);
		}
	}

	private void populateItemFromJSON(JSONObject json, List<DialogListItem> dialogListItems) {
		if (null != json) {
			// An entry that fails to parse is dropped silently, so the result can be shorter than
			// the server array.
			try {
				dialogListItems.add(parseAndBuildItemFromJSON(json));
			} catch (JSONException ignored) {}
		}
	}

	private DialogListItem parseAndBuildItemFromJSON(JSONObject json) throws JSONException {
		final ContactORM contact = parseContactFromJson(json);
		final DialogListItem item = new DialogListItem(contact.getText());
		// The weight is taken only after parsing has succeeded, so skipped entries leave no gaps.
		// For example, if the server returns three entries and the second has no "fields" object,
		// the two items get weights 0 and 1.
		item.setWeight(weight++);
		item.setCommand(new Command() {
			@Override
			public void execute() {
				// The contact captured for this item is set on the shared select command just
				// before it runs. Whichever item is chosen last supplies the parameter.
				contactSelectCommand.set(contact);
				contactSelectCommand.execute();
			}
		});

		return item;
	}

	private ContactORM parseContactFromJson(JSONObject json) throws JSONException {
		// The "fields" object and the gguid are required: getJSONObject and getString throw
		// JSONException when they are absent, and that entry is dropped. Every other value uses
		// optString with a null default, so a missing name or phone number becomes null.
		JSONObject fields = json.getJSONObject("fields");

		ContactBuilder builder = new ContactBuilder();
		builder.setGguid(new Gguid(fields.getString(Contact.GGUID.name)));
		builder.setChristianName(fields.optString(Contact.CHRISTIANNAME.name, null));
		builder.setCompanyName(fields.optString(Contact.COMPNAME.name, null));
		builder.setName(fields.optString(Contact.NAME.name, null));
		builder.setPhoneNumber1(fields.optString(Contact.PHONEFIELDSTR1.name, null));
		builder.setPhoneNumber2(fields.optString(Contact.PHONEFIELDSTR2.name, null));
		builder.setPhoneNumber3(fields.optString(Contact.PHONEFIELDSTR3.name, null));
		builder.setPhoneNumber4(fields.optString(Contact.PHONEFIELDSTR4.name, null));
		builder.setPhoneNumber5(fields.optString(Contact.PHONEFIELDSTR5.name, null));
		builder.setPhoneNumber6(fields.optString(Contact.PHONEFIELDSTR6.name, null));
		builder.setPhoneNumber7(fields.optString(Contact.PHONEFIELDSTR7.name, null));
		builder.setPhoneNumber8(fields.optString(Contact.PHONEFIELDSTR8.name, null));
		builder.setPhoneNumber9(fields.optString(Contact.PHONEFIELDSTR9.name, null));
		builder.setPhoneNumber10(fields.optString(Contact.PHONEFIELDSTR10.name, null));

		return builder.build();
	}
}
