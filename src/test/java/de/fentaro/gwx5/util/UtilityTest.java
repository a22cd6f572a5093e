/*
 * Checks Utility's number, currency, quantity and discount formatting under the German and US
 * default locales, and its refusal of text that is no number. It also checks how a task's
 * percentage maps to a status code, and the server version comparison after a real login against a
 * local server. Each test sets the default locale itself, and restoreLocale puts back the one
 * captured when the instance was made.
 */
package de.fentaro.gwx5.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.content.Context;
import android.os.Process;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import de.fentaro.gwx5.XRMApplication;
import de.fentaro.gwx5.adapter.control.ListControl;
import de.fentaro.gwx5.adapter.dialog.ListItem;
import de.fentaro.gwx5.field.Field;
import de.fentaro.gwx5.interfaces.IResources;
import de.fentaro.gwx5.provider.ServerCalls;

import java.util.Arrays;
import java.util.Locale;

import stub.server.CrmServer;
import stub.server.Settings;

@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class UtilityTest {

	/**
	 * Formatting with it appends the code after the amount, so in German 1234.5 gives 1.234,50
	 * EUR.
	 */
	private static final GwCurrency EUR = GwCurrency.getInstance("EUR");
	/**
	 * Returns Discount for any id, so formatDiscount's label is fixed and the expected strings can
	 * begin with Discount:.
	 */
	private static final IResources RESOURCES = new IResources() {
		@Override
		public String getString(int id, Object... formatArgs) {
			return "Discount";
		}
	};

	/**
	 * Captured when the instance is made, before any test changes it; JUnit makes a new instance
	 * for each test method.
	 */
	private final Locale defaultLocale = Locale.getDefault();

	@After
	public void restoreLocale() {
		Locale.setDefault(defaultLocale);
	}

	@Test
	public void formatsAndDeformatsNumbersInTheDeviceLocale() {
		Locale.setDefault(Locale.GERMANY);
		assertEquals("-1.234.567,891", Utility.formatDecimal("-1234567.891"));
		assertEquals("-1234567.891", Utility.deformatDecimal(Utility.formatDecimal("-1234567.891")));
		assertEquals("1.234,50 EUR", Utility.formatCurrency("1234.5", EUR));
		assertEquals("1234.50", Utility.deformatDecimal(Utility.formatCurrency("1234.5", EUR)));
		// With GwCurrency.nullValue no code is appended, and 1234.565 rounds to two places, giving
		// 1.234,57.
		assertEquals("1.234,57", Utility.formatCurrency("1234.565", GwCurrency.nullValue));
		// A trailing decimal separator is kept as a dot, so text still being typed survives:
		// 1.234, becomes 1234.
		assertEquals("1234.", Utility.deformatUncompletedDecimal("1.234,"));
		assertEquals("12.345,6", Utility.reformatGrouping("12345,6"));

		Locale.setDefault(Locale.US);
		assertEquals("-1,234,567.891", Utility.formatDecimal("-1234567.891"));
		assertEquals("-1234567.891", Utility.deformatDecimal(Utility.formatDecimal("-1234567.891")));
		assertEquals("1,234.50 EUR", Utility.formatCurrency("1234.5", EUR));
		assertEquals("1234.50", Utility.deformatDecimal(Utility.formatCurrency("1234.5", EUR)));
		assertEquals("1234.", Utility.deformatUncompletedDecimal("1,234."));
		assertEquals("-12,345.", Utility.reformatGrouping("-12345."));
		assertEquals("12.00", Utility.formatFloatingpointNumber("12", 2, Integer.MAX_VALUE));
	}

	@Test
	public void refusesWhatIsNoNumber() {
		Locale.setDefault(Locale.US);
		for (String text : new String[] { "", "-", "1,2x" }) {
			try {
				Utility.reformatGrouping(text);
				fail("regrouped " + text);
			} catch (NumberFormatException expected) {
			}
		}
		try {
			Utility.formatCurrency("abc", EUR);
			fail("formatted abc");
		} catch (NumberFormatException expected) {
		}
		// Unlike reformatGrouping, deformatDecimal hands a lone minus back unchanged instead of
		// throwing.
		assertEquals("-", Utility.deformatDecimal("-"));
	}

	@Test
	public void formatsQuantitiesAndDiscounts() {
		Locale.setDefault(Locale.GERMANY);
		assertEquals("1.002,5", Utility.formatQuantity("1002.500"));
		assertEquals("0", Utility.formatQuantity("0.000"));
		assertEquals("n/a", Utility.formatQuantity("n/a"));
		assertEquals("Discount: 12,5 % (5,00 EUR)", Utility.formatDiscount(RESOURCES, "12.50", "5", EUR));
		// A zero percentage leaves only the amount, an unparsable amount leaves only the
		// percentage, and both zero give an empty string.
		assertEquals("Discount: 5,00 EUR", Utility.formatDiscount(RESOURCES, "0", "5", EUR));
		assertEquals("Discount: 10 %", Utility.formatDiscount(RESOURCES, "10", "x", EUR));
		assertEquals("", Utility.formatDiscount(RESOURCES, "0", "0.00", EUR));
	}

	@Test
	public void derivesTheTaskStatusFromThePercentage() {
		// The field's possible values give the codes the percentages map to: 0 gives N, 0.5 and 99
		// give P, and 100 gives C.
		Field field = new Field("WORKINGSTATUS", 9, true, true).setPossibleValues(Arrays.asList(
				new ListItem("N", "not started"), new ListItem("P", "in progress"), new ListItem("C", "completed"),
				new ListItem("D", "deferred")));
		ListControl status = new ListControl(0, "status", "D", field);
		assertEquals("N", Utility.getTaskStatusFromPercent("0", null, status));
		assertEquals("P", Utility.getTaskStatusFromPercent("0.5", null, status));
		assertEquals("P", Utility.getTaskStatusFromPercent("99", null, status));
		assertEquals("C", Utility.getTaskStatusFromPercent("100", null, status));
		// With a minus the result is D, which is also the value the control is built with.
		assertEquals("D", Utility.getTaskStatusFromPercent("-", null, status));
		// Without a status control the result is null, whatever the percentage.
		assertNull(Utility.getTaskStatusFromPercent("100", null, null));
	}

	/** The manifest's application and its ServerProvider answer the logged-in server's version. */
	@Test
	@Config(application = XRMApplication.class)
	public void comparesTheServerVersionTheServerProviderReads() throws Exception {
		CrmServer server = CrmServer.start(new Settings().port(0).serverVersion("15.0.4"));
		try {
			ServerCalls calls = ServerCalls.getInstance();
			// Server and login are set for this process's pid before checkServerVersion reads the
			// version through the context.
			calls.setServer(Process.myPid(), "http://127.0.0.1", server.port(), "genesisrest.svc", "", 1);
			calls.login(Process.myPid(), "demo", "demo", false);
			Context context = RuntimeEnvironment.getApplication();
			assertTrue(Utility.checkServerVersion(context, 13, 0, 8));
			assertTrue(Utility.checkServerVersion(context, 15, 0, 4));
			// 15.0.4 passes against 13.0.8 and against itself but not against 15.0.5, so the check
			// is greater-or-equal.
			assertFalse(Utility.checkServerVersion(context, 15, 0, 5));
		} finally {
			server.stop();
		}
	}
}
