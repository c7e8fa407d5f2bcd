/*
 * Tests MangaDAO queries over three mangas stored in setup with rank, status, new flag and genre
 * links. reduced wraps getAllMangasReduced(sort, isNew, status, genres) and returns names in
 * result order; the chapter helper stores a chapter with a new flag and download status. The tests
 * cover sorting and filtering of the reduced list, counts of new chapters for favourites, and
 * which mangas count as downloaded.
 */
package com.dorvobex.dao;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.dorvobex.model.Chapter;
import com.dorvobex.model.Manga;
import com.dorvobex.model.MangaGenre;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

@RunWith(RobolectricTestRunner.class)
public class MangaDAOTest {

    private final MangaDAO dao = new MangaDAO(RuntimeEnvironment.getApplication());
    private final ChapterDAO chapterDAO = new ChapterDAO(RuntimeEnvironment.getApplication());

    @Before
    public void open() {
        dao.open();
        chapterDAO.open();
        // Cedar: rank 1, ongoing (2), genres 1 2. Amber: rank 3, complete (1), new, genre 1.
        // Birch: rank 3, ongoing, new, genres 1 2 3.
        List<MangaGenre> links = new ArrayList<>();
        // Each row is id, name, rank, stored status, new flag and genre ids.
        for (Object[] m : new Object[][] {{1, "Cedar", 1, 2, false, new int[] {1, 2}},
                {2, "Amber", 3, 1, true, new int[] {1}}, {3, "Birch", 3, 2, true, new int[] {1, 2, 3}}}) {
            Manga manga = new Manga();
            manga.setIdManga((Integer) m[0]);
            manga.setName((String) m[1]);
            manga.setRank((Integer) m[2]);
            manga.setStatus((Integer) m[3]);
            manga.setIsNew((Boolean) m[4]);
            dao.insertMangas(Arrays.asList(manga));
            dao.updateManga(manga);
            for (int genre : (int[]) m[5]) {
                MangaGenre link = new MangaGenre();
                link.setMangaId(manga.getIdManga());
                link.setGenreId(genre);
                links.add(link);
            }
        }
        // The genre links of all three mangas are collected in the loop and inserted in one call.
        dao.insertMangaGenres(links);
    }

    @After
    public void close() {
        dao.close();
        chapterDAO.close();
    }

    private List<String> names(List<Manga> mangas) {
        List<String> names = new ArrayList<>();
        for (Manga m : mangas) {
            names.add(m.getName());
        }
        return names;
    }

    private List<String> reduced(int sort, int isNew, int status, String... genres) {
        Set<String> genreSet = new HashSet<>(Arrays.asList(genres));
        return names(dao.getAllMangasReduced(sort, isNew, status, genreSet));
    }

    private void chapter(int id, int mangaId, boolean isNew, int downloadStatus) {
        Chapter c = new Chapter();
        c.setIdChapter(id);
        c.setMangaId(mangaId);
        c.setNumber(id);
        c.setIsNew(isNew);
        c.setDownloadStatus(downloadStatus);
        chapterDAO.insertChapters(Arrays.asList(c));
    }

    @Test
    public void reducedListSortsAndFiltersByNewStatusAndAllChosenGenres() {
        // Sort 1 is by name; sort 2 puts Cedar, the only manga at rank 1, first.
        assertEquals(Arrays.asList("Amber", "Birch", "Cedar"), reduced(1, 0, 0));
        assertEquals(Arrays.asList("Cedar", "Amber", "Birch"), reduced(2, 0, 0));
        // isNew 1 keeps only the two mangas flagged new.
        assertEquals(Arrays.asList("Amber", "Birch"), reduced(1, 1, 0));
        // FilterActivity's 1 is ongoing (stored status 2), its 2 complete (stored status 1).
        assertEquals(Arrays.asList("Birch", "Cedar"), reduced(1, 0, 1));
        assertEquals(Arrays.asList("Amber"), reduced(1, 0, 2));
        // Genres must all be present: Amber has only genre 1, so asking for 1 and 2 drops it.
        assertEquals(Arrays.asList("Birch", "Cedar"), reduced(1, 0, 0, "1", "2"));
        // Only Birch links both genre 2 and genre 3.
        assertEquals(Arrays.asList("Birch"), reduced(1, 0, 0, "2", "3"));
        // New, ongoing and genres 1 and 2 together leave only Birch.
        assertEquals(Arrays.asList("Birch"), reduced(2, 1, 1, "1", "2"));
        // Amber is the only new complete manga and it lacks genre 2, so the list is empty.
        assertEquals(new ArrayList<String>(), reduced(1, 1, 2, "2"));
    }

    @Test
    public void favouritesCountTheirNewChaptersOnly() {
        // Cedar (1) and Amber (2) become favourites; Birch (3) stays out.
        for (int id : new int[] {1, 2}) {
            Manga m = dao.getMangaById(id);
            m.setIsFavorite(true);
            dao.updateFavorite(m);
        }
        // Cedar gets two new chapters and one old one, Amber one old one, Birch one new one.
        chapter(1, 1, true, 0);
        chapter(2, 1, false, 0);
        chapter(3, 1, true, 0);
        chapter(4, 2, false, 0);
        chapter(5, 3, true, 0);

        List<Manga> favourites = dao.getFavoriteMangas();
        assertEquals(Arrays.asList("Cedar", "Amber"), names(favourites));
        assertEquals(2, favourites.get(0).getNewChapters());
        assertEquals(0, favourites.get(1).getNewChapters());
        // The single favourite lookup gives the same count of 2 as the list.
        assertEquals(2, dao.getFavoriteMangaById(1).getNewChapters());
        // Birch has a new chapter but isn't a favourite, so the lookup returns null.
        assertNull(dao.getFavoriteMangaById(3));
    }

    @Test
    public void downloadedMangasAreThoseWithAChapterNotAtStatusZero() {
        // Cedar's only chapter is at status 0; Amber has statuses 0, 3 and 1; Birch has status 4.
        chapter(1, 1, false, 0);
        chapter(2, 2, false, 0);
        chapter(3, 2, false, 3);
        chapter(4, 2, false, 1);
        chapter(5, 3, false, 4);

        // Any chapter with a status other than 0 makes a manga downloaded, so Amber and Birch are
        // listed and Cedar is not.
        assertEquals(Arrays.asList("Amber", "Birch"), names(dao.getAllMangasDownloadedReduced()));
        assertNull(dao.getMangaDownloadedReduced(1));
        assertEquals("Amber", dao.getMangaDownloadedReduced(2).getName());
    }
}
