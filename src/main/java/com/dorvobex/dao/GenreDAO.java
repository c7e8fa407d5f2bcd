package com.dorvobex.dao;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import com.dorvobex.model.Genre;

import java.util.ArrayList;
import java.util.List;

public class GenreDAO extends BaseDAO {
    public GenreDAO(Context context) {
        super(context);
    }

    /**
     * id_genre is given explicitly. If it already exists, insert returns -1 and the genre is
     * returned unchanged.
     */
    public Genre insertGenre(Genre genre) {

        ContentValues values = new ContentValues();

        values.put("id_genre", genre.getIdGenre());
        values.put("description", genre.getDescription());

        database.insert("genre", null, values);

        return genre;
    }


    /**
     * Retorna todos los generos en la bd
     */
    public List<Genre> getAllGenres() {
        List<Genre> genres = new ArrayList<Genre>();

        // There is no ORDER BY, so the order of the list is not fixed by this query.
        Cursor cursor = database
                .rawQuery("SELECT id_genre, description FROM genre", null);

        cursor.moveToFirst();

        while(!cursor.isAfterLast()) {

            Genre genre = cursorToGenre(cursor);

            genres.add(genre);
            cursor.moveToNext();
        }

        cursor.close();

        return genres;
    }



    /**
     * Inserta una lista de generos a la bd
     * @param genres
     */
    public void insertGenres(List<Genre> genres){
        // Abre una transaccion
        database.beginTransaction();

        // All genres are committed in one transaction. A duplicate id is skipped without stopping
        // the others.
        for(Genre genre : genres) {
            ContentValues values = new ContentValues();

            // Se coloca el genero en un ContentValues para poder insertarlo a la bd
            values.put("id_genre", genre.getIdGenre());
            values.put("description", genre.getDescription());

            // Inserta el genero a la bd
            database.insert("genre", null, values);
        }

        // se marca la transaccion exitosa y se crea el commit de la misma
        database.setTransactionSuccessful();
        database.endTransaction();
    }

    public int getGenreCount() {
        Cursor cursor = database
                .rawQuery("SELECT COUNT(*) AS total FROM genre", null);

        // COUNT always returns one row, so an empty table gives 0 rather than no row.
        cursor.moveToFirst();
        int count = cursor.getInt(0);
        cursor.close();

        return count;
    }


    /**
     * Expects id_genre in column 0 and description in column 1, as in getAllGenres.
     */
    private Genre cursorToGenre(Cursor cursor) {

        Genre genre = new Genre();

        genre.setIdGenre(cursor.getInt(0));
        genre.setDescription(cursor.getString(1));

        return genre;
    }
}
