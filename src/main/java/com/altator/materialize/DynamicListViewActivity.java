/*
 * Lists downloadable themes and lets the user fetch and apply one. Tapping a row either offers to
 * apply a theme whose four layer files already exist under that row's position folder, or starts
 * four DownloadFile tasks, one per layer. The four public flags are the state those tasks share:
 * each sets one when its layer completes, and the last calls showApplyThemeDialog. Applying writes
 * the three layer paths and their use flags to shared preferences.
 */
package com.altator.materialize;

import android.app.AlertDialog;
import android.app.ListActivity;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;

public class DynamicListViewActivity extends ListActivity {

    /**
     * Completion flags for the back, middle, top and thumb layers in that order; DownloadFile sets
     * them and each new download batch clears them.
     */
    public boolean isF1completed;
    public boolean isF2completed;
    public boolean isF3completed;
    public boolean isF4completed;

    /** Called when the activity is first created. */
    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.dynamiclist);

        ListView listView = findViewById(android.R.id.list);
        ImageListAdapter adapter = new ImageListAdapter(this);
        setListAdapter(adapter);


        TextView emptyListText = findViewById(android.R.id.empty);

        // LoadFeedData gets the adapter and the empty-list text view and is started right away.
        LoadFeedData loadFeedData = new LoadFeedData(this, adapter, emptyListText);
        loadFeedData.execute();

        // Specify what to do when any row is clicked.

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> a, View v, int position, long id) {

                // Each task gets the row's tick image and shows the tick once all layers are done.
                ImageView imgV = v.findViewById(R.id.checkboxImage);

                File f1 = new File(getExternalFilesDir(null) + "/"+ DownloadFile.downloadFolder+"/" + position + "/back.jpg");
                File f2 = new File(getExternalFilesDir(null) + "/"+ DownloadFile.downloadFolder+"/" + position + "/middle.png");
                File f3 = new File(getExternalFilesDir(null) + "/"+ DownloadFile.downloadFolder+"/" + position + "/top.png");
                File f4 = new File(getExternalFilesDir(null) + "/"+ DownloadFile.downloadFolder+"/" + position + "/thumb.jpg");

                // The thumbnail must exist too; if any of the four files is missing, every layer
                // is fetched again.
                if (f1.exists() && f2.exists() && f3.exists() && f4.exists()) {

                    showApplyThemeDialog(position);

                } else {
                    // Cleared first so layers from an earlier download do not count toward this
                    // one.
                    isF1completed = false;isF2completed = false;isF3completed = false;isF4completed = false;
                    // Arguments are URL, layer name and folder name; the layer name sets the saved
                    // file name, so it must stay back, middle, top or thumb to match the paths
                    // checked above.
                    new DownloadFile(DynamicListViewActivity.this, imgV, "background layer").execute(adapter.getItem(position).getImgSrc1(), "back", adapter.getItem(position).getFolderName());
                    new DownloadFile(DynamicListViewActivity.this, imgV, "middle layer").execute(adapter.getItem(position).getImgSrc2(), "middle", adapter.getItem(position).getFolderName());
                    new DownloadFile(DynamicListViewActivity.this, imgV, "top layer").execute(adapter.getItem(position).getImgSrc3(), "top", adapter.getItem(position).getFolderName());
                    new DownloadFile(DynamicListViewActivity.this, imgV, "thumbnail picture").execute(adapter.getItem(position).getImgSrcThumb(), "thumb", adapter.getItem(position).getFolderName());
                }



            }
        });

    }

        /**
         * On yes, points the wallpaper settings at the three layer files in the folder named by
         * position; the thumbnail is not stored.
         */
        public void showApplyThemeDialog(final int position) {
            new AlertDialog.Builder(DynamicListViewActivity.this)
                    .setTitle("Apply theme")
                    .setMessage("Do you want to apply selected theme?")
                    .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {

                        public void onClick(DialogInterface dialog, int whichButton) {

                            String pathBack = getExternalFilesDir(null) + "/" + DownloadFile.downloadFolder + "/" + position + "/back.jpg";
                            String pathMiddle = getExternalFilesDir(null) + "/" + DownloadFile.downloadFolder + "/" + position + "/middle.png";
                            String pathTop = getExternalFilesDir(null) + "/" + DownloadFile.downloadFolder + "/" + position + "/top.png";

                            // Each setting uses its own editor and commit, which writes
                            // synchronously, so all six are saved before the toast appears.
                            getSharedPreferences("wallapermaterial", MODE_PRIVATE).edit().putString("bgImagePref", pathBack).commit();
                            getSharedPreferences("wallapermaterial", MODE_PRIVATE).edit().putString("bgImagePref2", pathMiddle).commit();
                            getSharedPreferences("wallapermaterial", MODE_PRIVATE).edit().putString("bgImagePref3", pathTop).commit();
                            getSharedPreferences("wallapermaterial", MODE_PRIVATE).edit().putBoolean("useImagePref", true).commit();
                            getSharedPreferences("wallapermaterial", MODE_PRIVATE).edit().putBoolean("useImagePref2", true).commit();
                            getSharedPreferences("wallapermaterial", MODE_PRIVATE).edit().putBoolean("useImagePref3", true).commit();

                            Toast.makeText(DynamicListViewActivity.this, "Theme has been applied", Toast.LENGTH_SHORT).show();

                        }
                    })
                    .setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int whichButton) {

                            // Do nothing.
                        }
                    }).show();
        }
}
