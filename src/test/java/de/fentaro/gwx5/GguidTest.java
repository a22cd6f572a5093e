package de.fentaro.gwx5;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.os.Parcel;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import de.fentaro.gwx5.core.entity.Gguid;

@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class GguidTest {
	private static final String ID = "0123456789ABCDEF0123456789ABCDEF";

	@Test
	public void validatesTextAndSurvivesAParcel() {
		assertTrue(Gguid.isValidGguid(ID));
		assertFalse(Gguid.isValidGguid("0x" + ID));
		assertSame(Gguid.nullGguid, Gguid.optionalGguid(""));
		try {
			new Gguid("not a gguid");
			throw new AssertionError("accepted");
		} catch (IllegalArgumentException expected) {
		}
		Parcel parcel = Parcel.obtain();
		new Gguid(ID).writeToParcel(parcel, 0);
		parcel.setDataPosition(0);
		assertEquals(new Gguid(ID), Gguid.CREATOR.createFromParcel(parcel));
	}
}
