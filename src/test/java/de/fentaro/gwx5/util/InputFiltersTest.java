package de.fentaro.gwx5.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.text.InputFilter;
import android.text.SpannedString;

import java.math.BigInteger;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class InputFiltersTest {

	/** Replaces dest[dstart, dend) by insert; null means accepted, else what the filter puts back. */
	private static CharSequence edit(InputFilter filter, String dest, int dstart, int dend, String insert) {
		return filter.filter(insert, 0, insert.length(), new SpannedString(dest), dstart, dend);
	}

	@Test
	public void rangeIntegerFilterAcceptsOnlyResultsInsideTheRange() {
		InputFilter filter = new RangeIntegerInputFilter(BigInteger.ZERO, BigInteger.valueOf(100));
		assertNull(edit(filter, "10", 2, 2, "0"));   // 100, the inclusive maximum
		assertNull(edit(filter, "", 0, 0, "0"));     // 0, the inclusive minimum
		assertNull(edit(filter, "15", 0, 2, ""));    // emptying the field
		assertNull(edit(filter, "", 0, 0, "-"));     // a lone minus while typing
		assertEquals("", edit(filter, "10", 2, 2, "1").toString());   // 101 rejected
		assertEquals("0", edit(filter, "10", 1, 2, "01").toString()); // replaced text put back
		assertEquals("", edit(filter, "5", 0, 0, "-").toString());   // -5 below the minimum
		assertEquals("", edit(filter, "5", 1, 1, "-").toString());   // 5- does not parse
	}

	@Test
	public void integerAndLongFiltersStopAtTheirTypeLimits() {
		InputFilter integer = new IntegerInputFilter();
		assertNull(edit(integer, "214748364", 9, 9, "7"));
		assertEquals("", edit(integer, "214748364", 9, 9, "8").toString());
		assertNull(edit(integer, "-214748364", 10, 10, "8"));
		assertEquals("", edit(integer, "-214748364", 10, 10, "9").toString());

		InputFilter longFilter = new LongInputFilter();
		assertNull(edit(longFilter, "214748364", 9, 9, "8"));
		assertNull(edit(longFilter, "922337203685477580", 18, 18, "7"));
		assertEquals("", edit(longFilter, "922337203685477580", 18, 18, "8").toString());
	}

	@Test
	public void nonNegativeFilterRejectsEveryEditLeavingAMinus() {
		InputFilter filter = new NonNegativeInputFilter();
		assertNull(edit(filter, "12", 2, 2, "3"));
		assertNull(edit(filter, "-5", 0, 1, ""));      // deleting the minus
		assertEquals("", edit(filter, "12", 0, 0, "-").toString());
		assertEquals("1", edit(filter, "-12", 1, 2, "3").toString());
	}
}
