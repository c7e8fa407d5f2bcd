/*
 * Connects chapter storage with the remote web service. Every local method opens the shared
 * ChapterDAO, makes one DAO call and closes it, so callers need no open or close of their own. The
 * JSON methods instead build a ChapterJSON or PageJSON per call and touch no storage. The update
 * fetches read the stored chapters of each manga, send their numbers as comma lists and mark every
 * chapter that comes back as new.
 */
package com.dorvobex.service;

import android.content.Context;

import com.dorvobex.constants.WebServiceConstants;
import com.dorvobex.dao.ChapterDAO;
import com.dorvobex.json.ChapterJSON;
import com.dorvobex.json.PageJSON;
import com.dorvobex.model.Chapter;
import com.dorvobex.model.Manga;
import com.dorvobex.model.Page;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;

public class ChapterService {

    /**
     * Built once per service and reused across calls; each method brackets its use with open and
     * close.
     */
    private ChapterDAO chapterDAO;

    public ChapterService(Context context) {
        this.chapterDAO = new ChapterDAO(context);
    }

    /**
     * Inserts when idChapter is 0 and updates otherwise, then returns the same object it was
     * given.
     */
    public Chapter saveChapter(Chapter chapter) {
        this.chapterDAO.open();

        if (chapter.getIdChapter() == 0) {
            this.chapterDAO.insertChapter(chapter);
        } else {
            this.chapterDAO.updateChapter(chapter);
        }

        this.chapterDAO.close();

        return chapter;
    }

    public List<Chapter> fetchDownloadMangas() {
        this.chapterDAO.open();

        List<Chapter> chapters = this.chapterDAO.getChaptersDownload();

        this.chapterDAO.close();

        return chapters;
    }

    public List<Chapter> fetchAllChaptersByMangaId(int mangaId) {
        this.chapterDAO.open();
        List<Chapter> chapters = this.chapterDAO.getAllChaptersByMangaId(mangaId);
        this.chapterDAO.close();

        return chapters;
    }

    public Chapter fetchLastChapterByMangaId(int mangaId) {
        this.chapterDAO.open();
        Chapter chapter = this.chapterDAO.getLastChapterByMangaId(mangaId);
        this.chapterDAO.close();

        return chapter;
    }

    public List<Chapter> fetchAllDownloadedChaptersByMangaId(int mangaId) {
        this.chapterDAO.open();
        List<Chapter> chapters = this.chapterDAO.getAllDownloadedChaptersByMangaId(mangaId);
        this.chapterDAO.close();

        return chapters;
    }

    public int fetchChaptersCountByMangaId(int mangaId) {
        this.chapterDAO.open();
        int chaptersCount = this.chapterDAO.getChaptersCountByMangaId(mangaId);
        this.chapterDAO.close();

        return chaptersCount;
    }

    public Chapter fetchChapterByMangaIdAndChapterNumber(int mangaId, int chapterNumber) {
        this.chapterDAO.open();
        Chapter chapter = this.chapterDAO.getChapterByMangaIdAndChapterNumber(mangaId, chapterNumber);
        this.chapterDAO.close();

        return chapter;
    }

    public void insertChapters(List<Chapter> chapters) {
        this.chapterDAO.open();
        this.chapterDAO.insertChapters(chapters);
        this.chapterDAO.close();
    }

    /**
     * Remote call only; nothing is written to storage here.
     */
    public List<Chapter> fetchChaptersJSON(int mangaId) throws IOException, JSONException {
        return new ChapterJSON().getChaptersFromManga(WebServiceConstants.FETCH_ALL_CHAPTERS, mangaId);
    }

    /**
     * For each manga, lists its stored chapter numbers as a comma string, e.g. chapters 1, 2 and 5
     * give "1,2,5" and no chapters give "". It then sends all manga in one request and flags every
     * returned chapter as new. Each fetchAllChaptersByMangaId call opens and closes the DAO, so n
     * manga cost n open and close pairs.
     */
    public List<Chapter> fetchMangaChaptersUpdateJSON(List<Manga> mangas) throws IOException, JSONException {
        List<MangaTO> mangaTOs = new ArrayList<MangaTO>();
        List<Chapter> chapters ;
        StringBuilder sb = new StringBuilder();

        for ( Manga m : mangas ) {
            chapters = fetchAllChaptersByMangaId(m.getIdManga());
            // Clears the builder between manga; without it each string would carry the numbers of
            // the manga before it.
            sb.setLength(0);

            for (int i = 0; i < chapters.size(); i++) {
                // The first number gets no leading comma; each later one is preceded by one.
                if ( i == 0 )
                    sb.append(chapters.get(i).getNumber());
                else {
                    sb.append(",");
                    sb.append(chapters.get(i).getNumber());
                }
            }
            MangaTO mangaTO = new MangaTO();
            mangaTO.setMangaId(m.getIdManga());
            mangaTO.setChapters(sb.toString());
            mangaTOs.add(mangaTO);
        }

        ChapterJSON chapterJSON = new ChapterJSON();
        chapters =  chapterJSON.getMangaChaptersUpdate(WebServiceConstants.FETCH_MANGA_CHAPTERS_UPDATE, mangaTOs);

        // Marks every returned chapter as new before handing the list back.
        for ( Chapter chapter : chapters ) {
            chapter.setIsNew(true);
        }

        return chapters;
    }

    /**
     * Single-manga form of fetchMangaChaptersUpdateJSON: same comma list of stored chapter
     * numbers, one entry in the request, and every returned chapter flagged as new.
     */
    public List<Chapter> fetchMangaChapterUpdateJSON(Manga manga) throws IOException, JSONException {
        List<MangaTO> mangaTOs = new ArrayList<MangaTO>();
        ChapterJSON chapterJSON = new ChapterJSON();
        List<Chapter> chaptersTemp =  fetchAllChaptersByMangaId(manga.getIdManga());
        StringBuilder sb = new StringBuilder();
        List<Chapter> chapters;

        sb.setLength(0);

        for (int i = 0; i < chaptersTemp.size(); i++) {
            if ( i == 0 )
                sb.append(chaptersTemp.get(i).getNumber());
            else {
                sb.append(",");
                sb.append(chaptersTemp.get(i).getNumber());
            }
        }

        MangaTO mangaTO = new MangaTO();
        mangaTO.setMangaId(manga.getIdManga());
        mangaTO.setChapters(sb.toString());
        mangaTOs.add(mangaTO);

        chapters = chapterJSON.getMangaChaptersUpdate(WebServiceConstants.FETCH_MANGA_CHAPTERS_UPDATE, mangaTOs);
        for ( Chapter ch : chapters ) {
            ch.setIsNew(true);
        }

        return chapters;
    }

    /**
     * Hands the whole list to one DAO call inside a single open and close.
     */
    public void updateDownloadStatus(List<Chapter> chapters) {
        this.chapterDAO.open();
        this.chapterDAO.updateDownloadStatus(chapters);
        this.chapterDAO.close();
    }

    public void updateDownloadStatus(Chapter chapter) {
        this.chapterDAO.open();
        this.chapterDAO.updateDownloadStatus(chapter);
        this.chapterDAO.close();
    }

    public void updateIsReadStatus(Chapter chapter) {
        this.chapterDAO.open();
        this.chapterDAO.updateIsReadStatus(chapter);
        this.chapterDAO.close();
    }

    /**
     * Joins the chapter ids into a comma string, e.g. ids 7 and 9 give "7,9", and an empty input
     * list gives an empty string. Returns what the DAO's getChaptersWithoutPages gives for that
     * string.
     */
    public List<Chapter> fetchChaptersWithoutPages(List<Chapter> chapters) {
        StringBuilder sb = new StringBuilder();
        for ( int i = 0; i < chapters.size(); i++ ) {
            if (i == 0)
                sb.append(chapters.get(i).getIdChapter());
            else {
                sb.append(",");
                sb.append(chapters.get(i).getIdChapter());
            }
        }

        String chaptersId = sb.toString();

        this.chapterDAO.open();

        List<Chapter>  chapterWithoutPages = chapterDAO.getChaptersWithoutPages(chaptersId);

        this.chapterDAO.close();

        return chapterWithoutPages;
    }

    /**
     * Builds the same comma string of chapter ids as fetchChaptersWithoutPages and asks the web
     * service for their pages in one request; nothing is stored.
     */
    public List<Page> fetchChaptersPagesJSON(List<Chapter> chapters) throws IOException, JSONException {
        StringBuilder sb = new StringBuilder();
        for ( int i = 0; i < chapters.size(); i++ ) {
            if (i == 0)
                sb.append(chapters.get(i).getIdChapter());
            else {
                sb.append(",");
                sb.append(chapters.get(i).getIdChapter());
            }
        }

        String chaptersId = sb.toString();

        return new PageJSON().getChaptersPages(WebServiceConstants.FETCH_CHAPTERS_PAGES, chaptersId);
    }
}
