/*
 * Shows a list of Manga objects as grid cells, each with its name, a badge and a cover image. The
 * constructor sets up image display options with placeholder drawables and memory and disk
 * caching, then initializes the shared ImageLoader singleton again with the application's
 * configuration. getView reuses recycled cells through a ViewHolder kept in the view tag and asks
 * the loader for each cover. The list passed in is held rather than copied, and addData and
 * clearData change it in place, so callers must call notifyDataSetChanged afterwards.
 */
package com.dorvobex.android.mangalist;

import android.app.Activity;
import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.dorvobex.R;
import com.dorvobex.android.application.DorvoBexApplication;
import com.dorvobex.model.Manga;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.List;

public class MangaListAdapter extends BaseAdapter {

    private int backgroundColor;
    /**
     * The caller's own list, held by reference, so any change the caller makes to it appears on
     * the next redraw.
     */
    private List<Manga> mangas = null;
    private Context context = null;
    private DisplayImageOptions doption = null;
    private final ImageLoader imageLoader;

    public MangaListAdapter(Activity context, List<Manga> mangas) {
        this.context = context;
        this.mangas = mangas;
        doption = new DisplayImageOptions.Builder()
                .showImageOnLoading(R.drawable.ic_loading)
                .showImageForEmptyUri(R.drawable.ic_broken_image)
                .showImageOnFail(R.drawable.ic_broken_image)
                .cacheInMemory(true)
                .cacheOnDisk(true)
                .build();

        // ImageLoader is process-wide; destroying an initialized loader before init means each new
        // adapter applies the configuration from DorvoBexApplication again.
        imageLoader=ImageLoader.getInstance();
        if (imageLoader.isInited()){
            imageLoader.destroy();
        }
        imageLoader.init(DorvoBexApplication.getImageLoaderConfiguration());
    }

    /**
     * Appends to the held list without notifying; the caller redraws.
     */
    public void addData(List<Manga> mangas) {
        this.mangas.addAll(mangas);
    }

    public void clearData() {
        this.mangas.clear();
    }

    @Override
    public int getCount() {
        return mangas.size();
    }

    @Override
    public Object getItem(int position) {
        // Returns the position itself, not the Manga; the click handler in MangaListFragment reads
        // its own list by position instead.
        return position;
    }

    @Override
    public long getItemId(int position) {

        return position;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        ViewHolder holder;

        // Inflates only when the grid offers no recycled cell, and looks up the three child views
        // once.
        if (convertView == null) {
            convertView = ((Activity) context).getLayoutInflater().inflate(
                    R.layout.manga, null);
            holder = new ViewHolder();
            holder.text = (TextView) convertView.findViewById(R.id.grid_item_label);
            holder.image = (ImageView) convertView.findViewById(R.id.grid_item_image);
            holder.counter = (TextView) convertView.findViewById(R.id.new_chapter_counter);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        holder.text.setText(mangas.get(position).getName());

        // Badge precedence: a manga flagged new shows "NEW!" even if it also has new chapters;
        // otherwise a count of 3 shows "3"; with 0 the badge is set GONE so a recycled cell does
        // not keep an old badge.
        if (mangas.get(position).isNew()) {
            holder.counter.setVisibility(View.VISIBLE);
            holder.counter.setText("NEW!");
        } else if (mangas.get(position).getNewChapters() > 0) {
            holder.counter.setVisibility(View.VISIBLE);
            holder.counter.setText(mangas.get(position).getNewChapters() + "");
        } else {
            holder.counter.setVisibility(View.GONE);
        }

        // Runs on every bind, so a recycled ImageView gets the right cover; an empty URL shows the
        // broken-image drawable set by showImageForEmptyUri.
        imageLoader.displayImage(mangas.get(position).getCoverUrl(), holder.image, doption);
        return convertView;
    }

    private class ViewHolder {
        public TextView text;
        public ImageView image;
        public TextView counter;
    }
}
