package lt.drabeto.lib.ui.adapter;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import javolution.util.FastList;

public final class TextListAdapter extends BaseAdapter {
	
	// ----------------------------------------------------------------
	
	public static class TextListEntry {
		
		/**
		 * Unique ID
		 */
		private final String mId;
		
		/**
		 * Label, displayed as a title
		 */
		public String title;
		
		/**
		 * Description, smaller, displayed under title
		 */
		public String description;
		
		/**
		 * Entry's tag, or additional information
		 */
		public Object tag;
		
		public TextListEntry(final String ID, final String label, final String desc) {
			mId = ID;
			title = label;
			description = desc;
		}
		
		public TextListEntry(final String ID, final String label, final String desc, final Object additionalData) {
			this(ID, label, desc);
			tag = additionalData;
		}
		
		/**
		 * Gets entry's ID
		 */
		public String getId() {
			return mId;
		}
		
		@Override
		public int hashCode() {
			final int prime = 31;
			int result = 17;
			result = prime * result + ((mId == null) ? 0 : mId.hashCode());
			result = prime * result + ((title == null) ? 0 : title.hashCode());
			result = prime * result + ((description == null) ? 0 : description.hashCode());
			result = prime * result + ((tag == null) ? 0 : tag.hashCode());
			return result;
		}
		
	}
	
	// ----------------------------------------------------------------
	
	private final LayoutInflater mInflater;
	private final int mResourceLayout;
	private final int mResourceTitle, mResourceDesc;
	
	private FastList<TextListEntry> mEntryList;
	
	public static final int TAG_EXTRA = android.R.id.list;
	
	// ----------------------------------------------------------------
	
	public TextListAdapter(final Activity context) {
		this(context, android.R.layout.simple_list_item_2, android.R.id.text1, android.R.id.text2);
	}
	
	public TextListAdapter(final Activity context, final int resource, final int textViewResId1, final int textViewResId2) {
		mInflater = context.getLayoutInflater();
		mResourceLayout = resource;
		
		mResourceTitle = textViewResId1;
		mResourceDesc = textViewResId2;
		
		mEntryList = new FastList<TextListAdapter.TextListEntry>();
	}
	
	@Override
	public View getView(final int position, View convertView, final ViewGroup parent) {
		
		TextViewHolder viewHolder = null;
		if(convertView == null) {
			convertView = mInflater.inflate(mResourceLayout, parent, false);
			
			viewHolder = new TextViewHolder();
			viewHolder.text1 = (TextView)convertView.findViewById(mResourceTitle);
			viewHolder.text2 = (TextView)convertView.findViewById(mResourceDesc);
			
			convertView.setTag(viewHolder);
		} else {
			
			viewHolder = (TextViewHolder)convertView.getTag();
		}
		
		final TextListEntry entry = getItem(position);
		
		viewHolder.text1.setText(entry.title);
		viewHolder.text2.setText(entry.description);
		viewHolder.extra = entry.tag;
		
		return convertView;
	}
	
	// ----------------------------------------------------------------
	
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
	public void replaceAllEntries(final FastList<TextListEntry> entryList) {
		mEntryList = entryList;
	}
	
	/**
	 * Gets the entry at the given position
	 * 
	 * @param position entry position
	 */
	@Override
	public TextListEntry getItem(final int position) {
		return mEntryList.get(position);
	}
	
	/**
	 * Adds an entry to the list
	 * 
	 * @param entry entry to add
	 */
	public void addItem(final TextListEntry entry) {
		mEntryList.add(entry);
	}
	
	/**
	 * Move an existing entry to the top of the list
	 * 
	 * @param position entry position to move
	 */
	public void moveToTop(final int position) {
		final TextListEntry entry = mEntryList.get(position);
		mEntryList.remove(position);
		mEntryList.addFirst(entry);
		notifyDataSetChanged();
	}
	
	/**
	 * Returns the entry's hash as its ID, or -1 if there is no such entry
	 */
	@Override
	public long getItemId(final int position) {
		try {
			return mEntryList.get(position).hashCode();
		} catch (Exception e) {
			return -1;
		}
	}
	
	/**
	 * Gets entry by its ID
	 * 
	 * @param ID entry's ID
	 * @return entry or null if entry is not found
	 */
	public TextListEntry getItemById(final String ID) {
		for(final TextListEntry entry : mEntryList) {
			if(entry.getId().equalsIgnoreCase(ID)) {
				return entry;
			}
		}
		return null;
	}
	
	/**
	 * Clears all data from list
	 */
	public void clearAllData() {
		mEntryList.clear();
		notifyDataSetInvalidated();
	}
	
	// ----------------------------------------------------------------
	// ----------------------------------------------------------------
	
	public static final class TextViewHolder {
		
		public TextView text1;
		public TextView text2;
		
		public Object extra;
		
	}
	
	// ----------------------------------------------------------------
	
}
