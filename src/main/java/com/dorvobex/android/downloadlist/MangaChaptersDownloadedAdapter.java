/*
 * Binds a manga's downloaded chapters to list rows and tracks which rows are selected. Theme
 * colours are resolved once in the constructor and reused on every bind: a selected row gets the
 * highlight colour, a read row the read colour, and every other row the default background.
 * Selection lives in a boolean array indexed by list position and sized to the chapter list at
 * construction. The owning screen toggles it through the select methods and reads it back through
 * getSelectedChapters. None of these methods call notifyDataSetChanged, so the caller must do that
 * after changing selection.
 */
package com.dorvobex.android.downloadlist;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.PorterDuff;
import android.graphics.drawable.GradientDrawable;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.dorvobex.R;
import com.dorvobex.model.Chapter;

import java.util.ArrayList;
import java.util.List;

public class MangaChaptersDownloadedAdapter
	extends BaseAdapter {

	private final Context context;
	private final List<Chapter> chapters;
	private final String mangaName;

	private LayoutInflater inflater;

	private int chapterCircleColor;
	private int colorAccent;
	private int defaultBackgroundColor;
	private int readBackgroundColor;
	/**
	 * One flag per chapter position; the array keeps its length when chapters are removed, and
	 * increaseSelectedArray must be called after chapters are added so indexes stay in range.
	 */
	private boolean[] selected;

	public MangaChaptersDownloadedAdapter(Context context, List<Chapter> chapters, String mangaName) {
		this.context = context;
		this.chapters = chapters;
		this.mangaName = mangaName;
		this.inflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		
		// One TypedValue is reused for every resolve, so each data value is copied into its colour
		// field before the next resolve overwrites it.
		TypedValue typedValue = new TypedValue();
		Resources.Theme theme = context.getTheme();
	    theme.resolveAttribute(R.attr.colorPrimaryDark, typedValue, true);
	    chapterCircleColor = typedValue.data;

		this.selected = new boolean[chapters.size()];

		theme.resolveAttribute(R.attr.highlightColor, typedValue, true);
		colorAccent = typedValue.data;
		
		theme.resolveAttribute(R.attr.backgroundActivity, typedValue, true);
		defaultBackgroundColor = typedValue.data;
		
		theme.resolveAttribute(R.attr.readBackgroundItem, typedValue, true);
		readBackgroundColor = typedValue.data;
	}
	
	public List<Chapter> getChapters(){
		return chapters;
	}

	public int getCount() {
		return chapters.size();
	}

	public Object getItem(int position) {
		return chapters.get(position);
	}

	public long getItemId(int position) {
		// The id is the position itself, so a row's id changes when a chapter before it is
		// removed.
		return position;
	}

	public View getView(int position, View convertView, ViewGroup parent) {
		// A ViewHolder keeps references to children views to avoid unnecessary
		// calls
		// to findViewById() on each row.
		ViewHolder holder;

		// When convertView is not null, we can reuse it directly, there is no
		// need
		// to re-inflate it. We only inflate a new View when the widget
		// supplied by
		// ListView is null.
		if (convertView == null) {
			holder = new ViewHolder();
			convertView = inflater.inflate(R.layout.fragment_manga_chapters,
					parent, false);

			holder.text = (TextView) convertView
					.findViewById(R.id.chapter_name);
			holder.newChapter = (TextView) convertView
					.findViewById(R.id.new_chapter);
			holder.chapterNumber = (TextView) convertView
					.findViewById(R.id.chapter_circle);
			holder.downloadIcon = (ImageView) convertView
					.findViewById(R.id.downloaded);
			holder.onqueueIcon = (ImageView) convertView
					.findViewById(R.id.onqueue);
			// The circle background is tinted only when a row is first inflated; recycled rows
			// keep the tint they already have.
			GradientDrawable bgShape = (GradientDrawable) holder.chapterNumber
					.getBackground();
			bgShape.setColor(chapterCircleColor);
			convertView.setTag(holder);
		} else {
			// Get the ViewHolder back to get fast access to the TextView
			// and the ImageView.
			holder = (ViewHolder) convertView.getTag();
		}

		// Bind the data efficiently with the holder.
		String chapterName = chapters.get(position).getName();
		// A null or blank name is replaced by the localized chapter word plus the number; for
		// example, chapter 12 with an empty name shows that word followed by 12.
		if (chapterName == null || chapterName.trim().equals("")) {
			chapterName = context.getString(R.string.chapter) + " "
					+ chapters.get(position).getNumber();
		}
		holder.text.setText(chapterName);
		holder.chapterNumber.setText("" + chapters.get(position).getNumber());

		if (chapters.get(position).isNew()) {
			holder.newChapter.setVisibility(View.VISIBLE);
		} else {
			holder.newChapter.setVisibility(View.GONE);
		}

		// Selection wins over read state when the background colour is picked.
		if (selected[position]) {
			convertView.setBackgroundColor(colorAccent);
		} else {
			if (chapters.get(position).isRead()) {
				convertView.setBackgroundColor(readBackgroundColor);
			} else {
				convertView.setBackgroundColor(defaultBackgroundColor);
			}
		}

		// Download status 3 or 4: chapter has downloaded files
		if (chapters.get(position).getDownloadStatus() == 3
				|| chapters.get(position).getDownloadStatus() == 4) {
			holder.downloadIcon.setVisibility(View.VISIBLE);
			holder.downloadIcon.setColorFilter(chapterCircleColor,
					PorterDuff.Mode.SRC_ATOP);
		} else {
			holder.downloadIcon.setVisibility(View.GONE);

		}

		// Download status 1 or 2: chapter is queued or being downloaded
		if (chapters.get(position).getDownloadStatus() == 1
				|| chapters.get(position).getDownloadStatus() == 2) {
			holder.onqueueIcon.setVisibility(View.VISIBLE);
			holder.onqueueIcon.setColorFilter(chapterCircleColor,
					PorterDuff.Mode.SRC_ATOP);
		} else {
			holder.onqueueIcon.setVisibility(View.GONE);
		}

		return convertView;
	}

	public void setSelected(int position, boolean selected) {
		this.selected[position] = selected;
	}

	/**
	 * Flips the flag and returns the new value, which the caller uses to move its own selection
	 * count up or down.
	 */
	public boolean select(int position) {
		this.selected[position] = !this.selected[position];
		return this.selected[position];
	}

	public void selectAll() {
		for (int i = 0; i < this.selected.length; i++) {
			this.selected[i] = true;
		}
	}

	public void unselectAll() {
		for (int i = 0; i < this.selected.length; i++) {
			this.selected[i] = false;
		}
	}
	
	/**
	 * Grows the array by the given number of slots and copies the old flags so existing selections
	 * survive; the new slots start unselected.
	 */
	public void increaseSelectedArray(int times){
		boolean[] newSelected = new boolean[this.selected.length+times];
		System.arraycopy(this.selected, 0, newSelected, 0, this.selected.length);
		this.selected = newSelected;
	}
	
	/**
	 * Walks the list by position, so a chapter is returned when the flag at its current index is
	 * set.
	 */
	public List<Chapter> getSelectedChapters(){
		List<Chapter> selectedList = new ArrayList<Chapter>();
		for(int i=0; i < chapters.size(); i++){
			if(selected[i]){
				selectedList.add(chapters.get(i));
			}
		}
		return selectedList;
	}

	/**
	 * Cached child views of one row, kept in the row's tag so getView skips the findViewById
	 * lookups when a view is recycled.
	 */
	private class ViewHolder {
		public TextView text;
		public TextView chapterNumber;
		public TextView newChapter;
		public ImageView downloadIcon;
		public ImageView onqueueIcon;
	}

}
