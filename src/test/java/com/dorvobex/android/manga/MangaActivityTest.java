/*
 * Robolectric tests that drive the manga screen against a local stub server and check both what it
 * shows and what it stores. Setup starts the server, fixes the device id, and launches Home the
 * way Main would start it; each test then opens a manga screen from Home. The services share the
 * app's database with the screens, so tests can seed chapters or marks before a screen opens and
 * check stored results afterwards. Screens load in the background, so tests poll with waitFor or
 * run drainTasks before asserting. Stopping the server partway through a test makes the next
 * requests fail, which is how the offline paths are reached.
 */
package com.dorvobex.android.manga;

import static com.dorvobex.TestSupport.drainTasks;
import static com.dorvobex.TestSupport.nextStarted;
import static com.dorvobex.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.support.design.widget.FloatingActionButton;
import android.support.v4.app.Fragment;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.dorvobex.R;
import com.dorvobex.TestSupport;
import com.dorvobex.android.favoritelist.MangaFavoriteListFragment;
import com.dorvobex.android.main.MainActivity;
import com.dorvobex.android.home.HomeActivity;
import com.dorvobex.android.manga.chapter.MangaChaptersAdapter;
import com.dorvobex.android.manga.description.CoverImageActivity;
import com.dorvobex.download.DownloadManager;
import com.dorvobex.model.Chapter;
import com.dorvobex.service.ChapterService;
import com.dorvobex.service.CommentService;
import com.dorvobex.service.MangaService;
import com.dorvobex.service.PageService;
import com.dorvobex.stubs.StubServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.android.controller.ActivityController;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowDownloadManager;

import java.util.ArrayList;
import java.util.Collections;

@RunWith(RobolectricTestRunner.class)
public class MangaActivityTest {

    /**
     * Started before each test and stopped after it; several tests also stop it midway so the next
     * fetch must come from the database or fail.
     */
    private StubServer server;
    private final Context context = RuntimeEnvironment.getApplication();
    /**
     * Each service is built on the application context, so its reads and writes hit the same store
     * the screens use; assertions through them check what a screen saved.
     */
    private final MangaService mangaService = new MangaService(context);
    private final ChapterService chapterService = new ChapterService(context);
    private final PageService pageService = new PageService(context);
    private final CommentService commentService = new CommentService(context);
    /**
     * Kept with its controller so tests can open manga screens from it and can cycle it through
     * pause, stop and restart to make it reload its pages.
     */
    private HomeActivity home;
    private ActivityController<HomeActivity> homeController;

    @Before
    public void startApp() throws Exception {
        server = StubServer.start();
        // Ratings are keyed by this id: the rating test reads the server's record for manga 1
        // under "this-device".
        Settings.Secure.putString(context.getContentResolver(), Settings.Secure.ANDROID_ID, "this-device");
        // MainActivity is set up first, and the intent it starts is used to build HomeActivity, so
        // Home receives the same extras it would get at launch.
        homeController = Robolectric.buildActivity(HomeActivity.class, nextStarted(Robolectric.buildActivity(MainActivity.class).setup().get())).setup();
        home = homeController.get();
    }

    @After
    public void stopServer() {
        server.stop();
        // The rating test sets this system property; clearing it keeps later tests on the shadow
        // spinner's default behaviour.
        System.clearProperty("robolectric.useRealSpinnerSelection");
    }

    private MangaActivity open(String name) {
        return TestSupport.openManga(home, name);
    }

    private static String text(Activity activity, int id) {
        return text(activity.getWindow().getDecorView(), id);
    }

    /**
     * The cast assumes the id names a TextView in the given tree; a missing view fails with a
     * NullPointerException and another view type fails with a ClassCastException.
     */
    private static String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    /** True when some view of the activity shows the text (snackbars included). */
    private static boolean shows(Activity activity, String text) {
        return shows(activity.getWindow(), text);
    }

    private static boolean shows(Dialog dialog, String text) {
        return shows(dialog.getWindow(), text);
    }

    /**
     * findViewsWithText matches views whose text contains the string, ignoring case, so a longer
     * message that includes it also counts.
     */
    private static boolean shows(Window window, String text) {
        ArrayList<View> found = new ArrayList<>();
        window.getDecorView().findViewsWithText(found, text, View.FIND_VIEWS_WITH_TEXT);
        return !found.isEmpty();
    }

    @Test
    public void detailsAreFetchedStoredAndShownThenShownOffline() {
        // The first open fetches from the server; because the screen fills in asynchronously, the
        // test waits on the author before reading the other fields.
        MangaActivity activity = open("Iron Lotus");
        waitFor(() -> "Aoi Tanabe".equals(text(activity, R.id.author)));
        assertEquals("Ongoing", text(activity, R.id.status));
        assertEquals("2009", text(activity, R.id.year_of_release));
        assertEquals("8.5", text(activity, R.id.score));
        assertEquals("(2 votes)", text(activity, R.id.votes));
        assertEquals("2", text(activity, R.id.ranking));
        assertEquals("Action, Adventure, Fantasy", text(activity, R.id.genres));
        assertEquals("Aoi Tanabe", mangaService.fetchMangaById(1).getAuthor());

        // With the server down, the second screen can only get these values from what the first
        // one stored.
        server.stop();
        MangaActivity offline = open("Iron Lotus");
        waitFor(() -> "Aoi Tanabe".equals(text(offline, R.id.author)));
        assertEquals("Action, Adventure, Fantasy", text(offline, R.id.genres));
    }

    @Test
    public void leavingTheScreenBeforeItsDetailsOrRateAreDoneShowsNothing() {
        // Pending background work is run before the server is locked, so requests left from setup
        // are not caught behind the lock.
        drainTasks();
        // The stand-in holds the details request, made as the screen opens, while the test holds
        // it; the rate waits behind it, and the user leaves.
        synchronized (server) {
            ActivityController<MangaActivity> controller = TestSupport.mangaScreen(home, "Iron Lotus");
            ((Spinner) controller.get().findViewById(R.id.your_score)).setSelection(5);
            // The screen is destroyed while both its details request and the queued rate are still
            // blocked by the held lock, so no response has arrived yet.
            controller.pause().stop().destroy();
        }
        // Once the lock is released the blocked work completes: the details still reach the
        // database, but no dialog appears for the destroyed screen.
        drainTasks();
        assertEquals("Aoi Tanabe", mangaService.fetchMangaById(1).getAuthor());
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
    }

    @Test
    public void heartTogglesTheStoredFavourite() {
        MangaActivity activity = open("Harbor Lights");
        FloatingActionButton heart = activity.findViewById(R.id.favorite);
        heart.performClick();
        // The stored flag and the icon are checked at once after the click, so both change on the
        // main thread; only the snackbar is waited for.
        assertTrue(mangaService.fetchMangaById(2).getIsFavorite());
        assertEquals(R.drawable.favorite_white, shadowOf(heart.getDrawable()).getCreatedFromResId());
        waitFor(() -> shows(activity, "Added to favorites"));

        // Back on Home, the favourites page shows it.
        homeController.pause().stop().restart().resume();
        // Home's fragments are searched for the favourites page; if it is missing, favourites
        // stays null and the count check fails with a NullPointerException.
        GridView favourites = null;
        for (Fragment fragment : home.getSupportFragmentManager().getFragments()) {
            if (fragment instanceof MangaFavoriteListFragment) {
                favourites = fragment.getView().findViewById(R.id.gridView1);
            }
        }
        // Only the manga favourited above is marked, so the grid has exactly one cell.
        assertEquals(1, favourites.getCount());
        assertEquals("Harbor Lights", text(favourites.getAdapter().getView(0, null, favourites), R.id.grid_item_label));

        // The same button on the original screen is tapped again; cycling Home did not affect this
        // activity.
        heart.performClick();
        assertFalse(mangaService.fetchMangaById(2).getIsFavorite());
        assertEquals(R.drawable.favorite_empty, shadowOf(heart.getDrawable()).getCreatedFromResId());
        waitFor(() -> shows(activity, "Removed from favorites"));
    }

    @Test
    public void tappingTheCoverOpensItFullScreen() {
        MangaActivity activity = open("Iron Lotus");
        activity.findViewById(R.id.manga_cover).performClick();
        // nextStarted takes the intent the cover click asked to start; its class and its coverURL
        // extra are checked before it is run.
        Intent intent = nextStarted(activity);
        assertEquals(CoverImageActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals("http://www.mangareader.net/covers/iron-lotus.png", intent.getStringExtra("coverURL"));
        // Building the cover screen from that intent checks that it starts with the extra it was
        // given.
        Robolectric.buildActivity(CoverImageActivity.class, intent).setup();
    }

    @Test
    public void rateIsSentOnceAndShownWhenReopened() {
        // The spinner tells its listener on layout, as on a device, not also at once as the shadow does.
        System.setProperty("robolectric.useRealSpinnerSelection", "true");
        MangaActivity activity = open("Iron Lotus");
        waitFor(() -> "8.5".equals(text(activity, R.id.score)));
        ((Spinner) activity.findViewById(R.id.your_score)).setSelection(7);
        // The server records rates by manga id and device id; the test polls until the record
        // exists, because the send runs in the background.
        waitFor(() -> server.rate(1, "this-device") != null);
        assertEquals(7, (int) server.rate(1, "this-device"));

        MangaActivity reopened = open("Iron Lotus");
        // The server recomputes the score from the new vote: 8.5 over 2 votes totals 17, adding 7
        // gives 24, and 24 over 3 votes is 8.
        waitFor(() -> "8".equals(text(reopened, R.id.score)));
        assertEquals("(3 votes)", text(reopened, R.id.votes));
        Spinner spinner = reopened.findViewById(R.id.your_score);
        // The reopened screen restores the stored rating 7; after the pending tasks are drained,
        // the hit count shows that restoring it did not send a second rate.
        waitFor(() -> spinner.getSelectedItemPosition() == 7);
        drainTasks();
        assertEquals(1, server.hits("manga/rate"));

        server.stop();
        // A changed rating with the server down ends in the rate_fail dialog, which waitFor
        // returns once it exists.
        spinner.setSelection(5);
        AlertDialog dialog = waitFor(() -> (AlertDialog) ShadowAlertDialog.getLatestAlertDialog());
        assertEquals(reopened.getString(R.string.rate_fail), shadowOf(dialog).getMessage().toString());
    }

    /** The chapters tab's list once its adapter is set. */
    private static ListView chapters(MangaActivity activity) {
        ListView list = activity.findViewById(R.id.list);
        // The method reference yields null until the chapters tab sets its adapter, so the wait
        // ends once the list is filled.
        waitFor(list::getAdapter);
        return list;
    }

    /** A row of the list as the adapter draws it. */
    private static View row(ListView list, int position) {
        // With a null convertView the adapter inflates a fresh row on each call, so successive
        // checks never share a recycled view.
        return list.getAdapter().getView(position, null, list);
    }

    @Test
    public void chaptersAreFetchedStoredAndListedWithTheirMarks() {
        ListView list = chapters(open("Iron Lotus"));
        // Rows run newest first: row 0 is chapter 5 and row 4 is chapter 1.
        assertEquals(5, list.getCount());
        assertEquals("5", text(row(list, 0), R.id.chapter_circle));
        assertEquals("Ember Night", text(row(list, 0), R.id.chapter_name));
        assertEquals(5, chapterService.fetchChaptersCountByMangaId(1));

        // Each pair is {chapter number, download status}: chapter 5 is marked new and chapter 4
        // read; chapter 3 gets status 3 and chapter 2 status 1, while chapter 1 is left unchanged.
        int[][] marks = {{5, 0}, {4, 0}, {3, 3}, {2, 1}};
        for (int[] mark : marks) {
            Chapter chapter = chapterService.fetchChapterByMangaIdAndChapterNumber(1, mark[0]);
            chapter.setIsNew(mark[0] == 5);
            chapter.setIsRead(mark[0] == 4);
            chapter.setDownloadStatus(mark[1]);
            chapterService.saveChapter(chapter);
        }
        list = chapters(open("Iron Lotus"));
        assertEquals(View.VISIBLE, row(list, 0).findViewById(R.id.new_chapter).getVisibility());
        assertEquals(View.GONE, row(list, 1).findViewById(R.id.new_chapter).getVisibility());
        // Row 1 is chapter 4, the only one marked read, so its background differs from unread
        // chapter 1 in row 4; chapter 5 in row 0 is unread and matches row 4.
        assertNotEquals(background(row(list, 4)), background(row(list, 1)));
        assertEquals(background(row(list, 4)), background(row(list, 0)));
        // Row 2 (chapter 3, status 3) shows the downloaded mark, and row 3 (chapter 2, status 1)
        // shows the queued mark; each row shows only one of the two.
        assertEquals(View.VISIBLE, row(list, 2).findViewById(R.id.downloaded).getVisibility());
        assertEquals(View.GONE, row(list, 2).findViewById(R.id.onqueue).getVisibility());
        assertEquals(View.VISIBLE, row(list, 3).findViewById(R.id.onqueue).getVisibility());
        assertEquals(View.GONE, row(list, 3).findViewById(R.id.downloaded).getVisibility());
    }

    @Test
    public void chaptersOfAMangaOpenedDuringADownloadAreFetchedBesideIt() throws Exception {
        // Manga 2's chapters are stored first, so there is a chapter to queue before any screen
        // opens.
        chapterService.insertChapters(chapterService.fetchChaptersJSON(2));
        MangaActivity activity;
        // The stand-in holds the download's requests, and the chapters' too, while the test holds it.
        synchronized (server) {
            // The download starts and the screen opens while the lock is held, so both sets of
            // requests wait; once the lock is released, the chapter list must still fill with all
            // 5 chapters.
            DownloadManager.addToQueue(Collections.singletonList(chapterService.fetchChapterByMangaIdAndChapterNumber(2, 1)));
            DownloadManager.startDownloading();
            waitFor(DownloadManager::isDownloading);
            activity = open("Iron Lotus");
        }
        ListView list = chapters(activity);
        assertEquals(5, list.getCount());
        // The download is allowed to finish before the test returns.
        waitFor(() -> !DownloadManager.isDownloading());
    }

    private static int background(View row) {
        // The cast assumes the adapter sets plain colour backgrounds on rows, so two rows can be
        // compared by colour value.
        return ((ColorDrawable) row.getBackground()).getColor();
    }

    @Test
    public void refreshPutsNewChaptersOnTopThenSaysNoUpdates() {
        MangaActivity activity = open("Sky Nomads");
        ListView list = chapters(activity);
        server.addChapter(5, "Island Fall", 3);
        shadowOf(activity).clickMenuItem(R.id.action_refresh);
        waitFor(() -> shows(activity, "1 new chapters found"));
        // After the refresh the list holds 4 rows, with the added chapter on top, shown and stored
        // as a new chapter 4.
        assertEquals(4, list.getCount());
        assertEquals("Island Fall", text(row(list, 0), R.id.chapter_name));
        assertEquals(View.VISIBLE, row(list, 0).findViewById(R.id.new_chapter).getVisibility());
        assertTrue(chapterService.fetchChapterByMangaIdAndChapterNumber(5, 4).isNew());

        // A second refresh finds nothing new and adds no duplicate row, so the count stays at 4.
        shadowOf(activity).clickMenuItem(R.id.action_refresh);
        waitFor(() -> shows(activity, "No new chapters"));
        assertEquals(4, list.getCount());
    }

    @Test
    public void longPressSelectsTapTogglesAndTheButtonSelectsAllThenNone() {
        MangaActivity activity = open("Moonlit Bakery");
        ListView list = chapters(activity);
        MangaChaptersAdapter adapter = (MangaChaptersAdapter) list.getAdapter();
        View selectAll = activity.findViewById(R.id.select_unselect);
        assertEquals(View.GONE, selectAll.getVisibility());

        // A long press on row 0 (chapter 3, newest first) starts selection mode and shows the
        // select button; the following taps add row 2 and then remove row 0 again.
        list.getOnItemLongClickListener().onItemLongClick(list, row(list, 0), 0, 0);
        assertEquals(View.VISIBLE, selectAll.getVisibility());
        list.performItemClick(row(list, 2), 2, 2);
        assertEquals(2, adapter.getSelectedChapters().size());
        list.performItemClick(row(list, 0), 0, 0);
        assertEquals(1, adapter.getSelectedChapters().size());
        // The remaining selection is chapter 1, which sits in row 2 because rows run newest first.
        assertEquals(1, adapter.getSelectedChapters().get(0).getNumber());

        selectAll.performClick();
        // The same button selects all 3 chapters when some are unselected, then clears them and
        // hides itself.
        assertEquals(3, adapter.getSelectedChapters().size());
        selectAll.performClick();
        assertEquals(0, adapter.getSelectedChapters().size());
        assertEquals(View.GONE, selectAll.getVisibility());
        // Taps made during selection only toggle rows, so no reader screen was started.
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    private static AlertDialog confirmDownload(MangaActivity activity, String message) {
        // The download button asks for confirmation first; after the dialog's message is checked
        // and its positive button is pressed, the main looper is idled so work posted by that
        // click runs.
        activity.findViewById(R.id.fab).performClick();
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(message, shadowOf(dialog).getMessage().toString());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        return dialog;
    }

    /**
     * Reads the stored download status of a chapter of manga 4, the manga opened in the download
     * test; the tests treat 3 as downloaded, 1 as queued and 0 as untouched.
     */
    private int status(int number) {
        return chapterService.fetchChapterByMangaIdAndChapterNumber(4, number).getDownloadStatus();
    }

    @Test
    public void downloadQueuesTheSelectedOrAllChaptersAndHandsTheirPagesToAndroid() {
        MangaActivity activity = open("Moonlit Bakery");
        ListView list = chapters(activity);
        // A long press on row 2 selects chapter 1 alone, which gives the one-chapter message.
        list.getOnItemLongClickListener().onItemLongClick(list, row(list, 2), 2, 2);
        confirmDownload(activity, "1 selected chapters will be downloaded. Continue?");
        waitFor(() -> status(1) == 3 && !DownloadManager.isDownloading());
        assertEquals(0, status(2));
        // After chapter 1 is downloaded, its 3 page rows are stored in the database.
        assertEquals(3, pageService.fetchPagesCountByChapterId(chapterService.fetchChapterByMangaIdAndChapterNumber(4, 1).getIdChapter()));

        confirmDownload(activity, "Download all chapters?");
        // Chapter 3 on top is queued last: it still waits, and can't be opened.
        assertEquals(1, status(3));
        list.performItemClick(row(list, 0), 0, 0);
        // Tapping a queued chapter shows the cannot-open dialog instead of starting the reader.
        assertEquals(activity.getString(R.string.cannot_open_chapter_message),
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        waitFor(() -> status(3) == 3 && status(2) == 3 && !DownloadManager.isDownloading());

        ShadowDownloadManager downloads = shadowOf((android.app.DownloadManager) context.getSystemService(Context.DOWNLOAD_SERVICE));
        // The downloads are handed to Android's download manager; request 9, the last of the 10
        // recorded, is page 3 of chapter 3, the chapter queued last.
        assertEquals(10, downloads.getRequestCount());
        String url = "http://www.mangareader.net/moonlit-bakery/3/3.png";
        ShadowDownloadManager.ShadowRequest last = shadowOf(downloads.getRequest(9));
        assertEquals(url, last.getUri().toString());
        // The destination is the image loader's cache directory plus the file name the downloader
        // generates for that URL, while the stored page row keeps the remote URL.
        assertEquals("file://" + com.nostra13.universalimageloader.utils.StorageUtils.getCacheDirectory(context) + "/" + DownloadManager.fileNameGenerator.generate(url),
                last.getDestination().toString());
        assertEquals(url, pageService.fetchPageByChapterIdAndPageNumber(
                chapterService.fetchChapterByMangaIdAndChapterNumber(4, 3).getIdChapter(), 3).getPageUrl());
    }

    /** The extra tab's comment list once its adapter is set. */
    private static RecyclerView comments(MangaActivity activity) {
        RecyclerView list = activity.findViewById(R.id.my_recycler_view);
        // The wait ends once the comments tab sets its adapter.
        waitFor(list::getAdapter);
        return list;
    }

    /** A comment row as the adapter draws it. */
    private static View comment(RecyclerView list, int position) {
        // A holder of view type 0 is created and bound directly, which draws the row without
        // laying out the RecyclerView.
        RecyclerView.ViewHolder holder = list.getAdapter().createViewHolder(list, 0);
        list.getAdapter().bindViewHolder(holder, position);
        return holder.itemView;
    }

    @Test
    public void commentsShowTheTenLatestThenOlderOnesAtTheEnd() {
        RecyclerView list = comments(open("Iron Lotus"));
        // The first load shows the 10 newest comments, newest first, and stores the same 10.
        assertEquals(10, list.getAdapter().getItemCount());
        assertEquals("When is the next one?", text(comment(list, 0), R.id.comment_text));
        assertEquals("L", text(comment(list, 1), R.id.author_comment_letter));
        assertEquals("14:05 02/03/2014", text(comment(list, 1), R.id.datetime));
        assertEquals(10, commentService.getCommentsByMangaId(1, Integer.MAX_VALUE, 100).size());

        // Scrolling far past the end loads older comments, so the list grows to 12, with the
        // oldest at index 11.
        list.scrollBy(0, 100000);
        waitFor(() -> list.getAdapter().getItemCount() == 12);
        assertEquals("Great start!", text(comment(list, 11), R.id.comment_text));
        assertEquals(12, commentService.getCommentsByMangaId(1, Integer.MAX_VALUE, 100).size());
    }

    /**
     * Depth-first search that returns the first EditText in the tree, or null when there is none;
     * the loop runs only when the view is a ViewGroup.
     */
    private static EditText editText(View view) {
        if (view instanceof EditText) {
            return (EditText) view;
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            EditText found = editText(((ViewGroup) view).getChildAt(i));
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    /** Opens the comment dialog, types the text and taps send. */
    private static Dialog send(MangaActivity activity, String text) {
        activity.findViewById(R.id.comment_button).performClick();
        // The comment dialog is a support-library AlertDialog, so it is read through ShadowDialog
        // rather than ShadowAlertDialog.
        android.support.v7.app.AlertDialog dialog = (android.support.v7.app.AlertDialog) ShadowDialog.getLatestDialog();
        editText(dialog.getWindow().getDecorView()).setText(text);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        return dialog;
    }

    @Test
    public void postedCommentShowsOnTopShortOnesAreIgnoredAndFailureKeepsTheText() {
        // The author name set in preferences is the name the posted comment carries.
        PreferenceManager.getDefaultSharedPreferences(context).edit().putString("prefSetAuthorName", "Yuki").apply();
        MangaActivity activity = open("Iron Lotus");
        RecyclerView list = comments(activity);

        // A one-letter text is not sent: the server still has its 12 comments and the dialog stays
        // open, so the test dismisses it.
        Dialog ignored = send(activity, " a ");
        drainTasks();
        assertEquals(12, server.comments(1).size());
        assertTrue(ignored.isShowing());
        ignored.dismiss();

        Dialog posted = send(activity, "Nice chapter");
        // A successful post closes the dialog and puts the comment at the top of the list.
        waitFor(() -> !posted.isShowing());
        assertEquals("Nice chapter", text(comment(list, 0), R.id.comment_text));
        assertEquals("Yuki", text(comment(list, 0), R.id.author));
        // The server appends the new comment after its existing 12, so it sits at index 12.
        assertEquals("Yuki", server.comments(1).get(12).optString("author"));

        // A name emptied in Settings: the row shows no initial.
        PreferenceManager.getDefaultSharedPreferences(context).edit().putString("prefSetAuthorName", "").apply();
        Dialog unnamed = send(activity, "No name");
        waitFor(() -> !unnamed.isShowing());
        assertEquals("", text(comment(list, 0), R.id.author_comment_letter));
        assertEquals("No name", text(comment(list, 0), R.id.comment_text));

        server.stop();
        Dialog failed = send(activity, "Offline words");
        // The supplier yields null while the latest dialog is still the compose dialog, so waitFor
        // returns the error dialog once it appears.
        Dialog error = waitFor(() -> ShadowDialog.getLatestDialog() != failed ? ShadowDialog.getLatestDialog() : null);
        assertTrue(shows(error, activity.getString(R.string.comment_fail)));
        // The failed post leaves the compose dialog open with the typed text, so it can be sent
        // again.
        assertTrue(failed.isShowing());
        assertTrue(shows(failed, "Offline words"));
    }
}
