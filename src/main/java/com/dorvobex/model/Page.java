/*
 * Serializable data holder for one page of a chapter, with its number, image and HTML page URLs
 * and a download state; it carries no logic.
 */
package com.dorvobex.model;

import java.io.Serializable;

public class Page implements Serializable {

    /**
     * Zero means not yet stored; PageService.savePage then looks for an existing row by chapterId
     * and number before choosing insert or update.
     */
    private int idPage;
    private int chapterId;
    private int number;
    private String pageUrl;
    private String htmlPageUrl;
    private int downloadStatus;

    public int getIdPage() {
        return idPage;
    }

    public void setIdPage(int idPage) {
        this.idPage = idPage;
    }

    public int getChapterId() {
        return chapterId;
    }

    public void setChapterId(int chapterId) {
        this.chapterId = chapterId;
    }

    public int getNumber() {
        return number;
    }

    public void setNumber(int number) {
        this.number = number;
    }

    public String getPageUrl() {
        return pageUrl;
    }

    public void setPageUrl(String pageUrl) {
        this.pageUrl = pageUrl;
    }

    public String getHtmlPageUrl() {
        return htmlPageUrl;
    }

    public void setHtmlPageUrl(String htmlPageUrl) {
        this.htmlPageUrl = htmlPageUrl;
    }

    public void setDownloadStatus(int downloadStatus) {
        this.downloadStatus = downloadStatus;
    }

    public int getDownloadStatus() {
        return this.downloadStatus ;
    }
}
