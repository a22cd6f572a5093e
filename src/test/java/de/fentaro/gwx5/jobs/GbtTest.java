package de.fentaro.gwx5.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.robolectric.annotation.Config;

import de.fentaro.gwx5.R;
import de.fentaro.gwx5.activity.Login;
import stub.server.Store;

/** A .gbt link file opened from outside (a VIEW intent resolved to GbtViewer). */
public class GbtTest extends JobTestBase {
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	/** A link file as the code reads it: [Service] InitString, its TableName entry on a line of its own. */
	private Intent view(String name, String records, String table) throws Exception {
		File file = folder.newFile(name);
		String text = "[Service]\r\nServiceName=GW\r\nInitString=" + records + (table == null ? "" : "\r\n/n|F|=TableName/n" + table) + "\r\n";
		Files.write(file.toPath(), text.getBytes(StandardCharsets.UTF_8));
		return new Intent(Intent.ACTION_VIEW, Uri.fromFile(file));
	}

	private static List<String> texts(View view, List<String> into) {
		if (view.getVisibility() == View.VISIBLE) {
			if (view instanceof TextView)
				into.add(((TextView) view).getText().toString());
			if (view instanceof ViewGroup)
				for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
					texts(((ViewGroup) view).getChildAt(i), into);
		}
		return into;
	}

	private List<String> texts(String frame) {
		return texts(device.find(frame), new ArrayList<>());
	}

	private int listCount(String frame) {
		return ((ListView) device.find(frame).findViewById(R.id.list)).getCount();
	}

	@Test
	@Config(qualifiers = "w1280dp-h800dp-xlarge-land")
	public void oneRecordOpensWithItsListAndDossierBeforeLoginAndWhileRunning() throws Exception {
		device.deliver(view("acme.gbt", "|F|=guid/n0x" + Store.seedId("acme"), "ADDRESS"));
		assertEquals(Login.class, device.current().getClass());
		loginAsDemo();
		assertTrue(device.waitFor(() -> texts("middleFrame").contains("Acme Machines GmbH"), 10000));
		assertEquals(1, listCount("leftFrame"));
		assertTrue(texts("leftFrame").contains("Acme Machines GmbH"));
		assertTrue(device.waitFor(() -> texts("rightFrame").contains("Mustermann, Max"), 10000));

		device.deliver(view("task.gbt", "|F|=guid/n0x" + Store.seedId("todo-offer"), "TODO"));
		device.find("Tasks from link file");
		assertTrue(device.waitFor(() -> texts("rightFrame").contains("CRM rollout Acme"), 10000));
		assertEquals(1, listCount("leftFrame"));
		assertTrue(texts("leftFrame").contains("Prepare offer for Acme"));
		assertTrue(device.waitFor(() -> onScreenAfterScrolling("Licences, consulting and training."), 10000));
	}

	@Test
	public void severalRecordsOpenTheirListAndABadFileShowsTheError() throws Exception {
		loginAsDemo();
		device.deliver(view("list.gbt", "|F|=staticrecords/n0x" + Store.seedId("max") + "/n0x" + Store.seedId("blue"), "ADDRESS"));
		assertEquals("Contacts from link file", ((TextView) device.find("header_title")).getText().toString());
		assertEquals(2, listCount("fragmentContent"));
		device.click("Blue Ocean Shipping Ltd");
		assertTrue(device.waitFor(() -> onScreenAfterScrolling("contact@blueocean.example"), 10000));

		String max = "|F|=guid/n0x" + Store.seedId("max");
		for (Intent bad : new Intent[] { view("no-table.gbt", max, null), view("bad-id.gbt", "|F|=guid/n0x12AB", "ADDRESS"),
				view("no-records.gbt", "|F|=Comment/nnothing", "ADDRESS") }) {
			device.deliver(bad);
			device.find("The link file contains errors.");
			device.click("OK");
		}
	}
}
