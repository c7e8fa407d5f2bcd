/*
 * Tests ChaptersFilter on manga pages served by the stub server, which is started and stopped
 * around each test. processChapters fetches the page at the given URL and turns its chapter table
 * into Chapter objects carrying the manga id passed to the constructor. An unknown manga page must
 * end in an IOException.
 */
package com.dorvobex.html;

import static org.junit.Assert.assertEquals;

import com.dorvobex.model.Chapter;
import com.dorvobex.stubs.StubServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.IOException;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ChaptersFilterTest {

    private StubServer server;

    @Before
    public void startServer() throws IOException {
        server = StubServer.start();
    }

    @After
    public void stopServer() {
        server.stop();
    }

    @Test
    public void chapterTableOfTheSiteGivesChaptersNumberedByRow() throws IOException {
        // The constructor argument 1 becomes every chapter's manga id, as the last assertion
        // checks.
        List<Chapter> chapters = new ChaptersFilter(1).processChapters("http://www.mangareader.net/iron-lotus");

        assertEquals(5, chapters.size());
        Chapter second = chapters.get(1);
        // The second row gets number 2, along with its name, release date and chapter URL from the
        // table.
        assertEquals(2, second.getNumber());
        assertEquals("First Edge", second.getName());
        assertEquals("2014-01-19", second.getDateRelease());
        assertEquals("http://www.mangareader.net/iron-lotus/2", second.getChapterUrl());
        assertEquals(1, second.getMangaId());
    }

    @Test(expected = IOException.class)
    public void unknownMangaPageThrows() throws IOException {
        // The server has no page for this manga, and the failure surfaces as an IOException.
        new ChaptersFilter(1).processChapters("http://www.mangareader.net/no-such-manga");
    }
}
