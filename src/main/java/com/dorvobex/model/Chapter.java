/*
 * Serializable data holder for one chapter: its identity, owning manga, page count, release date
 * string, read and new flags, download state, last page reached and an optional list of pages. It
 * has no logic; each getter returns the field as stored, and ChapterService decides from idChapter
 * whether a save inserts or updates.
 */
package com.dorvobex.model;

import java.io.Serializable;
import java.util.List;

public class Chapter implements Serializable {

    /**
     * Zero means not yet stored: ChapterService.saveChapter inserts when this is 0 and updates
     * otherwise.
     */
    private int idChapter;
    /**
     * Chapter number within its manga; ChapterService joins these into comma lists, e.g. "1,2,5",
     * when asking the web service for updates.
     */
    private int number;
    private int pages;
    private String name;
    private String dateRelease;
    /**
     * Set to true by ChapterService on every chapter returned from an update fetch.
     */
    private boolean isNew;
    private boolean isRead;
    private String chapterUrl;
    private int mangaId;
    private int downloadStatus;
    private int lastPage;
    private String mangaName;
    /**
     * Held by reference: setPagesDownload stores the caller's list and getPagesDownload returns
     * that same list, so changes to it show through both.
     */
    private List<Page> pagesDownload;

    public String getMangaName() {
        return mangaName;
    }

    public void setMangaName(String mangaName) {
        this.mangaName = mangaName;
    }

    public int getIdChapter() {
        return idChapter;
    }

    public void setIdChapter(int idChapter) {
        this.idChapter = idChapter;
    }

    public int getNumber() {
        return number;
    }

    public void setNumber(int number) {
        this.number = number;
    }

    public int getPages() {
        return pages;
    }

    public void setPages(int pages) {
        this.pages = pages;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getDateRelease() {
        return dateRelease;
    }

    public void setDateRelease(String dateRelease) {
        this.dateRelease = dateRelease;
    }

    public boolean isNew() {
        return isNew;
    }

    public void setIsNew(boolean isNew) {
        this.isNew = isNew;
    }

    public boolean isRead() {
        return isRead;
    }

    public void setIsRead(boolean isRead) {
        this.isRead = isRead;
    }

    public String getChapterUrl() {
        return chapterUrl;
    }

    public void setChapterUrl(String chapterUrl) {
        this.chapterUrl = chapterUrl;
    }

    public int getMangaId() {
        return mangaId;
    }

    public void setMangaId(int mangaId) {
        this.mangaId = mangaId;
    }

    public void setDownloadStatus(int downloadStatus) {
        this.downloadStatus = downloadStatus;
    }

    public int getDownloadStatus() {
        return this.downloadStatus;
    }

    public List<Page> getPagesDownload() {
        return this.pagesDownload;
    }

    public void setPagesDownload(List<Page> pagesDownload) {
        this.pagesDownload = pagesDownload;
    }

    public int getLastPage() {
        return lastPage;
    }

    public void setLastPage(int lastPage) {
        this.lastPage = lastPage;
    }

}
