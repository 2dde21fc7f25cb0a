/*
 * Runs the app rather than checking it. It starts FeedServer on the sample feed, runs the activity
 * until thumbnails show, prints each entry's title and description, then draws the window into a
 * bitmap and saves it as PNG. The server stops in finally, so port 80 is released even when a step
 * throws.
 */
package com.altator.materialize;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.widget.ListView;

import feed.FeedServer;

import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/**
 * The start: serves the stub feed, opens the launcher activity under Robolectric as a phone would,
 * prints each row and writes the screen to target/screen.png. Run with -Dtest=Launcher.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Launcher {

    @Test
    public void start() throws Exception {
        FeedServer server = new FeedServer(DynamicListViewActivityTest.SAMPLE_FEED);
        try {
            DynamicListViewActivity activity = DynamicListViewActivityTest.startUntilThumbnailsIn();
            ListView list = activity.getListView();
            // Loops over the adapter's count, so rows not laid out on screen are printed too.
            for (int i = 0; i < list.getAdapter().getCount(); i++) {
                SearchResult entry = (SearchResult) list.getAdapter().getItem(i);
                System.out.println(entry.getTitle() + " - " + entry.getDescription());
            }
            View screen = activity.getWindow().getDecorView();
            // The decor view already has the emulated screen's size after setup. NATIVE graphics
            // mode gives real pixels to draw into.
            Bitmap picture = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
            screen.draw(new Canvas(picture));
            // A relative path; FileOutputStream throws if the target folder does not exist.
            try (FileOutputStream out = new FileOutputStream("target/screen.png")) {
                picture.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
        } finally {
            server.stop();
        }
    }
}
