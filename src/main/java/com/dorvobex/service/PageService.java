/*
 * Stores pages through a PageDAO, opening and closing it around each call, and fetches a chapter's
 * pages from the web service. savePage merges by chapter id and page number, and the
 * downloaded-URL method maps stored URLs to the file names the download code generates.
 */
package com.dorvobex.service;

import android.content.Context;

import com.dorvobex.constants.WebServiceConstants;
import com.dorvobex.dao.PageDAO;
import com.dorvobex.download.DownloadManager;
import com.dorvobex.json.PageJSON;
import com.dorvobex.model.Page;

import java.io.IOException;
import java.util.List;

import org.json.JSONException;

public class PageService {

    private PageDAO pageDAO;

    public PageService(Context context) {
        this.pageDAO = new PageDAO(context);
    }

    /**
     * With idPage 0 the page is matched on chapterId and number: no match inserts it, a match
     * updates that row in place. E.g. a new page 3 of chapter 12 is inserted the first time and
     * updates the same row on a second save. A nonzero id updates by id.
     */
    public Page savePage(Page page) {
        this.pageDAO.open();

        if (page.getIdPage() == 0) {

            if (pageDAO.getPageByChapterIdAndPageNumber(page.getChapterId(), page.getNumber()) == null) {
                this.pageDAO.insertPage(page);
            } else {
                this.pageDAO.updatePageByChapterIdAndPageNumber(page);
            }
        } else {
            this.pageDAO.updatePage(page);
        }

        this.pageDAO.close();

        return page;
    }

    public List<String> getAllDownloadedPagesURLAsHash() {
        this.pageDAO.open();
        List<String> pageURLs = this.pageDAO.getAllDownloadedPagesURL();
        this.pageDAO.close();

        // Runs after close since it needs no storage; replaces each URL in the returned list in
        // place with the name DownloadManager.fileNameGenerator makes from it.
        for ( int i = 0; i < pageURLs.size(); i++) {
            pageURLs.set(i, DownloadManager.fileNameGenerator.generate(pageURLs.get(i)));
        }

        return pageURLs;
    }

    public int deletePagesByChapterId(int chapterId) {
        this.pageDAO.open();
        int affectedRows = this.pageDAO.deletePagesByChapterId(chapterId);
        this.pageDAO.close();

        return affectedRows;
    }

    public int fetchPagesCountByChapterId(int chapterId) {
        this.pageDAO.open();
        int counter = this.pageDAO.getPagesCountByChapterId(chapterId);
        this.pageDAO.close();

        return counter;
    }

    public List<Page> fetchAllPagesByChapterId(int chapterId) {
        this.pageDAO.open();

        List<Page> pages = this.pageDAO.getAllPagesByChapterId(chapterId);
        this.pageDAO.close();

        return pages;

    }

    public void insertPages(List<Page> pages) {
        this.pageDAO.open();
        this.pageDAO.insertPages(pages);
        this.pageDAO.close();
    }

    public List<Page> fetchAllPagesByChapterIdJSON(int chapterId) throws IOException, JSONException {
        return new PageJSON().getPagesFromChapter(WebServiceConstants.FETCH_ALL_PAGES, chapterId);
    }

    public Page fetchPageByChapterIdAndPageNumber(int chapterId, int pageNumber) {
        this.pageDAO.open();
        Page page = this.pageDAO.getPageByChapterIdAndPageNumber(chapterId, pageNumber);
        this.pageDAO.close();

        return page;
    }
}
