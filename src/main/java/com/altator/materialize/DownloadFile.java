/*
 * Downloads one theme layer image in the background into the app's external files directory while
 * a horizontal progress dialog tracks it. It runs with three strings: the source URL, a layer name
 * that picks the file name and extension, and a folder name under the download folder. When its
 * layer completes it sets the matching flag on the activity, and the task that finds all four
 * flags set ticks the row image and opens the apply dialog. On failure it shows a toast, cancels
 * itself and deletes the partial file.
 */
package com.altator.materialize;

import android.app.ProgressDialog;
import android.os.AsyncTask;
import android.util.Log;
import android.widget.ImageView;
import android.widget.Toast;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;

public class DownloadFile extends AsyncTask<String, Integer, Long> {

    DynamicListViewActivity activity;
    ProgressDialog mProgressDialog;
    private final ImageView imageView;
    private String position;
    private String targetFileName;
    private String dialogTitle;

    /**
     * DynamicListViewActivity builds the same paths from this folder name to check for and apply
     * layers.
     */
    public static String downloadFolder = "parallax";

    public DownloadFile(DynamicListViewActivity activity, ImageView imageView, String title) {
        this.activity = activity;
        this.imageView = imageView;
        this.dialogTitle = title;
        this.mProgressDialog = new ProgressDialog(activity);
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
        mProgressDialog.setMessage("Downloading " + this.dialogTitle);
        mProgressDialog.setIndeterminate(false);
        mProgressDialog.setMax(100);
        mProgressDialog.setCancelable(true);
        mProgressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
        mProgressDialog.show();
    }

    @Override
    protected Long doInBackground(String... aurl) {
        InputStream input = null;
        OutputStream output = null;
        try {
            URL url = new URL(aurl[0]);
            URLConnection connection = url.openConnection();
            connection.connect();

            // back and thumb are saved as .jpg, everything else as .png; the match ignores case
            // but the name keeps it, so only lowercase names give the file names that
            // onProgressUpdate checks.
            if(aurl[1].equalsIgnoreCase("back")) {
                targetFileName = aurl[1]+".jpg";
            }
            else if(aurl[1].equalsIgnoreCase("thumb")) {
                targetFileName = aurl[1]+".jpg";
            }
            else if(aurl[1].equalsIgnoreCase("middle")) {
                targetFileName = aurl[1]+".png";
            }
            else {
                targetFileName = aurl[1]+".png";
            }
            // onProgressUpdate parses this folder name as the int row position, so it must be all
            // digits.
            position = aurl[2];
            int lengthOfFile = connection.getContentLength();
            String path = activity.getExternalFilesDir(null)+ "/"+downloadFolder+"/"+aurl[2]+"/";
            File folder = new File(path);
            // Rejects a folder name that resolves outside the download folder, such as ../x,
            // before anything is created or written.
            if (!isInsideDownloadFolder(folder)) {
                throw new IOException("Invalid folder name: " + aurl[2]);
            }
            if(!folder.exists()){
                folder.mkdirs();
            }
            // A second connection fetches the body; the first only supplied the length, which is
            // -1 when the server sends none.
            input = new BufferedInputStream(url.openStream());
            output = new FileOutputStream(path+targetFileName);

            byte data[] = new byte[1024];
            long total = 0;
            int count;
            while ((count = input.read(data)) != -1) {
                total += count;
                // Progress is the percent of the reported content length; 2048 of 4096 bytes gives
                // 50. 100, which marks the layer done, is published only once the file is closed,
                // with or without a reported length.
                if (lengthOfFile > 0 && total < lengthOfFile) {
                    publishProgress((int) (total * 100 / lengthOfFile));
                }
                output.write(data, 0, count);
            }
            output.flush();
            output.close();
            input.close();
            publishProgress(100);
        }catch(Exception e) {
            showErrorText();
            this.cancel(true);
            this.mProgressDialog.cancel();
            try {
                if (output != null) output.close();
                if (input != null) input.close();
            } catch (IOException closeError) {
            }
            // Removing the partial file stops the activity's existence check from treating a
            // broken layer as downloaded.
            String path = activity.getExternalFilesDir(null)+ "/"+downloadFolder+"/"+aurl[2]+"/"+targetFileName;
            File file = new File(path);
            if (file.exists() && isInsideDownloadFolder(file)) {
                file.delete();
            }
            Log.d("XXX", "Expcetion ex: " + e);
        }
        return null;
    }

    private boolean isInsideDownloadFolder(File file) {
        try {
            // Canonical paths resolve .. and symlinks before comparing, and requiring base plus a
            // separator keeps a sibling such as parallax2 from matching as a prefix.
            String base = new File(activity.getExternalFilesDir(null) + "/" + downloadFolder).getCanonicalPath();
            String path = file.getCanonicalPath();
            return path.equals(base) || path.startsWith(base + File.separator);
        } catch (IOException e) {
            return false;
        }
    }

    public void showErrorText(){
        // Called from doInBackground on a worker thread, so the toast is posted to the UI thread.
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Toast toastError = Toast.makeText(activity, "There was a problem downloading theme. Please check your network connection or try again later.", Toast.LENGTH_SHORT);
                toastError.show();
            }
        });

    }
    protected void onProgressUpdate(Integer... progress) {
        mProgressDialog.setProgress(progress[0]);
        // Only the final publishProgress(100) reaches the max of 100, so this block runs once per
        // finished layer.
        if(mProgressDialog.getProgress() == mProgressDialog.getMax()){
            mProgressDialog.dismiss();
            if(targetFileName.equals("back.jpg")) {
                activity.isF1completed = true;
            }
            if(targetFileName.equals("middle.png")) {
                activity.isF2completed = true;
            }
            if(targetFileName.equals("top.png")) {
                activity.isF3completed = true;
            }
            if(targetFileName.equals("thumb.jpg")) {
                activity.isF4completed = true;
            }
            // All four tasks of one tap share these flags, so only the layer that finishes last
            // sees them all true.
            if(activity.isF1completed && activity.isF2completed && activity.isF3completed && activity.isF4completed) {
                Toast.makeText(activity, "Theme Downloaded", Toast.LENGTH_SHORT).show();
                if (imageView != null) {
                    imageView.setImageResource(R.drawable.ticked);
                }
                activity.showApplyThemeDialog(Integer.parseInt(position));
            }
        }

    }

    protected void onPostExecute(Long result) {

    }
}
