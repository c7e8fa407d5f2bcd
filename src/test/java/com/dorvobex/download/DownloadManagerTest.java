/*
 * Tests the static DownloadManager against the stub server and Robolectric's DownloadManager
 * shadow. The first test stores three chapters of manga 2 with statuses 1, 3 and 4, initializes
 * the manager from the database, puts one page in the image cache and runs the queue to its end.
 * It then checks which chapters were requested and how many file requests were made. The second
 * test runs with no server, so a waiting chapter fails; the manager must stop reporting a download
 * and the chapter keeps status 1. The server is stopped after a test only when that test started
 * it.
 */
package com.dorvobex.download;

import static com.dorvobex.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.AsyncTask;

import com.dorvobex.model.Chapter;
import com.dorvobex.service.ChapterService;
import com.dorvobex.service.PageService;
import com.dorvobex.stubs.StubServer;
import com.nostra13.universalimageloader.utils.StorageUtils;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

@RunWith(RobolectricTestRunner.class)
public class DownloadManagerTest {

    private StubServer server;
    private final Context context = RuntimeEnvironment.getApplication();
    private final ChapterService chapterService = new ChapterService(context);

    @After
    public void stopServer() {
        if (server != null) {
            server.stop();
        }
    }

    @Test
    public void onlyWaitingChaptersAreFetchedAndPagesOnDiskAreNotAskedForAgain() throws Exception {
        server = StubServer.start();
        // Harbor Lights, highest first: chapter 4 waits (3 pages), 3 is done, 2 was taken off the queue.
        List<Chapter> chapters = chapterService.fetchChaptersJSON(2);
        chapters.get(0).setDownloadStatus(1);
        chapters.get(1).setDownloadStatus(3);
        chapters.get(2).setDownloadStatus(4);
        chapterService.insertChapters(chapters);

        DownloadManager.initialize(context);
        // Initialization loads the two stored chapters at statuses 1 and 3; the one at status 4 is
        // not queued.
        assertEquals(2, DownloadManager.getChaptersQueue().size());
        DownloadManager.addToQueue(Collections.singletonList(chapters.get(2)));
        // Adding the chapter at status 4 leaves the queue at two entries.
        assertEquals(2, DownloadManager.getChaptersQueue().size());

        String stored = "http://www.mangareader.net/harbor-lights/4/1.png";
        // Page 1 is already in the image cache, where checkFileExists looks.
        assertTrue(new File(StorageUtils.getCacheDirectory(context), DownloadManager.fileNameGenerator.generate(stored)).createNewFile());
        DownloadManager.startDownloading();
        // The id of chapter 4, the first and highest in the fetched list, used below for its page
        // count.
        int id = chapters.get(0).getIdChapter();
        // Chapter 4 reaching status 3 and the manager going idle together mark the end of the run.
        waitFor(() -> chapterService.fetchChapterByMangaIdAndChapterNumber(2, 4).getDownloadStatus() == 3
                && !DownloadManager.isDownloading());

        // Chapter 3, queued at status 3, and chapter 2, at status 4, never reach the server.
        assertEquals(0, server.hits("/harbor-lights/3"));
        assertEquals(0, server.hits("/harbor-lights/2"));
        // Chapter 4 has three pages and page 1 is already cached, so two file requests are made.
        assertEquals(2, shadowOf((android.app.DownloadManager) context.getSystemService(Context.DOWNLOAD_SERVICE)).getRequestCount());
        // Two page rows are stored for chapter 4, matching the two requests.
        assertEquals(2, new PageService(context).fetchPagesCountByChapterId(id));
    }

    @Test
    public void aChapterThatFailsNoLongerCountsAsDownloading() {
        // No stand-in: the site can't be reached.
        Chapter chapter = new Chapter();
        chapter.setIdChapter(6);
        chapter.setNumber(1);
        chapter.setMangaId(2);
        chapter.setChapterUrl("http://www.mangareader.net/harbor-lights/1");
        chapter.setDownloadStatus(1);
        chapterService.insertChapters(Collections.singletonList(chapter));

        DownloadManager.initialize(context);
        DownloadManager.startDownloading();
        AtomicBoolean ended = new AtomicBoolean();
        // The download task runs on the same serial executor, so this runs after it.
        AsyncTask.SERIAL_EXECUTOR.execute(() -> ended.set(true));
        waitFor(ended::get);
        assertFalse(DownloadManager.isDownloading());
        // The failed chapter keeps status 1, so it stays waiting rather than being marked done.
        assertEquals(1, chapterService.fetchChapterByMangaIdAndChapterNumber(2, 1).getDownloadStatus());
    }
}
