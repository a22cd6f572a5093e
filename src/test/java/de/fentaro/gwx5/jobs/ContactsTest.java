/*
 * Drives the contacts app end to end against the server's store: it opens and reads records,
 * follows their phone, mail, web and map links, creates, edits and pictures records, and creates
 * linked records. Outward links are checked through the intents the device recorded. Stored
 * results are checked by polling the store, because the app saves on its own threads. Several
 * tests change seed records or stop the server, and restore or restart them in finally blocks.
 */
package de.fentaro.gwx5.jobs;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.location.Address;
import android.location.Geocoder;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import de.fentaro.gwx5.R;
import stub.server.CrmServer;
import stub.server.Settings;
import stub.server.Store;
import stub.server.Store.Record;

/** A contact's details, its links outward, creating, editing, its picture and linked records. */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ContactsTest extends JobTestBase {

	/** Waits for the text: screens fill from loaders that settle() does not wait for. */
	private void see(String text) {
		// On failure the message lists every view text the device reports, to show what was on
		// screen instead.
		if (!device.waitFor(() -> onScreen(text), 10000))
			throw new AssertionError(text + " is not on screen:\n" + String.join("\n", device.views()));
	}

	/** Scrolls through the list until the text is on screen. */
	private void scrollTo(String list, String text) {
		see(list);
		// The lambda both scrolls and checks. While the list is still loading, waitFor runs it
		// again, so each round scans from position 0 and stops as soon as the text shows.
		if (!device.waitFor(() -> {
			ListView view = (ListView) device.find(list);
			for (int i = 0; i < view.getCount() && !onScreen(text); i++) {
				view.setSelection(i);
				device.settle();
			}
			return onScreen(text);
		}, 10000))
			throw new AssertionError(text + " is not in " + list);
	}

	/** Types into the edit field of the row titled title, once the form has loaded. */
	private void edit(String list, String title, String text) {
		// Form rows exist only once the loader is gone. The edit field is the view with id value
		// in the row that holds the title view.
		assertTrue(device.waitFor(() -> !onScreen("include_loader"), 10000));
		scrollTo(list, title);
		View row = (View) device.find(title).getParent();
		TextView value = (TextView) row.findViewById(R.id.value);
		value.requestFocus();
		value.setText(text);
		device.settle();
	}

	private void openContacts() {
		loginAsDemo();
		device.click("left_image_button");
		device.click("Contacts");
		see("All addresses");
	}

	private void open(String search, String row, String header) {
		openContacts();
		device.type("header_search", search);
		device.click("header_search_btn");
		see(row);
		device.click(row);
		see(header);
	}

	private Intent lastIntent() {
		// The device records the intents in the order they were sent, so the last one is the
		// newest. With none recorded, get throws.
		List<Intent> sent = device.outwardIntents();
		return sent.get(sent.size() - 1);
	}

	private static Bitmap bitmapOf(Drawable drawable) {
		// Non-bitmap drawables give null, so they never count as showing the picture.
		return drawable instanceof BitmapDrawable ? ((BitmapDrawable) drawable).getBitmap() : null;
	}

	/** Whether the view shows the bitmap in an ImageView. */
	private static boolean showsPicture(View view, Bitmap picture) {
		// Searches the views depth first. An ImageView that holds a bitmap is decided by sameAs,
		// which compares pixels.
		if (view instanceof ImageView && bitmapOf(((ImageView) view).getDrawable()) != null)
			return bitmapOf(((ImageView) view).getDrawable()).sameAs(picture);
		if (view instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
				if (showsPicture(((ViewGroup) view).getChildAt(i), picture))
					return true;
		return false;
	}

	private Bitmap serverPicture(String seedName) {
		// Null when the record has no picture. The bytes are decoded so that they can be compared
		// with what the screen shows.
		byte[] stored = server.store().get("address", Store.seedId(seedName)).image;
		return stored == null ? null : BitmapFactory.decodeByteArray(stored, 0, stored.length);
	}

	private boolean showsServerPicture(String seedName) {
		Bitmap stored = serverPicture(seedName);
		return stored != null && showsPicture(device.find("imgContactImage"), stored);
	}

	@Test
	public void companyAndPersonShowFieldsContactPersonsAndPicture() {
		open("acme", "Acme Machines GmbH", "Friedrichstrasse 10");
		device.find("Company address");
		scrollTo("listContact", "www.acme.example");
		assertTrue("the picture from the server", device.waitFor(() -> showsServerPicture("acme"), 10000));

		device.click("imgContactImage");
		// A second window opens for the full-size picture, and the check reads windows().get(0) as
		// that window.
		assertTrue("full size", device.waitFor(() -> device.windows().size() > 1 && showsPicture(device.windows().get(0), serverPicture("acme")), 10000));
		// Counting ImageViews among the direct children of the content anchor's parent shows that
		// the viewer holds only the picture.
		ViewGroup content = (ViewGroup) device.windows().get(0).findViewById(R.id.contentAnchor).getParent();
		int images = 0;
		for (int i = 0; i < content.getChildCount(); i++)
			images += content.getChildAt(i) instanceof ImageView ? 1 : 0;
		assertEquals("the picture alone", 1, images);
		device.back();

		scrollTo("listContact", "Contact persons");
		scrollTo("listContact", "Erika Musterfrau");
		scrollTo("listContact", "Max Mustermann");
		device.click("Max Mustermann");
		see("Mr Max Mustermann");
		device.find("Acme Machines GmbH");
		scrollTo("listContact", "Sales profile");
		scrollTo("listContact", "Packaging lines, robotics");
	}

	/** The device's geocoder, noting whether the app asked it on the UI thread (a network lookup there blocks the screen). */
	@Implements(Geocoder.class)
	public static class UiThreadNotingGeocoder {
		/**
		 * Stays null until the app asks the geocoder. It is volatile because the lookup can run on
		 * a thread other than the test's.
		 */
		static volatile Boolean askedOnUiThread;

		@Implementation
		protected List<Address> getFromLocationName(String locationName, int maxResults) {
			// Notes whether the calling thread is the main thread. The empty result means no place
			// was found.
			askedOnUiThread = Looper.myLooper() == Looper.getMainLooper();
			return new ArrayList<>();
		}
	}

	@Test
	@Config(shadows = UiThreadNotingGeocoder.class)
	public void phoneMailWebAndAddressLeaveTheApp() {
		open("muster", "Mustermann, Max", "Mr Max Mustermann");
		scrollTo("listContact", "+49 30 1234561");
		device.click("+49 30 1234561");
		// A phone number opens the dialer, not a direct call.
		assertEquals(Intent.ACTION_DIAL, lastIntent().getAction());
		assertEquals("tel:+49 30 1234561", lastIntent().getDataString());
		device.click("max.mustermann@acme.example");
		assertEquals(Intent.ACTION_SEND, lastIntent().getAction());
		assertArrayEquals(new String[] { "max.mustermann@acme.example" }, lastIntent().getStringArrayExtra(Intent.EXTRA_EMAIL));

		scrollTo("listContact", "Map");
		device.click("Map");
		WebView map = (WebView) findWebView(device.windows().get(0));
		assertEquals("file:///android_asset/gmaps.html", map.getUrl());
		assertFalse("geocoded off the UI thread", UiThreadNotingGeocoder.askedOnUiThread);
		// The first top button hands the address to an outside maps app as a geo URI in the form
		// street, postcode town, country.
		device.click(((ViewGroup) device.find("topButtonContainer")).getChildAt(0));
		assertEquals(Intent.ACTION_VIEW, lastIntent().getAction());
		assertEquals("geo:0,0?q=Friedrichstrasse 10, 10117 Berlin, GERMANY", lastIntent().getData().toString());

		scrollTo("listContact", "Company");
		device.click("Company");
		see("Acme Machines GmbH");
		scrollTo("listContact", "+49 30 1234560"); // the company's main phone
		device.click("+49 30 1234560");
		assertEquals("tel:+49 30 1234560", lastIntent().getDataString());
		scrollTo("listContact", "www.acme.example");
		device.click("www.acme.example");
		assertEquals(Intent.ACTION_VIEW, lastIntent().getAction());
		assertEquals("http://www.acme.example", lastIntent().getDataString());
	}

	@Test
	public void aWebAddressWithItsSchemeOpensAsStored() {
		// The seed record is changed in place, so finally puts the old web address back.
		Record blue = server.store().get("address", Store.seedId("blue"));
		String web = blue.get("WWWFIELDSTR1");
		blue.fields.addProperty("WWWFIELDSTR1", "https://www.blueocean.example/Contact");
		try {
			open("blue", "Blue Ocean Shipping Ltd", "Am Hafen 5");
			scrollTo("listContact", "https://www.blueocean.example/Contact");
			device.click("https://www.blueocean.example/Contact");
			assertEquals(Intent.ACTION_VIEW, lastIntent().getAction());
			assertEquals("https://www.blueocean.example/Contact", lastIntent().getDataString());
		} finally {
			blue.fields.addProperty("WWWFIELDSTR1", web);
		}
	}

	private static View findWebView(View view) {
		if (view instanceof WebView)
			return view;
		if (view instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				View found = findWebView(((ViewGroup) view).getChildAt(i));
				if (found != null)
					return found;
			}
		return null;
	}

	private Record stored(String field, String value) {
		// Polls until the save reaches the server, then looks the record up once more to return
		// it.
		assertTrue(value + " is stored", device.waitFor(() -> server.store().find("address", field, value) != null, 10000));
		return server.store().find("address", field, value);
	}

	@Test
	public void newCompanyAndPersonAreStoredAndListed() throws Exception {
		openContacts();
		device.click("right_image_button");
		device.click("New company");
		see("Company name");
		edit("listContact", "Company name", "Nordwind Logistik GmbH");
		edit("listContact", "Town", "Bremen");
		device.click("right_image_button");
		Record company = stored("COMPNAME", "Nordwind Logistik GmbH");
		see("Map");
		// The store keeps the company flag as the string "true".
		assertEquals("true", company.get("ISORGANISATION"));
		assertEquals("Bremen", company.get("TOWN1"));

		device.back();
		device.click("right_image_button");
		device.click("New contact person");
		see("First name");
		edit("listContact", "First name", "Sara");
		edit("listContact", "Last name", "Lindqvist");
		edit("listContact", "Company name", "Nordwind Logistik GmbH");
		device.click("right_image_button");
		Record person = stored("NAME", "Lindqvist");
		see("Sara Lindqvist");
		assertEquals("Nordwind Logistik GmbH", person.get("COMPNAME"));

		device.back();
		device.click("right_image_button");
		device.click("New contact person");
		see("First name");
		edit("listContact", "Town", "Hannover");
		device.click("right_image_button");
		// A contact person saved without a name has no NAME field, and the list shows it as
		// Unnamed contact.
		assertNull(stored("TOWN1", "Hannover").get("NAME"));
		see("Map");
		device.back();
		see("Unnamed contact");

		device.click("Companies");
		see("Nordwind Logistik GmbH");
		device.back();
		device.type("header_search", "nordwind");
		device.click("header_search_btn");
		// "nordwind" matches the company by its name and Sara by her company name, giving two
		// rows; the absence of Last opened shows that the list switched to results.
		assertTrue("the company and its person are found", device.waitFor(() -> !onScreen("Last opened") && onScreen("Lindqvist, Sara")
				&& ((ListView) device.find("list")).getCount() == 2, 10000));

		// With the server stopped, the save fails. The finally block starts a new server on a free
		// port (0) for the tests that follow.
		server.stop();
		try {
			device.click("right_image_button");
			device.click("New contact person");
			see("First name");
			edit("listContact", "Last name", "Offline");
			device.click("right_image_button");
			// the code's insert error: "no connection" for a refused connection, else "not created"
			// (a kept-alive connection the stopped server dropped)
			assertTrue(device.waitFor(() -> onScreen("The record could not be created.")
					|| onScreen("The record cannot be saved without a connection to the server."), 10000));
			// After the error the form stays open under its creation title.
			assertEquals("New contact person", ((TextView) device.windows().get(0).findViewById(R.id.title)).getText().toString());
		} finally {
			server = CrmServer.start(new Settings().port(0));
		}
	}

	@Test
	public void anEditIsStoredAndAParallelEditIsRefused() {
		open("musterfrau", "Musterfrau, Erika", "Ms Dr Erika Musterfrau");
		device.click("right_image_button");
		device.click("Edit");
		edit("listContact", "E-mail", "e.musterfrau@acme.example");
		device.click("right_image_button");
		Record erika = server.store().get("address", Store.seedId("erika"));
		assertTrue(device.waitFor(() -> "e.musterfrau@acme.example".equals(erika.get("MAILFIELDSTR1")), 10000));
		see("Map");
		scrollTo("listContact", "e.musterfrau@acme.example");

		// someone else saves Erika meanwhile
		erika.fields.addProperty("PHONEFIELDSTR1", "+49 30 7654321");
		// Raising the etag marks a save by someone else. The app's save still carries the old
		// etag, so the server refuses it and the first edit stays stored.
		erika.etag++;
		device.click("right_image_button");
		device.click("Edit");
		edit("listContact", "E-mail", "erika@acme.example");
		device.click("right_image_button");
		see("The record has been changed by someone else in the meantime.");
		assertEquals("e.musterfrau@acme.example", erika.get("MAILFIELDSTR1"));
	}

	@Test
	public void aNewPictureFromTheCameraIsStoredAndShown() {
		open("smith", "Smith, John", "Mr John Smith");
		assertNull(server.store().get("address", Store.seedId("john")).image);
		device.click("right_image_button");
		device.click("Edit");

		device.click("imgContactImage");
		device.click("Gallery");
		assertEquals(Intent.ACTION_PICK, lastIntent().getAction());
		// Answering the gallery with no result cancels the pick, and the picture stays as it was.
		device.answer(null);

		device.click("imgContactImage");
		device.click("Camera");
		assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, lastIntent().getAction());
		// The camera is answered with an image file, which the save uploads as the contact's
		// picture.
		device.answer(new File("stubs/data/files/acme-logo.png"));
		device.click("right_image_button");
		assertTrue(device.waitFor(() -> server.store().get("address", Store.seedId("john")).image != null, 10000));
		assertTrue("the contact shows the new picture", device.waitFor(() -> showsServerPicture("john"), 10000));
	}

	@Test
	public void linkedRecordsAreCreatedFromTheOverflow() {
		open("weber", "Weber, Laura", "Ms Laura Weber");
		String laura = Store.seedId("laura");
		// Each pair gives the overflow menu label and the store type that a saved record of that
		// kind lands in.
		String[][] kinds = { { "Opportunity", "gwopportunity" }, { "Appointment", "appointment" }, { "Phone call", "gwphonecall" },
				{ "Follow-up task", "todo" }, { "Memo", "document" } };
		for (String[] kind : kinds) {
			device.click("right_image_button");
			device.click(kind[0]);
			see("Keyword");
			edit("listDetails", "Keyword", "For Laura: " + kind[0]);
			device.click("right_image_button");
			assertTrue(kind[0], device.waitFor(() -> {
				Record record = server.store().find(kind[1], "KEYWORD", "For Laura: " + kind[0]);
				return record != null && server.store().linked(laura, record.gguid);
			}, 10000));
			// The header starts with "New " while the creation form is open and changes once the
			// saved record is shown.
			assertTrue("the new record is shown", device.waitFor(() -> !((TextView) device.find("header_title")).getText().toString().startsWith("New "), 10000));
			device.back();
			see("Ms Laura Weber");
		}
		// The Dossier lists the records linked to Laura, so all five new ones should appear there.
		scrollTo("listContact", "Dossier");
		device.click("Dossier");
		for (String[] kind : kinds)
			see("For Laura: " + kind[0]);
	}
}
