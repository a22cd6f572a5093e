/*
 * Measures a BoundedLinearLayout holding one 500 by 500 px child under different parent specs. Set
 * bounds must cap the measured size, a smaller spec must win over the bounds, and without bounds
 * the layout must take its child's size.
 */
package de.fentaro.gwx5.widget;

import static org.junit.Assert.assertEquals;

import android.view.View;
import android.view.View.MeasureSpec;
import android.widget.LinearLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class BoundedLinearLayoutTest {

	/**
	 * A layout whose one child wants 500 x 500 px.
	 */
	private BoundedLinearLayout layoutWithLargeChild() {
		BoundedLinearLayout layout = new BoundedLinearLayout(RuntimeEnvironment.getApplication(), null);
		View child = new View(RuntimeEnvironment.getApplication());
		layout.addView(child, new LinearLayout.LayoutParams(500, 500));
		return layout;
	}

	private static int spec(int size, int mode) {
		return MeasureSpec.makeMeasureSpec(size, mode);
	}

	@Test
	public void staysWithinItsBoundsWhateverTheParentOffers() {
		BoundedLinearLayout layout = layoutWithLargeChild();
		layout.setBoundedWidth(200);
		layout.setBoundedHeight(150);

		// Even an exact 1000 px spec is cut to 200 by 150, and so is an unspecified one, which
		// would otherwise measure the 500 px child.
		layout.measure(spec(1000, MeasureSpec.EXACTLY), spec(1000, MeasureSpec.EXACTLY));
		assertEquals(200, layout.getMeasuredWidth());
		assertEquals(150, layout.getMeasuredHeight());

		layout.measure(spec(0, MeasureSpec.UNSPECIFIED), spec(0, MeasureSpec.UNSPECIFIED));
		assertEquals(200, layout.getMeasuredWidth());
		assertEquals(150, layout.getMeasuredHeight());
	}

	@Test
	public void smallerSpecsAndUnsetBoundsAreLeftAlone() {
		BoundedLinearLayout layout = layoutWithLargeChild();
		layout.setBoundedWidth(200);
		layout.setBoundedHeight(150);
		// 120 exact and 80 at most lie under the bounds of 200 and 150, so they are measured as
		// given.
		layout.measure(spec(120, MeasureSpec.EXACTLY), spec(80, MeasureSpec.AT_MOST));
		assertEquals(120, layout.getMeasuredWidth());
		assertEquals(80, layout.getMeasuredHeight());

		BoundedLinearLayout unbounded = layoutWithLargeChild();
		// With no bounds set, AT_MOST 1000 lets the width follow the child to 500, and UNSPECIFIED
		// does the same for the height.
		unbounded.measure(spec(1000, MeasureSpec.AT_MOST), spec(0, MeasureSpec.UNSPECIFIED));
		assertEquals(500, unbounded.getMeasuredWidth());
		assertEquals(500, unbounded.getMeasuredHeight());
	}
}
