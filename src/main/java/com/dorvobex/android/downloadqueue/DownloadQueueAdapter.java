/*
 * Binds each chapter of a download queue to a row showing the manga name, the chapter number, a
 * downloaded-pages counter and a progress bar. Rows are recycled through a ViewHolder kept in the
 * view's tag. The counter and the bar are recomputed from the chapter on every bind.
 */
package com.dorvobex.android.downloadqueue;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.dorvobex.R;
import com.dorvobex.model.Chapter;

import java.util.List;

public class DownloadQueueAdapter extends BaseAdapter {

	private List<Chapter> chapters;

	private Context context;
	private LayoutInflater inflater;

	public DownloadQueueAdapter(Context context, List<Chapter> chapters) {
        this.context = context;
		this.chapters = chapters;
		this.inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}

    /**
     * Returns the adapter's own list, not a copy, so a caller that removes items changes getCount
     * and must then call notifyDataSetChanged.
     */
    public List<Chapter> getChaptersQueue() {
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
        // The id is just the position, so it does not stay with a chapter when items before it are
        // removed.
        return position;
	}

	@Override 
	public View getView(final int position, View view, ViewGroup parent) {
		ViewHolder viewHolder;

		// A row is inflated only when no recycled view is passed in; the holder caches the four
		// view lookups in the tag.
		if (view == null) {
			viewHolder = new ViewHolder();
			view = inflater.inflate(R.layout.chapter_download, parent, false);
			viewHolder.mangaName = (TextView) view.findViewById(R.id.manga_name);
            viewHolder.chapterDescription = (TextView) view.findViewById(R.id.chapter_description);
            viewHolder.pagesCount = (TextView) view.findViewById(R.id.pages);
            viewHolder.progressBar = (ProgressBar) view.findViewById(R.id.progress_bar);
			view.setTag(viewHolder);
		} else {
			viewHolder = (ViewHolder) view.getTag();
		}



        // A null or empty page list means the total is not known yet and shows as "n/-", on a bar
        // with a new bar's max of 100. Otherwise, 12 pages out of 40 reads "12/40" and the bar's max is 40.
        if (chapters.get(position).getPagesDownload() == null || chapters.get(position).getPagesDownload().size() == 0) {
            viewHolder.progressBar.setMax(100);
            viewHolder.pagesCount.setText( chapters.get(position).getPages() + "/-");
        } else {
            viewHolder.progressBar.setMax(chapters.get(position).getPagesDownload().size());
            viewHolder.pagesCount.setText( chapters.get(position).getPages() + "/" + chapters.get(position).getPagesDownload().size());
        }

        // The downloaded page count is the progress in both cases: with an unknown total, 5 pages
        // fill 5 of the default 100.
        viewHolder.progressBar.setProgress(chapters.get(position).getPages());

        viewHolder.mangaName.setText(chapters.get(position).getMangaName());
        // The label is the chapter string resource, then ": ", then the number, so chapter 12
        // reads "<chapter>: 12".
        viewHolder.chapterDescription.setText(context.getString(R.string.chapter) + ": " + chapters.get(position).getNumber());

		return view;
	}

	private class ViewHolder {
        public TextView mangaName;
        public TextView pagesCount;
        public TextView chapterDescription;
        public ProgressBar progressBar;
	}

}
