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
		assertNull(edit(filter, "15", 0, 2, ""));    // emptying the field
		assertNull(edit(filter, "", 0, 0, "-"));     // a lone minus while typing
		assertEquals("0", edit(filter, "10", 1, 2, "01").toString()); // 101 rejected, replaced text put back
		assertEquals("", edit(filter, "5", 0, 0, "-").toString());   // -5 below the minimum
		assertEquals("", edit(filter, "5", 1, 1, "-").toString());   // 5- does not parse
	}

	@Test
	public void nonNegativeFilterRejectsEveryEditLeavingAMinus() {
		InputFilter filter = new NonNegativeInputFilter();
		assertNull(edit(filter, "12", 2, 2, "3"));
		assertEquals("1", edit(filter, "-12", 1, 2, "3").toString());
	}
}
