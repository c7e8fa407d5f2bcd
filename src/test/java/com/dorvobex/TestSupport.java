package com.dorvobex;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Looper;
import android.view.View;
import android.widget.GridView;
import android.widget.TextView;

import com.dorvobex.R;

import com.dorvobex.android.home.HomeActivity;
import com.dorvobex.android.main.MainActivity;
import com.dorvobex.android.manga.MangaActivity;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.Supplier;

/**
 * Waits for the app's AsyncTasks, which run on real background threads while the main looper is
 * paused.
 */
public class TestSupport {

    /**
     * Starts the app as Android does, at MainActivity, and then the activity it asks for.
     */
    public static HomeActivity launchHome() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        return Robolectric.buildActivity(HomeActivity.class, nextStarted(main)).setup().get();
    }

    public static MangaActivity openManga(HomeActivity home, String name) {
        return mangaScreen(home, name).get();
    }

    /**
     * Taps the manga's cell in Home's grid and starts the screen the tap asks for.
     */
    public static ActivityController<MangaActivity> mangaScreen(HomeActivity home, String name) {
        GridView grid = home.findViewById(R.id.gridView1);
        for (int i = 0; i < grid.getCount(); i++) {
            View cell = grid.getAdapter().getView(i, null, grid);
            if (name.equals(((TextView) cell.findViewById(R.id.grid_item_label)).getText().toString())) {
                grid.performItemClick(cell, i, i);
                return Robolectric.buildActivity(MangaActivity.class, nextStarted(home)).setup();
            }
        }
        throw new AssertionError(name);
    }

    /**
     * Waits for the intent of the next activity the given one starts.
     */
    public static Intent nextStarted(Activity activity) {
        return waitFor(() -> shadowOf(activity).getNextStartedActivity());
    }

    /**
     * Waits until the AsyncTasks started so far have run their background work (they run one at a
     * time) and the main looper has taken their results.
     */
    public static void drainTasks() {
        AtomicBoolean done = new AtomicBoolean();
        AsyncTask.SERIAL_EXECUTOR.execute(() -> done.set(true));
        waitFor(done::get);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Idles the main looper until the supplier gives a non-null value other than false.
     */
    public static <T> T waitFor(Supplier<T> condition) {
        long end = System.currentTimeMillis() + 20000;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            T value = condition.get();
            if (value != null && !Boolean.FALSE.equals(value)) {
                return value;
            }
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
        fail("condition not reached in time");
        return null;
    }
}
