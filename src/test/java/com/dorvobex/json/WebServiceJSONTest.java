/*
 * Tests the web service JSON clients against a StubServer that is started before each test and
 * stopped after it, so the clients' requests are answered from its data. The server routes them by
 * setting the HTTP proxy properties. The tests cover manga details with the calling device's rate,
 * listing and posting comments, and how a reply that is not JSON and a 404 status come back to the
 * caller.
 */
package com.dorvobex.json;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import com.dorvobex.model.Comment;
import com.dorvobex.model.Manga;
import com.dorvobex.stubs.StubServer;

import org.json.JSONException;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.IOException;
import java.util.Calendar;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class WebServiceJSONTest {

    /**
     * A new server per test reloads its data file, so a comment posted in one test does not shift
     * the numbers another test expects.
     */
    private StubServer server;

    @Before
    public void startServer() throws IOException {
        server = StubServer.start();
    }

    @After
    public void stopServer() {
        // Closes the listener and puts back any proxy port that was set before start.
        server.stop();
    }

    @Test
    public void detailsCarryTheDevicesRateAndTheGenreLinks() throws Exception {
        // The score is the mean of the stored rates and the vote count is how many devices rated,
        // so 9.0 over 2 votes means the two rates add up to 18; user_rate is the rate stored for
        // device-b.
        MangaGenreTO details = new MangaJSON().getMangaDetails("http://203.0.113.10/dorvobex/api/manga", 3, "device-b");
        Manga manga = details.getManga();
        assertEquals("Shiro Mayama", manga.getAuthor());
        assertEquals(2012, manga.getYearOfRelease());
        assertEquals(9.0, manga.getScore(), 0.001);
        assertEquals(2, manga.getVotes());
        assertEquals(10, manga.getUserRate());
        // The reply carries one genre link for each genre id listed for manga 3.
        assertEquals(3, details.getMangaGenres().size());
        // Still "3" because nothing in these tests adds a manga, which would raise the revision.
        assertEquals("3", new MangaJSON().getParameter("manga_revision"));
    }

    @Test
    public void commentDatesAreParsedAndPostedCommentsComeBackNumbered() throws Exception {
        // The comment/new path returns at most 10 comments of manga 1 numbered above 0, highest
        // first.
        List<Comment> comments = new CommentJSON().getComments("http://203.0.113.10/dorvobex/api/comment/new", 1, 0);
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(comments.get(0).getDatetime());
        // A year past 2000 shows the datetime string was parsed into a Date.
        assertTrue(calendar.get(Calendar.YEAR) > 2000);

        Comment comment = new Comment();
        comment.setText("Great chapter");
        comment.setAuthor("Kim");
        comment.setMangaId(1);
        Comment posted = new CommentJSON().insertComment(comment);
        // A posted comment is numbered one past the manga's highest, so 13 means manga 1 already
        // holds twelve.
        assertEquals(13, posted.getNumber());
        assertEquals("Kim", posted.getAuthor());
    }

    @Test
    public void malformedReplyAndErrorStatusAreReported() {
        // The site's HTML is no JSON; an unknown manga is a 404.
        assertThrows(JSONException.class, () -> new GenreJSON().getAllGenres("http://www.mangareader.net/iron-lotus"));
        assertThrows(IOException.class, () -> new ChapterJSON().getChaptersFromManga("http://203.0.113.10/dorvobex/api/chapter/all", 404));
    }
}
