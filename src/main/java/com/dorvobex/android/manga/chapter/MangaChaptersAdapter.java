/*
 * Binds chapters to list rows, showing the name (or a fallback label with the number), the number
 * in a circle, a "new" badge and icons for download state. The row background comes from selection
 * first, then read state. Selection is a boolean array parallel by index to the chapter list; it
 * is sized from the list at construction and only grows through increaseSelectedArray, so added
 * chapters need a matching call to keep indexes in range. Theme colors are resolved once, in the
 * constructor.
 */
package com.dorvobex.android.manga.chapter;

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

public class MangaChaptersAdapter extends BaseAdapter {

	private final Context context;
	private final List<Chapter> chapters;
	private final String mangaName;
	private LayoutInflater inflater;
	private int chapterCircleColor;
	private boolean[] selected;
	private int colorAccent;
	private int defaultBackgroundColor;
	private int readBackgroundColor;

	public MangaChaptersAdapter(Context context, List<Chapter> chapters, String mangaName) {
		this.context = context;
		this.chapters = chapters;
		this.mangaName = mangaName;
		inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// One TypedValue is reused: each resolveAttribute overwrites data, so each result is
		// copied into its field before the next call.
		TypedValue typedValue = new TypedValue();
		Resources.Theme theme = context.getTheme();
		theme.resolveAttribute(R.attr.colorPrimaryDark, typedValue, true);
		chapterCircleColor = typedValue.data;
		selected = new boolean[chapters.size()];
		theme.resolveAttribute(R.attr.highlightColor, typedValue, true);
		colorAccent = typedValue.data;
		theme.resolveAttribute(R.attr.backgroundActivity, typedValue, true);
		defaultBackgroundColor = typedValue.data;
		theme.resolveAttribute(R.attr.readBackgroundItem, typedValue, true);
		readBackgroundColor = typedValue.data;
	}

	public List<Chapter> getChapters() {
		return chapters;
	}

	@Override
	public int getCount() {
		return chapters.size();
	}

	@Override
	public Object getItem(int position) {
		return chapters.get(position);
	}

	@Override
	public long getItemId(int position) {
		// The row id is the position itself, so ids change if chapters move.
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View view = convertView;
		ViewHolder viewHolder;

		// The holder and the circle color are set up only when a row is newly inflated; recycled
		// rows reuse both through the tag.
		if (convertView == null) {
			viewHolder = new ViewHolder();
			view = inflater.inflate(R.layout.fragment_manga_chapters, parent, false);
			viewHolder.text = (TextView) view.findViewById(R.id.chapter_name);
			viewHolder.newChapter = (TextView) view.findViewById(R.id.new_chapter);
			viewHolder.chapterNumber = (TextView) view.findViewById(R.id.chapter_circle);
			viewHolder.downloadIcon = (ImageView) view.findViewById(R.id.downloaded);
			viewHolder.onqueueIcon = (ImageView) view.findViewById(R.id.onqueue);
			// The circle's background is cast to GradientDrawable so its fill can take the theme
			// color.
			GradientDrawable shape = (GradientDrawable) viewHolder.chapterNumber.getBackground();
			shape.setColor(chapterCircleColor);
			view.setTag(viewHolder);
		} else {
			viewHolder = (ViewHolder) view.getTag();
		}

		String chapterName = chapters.get(position).getName();

		// A null or blank name such as "  " on chapter 12 is shown as the chapter string resource,
		// a space and 12.
		if (chapterName == null || chapterName.trim().equals("")) {
			chapterName = context.getString(R.string.chapter) + " " + chapters.get(position).getNumber();
		}

		viewHolder.text.setText(chapterName);
		viewHolder.chapterNumber.setText(chapters.get(position).getNumber() + "");

		// New?
		if (chapters.get(position).isNew()) {
			viewHolder.newChapter.setVisibility(View.VISIBLE);
		} else {
			viewHolder.newChapter.setVisibility(View.GONE);
		}

		// Selected?
		if (selected[position]) {
			view.setBackgroundColor(colorAccent);
		} else {
			// Already read?
			if (chapters.get(position).isRead()) {
				view.setBackgroundColor(readBackgroundColor);
			} else {
				view.setBackgroundColor(defaultBackgroundColor);
			}
		}

		// Download
		if (chapters.get(position).getDownloadStatus() == 3
				|| chapters.get(position).getDownloadStatus() == 4) {
			viewHolder.downloadIcon.setVisibility(View.VISIBLE);
			viewHolder.downloadIcon.setColorFilter(chapterCircleColor, PorterDuff.Mode.SRC_ATOP);
		} else {
			viewHolder.downloadIcon.setVisibility(View.GONE);
		}

		// On queue?
		if (chapters.get(position).getDownloadStatus() == 1
				|| chapters.get(position).getDownloadStatus() == 2) {
			viewHolder.onqueueIcon.setVisibility(View.VISIBLE);
			viewHolder.onqueueIcon.setColorFilter(chapterCircleColor, PorterDuff.Mode.SRC_ATOP);
		} else {
			viewHolder.onqueueIcon.setVisibility(View.GONE);
		}

		return view;
	}

	public void setSelected(int position, boolean isSelected) {
		selected[position] = isSelected;
	}

	/**
	 * Toggles the flag and returns the new state; for example, false becomes true and true is
	 * returned.
	 */
	public boolean select(int position) {
		selected[position] = !selected[position];

		return selected[position];
	}

	public void selectAll() {
		for (int i = 0; i < selected.length; i++) {
			selected[i] = true;
		}
	}

	public void unselectAll() {
		for (int i = 0; i < selected.length; i++) {
			selected[i] = false;
		}
	}

	/**
	 * New slots start false and old flags keep their indexes, so selections stay correct only when
	 * new chapters are appended after the existing ones.
	 */
	public void increaseSelectedArray(int by) {
		boolean[] newArray = new boolean[selected.length + by];
		System.arraycopy(selected, 0, newArray, 0, selected.length);
		selected = newArray;
	}

	public List<Chapter> getSelectedChapters() {
		List<Chapter> selectedChapters = new ArrayList<Chapter>();

		// Walks the chapter list and indexes the selection array by the same position, so the
		// array must be at least as long as the list.
		for (int i = 0; i < chapters.size(); i++) {
			if (selected[i]) {
				selectedChapters.add(chapters.get(i));
			}
		}

		return selectedChapters;
	}

	/**
	 * Caches the row's child views so recycled rows skip findViewById.
	 */
	private class ViewHolder {
		public TextView text;
		public TextView newChapter;
		public TextView chapterNumber;
		public ImageView downloadIcon;
		public ImageView onqueueIcon;
	}
}
