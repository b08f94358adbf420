/*
 * Loads Twitter, Facebook and Instagram posts into one grid. On create, a background task shows a
 * cancellable progress dialog, then fetches each network's raw response through the shared
 * SocialResponses handler and parses it. Each parser appends Container_Social_Feed entries to the
 * shared lista in call order, so the grid shows Twitter, then Facebook, then Instagram. Once
 * parsing ends, the dialog closes and ShowResults binds lista to the GridView. A parse error stops
 * only that network's parsing and keeps the entries already added.
 */
package com.cynoro.fusion;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.GridView;

import com.cynoro.libraries.fusion.Adapter_Feed;
import com.cynoro.libraries.fusion.Container_Social_Feed;
import com.cynoro.libraries.fusion.SocialResponses;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Social extends Activity {
    GridView list_feed;
    Adapter_Feed adapter;
    ArrayList<Container_Social_Feed> lista = new ArrayList<Container_Social_Feed>();
    SocialResponses manejador = new SocialResponses();
    /**
     * Kept as a field so onDestroy can cancel the running task and dismiss its dialog.
     */
    getSocialFeeds feeds;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_social);
        list_feed = (GridView)findViewById(R.id.listfeed);
        feeds = new getSocialFeeds();
        feeds.execute();
    }
    /**
     * A screen closed while the feeds load stops its task and closes its dialog, so the task never
     * dismisses a dialog whose window is gone.
     */
    @Override
    protected void onDestroy() {
        feeds.cancel(true);
        feeds.dialogo.dismiss();
        super.onDestroy();
    }
    public class getSocialFeeds extends AsyncTask<String,Void,String>{
        ProgressDialog dialogo;
        @Override
        protected void onPreExecute() {
            dialogo = new ProgressDialog(Social.this);
            dialogo.setMessage("Loading Social Media");
            // Cancelling with true interrupts the background thread; a cancelled AsyncTask skips
            // onPostExecute, so ShowResults never runs after finish().
            dialogo.setButton(DialogInterface.BUTTON_POSITIVE, "Cancel", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int i) {
                    dialogo.dismiss();
                    getSocialFeeds.this.cancel(true);
                    finish();
                }
            });
            dialogo.show();
        }
        @Override
        protected String doInBackground(String... params) {
            // Each fetch is followed directly by its parser, so a feed's entries land in lista
            // before the next network is requested.
            String twitterstream = manejador.getTwitterStream();
            TwitterParser(twitterstream);
            String facebookfeed = manejador.getFacebookFeed();
            FacebookParser(facebookfeed);
            String instagramfeed = manejador.getInstagramFeed();
            InstagramParser(instagramfeed);
            // The result is unused; the data travels through lista, which onPostExecute reads only
            // after this method returns.
            return null;
        }
        @Override
        protected void onPostExecute(String s) {
            dialogo.dismiss();
            ShowResults();
        }
    }
    public void ShowResults(){
        // The adapter gets the list after all three parsers have filled it, so it is built once
        // with the final contents.
        adapter = new Adapter_Feed(this,lista);
        list_feed.setAdapter(adapter);
        list_feed.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long l) {
            }
        });
    }
    /**
     * Every tweet must have entities.media with at least one item; otherwise getString or
     * getJSONObject throws and the catch ends the loop, keeping the tweets added so far.
     */
    public void TwitterParser(String res){
        String create_at = "",id_str = "",text ="",user = "",entities = "",name = "",profile_image_url = "",media = "",media_url = "",expanded_url = "";
        try {
            JSONArray tweets = new JSONArray(res);
            for (int i = 0; i<tweets.length(); i++){
                JSONObject t = tweets.getJSONObject(i);
                create_at = t.getString("created_at");
                id_str = t.getString("id_str");
                text = t.getString("text");
                user = t.getString("user");
                JSONObject JsonUser = new JSONObject(user);
                name = JsonUser.getString("name");
                profile_image_url = JsonUser.getString("profile_image_url");
                entities = t.getString("entities");
                JSONObject JsonEntities = new JSONObject(entities);
                media = JsonEntities.getString("media");
                JSONArray JsonMediaArray = new JSONArray(media);
                // Only the first media item of each tweet is used for the image and link.
                JSONObject JsonMedia = JsonMediaArray.getJSONObject(0);
                media_url = JsonMedia.getString("media_url");
                expanded_url = JsonMedia.getString("expanded_url");
                // The last argument marks the source: 1 here, 0 for Facebook, 2 for Instagram.
                lista.add(new Container_Social_Feed(id_str,name,profile_image_url,create_at,text,media_url,expanded_url,1));
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
    public void FacebookParser(String res){
        String data = "";
        String id = "";
        String message = "";
        String created_time = "";
        String from = "";
        String Name = "";
        String picture = "";
        String object_id = "";
        String actions = "";
        String link = "";
        try {
            JSONObject FacebookResponse = new JSONObject(res);
            data =  FacebookResponse.getString("data");
            JSONArray jsondata = new JSONArray(data);
            // Reads indices 0 through 3, at most four posts; with three posts, index 3 makes
            // getJSONObject throw and the outer catch stops parsing after three entries.
            for (int i=0; i<=3; i++) {
                JSONObject post = jsondata.getJSONObject(i);
                id = post.getString("id");
                picture ="";
                try {
                    object_id = post.getString("object_id");
                } catch (Exception e) {
                    object_id = "";
                }
                try {
                    picture = post.getString("picture"); //IMAGES_URL image share
                } catch (Exception e) {
                    picture = "";
                }
                // When a post has a message, its picture is replaced by the handler's image URL
                // for object_id. If that call throws, the message is overwritten by the story
                // text, and the picture field's value is kept.
                try {
                    message = post.getString("message");
                    picture = manejador.getUrlImagenFacebook("",object_id);
                } catch (Exception e) {
                    try {
                        message = post.getString("story");
                    } catch (Exception e2) {
                        message = "";
                    }
                }
                // created_time is the only post field read without its own try, so a post lacking
                // it ends Facebook parsing.
                created_time = post.getString("created_time");//FECHA
                Name = "";
                try {
                    from = post.getString("from"); //NOMBRE
                    JSONObject JsonFrom = new JSONObject(from);
                    Name = JsonFrom.getString("name");
                } catch (Exception e) {
                    Name = "";
                }
                link = "";
                try {
                    actions = post.getString("actions"); //LINK
                    JSONArray JsonActions = new JSONArray(actions);
                    JSONObject JsonLink = JsonActions.getJSONObject(0);
                    link = JsonLink.getString("link");
                } catch (Exception e) {
                    link = "";
                }
                // Optional fields arrive here as empty strings, so a post still becomes an entry
                // when they are missing.
                lista.add(new Container_Social_Feed(id,Name,"",created_time,message,picture,link,0));
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
    public void InstagramParser(String res){
        String data = "";
        String link = "";
        String images = "";
        String standard_resolution = "";
        String url_image = "";
        String caption = "";
        String created_time = "";
        String text = "";
        String id = "";
        String from = "";
        String fullname = "";
        try {
            JSONObject InstagramResponse = new JSONObject(res);
            data =  InstagramResponse.getString("data");
            JSONArray jsondata = new JSONArray(data);
            // Every field is required, so any missing key ends Instagram parsing at that item.
            for (int i=0; i<jsondata.length(); i++) {
                JSONObject datainfo = jsondata.getJSONObject(i);
                link = datainfo.getString("link"); //LINK
                images = datainfo.getString("images"); //IMAGES_URL Instagram
                JSONObject JsonImages = new JSONObject(images);
                standard_resolution = JsonImages.getString("standard_resolution");
                JSONObject JsonStandardResolution = new JSONObject(standard_resolution);
                url_image = JsonStandardResolution.getString("url");
                caption = datainfo.getString("caption");
                JSONObject JsonCaption = new JSONObject(caption);
                // Date, text, id and author come from the caption object, not from the media item
                // itself.
                created_time = JsonCaption.getString("created_time"); //FECHA
                text = JsonCaption.getString("text"); //MENSAJE
                id = JsonCaption.getString("id"); //IDs
                from = JsonCaption.getString("from"); //NOMBRE
                JSONObject JsonFrom = new JSONObject(from);
                fullname = JsonFrom.getString("full_name");
                lista.add(new Container_Social_Feed(id,fullname,"",created_time,text,url_image,link,2));
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
}
