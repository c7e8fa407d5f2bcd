package com.dorvobex.model;

/**
 * One link between a manga and a genre, a row of the manga_genre table.
 */
public class MangaGenre {

    private int mangaId;
    private int genreId;

    public int getMangaId() {
        return mangaId;
    }

    public void setMangaId(int mangaId) {
        this.mangaId = mangaId;
    }

    public int getGenreId() {
        return genreId;
    }

    public void setGenreId(int genreId) {
        this.genreId = genreId;
    }
}
