/*
 * Fetches the wallpaper theme list on a background thread and hands it to the adapter on the UI
 * thread. The constructor stores the activity, adapter and empty-list label, and doInBackground
 * downloads the feed, parses it with Gson into SearchResultList and fills each entry's four image
 * URLs from its folder name. If no stream opens, thirty offline entries are returned instead. If
 * the body is not a theme list, the label shows an error and null is returned, which onPostExecute
 * ignores.
 */
package com.altator.materialize;

import android.os.AsyncTask;
import android.util.Log;
import android.widget.TextView;

import com.google.gson.Gson;
import com.google.gson.JsonParseException;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.util.ArrayList;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;

public class LoadFeedData extends AsyncTask<Void,Void,ArrayList<SearchResult>>{


    private final ImageListAdapter mAdapter;

    /**
     * Called from doInBackground on the worker thread, so the TextView change is posted to the
     * activity's UI thread.
     */
    public void setEmptyText(){
        context.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                emptyListText.setText("Error getting online wallpapers feed. Please check your network connection and try again.");
            }
        });

    }
    private final String mUrl = "http://wallpapers.example/parallax/list_json.txt";
    private final DynamicListViewActivity context;

    private TextView emptyListText;

    public LoadFeedData(DynamicListViewActivity activity,ImageListAdapter adap,TextView empty){
        mAdapter = adap;
        context = activity;
        emptyListText = empty;
    }
    /**
     * Returns the response body stream, or null when the request throws IOException, after
     * aborting the request.
     */
    private InputStream retrieveStream(String url) {

        DefaultHttpClient client = new DefaultHttpClient();

        HttpGet getRequest = new HttpGet(url);

        try {
            HttpResponse getResponse = client.execute(getRequest);

            HttpEntity getResponseEntity = getResponse.getEntity();


            return getResponseEntity.getContent();


        } catch (IOException e) {
            Log.d("XXX", "Exception1");
            getRequest.abort();
        }

        return null;


    }

    @Override
    protected ArrayList<SearchResult> doInBackground(Void... params) {
        Gson gson = new Gson();


        InputStream source = retrieveStream(mUrl);

        Reader reader;
        try{
            // A null stream from retrieveStream makes this throw, which sends control to the
            // offline list.
            reader = new InputStreamReader(source);

        } catch(Exception e){
            // No stream could be opened: fall back to the offline themes
            return getOfflineResults();
        }


        SearchResultList result = null;
        try{
            result = gson.fromJson(reader,SearchResultList.class);
        } catch(JsonParseException e){
            Log.d("XXX", "Feed is not the theme list: " + e);
        }
        try{
            reader.close();
        } catch(IOException e){
            Log.d("XXX", "Exception closing the feed: " + e);
        }
        // result is null when parsing failed, and results is null when the JSON has no results
        // field.
        if(result == null || result.results == null){
            // The feed answered with something that is not the theme list
            setEmptyText();
            return null;
        }

        // The cast assumes the list Gson built is an ArrayList.
        ArrayList<SearchResult> entries = (ArrayList<SearchResult>)result.results;
        for(SearchResult entry : entries){
            // Each URL is the feed's base folder plus the entry's folderName, so folder "3" gives
            // a path ending in /3/back.jpg.
            entry.setImgSrc1("http://wallpapers.example/parallax/"+entry.getFolderName()+"/back.jpg");
            entry.setImgSrc2("http://wallpapers.example/parallax/"+entry.getFolderName()+"/middle.png");
            entry.setImgSrc3("http://wallpapers.example/parallax/"+entry.getFolderName()+"/top.png");
            entry.setImgSrcThumb("http://wallpapers.example/parallax/"+entry.getFolderName()+"/thumb.jpg");
        }

        return entries;
    }

    private ArrayList<SearchResult> getOfflineResults() {
        ArrayList<SearchResult> entries = new ArrayList<SearchResult>();
        // Builds thirty entries, and i=0 yields the title "theme1" but folder and image paths "0",
        // so titles run one ahead of folder numbers.
        for(int i = 0;i<30;i++){
            SearchResult entry = new SearchResult("theme"+(i+1),"Offline mode","http://wallpapers.example/parallax/"+i+"/back.jpg","http://wallpapers.example/parallax/"+i+"/middle.png","http://wallpapers.example/parallax/"+i+"/top.png","http://wallpapers.example/parallax/"+i+"/thumb.jpg",""+i);
            entries.add(entry);
        }
        return  entries;
    }

    @Override
    protected void onPostExecute(ArrayList<SearchResult> entries) {
        // Null means the error text was already shown, so the adapter keeps its current entries.
        if (entries != null) {
            mAdapter.upDateEntries(entries);
        }
    }
}
