package de.fentaro.gwx5.widget.calendar;

import static org.junit.Assert.assertEquals;

import android.content.Context;
import android.view.View;
import android.view.View.MeasureSpec;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.Arrays;
import java.util.Calendar;
import java.util.HashSet;

import de.fentaro.gwx5.R;
import de.fentaro.gwx5.widget.calendar.weekly.WeeklyBlocksLayout;
import de.fentaro.gwx5.widget.calendar.weekly.WeeklyTimeRulerView;

@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class WeeklyBlocksLayoutTest {

	private final Context context = RuntimeEnvironment.getApplication();

	private BlockView block(int column, int fromHour, int fromMinute, int toHour, int toMinute) {
		BlockView block = new BlockView(context);
		block.setColumn(column);
		block.setStartTime(at(fromHour, fromMinute));
		block.setEndTime(at(toHour, toMinute));
		return block;
	}

	private static long at(int hour, int minute) {
		Calendar c = Calendar.getInstance();
		c.set(2026, Calendar.MARCH, 2, hour, minute, 0);
		c.set(Calendar.MILLISECOND, 0);
		return c.getTimeInMillis();
	}

	/**
	 * A week of 100 px columns beside the 65 px ruler; an hour is 90 px from 8:00 to 17:00 and
	 * half of that before and after. Blocks take their day's column and the height of their times;
	 * overlapping blocks of a day share its column.
	 */
	@Test
	public void blocksSitInTheirDayColumnAtTheHeightOfTheirTimes() {
		WeeklyBlocksLayout layout = new WeeklyBlocksLayout(context);
		View ruler = new WeeklyTimeRulerView(context);
		ruler.setId(R.id.ruler);
		View now = new View(context);
		now.setId(R.id.now);
		layout.addView(ruler);
		layout.addView(now);
		layout.setColumns(7);
		layout.ensureChildren();
		BlockView nine = block(2, 9, 0, 10, 0), halfPastNine = block(2, 9, 30, 10, 30), early = block(5, 7, 0, 7, 15);
		for (BlockView b : Arrays.asList(nine, halfPastNine, early))
			layout.addBlock(b);

		for (int pass = 0; pass < 2; pass++) { // the layout reads its own width, known after the first pass
			layout.forceLayout();
			layout.measure(MeasureSpec.makeMeasureSpec(765, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
			layout.layout(0, 0, 765, layout.getMeasuredHeight());
		}

		assertEquals(90, layout.getHourHeight());
		assertEquals("8 half-height hours, then 1 hour", 4 * 90 + 90, nine.getTop());
		assertEquals(4 * 90 + 135, halfPastNine.getTop());
		assertEquals("the two halves of column 2", new HashSet<>(Arrays.asList(65 + 200, 65 + 250)),
				new HashSet<>(Arrays.asList(nine.getLeft(), halfPastNine.getLeft())));
		assertEquals(50, nine.getWidthOnStrip());

		assertEquals(65 + 500, early.getLeft());
		assertEquals(100, early.getWidthOnStrip());
		assertEquals("7:00 at half height", 7 * 45, early.getTop());
		assertEquals("an hour at least before 8:00", 45, early.getHeightOnStrip());
	}
}
