/*
 * Robolectric tests of Home's pager pages (manga list, favourites, downloaded and download queue),
 * its search, filter and refresh actions and the snackbars they show, run against a local
 * StubServer. Each test first runs MainActivity once with the server up so the database holds its
 * data, then builds Home from the intent a later MainActivity starts. Helpers read a page's grid
 * or queue list by building each adapter view afresh and flattening its labels into strings, so
 * assertions compare plain lists. openFilter and closeFilter share filterIntent and must be called
 * in that order.
 */
package com.dorvobex.android.home;

import static com.dorvobex.TestSupport.nextStarted;
import static com.dorvobex.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.GradientDrawable;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.SearchView;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RadioButton;
import android.widget.TextView;

import com.dorvobex.R;
import com.dorvobex.TestSupport;
import com.dorvobex.android.downloadlist.MangaDownloadedActivity;
import com.dorvobex.android.downloadlist.MangaDownloadedListFragment;
import com.dorvobex.android.downloadqueue.DownloadQueueFragment;
import com.dorvobex.android.favoritelist.MangaFavoriteListFragment;
import com.dorvobex.android.main.MainActivity;
import com.dorvobex.android.manga.MangaActivity;
import com.dorvobex.android.mangalist.MangaListFragment;
import com.dorvobex.android.mangalist.filter.FilterActivity;
import com.dorvobex.android.mangalist.filter.GenresGridAdapter;
import com.dorvobex.download.DownloadManager;
import com.dorvobex.model.Chapter;
import com.dorvobex.model.Manga;
import com.dorvobex.service.ChapterService;
import com.dorvobex.service.MangaService;
import com.dorvobex.stubs.StubServer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class HomeActivityTest {

    /**
     * Null when no server runs; tests that stop the server themselves clear it so stopServer skips
     * it.
     */
    private StubServer server;
    private final Context context = RuntimeEnvironment.getApplication();
    private final MangaService mangaService = new MangaService(context);
    private final ChapterService chapterService = new ChapterService(context);

    @After
    public void stopServer() {
        if (server != null) {
            server.stop();
        }
    }

    /** Starts the app at MainActivity, then the Home it asks for. */
    private ActivityController<HomeActivity> launch() {
        // MainActivity decides where to go; Home is built from the intent it started, as the app
        // itself would start it.
        return Robolectric.buildActivity(HomeActivity.class, nextStarted(Robolectric.buildActivity(MainActivity.class).setup().get())).setup();
    }

    /** The first launch, which loads the stand-in's data; Home is built by a later launch. */
    private void firstLaunch() throws Exception {
        server = StubServer.start();
        // The Home intent this first launch starts is taken and dropped, so later nextStarted
        // calls see only later intents.
        nextStarted(Robolectric.buildActivity(MainActivity.class).setup().get());
    }

    /**
     * Returns the first of Home's fragments of the given type; an AssertionError naming the type
     * fails the test when that page has not been created.
     */
    private static <T extends Fragment> T page(HomeActivity home, Class<T> type) {
        for (Fragment f : home.getSupportFragmentManager().getFragments()) {
            if (type.isInstance(f)) {
                return type.cast(f);
            }
        }
        throw new AssertionError(type);
    }

    /** What a page's grid shows: each cell's name, with its badge if one is shown. */
    private static List<String> shown(AdapterView<?> grid) {
        // Pending main-looper work, such as a reload after a tap or a resume, runs first so the
        // grid reflects it.
        shadowOf(Looper.getMainLooper()).idle();
        List<String> cells = new ArrayList<>();
        for (int i = 0; i < grid.getAdapter().getCount(); i++) {
            // A null convertView makes the adapter inflate a fresh cell, so no view state from
            // another position carries over.
            View cell = grid.getAdapter().getView(i, null, (ViewGroup) grid);
            TextView badge = cell.findViewById(R.id.new_chapter_counter);
            cells.add(((TextView) cell.findViewById(R.id.grid_item_label)).getText()
                    + (badge.getVisibility() == View.VISIBLE ? " " + badge.getText() : ""));
        }
        return cells;
    }

    private static List<String> grid(HomeActivity home, Class<? extends Fragment> page) {
        return shown((GridView) page(home, page).getView().findViewById(R.id.gridView1));
    }

    private static void tap(HomeActivity home, Class<? extends Fragment> page, int position) {
        GridView grid = page(home, page).getView().findViewById(R.id.gridView1);
        // The grid's item listener receives the position, and the position again as the id.
        grid.performItemClick(grid.getChildAt(position), position, position);
    }

    /** Waits until a snackbar with the text is shown. */
    private static void snackbar(Activity activity, String text) throws InterruptedException {
        // Clock time passes too, so that the snackbar shown before this one can leave.
        long end = System.currentTimeMillis() + 20000;
        while (!texts(activity.getWindow().getDecorView()).contains(text) && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(10);
        }
        // Passing the text as the assertion message names the awaited snackbar when it never
        // appears.
        assertTrue(text, texts(activity.getWindow().getDecorView()).contains(text));
    }

    private static List<String> texts(View view) {
        List<String> texts = new ArrayList<>();
        // Only views with the design library's snackbar text id are collected, so other labels
        // with the same text cannot satisfy snackbar.
        if (view.getId() == android.support.design.R.id.snackbar_text) {
            texts.add(((TextView) view).getText().toString());
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                texts.addAll(texts(((ViewGroup) view).getChildAt(i)));
            }
        }
        return texts;
    }

    private static void menu(HomeActivity home, int id) {
        // Fires the menu item as a tap on it would, through Home's options menu handling.
        shadowOf(home).clickMenuItem(id);
    }

    /** The rows of the queue page: manga, chapter, pages/total and the bar's progress/max. */
    private static List<String> rows(HomeActivity home) {
        ListView list = page(home, DownloadQueueFragment.class).getView().findViewById(R.id.list);
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            View row = list.getAdapter().getView(i, null, list);
            ProgressBar bar = row.findViewById(R.id.progress_bar);
            // For example, "Moonlit Bakery|Chapter: 2|4/4|4/4" is chapter 2 with all 4 of its
            // pages done and its bar full.
            rows.add(((TextView) row.findViewById(R.id.manga_name)).getText() + "|"
                    + ((TextView) row.findViewById(R.id.chapter_description)).getText() + "|"
                    + ((TextView) row.findViewById(R.id.pages)).getText() + "|" + bar.getProgress() + "/" + bar.getMax());
        }
        return rows;
    }

    /** Queues a manga's chapters as the chapters tab's download button does; returns them. */
    private List<Chapter> download(int mangaId, String name) throws Exception {
        List<Chapter> chapters = chapterService.fetchChaptersJSON(mangaId);
        // Chapters are stored before their status is set, because updateDownloadStatus changes
        // rows that already exist.
        chapterService.insertChapters(chapters);
        for (Chapter c : chapters) {
            // Status 1 plus the manga name is what the queue needs; the queue rows show the name.
            c.setDownloadStatus(1);
            c.setMangaName(name);
        }
        chapterService.updateDownloadStatus(chapters);
        // Queueing and then starting runs the downloads off the main thread; callers wait on
        // isDownloading or on stored status.
        DownloadManager.addToQueue(chapters);
        DownloadManager.startDownloading();
        return chapters;
    }

    /**
     * Set by openFilter and read by closeFilter, which hands the same intent back as the request
     * whose result Home receives.
     */
    private Intent filterIntent;

    private FilterActivity openFilter(HomeActivity home) {
        menu(home, R.id.action_filter);
        filterIntent = nextStarted(home);
        return Robolectric.buildActivity(FilterActivity.class, filterIntent).setup().get();
    }

    private void closeFilter(HomeActivity home, FilterActivity filter) {
        filter.finish();
        // The result arrives as canceled; the grid assertions that follow still expect Home to
        // show the filter's stored choices.
        shadowOf(home).receiveResult(filterIntent, Activity.RESULT_CANCELED, null);
    }

    @Test
    public void mangaListShowsStoredSortAndNewBadgeWhichATapClears() throws Exception {
        firstLaunch();
        server.addManga("Paper Tigers", 1, 1);
        ActivityController<HomeActivity> controller = launch();
        HomeActivity home = controller.get();

        // Six mangas from the first launch plus the added one make seven.
        waitFor(() -> grid(home, MangaListFragment.class).size() == 7);
        // Names are sorted alphabetically, and the added manga carries the NEW! badge text.
        assertEquals(Arrays.asList("Ashen Crown", "Harbor Lights", "Iron Lotus", "Moonlit Bakery", "Paper Tigers NEW!",
                "Sky Nomads", "The Clockwork Detective"), grid(home, MangaListFragment.class));
        // Position 4 is Paper Tigers, stored with id 7; the tap clears its new flag in the
        // database.
        tap(home, MangaListFragment.class, 4);
        Intent intent = nextStarted(home);
        assertEquals(MangaActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals(7, ((Manga) intent.getSerializableExtra("manga")).getIdManga());
        assertFalse(mangaService.fetchMangaById(7).isNew());
        // Pausing and resuming reloads the grid, which drops the badge.
        controller.pause().resume();
        assertEquals("Paper Tigers", grid(home, MangaListFragment.class).get(4));
    }

    @Test
    public void newMangasFoundAfterHomeWasLeftShowOnTheNextLaunch() throws Exception {
        firstLaunch();
        server.addManga("Paper Tigers", 1, 1);
        // The stand-in holds Home's check while the test holds it, and the user leaves Home.
        synchronized (server) {
            // Home is created, paused, stopped and destroyed while its check is held, so the check
            // can finish only after Home is gone.
            launch().pause().stop().destroy();
        }
        // Running the held background work lets the check store Paper Tigers as new although no
        // Home is left to show it.
        TestSupport.drainTasks();
        assertTrue(mangaService.fetchMangaById(7).isNew());
        assertTrue(grid(launch().get(), MangaListFragment.class).contains("Paper Tigers NEW!"));
    }

    @Test
    public void searchFiltersTheGridByNameWhateverTheCase() throws Exception {
        firstLaunch();
        HomeActivity home = launch().get();
        SearchView search = (SearchView) ((Toolbar) home.findViewById(R.id.toolbar)).getMenu()
                .findItem(R.id.action_search).getActionView();

        // The upper-case LIGHTS still matches Harbor Lights.
        search.setQuery("LIGHTS", false);
        assertEquals(Arrays.asList("Harbor Lights"), grid(home, MangaListFragment.class));
        tap(home, MangaListFragment.class, 0);
        // Harbor Lights has id 2.
        assertEquals(2, ((Manga) nextStarted(home).getSerializableExtra("manga")).getIdManga());
        // A query of a single space brings all six mangas back, so a blank query does not filter.
        search.setQuery(" ", false);
        assertEquals(6, grid(home, MangaListFragment.class).size());
    }

    @Test
    public void refreshAddsNewMangasOrSaysThereAreNoneOrNoConnection() throws Exception {
        firstLaunch();
        HomeActivity home = launch().get();
        server.addManga("Paper Tigers", 1, 1);

        menu(home, R.id.action_refresh);
        snackbar(home, "1" + home.getString(R.string.new_manga_found));
        assertEquals("Paper Tigers NEW!", grid(home, MangaListFragment.class).get(4));
        assertTrue(mangaService.fetchMangaById(7).isNew());
        menu(home, R.id.action_refresh);
        snackbar(home, home.getString(R.string.no_new_manga));
        server.stop();
        server = null;
        menu(home, R.id.action_refresh);
        snackbar(home, home.getString(R.string.no_connection));
    }

    private static int fill(View genreCell) {
        // The genre cell's container background is a GradientDrawable; its fill colour tells a
        // chosen cell from the others.
        return ((GradientDrawable) genreCell.findViewById(R.id.genre_container).getBackground()).getColor().getDefaultColor();
    }

    @Test
    public void filterStoresAndRestoresEachChoiceAndTheGridFollows() throws Exception {
        firstLaunch();
        // The description tab stores each manga's details, status included.
        for (int id = 1; id <= 6; id++) {
            // Details are saved for each of ids 1 to 6, so every manga has a stored status for the
            // complete filter to test.
            mangaService.saveManga(mangaService.fetchMangaDetailsJSON(id, "device").getManga());
        }
        HomeActivity home = launch().get();

        FilterActivity filter = openFilter(home);
        filter.findViewById(R.id.radioRank).performClick();
        closeFilter(home, filter);
        // Rank order puts The Clockwork Detective first, matching its rank of 1.
        assertEquals(Arrays.asList("The Clockwork Detective", "Iron Lotus", "Harbor Lights", "Sky Nomads",
                "Ashen Crown", "Moonlit Bakery"), grid(home, MangaListFragment.class));

        filter = openFilter(home);
        // The filter reopens with the stored choice already checked.
        assertTrue(((RadioButton) filter.findViewById(R.id.radioRank)).isChecked());
        filter.findViewById(R.id.radioComplete).performClick();
        closeFilter(home, filter);
        // Only three of the six mangas are complete.
        assertEquals(Arrays.asList("Harbor Lights", "Ashen Crown", "Moonlit Bakery"), grid(home, MangaListFragment.class));

        filter = openFilter(home);
        assertTrue(((RadioButton) filter.findViewById(R.id.radioComplete)).isChecked());
        GridView genres = filter.findViewById(R.id.gridView1);
        // Positions 3 and 4 choose two genres; together with the complete filter, only Ashen Crown
        // remains.
        genres.performItemClick(null, 3, 3);
        genres.performItemClick(null, 4, 4);
        // A chosen genre's cell is filled with another colour than the others, side by side.
        View chosen = genres.getAdapter().getView(3, null, genres);
        View other = genres.getAdapter().getView(0, null, genres);
        assertNotEquals(fill(chosen), fill(other));
        closeFilter(home, filter);
        assertEquals(Arrays.asList("Ashen Crown"), grid(home, MangaListFragment.class));
        // The search and a tap work on the list the filter gave.
        SearchView search = (SearchView) ((Toolbar) home.findViewById(R.id.toolbar)).getMenu()
                .findItem(R.id.action_search).getActionView();
        search.setQuery("lotus", false);
        // Iron Lotus matches the query but is outside the filtered list, so the grid is empty.
        assertEquals(new ArrayList<String>(), grid(home, MangaListFragment.class));
        search.setQuery("", false);
        tap(home, MangaListFragment.class, 0);
        // With the query cleared, position 0 is Ashen Crown, id 6.
        assertEquals(6, ((Manga) nextStarted(home).getSerializableExtra("manga")).getIdManga());

        filter = openFilter(home);
        // The clicks on positions 3 and 4 are stored as the genre ids "4" and "5".
        assertEquals(new HashSet<>(Arrays.asList("4", "5")),
                ((GenresGridAdapter) ((GridView) filter.findViewById(R.id.gridView1)).getAdapter()).getSelectedGenres());
        filter.findViewById(R.id.recent_manga).performClick();
        closeFilter(home, filter);
        // Adding the recent-manga choice to the stored filters leaves no manga in the grid.
        assertEquals(0, grid(home, MangaListFragment.class).size());
        assertTrue(((CheckBox) openFilter(home).findViewById(R.id.recent_manga)).isChecked());
    }

    @Test
    public void favouritesShowNewChapterCountsRefreshAndLoseAnUnfavouritedManga() throws Exception {
        firstLaunch();
        // Iron Lotus (id 1) has its chapters stored first, so a refresh has a count to compare new
        // chapters against.
        chapterService.insertChapters(chapterService.fetchChaptersJSON(1));
        Manga lotus = mangaService.fetchMangaById(1);
        lotus.setIsFavorite(true);
        mangaService.updateFavorite(lotus);
        ActivityController<HomeActivity> controller = launch();
        HomeActivity home = controller.get();
        ((ViewPager) home.findViewById(R.id.pager)).setCurrentItem(1);
        assertEquals(Arrays.asList("Iron Lotus"), grid(home, MangaFavoriteListFragment.class));

        // The server gains one chapter for manga 1, which the refresh then finds.
        server.addChapter(1, "New Dawn", 3);
        menu(home, R.id.action_refresh);
        snackbar(home, "1" + home.getString(R.string.new_favorite_chapters));
        assertEquals(Arrays.asList("Iron Lotus 1"), grid(home, MangaFavoriteListFragment.class));
        // Six chapters are stored in all, the new one included, and the favourite's count of new
        // chapters is 1.
        assertEquals(6, chapterService.fetchChaptersCountByMangaId(1));
        assertEquals(1, mangaService.fetchFavoriteMangaById(1).getNewChapters());

        tap(home, MangaFavoriteListFragment.class, 0);
        MangaActivity manga = Robolectric.buildActivity(MangaActivity.class, nextStarted(home)).setup().get();
        // The favourite button is tapped once the manga screen has created it, which unfavourites
        // the manga.
        waitFor(() -> manga.<View>findViewById(R.id.favorite)).performClick();
        controller.pause().resume();
        // Resuming reloads favourites, now empty; a refresh then reports that there are none.
        assertEquals(0, grid(home, MangaFavoriteListFragment.class).size());
        menu(home, R.id.action_refresh);
        snackbar(home, home.getString(R.string.no_favorite_manga));
    }

    @Test
    public void queueShowsProgressAndRemoveCompletedStoresStatusFour() throws Exception {
        firstLaunch();
        ActivityController<HomeActivity> controller = launch();
        HomeActivity home = controller.get();
        // Manga 4 has three chapters, of 3, 4 and 3 pages.
        download(4, "Moonlit Bakery");
        // Back on Home from the screen whose download button queued them.
        controller.pause().stop().restart().resume();
        List<String> done = Arrays.asList("Moonlit Bakery|Chapter: 1|3/3|3/3", "Moonlit Bakery|Chapter: 2|4/4|4/4",
                "Moonlit Bakery|Chapter: 3|3/3|3/3");
        // Queued in the service's order (highest number first); a later launch reads them by id.
        waitFor(() -> !DownloadManager.isDownloading() && new HashSet<>(rows(home)).equals(new HashSet<>(done)));
        // Progress updates still posted to the main looper run before the later launch.
        shadowOf(Looper.getMainLooper()).idle();

        // A later launch reads the queue from the database.
        HomeActivity later = launch().get();
        // The later launch lists the same rows, now in a fixed order.
        assertEquals(done, rows(later));
        menu(later, R.id.action_remove_completed);
        // Three chapters are completed, so the snackbar text starts with "3".
        snackbar(later, "3" + later.getString(R.string.completed_chapters_removed));
        assertEquals(0, rows(later).size());
        for (Chapter c : chapterService.fetchAllChaptersByMangaId(4)) {
            // Removing completed chapters stores status 4 and resets each chapter's last page to
            // -1.
            assertEquals(4, c.getDownloadStatus());
            assertEquals(-1, c.getLastPage());
        }
        menu(later, R.id.action_remove_completed);
        snackbar(later, later.getString(R.string.no_completed_chapters_to_remove));
    }

    @Test
    public void downloadedPageOpensItsMangaWhichLeavesOnceNothingIsDownloaded() throws Exception {
        firstLaunch();
        download(4, "Moonlit Bakery");
        // Home is launched only once all three chapters are stored as downloaded, so its
        // downloaded page lists the manga.
        waitFor(() -> chapterService.fetchAllDownloadedChaptersByMangaId(4).size() == 3);
        ActivityController<HomeActivity> controller = launch();
        HomeActivity home = controller.get();

        assertEquals(Arrays.asList("Moonlit Bakery"), grid(home, MangaDownloadedListFragment.class));
        tap(home, MangaDownloadedListFragment.class, 0);
        Intent intent = nextStarted(home);
        assertEquals(MangaDownloadedActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals(4, ((Manga) intent.getSerializableExtra("manga")).getIdManga());
        // The downloaded screen must set up from the intent Home started.
        Robolectric.buildActivity(MangaDownloadedActivity.class, intent).setup();
        // Deleting them, as the downloaded chapters tab does, leaves no chapter downloaded.
        for (Chapter c : chapterService.fetchAllDownloadedChaptersByMangaId(4)) {
            c.setDownloadStatus(0);
            chapterService.saveChapter(c);
        }
        // Resuming reloads the downloaded page, which drops a manga once none of its chapters
        // counts as downloaded.
        controller.pause().resume();
        assertEquals(0, grid(home, MangaDownloadedListFragment.class).size());
    }
}
