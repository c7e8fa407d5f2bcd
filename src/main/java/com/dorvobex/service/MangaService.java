/*
 * Gives one entry point for manga data, both the local store behind MangaDAO and the web service
 * behind MangaJSON. Each local method opens the shared DAO, makes one call and closes it, so no
 * method leaves it open. Remote methods build a fresh MangaJSON and store nothing. Besides manga
 * rows it handles manga genre links, rank updates, favorite and new flags, and the remote rating
 * and revision number.
 */
package com.dorvobex.service;

import android.content.Context;

import com.dorvobex.constants.WebServiceConstants;
import com.dorvobex.dao.MangaDAO;
import com.dorvobex.json.MangaGenreTO;
import com.dorvobex.json.MangaJSON;
import com.dorvobex.model.Genre;
import com.dorvobex.model.Manga;
import com.dorvobex.model.MangaGenre;

import java.io.IOException;
import java.util.List;
import java.util.Set;

import org.json.JSONException;

public class MangaService {

    /**
     * Created once in the constructor and reused; opened and closed again on every local call.
     */
    private MangaDAO mangaDAO;

    public MangaService(Context context) {
        this.mangaDAO = new MangaDAO(context);
    }

    public List<Manga> fetchAllMangas() {
        this.mangaDAO.open();
        List<Manga> mangas = this.mangaDAO.getAllMangas();
        this.mangaDAO.close();

        return mangas;
    }

    /**
     * Passes the sort, new, status and genre filters to the DAO unchanged; their meaning and
     * allowed values are set there.
     */
    public List<Manga> fetchAllMangasReduced(int orderBy, int isNew, int status, Set<String> genres) {
        this.mangaDAO.open();
        List<Manga> mangas = this.mangaDAO.getAllMangasReduced(orderBy, isNew, status, genres);
        this.mangaDAO.close();

        return mangas;
    }

    public List<Manga> fetchFavoriteMangas() {
        this.mangaDAO.open();
        List<Manga> favoriteMangas = this.mangaDAO.getFavoriteMangas();
        this.mangaDAO.close();

        return favoriteMangas;
    }

    public Manga fetchFavoriteMangaById(int idManga) {
        this.mangaDAO.open();
        Manga favoriteMangas = this.mangaDAO.getFavoriteMangaById(idManga);
        this.mangaDAO.close();

        return favoriteMangas;
    }

    public Manga fetchMangaById(int idManga) {
        this.mangaDAO.open();
        Manga manga = this.mangaDAO.getMangaById(idManga);
        this.mangaDAO.close();

        return manga;
    }

    public List<String> fetchAllMangasTitle() {
        this.mangaDAO.open();
        List<String> mangas = this.mangaDAO.getAllMangasTitle();
        this.mangaDAO.close();

        return mangas;
    }

    public void updateRank(List<Manga> mangas) {
        this.mangaDAO.open();
        this.mangaDAO.updateRank(mangas);
        this.mangaDAO.close();
    }

    /**
     * Only updates: a manga whose idManga is 0 is not written at all, and the object is returned
     * as given.
     */
    public Manga saveManga(Manga manga) {
        this.mangaDAO.open();

        if (manga.getIdManga() != 0) {
            this.mangaDAO.updateManga(manga);
        }

        this.mangaDAO.close();

        return manga;
    }

    public void insertMangas(List<Manga> mangas) {
        this.mangaDAO.open();
        this.mangaDAO.insertMangas(mangas);
        this.mangaDAO.close();
    }

    public void updateMangas(List<Manga> mangas) {
        this.mangaDAO.open();
        this.mangaDAO.updateMangas(mangas);
        this.mangaDAO.close();
    }

    /**
     * Writes through the DAO and returns the same object it was given.
     */
    public Manga updateFavorite(Manga manga) {
        this.mangaDAO.open();

        this.mangaDAO.updateFavorite(manga);

        this.mangaDAO.close();

        return manga;
    }

    public Manga updateIsNew(Manga manga) {
        this.mangaDAO.open();

        this.mangaDAO.updateIsNew(manga);

        this.mangaDAO.close();

        return manga;
    }

    public int fetchMangaCount() {
        this.mangaDAO.open();
        int total = this.mangaDAO.getMangaCount();
        this.mangaDAO.close();

        return total;
    }

    public int fetchMangaGenreCount() {
        this.mangaDAO.open();
        int total = this.mangaDAO.getMangaGenreCount();
        this.mangaDAO.close();

        return total;
    }

    public int fetchMangaLastId() {
        this.mangaDAO.open();
        int mangaId = this.mangaDAO.getLastMangaId();
        this.mangaDAO.close();

        return mangaId;
    }

    /**
     * Adds manga-genre links in one DAO call; fetchMangaGenres reads them back per manga as Genre
     * objects.
     */
    public void insertMangaGenres(List<MangaGenre> mangaGenres) {
        this.mangaDAO.open();
        this.mangaDAO.insertMangaGenres(mangaGenres);
        this.mangaDAO.close();
    }

    public List<Genre> fetchMangaGenres(int mangaId) {
        this.mangaDAO.open();
        List<Genre> genres = this.mangaDAO.getMangaGenres(mangaId);
        this.mangaDAO.close();

        return genres;
    }

    /**
     * Both downloaded-manga methods call the DAO's reduced variants, one for every downloaded
     * manga and one for a single id.
     */
    public List<Manga> fetchMangasDownloaded() {
        this.mangaDAO.open();
        List<Manga> mangas = this.mangaDAO.getAllMangasDownloadedReduced();
        this.mangaDAO.close();

        return mangas;
    }

    public Manga fetchMangaDownloaded(int idManga) {
        this.mangaDAO.open();

        Manga manga = this.mangaDAO.getMangaDownloadedReduced(idManga);
        this.mangaDAO.close();
        return manga;
    }

    /**
     * Sends the given manga id to the new-manga endpoint; fetchAllMangasJSON uses the same call
     * with the all-manga endpoint and -1 in place of an id.
     */
    public List<Manga> fetchNewMangasJSON(int mangaId) throws IOException, JSONException {
        return new MangaJSON().getAllMangas(WebServiceConstants.FETCH_NEW_MANGAS, mangaId);
    }

    public List<Manga> fetchAllMangasJSON() throws IOException, JSONException {
        return new MangaJSON().getAllMangas(WebServiceConstants.FETCH_ALL_MANGAS, -1);
    }

    /**
     * Unlike fetchNewMangasJSON, no endpoint constant is passed; getAllMangaGenres takes no
     * arguments.
     */
    public List<MangaGenre> fetchAllMangaGenresJSON() throws IOException, JSONException {
        MangaJSON mangaJSON = new MangaJSON();
        List<MangaGenre> mangaGenres = mangaJSON.getAllMangaGenres();

        return mangaGenres;
    }

    public List<Manga> fetchAllMangaRankJSON() throws IOException, JSONException {
        MangaJSON mangaJSON = new MangaJSON();
        List<Manga> mangas = mangaJSON.getAllMangaRank();

        return mangas;
    }

    /**
     * deviceUID goes to the service alongside the manga id; rateMangaJSON sends it too, together
     * with the rate.
     */
    public MangaGenreTO fetchMangaDetailsJSON(int mangaId, String deviceUID) throws IOException, JSONException {
        return new MangaJSON().getMangaDetails(WebServiceConstants.FETCH_MANGA_DETAILS, mangaId, deviceUID);
    }

    public void rateMangaJSON(int mangaId, String deviceUID, int rate) throws IOException, JSONException {
        new MangaJSON().rateManga(WebServiceConstants.RATE_MANGA, mangaId, deviceUID, rate);
    }

    /**
     * Reads the "manga_revision" parameter as text and parses it. Integer.parseInt throws
     * NumberFormatException if the text is null or not a whole number, e.g. "12" gives 12 but
     * "12a" fails.
     */
    public int fetchMangaRevisionJSON() throws IOException, JSONException {
        int response = Integer.parseInt(new MangaJSON().getParameter("manga_revision"));

        return response;
    }
}
