/*
 * Splits text into screen-sized pages for a ViewPager. Each character is measured with the paint
 * of a TextView from the subclass's factory, lines wrap at the last space before the width limit,
 * and a page closes once it holds as many lines as fit the container's height. Text arrives
 * through setContent, or through addContent calls followed by finishContent, and positions count
 * from the start of all text added since the last setContent. Each finished page keeps its text
 * and the offset where it starts, and instantiateItem shows it in a fresh TextView. reset drops
 * cached sizes and widths, and the next notifyDataSetChanged makes the pager rebuild every page
 * view.
 */
package lt.drabeto.lib.ui.adapter;

import android.graphics.Rect;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import javolution.util.FastList;
import javolution.util.FastMap;

import lt.drabeto.lib.debug.Log;

public abstract class TextPagerAdapter extends PagerAdapter
{
	/**
	 * Levels are cumulative: every log check uses >=, so DEBUG_LINES also logs everything
	 * DEBUG_PAGES and DEBUG_MINIMAL do.
	 */
	public static final int DEBUG_NONE    = 0;
	public static final int DEBUG_MINIMAL = 1;
	public static final int DEBUG_PAGES   = 2;
	public static final int DEBUG_LINES   = 3;
	public static final int DEBUG_CHARS   = 4;

	/**
	 * Written into page text in place of each '\n' read from the source, so a page's text can
	 * differ in length from the source span it covers.
	 */
	private static final String NEWLINE_CHAR = System.getProperty("line.separator");

	/**
	 * Offset in mText where the page being built starts; it becomes that page's marker.
	 */
	private int    mCurrPageStartPos;
	/**
	 * Lines already in mCurrPage; compared with mLinesPerPage before each new line is added.
	 */
	private int    mLinesAdded;
	private float  mMaxWidth;
	private float  mMaxHeight;
	private int    mLinesPerPage;
	private String mNewLine;
	private float  mCurrLineWidth;
	private int    mCurrLineStartPos;
	/**
	 * Offset in mText of the latest space; a wrap backs up to it only when it lies after the
	 * current line's start.
	 */
	private int    mLastSpacePos;
	private Float  mCharMeasured;
	private int    mDebugLevel;
	/**
	 * True from reset until the next notifyDataSetChanged, so getItemPosition reports every old
	 * page view as gone.
	 */
	private boolean mWasReset;

	private TextView mContent;

	private final StringBuilder                                   mCurrPage    = new StringBuilder();
	private final StringBuilder                                   mText        = new StringBuilder();
	/**
	 * Characters measured for the current line, kept so a wrap can take back the ones after the
	 * last space.
	 */
	private final StringBuilder                                   mCurrLine    = new StringBuilder();
	private final FastList<TextPagerPage> mPages;
	/**
	 * Per-character widths from mContent's paint; cleared in reset because a new TextView may
	 * measure differently.
	 */
	private final FastMap<Character, Float>                       mCache;
	private final ViewPager                                       mContainer;

	public TextPagerAdapter(ViewPager container)
	{
		if (container == null) {
			throw new IllegalArgumentException("Invalid container: it's instance must NOT be null.");
		}
		mPages     = new FastList<TextPagerPage>();
		mCache     = new FastMap<Character, Float>();
		mContainer = container;
		reset();
	}

	/**
	 * Zeroed sizes are recomputed from the container and the new TextView at the next addContent;
	 * pages already built stay until setContent clears them.
	 */
	public void reset()
	{
		mWasReset    = true;
		mMaxWidth    = 0;
		mMaxHeight   = 0;
		mLinesPerPage = 0;
		mCache.clear();
		mContent = createNewTextViewInstance();
	}

	/**
	 * Moves mText from mCurrLineStartPos up to pos (exclusive) into the page and starts a fresh
	 * line at pos. For a '\n' break the separator is written instead, and the start moves past the
	 * '\n' so it never shows in the next line.
	 */
	private void startNewLine(int pos, boolean appendNewLine)
	{
		mNewLine = mText.substring(mCurrLineStartPos, pos);
		if (mDebugLevel >= DEBUG_LINES) {
			float widthMeasured = mContent.getPaint().measureText(mNewLine);
			Log.d("line(" + (mLinesAdded + 1) + ") currLineWidth[" + mCurrLineWidth + "] widthMeasured["
					+ widthMeasured + "] textCollected(" + mCurrLine.length() + ")[" + mCurrLine.toString() + "] text("
					+ mNewLine.length() + ")[" + mNewLine + "]");
			if (mCurrLineWidth != widthMeasured) {
				Log.d("!!!!!!!!! WARNING: Something's wrong with line width calculation!");
			}
		}
		mCurrPage.append(mNewLine);
		mLinesAdded++;
		mCurrLineWidth    = 0;
		mCurrLineStartPos = pos;
		mCurrLine.setLength(0);
		if (appendNewLine) {
			mCurrPage.append(NEWLINE_CHAR);
			mCurrLineStartPos++;
		}
	}

	/**
	 * Stores the page built so far under the offset where it began, then starts an empty page
	 * whose marker is pos.
	 */
	private void startNewPage(int pos)
	{
		if (mDebugLevel >= DEBUG_PAGES) {
			Log.d("--- newPage");
		}
		mPages.add(new TextPagerPage(mCurrPageStartPos, mCurrPage.toString()));
		mLinesAdded = 0;
		mCurrPage.setLength(0);
		mCurrPageStartPos = pos;
	}

	public void addContent(String text)
	{
		// Earlier text is kept, so pos below is an absolute offset within mText.
		final int offset = mText.length();
		mText.append(text);
		final float lineHeight = mContent.getLineHeight();

		// Sizes are read once and cached until reset, so the container must already be laid out.
		// Example: width 720 with 16 px padding on each side gives 688.
		if (mMaxWidth == 0) {
			mMaxWidth = mContainer.getWidth() - mContent.getPaddingLeft() - mContent.getPaddingRight();
		}
		if (mMaxHeight == 0) {
			mMaxHeight = mContainer.getHeight() - mContent.getPaddingTop() - mContent.getPaddingBottom();
		}
		if (mLinesPerPage == 0) {
			// Example: 1000 px of height with a 48 px line gives floor(20.83) = 20 lines per page.
			mLinesPerPage = (int) Math.floor((double) mMaxHeight / lineHeight);
		}

		if (mDebugLevel >= DEBUG_MINIMAL) {
			Rect bounds = new Rect();
			mContent.getPaint().getTextBounds("Py", 0, 2, bounds);
			Log.d("addContent: maxWidth[" + mMaxWidth + "] maxHeight[" + mMaxHeight + "] lineHeight["
					+ mContent.getLineHeight() + "] textBoundsHeight[" + bounds.height() + "] linesPerPage["
					+ mLinesPerPage + "] fontSpacing[" + mContent.getPaint().getFontSpacing() + "]");
		}

		for (int i = 0; i < text.length(); i++) {
			char currChar        = text.charAt(i);
			int pos          = i + offset;

			if (mDebugLevel >= DEBUG_CHARS) {
				Log.d("currChar[" + currChar + "] posWithOffset[" + pos + "]");
			}

			if (currChar == '\n') {
				if (mDebugLevel >= DEBUG_CHARS) {
					Log.d("---> char is newLine. linesInCurrPage[" + mLinesAdded + "] linesPerPage[" + mLinesPerPage
							+ "] lineHeight[" + lineHeight + "] maxHeight[" + mMaxHeight + "]");
				}
				// Split the line after the current char
				if (mLinesAdded >= mLinesPerPage || mLinesAdded * lineHeight > mMaxHeight) {
					// The page is full, so the pending line opens the next page, whose marker is
					// where that line starts.
					startNewPage(mCurrLineStartPos);
				}
				startNewLine(pos, true);
			} else {
				// Split the line without the current char
				float widthOfCurrChar = measureChar(currChar);
				// A character that lands exactly on the limit still fits; only one that passes it
				// forces a break.
				if (mCurrLineWidth + widthOfCurrChar > mMaxWidth) {
					if (mDebugLevel >= DEBUG_CHARS) {
						Log.d("---> char doesn't fit to the current line: charWidth[" + widthOfCurrChar
								+ "] currLineWidth[" + mCurrLineWidth + "] maxWidth[" + mMaxWidth + "]");
					}
					// Backs up only when the last space lies inside this line; otherwise the line
					// breaks mid-word just before the current char.
					if (mLastSpacePos > mCurrLineStartPos) {
						int startPos = pos;
						// Split the line to the last space encountered
						pos = mLastSpacePos + 1;
						// i now points at the character at pos, which this same pass handles; the
						// loop's i++ continues after it.
						i    = pos - offset;
						if (i < 0) {
							i = 0;
						}
						// When posDiff is 0 the space sits just before the current char, nothing
						// is taken back and the break falls right before that char.
						final int posDiff = startPos - pos;
						// Example: the line holds "ab cd" from offset 0 and 'e' at 5 overflows;
						// the space is at 2, so pos is 3 and posDiff is 2. "cd" is taken off, "ab
						// " is emitted, 'c' opens the next line and the loop reads 'd' again.
						if (posDiff >= 1) {
							// We've gone backward: restore width of the current line and split it from there
							final int currLineLen     = mCurrLine.length();
							final int restoreFromPos = currLineLen - posDiff;
							final String charsSubstracted = mCurrLine.substring(restoreFromPos, currLineLen);
							final float widthSubstracted = mContent.getPaint().measureText(charsSubstracted);
							mCurrLineWidth -= widthSubstracted;
							mCurrLine.setLength(restoreFromPos);
							currChar = charsSubstracted.charAt(0);
							widthOfCurrChar = measureChar(currChar);

							if (mDebugLevel >= DEBUG_CHARS) {
								Log.d("---> went backwards by " + posDiff + " chars: newLineLen[" + mCurrLine.length()
										+ "] charsSubstracted[" + charsSubstracted + "] widthSubstracted["
										+ widthSubstracted + "]");
							}
						}
					}
					// A full page is closed before this line is added, so the line opens the next
					// page.
					if (mLinesAdded >= mLinesPerPage || mLinesAdded * lineHeight > mMaxHeight) {
						startNewPage(mCurrLineStartPos);
					}
					startNewLine(pos, false);
				}
				// Recorded after any wrap; a space that opens a line sits at mCurrLineStartPos and
				// so is never picked by the backing-up check.
				if (currChar == ' ') {
					mLastSpacePos = pos;
				}
				mCurrLineWidth += widthOfCurrChar;
				mCurrLine.append(currChar);
			}
		}
	}

	/**
	 * Measures a character with mContent's paint only the first time it is seen since reset, then
	 * serves it from the cache.
	 */
	private float measureChar(char character)
	{
		mCharMeasured = mCache.get(character);
		if (mCharMeasured == null) {
			mCharMeasured = mContent.getPaint().measureText(String.valueOf(character));
			mCache.put(character, mCharMeasured);
		}
		return mCharMeasured;
	}

	/**
	 * Clears all pagination state and pages, then lays out the text in one pass; it does not call
	 * notifyDataSetChanged itself.
	 */
	public void setContent(String text)
	{
		mLastSpacePos     = 0;
		mCurrLineWidth    = 0;
		mCurrLineStartPos = 0;
		mLinesAdded       = 0;
		mCurrPageStartPos = 0;
		mCurrPage.setLength(0);
		mText.setLength(0);
		mPages.clear();
		addContent(text);
		finishContent();
		if (mDebugLevel >= DEBUG_PAGES) {
			for (TextPagerPage page : mPages) {
				Log.d("Page: marker[" + page.getMarker() + "]");
			}
		}
	}

	/**
	 * Flushes the unfinished line, if it has any measured width, and then the unfinished page,
	 * both ending at the text's length; without this the last page is never added.
	 */
	public void finishContent()
	{
		final int length = mText.length();
		if (mCurrLineWidth > 0) {
			startNewLine(length, false);
		}
		if (mCurrPage.length() > 0) {
			startNewPage(length);
		}
	}

	/**
	 * Start offset, within all added text, of the page the pager shows now.
	 */
	public int getCurrentPageMarker()
	{
		return mPages.get(mContainer.getCurrentItem()).getMarker();
	}

	@Override
	public int getItemPosition(Object object)
	{
		// POSITION_NONE makes the ViewPager destroy and re-instantiate each page view;
		// notifyDataSetChanged asks this during its super call, before the flag is cleared.
		return mWasReset ? POSITION_NONE : super.getItemPosition(object);
	}

	@Override
	public void notifyDataSetChanged()
	{
		super.notifyDataSetChanged();
		mWasReset = false;
	}

	@Override
	public Object instantiateItem(ViewGroup container, int position)
	{
		// The view itself is the key object: isViewFromObject compares it by identity and
		// destroyItem removes it.
		TextView textContent = createNewTextViewInstance();
		textContent.setText(mPages.get(position).getText());
		container.addView(textContent, 0);
		return textContent;
	}

	@Override
	public void destroyItem(ViewGroup container, int position, Object object)
	{
		container.removeView((View) object);
	}

	@Override
	public int getCount()
	{
		return mPages.size();
	}

	@Override
	public boolean isViewFromObject(View view, Object o)
	{
		return view == o;
	}

	public FastList<TextPagerPage> getPages()
	{
		return mPages;
	}

	/**
	 * Joins page texts in order; each source '\n' comes back as the line separator, and wrap
	 * points add nothing.
	 */
	public String getContent()
	{
		StringBuilder contentBuilder = new StringBuilder();
		for (TextPagerPage page : mPages) {
			contentBuilder.append(page.getText());
		}
		return contentBuilder.toString();
	}

	public void setDebugLevel(int level)
	{
		this.mDebugLevel = level;
	}

	/**
	 * Called in reset for the instance whose paint and padding drive all measuring, and in
	 * instantiateItem for each page shown.
	 */
	protected abstract TextView createNewTextViewInstance();

	public static class TextPagerPage
	{
		private final int    mMarker;
		private final String mText;

		public TextPagerPage(int marker, String text)
		{
			this.mMarker = marker;
			this.mText   = text;
		}

		public String getText()
		{
			return mText;
		}

		public int getMarker()
		{
			return mMarker;
		}
	}
}
