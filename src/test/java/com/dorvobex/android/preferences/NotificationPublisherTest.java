/*
 * Robolectric tests for the scheduled check for new chapters of favourite mangas, run against the
 * stub server. Setup starts the server, launches the home screen, marks mangas 1 and 3 as
 * favourites and stores their current chapters. Each test then adds chapters on the server and
 * calls fireAlarm. fireAlarm triggers the first scheduled alarm, waits for the server to see a new
 * request on manga/chapter/new, then waits for a notification and returns its text. The tests
 * check that text, the stored chapters and the screen the notification opens.
 */
package com.dorvobex.android.preferences;

import static com.dorvobex.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.view.ViewPager;

import com.dorvobex.R;
import com.dorvobex.TestSupport;
import com.dorvobex.android.home.HomeActivity;
import com.dorvobex.model.Manga;
import com.dorvobex.service.ChapterService;
import com.dorvobex.service.MangaService;
import com.dorvobex.stubs.StubServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class NotificationPublisherTest {

    private final Context context = RuntimeEnvironment.getApplication();
    private final MangaService mangas = new MangaService(context);
    private final ChapterService chapters = new ChapterService(context);
    private final NotificationManager notifications = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
    /**
     * Started in setup and stopped after each test, so every test starts from the server's initial
     * chapter lists.
     */
    private StubServer server;

    @Before
    public void launchWithFavourites() throws Exception {
        server = StubServer.start();
        TestSupport.launchHome();
        // Two favourites let a test add chapters to one manga or to both, which selects the
        // counted message or the generic one.
        for (int id : new int[] {1, 3}) {
            Manga manga = mangas.fetchMangaById(id);
            manga.setIsFavorite(true);
            mangas.updateFavorite(manga);
            chapters.insertChapters(chapters.fetchChaptersJSON(id));
        }
    }

    @After
    public void stopServer() {
        server.stop();
    }

    /** Fires the alarm MainActivity scheduled and returns the notification's text, or null when none is posted. */
    private String fireAlarm() throws Exception {
        // Clearing first means getNotification(0) below can only be this alarm's notification, and
        // a missing one comes back as null.
        notifications.cancelAll();
        // The hit count is read before firing, so the wait below ends only on a request made by
        // this alarm.
        int asked = server.hits("manga/chapter/new");
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        shadowOf(alarmManager).getScheduledAlarms().get(0).operation.send();
        waitFor(() -> server.hits("manga/chapter/new") > asked);
        // Polls up to 50 times with 20 ms sleeps, about one second, stopping as soon as any
        // notification is posted; idling the main looper runs the work that posts it.
        for (int i = 0; i < 50 && shadowOf(notifications).getAllNotifications().isEmpty(); i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        Notification notification = shadowOf(notifications).getNotification(0);
        return notification == null ? null : shadowOf(notification).getContentText().toString();
    }

    @Test
    public void alarmStoresNewChaptersOfFavouritesAndItsNotificationOpensTheFavourites() throws Exception {
        // The count is taken before the new chapter exists, so the assertion below proves exactly
        // one row was added.
        int stored = chapters.fetchChaptersCountByMangaId(1);
        server.addChapter(1, "Harbor Storm", 3);
        assertEquals("Iron Lotus has 1 new chapter", fireAlarm());
        assertEquals(stored + 1, chapters.fetchChaptersCountByMangaId(1));

        // The saved intent of the notification's PendingIntent is what a tap would start;
        // HomeActivity is built from it and must open on pager index 1.
        Intent tap = shadowOf(shadowOf(notifications).getNotification(0).contentIntent).getSavedIntent();
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class, tap).setup().get();
        assertEquals(1, ((ViewPager) home.findViewById(R.id.pager)).getCurrentItem());
    }

    @Test
    public void notificationCountsChaptersOfOneMangaOrSaysSeveralAndNothingWhenNothingIsNew() throws Exception {
        // Nothing was added yet, so the check posts nothing and fireAlarm returns null.
        assertEquals(null, fireAlarm());
        server.addChapter(1, "Two", 3);
        server.addChapter(1, "Three", 3);
        assertEquals("Iron Lotus has 2 new chapters", fireAlarm());
        server.addChapter(1, "Four", 3);
        server.addChapter(3, "Five", 3);
        // New chapters on two mangas give the fixed string resource instead of a per-manga count.
        assertEquals(context.getString(R.string.notification_message_new_favorite_manga), fireAlarm());
        // The chapter whose number equals manga 3's stored count, the last one when numbers run
        // from 1, is flagged new after the check.
        assertTrue(chapters.fetchChapterByMangaIdAndChapterNumber(3, chapters.fetchChaptersCountByMangaId(3)).isNew());
    }
}
