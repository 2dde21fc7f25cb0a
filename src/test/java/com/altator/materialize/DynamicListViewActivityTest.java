package com.altator.materialize;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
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
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class DynamicListViewActivityTest {

    /**
     * A path relative to the working directory; the folder holds the parallax files the server
     * hands out.
     */
    static final File SAMPLE_FEED = new File("stubs/www");

    @Rule
    public TemporaryFolder temp = new TemporaryFolder();

    private FeedServer server;

    @After
    public void stopServer() {
        // Null when the test started no server, or already stopped it and cleared the field.
        if (server != null) {
            server.stop();
        }
    }

    /** Runs the main looper until done holds, while the AsyncTasks work in the background. */
    static void idleUntil(BooleanSupplier done) throws InterruptedException {
        // A 20 second ceiling, so a condition that never holds ends in failing asserts rather than
        // a hung run.
        long end = System.currentTimeMillis() + 20000;
        while (!done.getAsBoolean() && System.currentTimeMillis() < end) {
            // idle runs the work queued on the main looper, such as posted task results. The sleep
            // gives background threads time to finish.
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        // One last idle runs anything posted by the step that made the condition true.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The sample feed serves thumbnails for its first two themes only. */
    static boolean thumbnailsIn(ListView list) {
        return list.getChildCount() > 1 && hasThumbnail(list, 0) && hasThumbnail(list, 1);
    }

    static boolean hasThumbnail(ListView list, int row) {
        // Only a downloaded image counts: the adapter clears the drawable to null before each
        // download.
        return ((ImageView) list.getChildAt(row).findViewById(R.id.listImage)).getDrawable() instanceof BitmapDrawable;
    }

    static DynamicListViewActivity start() {
        // setup drives the activity through create, start, resume and visible, which triggers the
        // feed fetch.
        return Robolectric.buildActivity(DynamicListViewActivity.class).setup().get();
    }

    /** Starts the app and runs it until the sample feed's rows and thumbnails are in. */
    static DynamicListViewActivity startUntilThumbnailsIn() throws InterruptedException {
        DynamicListViewActivity activity = start();
        idleUntil(() -> thumbnailsIn(activity.getListView()));
        return activity;
    }

    @Test
    public void listsTheFeedsThemesWithThumbnails() throws Exception {
        server = new FeedServer(SAMPLE_FEED);
        DynamicListViewActivity activity = startUntilThumbnailsIn();
        ListView list = activity.getListView();

        // The sample feed lists four themes.
        assertEquals(4, list.getAdapter().getCount());
        View row = list.getChildAt(1);
        assertEquals("Lagoon", ((TextView) row.findViewById(R.id.listTitle)).getText().toString());
        assertEquals("Coral sun over teal water", ((TextView) row.findViewById(R.id.listDescription)).getText().toString());
        assertTrue(thumbnailsIn(list));
    }

    @Test
    public void listsTheOfflineThemesWhenTheFeedIsUnreachable() throws Exception {
        // No server is started here, so the feed request fails and the activity falls back to its
        // offline list.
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
            // Each body gets a fresh folder and server. The server is stopped and cleared at the
            // end of the iteration, so port 80 is free for the next one and stopServer does not
            // stop it twice.
            File feed = temp.newFolder();
            new File(feed, "parallax").mkdir();
            Files.writeString(new File(feed, "parallax/list_json.txt").toPath(), body);
            server = new FeedServer(feed);
            DynamicListViewActivity activity = start();
            TextView empty = activity.findViewById(android.R.id.empty);
            idleUntil(() -> empty.getText().length() > 0);
            server.stop();
            server = null;

            // The body is passed as the message, so a failure names which case broke.
            assertEquals(body, 0, activity.getListView().getAdapter().getCount());
            assertEquals(body, error, empty.getText().toString());
            assertEquals(body, View.VISIBLE, empty.getVisibility());
        }
    }

    /**
     * The four files that make a theme count as on disk, the same names ImageListAdapter checks.
     */
    static final String[] LAYERS = {"back.jpg", "middle.png", "top.png", "thumb.jpg"};

    static boolean applyDialogShowing() {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // Matched by message, so that other alert dialogs do not count as the apply prompt.
        return dialog != null && dialog.isShowing()
                && "Do you want to apply selected theme?".equals(shadowOf(dialog).getMessage().toString());
    }

    static int checkboxResId(ListView list, int row) {
        // The resource id the row's tick image was set from, which is ticked or unticked.
        return shadowOf(((ImageView) list.getChildAt(row).findViewById(R.id.checkboxImage)).getDrawable()).getCreatedFromResId();
    }

    @Test
    public void downloadsAThemesFourLayersThenOffersToApplyIt() throws Exception {
        server = new FeedServer(SAMPLE_FEED);
        DynamicListViewActivity activity = startUntilThumbnailsIn();
        ListView list = activity.getListView();
        assertEquals(R.drawable.unticked, checkboxResId(list, 1));

        // Position and id are both 1, since the adapter uses the position as the id.
        list.performItemClick(list.getChildAt(1), 1, 1);
        idleUntil(DynamicListViewActivityTest::applyDialogShowing);

        assertEquals("Theme Downloaded", ShadowToast.getTextOfLatestToast());
        // One progress dialog a layer, each dismissed when its layer is done.
        assertEquals(4, ShadowDialog.getShownDialogs().stream()
                .filter(dialog -> dialog instanceof ProgressDialog && !dialog.isShowing()).count());
        // The tick shows once all four layers are on disk, after the list redraws.
        assertEquals(R.drawable.ticked, checkboxResId(list, 1));
        assertTrue(applyDialogShowing());

        // A server that sends no content length.
        ShadowAlertDialog.getLatestAlertDialog().dismiss();
        server.stop();
        // With false, files are sent chunked, so the download must cope with an unknown length.
        server = new FeedServer(SAMPLE_FEED, false);
        list.performItemClick(list.getChildAt(0), 0, 0);
        idleUntil(DynamicListViewActivityTest::applyDialogShowing);
        assertEquals(R.drawable.ticked, checkboxResId(list, 0));
        // Both themes' layers are compared byte for byte: row 1 was fetched with a length and row
        // 0 without.
        for (String layer : LAYERS) {
            for (String folder : new String[] {"0/", "1/"}) {
                assertArrayEquals(folder + layer, Files.readAllBytes(new File(SAMPLE_FEED, "parallax/" + folder + layer).toPath()),
                        Files.readAllBytes(new File(activity.getExternalFilesDir(null), "parallax/" + folder + layer).toPath()));
            }
        }
    }

    @Test
    public void appliesAThemeOnDiskOnYesAndNothingOnNo() throws Exception {
        // Four one-byte files in parallax/0 make row 0 count as on disk with no server running,
        // because the tick only checks that the files exist.
        File folder = new File(RuntimeEnvironment.getApplication().getExternalFilesDir(null), "parallax/0");
        folder.mkdirs();
        for (String layer : LAYERS) {
            Files.write(new File(folder, layer).toPath(), new byte[] {1});
        }
        DynamicListViewActivity activity = start();
        ListView list = activity.getListView();
        idleUntil(() -> list.getChildCount() > 0);
        assertEquals(R.drawable.ticked, checkboxResId(list, 0));
        // Opened under the name the activity writes to, so that the test reads the same
        // preferences.
        SharedPreferences prefs = activity.getSharedPreferences("wallapermaterial", 0);

        list.performItemClick(list.getChildAt(0), 0, 0);
        assertTrue(applyDialogShowing());
        // Choosing No must leave the preferences untouched.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        // idle runs the work the click posted to the main looper before the asserts.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(prefs.getAll().isEmpty());

        list.performItemClick(list.getChildAt(0), 0, 0);
        assertTrue(applyDialogShowing());
        // Choosing Yes stores the three layer paths and turns on their use flags; thumb.jpg is not
        // stored.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(folder + "/back.jpg", prefs.getString("bgImagePref", null));
        assertEquals(folder + "/middle.png", prefs.getString("bgImagePref2", null));
        assertEquals(folder + "/top.png", prefs.getString("bgImagePref3", null));
        assertTrue(prefs.getBoolean("useImagePref", false));
        assertTrue(prefs.getBoolean("useImagePref2", false));
        assertTrue(prefs.getBoolean("useImagePref3", false));
        assertEquals("Theme has been applied", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void aFailedDownloadShowsTheErrorAndLeavesNoFile() throws Exception {
        server = new FeedServer(SAMPLE_FEED);
        DynamicListViewActivity activity = startUntilThumbnailsIn();
        ListView list = activity.getListView();
        File files = activity.getExternalFilesDir(null);

        // Row 2's layers are not on the server; row 3's folder name is "../x".
        for (int row = 2; row <= 3; row++) {
            // Cleared so that the count covers only this row's toasts.
            ShadowToast.reset();
            list.performItemClick(list.getChildAt(row), row, row);
            idleUntil(() -> ShadowToast.shownToastCount() == 4);

            assertEquals(4, ShadowToast.shownToastCount());
            assertTrue(ShadowToast.showedToast("There was a problem downloading theme. Please check your network connection or try again later."));
            // A failed download must neither offer to apply the theme nor tick the row.
            assertFalse(applyDialogShowing());
            assertEquals(R.drawable.unticked, checkboxResId(list, row));
        }
        // Row 2's folder may be absent or empty, but must hold no partial layer.
        String[] left = new File(files, "parallax/2").list();
        assertTrue(left == null || left.length == 0);
        // Row 3's folder name would resolve to parallax/../x, so no x may appear beside parallax.
        assertFalse(new File(files, "x").exists());
    }
}
