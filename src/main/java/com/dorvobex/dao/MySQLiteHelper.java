/*
 * SQLiteOpenHelper calls onCreate when the database file does not exist yet, and onUpgrade when
 * the stored version is below DATABASE_VERSION. Both paths end in initDatabase, which runs the
 * CREATE TABLE strings and then builds the chapter and page indexes. onUpgrade keeps no data,
 * because it drops every table before recreating them. dropAllTables and initDatabase are public,
 * and when passed null they open the writable database themselves.
 */
package com.dorvobex.dao;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

/**
 * Owns the schema of dorvobex.db and creates it on first open.
 */
public class MySQLiteHelper extends SQLiteOpenHelper {

    private Context context;
    private static final String DATABASE_NAME = "dorvobex.db";
    /**
     * Raising this number makes the next open call onUpgrade, which wipes and rebuilds every
     * table.
     */
    private static final int DATABASE_VERSION = 1;

    // Database creation sql statement
    private static final String CHAPTER_CREATE = "CREATE TABLE chapter ( id_chapter INTEGER PRIMARY KEY, number INTEGER, name TEXT, chapter_url TEXT, pages INTEGER, release_date TEXT, is_new INTEGER, is_read INTEGER, manga_id INTEGER, download_status INTEGER,  last_page INTEGER);";
    private static final String MANGA_CREATE = "CREATE TABLE manga ( id_manga INTEGER PRIMARY KEY, name TEXT, alternate_name TEXT, chapters INTEGER, author TEXT, artist TEXT, status INTEGER, rank INTEGER, read_direction INTEGER, year_release INTEGER, description TEXT, cover_url TEXT, source_id INTEGER, last_update INTEGER, last_view INTEGER, manga_url TEXT,  is_favorite INTEGER,  score REAL,  votes INTEGER,  user_rate REAL, is_new INTEGER);";
    private static final String PAGE_CREATE = "CREATE TABLE page ( id_page INTEGER PRIMARY KEY AUTOINCREMENT, chapter_id INTEGER, number INTEGER, page_url TEXT, download_status INTEGER);";
    private static final String GENRE_CREATE = "CREATE TABLE genre (  id_genre INTEGER PRIMARY KEY,  description TEXT );";
    /**
     * The composite key lets each manga-genre pair be stored only once, which MangaDAO's
     * genre-count filter relies on.
     */
    private static final String MANGA_GENRE_CREATE = "CREATE TABLE manga_genre (  manga_id INTEGER,  genre_id INTEGER,  PRIMARY KEY (manga_id, genre_id) );";
    private static final String COMMENT_CREATE = "CREATE TABLE comment (  id_comment INTEGER PRIMARY KEY AUTOINCREMENT,  text TEXT,  author TEXT,  datetime BIGINT,  manga_id INTEGER,  number INTEGER  );";

    public MySQLiteHelper(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
        this.context = context;
    }

    @Override
    public void onCreate(SQLiteDatabase database) {
        initDatabase(database);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        Log.w(MySQLiteHelper.class.getName(),
                "Upgrading database from version " + oldVersion + " to "
                + newVersion + ", which will destroy all old data");
        // Tables are dropped first because the CREATE TABLE statements have no IF NOT EXISTS and
        // would fail on tables that already exist.
        dropAllTables(db);
        onCreate(db);
    }

    /**
     * Each DROP TABLE IF EXISTS does nothing when its table is absent, so this runs without error
     * on an empty or partial schema.
     */
    public void dropAllTables(SQLiteDatabase database) {
        if (database == null) {
            database = this.getWritableDatabase();
        }

        database.execSQL("DROP TABLE IF EXISTS manga");
        database.execSQL("DROP TABLE IF EXISTS chapter");
        database.execSQL("DROP TABLE IF EXISTS page");
        database.execSQL("DROP TABLE IF EXISTS genre");
        database.execSQL("DROP TABLE IF EXISTS manga_genre");
        database.execSQL("DROP TABLE IF EXISTS config");
        database.execSQL("DROP TABLE IF EXISTS comment");
    }

    public void initDatabase(SQLiteDatabase database) {
        if (database == null) {
            database = this.getWritableDatabase();
        }

        // All tables are created before the indexes below, since CREATE INDEX needs its table to
        // exist.
        database.execSQL(MANGA_CREATE);
        database.execSQL(CHAPTER_CREATE);
        database.execSQL(PAGE_CREATE);
        database.execSQL(GENRE_CREATE);
        database.execSQL(MANGA_GENRE_CREATE);
        database.execSQL(COMMENT_CREATE);

        // These indexes speed up looking up a manga's chapters, by manga and by manga plus chapter
        // number. chapter_search does the same for looking up a chapter's pages.
        database.execSQL("CREATE INDEX manga_search ON chapter (manga_id);");
        database.execSQL("CREATE INDEX manga_search2 ON chapter (manga_id, number);");
        database.execSQL("CREATE INDEX chapter_search ON page (chapter_id);");
    }
}
