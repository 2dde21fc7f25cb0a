/*
 * Fetches an image from a URL in a background AsyncTask and shows it in the given ImageView once
 * decoded. Each download call starts its own task, and the view keeps what it showed before if
 * fetching or decoding fails.
 */
package com.altator.materialize;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.util.Log;
import android.widget.ImageView;

import java.io.InputStream;
import java.net.URL;

public class ImageDownloader {
    private final Context context;

    public ImageDownloader(Context context) {
        this.context = context;
    }

    public void download(String imageUrl, ImageView imageView) {
        DownloadTask downloadTask = new DownloadTask(imageView);
        downloadTask.execute(imageUrl);
        Log.d("XXX","download: "+imageUrl);
    }

    class DownloadTask extends AsyncTask<String, String, Bitmap> {

        private final ImageView imageView;

        public DownloadTask(ImageView imageView) {
            this.imageView = imageView;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        protected Bitmap doInBackground(String... args) {
            Bitmap bitmap = null;
            try {
                // getContent returns the response stream, which BitmapFactory decodes in one pass;
                // any failure is logged and leaves bitmap null.
                InputStream input = (InputStream) new URL(args[0]).getContent();
                bitmap = BitmapFactory.decodeStream(input);
                input.close();
            } catch (Exception e) {
                Log.d("XXX","Excpetion in ImageDownloader: "+e);
            }

            return bitmap;
        }

        protected void onPostExecute(Bitmap image) {
            Log.d("XXX","ImageDownloader onPostExecute: "+image);
            // A null result leaves the view unchanged rather than clearing it.
            if (image != null) {
                imageView.setImageBitmap(image);
            }
        }
    }
}
