package com.dorvobex;

import android.widget.GridView;
import android.widget.TextView;

import com.dorvobex.android.home.HomeActivity;
import com.dorvobex.stubs.StubServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The start command (mvn test -Dtest=StartApp): the host's part, asserting nothing. It starts the
 * stand-in servers, launches MainActivity on an empty database and prints the screen reached and
 * the titles of the manga grid.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

    @Test
    public void start() throws Exception {
        StubServer server = StubServer.start();
        try {
            HomeActivity home = TestSupport.launchHome();
            System.out.println("Screen: " + home.getClass().getSimpleName() + " (" + home.getSupportActionBar().getTitle() + ")");
            GridView grid = (GridView) home.findViewById(R.id.gridView1);
            for (int i = 0; i < grid.getAdapter().getCount(); i++) {
                TextView label = (TextView) grid.getAdapter().getView(i, null, grid).findViewById(R.id.grid_item_label);
                System.out.println("  " + label.getText());
            }
        } finally {
            server.stop();
        }
    }
}
