/*
 * Carries one manga together with its genre links, so MangaJSON's details lookup can return both
 * from the "manga" and "manga_genres" parts of a single web service response.
 */
package com.dorvobex.json;

import com.dorvobex.model.Manga;
import com.dorvobex.model.MangaGenre;

import java.util.List;

public class MangaGenreTO {
    private Manga manga;
    private List<MangaGenre> mangaGenres;

    public Manga getManga() {
        return manga;
    }

    public void setManga(Manga manga) {
        this.manga = manga;
    }

    public List<MangaGenre> getMangaGenres() {
        return mangaGenres;
    }

    public void setMangaGenres(List<MangaGenre> mangaGenres) {
        this.mangaGenres = mangaGenres;
    }
}
