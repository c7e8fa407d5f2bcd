/*
 * Reads and writes rows of the chapter table through the database handle inherited from BaseDAO.
 * Most reads select the same eleven columns in a fixed order and turn each row into a Chapter with
 * cursorToChapter, which reads by column position. Batch inserts and status updates run inside a
 * transaction that setTransactionSuccessful then endTransaction commits. getChaptersDownload joins
 * pages and manga names and folds the flat result back into one Chapter per id, each with its list
 * of pages.
 */
package com.dorvobex.dao;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import com.dorvobex.model.Chapter;
import com.dorvobex.model.Page;

import java.util.ArrayList;
import java.util.List;

public class ChapterDAO extends BaseDAO {

    public ChapterDAO(Context context) {
        super(context);
    }

    /**
     * Inserts one chapter without an id, so the database assigns it, and writes that new id back
     * into the same object it returns.
     */
    public Chapter insertChapter(Chapter chapter) {

        // Se coloca el capitulo en un ContentValues para poder insertarlo a la bd
        ContentValues values = new ContentValues();

        values.put("name", chapter.getName());
        values.put("chapter_url", chapter.getChapterUrl());
        values.put("number", chapter.getNumber());
        values.put("pages", chapter.getPages());
        values.put("release_date", chapter.getDateRelease());
        values.put("is_new", chapter.isNew());
        values.put("is_read", chapter.isRead());
        values.put("manga_id", chapter.getMangaId());
        values.put("download_status", chapter.getDownloadStatus());
        // New chapters start with last_page -1 here and in insertChapters; updateChapter is the
        // method in this class that writes the chapter's own last_page.
        values.put("last_page", -1);

        // SQLiteDatabase.insert returns the new row id, or -1 if the insert fails, so a failed
        // insert leaves the chapter with id -1.
        int idChapter = (int) database.insert("chapter", null, values);

        chapter.setIdChapter(idChapter);

        return chapter;
    }

    /**
     * chapterIds is placed verbatim inside the IN clause, so it must be a comma-separated list of
     * ids such as "3,7,9"; the LEFT JOIN with p.id_page IS NULL keeps only chapters that have no
     * page rows.
     */
    public List<Chapter> getChaptersWithoutPages(String chapterIds) {
        List<Chapter> chapters = new ArrayList<Chapter>();

        Cursor cursor = database
                .rawQuery("SELECT c.id_chapter, c.name, c.chapter_url, c.number, c.pages, c.release_date, c.is_new, c.is_read, c.manga_id, c.download_status, c.last_page" +
                        " FROM chapter c" +
                        " LEFT JOIN page p ON p.chapter_id = c.id_chapter" +
                        " WHERE c.id_chapter IN (" + chapterIds + ") AND p.id_page IS NULL " +
                        " ORDER BY c.id_chapter", null);

        cursor.moveToFirst();

        // On an empty result moveToFirst leaves the cursor after the last row, so the loop is
        // skipped and an empty list is returned.
        while(!cursor.isAfterLast()) {

            Chapter chapter = cursorToChapter(cursor);

            chapters.add(chapter);
            cursor.moveToNext();
        }

        cursor.close();

        return chapters;
    }


    /**
     * Returns chapters whose download_status is neither 0 nor 4, each with the pages already
     * stored for it.
     */
    public List<Chapter> getChaptersDownload() {

        List<Chapter> chapters = new ArrayList<Chapter>();

        // Columns 10 to 13 are the page, 14 is the manga name and 15 the chapter's last_page.
        // cursorToChapterDownloadPage depends on these positions.
        Cursor cursor = database
                .rawQuery("SELECT c.id_chapter, c.name, c.chapter_url, c.number, c.pages, c.release_date, c.is_new, c.is_read, c.manga_id, c.download_status, " +
                                "p.id_page, p.number, p.page_url, p.chapter_id, " +
                                "m.name, c.last_page " +
                                "FROM chapter c " +
                                "LEFT JOIN page p ON p.chapter_id = c.id_chapter " +
                                "LEFT JOIN manga m ON m.id_manga = c.manga_id " +
                                "WHERE c.download_status != 0 AND c.download_status != 4" +
                                " ORDER BY c.id_chapter",
                        null);

        cursor.moveToFirst();

        while(!cursor.isAfterLast()) {

            // The query yields one row per page, ordered by id_chapter, so a new Chapter starts
            // whenever the id differs from the last one added. Example: rows (5, page 1), (5, page
            // 2), (8, no page) give chapter 5 with two pages and chapter 8 with none.
            if(chapters.size() == 0 || cursor.getInt(0) != chapters.get(chapters.size()-1).getIdChapter()) {
                Chapter chapter = cursorToChapter(cursor);
                // cursorToChapter read the page id in column 10 as last_page.
                chapter.setLastPage(cursor.getInt(15));
                chapter.setPagesDownload(new ArrayList<Page>());
                chapters.add(chapter);
                // Through the LEFT JOIN on manga, this is null when no manga row matches.
                chapter.setMangaName(cursor.getString(14));
            }

            // A chapter without pages arrives as one row whose page columns are NULL, which getInt
            // reads as 0, so 0 means no page here, and a page whose id is 0 is also left out.
            if(cursor.getInt(10) != 0) {
                Page page = cursorToChapterDownloadPage(cursor);
                chapters.get(chapters.size()-1).getPagesDownload().add(page);

                // Overwrites pages with the count loaded so far, so after the loop it equals the
                // number of page rows found; a chapter with no page rows keeps the stored pages
                // value.
                chapters.get(chapters.size()-1).setPages(chapters.get(chapters.size()-1).getPagesDownload().size());
            }

            cursor.moveToNext();
        }


        cursor.close();
        return chapters;
    }

    /**
     * Inserta una lista de capitulos a la bd
     * @param chapters
     */
    public void insertChapters(List<Chapter> chapters) {
        // Abre una transaccion
        database.beginTransaction();


        // Se crea un ContentValue para poder insertar
        ContentValues values = new ContentValues();

        // A single ContentValues is reused and cleared for each chapter, so no value from the
        // previous chapter carries over.
        for(Chapter chapter : chapters) {

            values.clear();

            // Unlike insertChapter, the id comes from the chapter object, so the rows keep the ids
            // they already carry.
            values.put("id_chapter", chapter.getIdChapter());
            values.put("name", chapter.getName());
            values.put("number", chapter.getNumber());
            values.put("pages", chapter.getPages());
            values.put("release_date", chapter.getDateRelease());
            values.put("is_new", chapter.isNew());
            values.put("is_read", chapter.isRead());
            values.put("manga_id", chapter.getMangaId());
            values.put("download_status", chapter.getDownloadStatus());
            values.put("chapter_url", chapter.getChapterUrl());
            values.put("last_page", -1);

            // insert reports a failed row by returning -1 rather than throwing, so the loop goes
            // on and the transaction still commits the other rows.
            database.insert("chapter", null, values);
        }


        database.setTransactionSuccessful();
        database.endTransaction();
    }


    /**
     * Marca una lista de capitulos con el estado de descarga 1 en la bd
     * @param chapters
     */
    public void updateDownloadStatus(List<Chapter> chapters) {
        // Abre una transaccion
        database.beginTransaction();


        // Se crea un ContentValue para poder actualizar
        ContentValues values = new ContentValues();

        for(Chapter chapter : chapters) {

            values.clear();

            // Writes status 1 for every listed chapter, whatever status each object holds; the
            // Chapter objects themselves are left unchanged.
            values.put("download_status", 1);

            database.update("chapter", values, "id_chapter = ?", new String[]{String.valueOf(chapter.getIdChapter())});
        }

        database.setTransactionSuccessful();
        database.endTransaction();
    }

    public void updateIsReadStatus(Chapter chapter) {
        database.beginTransaction();


        // Se crea un ContentValue para poder actualizar
        ContentValues values = new ContentValues();

        // The read flag is stored as 1 or 0, the same values cursorToChapter turns back into a
        // boolean.
        values.put("is_read", chapter.isRead() ? 1 : 0);

        database.update("chapter", values, "id_chapter = ?", new String[]{String.valueOf(chapter.getIdChapter())});


        database.setTransactionSuccessful();
        database.endTransaction();
    }

    public void updateDownloadStatus(Chapter chapter) {

        database.beginTransaction();

        // Se crea un ContentValue para poder actualizar
        ContentValues values = new ContentValues();

        // Unlike the list overload, this writes whatever status the chapter object carries.
        values.put("download_status", chapter.getDownloadStatus());

        database.update("chapter", values, "id_chapter = ?", new String[]{String.valueOf(chapter.getIdChapter())});

        database.setTransactionSuccessful();
        database.endTransaction();
    }


    /**
     * Retorna la cantidad de capitulos de un manga que hay en la bd
     */
    public int getChaptersCountByMangaId(int mangaId) {
        // COUNT(*) always yields exactly one row, which is 0 when the manga has no chapters, so
        // column 0 can be read right after moveToFirst without an empty check.
        Cursor cursor = database
                .rawQuery("SELECT COUNT(*) AS total FROM chapter WHERE manga_id = ?", new String[]{String.valueOf(mangaId)});

        cursor.moveToFirst();
        int count = cursor.getInt(0);
        cursor.close();

        return count;
    }

    /**
     * Actualiza un capitulo en la base de datos segun su id.
     * @param chapter
     */
    public Chapter updateChapter(Chapter chapter) {

        // Overwrites every column except the id, including last_page, which the insert methods
        // always set to -1.
        ContentValues values = new ContentValues();

        values.put("name", chapter.getName());
        values.put("chapter_url", chapter.getChapterUrl());
        values.put("number", chapter.getNumber());
        values.put("pages", chapter.getPages());
        values.put("release_date", chapter.getDateRelease());
        values.put("is_new", chapter.isNew());
        values.put("is_read", chapter.isRead());
        values.put("manga_id", chapter.getMangaId());
        values.put("download_status", chapter.getDownloadStatus());
        values.put("last_page", chapter.getLastPage());

        // If no row has this id, update changes nothing and raises no error, and the chapter is
        // returned as passed in.
        database.update("chapter", values, "id_chapter = ?", new String[]{String.valueOf(chapter.getIdChapter())});

        return chapter;
    }


    /**
     * Retorna los capitulos descargados (estado 3 o 4) de un manga
     * @param mangaId
     */
    public List<Chapter> getAllDownloadedChaptersByMangaId(int mangaId) {
        List<Chapter> chapters = new ArrayList<Chapter>();

        // The columns are listed in the order cursorToChapter reads them, positions 0 to 10.
        Cursor cursor = database
                .rawQuery("SELECT id_chapter, name, chapter_url, number, " +
                        "pages, release_date, is_new, is_read, " +
                        "manga_id, download_status, last_page" +
                        " FROM chapter" +
                        " WHERE manga_id = ? " +
                        "AND (download_status = 3 OR download_status = 4) " +
                        "  ORDER BY number DESC", new String[]{String.valueOf(mangaId)});


        cursor.moveToFirst();

        while(!cursor.isAfterLast()) {

            Chapter chapter = cursorToChapter(cursor);

            chapters.add(chapter);

            cursor.moveToNext();
        }

        cursor.close();

        return chapters;
    }





    /**
     * Retorna todos los capitulos relacionados a un manga
     * @param mangaId
     */
    public List<Chapter> getAllChaptersByMangaId(int mangaId) {
        List<Chapter> chapters = new ArrayList<Chapter>();

        Cursor cursor = database
                .rawQuery("SELECT id_chapter, name, chapter_url, number, " +
                        "pages, release_date, is_new, is_read, " +
                        "manga_id, download_status, last_page" +
                        " FROM chapter" +
                        " WHERE manga_id = ? ORDER BY number DESC", new String[]{String.valueOf(mangaId)});


        cursor.moveToFirst();

        while(!cursor.isAfterLast()) {

            Chapter chapter = cursorToChapter(cursor);

            chapters.add(chapter);

            cursor.moveToNext();
        }

        cursor.close();

        return chapters;
    }


    public Chapter getChapterByMangaIdAndChapterNumber(int mangaId, int chapterNumber) {
        Chapter chapter = null;

        Cursor cursor = database
                .rawQuery("SELECT id_chapter, name, chapter_url, number, " +
                        "pages, release_date, is_new, is_read, " +
                        "manga_id, download_status, last_page" +
                        " FROM chapter" +
                        " WHERE manga_id = ? AND number = ?", new String[]{String.valueOf(mangaId), String.valueOf(chapterNumber)});


        cursor.moveToFirst();

        // Returns null when no chapter matches; if several rows share the number, the one read
        // last is returned.
        while(!cursor.isAfterLast()) {

            chapter = cursorToChapter(cursor);

            cursor.moveToNext();
        }

        cursor.close();

        return chapter;
    }


    /**
     * Retorna el ultimo capitulo de un manga
     * @param mangaId
     */
    public Chapter getLastChapterByMangaId(int mangaId) {
        Chapter chapter = null;

        // Last means highest id_chapter, not highest chapter number; the result is null when the
        // manga has no chapters.
        Cursor cursor = database
                .rawQuery("SELECT id_chapter, name, chapter_url, number, " +
                "pages, release_date, is_new, is_read, " +
                "manga_id, download_status, last_page" +
                " FROM chapter" +
                " WHERE manga_id = ? ORDER BY id_chapter DESC LIMIT 1", new String[]{String.valueOf(mangaId)});


        cursor.moveToFirst();

        while(!cursor.isAfterLast()) {

            chapter = cursorToChapter(cursor);

            cursor.moveToNext();
        }

        cursor.close();

        return chapter;
    }



    /**
     * Crea una nueva instancia de Chapter apartir de
     * una fila en un cursor
     * @param cursor
     */
    private Chapter cursorToChapter(Cursor cursor) {

        Chapter chapter = new Chapter();

        chapter.setIdChapter(cursor.getInt(0));
        chapter.setName(cursor.getString(1));
        chapter.setChapterUrl(cursor.getString(2));
        chapter.setNumber(cursor.getInt(3));
        chapter.setPages(cursor.getInt(4));
        chapter.setDateRelease(cursor.getString(5));
        // Any nonzero stored value reads as true.
        chapter.setIsNew(cursor.getInt(6) != 0);
        chapter.setIsRead(cursor.getInt(7) != 0);
        chapter.setMangaId(cursor.getInt(8));
        chapter.setDownloadStatus(cursor.getInt(9));
        // Column 10 must be last_page here. getChaptersDownload, whose column 10 is a page id, sets
        // last_page again from its own column.
        chapter.setLastPage(cursor.getInt(10));

        return chapter;
    }



    /**
     * Valid only for a cursor laid out like the getChaptersDownload query.
     */
    private Page cursorToChapterDownloadPage(Cursor cursor) {

        Page page = new Page();

        page.setIdPage(cursor.getInt(10));
        page.setNumber(cursor.getInt(11));
        page.setPageUrl(cursor.getString(12));
        page.setChapterId(cursor.getInt(13));

        return page;
    }
}
