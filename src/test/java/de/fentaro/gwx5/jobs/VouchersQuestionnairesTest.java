/*
 * Logs in as the demo user and opens records from the Vouchers, Questionnaires and Opportunities
 * apps, checking what the detail screens show and which intents leave the app. Creating a
 * questionnaire from a template runs as a server call on a background thread and then a UI step on
 * the main thread. For that reason the test polls the server's store and the live thread list
 * before letting the device settle.
 */
package de.fentaro.gwx5.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.AdapterView;

import java.util.List;

import org.junit.Test;

import stub.server.Store;

/** A voucher with its positions, a questionnaire and its online link, a questionnaire from a template. */
public class VouchersQuestionnairesTest extends ScreenJobTestBase {

	@Test
	public void aVoucherShowsItsPositionsReadOnly() {
		loginAsDemo();
		device.click("left_image_button");
		openApp("Vouchers");
		device.click(see("All vouchers"));
		device.click(see("Offer CRM licences"));
		loaded();
		assertTitle("Voucher");
		see("AN-1017");
		seeAtEnd("listDetails", "Voucher positions");
		see("25 licence");
		see("12,250.00 EUR");
		see("Training day");
		see("1,600.00 EUR");
		see("13,850.00 EUR");

		device.click("Training day");
		assertEquals("a position opens nothing", "Voucher", title());
		device.click("right_image_button");
		see("Select template"); // the only action offered: no edit
		device.click("Cancel");
		assertFalse(onScreen("Select template"));
	}

	@Test
	public void aQuestionnaireShowsAndItsOnlineLinkOpensTheBrowser() {
		loginAsDemo();
		device.click("left_image_button");
		openApp("Questionnaires");
		device.click(see("All questionnaires"));
		device.click(see("finished (87)"));
		loaded();
		assertTitle("Questionnaire");
		Uri link = Uri.parse("https://survey.example.com/q/acme");
		// Opening the questionnaire already sends one outward intent with its online link, so the
		// button's intent is the second one recorded.
		assertTrue(device.waitFor(() -> device.outwardIntents().size() == 1, 5000));
		assertEquals(link, device.outwardIntents().get(0).getData());
		device.click("Open questionnaire");
		assertEquals(2, device.outwardIntents().size());
		Intent browser = device.outwardIntents().get(1);
		assertEquals(Intent.ACTION_VIEW, browser.getAction());
		assertEquals(link, browser.getData());
		seeAtEnd("listDetails", "Customer satisfaction");
		see("87");
	}

	@Test
	public void aQuestionnaireIsCreatedFromATemplateForARecord() throws InterruptedException {
		loginAsDemo();
		device.click("left_image_button");
		device.click("Opportunities");
		device.click(see("All opportunities"));
		device.click(see("CRM rollout Acme"));
		loaded();
		device.click("right_image_button");
		device.click("Questionnaire");
		see("Select template");
		assertFalse("only templates for opportunities", onScreen("Customer satisfaction"));
		// the server call (the step's background half) ends before the main thread runs the UI half
		View row = device.find("Project review");
		// Climbs from the text to the list row, the view whose parent is the AdapterView, because
		// performItemClick needs that row and its position.
		while (!(row.getParent() instanceof AdapterView))
			row = (View) row.getParent();
		AdapterView<?> templates = (AdapterView<?>) row.getParent();
		templates.performItemClick(row, templates.getPositionForView(row), 0);
		long end = System.currentTimeMillis() + 10000;
		// Polls for up to 10 s of real time until the created record exists and no background
		// thread of the step remains, and only then settles so the UI half runs.
		while (System.currentTimeMillis() < end && (projectReviews().isEmpty() || backgroundHalfRuns()))
			Thread.sleep(20);
		device.settle();
		assertTitle("Questionnaire");
		loaded();
		seeAtEnd("listDetails", "Project review");

		List<Store.Record> created = projectReviews();
		assertEquals(1, created.size());
		assertTrue(server.store().linked(created.get(0).gguid, Store.seedId("opp-acme")));
		// The expected link is built from the new record's gguid in lower case, so each created
		// questionnaire gets a link of its own.
		Uri link = Uri.parse("https://survey.example.com/q/" + created.get(0).gguid.toLowerCase());
		assertEquals("its own link", link.toString(), created.get(0).get("GWONLINELINK"));
		assertTrue(device.waitFor(() -> !device.outwardIntents().isEmpty(), 5000));
		assertEquals(link, device.outwardIntents().get(device.outwardIntents().size() - 1).getData());
	}

	private static List<Store.Record> projectReviews() {
		List<Store.Record> created = server.store().all("gwquestionaire");
		// Narrows all stored questionnaires to those whose KEYWORDMASTERCOPY is Project review;
		// the test expects exactly one after creation.
		created.removeIf(q -> !"Project review".equals(q.get("KEYWORDMASTERCOPY")));
		return created;
	}

	/** Whether a step's background half (a thread of the process group beside the process) still runs. */
	private static boolean backgroundHalfRuns() {
		// A thread counts only if its group is named multiStepProcessThreadGroup and its own name
		// is not multiStepProcessThread; threads without a group are skipped.
		return Thread.getAllStackTraces().keySet().stream().anyMatch(t -> t.getThreadGroup() != null
				&& t.getThreadGroup().getName().equals("multiStepProcessThreadGroup") && !t.getName().equals("multiStepProcessThread"));
	}
}
