/*
 * Turns a list of SearchResult entries into rows of the activity's list view. Each row shows the
 * entry's title and description, starts an ImageDownloader for its thumbnail, and shows a tick or
 * an untick icon depending on whether four layer files exist on disk. upDateEntries replaces the
 * whole list and asks the view to redraw, and each item id is simply its position.
 */
package com.altator.materialize;

import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.io.File;
import java.util.ArrayList;

/**
 * Rows of the theme list: title, description, thumbnail, and a tick when the theme's four files
 * are on disk under the folder named by the list position.
 */
public class ImageListAdapter extends BaseAdapter {

    private final DynamicListViewActivity activity;
    private ArrayList<SearchResult> entries = new ArrayList<SearchResult>();

    public ImageListAdapter(DynamicListViewActivity activity) {
        this.activity = activity;
    }

    public void upDateEntries(ArrayList<SearchResult> entries) {
        // The list is stored by reference, so the adapter always shows whatever list was passed in
        // last.
        this.entries = entries;
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return entries.size();
    }

    @Override
    public SearchResult getItem(int position) {
        return entries.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View row = convertView;
        if (row == null) {
            row = activity.getLayoutInflater().inflate(R.layout.dynamiclistitem, parent, false);
        }
        SearchResult entry = getItem(position);
        ((TextView) row.findViewById(R.id.listTitle)).setText(entry.getTitle());
        ((TextView) row.findViewById(R.id.listDescription)).setText(entry.getDescription());
        ImageView thumb = row.findViewById(R.id.listImage);
        // Clearing the image first stops a recycled row from showing the previous entry's
        // thumbnail until the new download sets one.
        thumb.setImageDrawable(null);
        new ImageDownloader(activity).download(entry.getImgSrcThumb(), thumb);

        // The folder comes from the row position, not from the entry. For example, position 1
        // gives the external files dir, then DownloadFile.downloadFolder, then 1. Reordering
        // entries therefore changes which files tick a row.
        String folder = activity.getExternalFilesDir(null) + "/" + DownloadFile.downloadFolder + "/" + position;
        // All four files must exist for the tick. If any one is missing the row shows unticked,
        // whatever the files contain.
        boolean onDisk = new File(folder + "/back.jpg").exists() && new File(folder + "/middle.png").exists()
                && new File(folder + "/top.png").exists() && new File(folder + "/thumb.jpg").exists();
        ((ImageView) row.findViewById(R.id.checkboxImage)).setImageResource(onDisk ? R.drawable.ticked : R.drawable.unticked);
        return row;
    }
}
