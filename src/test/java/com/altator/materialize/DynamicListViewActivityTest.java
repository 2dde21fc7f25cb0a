package com.altator.materialize;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import feed.FeedServer;

import java.io.File;
import java.nio.file.Files;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class DynamicListViewActivityTest {

    static final File SAMPLE_FEED = new File("stubs/www");

    @Rule
    public TemporaryFolder temp = new TemporaryFolder();

    private FeedServer server;

    @After
    public void stopServer() {
        if (server != null) {
            server.stop();
        }
    }

    /** Runs the main looper until done holds, while the AsyncTasks work in the background. */
    static void idleUntil(BooleanSupplier done) throws InterruptedException {
        long end = System.currentTimeMillis() + 20000;
        while (!done.getAsBoolean() && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The sample feed serves thumbnails for its first two themes only. */
    static boolean thumbnailsIn(ListView list) {
        return list.getChildCount() > 1 && hasBitmap(list, 0, R.id.listImage) && hasBitmap(list, 1, R.id.listImage);
    }

    static boolean hasBitmap(ListView list, int row, int view) {
        return ((ImageView) list.getChildAt(row).findViewById(view)).getDrawable() instanceof BitmapDrawable;
    }

    static DynamicListViewActivity start() {
        return Robolectric.buildActivity(DynamicListViewActivity.class).setup().get();
    }

    @Test
    public void listsTheFeedsThemesWithThumbnails() throws Exception {
        server = new FeedServer(SAMPLE_FEED);
        DynamicListViewActivity activity = start();
        ListView list = activity.getListView();
        idleUntil(() -> thumbnailsIn(list));

        assertEquals(4, list.getAdapter().getCount());
        View row = list.getChildAt(1);
        assertEquals("Lagoon", ((TextView) row.findViewById(R.id.listTitle)).getText().toString());
        assertEquals("Coral sun over teal water", ((TextView) row.findViewById(R.id.listDescription)).getText().toString());
        assertTrue(thumbnailsIn(list));
    }

    @Test
    public void listsTheOfflineThemesWhenTheFeedIsUnreachable() throws Exception {
        DynamicListViewActivity activity = start();
        ListView list = activity.getListView();
        idleUntil(() -> list.getAdapter().getCount() > 0);

        assertEquals(30, list.getAdapter().getCount());
        SearchResult last = (SearchResult) list.getAdapter().getItem(29);
        assertEquals("theme30", last.getTitle());
        assertEquals("Offline mode", last.getDescription());
    }

    @Test
    public void showsTheErrorTextWhenTheFeedIsNotTheThemeList() throws Exception {
        String error = "Error getting online wallpapers feed. Please check your network connection and try again.";
        // An error page, an empty body and JSON without "results".
        for (String body : new String[] {"<html>Service unavailable</html>", "", "{\"themes\":[]}"}) {
            File feed = temp.newFolder();
            new File(feed, "parallax").mkdir();
            Files.writeString(new File(feed, "parallax/list_json.txt").toPath(), body);
            server = new FeedServer(feed);
            DynamicListViewActivity activity = start();
            TextView empty = (TextView) activity.findViewById(android.R.id.empty);
            idleUntil(() -> empty.getText().length() > 0);
            server.stop();
            server = null;

            assertEquals(body, 0, activity.getListView().getAdapter().getCount());
            assertEquals(body, error, empty.getText().toString());
            assertEquals(body, View.VISIBLE, empty.getVisibility());
        }
    }
}
