/*
 * Shows each genre as a tappable grid cell and tracks which ones are selected. The constructor
 * wraps every Genre in a GenreFilterTO that carries a selected flag, and resolves three colours
 * from the current theme once. toggleGenre and setSelectedGenres change the flags,
 * getSelectedGenres turns them into a set of id strings for SharedPreferences, and getView paints
 * each cell from its flag. Callers call notifyDataSetChanged after changing flags.
 */
package com.dorvobex.android.mangalist.filter;

import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.dorvobex.R;
import com.dorvobex.model.Genre;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class GenresGridAdapter extends BaseAdapter {

    /**
     * One entry per genre, in the constructor's order, so grid positions index it directly.
     */
    private List<GenreFilterTO> genresFilter;
    private Context context = null;
    private int backgroundActivityColor;
    private int textUnselectedColor;
    private int selectedColor;

    public GenresGridAdapter(Activity context, List<Genre> genres) {
        this.context = context;
        genresFilter = new ArrayList<GenreFilterTO>();
        for (Genre genre : genres) {
            genresFilter.add(new GenreFilterTO(genre));
        }

        // Obtain theme variables
        Resources.Theme currentTheme = context.getTheme();

        TypedValue typedValueColorPrimary = new TypedValue();
        currentTheme.resolveAttribute(R.attr.colorPrimary, typedValueColorPrimary, true);
        // With resolveRefs true the attribute is followed to its final value, and data holds the
        // packed colour.
        selectedColor = typedValueColorPrimary.data;

        TypedValue typedValueUnselectedOption = new TypedValue();
        currentTheme.resolveAttribute(R.attr.secondaryTextColor, typedValueUnselectedOption, true);
        textUnselectedColor = typedValueUnselectedOption.data;

        TypedValue typedValueUnselectedColor = new TypedValue();
        currentTheme.resolveAttribute(R.attr.backgroundActivity, typedValueUnselectedColor, true);
        backgroundActivityColor = typedValueUnselectedColor.data;
    }

    /**
     * idx is a grid position; a value outside the list makes List.get throw
     * IndexOutOfBoundsException.
     */
    public void toggleGenre(int idx) {
        genresFilter.get(idx).setSelected(!genresFilter.get(idx).isSelected());
    }

    /**
     * Ids become decimal strings, so genre 7 is stored as "7", because SharedPreferences only
     * stores sets of strings.
     */
    public Set<String> getSelectedGenres() {
        Set<String> genreIds = new HashSet<String>();
        for (GenreFilterTO g : genresFilter) {
            if (g.isSelected()) {
                genreIds.add("" + g.getIdGenre());
            }
        }
        return genreIds;
    }

    /**
     * Only sets flags and never clears them, so earlier selections stay; each stored id goes
     * through Integer.parseInt, and a non-numeric entry throws NumberFormatException.
     */
    public void setSelectedGenres(Set<String> genreIds) {
        for (GenreFilterTO g : genresFilter) {
            for (String genreId : genreIds) {
                if (Integer.parseInt(genreId) == g.getIdGenre()) {
                    g.setSelected(true);
                    // Stops at the first stored id that matches; one match is enough to select
                    // this genre.
                    break;
                }
            }
        }
    }

    @Override
    public int getCount() {
        return genresFilter.size();
    }

    @Override
    public Object getItem(int position) {
        // Returns the position, not the genre; selection is read through getSelectedGenres
        // instead.
        return position;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        ViewHolder holder;

        if (convertView == null) {
            // Inflates only when no recycled cell is offered, and caches the two child views in
            // the tag.
            convertView = ((Activity) context).getLayoutInflater().inflate(R.layout.grid_genre_select_item, null);
            holder = new ViewHolder();
            holder.text = (TextView) convertView.findViewById(R.id.genre_title);
            holder.genreContainer = (RelativeLayout) convertView.findViewById(R.id.genre_container);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        holder.text.setText(genresFilter.get(position).getDescription());

        // Both branches set the text colour and the background so a recycled cell does not keep
        // its previous state. The container background must be a GradientDrawable; mutate gives
        // each cell its own, so one cell's colour does not recolour the others.
        if (genresFilter.get(position).isSelected()) {
            // White text on the theme's primary colour marks a selected genre.
            holder.text.setTextColor(Color.WHITE);
            GradientDrawable gradientDrawable = (GradientDrawable) holder.genreContainer.getBackground().mutate();
            gradientDrawable.setColor(selectedColor);
        } else {
            holder.text.setTextColor(textUnselectedColor);
            GradientDrawable gradientDrawable = (GradientDrawable) holder.genreContainer.getBackground().mutate();
            gradientDrawable.setColor(backgroundActivityColor);
        }
        return convertView;
    }

    private class ViewHolder {
        public TextView text;
        public RelativeLayout genreContainer;
    }
}
