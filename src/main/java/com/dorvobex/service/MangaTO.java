package com.dorvobex.service;

/**
 * What a chapter update request sends for one manga: its id and the stored chapter numbers, e.g.
 * "1,2,5".
 */
public class MangaTO {

    private int mangaId;
    private String chapters;

    public int getMangaId() {
        return mangaId;
    }

    public void setMangaId(int mangaId) {
        this.mangaId = mangaId;
    }

    public String getChapters() {
        return chapters;
    }

    public void setChapters(String chapters) {
        this.chapters = chapters;
    }
}
