package de.fentaro.gwx5.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

import de.fentaro.gwx5.R;
import stub.server.Store;

/**
 * The stand-in refuses every licence (reports, premium primary linking,
 * Exchange connect), and the app goes on as its code does then.
 */
public class LicenceTest extends JobTestBase {
	private static List<String> texts(View view, List<String> into) {
		if (view instanceof TextView)
			into.add(((TextView) view).getText().toString());
		if (view instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
				texts(((ViewGroup) view).getChildAt(i), into);
		return into;
	}

	/** Opens the record's overflow and gives the texts of its items. */
	private List<String> overflow() {
		device.click("right_image_button");
		return texts(device.windows().get(0), new ArrayList<>());
	}

	/** Waits until a view with this id name or text is on screen. */
	private void shown(String target) {
		assertTrue(target, device.waitFor(() -> onScreenAfterScrolling(target), 10000));
	}

	/** Waits until the saved record is shown, loaded. */
	private void viewed() {
		assertTrue(device.waitFor(() -> onScreenAfterScrolling("dossierOpen") && !onScreenAfterScrolling("include_loader"), 10000));
	}

	/** Waits for the form and types into its first field. */
	private void fillIn(String text) {
		assertTrue(device.waitFor(() -> {
			try {
				return device.find("value") instanceof EditText;
			} catch (IllegalArgumentException e) {
				return false;
			}
		}, 10000));
		device.type("value", text);
	}

	private Store.Record record(String type, String field, String value) {
		return server.store().find(type, field, value);
	}

	@Test
	public void noReportsGeneralLinksOnlyAndTasksAndAppointmentsStayCreatableAndEditable() {
		loginAsDemo();
		device.click("left_image_button");
		GridView dashboard = (GridView) device.find("dashboard_gridview");
		List<String> apps = new ArrayList<>();
		for (int i = 0; i < dashboard.getCount(); i++)
			apps.add(((TextView) dashboard.getAdapter().getView(i, null, dashboard).findViewById(R.id.grid_element_label)).getText().toString());
		assertTrue(apps.toString(), apps.contains("Questionnaires") && apps.contains("Settings"));
		assertFalse(apps.toString(), apps.contains("Reports"));

		device.click("Contacts");
		shown("Companies");
		device.click("Companies");
		shown("Acme Machines GmbH");
		device.click("Acme Machines GmbH");
		shown("Key account since two years.");
		List<String> items = overflow();
		assertTrue(items.toString(), items.contains("Follow-up task") && items.contains("Appointment"));
		assertFalse(items.toString(), items.contains("Report"));

		// a task made from the company: general link only, and it stays editable
		device.click("Follow-up task");
		fillIn("Follow up Acme");
		device.click("right_image_button");
		String acme = Store.seedId("acme");
		viewed();
		Store.Record task = null; // the text went into the form's first field
		for (Store.Record todo : server.store().all("todo"))
			if (todo.fields.toString().contains("\"Follow up Acme\""))
				task = todo;
		List<String> links = new ArrayList<>();
		for (Store.Link link : server.store().links())
			if (link.gguid1.equals(task.gguid) || link.gguid2.equals(task.gguid))
				links.add((link.gguid1.equals(task.gguid) ? link.gguid2 : link.gguid1) + " [" + link.attribute + "]");
		assertEquals("[" + acme + " []]", links.toString());
		items = overflow();
		assertFalse(items.toString(), items.contains("Report"));
		device.click("Edit");
		fillIn("Follow up Acme today");
		device.click("right_image_button");
		viewed();
		assertTrue(task.fields.toString(), task.fields.toString().contains("\"Follow up Acme today\""));

		// an appointment made from the company, editable
		device.click("left_button");
		shown("Key account since two years.");
		device.click("right_image_button");
		device.click("Appointment");
		fillIn("Visit Acme");
		device.click("right_image_button");
		viewed();
		assertTrue(server.store().linked(record("appointment", "KEYWORD", "Visit Acme").gguid, acme));
		assertTrue(overflow().contains("Edit"));
	}
}
