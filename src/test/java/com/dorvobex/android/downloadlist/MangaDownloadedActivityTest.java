/*
 * Robolectric tests of the downloaded-chapters screen for one manga, run end to end against a
 * local StubServer. The first test downloads two chapters through the manga screen and plays the
 * platform download manager by copying each requested URL into its destination file. It then goes
 * offline, opens the chapters through Home and reads one in the reader before deleting the
 * selection and then everything. The second test checks that a chapter which is only queued is
 * neither listed nor deleted. The delete helper uses the activity field, which openDownloaded
 * sets, so openDownloaded must run first.
 */
package com.dorvobex.android.downloadlist;

import static com.dorvobex.TestSupport.nextStarted;
import static com.dorvobex.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.drawable.BitmapDrawable;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import com.dorvobex.R;
import com.dorvobex.TestSupport;
import com.dorvobex.android.home.HomeActivity;
import com.dorvobex.android.manga.MangaActivity;
import com.dorvobex.android.manga.page.ViewPagerPagesActivity;
import com.dorvobex.download.DownloadManager;
import com.dorvobex.model.Chapter;
import com.dorvobex.model.Page;
import com.dorvobex.service.ChapterService;
import com.dorvobex.service.PageService;
import com.dorvobex.stubs.StubServer;
import com.nostra13.universalimageloader.utils.StorageUtils;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDownloadManager;

import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import uk.co.senab.photoview.PhotoView;

/** Harbor Lights: manga 2, chapters 1-4 with ids 6-9 and 4, 3, 4 and 3 pages. */
@RunWith(RobolectricTestRunner.class)
public class MangaDownloadedActivityTest {

    /**
     * Null when no server runs; a test that stops the server itself sets this to null so
     * stopServer does not stop it a second time.
     */
    private StubServer server;
    private final Context context = RuntimeEnvironment.getApplication();
    /**
     * Services over the application context read and change the same database the activities use,
     * which lets the tests check stored state directly.
     */
    private final ChapterService chapterService = new ChapterService(context);
    private final PageService pageService = new PageService(context);
    /**
     * Set by openDownloaded and used by delete; it stays null until openDownloaded runs.
     */
    private MangaDownloadedActivity activity;

    @After
    public void stopServer() {
        if (server != null) {
            server.stop();
        }
    }

    /**
     * Depth-first search of a view tree for a TextView whose text equals the given text exactly;
     * it finds a snackbar message without knowing its view id.
     */
    private static boolean shows(View view, String text) {
        if (view instanceof TextView && text.equals(((TextView) view).getText().toString())) {
            return true;
        }
        // The instanceof test in the loop condition ends the loop at once for leaf views, so only
        // view groups are descended.
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            if (shows(((ViewGroup) view).getChildAt(i), text)) {
                return true;
            }
        }
        return false;
    }

    /** Taps the delete button and confirms; returns the confirm's message. */
    private String delete() {
        // Clearing recorded dialogs makes getLatestAlertDialog return the dialog this click opens
        // rather than one from an earlier step.
        ShadowAlertDialog.reset();
        activity.findViewById(R.id.fab).performClick();
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The confirmed deletion's work is posted to the main looper; idling runs it before
        // callers check the database and the files.
        shadowOf(Looper.getMainLooper()).idle();
        // The message is read from the dialog object that was shown, which still holds it after
        // the click.
        return shadowOf(dialog).getMessage().toString();
    }

    /** A later launch; Home's downloaded page, with one manga, opens its downloaded screen. */
    private void openDownloaded() {
        HomeActivity home = TestSupport.launchHome();
        // Page 2 of Home's pager is found by the tag the support FragmentPagerAdapter gives its
        // fragments, "android:switcher:<pager id>:<position>".
        GridView grid = home.getSupportFragmentManager()
                .findFragmentByTag("android:switcher:" + R.id.pager + ":2").getView().findViewById(R.id.gridView1);
        assertEquals(1, grid.getCount());
        grid.performItemClick(null, 0, 0);
        // The downloaded screen is built from the intent the grid tap started, so it receives
        // whatever extras Home put in it.
        activity = Robolectric.buildActivity(MangaDownloadedActivity.class, nextStarted(home)).setup().get();
    }

    @Test
    public void downloadedChaptersReadOfflineThenTheSelectionAndAllAreDeleted() throws Exception {
        server = StubServer.start();
        HomeActivity home = TestSupport.launchHome();
        // The manga screen's download button, for its top two chapters, 4 and 3.
        MangaActivity manga = TestSupport.openManga(home, "Harbor Lights");
        ListView chapters = manga.findViewById(R.id.list);
        waitFor(() -> chapters.getAdapter() != null && chapters.getCount() == 4);
        chapters.getOnItemLongClickListener().onItemLongClick(chapters, null, 0, 0);
        chapters.getOnItemLongClickListener().onItemLongClick(chapters, null, 1, 1);
        manga.findViewById(R.id.fab).performClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Both conditions are needed: the two chapters count as downloaded once stored, but the
        // download manager may still be running and posting progress.
        waitFor(() -> chapterService.fetchAllDownloadedChaptersByMangaId(2).size() == 2 && !DownloadManager.isDownloading());
        // The last progress update, posted just before the count dropped, runs while the queue page is set.
        shadowOf(Looper.getMainLooper()).idle();

        // The host's part: Android's download manager writes each page to the file it was given.
        ShadowDownloadManager downloads = shadowOf((android.app.DownloadManager) context.getSystemService(Context.DOWNLOAD_SERVICE));
        // Seven requests, one per page: chapter 4 has 3 pages and chapter 3 has 4, so 3 + 4 = 7.
        assertEquals(7, downloads.getRequestCount());
        List<File> files = new ArrayList<>();
        for (int i = 0; i < downloads.getRequestCount(); i++) {
            ShadowDownloadManager.ShadowRequest request = shadowOf(downloads.getRequest(i));
            files.add(new File(request.getDestination().getPath()));
            // Each page is fetched from the stub server while it still runs; after server.stop
            // below these URLs no longer answer.
            try (InputStream in = new URL(request.getUri().toString()).openStream()) {
                Files.copy(in, files.get(i).toPath());
            }
        }
        // Chapter 3 left the queue through "remove completed" (status 4).
        Chapter third = chapterService.fetchChapterByMangaIdAndChapterNumber(2, 3);
        third.setDownloadStatus(4);
        chapterService.saveChapter(third);

        // Offline, a later launch: Home's downloaded page opens the manga's downloaded screen.
        server.stop();
        server = null;
        // A null active network makes the app see no connection, so the screen must work from the
        // database and the copied files alone.
        shadowOf((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        openDownloaded();
        ListView list = activity.findViewById(R.id.list);
        // The list still holds 2 chapters, so a chapter with status 4 still counts as downloaded
        // on this screen.
        assertEquals(2, list.getCount());

        // Chapter 4 (on top) opens in the reader from its stored pages and downloaded files.
        list.performItemClick(null, 0, 0);
        ViewPagerPagesActivity reader = Robolectric.buildActivity(ViewPagerPagesActivity.class, nextStarted(activity)).setup().get();
        // Chapter 4 has 3 pages, so the label starts at 1/3.
        assertEquals("Page: 1/3", ((TextView) reader.findViewById(R.id.page_label)).getText().toString());
        PhotoView page = (PhotoView) ((ViewPager) reader.findViewById(R.id.pager)).getChildAt(0);
        // The bitmap loads from the copied file off the main thread; waitFor polls until the
        // PhotoView holds one.
        waitFor(() -> page.getDrawable() instanceof BitmapDrawable);
        // Opening the reader stores page 1 as the chapter's last page; deleting the chapter below
        // resets it to -1.
        assertEquals(1, chapterService.fetchChapterByMangaIdAndChapterNumber(2, 4).getLastPage());

        // Selection: long press, then the button selects all and then none.
        View selectAll = activity.findViewById(R.id.select_unselect);
        list.getOnItemLongClickListener().onItemLongClick(list, null, 0, 0);
        assertEquals(View.VISIBLE, selectAll.getVisibility());
        selectAll.performClick();
        selectAll.performClick();
        assertEquals(View.GONE, selectAll.getVisibility());

        // Deleting the selection: its pages, their files and its place in the queue go.
        list.getOnItemLongClickListener().onItemLongClick(list, null, 0, 0);
        // Chapter 4 has id 9, since ids 6 to 9 belong to chapters 1 to 4; its first page's file
        // name comes from the generator the download manager uses, so this is a file the copy loop
        // wrote.
        Page first = pageService.fetchPageByChapterIdAndPageNumber(9, 1);
        File file = new File(StorageUtils.getCacheDirectory(context), DownloadManager.fileNameGenerator.generate(first.getPageUrl()));
        assertTrue(file.exists());
        // One chapter is selected, so the confirm message is the count "1" followed by the
        // selected-chapters text.
        assertEquals("1" + activity.getString(R.string.delete_selected_chapters), delete());
        assertFalse(file.exists());
        Chapter deleted = chapterService.fetchChapterByMangaIdAndChapterNumber(2, 4);
        assertEquals(0, deleted.getDownloadStatus());
        assertEquals(-1, deleted.getLastPage());
        assertEquals(0, pageService.fetchPagesCountByChapterId(9));
        // No queued chapter may keep id 9; an empty queue also passes.
        for (Chapter queued : DownloadManager.getChaptersQueue()) {
            assertTrue(queued.getIdChapter() != 9);
        }
        assertEquals(1, list.getCount());
        assertTrue(shows(activity.getWindow().getDecorView(), activity.getString(R.string.post_deleted_chapters)));

        // Deleting all empties the list and removes every downloaded file.
        assertEquals(activity.getString(R.string.delete_all_chapters), delete());
        assertEquals(0, list.getAdapter().getCount());
        assertEquals(0, chapterService.fetchAllDownloadedChaptersByMangaId(2).size());
        assertEquals(0, chapterService.fetchChapterByMangaIdAndChapterNumber(2, 3).getDownloadStatus());
        // Id 8 is chapter 3, the status-4 chapter, whose stored pages also go.
        assertEquals(0, pageService.fetchPagesCountByChapterId(8));
        assertEquals(0, DownloadManager.getChaptersQueue().size());
        // Every file the copy loop wrote, for both chapters, must be gone.
        for (File downloaded : files) {
            assertFalse(downloaded.exists());
        }
    }

    @Test
    public void aMangaWhoseChaptersAreOnlyQueuedHasNothingToDelete() throws Exception {
        server = StubServer.start();
        TestSupport.launchHome();
        // Chapters are fetched and stored while the server is up; chapter 4 is then given status
        // 1, which the later launch treats as queued.
        chapterService.insertChapters(chapterService.fetchChaptersJSON(2));
        Chapter queued = chapterService.fetchChapterByMangaIdAndChapterNumber(2, 4);
        queued.setDownloadStatus(1);
        chapterService.saveChapter(queued);
        // The site is out of reach, so the download resumed at launch fails and the chapter stays queued.
        server.stop();
        server = null;
        openDownloaded();
        // The launch inside openDownloaded resumes the queued download, which fails without the
        // server; the list is counted only once it has stopped.
        waitFor(() -> !DownloadManager.isDownloading());
        assertEquals(0, ((ListView) activity.findViewById(R.id.list)).getCount());

        assertEquals(activity.getString(R.string.delete_all_chapters), delete());
        // Deleting all leaves the queued chapter's status at 1.
        assertEquals(1, chapterService.fetchChapterByMangaIdAndChapterNumber(2, 4).getDownloadStatus());
    }
}
