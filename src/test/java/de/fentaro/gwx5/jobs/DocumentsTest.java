package de.fentaro.gwx5.jobs;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.drawable.ClipDrawable;
import android.provider.MediaStore;
import android.widget.EditText;
import android.widget.TextView;

import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.file.Files;
import java.util.List;

import javax.imageio.ImageIO;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;

import stub.server.Store;

/** Open a document, write a memo, import a photo as a document. */
public class DocumentsTest extends ScreenJobTestBase {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	private void openDocuments() {
		loginAsDemo();
		device.click("left_image_button");
		device.click("Documents");
		see("All documents");
	}

	private void openOpportunity(String name) {
		toDashboard();
		openApp("Opportunities");
		device.click(see("All opportunities"));
		device.click(see(name));
		loaded();
	}

	@Test
	public void openingADocumentDownloadsItAndSendsTheViewIntent() throws Exception {
		server.store().get("document", Store.seedId("doc-prices")).file = null;
		openDocuments();
		device.click("All documents");
		device.click(seeInList("list", "Offer CRM rollout"));

		assertTrue("the view intent is sent", device.waitFor(() -> !device.outwardIntents().isEmpty(), 10000));
		Intent view = device.outwardIntents().get(0);
		assertEquals(Intent.ACTION_VIEW, view.getAction());
		assertEquals("text/plain", view.getType());
		File file = new File(view.getData().getPath());
		assertTrue("in the file cache", file.getPath().startsWith(RuntimeEnvironment.getApplication().getExternalFilesDir(null).getParent()));
		assertArrayEquals(server.store().get("document", Store.seedId("doc-offer")).file, Files.readAllBytes(file.toPath()));
		TextView open = (TextView) device.find("Open \"Offer CRM rollout\"");
		assertTrue("the text has the progress fill", open.getBackground() instanceof ClipDrawable);
		assertEquals("the fill is empty again", 0, open.getBackground().getLevel());
		device.click(open);
		assertEquals("the open button opens the file again", 2, device.outwardIntents().size());

		device.back();
		device.click(seeInList("list", "Price list"));
		see("The document was not found on the server.");
		device.click("OK");
		assertFalse("no open button", onScreen("item_text"));
		assertEquals(2, device.outwardIntents().size());
	}

	@Test
	public void memosAreWrittenFromTheNewDialogAndFromARecord() {
		openDocuments();
		device.click("right_image_button");
		device.click("Memo");
		loaded();
		writeMemo("Visit report", "We met Max at the fair.");
		see("Visit report");
		Store.Record memo = server.store().find("document", "KEYWORD", "Visit report");
		assertEquals("MEMO", memo.get("TYPE"));
		assertEquals("We met Max at the fair.", memo.get("NOTES2"));

		openOpportunity("CRM rollout Acme");
		device.click("right_image_button");
		device.click("Memo");
		loaded();
		writeMemo("Call notes", "Acme wants a second training day.");
		see("Call notes");
		Store.Record linked = server.store().find("document", "KEYWORD", "Call notes");
		assertEquals("Acme wants a second training day.", linked.get("NOTES2"));
		assertTrue(server.store().linked(linked.gguid, Store.seedId("opp-acme")));

		device.back();
		loaded();
		device.click(seeAtEnd("listDetails", "Dossier"));
		see("Call notes");
	}

	private void writeMemo(String keyword, String text) {
		fields("listDetails").get(0).setText(keyword);
		scrollToEnd("listDetails");
		List<EditText> fields = fields("listDetails");
		fields.get(fields.size() - 1).setText(text);
		device.click("right_image_button");
		loaded();
	}

	@Test
	public void aPhotoIsImportedFromTheGalleryOrTheCamera() throws Exception {
		File photo = tmp.newFile("photo.png");
		ImageIO.write(new BufferedImage(40, 30, BufferedImage.TYPE_INT_RGB), "png", photo);
		Shadows.shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA, false); // a phone without a camera
		openDocuments();
		device.click("right_image_button");
		device.click("Photo");
		assertTrue(device.waitFor(() -> device.outwardIntents().size() == 1, 5000));
		assertEquals(Intent.ACTION_PICK, device.outwardIntents().get(0).getAction());
		device.answer(photo);
		assertEquals("photo.png", ((TextView) see("editTextId")).getText().toString());
		device.type("editTextId", "Booth photo");
		device.click("OK");
		see("Open \"Booth photo\"");
		Store.Record document = server.store().find("document", "KEYWORD", "Booth photo");
		assertEquals("jpg", document.get("GWFILETYPE"));
		assertEquals((byte) 0xFF, document.file[0]);
		assertEquals((byte) 0xD8, document.file[1]);
		assertTrue("it is opened", device.waitFor(() -> device.outwardIntents().size() == 2, 5000));
		assertEquals("image/jpeg", device.outwardIntents().get(1).getType());

		Shadows.shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA, true);
		openOpportunity("CRM rollout Acme");
		device.click("right_image_button");
		scrollToEnd("Memo");
		device.click("Photo");
		device.click(see("Camera"));
		assertTrue(device.waitFor(() -> device.outwardIntents().size() == 3, 5000));
		assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, device.outwardIntents().get(2).getAction());
		device.answer(photo);
		see("editTextId");
		device.type("editTextId", "Fair photo");
		device.click("OK");
		see("Open \"Fair photo\"");
		Store.Record linked = server.store().find("document", "KEYWORD", "Fair photo");
		assertTrue(server.store().linked(linked.gguid, Store.seedId("opp-acme")));
		assertTrue("it is opened", device.waitFor(() -> device.outwardIntents().size() == 4, 5000));
		assertEquals(Intent.ACTION_VIEW, device.outwardIntents().get(3).getAction());
	}
}
