package com.dorvobex.android.manga.page;

import static com.dorvobex.TestSupport.nextStarted;
import static com.dorvobex.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.dorvobex.R;
import com.dorvobex.TestSupport;
import com.dorvobex.android.home.HomeActivity;
import com.dorvobex.android.manga.MangaActivity;
import com.dorvobex.model.Chapter;
import com.dorvobex.service.ChapterService;
import com.dorvobex.service.PageService;
import com.dorvobex.stubs.StubServer;
import com.google.android.gms.ads.AdView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import uk.co.senab.photoview.PhotoView;

/** Iron Lotus (chapter ids 1-5, numbers 1-5) has chapters of 3, 4, 3, 4 and 3 pages. */
@RunWith(RobolectricTestRunner.class)
public class ViewPagerPagesActivityTest {

    private StubServer server;
    private final Context context = RuntimeEnvironment.getApplication();
    private final PageService pageService = new PageService(context);
    private final ChapterService chapterService = new ChapterService(context);
    private MangaActivity mangaActivity;
    private ListView list;
    private ViewPagerPagesActivity reader;
    private ViewPager pager;

    @Before
    public void openChapters() throws Exception {
        server = StubServer.start();
        HomeActivity home = TestSupport.launchHome();
        mangaActivity = TestSupport.openManga(home, "Iron Lotus");
        list = mangaActivity.findViewById(R.id.list);
        waitFor(() -> list.getAdapter() != null && list.getCount() == 5);
    }

    @After
    public void stopServer() {
        if (server != null) {
            server.stop();
        }
    }

    /** Taps chapter n on the manga screen and starts the reader it asks for. */
    private Intent read(int number) {
        for (int i = 0; i < list.getCount(); i++) {
            if (((Chapter) list.getItemAtPosition(i)).getNumber() == number) {
                list.performItemClick(null, i, i);
            }
        }
        Intent intent = nextStarted(mangaActivity);
        reader = Robolectric.buildActivity(ViewPagerPagesActivity.class, intent).setup().get();
        pager = reader.findViewById(R.id.pager);
        return intent;
    }

    private String header() {
        return ((TextView) reader.findViewById(R.id.chapter_label)).getText() + " "
                + ((TextView) reader.findViewById(R.id.page_label)).getText();
    }

    private void waitForStoredPages(int chapterId, int count) {
        waitFor(() -> pageService.fetchPagesCountByChapterId(chapterId) == count);
    }

    private String dialogMessage() {
        AlertDialog dialog = waitFor(() -> (AlertDialog) ShadowAlertDialog.getLatestAlertDialog());
        return shadowOf(dialog).getMessage().toString();
    }

    @Test
    public void readsPagesFromTheSiteThenTheDatabaseAndMovesBetweenChapters() {
        Intent opened = read(2);
        assertTrue(reader.findViewById(R.id.adView) instanceof AdView);
        waitForStoredPages(2, 4);
        assertEquals("Chapter: 2 Page: 1/4", header());
        assertEquals(1, server.hits("/iron-lotus/2/4"));

        // A tap on a page hides the header, another shows it again.
        View page = pager.getChildAt(0);
        ((PhotoView) page).getOnViewTapListener().onViewTap(page, 1, 1);
        assertEquals(View.GONE, reader.findViewById(R.id.menu_header).getVisibility());
        ((PhotoView) page).getOnViewTapListener().onViewTap(page, 1, 1);
        assertEquals(View.VISIBLE, reader.findViewById(R.id.menu_header).getVisibility());

        // Before the first page: the previous chapter, read from the site, at its last page.
        pager.setCurrentItem(0);
        waitForStoredPages(1, 3);
        assertEquals("Chapter: 1 Page: 3/3", header());
        pager.setCurrentItem(2);
        assertEquals("Chapter: 1 Page: 2/3", header());
        assertEquals(2, chapterService.fetchChapterByMangaIdAndChapterNumber(1, 1).getLastPage());
        // Before the first page of the first chapter: back on its first page.
        pager.setCurrentItem(0);
        assertEquals(1, pager.getCurrentItem());

        // Past the last page: the next chapter at its first page, from the database or the site.
        pager.setCurrentItem(4);
        assertEquals("Chapter: 2 Page: 1/4", header());
        pager.setCurrentItem(5);
        waitForStoredPages(3, 3);
        assertEquals("Chapter: 3 Page: 1/3", header());
        pager.setCurrentItem(0);
        assertEquals("Chapter: 2 Page: 4/4", header());
        pager.setCurrentItem(5);
        pager.setCurrentItem(2);
        assertEquals("Chapter: 3 Page: 2/3", header());
        assertEquals(1, server.hits("/iron-lotus/2"));
        assertTrue(chapterService.fetchChapterByMangaIdAndChapterNumber(1, 3).isRead());

        // Back gives the chapter number; the chapter list marks the chapters up to it as read.
        reader.onBackPressed();
        assertEquals(3, shadowOf(reader).getResultIntent().getIntExtra("chapter_number", 0));
        shadowOf(mangaActivity).receiveResult(opened, Activity.RESULT_OK, shadowOf(reader).getResultIntent());
        for (int i = 0; i < list.getCount(); i++) {
            Chapter chapter = (Chapter) list.getItemAtPosition(i);
            assertEquals(chapter.getNumber() == 2 || chapter.getNumber() == 3, chapter.isRead());
        }

        // Opened again: the stored pages, at the page reached.
        read(3);
        assertEquals("Chapter: 3 Page: 2/3", header());
        assertEquals(1, server.hits("/iron-lotus/3"));
        // Chapter 2, read past its end into chapter 3, opens again on chapter 2.
        read(2);
        assertEquals("Chapter: 2 Page: 1/4", header());
        // The manga's last chapter, read from the site, has no slot after its last page.
        read(5);
        waitForStoredPages(5, 3);
        assertEquals(4, pager.getAdapter().getCount());
    }

    @Test
    public void movingToAnotherChapterWhileAChapterIsReadFromTheSiteEndsThatRead() {
        read(2);
        // Chapter 2's pages are still being read one by one when the reader moves to chapter 1.
        waitFor(pager::getAdapter);
        pager.setCurrentItem(0);
        waitForStoredPages(1, 3);
        for (int i = 0; i < 10; i++) {
            TestSupport.drainTasks();
        }
        assertEquals(3, pageService.fetchPagesCountByChapterId(1));
        assertEquals(0, pageService.fetchPagesCountByChapterId(2));
        assertEquals("Chapter: 1 Page: 3/3", header());
    }

    @Test
    public void offlineOrFailingSiteShowsItsDialog() {
        read(2);
        waitForStoredPages(2, 4);
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo online = cm.getActiveNetworkInfo();
        shadowOf(cm).setActiveNetworkInfo(null);
        // Offline, neither chapter 1 nor chapter 3 has stored pages: the reader stays on chapter 2.
        pager.setCurrentItem(0);
        assertEquals(reader.getString(R.string.load_pages_fail_message_2), dialogMessage());
        assertEquals("Chapter: 2 Page: 1/4", header());
        assertEquals(1, chapterService.fetchChapterByMangaIdAndChapterNumber(1, 2).getLastPage());
        ShadowAlertDialog.reset();
        pager.setCurrentItem(5);
        assertEquals(reader.getString(R.string.load_pages_fail_message_2), dialogMessage());
        assertEquals("Chapter: 2 Page: 4/4", header());

        // Online, but the site fails: the load-failure dialog, whose OK closes the reader.
        ShadowAlertDialog.reset();
        shadowOf(cm).setActiveNetworkInfo(online);
        server.stop();
        server = null;
        pager.setCurrentItem(5);
        assertEquals(reader.getString(R.string.load_pages_fail_message), dialogMessage());
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(reader.isFinishing());
    }
}
