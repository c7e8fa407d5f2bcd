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
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import com.dorvobex.R;
import com.dorvobex.TestSupport;
import com.dorvobex.android.home.HomeActivity;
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

import java.io.File;
import java.util.List;

/** Harbor Lights: manga 2, chapters 1-4 with ids 6-9 and 4, 3, 4 and 3 pages. */
@RunWith(RobolectricTestRunner.class)
public class MangaDownloadedActivityTest {

    private StubServer server;
    private final Context context = RuntimeEnvironment.getApplication();
    private final ChapterService chapterService = new ChapterService(context);
    private final PageService pageService = new PageService(context);
    private MangaDownloadedActivity activity;

    @After
    public void stopServer() {
        server.stop();
    }

    private static boolean shows(View view, String text) {
        if (view instanceof TextView && text.equals(((TextView) view).getText().toString())) {
            return true;
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            if (shows(((ViewGroup) view).getChildAt(i), text)) {
                return true;
            }
        }
        return false;
    }

    /** Taps the delete button and confirms; returns the confirm's message. */
    private String delete() {
        ShadowAlertDialog.reset();
        activity.findViewById(R.id.fab).performClick();
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        return shadowOf(dialog).getMessage().toString();
    }

    @Test
    public void listsOpensSelectsAndDeletesDownloadedChapters() throws Exception {
        server = StubServer.start();
        TestSupport.launchHome();
        // What the chapters tab and its download button do.
        List<Chapter> chapters = chapterService.fetchChaptersJSON(2);
        chapterService.insertChapters(chapters);
        chapterService.updateDownloadStatus(chapters);
        DownloadManager.addToQueue(chapters);
        DownloadManager.startDownloading();
        waitFor(() -> chapterService.fetchAllDownloadedChaptersByMangaId(2).size() == 4 && !DownloadManager.isDownloading());
        shadowOf(Looper.getMainLooper()).idle();
        // Chapter 1 left the queue through "remove completed" (status 4).
        Chapter first = chapterService.fetchChapterByMangaIdAndChapterNumber(2, 1);
        first.setDownloadStatus(4);
        chapterService.saveChapter(first);

        // A later launch: Home's downloaded page opens the manga's downloaded screen.
        HomeActivity home = TestSupport.launchHome();
        GridView grid = home.getSupportFragmentManager()
                .findFragmentByTag("android:switcher:" + R.id.pager + ":2").getView().findViewById(R.id.gridView1);
        assertEquals(1, grid.getCount());
        grid.performItemClick(null, 0, 0);
        activity = Robolectric.buildActivity(MangaDownloadedActivity.class, nextStarted(home)).setup().get();
        ListView list = activity.findViewById(R.id.list);
        assertEquals(4, list.getCount());

        // Chapter 4 (on top) opens in the reader from its stored pages.
        list.performItemClick(null, 0, 0);
        ViewPagerPagesActivity reader = Robolectric.buildActivity(ViewPagerPagesActivity.class, nextStarted(activity)).setup().get();
        assertEquals("Page: 1/3", ((TextView) reader.findViewById(R.id.page_label)).getText().toString());
        assertEquals(1, server.hits("/harbor-lights/4"));
        assertEquals(1, chapterService.fetchChapterByMangaIdAndChapterNumber(2, 4).getLastPage());

        // Selection: long press, then the button selects all and then none.
        View selectAll = activity.findViewById(R.id.select_unselect);
        list.getOnItemLongClickListener().onItemLongClick(list, null, 0, 0);
        assertEquals(View.VISIBLE, selectAll.getVisibility());
        selectAll.performClick();
        selectAll.performClick();
        assertEquals(View.GONE, selectAll.getVisibility());

        // Deleting the selection: its pages, their files in the image cache (the reader's image
        // loader stored one) and its place in the queue go.
        list.getOnItemLongClickListener().onItemLongClick(list, null, 0, 0);
        Page page = pageService.fetchPageByChapterIdAndPageNumber(9, 1);
        File file = new File(StorageUtils.getCacheDirectory(context), DownloadManager.fileNameGenerator.generate(page.getPageUrl()));
        waitFor(file::exists);
        assertEquals("1" + activity.getString(R.string.delete_selected_chapters), delete());
        assertFalse(file.exists());
        Chapter deleted = chapterService.fetchChapterByMangaIdAndChapterNumber(2, 4);
        assertEquals(0, deleted.getDownloadStatus());
        assertEquals(-1, deleted.getLastPage());
        assertEquals(0, pageService.fetchPagesCountByChapterId(9));
        for (Chapter queued : DownloadManager.getChaptersQueue()) {
            assertTrue(queued.getIdChapter() != 9);
        }
        assertEquals(3, list.getCount());
        assertTrue(shows(activity.getWindow().getDecorView(), activity.getString(R.string.post_deleted_chapters)));

        // Deleting all empties the list.
        assertEquals(activity.getString(R.string.delete_all_chapters), delete());
        assertEquals(0, list.getAdapter().getCount());
        assertEquals(0, chapterService.fetchAllDownloadedChaptersByMangaId(2).size());
        assertEquals(0, pageService.fetchPagesCountByChapterId(6));
        assertEquals(0, DownloadManager.getChaptersQueue().size());
    }
}
