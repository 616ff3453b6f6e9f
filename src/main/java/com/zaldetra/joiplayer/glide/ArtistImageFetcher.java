/*
 * Fetches an artist picture for Glide in two network steps: a JSON lookup by artist name, then a
 * download of the image link found in that JSON. loadData runs the whole chain on the calling
 * thread. It ends by reporting failure through onLoadFailed or by handing the open stream to
 * onDataReady. If the cancel flag is already set when the stream opens, the stream is closed and
 * neither callback is made. The connection and stream stay in fields so that cleanup() can release
 * them once the caller is done reading.
 */
package com.zaldetra.joiplayer.glide;

import com.bumptech.glide.Priority;
import com.bumptech.glide.load.DataSource;
import com.zaldetra.joiplayer.util.NetworkUtils;

import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.URL;
import java.net.URLEncoder;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ArtistImageFetcher implements com.bumptech.glide.load.data.DataFetcher<InputStream> {
    /**
     * Holds the Glide model string, which still carries its "artist_" prefix; loadData strips the
     * first occurrence before it builds the query.
     */
    private String artistName;

    private HttpsURLConnection connection = null;
    private InputStream stream;
    private boolean cancelled;

    public ArtistImageFetcher(String artistName) {
        this.artistName = artistName;
    }

    @Override
    public void loadData(Priority priority, DataCallback<? super InputStream> callback) {
        String encodedArtist;
        try {
            // Example: "artist_Blue Sky" becomes "Blue Sky" and then "Blue+Sky", because
            // URLEncoder writes a space as a plus sign.
            encodedArtist = URLEncoder.encode(artistName.replaceFirst("artist_",""), "UTF-8");
        } catch (UnsupportedEncodingException e) {
            callback.onLoadFailed(e);
            e.printStackTrace();
            return;
        }
        String queryLink = "method=artist.getinfo&artist="+encodedArtist+"&api_key=YOUR_LASTFM_API_KEY&format=json";
        String response = NetworkUtils.httpGet("https://ws.audioscrobbler.com/2.0/",queryLink);
        String imageLink = null;
        try {
            JSONObject jsonObject = new JSONObject(response);
            JSONObject artistObject = jsonObject.getJSONObject("artist");
            // An empty artist object is reported as an unknown artist; a missing "artist" key
            // instead throws JSONException, which the catch below reports.
            if (artistObject.length()==0){
                callback.onLoadFailed(new Exception("no such artist: " + artistName));
                return;
            }
            JSONArray imageArray = artistObject.getJSONArray("image");
            if (imageArray.length()==0){
                callback.onLoadFailed(new Exception("no artist cover image found: " + artistName));
                return;
            }
            // The loop does not stop at a match, so if several entries have size "extralarge" the
            // link of the last one is kept; with entries small, medium and extralarge, index 2
            // supplies the link.
            for (int i = 0; i < imageArray.length(); i++) {
                JSONObject image = imageArray.getJSONObject(i);
                if (image.getString("size").equals("extralarge")){
                    imageLink = image.getString("#text");
                }
            }

        } catch (JSONException e) {
            callback.onLoadFailed(e);
            e.printStackTrace();
            return;
        }
        if (imageLink == null) {
            callback.onLoadFailed(new Exception("no extralarge artist image found: " + artistName));
            return;
        }
        try {
            // The cast requires an HTTPS link; any other scheme fails here and is reported by the
            // catch below, as are connect or read timeouts of 2.5 seconds each.
            connection = (HttpsURLConnection)new URL(imageLink).openConnection();
            connection.setRequestMethod("GET");
            connection.setConnectTimeout(2500);
            connection.setReadTimeout(2500);
            stream = connection.getInputStream();
            // The flag is read only after the stream is open, so a cancel during the JSON lookup
            // still lets the download start.
            if (!cancelled) {
                callback.onDataReady(stream);
            } else {
                cleanup();
            }
        } catch (Exception e) {
            e.printStackTrace();
            callback.onLoadFailed(e);
            // The stream and connection are released here on the error path; after a successful
            // hand-over they are released when cleanup() is called.
            cleanup();
        }
    }

    @Override
    public void cleanup() {
        // The stream field is cleared only when close succeeds; the connection is disconnected and
        // cleared, so a second call finds it already null.
        if (stream != null ){
            try {
                stream.close();
                stream = null;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        if (connection != null){
            connection.disconnect();
            connection = null;
        }
    }

    @Override
    public void cancel() {
        cancelled = true;
    }

    @Override
    public DataSource getDataSource() {
        return DataSource.LOCAL;
    }

    @Override
    public Class<InputStream> getDataClass() {
        return InputStream.class;
    }
}
