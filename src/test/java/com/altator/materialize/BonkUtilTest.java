/*
 * Robolectric tests for BonkUtil's image helpers and its media-store URI helpers. A fake provider,
 * registered under the media store authority, records the rows inserted into it and answers
 * queries from them. It also keeps every cursor it returns, so tests can check that the helpers
 * close them all. The image tests write PNGs of chosen sizes into a temporary folder. They count
 * the process's open file descriptors around the helper calls to check that no file is left open.
 */
package com.altator.materialize;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.provider.MediaStore;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class BonkUtilTest {

    /** Android's media store, which the host provides on a phone: it answers from the rows inserted. */
    public static class MediaStoreProvider extends ContentProvider {
        /**
         * uris and rows are parallel lists: uris holds, at the same index, the URI each row was
         * inserted under, and query must match both.
         */
        private final List<Uri> uris = new ArrayList<>();
        private final List<ContentValues> rows = new ArrayList<>();
        /**
         * Package-visible, so that assertCursorsClosed can see every cursor handed out.
         */
        final List<Cursor> cursors = new ArrayList<>();

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            uris.add(uri);
            rows.add(values);
            return uri;
        }

        /** Answers a selection of the form "column=?" only. */
        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
            MatrixCursor cursor = new MatrixCursor(projection);
            for (int i = 0; i < rows.size(); i++) {
                ContentValues row = rows.get(i);
                // Only the column name before '=' is read, and its value is compared with
                // selectionArgs[0]. For example, "title=?" with "Chime" keeps the row whose TITLE
                // is Chime. A null selection keeps every row under the URI.
                if (uris.get(i).equals(uri) && (selection == null
                        || selectionArgs[0].equals(row.getAsString(selection.substring(0, selection.indexOf('=')))))) {
                    Object[] values = new Object[projection.length];
                    for (int c = 0; c < projection.length; c++) {
                        // A projected column the row lacks gives null, because ContentValues.get
                        // returns null for an absent key.
                        values[c] = row.get(projection[c]);
                    }
                    cursor.addRow(values);
                }
            }
            // Every cursor is recorded, including empty ones, so that a query with no match must
            // still be closed.
            cursors.add(cursor);
            return cursor;
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] selectionArgs) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
            return 0;
        }
    }

    @Rule
    public TemporaryFolder temp = new TemporaryFolder();

    private Context context;
    private MediaStoreProvider mediaStore;

    @Before
    public void setUp() {
        context = RuntimeEnvironment.getApplication();
        // Registering under MediaStore.AUTHORITY makes the context's content resolver send media
        // store URIs to this fake.
        mediaStore = Robolectric.setupContentProvider(MediaStoreProvider.class, MediaStore.AUTHORITY);
    }

    private void assertCursorsClosed() {
        for (Cursor cursor : mediaStore.cursors) {
            assertTrue(cursor.isClosed());
        }
    }

    private static int openFiles() {
        // Counts the entries in /proc/self/fd, which are this process's open descriptors. This
        // needs a Linux /proc filesystem.
        return new File("/proc/self/fd").list().length;
    }

    private String image(int width, int height) throws Exception {
        File file = temp.newFile();
        try (FileOutputStream out = new FileOutputStream(file)) {
            // A blank ARGB bitmap written as lossless PNG. Only the dimensions matter to the
            // helpers under test.
            Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return file.getPath();
    }

    @Test
    public void imageHelpersWorkOnARealImageFile() throws Exception {
        String path = image(64, 32);
        // The count is taken after the test image is written, so only the helpers' own opens are
        // measured.
        int open = openFiles();
        assertTrue(BonkUtil.validateFilePathToBitmap(context, path));

        Bitmap bitmap = BonkUtil.imageFilePathToBitmap(context, path, 8, false);
        // Each helper closes the files it opens.
        assertTrue(openFiles() <= open);
        long heapMiB = Runtime.getRuntime().maxMemory() / 1048576;
        // The test expects the decode sample size to follow the maximum heap: at least 96 MiB
        // gives 1, at least 24 MiB gives 2, and less gives 4. For example, a 64 MiB heap gives 2,
        // so the 64x32 file comes back as 32x16.
        int sampleSize = heapMiB >= 96 ? 1 : heapMiB >= 24 ? 2 : 4;
        assertEquals(64 / sampleSize, bitmap.getWidth());
        assertEquals(32 / sampleSize, bitmap.getHeight());

        // Height comes before width.
        Bitmap resized = BonkUtil.getResizedBitmap(bitmap, 10, 40);
        // The arguments 10 then 40 give a bitmap 40 wide and 10 high.
        assertEquals(40, resized.getWidth());
        assertEquals(10, resized.getHeight());
    }

    @Test
    public void isPowerOfTwoTakesOnlyPositivePowers() {
        assertTrue(BonkUtil.isPowerOfTwo(1));
        assertTrue(BonkUtil.isPowerOfTwo(16));
        // 1 << 30 is the largest positive power of two an int can hold.
        assertTrue(BonkUtil.isPowerOfTwo(1 << 30));
        assertFalse(BonkUtil.isPowerOfTwo(0));
        assertFalse(BonkUtil.isPowerOfTwo(12));
        assertFalse(BonkUtil.isPowerOfTwo(-16));
        // Integer.MIN_VALUE has a single set bit, like a power of two, so this checks that the
        // sign counts too.
        assertFalse(BonkUtil.isPowerOfTwo(Integer.MIN_VALUE));
    }

    @Test
    public void imageHelpersRefuseOddSizesMissingFilesAndNonImages() throws Exception {
        File text = temp.newFile();
        Files.writeString(text.toPath(), "not an image");
        String missing = new File(temp.getRoot(), "missing.png").getPath();

        // A side of 12 is refused whether it is the width or the height, while the 64x32 file
        // above passes.
        assertFalse(BonkUtil.validateFilePathToBitmap(context, image(12, 16)));
        assertFalse(BonkUtil.validateFilePathToBitmap(context, image(16, 12)));
        assertFalse(BonkUtil.validateFilePathToBitmap(context, missing));
        assertFalse(BonkUtil.validateFilePathToBitmap(context, text.getPath()));
        // The decoder gives null, rather than throwing, for a missing file and for a file that is
        // not an image.
        assertNull(BonkUtil.imageFilePathToBitmap(context, missing, 8, false));
        assertNull(BonkUtil.imageFilePathToBitmap(context, text.getPath(), 8, false));
    }

    @Test
    public void uriHelpersReadTheMediaStoreForContentAndFileUris() {
        ContentValues image = new ContentValues();
        image.put(MediaStore.Images.Media.DATA, "/sdcard/DCIM/sky.jpg");
        image.put(MediaStore.Images.Media.TITLE, "Sky");
        image.put(MediaStore.Images.Media.SIZE, 2048L);
        Uri imageUri = Uri.parse("content://media/external/images/media/7");
        context.getContentResolver().insert(imageUri, image);
        ContentValues other = new ContentValues();
        other.put(MediaStore.Audio.Media.DISPLAY_NAME, "other.ogg");
        other.put(MediaStore.Audio.Media.TITLE, "Other");
        other.put(MediaStore.Audio.Media.SIZE, 1L);
        // The other.ogg row is inserted first, so a lookup that just took the first audio row
        // would give the wrong title and size.
        context.getContentResolver().insert(MediaStore.Audio.Media.INTERNAL_CONTENT_URI, other);
        ContentValues chime = new ContentValues();
        chime.put(MediaStore.Audio.Media.DISPLAY_NAME, "chime.ogg");
        chime.put(MediaStore.Audio.Media.TITLE, "Chime");
        chime.put(MediaStore.Audio.Media.SIZE, 4096L);
        context.getContentResolver().insert(MediaStore.Audio.Media.INTERNAL_CONTENT_URI, chime);

        assertEquals("/sdcard/DCIM/sky.jpg", BonkUtil.uriToFilePath(context, imageUri.toString()));
        assertEquals("Sky", BonkUtil.uriTitle(context, imageUri.toString()));
        assertEquals(2048L, BonkUtil.uriFileSize(context, imageUri.toString()));

        String file = "file:///system/media/audio/chime.ogg";
        // For a file URI the path comes straight from the URI. Title and size come from the
        // internal audio row for chime.ogg.
        assertEquals("/system/media/audio/chime.ogg", BonkUtil.uriToFilePath(context, file));
        assertEquals("Chime", BonkUtil.uriTitle(context, file));
        assertEquals(4096L, BonkUtil.uriFileSize(context, file));
        // Every query the helpers made, matched or not, must have had its cursor closed.
        assertCursorsClosed();
    }

    @Test
    public void uriHelpersGiveNothingWithoutARowOrForAnotherScheme() {
        String noRow = "content://media/external/images/media/8";
        // With no row, the path and title are null and the size is 0.
        assertNull(BonkUtil.uriToFilePath(context, noRow));
        assertNull(BonkUtil.uriTitle(context, noRow));
        assertEquals(0, BonkUtil.uriFileSize(context, noRow));

        String unknownFile = "file:///sdcard/unknown.ogg";
        assertNull(BonkUtil.uriTitle(context, unknownFile));
        assertEquals(0, BonkUtil.uriFileSize(context, unknownFile));

        // An http URI gives no path.
        assertNull(BonkUtil.uriToFilePath(context, "http://wallpapers.example/parallax/0/back.jpg"));
        assertCursorsClosed();
    }
}
