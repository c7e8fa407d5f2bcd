/*
 * Stores and counts genres through a GenreDAO, opening and closing it around each call, and reads
 * the genre list from the web service through a new GenreJSON per request.
 */
package com.dorvobex.service;

import android.content.Context;

import com.dorvobex.constants.WebServiceConstants;
import com.dorvobex.dao.GenreDAO;
import com.dorvobex.json.GenreJSON;
import com.dorvobex.model.Genre;

import java.io.IOException;
import java.util.List;

import org.json.JSONException;

public class GenreService {

    private GenreDAO genreDAO;

    public GenreService(Context context) {
        this.genreDAO = new GenreDAO(context);
    }

    /**
     * The whole list goes to the DAO in one call within a single open and close.
     */
    public void insertGenres(List<Genre> genres) {
        this.genreDAO.open();
        this.genreDAO.insertGenres(genres);
        this.genreDAO.close();
    }

    public int fetchGenreCount() {
        this.genreDAO.open();
        int total = this.genreDAO.getGenreCount();
        this.genreDAO.close();

        return total;
    }

    public List<Genre> fetchAllGenres() {
        this.genreDAO.open();
        List<Genre> genres = this.genreDAO.getAllGenres();
        this.genreDAO.close();

        return genres;
    }

    /**
     * Remote fetch only; storing the result takes a separate insertGenres call.
     */
    public List<Genre> fetchAllGenresJSON() throws IOException, JSONException {
        return new GenreJSON().getAllGenres(WebServiceConstants.FETCH_ALL_GENRES);
    }
}
