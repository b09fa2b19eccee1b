/*
 * Drives TextListAdapter and CheckListAdapter through a ListView in a Robolectric activity,
 * forcing a layout with layOut so the adapter builds real rows that can be read back. Tests change
 * the adapter first (move, check, clear) and lay the list out afterwards, so the rows reflect the
 * change. The last test calls getView directly with a hand-made row to check that a given view is
 * reused.
 */
package lt.drabeto.lib.ui.adapter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.View;
import android.widget.CheckedTextView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The list adapters in a laid-out ListView. */
@RunWith(RobolectricTestRunner.class)
public class ListAdaptersTest {

	private final Activity mActivity = Robolectric.setupActivity(Activity.class);
	private final ListView mList = new ListView(mActivity);

	@Test
	public void textListShowsMovesFindsAndClearsEntries() {
		TextListAdapter adapter = new TextListAdapter(mActivity);
		adapter.addItem(new TextListAdapter.TextListEntry("a", "Ona", "Vilnius"));
		adapter.addItem(new TextListAdapter.TextListEntry("b", "Jonas", "Kaunas"));
		mList.setAdapter(adapter);

		// Moving index 1 to the top puts the second entry in the first row.
		adapter.moveToTop(1);
		View row = layOut();
		assertEquals("Jonas", ((TextView) row.findViewById(android.R.id.text1)).getText().toString());
		assertEquals("Kaunas", ((TextView) row.findViewById(android.R.id.text2)).getText().toString());
		// The lookup by id ignores case: "A" finds the entry added as "a".
		assertEquals("Ona", adapter.getItemById("A").title);
		assertNull(adapter.getItemById("c"));
		// Position 2 is past the two entries and gives -1 instead of throwing.
		assertEquals(-1, adapter.getItemId(2));

		adapter.clearAllData();
		// With no entries left the list lays out no rows, so layOut returns null.
		assertNull(layOut());
	}

	@Test
	public void checkListShowsChecksAndClearsThem() {
		CheckListAdapter adapter = new CheckListAdapter(mActivity);
		adapter.addItem(new CheckListAdapter.CheckListEntry("a", "Ona", false));
		// The asserts on this row show that the third argument marks the entry checked and the
		// fourth disables it.
		adapter.addItem(new CheckListAdapter.CheckListEntry("b", "Jonas", true, false));
		mList.setAdapter(adapter);

		layOut();
		CheckedTextView row = (CheckedTextView) mList.getChildAt(1);
		assertEquals("Jonas", row.getText().toString());
		assertTrue(row.isChecked());
		assertFalse(row.isEnabled());
		assertEquals(1, adapter.getSelectedEntries().size());
		assertEquals("b", adapter.getSelectedEntries().get(0).id);

		// Clearing the checks keeps the entries; only clearAllData then empties the adapter.
		adapter.clearAllChecks();
		assertTrue(adapter.getSelectedEntries().isEmpty());
		adapter.clearAllData();
		assertEquals(0, adapter.getCount());
	}

	@Test
	public void checkListFillsTheTextViewOfItsOwnLayout() {
		CheckListAdapter adapter = new CheckListAdapter(mActivity, android.R.layout.simple_list_item_checked, android.R.id.text2);
		adapter.addItem(new CheckListAdapter.CheckListEntry("a", "Ona", true));
		LinearLayout row = new LinearLayout(mActivity);
		CheckedTextView text = new CheckedTextView(mActivity);
		text.setId(android.R.id.text2);
		row.addView(text);

		// The given row is reused as it is, and the text goes into the CheckedTextView found in it
		// by the id passed to the constructor.
		assertSame(row, adapter.getView(0, row, mList));
		assertEquals("Ona", text.getText().toString());
		assertTrue(text.isChecked());
	}

	/** The first row after laying the list out, or null when it shows none. */
	private View layOut() {
		// Exact 480 by 800 specs give the list a real size to lay its rows out in.
		mList.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
		mList.layout(0, 0, 480, 800);
		return mList.getChildAt(0);
	}
}
