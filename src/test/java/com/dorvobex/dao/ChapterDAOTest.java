/*
 * Checks that ChapterDAO.getChaptersDownload builds the download queue from stored rows. The
 * chapter helper stores a chapter of manga 1 with a given status and last page, then adds that
 * many page rows with URLs of the form page<id>-<n>. Five chapters with statuses 3, 0, 1, 4 and 3
 * go in, and only those at statuses 1 and 3 come back, in id order. Each comes back with its page
 * rows, its page count, its last page and the name joined from the manga row.
 */
package com.dorvobex.dao;

import static org.junit.Assert.assertEquals;

import com.dorvobex.model.Chapter;
import com.dorvobex.model.Manga;
import com.dorvobex.model.Page;
import com.dorvobex.service.MangaService;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ChapterDAOTest {

    private final ChapterDAO dao = new ChapterDAO(RuntimeEnvironment.getApplication());
    private final PageDAO pageDAO = new PageDAO(RuntimeEnvironment.getApplication());

    @After
    public void close() {
        dao.close();
        pageDAO.close();
    }

    private Chapter chapter(int id, int downloadStatus, int lastPage, int pages) {
        Chapter c = new Chapter();
        c.setIdChapter(id);
        c.setNumber(id);
        c.setMangaId(1);
        c.setDownloadStatus(downloadStatus);
        c.setLastPage(lastPage);
        dao.insertChapters(Arrays.asList(c));
        dao.updateChapter(c);
        for (int n = 1; n <= pages; n++) {
            Page p = new Page();
            p.setChapterId(id);
            p.setNumber(n);
            // URLs that encode the chapter and page number let the last assertion check page order
            // inside a chapter.
            p.setPageUrl("page" + id + "-" + n);
            pageDAO.insertPage(p);
        }
        return c;
    }

    @Test
    public void queuedChaptersGroupTheirPageRowsAndKeepTheirLastPage() {
        dao.open();
        pageDAO.open();
        Manga manga = new Manga();
        manga.setIdManga(1);
        manga.setName("Cedar");
        new MangaService(RuntimeEnvironment.getApplication()).insertMangas(Arrays.asList(manga));
        // Arguments are id (also used as chapter number), download status, last page and page
        // count.
        chapter(1, 3, 2, 3);
        chapter(2, 0, -1, 2);
        // A queued chapter with no page rows still comes back, with zero pages and an empty page
        // list.
        chapter(3, 1, -1, 0);
        chapter(4, 4, -1, 2);
        chapter(5, 3, -1, 2);

        List<Chapter> queue = dao.getChaptersDownload();
        assertEquals(3, queue.size());
        // Each row is id, expected page count and expected last page; only chapter 1 keeps a last
        // page other than -1.
        int[][] expected = {{1, 3, 2}, {3, 0, -1}, {5, 2, -1}};
        for (int i = 0; i < expected.length; i++) {
            Chapter c = queue.get(i);
            assertEquals(expected[i][0], c.getIdChapter());
            assertEquals(expected[i][1], c.getPages());
            assertEquals(expected[i][1], c.getPagesDownload().size());
            assertEquals(expected[i][2], c.getLastPage());
            // The manga name is filled from the manga row inserted above, not from the chapter.
            assertEquals("Cedar", c.getMangaName());
        }
        // The second page of chapter 5 is page 2, so pages come back in number order.
        assertEquals("page5-2", queue.get(2).getPagesDownload().get(1).getPageUrl());
    }
}
