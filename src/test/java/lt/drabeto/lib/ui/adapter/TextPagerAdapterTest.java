/*
 * Pages a long text through TextPagerAdapter in a 300 by 200 ViewPager and checks three things:
 * the pages, joined in order, give back the text exactly; each page fits in the pager; and each
 * page's marker is its character offset in the text. Native graphics mode makes text measuring
 * real, so the line counts mean something.
 */
package lt.drabeto.lib.ui.adapter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.support.v4.view.ViewPager;
import android.text.StaticLayout;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class TextPagerAdapterTest {

	@Test
	public void longTextIsSplitIntoFittingPagesMarkedByTheirOffsets() {
		final Activity activity = Robolectric.setupActivity(Activity.class);
		// The pager is measured and laid out before the adapter is built, so it already has its
		// size when the text is paged.
		ViewPager pager = new ViewPager(activity);
		pager.measure(View.MeasureSpec.makeMeasureSpec(300, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(200, View.MeasureSpec.EXACTLY));
		pager.layout(0, 0, 300, 200);
		TextPagerAdapter adapter = new TextPagerAdapter(pager) {
			@Override
			protected TextView createNewTextViewInstance() {
				return new TextView(activity);
			}
		};
		StringBuilder text = new StringBuilder();
		// Every seventh sentence (i % 7 == 6) ends with a newline, which splits the text into
		// paragraphs.
		for (int i = 0; i < 60; i++) text.append("Sentence number ").append(i).append(i % 7 == 6 ? " ends.\n" : " goes on. ");

		adapter.setContent(text.toString());
		pager.setAdapter(adapter);

		TextView view = new TextView(activity);
		StringBuilder joined = new StringBuilder();
		for (TextPagerAdapter.TextPagerPage page : adapter.getPages()) {
			assertEquals(joined.length(), page.getMarker());
			// A trailing newline is dropped before measuring, since it would add an empty last
			// line that shows no text.
			String shown = page.getText().replaceFirst("\n$", "");
			StaticLayout lines = StaticLayout.Builder.obtain(shown, 0, shown.length(), view.getPaint(), 300).build();
			// A page fits when its lines, laid out 300 wide, number no more than the line heights
			// that fit in 200.
			assertTrue(lines.getLineCount() <= 200 / view.getLineHeight());
			joined.append(page.getText());
		}
		assertEquals(text.toString(), joined.toString());
		assertTrue(adapter.getCount() > 2);
		// At least three pages exist, so index 2 is valid, and selecting it must move the current
		// marker to that page's offset.
		pager.setCurrentItem(2);
		assertEquals(adapter.getPages().get(2).getMarker(), adapter.getCurrentPageMarker());
	}
}
