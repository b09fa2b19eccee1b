/*
 * Backs a list view of checkable rows: each CheckListEntry holds an id, a title and checked and
 * enabled flags, and getView copies the entry at a position into a recycled or freshly inflated
 * row. The entry list is changed in place by addItem, clearAllChecks and the public entry fields,
 * and only clearAllData notifies the view, so callers must call notifyDataSetChanged after other
 * changes. getSelectedEntries and getItemId are computed from the current list on each call.
 */
package lt.drabeto.lib.ui.adapter;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckedTextView;

import javolution.util.FastList;

public final class CheckListAdapter extends BaseAdapter {
	
	// ----------------------------------------------------------------
	
	public static final class CheckListEntry {
		
		/**
		 * Unique ID
		 */
		public final String id;
		
		/**
		 * Label
		 */
		public String title;
		
		/**
		 * Activated state
		 */
		public boolean checked;
		
		/**
		 * Enabled state
		 */
		public boolean enabled;
		
		// ----------------------------------------------------------------
		
		public CheckListEntry(final String ID, final String title, final boolean isSelected) {
			this(ID, title, isSelected, true);
		}
		
		public CheckListEntry(final String ID, final String title, final boolean isSelected, final boolean isEnabled) {
			this.id = ID;
			this.title = title;
			this.checked = isSelected;
			this.enabled = isEnabled;
		}
		
		// ----------------------------------------------------------------
		
		/**
		 * Toggles activated state
		 */
		public void toggleState() {
			checked = !checked;
		}
		
		// ----------------------------------------------------------------
		
		@Override
		public int hashCode() {
			// Mixes all four fields, so the value changes whenever title, checked or enabled
			// changes; with id and title null and both flags true, 17 becomes 527, 16337, 506448
			// and finally 15699889.
			final int prime = 31;
			int result = 17;
			result = prime * result + ((id == null) ? 0 : id.hashCode());
			result = prime * result + ((title == null) ? 0 : title.hashCode());
			result = prime * result + (checked ? 1 : 0);
			result = prime * result + (enabled ? 1 : 0);
			return result;
		}
		
		// ----------------------------------------------------------------
		
	}
	
	// ----------------------------------------------------------------
	
	private final LayoutInflater mInflater;
	private final int mResourceLayout;
	private final int mResourceText;
	
	/**
	 * Not final: replaceAllEntries swaps in the caller's own list, so later addItem or
	 * clearAllData calls change that same list.
	 */
	private FastList<CheckListEntry> mEntryList;
	
	// ----------------------------------------------------------------
	
	public CheckListAdapter(final Activity context) {
		// The default row layout's text1 view is a CheckedTextView, which getView requires.
		this(context, android.R.layout.simple_list_item_checked, android.R.id.text1);
	}
	
	public CheckListAdapter(final Activity context, final int resource, final int textViewResId) {
		mInflater = context.getLayoutInflater();
		mResourceLayout = resource;
		mResourceText = textViewResId;
		
		mEntryList = new FastList<CheckListEntry>();
	}
	
	@Override
	public View getView(final int position, View convertView, final ViewGroup parent) {
		if(convertView == null) {
			convertView = mInflater.inflate(mResourceLayout, parent, false);
		}
		
		final CheckListEntry entry = getItem(position);
		// In a custom layout the view with mResourceText must be a CheckedTextView, or this cast
		// throws ClassCastException.
		final CheckedTextView text = (CheckedTextView)convertView.findViewById(mResourceText);
		text.setText(entry.title);
		text.setChecked(entry.checked);
		// The enabled state is set on the whole row, not only on the text view.
		convertView.setEnabled(entry.enabled);
		
		return convertView;
	}
	
	// ----------------------------------------------------------------
	
	/**
	 * Unchecks all entries
	 */
	public void clearAllChecks() {
		for(final CheckListEntry entry : mEntryList) {
			entry.checked = false;
		}
	}
	
	/**
	 * Returns amount of entries in the list
	 */
	@Override
	public int getCount() {
		return mEntryList.size();
	}
	
	/**
	 * Replaces all current entries with entry list
	 * 
	 * @param entryList new entry list
	 */
	public void replaceAllEntries(final FastList<CheckListEntry> entryList) {
		// Stores the given reference without copying it and without notifying the list view.
		mEntryList = entryList;
	}
	
	/**
	 * Gets the entry at the given position
	 * 
	 * @param position entry position
	 */
	@Override
	public CheckListEntry getItem(final int position) {
		return mEntryList.get(position);
	}
	
	/**
	 * Adds an entry to the list
	 * 
	 * @param item entry to add
	 */
	public void addItem(final CheckListEntry item) {
		mEntryList.add(item);
	}
	
	/**
	 * Returns the entry's hash as its ID, or -1 if there is no such entry
	 */
	@Override
	public long getItemId(final int position) {
		try {
			// Because the id is the entry's hash, a row's id changes when it is toggled; an
			// out-of-range position makes get throw, which yields -1.
			return mEntryList.get(position).hashCode();
		} catch (Exception e) {
			return -1;
		}
	}
	
	/**
	 * Returns all entries
	 * 
	 * @return entries
	 */
	public FastList<CheckListEntry> getAllEntries(){
		return mEntryList;
	}
	
	/**
	 * Returns selected (checked) entries
	 * 
	 * @return selected entries
	 */
	public FastList<CheckListEntry> getSelectedEntries() {
		// A new list holding the same entry objects in list order, so changing an entry through it
		// changes the adapter's entry too.
		final FastList<CheckListEntry> output = new FastList<CheckListEntry>();
		for(final CheckListEntry entry : mEntryList) {
			if(entry.checked) {
				output.add(entry);
			}
		}
		return output;
	}
	
	/**
	 * Clears all data from list
	 */
	public void clearAllData() {
		mEntryList.clear();
		// Invalidated rather than changed, telling the view the old data set is no longer valid.
		notifyDataSetInvalidated();
	}
	
	// ----------------------------------------------------------------
	
}
