package de.fentaro.gwx5.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.View;
import android.widget.ListView;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.Test;

import de.fentaro.gwx5.R;
import de.fentaro.gwx5.util.DateConverter;
import de.fentaro.gwx5.util.XRMDateFormatter;
import stub.server.Store;

/** A record's dossier, an e-mail from the dossier, the generic details screen. */
public class DossierTest extends ScreenJobTestBase {

	private void openAcmeDossier() {
		openDossier("Companies", "Acme Machines GmbH");
	}

	private void openDossier(String view, String contact) {
		loginAsDemo();
		device.click("left_image_button");
		device.click("Contacts");
		device.click(see(view));
		device.click(seeInList("list", contact));
		loaded();
		device.click(seeAtEnd("listContact", "Dossier"));
	}

	private void filter(String type) {
		device.click(((View) device.find("extraFrame")).findViewById(R.id.right_image_button));
		device.click(see(type));
		device.click("OK");
		loaded();
	}

	@Test
	public void aDossierListsTheLinkedRecordsFiltersThemAndOpensOne() {
		openAcmeDossier();
		for (String linked : new String[] { "Mustermann, Max", "Install servers at Acme", "Your offer request", "Offer CRM rollout", "Customer satisfaction" })
			seeInList("list", linked);
		seeInList("list", "Kick-off CRM rollout");
		see("09:00 - 10:30"); // the appointment's times above its date

		filter("Jobs");
		ListView list = (ListView) device.find("list");
		assertEquals("only the linked job", 1, list.getCount());
		device.click("Install servers at Acme");
		loaded();
		assertTitle("Job");
		see("Install servers at Acme");
	}

	/** 12 PM is noon, not midnight of the next day. */
	@Test
	public void anAppointmentAtNoonShowsItsTimes() {
		openDossier("Persons", "Weber, Laura");
		seeInList("list", "Lunch with Laura Weber");
		see("12:00 - 13:30");
	}

	@Test
	public void anEMailFromTheDossierShowsItsFieldsAndOpensItsAttachment() throws Exception {
		openAcmeDossier();
		filter("E-mails");
		device.click(see("Your offer request"));
		loaded();
		assertTitle("E-mail");
		Store.Record mail = server.store().get("emailstore", Store.seedId("mail-request"));
		see("Your offer request");
		see("Max Mustermann <max.mustermann@acme.example>");
		see("Demo User <demo@demo-software.example>");
		see(XRMDateFormatter.getDateTimeWithDash(DateConverter.getTimeMillisFromString(mail.get("SENDDATE"))));
		seeAtEnd("listDetails", "please send us an offer for the CRM rollout");

		device.click("Download attachments");
		device.click(seeAtEnd("listDetails", "requirements.txt"));
		assertTrue(device.waitFor(() -> !device.outwardIntents().isEmpty(), 10000));
		Intent view = device.outwardIntents().get(0);
		assertEquals(Intent.ACTION_VIEW, view.getAction());
		assertEquals("text/plain", view.getType());
		String text = new String(Files.readAllBytes(new File(view.getData().getPath()).toPath()), StandardCharsets.UTF_8);
		assertTrue(text, text.startsWith("Requirements for the CRM rollout"));
	}

	@Test
	public void aLinkedProductOpensTheGenericDetailsScreen() {
		loginAsDemo();
		device.click("left_image_button");
		device.click("Opportunities");
		device.click(see("All opportunities"));
		device.click(see("CRM rollout Acme"));
		loaded();
		device.click(seeAtEnd("listDetails", "Dossier"));
		device.click(seeInList("list", "CRM user licence"));
		loaded();
		assertTitle("Details");
		see("CRM user licence");
	}
}
