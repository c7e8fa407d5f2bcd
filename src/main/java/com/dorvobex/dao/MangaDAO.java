/*
 * Reads and writes manga rows, their genre links and chapter-derived counts in the SQLite handle
 * inherited from BaseDAO as the field database. Reads run as raw SQL or query() calls, and the
 * private cursorTo* mappers turn each row into a Manga or Genre object. The mappers read columns
 * by position, so every query's column order must match the mapper it feeds. Each batch write
 * (ranks, inserts, updates, genre links) runs inside one transaction, so a whole list commits
 * together. Boolean flags are stored as the integers 1 and 0 and read back by comparing with 1.
 */
package com.dorvobex.dao;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteConstraintException;

import com.dorvobex.constants.AndroidConstants;
import com.dorvobex.model.Genre;
import com.dorvobex.model.Manga;
import com.dorvobex.model.MangaGenre;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

public class MangaDAO extends BaseDAO {

    public MangaDAO(Context context) {
        super(context);
    }

    /**
     * Writes only is_favorite for the row with this manga's id. It returns true when at least one
     * row matched and false when no row has that id.
     */
    public boolean updateFavorite(Manga manga) {
        boolean result = false;
        ContentValues values = new ContentValues();
        values.put("is_favorite", (manga.getIsFavorite() ? 1 : 0));
        int rowsUpdated = database.update("manga", values, "id_manga = ?", new String[]{String.valueOf(manga.getIdManga())});
        if (rowsUpdated > 0) {
            result = true;
        }
        return result;
    }

    /**
     * Follows the same pattern as updateFavorite but writes only is_new.
     */
    public boolean updateIsNew(Manga manga) {
        boolean result = false;
        ContentValues values = new ContentValues();
        values.put("is_new", (manga.isNew() ? 1 : 0));
        int rowsUpdated = database.update("manga", values, "id_manga = ?", new String[]{String.valueOf(manga.getIdManga())});
        if (rowsUpdated > 0) {
            result = true;
        }
        return result;
    }

    /**
     * All rank updates share one transaction, so a long list commits once rather than once per
     * row. An id that is not in the table updates zero rows and is passed over without any signal.
     */
    public void updateRank(List<Manga> mangas) {
        database.beginTransaction();
        for (Manga manga : mangas) {
            ContentValues values = new ContentValues();
            values.put("rank", manga.getRank());
            database.update("manga", values, "id_manga = ?", new String[]{String.valueOf(manga.getIdManga())});
        }
        database.setTransactionSuccessful();
        database.endTransaction();
    }

    /**
     * Overwrites each listed column of the matching row from the object's current fields, and
     * returns true only when a row with that id existed.
     */
    public boolean updateManga(Manga manga) {
        boolean result = false;
        ContentValues values = new ContentValues();
        values.put("name", manga.getName());
        values.put("alternate_name", manga.getAlternateName());
        values.put("chapters", manga.getChapters());
        values.put("author", manga.getAuthor());
        values.put("artist", manga.getArtist());
        values.put("status", manga.getStatus());
        values.put("rank", manga.getRank());
        values.put("read_direction", manga.getReadDirection());
        values.put("year_release", manga.getYearOfRelease());
        values.put("description", manga.getDescription());
        values.put("cover_url", manga.getCoverUrl());
        values.put("source_id", manga.getSourceId());
        values.put("last_update", manga.getLastUpdate());
        values.put("last_view", manga.getLastView());
        values.put("is_favorite", (manga.getIsFavorite() ? 1 : 0));
        values.put("score", manga.getScore());
        values.put("votes", manga.getVotes());
        values.put("user_rate", manga.getUserRate());
        values.put("is_new", (manga.isNew() ? 1 : 0));
        int rowsUpdated = database.update("manga", values, "id_manga = ?", new String[]{String.valueOf(manga.getIdManga())});
        if (rowsUpdated > 0) {
            result = true;
        }
        return result;
    }

    /**
     * Returns null when the id does not exist or the manga is not marked favorite. The row is read
     * by cursorToMangaFavorite, which expects new_chapters right after the twenty manga columns.
     */
    public Manga getFavoriteMangaById(int mangaId) {
        Manga manga = null;
        String selectQuery = "";
        selectQuery += "SELECT m.id_manga, m.name, m.alternate_name, m.chapters, m.author, m.artist, m.status, m.rank, ";
        selectQuery += "m.read_direction, m.year_release, m.description, m.cover_url, m.source_id, m.last_update, ";
        selectQuery += "m.last_view, m.is_favorite, m.score, m.votes, m.user_rate, m.is_new, count(c.id_chapter) AS new_chapters ";
        selectQuery += "FROM manga m ";
        // The is_new test sits in the ON clause rather than in WHERE. That way a favorite with no
        // new chapters still yields one row, with a count of 0. In WHERE, the test would drop such
        // mangas entirely.
        selectQuery += "LEFT JOIN chapter c ON m.id_manga = c.manga_id AND c.is_new = 1 ";
        selectQuery += "WHERE m.is_favorite = 1 AND m.id_manga = ? ";
        // GROUP BY folds the joined chapter rows back into one row per manga, so
        // count(c.id_chapter) is that manga's number of new chapters; three matching chapters give
        // new_chapters = 3.
        selectQuery += "GROUP BY m.id_manga";
        Cursor cursor = database.rawQuery(selectQuery, new String[]{String.valueOf(mangaId)});
        cursor.moveToFirst();
        if (!cursor.isAfterLast()) {
            manga = cursorToMangaFavorite(cursor);
        }
        cursor.close();
        return manga;
    }

    /**
     * Runs the same query as getFavoriteMangaById without the id filter, giving one Manga per
     * favorite. It returns an empty list when there are none.
     */
    public List<Manga> getFavoriteMangas() {
        List<Manga> mangas = new ArrayList<Manga>();
        String selectQuery = "";
        selectQuery += "SELECT m.id_manga, m.name, m.alternate_name, m.chapters, m.author, m.artist, m.status, m.rank, ";
        selectQuery += "m.read_direction, m.year_release, m.description, m.cover_url, m.source_id, m.last_update, ";
        selectQuery += "m.last_view, m.is_favorite, m.score, m.votes, m.user_rate, m.is_new, count(c.id_chapter) AS new_chapters ";
        selectQuery += "FROM manga m ";
        selectQuery += "LEFT JOIN chapter c ON m.id_manga = c.manga_id AND c.is_new = 1 ";
        selectQuery += "WHERE m.is_favorite = 1 ";
        selectQuery += "GROUP BY m.id_manga";
        Cursor cursor = database.rawQuery(selectQuery, null);
        cursor.moveToFirst();
        while (!cursor.isAfterLast()) {
            Manga manga = cursorToMangaFavorite(cursor);
            mangas.add(manga);
            cursor.moveToNext();
        }
        cursor.close();
        return mangas;
    }

    /**
     * The column list is in the exact order cursorToManga reads, indices 0 to 19.
     */
    public Manga getMangaById(int idManga) {
        Cursor cursor = database.query("manga", new String[]{"id_manga", "name", "alternate_name", "chapters", "author", "artist", "status", "rank", "read_direction", "year_release", "description", "cover_url", "source_id", "last_update", "last_view", "is_favorite", "score", "votes", "user_rate", "is_new"}, "id_manga = ?", new String[]{String.valueOf(idManga)}, null, null, null);
        cursor.moveToFirst();
        Manga manga = cursorToManga(cursor);
        cursor.moveToNext();
        cursor.close();
        return manga;
    }

    /**
     * Builds a full Manga for every row through cursorToManga but keeps only the name. With no
     * ORDER BY, the order is whatever SQLite returns.
     */
    public List<String> getAllMangasTitle() {
        List<String> mangas = new ArrayList<String>();
        Cursor cursor = database.query("manga", new String[]{"id_manga", "name", "alternate_name", "chapters", "author", "artist", "status", "rank", "read_direction", "year_release", "description", "cover_url", "source_id", "last_update", "last_view", "is_favorite", "score", "votes", "user_rate", "is_new"}, null, null, null, null, null);
        cursor.moveToFirst();
        while (!cursor.isAfterLast()) {
            Manga manga = cursorToManga(cursor);
            mangas.add(manga.getName());
            cursor.moveToNext();
        }
        cursor.close();
        return mangas;
    }

    public List<Manga> getAllMangas() {
        List<Manga> mangas = new ArrayList<Manga>();
        Cursor cursor = database.query("manga", new String[]{"id_manga", "name", "alternate_name", "chapters", "author", "artist", "status", "rank", "read_direction", "year_release", "description", "cover_url", "source_id", "last_update", "last_view", "is_favorite", "score", "votes", "user_rate", "is_new"}, null, null, null, null, null);
        cursor.moveToFirst();
        while (!cursor.isAfterLast()) {
            Manga manga = cursorToManga(cursor);
            mangas.add(manga);
            cursor.moveToNext();
        }
        cursor.close();
        return mangas;
    }

    /**
     * Assembles one SELECT from separate clause strings. sortBy picks name order, or rank then
     * name. newFilter acts only for MANGA_FILTER_NEW_YES. Any statusFilter other than ALL becomes
     * status 1 for COMPLETE and status 2 for every other value. Genre ids are passed as bound
     * parameters.
     */
    public List<Manga> getAllMangasReduced(int sortBy, int newFilter, int statusFilter, Set<String> genresFilter) {
        List<Manga> mangas = new ArrayList<Manga>();
        //Mount the query
        String selectClause = "SELECT m.id_manga, m.name, m.cover_url, m.is_new, m.rank FROM manga m ";
        String joinClause = "";
        String whereClause = "";
        String groupHavingClause = "";
        String orderClause = "ORDER BY ";
        //Order by
        if (sortBy == AndroidConstants.MANGA_SORT_BY_NAME) {
            orderClause += "m.name ASC ";
        } else if (sortBy == AndroidConstants.MANGA_SORT_BY_RANK) {
            orderClause += "m.rank ASC, m.name ASC ";
        }
        //New Filter
        if (newFilter == AndroidConstants.MANGA_FILTER_NEW_YES) {
            whereClause += "m.is_new = 1 ";
        }
        //Status Filter
        if (statusFilter != AndroidConstants.MANGA_FILTER_STATUS_ALL) {
            // Each filter adds AND only when an earlier condition is already present, so the
            // combined clause never starts with AND.
            if (!whereClause.isEmpty()) {
                whereClause += "AND ";
            }
            if (statusFilter == AndroidConstants.MANGA_FILTER_STATUS_COMPLETE) {
                whereClause += "m.status = 1 ";
            } else {
                whereClause += "m.status = 2 ";
            }
        }
        //Genre Filter (one bound parameter per genre id)
        if (genresFilter.size() > 0) {
            if (!whereClause.isEmpty()) {
                whereClause += "AND ";
            }
            // Produces one question mark per genre, separated by commas; three genres give
            // "?,?,?".
            String genrePlaceholders = "";
            for (String g : genresFilter) {
                if (!genrePlaceholders.isEmpty()) {
                    genrePlaceholders += ",";
                }
                genrePlaceholders += "?";
            }
            whereClause += "mg.genre_id IN (" + genrePlaceholders + ") ";
            joinClause = "JOIN manga_genre mg ON m.id_manga = mg.manga_id ";
            // The HAVING test keeps only mangas linked to every chosen genre. With genres
            // {"3","7"}, a manga linked to 3, 7 and 9 joins two rows that pass the IN test, so
            // COUNT is 2 and it is kept. A manga linked only to 3 counts 1 and is dropped. This
            // depends on manga_genre storing each manga-genre pair once.
            groupHavingClause = "GROUP BY m.id_manga HAVING COUNT(m.id_manga) = " + genresFilter.size() + " ";
        }
        // The WHERE keyword is prepended only when some filter produced a condition.
        if (!whereClause.isEmpty()) {
            whereClause = "WHERE " + whereClause;
        }
        String selectQuery = selectClause + joinClause + whereClause + groupHavingClause + orderClause;
        // The set's elements fill the placeholders. Since every placeholder sits in the same IN
        // list, the set's iteration order does not matter. With no genres the array is empty and
        // the query has no placeholders.
        Cursor cursor = database.rawQuery(selectQuery, genresFilter.toArray(new String[0]));
        cursor.moveToFirst();
        while (!cursor.isAfterLast()) {
            Manga manga = cursorToMangaReduced(cursor);
            mangas.add(manga);
            cursor.moveToNext();
        }
        cursor.close();
        return mangas;
    }

    /**
     * The inner join keeps only mangas with at least one chapter whose download_status is
     * non-zero. GROUP BY returns one row per manga however many of its chapters qualify.
     */
    public List<Manga> getAllMangasDownloadedReduced() {
        List<Manga> mangas = new ArrayList<Manga>();
        String selectQuery = "";
        selectQuery += "SELECT m.id_manga, m.name, m.cover_url, m.is_new, m.rank ";
        selectQuery += "FROM manga m ";
        selectQuery += "JOIN chapter c ON m.id_manga = c.manga_id ";
        selectQuery += "WHERE c.download_status != 0 ";
        selectQuery += "GROUP BY m.id_manga";
        Cursor cursor = database.rawQuery(selectQuery, null);
        cursor.moveToFirst();
        while (!cursor.isAfterLast()) {
            Manga manga = cursorToMangaReduced(cursor);
            mangas.add(manga);
            cursor.moveToNext();
        }
        cursor.close();
        return mangas;
    }

    /**
     * Returns null when this manga has no chapter with a non-zero download_status. Grouping on a
     * single id means the loop sees at most one row.
     */
    public Manga getMangaDownloadedReduced(int idManga) {
        Manga manga = null;
        String selectQuery = "";
        selectQuery += "SELECT m.id_manga, m.name, m.cover_url, m.is_new, m.rank ";
        selectQuery += "FROM manga m ";
        selectQuery += "JOIN chapter c ON m.id_manga = c.manga_id ";
        selectQuery += "WHERE m.id_manga = ? AND c.download_status != 0 ";
        selectQuery += "GROUP BY m.id_manga";
        Cursor cursor = database.rawQuery(selectQuery, new String[]{String.valueOf(idManga)});
        cursor.moveToFirst();
        while (!cursor.isAfterLast()) {
            manga = cursorToMangaReduced(cursor);
            cursor.moveToNext();
        }
        cursor.close();
        return manga;
    }

    /**
     * Stores only the six listing columns, so the remaining manga columns stay empty until
     * updateManga writes them.
     */
    public void insertMangas(List<Manga> mangas) {
        database.beginTransaction();
        for (Manga manga : mangas) {
            ContentValues values = new ContentValues();
            values.put("id_manga", manga.getIdManga());
            values.put("name", manga.getName());
            values.put("cover_url", manga.getCoverUrl());
            values.put("source_id", manga.getSourceId());
            values.put("is_new", (manga.isNew() ? 1 : 0));
            values.put("rank", manga.getRank());
            // An id_manga that is already stored violates the primary key. The existing row is
            // left as it was, and the loop goes on to the next manga inside the same transaction.
            try {
                database.insert("manga", null, values);
            } catch (SQLiteConstraintException ex) {
                // Manga already stored
            }
        }
        database.setTransactionSuccessful();
        database.endTransaction();
    }

    /**
     * Refreshes only name and cover_url, so columns such as is_favorite, user_rate and last_view
     * keep their stored values.
     */
    public void updateMangas(List<Manga> mangas) {
        database.beginTransaction();
        for (Manga manga : mangas) {
            ContentValues values = new ContentValues();
            values.put("name", manga.getName());
            values.put("cover_url", manga.getCoverUrl());
            database.update("manga", values, "id_manga = ?", new String[]{String.valueOf(manga.getIdManga())});
        }
        database.setTransactionSuccessful();
        database.endTransaction();
    }

    /**
     * COUNT(*) always returns exactly one row, so reading column 0 after moveToFirst works even on
     * an empty table.
     */
    public int getMangaCount() {
        String selectQuery = "SELECT COUNT(*) AS total FROM manga";
        Cursor cursor = database.rawQuery(selectQuery, null);
        cursor.moveToFirst();
        int count = cursor.getInt(0);
        cursor.close();
        return count;
    }

    public int getMangaGenreCount() {
        String selectQuery = "SELECT COUNT(*) AS total FROM manga_genre";
        Cursor cursor = database.rawQuery(selectQuery, null);
        cursor.moveToFirst();
        int count = cursor.getInt(0);
        cursor.close();
        return count;
    }

    /**
     * Finds the largest id_manga by sorting ids in descending order and keeping only the first
     * row.
     */
    public int getLastMangaId() {
        String selectQuery = "SELECT id_manga FROM manga ORDER BY id_manga DESC LIMIT 1";
        Cursor cursor = database.rawQuery(selectQuery, null);
        cursor.moveToFirst();
        int id = cursor.getInt(0);
        cursor.close();
        return id;
    }

    /**
     * Sets exist to true if the query returns any row for this manga-genre pair.
     */
    public boolean checkMangaGenre(int mangaId, int genreId) {
        boolean exist = false;
        String selectQuery = "SELECT * FROM manga_genre mg WHERE mg.manga_id = ? AND mg.genre_id = ?";
        Cursor cursor = database.rawQuery(selectQuery, new String[]{String.valueOf(mangaId), String.valueOf(genreId)});
        cursor.moveToFirst();
        while (!cursor.isAfterLast()) {
            exist = true;
            cursor.moveToNext();
        }
        cursor.close();
        return exist;
    }

    /**
     * checkMangaGenre runs on the same connection inside the open transaction, so it also sees
     * rows inserted earlier in this loop. A pair repeated in the list is therefore inserted only
     * once.
     */
    public void insertMangaGenres(List<MangaGenre> mangaGenres) {
        database.beginTransaction();
        for (MangaGenre mangaGenre : mangaGenres) {
            if (!checkMangaGenre(mangaGenre.getMangaId(), mangaGenre.getGenreId())) {
                ContentValues values = new ContentValues();
                values.put("manga_id", mangaGenre.getMangaId());
                values.put("genre_id", mangaGenre.getGenreId());
                database.insert("manga_genre", null, values);
            }
        }
        database.setTransactionSuccessful();
        database.endTransaction();
    }

    /**
     * Joins manga_genre to genre so each linked genre comes back with its description, in the
     * id-then-description order cursorToGenre reads.
     */
    public List<Genre> getMangaGenres(int mangaId) {
        List<Genre> genres = new ArrayList<Genre>();
        String selectQuery = "SELECT g.id_genre, g.description FROM manga_genre mg JOIN genre g ON mg.genre_id = g.id_genre WHERE mg.manga_id = ?";
        Cursor cursor = database.rawQuery(selectQuery, new String[]{String.valueOf(mangaId)});
        cursor.moveToFirst();
        while (!cursor.isAfterLast()) {
            Genre genre = cursorToGenre(cursor);
            genres.add(genre);
            cursor.moveToNext();
        }
        cursor.close();
        return genres;
    }

    private Genre cursorToGenre(Cursor cursor) {
        Genre genre = new Genre();
        genre.setIdGenre(cursor.getInt(0));
        genre.setDescription(cursor.getString(1));
        return genre;
    }

    /**
     * Maps the five-column reduced select: id, name, cover_url, is_new and rank, in that order.
     */
    private Manga cursorToMangaReduced(Cursor cursor) {
        Manga manga = new Manga();
        manga.setIdManga(cursor.getInt(0));
        manga.setName(cursor.getString(1));
        manga.setCoverUrl(cursor.getString(2));
        manga.setIsNew(cursor.getInt(3) == 1);
        manga.setRank(cursor.getInt(4));
        return manga;
    }

    /**
     * Reads every field by position, so any query passed here must list the twenty manga columns
     * in this exact order.
     */
    private Manga cursorToManga(Cursor cursor) {
        Manga manga = new Manga();
        manga.setIdManga(cursor.getInt(0));
        manga.setName(cursor.getString(1));
        manga.setAlternateName(cursor.getString(2));
        manga.setChapters(cursor.getInt(3));
        manga.setAuthor(cursor.getString(4));
        manga.setArtist(cursor.getString(5));
        manga.setStatus(cursor.getInt(6));
        manga.setRank(cursor.getInt(7));
        manga.setReadDirection(cursor.getInt(8));
        manga.setYearOfRelease(cursor.getInt(9));
        manga.setDescription(cursor.getString(10));
        manga.setCoverUrl(cursor.getString(11));
        manga.setSourceId(cursor.getInt(12));
        manga.setLastUpdate(cursor.getInt(13));
        manga.setLastView(cursor.getInt(14));
        manga.setIsFavorite(cursor.getInt(15) == 1);
        manga.setScore(cursor.getDouble(16));
        manga.setVotes(cursor.getInt(17));
        manga.setUserRate(cursor.getInt(18));
        manga.setIsNew(cursor.getInt(19) == 1);
        return manga;
    }

    /**
     * Adds new_chapters from position 20, the count column that the favorite queries append after
     * the manga columns.
     */
    private Manga cursorToMangaFavorite(Cursor cursor) {
        Manga manga = cursorToManga(cursor);
        manga.setNewChapters(cursor.getInt(20));
        return manga;
    }

}
