/*
 * Robolectric tests of MainActivity, the app's start screen, with and without a local StubServer.
 * A first launch loads mangas, genres and ranks, stores them with default preferences and an
 * alarm, then starts Home; without a server it shows a connection error whose OK button ends the
 * app. Later launches start Home at once and refresh in the background. The tests watch that work
 * through the server's hit counts, the stored names and revision, and chapter download status.
 */
package com.dorvobex.android.main;

import static com.dorvobex.TestSupport.nextStarted;
import static com.dorvobex.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.widget.ProgressBar;

import com.dorvobex.R;
import com.dorvobex.android.home.HomeActivity;
import com.dorvobex.model.Chapter;
import com.dorvobex.model.Genre;
import com.dorvobex.model.Manga;
import com.dorvobex.service.ChapterService;
import com.dorvobex.service.GenreService;
import com.dorvobex.service.MangaService;
import com.dorvobex.stubs.StubServer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.Collections;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    private StubServer server;
    private final Context context = RuntimeEnvironment.getApplication();
    private final MangaService mangaService = new MangaService(context);
    /**
     * The default shared preferences hold what launches store, such as the revision, the sort and
     * the last rank update.
     */
    private final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);

    @After
    public void stopServer() {
        if (server != null) {
            server.stop();
        }
    }

    /** First launch through the app, then a later launch; returns the later MainActivity. */
    private MainActivity launchTwice() {
        // The first launch's Home intent is consumed, so the returned MainActivity's own intent is
        // the next one started.
        nextStarted(Robolectric.buildActivity(MainActivity.class).setup().get());
        return Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    @Test
    public void firstLaunchWithoutServerShowsConnectionErrorAndOkClosesApp() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();

        // waitFor polls until a dialog has been shown and returns it.
        AlertDialog dialog = waitFor(() -> (AlertDialog) ShadowAlertDialog.getLatestAlertDialog());
        assertEquals(activity.getString(R.string.connection_error), shadowOf(dialog).getTitle().toString());
        assertEquals(activity.getString(R.string.connection_error_first_time), shadowOf(dialog).getMessage().toString());

        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The button's handler finishes the activity through posted work, which idling runs.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void firstLaunchLoadsAndStoresEverythingThenOpensHome() throws Exception {
        server = StubServer.start();
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();

        assertEquals(HomeActivity.class.getName(), nextStarted(activity).getComponent().getClassName());
        // The progress bar ends at 5 after a full first load.
        assertEquals(5, ((ProgressBar) activity.findViewById(R.id.progress_bar)).getProgress());
        assertEquals(6, mangaService.fetchMangaCount());
        assertEquals(8, new GenreService(context).fetchGenreCount());
        // 18 links between mangas and genres are stored, besides the 6 mangas and 8 genres.
        assertEquals(18, mangaService.fetchMangaGenreCount());
        // Ranks come from the rank request: The Clockwork Detective has the best score.
        assertEquals(1, mangaService.fetchMangaById(3).getRank());
        // Stored defaults: revision 3, the prefSetFN flag on with interval "1", sort 1 and a last
        // rank update time above 0.
        assertEquals(3, prefs.getInt("manga_revision", 0));
        assertTrue(prefs.getBoolean("prefSetFN", false));
        assertEquals("1", prefs.getString("prefSetFNInterval", null));
        assertEquals(1, prefs.getInt("mangaSort", 0));
        assertTrue(prefs.getLong("last_rank_update", 0) > 0);
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        assertNotNull(shadowOf(alarmManager).getNextScheduledAlarm());
    }

    @Test
    public void laterLaunchOpensHomeAtOnceAndRefreshesRanksOnlyAfterAnHour() throws Exception {
        server = StubServer.start();
        MainActivity later = launchTwice();
        // Home is asked for in onCreate, before any background work.
        assertNotNull(shadowOf(later).getNextStartedActivity());
        // Each of the two launches requests the parameter endpoint once; ranks are requested only
        // by the first, since the second comes within the hour.
        waitFor(() -> server.hits("parameter") == 2);
        assertEquals(1, server.hits("manga/all/rank"));

        // 3,700,000 ms is just over an hour (3,600,000 ms), so the third launch requests ranks
        // again: 3 parameter hits and 2 rank hits.
        prefs.edit().putLong("last_rank_update", System.currentTimeMillis() - 3700000).apply();
        Robolectric.buildActivity(MainActivity.class).setup();
        waitFor(() -> server.hits("parameter") == 3);
        assertEquals(2, server.hits("manga/all/rank"));
    }

    @Test
    public void laterLaunchRefreshesNamesWhenTheRevisionChanges() throws Exception {
        server = StubServer.start();
        nextStarted(Robolectric.buildActivity(MainActivity.class).setup().get());
        Manga manga = mangaService.fetchMangaById(1);
        manga.setName("Renamed here");
        // The local rename stays in the database until a launch reloads names.
        mangaService.saveManga(manga);

        // Same revision: the stored names stay.
        Robolectric.buildActivity(MainActivity.class).setup();
        waitFor(() -> server.hits("parameter") == 2);
        assertEquals("Renamed here", mangaService.fetchMangaById(1).getName());

        // After addManga changes the server's data, the next launch finds a new revision, reloads
        // names so "Iron Lotus" returns, and stores revision 4.
        server.addManga("Paper Tigers", 2, 1);
        Robolectric.buildActivity(MainActivity.class).setup();
        waitFor(() -> "Iron Lotus".equals(mangaService.fetchMangaById(1).getName()));
        assertEquals(4, prefs.getInt("manga_revision", 0));
    }

    @Test
    public void laterLaunchResumesQueuedDownloads() throws Exception {
        server = StubServer.start();
        nextStarted(Robolectric.buildActivity(MainActivity.class).setup().get());
        ChapterService chapterService = new ChapterService(context);
        List<Chapter> chapters = chapterService.fetchChaptersJSON(2);
        chapterService.insertChapters(chapters);
        // Only the first chapter is passed to updateDownloadStatus, which makes it the one the
        // next launch resumes.
        chapterService.updateDownloadStatus(Collections.singletonList(chapters.get(0)));

        Robolectric.buildActivity(MainActivity.class).setup();
        // The resumed download ends with status 3, and its chapter path is requested exactly once.
        waitFor(() -> chapterService.fetchChapterByMangaIdAndChapterNumber(2, chapters.get(0).getNumber()).getDownloadStatus() == 3);
        assertEquals(1, server.hits("/harbor-lights/" + chapters.get(0).getNumber()));
    }

    @Test
    public void partialDataIsDroppedBeforeTheFirstLoad() throws Exception {
        server = StubServer.start();
        Genre leftover = new Genre();
        leftover.setIdGenre(99);
        leftover.setDescription("Leftover");
        GenreService genreService = new GenreService(context);
        // A genre with id 99 is stored before any first launch; the counts afterwards show that
        // the first load dropped it and stored exactly 8 genres and 6 mangas.
        genreService.insertGenres(Collections.singletonList(leftover));

        nextStarted(Robolectric.buildActivity(MainActivity.class).setup().get());
        assertEquals(8, genreService.fetchGenreCount());
        assertEquals(6, mangaService.fetchMangaCount());
    }
}
