/*
 * Tests ChapterService against a StubServer that runs for each test. One test fetches a manga's
 * chapters, stores some of them, and checks that the update requests return only the chapters a
 * manga lacks. The other fetches the pages of several chapters in one request. Helpers build a
 * bare Manga from an id and fold chapters into manga id × 100 + number codes, so whole results
 * compare as short lists.
 */
package com.dorvobex.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.dorvobex.model.Chapter;
import com.dorvobex.model.Manga;
import com.dorvobex.model.Page;
import com.dorvobex.stubs.StubServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The request strings the service builds ("1,2,5", "10,11") decide what the stand-in answers.
 */
@RunWith(RobolectricTestRunner.class)
public class ChapterServiceTest {

    private StubServer server;
    private final Context context = RuntimeEnvironment.getApplication();
    private final ChapterService chapterService = new ChapterService(context);

    @Before
    public void startServer() throws IOException {
        server = StubServer.start();
    }

    @After
    public void stopServer() {
        server.stop();
    }

    private Manga manga(int id) {
        Manga manga = new Manga();
        manga.setIdManga(id);
        return manga;
    }

    private List<Integer> numbers(List<Chapter> chapters) {
        List<Integer> numbers = new ArrayList<>();
        for (Chapter chapter : chapters) {
            assertTrue(chapter.isNew());
            // For example, chapter 4 of manga 1 becomes 104; codes stay distinct while numbers are
            // below 100. The loop also requires every returned chapter to be flagged new.
            numbers.add(chapter.getMangaId() * 100 + chapter.getNumber());
        }
        return numbers;
    }

    @Test
    public void updateRequestsListTheStoredNumbersOfEachManga() throws Exception {
        List<Chapter> stored = new ArrayList<>();
        // Stores all of manga 1's chapters except numbers 3 and 4, so those two are the only ones
        // an update should return.
        for (Chapter chapter : chapterService.fetchChaptersJSON(1)) {
            if (chapter.getNumber() != 3 && chapter.getNumber() != 4) {
                stored.add(chapter);
            }
        }
        chapterService.insertChapters(stored);

        // The server returns the chapters of the manga whose numbers the request does not list.
        assertEquals(Arrays.asList(103, 104), numbers(chapterService.fetchMangaChapterUpdateJSON(manga(1))));
        // Manga 4 has none stored: its list must not carry manga 1's numbers over.
        assertEquals(Arrays.asList(103, 104, 401, 402, 403),
                numbers(chapterService.fetchMangaChaptersUpdateJSON(Arrays.asList(manga(1), manga(4)))));
    }

    @Test
    public void pagesOfSeveralChaptersAreAskedForInOneRequest() throws Exception {
        // The server lists manga 3's chapters highest number first, so subList(2, 4) takes the
        // third and fourth entries.
        List<Chapter> chapters = chapterService.fetchChaptersJSON(3);
        // Chapters 11 and 10 (listed highest first) have three pages each.
        List<Page> pages = chapterService.fetchChaptersPagesJSON(chapters.subList(2, 4));
        // Pages come back grouped by chapter in the order the ids were sent, three per chapter, so
        // chapter 11's pages lead and chapter 10's end the list.
        assertEquals(6, pages.size());
        assertEquals(11, pages.get(0).getChapterId());
        assertEquals(10, pages.get(5).getChapterId());
    }
}
