/*
 * Robolectric tests for the settings screen, opened along the app's own path. Setup builds
 * MainActivity, then HomeActivity from the intent nextStarted takes from it, clicks the settings
 * menu item and builds SettingsActivity the same way. Helpers look up preferences by key in the
 * fragment in content_frame, tap rows by title, read the snackbar text after idling the main
 * looper, and list the scheduled alarms. The tests cover the notification alarm and its interval,
 * clearing the image cache, moving storage to a second volume around a running download, picking
 * themes, and the author name on posted comments.
 */
package com.dorvobex.android.preferences;

import static com.dorvobex.TestSupport.nextStarted;
import static com.dorvobex.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Environment;
import android.os.Looper;
import android.preference.EditTextPreference;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.preference.PreferenceManager;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import com.dorvobex.R;
import com.dorvobex.android.home.HomeActivity;
import com.dorvobex.android.main.MainActivity;
import com.dorvobex.android.manga.MangaActivity;
import com.dorvobex.download.DownloadManager;
import com.dorvobex.model.Chapter;
import com.dorvobex.service.ChapterService;
import com.dorvobex.service.PageService;
import com.dorvobex.stubs.StubServer;
import com.dorvobex.utils.StorageUtils;
import com.nostra13.universalimageloader.core.ImageLoader;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowDownloadManager;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.util.Collections;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class SettingsActivityTest {

    private final Context context = RuntimeEnvironment.getApplication();
    private final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
    private final ChapterService chapters = new ChapterService(context);
    private StubServer server;
    private ActivityController<HomeActivity> home;
    private ActivityController<SettingsActivity> settings;

    @Before
    public void openSettings() throws Exception {
        server = StubServer.start();
        // Each screen is built from the intent taken from the screen before, so the extras they
        // pass are the real ones.
        home = Robolectric.buildActivity(HomeActivity.class, nextStarted(Robolectric.buildActivity(MainActivity.class).setup().get())).setup();
        shadowOf(home.get()).clickMenuItem(R.id.action_settings);
        settings = Robolectric.buildActivity(SettingsActivity.class, nextStarted(home.get())).setup();
    }

    @After
    public void stopServer() {
        server.stop();
    }

    private Preference pref(String key) {
        // The preference fragment sits in content_frame; findPreference returns null for a key it
        // doesn't hold.
        return ((PreferenceFragment) settings.get().getFragmentManager().findFragmentById(R.id.content_frame)).findPreference(key);
    }

    /** Taps the row with this title in the settings list. */
    private void click(String title) {
        PreferenceFragment fragment = (PreferenceFragment) settings.get().getFragmentManager().findFragmentById(R.id.content_frame);
        ListView list = (ListView) fragment.getView().findViewById(android.R.id.list);
        // Every row whose title matches is clicked, not only the first; rows are read as
        // Preference objects from the list adapter.
        for (int i = 0; i < list.getCount(); i++) {
            if (title.equals(((Preference) list.getItemAtPosition(i)).getTitle())) {
                list.performItemClick(null, i, i);
            }
        }
        // Idling runs the dialogs, snackbars and preference changes that the click posted, so
        // callers see them at once.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static String snackbar(Activity activity) {
        // The looper is idled first so a snackbar queued by the last action is shown; null means
        // no snackbar view is present.
        shadowOf(Looper.getMainLooper()).idle();
        TextView text = activity.findViewById(android.support.design.R.id.snackbar_text);
        return text == null ? null : text.getText().toString();
    }

    private List<ShadowAlarmManager.ScheduledAlarm> alarms() {
        return shadowOf((AlarmManager) context.getSystemService(Context.ALARM_SERVICE)).getScheduledAlarms();
    }

    @Test
    public void notificationCheckboxCancelsAndSchedulesTheAlarmAndTheIntervalReschedulesIt() {
        // Notifications start on, so this first tap turns them off: the alarm is cancelled and the
        // interval row is disabled.
        click("Update notifications");
        assertTrue(alarms().isEmpty());
        assertFalse(pref("prefSetFNInterval").isEnabled());
        assertEquals("Update notifications turned off", snackbar(settings.get()));
        click("Update notifications");
        // 3600000 ms is one hour, the interval used when notifications are turned back on.
        assertEquals(3600000, alarms().get(0).interval);
        assertTrue(pref("prefSetFNInterval").isEnabled());
        assertEquals("Notification set!", snackbar(settings.get()));
        click("Check interval");
        // Item 2 in the interval dialog is stored as "6" and gives 6 × 3600000 = 21600000 ms; the
        // single alarm shows the old one was replaced, not joined by a second.
        shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).clickOnItem(2);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, alarms().size());
        assertEquals(6 * 3600000, alarms().get(0).interval);
        assertEquals("6", prefs.getString("prefSetFNInterval", null));
    }

    /** Runs the chapter's download as the app does and waits for its end. */
    private void download(Chapter chapter) {
        // Queues the chapter and starts the manager, then polls the stored row until its status is
        // 3; the lookup uses manga id 1, so this helper serves only manga 1's chapters.
        DownloadManager.addToQueue(Collections.singletonList(chapter));
        DownloadManager.startDownloading();
        waitFor(() -> chapters.fetchChapterByMangaIdAndChapterNumber(1, chapter.getNumber()).getDownloadStatus() == 3);
    }

    @Test
    public void clearCacheKeepsDownloadedPagesAndSaysWhenItFails() throws Exception {
        // No second storage volume here: the SD card option is off.
        assertFalse(pref("prefSetExternalSDCard").isEnabled());
        // Manga 1's chapters must be stored before chapter 1 can be fetched and downloaded.
        chapters.insertChapters(chapters.fetchChaptersJSON(1));
        download(chapters.fetchChapterByMangaIdAndChapterNumber(1, 1));
        // Files are named with the same fileNameGenerator the download manager uses, so page
        // matches the downloaded page's cache entry and other matches only a cover.
        File cache = com.nostra13.universalimageloader.utils.StorageUtils.getCacheDirectory(context);
        String pageUrl = new PageService(context).fetchAllPagesByChapterId(chapters.fetchChapterByMangaIdAndChapterNumber(1, 1).getIdChapter()).get(0).getPageUrl();
        File page = new File(cache, DownloadManager.fileNameGenerator.generate(pageUrl));
        File other = new File(cache, DownloadManager.fileNameGenerator.generate("http://www.mangareader.net/covers/iron-lotus.png"));
        // The non-short-circuit or keeps the check passing when the file already exists and
        // createNewFile returns false.
        assertTrue(page.createNewFile() | page.exists());
        assertTrue(other.createNewFile() | other.exists());

        click("Clear image cache");
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertEquals("Image cache cleared", snackbar(settings.get()));
        // Clearing keeps the entry of a downloaded page and deletes the unrelated one.
        assertTrue(page.exists());
        assertFalse(other.exists());

        // A cache folder that cannot be listed.
        for (File f : cache.listFiles()) {
            // The folder must be empty before it can be deleted and replaced by a plain file of
            // the same name.
            f.delete();
        }
        // A plain file in place of the folder makes listing it fail, which sends clearing down its
        // failure path and message.
        assertTrue(cache.delete() && cache.createNewFile());
        click("Clear image cache");
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertEquals("The image cache could not be cleared", snackbar(settings.get()));
    }

    /** A second storage volume: its app cache folder follows the one Robolectric gives. */
    @Implements(Environment.class)
    public static class ShadowTwoVolumes extends ShadowEnvironment {
        @Implementation
        protected static File[] buildExternalStorageAppCacheDirs(String packageName) {
            // The first entry is the directory Robolectric itself builds, so the primary volume is
            // unchanged.
            File first = ShadowEnvironment.buildExternalStorageAppCacheDirs(packageName)[0];
            // The second volume is a sibling folder named "sdcard-" plus the package, created here
            // so it exists when the app inspects it.
            File second = new File(first.getParentFile(), "sdcard-" + packageName);
            second.mkdirs();
            return new File[] {first, second};
        }
    }

    @Test
    @Config(shadows = ShadowTwoVolumes.class)
    public void sdCardIsRefusedWhileDownloadingElseTheImageLoaderAndDownloadsUseIt() throws Exception {
        // Read under the two-volume shadow; it serves below as the path prefix that marks files
        // placed on the card.
        String sd = StorageUtils.getExternalPath();
        assertTrue(pref("prefSetExternalSDCard").isEnabled());
        chapters.insertChapters(chapters.fetchChaptersJSON(1));
        // Waits until the server has seen exactly one manga/new request before the download
        // starts.
        waitFor(() -> server.hits("manga/new") == 1);
        // The stand-in holds the download's first request while the test holds it.
        synchronized (server) {
            DownloadManager.addToQueue(Collections.singletonList(chapters.fetchChapterByMangaIdAndChapterNumber(1, 1)));
            DownloadManager.startDownloading();
            // The click must come while the manager reports a running download, otherwise the
            // refusal path is never reached.
            waitFor(DownloadManager::isDownloading);
            click("Use SD card");
            assertEquals("The storage cannot change while a download is running", snackbar(settings.get()));
            // The refused switch leaves the stored flag false.
            assertFalse(prefs.getBoolean("prefSetExternalSDCard", false));
        }
        // Leaving the synchronized block lets the held download finish; once it has, the same
        // click is accepted.
        waitFor(() -> !DownloadManager.isDownloading());
        click("Use SD card");
        assertTrue(prefs.getBoolean("prefSetExternalSDCard", false));

        // This chapter is downloaded after the switch, so its requests target the card.
        download(chapters.fetchChapterByMangaIdAndChapterNumber(1, 2));
        ShadowDownloadManager downloads = shadowOf((android.app.DownloadManager) context.getSystemService(Context.DOWNLOAD_SERVICE));
        // Request ids start at 0: the first chapter's pages went to the primary volume, the
        // second's to the card.
        assertFalse(shadowOf(downloads.getRequest(0)).getDestination().getPath().startsWith(sd));
        // The trailing slash requires a path inside the card folder rather than a sibling whose
        // name merely starts the same way.
        assertTrue(shadowOf(downloads.getRequest(downloads.getRequestCount() - 1)).getDestination().getPath().startsWith(sd + "/"));
        Robolectric.buildActivity(HomeActivity.class).setup();
        // After a new HomeActivity is set up, the image loader's disk cache directory must be the
        // card path.
        assertEquals(new File(sd), ImageLoader.getInstance().getDiskCache().getDirectory());
    }

    /** Picks the theme at this position in the picker opened from Settings; returns Settings' snackbar. */
    private String pickTheme(int position) {
        click("Theme");
        // The picker is built from the intent Settings started; its grid must offer five themes,
        // and a tap must finish it.
        ThemePickerView picker = Robolectric.buildActivity(ThemePickerView.class, nextStarted(settings.get())).setup().get();
        GridView grid = picker.findViewById(R.id.gridView1);
        assertEquals(5, grid.getAdapter().getCount());
        grid.performItemClick(null, position, position);
        assertTrue(picker.isFinishing());
        // Pausing, resuming and refocusing Settings reproduces the return from the picker, after
        // which its snackbar is read.
        settings.pause().resume().windowFocusChanged(true);
        return snackbar(settings.get());
    }

    @Test
    public void chosenThemeRecreatesSettingsWithItsSnackbarAndTheOtherScreensUseIt() {
        int pink = context.getResources().getColor(R.color.colorPrimaryDarkPink);
        // Position 1 is stored as theme_option 2, one more than the grid position, and gives the
        // pink status bar.
        assertEquals("Theme changed to pink", pickTheme(1));
        assertEquals(2, prefs.getInt("theme_option", 0));
        assertEquals(pink, settings.get().getWindow().getStatusBarColor());
        // Home is paused and resumed so it applies the new theme when it comes back.
        home.pause().resume();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(pink, home.get().getWindow().getStatusBarColor());

        assertEquals("Theme changed to purple", pickTheme(4));
        // Position 2 gives the plain message with no colour name.
        assertEquals("Theme changed", pickTheme(2));
    }

    @Test
    public void authorNameSetInSettingsIsTheOnePostedCommentsCarry() {
        click("Author name");
        ((EditTextPreference) pref("prefSetAuthorName")).getEditText().setText("Kaito");
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Settings is closed and home resumed, as when the user leaves settings.
        settings.pause().stop().destroy();
        home.resume();

        // The first manga in the grid, sorted by name: Ashen Crown (6).
        ((GridView) home.get().findViewById(R.id.gridView1)).performItemClick(null, 0, 0);
        // MangaActivity is built from the intent the grid tap started; pager page 2 holds the
        // comments.
        MangaActivity manga = Robolectric.buildActivity(MangaActivity.class, nextStarted(home.get())).setup().get();
        ((ViewPager) manga.findViewById(R.id.pager)).setCurrentItem(2);
        // The comments are loaded before one is written, as the MangaActivityTest comment test waits.
        waitFor(((RecyclerView) manga.findViewById(R.id.my_recycler_view))::getAdapter);
        manga.findViewById(R.id.comment_button).performClick();
        android.support.v7.app.AlertDialog dialog = (android.support.v7.app.AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) ((ViewGroup) dialog.findViewById(android.support.v7.appcompat.R.id.custom)).getChildAt(0)).setText("Good chapter");
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Polls until the server holds one comment for manga 6, then checks that the name typed in
        // settings is its author.
        waitFor(() -> server.comments(6).size() == 1);
        assertEquals("Kaito", server.comments(6).get(0).optString("author"));
    }
}
