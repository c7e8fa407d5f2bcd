package com.dorvobex.android.mangalist.filter;

import com.dorvobex.model.Genre;

/**
 * A genre with its selected state in the filter grid. It starts unselected.
 */
public class GenreFilterTO extends Genre {

    private boolean selected;

    public GenreFilterTO(Genre genre) {
        setIdGenre(genre.getIdGenre());
        setDescription(genre.getDescription());
    }

    public boolean isSelected() {
        return selected;
    }

    public void setSelected(boolean selected) {
        this.selected = selected;
    }
}
