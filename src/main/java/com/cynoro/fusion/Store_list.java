/*
 * Shows the local list of stores for one category, passed in the intent extra "id", and refreshes
 * it from a web service. On start the getStores task reads the SQLite tables off the UI thread
 * into listcategoria and listComplete, and ShowResult then binds them to lstCat. A swipe runs
 * getStoresJSON, which downloads JSON, lets StoreParser rewrite only stores whose updatedOn
 * changed, and reloads from the database when any did. Patrociadores loads a banner image for the
 * "stores" section, from the network or from a file cache on external storage. The search box
 * filters listComplete by name into listcategoria, which the item click handler reads at click
 * time.
 */
package com.cynoro.fusion;

import android.app.ProgressDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Typeface;
import android.location.Location;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.Settings;
import android.support.design.widget.Snackbar;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.AbsListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.example.business.Comercios.ListCategoria;
import com.example.business.adaptador.AdapterCategoria;
import com.cynoro.libraries.fusion.BDKure;
import com.cynoro.libraries.fusion.GeoposicionAmetros;
import com.cynoro.libraries.fusion.ManejadorHttp;
import com.miguelcatalan.materialsearchview.MaterialSearchView;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Screen for one category's stores; all database access goes through short-lived BDKure helpers
 * opened inside each method.
 */
public class Store_list extends AppCompatActivity {

    /**
     * List view whose adapter is replaced on every load, refresh and search keystroke.
     */
    AbsListView lstCat;
    /**
     * Base address from resources; the relative endpoint below is appended to it for the network
     * refresh.
     */
    String app_url;
    private AdapterCategoria adapterCategoria;

    String link = "store?format=json";
    /**
     * Relative endpoint used by getStoresJSON, giving app_url + "store?format=json".
     */
    String link_businnes = "store?format=json";

    /**
     * Entries currently shown; a search replaces this list with a filtered one, and item positions
     * from clicks index into it.
     */
    private ArrayList<ListCategoria> listcategoria;
    /**
     * These three lists get one entry per row loaded by StoreParserStore, in the same order; HrS
     * and HrE always get "-".
     */
    ArrayList<String> scheduleNotes;
    ArrayList<String> HrS;
    ArrayList<String> HrE;

    SwipeRefreshLayout swipeLayout;
    /**
     * Full, unfiltered result of the last database load, used as the source for every search.
     */
    private ArrayList<ListCategoria> listComplete;
    TextView txtTitle;
    private MaterialSearchView searchView;
    /**
     * Category id and title from the intent extras; id is bound into the store query, so the
     * screen relies on it being supplied.
     */
    String id, name;
    ImageView sponsor, back;
    ProgressBar barra;
    RelativeLayout coordinatorLayout;
    /**
     * Last known position read once in onCreate; when null, every store keeps a distance of 0.0.
     */
    Location loc;

    SQLiteDatabase database;
    Context context;
    /**
     * Initial load task, kept so the back arrow can cancel it.
     */
    getStores stores;

    ProgressBar barr;
    String query_cat;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Locked to portrait, so the activity is not recreated by rotation while its tasks run.
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        Typeface font2 = Typeface.createFromAsset(getAssets(), getString(R.string.mainall));
        Typeface font = Typeface.createFromAsset(getAssets(), getString(R.string.title));

        setContentView(R.layout.activity_main_servicio);
        app_url = getString(R.string.url_api_kure);

        loc = GeoposicionAmetros.ObtenerUltimaInstanciaPosicion(getApplicationContext());

        txtTitle = (TextView) findViewById(R.id.txtTitle);
        txtTitle.setTypeface(font);
        back = (ImageView) findViewById(R.id.img_back);
        back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The back arrow behaves like the back key: an open search is closed first, and
                // only otherwise does the screen end.
                if (searchView.isSearchOpen()) {
                    searchView.closeSearch();
                } else {
                    finish();
                    // Requests cancellation of the initial load so its onPostExecute, which shows
                    // the list, is not run after the screen has finished.
                    stores.cancel(true);
                }
            }
        });

        sponsor = (ImageView) findViewById(R.id.sponsor);
        barra = (ProgressBar) findViewById(R.id.barra);
        coordinatorLayout = (RelativeLayout) findViewById(R.id.RLTpadre);

        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            id = extras.getString("id");
            name = extras.getString("name");
        }

        if (name != null) {
            // Long titles get a smaller font: a 25-character name is shown at 20, a 15-character
            // one at 22; both are upper-cased.
            if (name.length() > 22) {
                txtTitle.setText(name.toUpperCase());
                txtTitle.setTextSize(20);
            } else {
                txtTitle.setText(name.toUpperCase());
                txtTitle.setTextSize(22);
            }
        }

        // Started before lstCat and searchView are looked up, which works because onPostExecute is
        // posted to the main thread and cannot run until onCreate returns.
        stores = new getStores();
        stores.execute("");
        // Banner image load runs in parallel with the list load and hides the progress bar barra
        // when done.
        new Patrociadores().execute("");

        lstCat = (AbsListView) findViewById(R.id.listCategoria);

        swipeLayout = (SwipeRefreshLayout) findViewById(R.id.swipe_container);
        swipeLayout.setColorSchemeResources(android.R.color.holo_blue_light,
                android.R.color.holo_red_light, android.R.color.holo_green_light,
                android.R.color.holo_orange_light);
        // A pull refresh goes to the network, unlike the initial load, which reads only the local
        // database.
        swipeLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                swipeLayout.setRefreshing(true);
                new getStoresJSON().execute("");
                new Patrociadores().execute("");

            }
        });
        // Cached image files for rows with status '2' are removed on each start of the screen.
        deleteImages();
        // Must run in onCreate: onBackPressed, the back arrow and onCreateOptionsMenu all use
        // searchView.
        SearchView();

    }

    @Override
    public void onBackPressed() {
        // An open search is closed instead of leaving the screen.
        if (searchView.isSearchOpen()) {
            searchView.closeSearch();
        } else {
            super.onBackPressed();
            // When MainKure reports itself active the result RESULT_OK is returned to it;
            // otherwise a new MainKure is started so back leads to the main screen.
            if (MainKure.active) {
                setResult(RESULT_OK);
                finish();
            } else {
                startActivity(new Intent(Store_list.this, MainKure.class));
                finish();
            }
        }
    }

    /**
     * For each row with status '2', takes the last path segment of imgUrl and deletes the file of
     * that name in the image cache directory that DownloadImage writes to; for example
     * "a/b/logo.png" removes the cached "logo.png".
     */
    public void deleteImages() {
        BDKure bd = new BDKure(getApplicationContext(), null);
        SQLiteDatabase db = bd.getReadableDatabase();
        Cursor cs2 = db.rawQuery("Select imgUrl From TablaDatosStores Where status = '2' ORDER BY tittle", null);
        // An empty result deletes nothing; directories with a matching name are left alone.
        if (cs2.moveToFirst()) {
            do {
                String[] imgURL = cs2.getString(0).split("/");
                String filename = imgURL[imgURL.length - 1];
                String PATH = android.os.Environment.getExternalStorageDirectory() + getString(R.string.resources_kure) + getString(R.string.path_imgs) + "/" + filename;

                File file = new File(PATH);

                if (file.exists() && !file.isDirectory()) {
                    file.delete();
                }
            } while (cs2.moveToNext());
        }
        db.close();
    }

    /**
     * Runs on the getStores background thread and rebuilds all five lists from scratch, so a
     * reload never appends to stale entries.
     */
    public void StoreParserStore() {
        listcategoria = new ArrayList<ListCategoria>();
        listComplete = new ArrayList<ListCategoria>();
        HrE = new ArrayList<>();
        HrS = new ArrayList<>();
        scheduleNotes = new ArrayList<>();

        BDKure bd = new BDKure(getApplicationContext(), null);
        SQLiteDatabase db = bd.getReadableDatabase();
        // SELECT * puts TablaDatosStores columns first and TablacategoryID columns after them, so
        // every numeric column index below depends on the two table definitions; the join keeps
        // only stores linked to this category with status '1', sorted by tittle.
        Cursor cs = db.rawQuery("Select * From TablaDatosStores INNER JOIN TablacategoryID ON TablaDatosStores.ID = TablacategoryID.Id Where status = '1' And categoryIds = ? ORDER BY tittle", new String[]{id});
        Log.e("categoryID", id);

        if (cs.moveToFirst()) {
            do {
                String ID = cs.getString(0);
                String imgUrl = cs.getString(5);
                String pinImageUrl = cs.getString(6);
                String tittle = cs.getString(1);
                String description = cs.getString(2);
                String webUrl = cs.getString(16);
                String phone = cs.getString(17);
                String email = cs.getString(18);
                String facebookUrl = cs.getString(19);
                String twitterUrl = cs.getString(20);
                String pinterestUrl = cs.getString(21);
                String instagramUrl = cs.getString(22);
                String pinURL = cs.getString(4);
                String sharebleUrl = cs.getString(3);
                String address1 = cs.getString(7);
                String address2 = cs.getString(8);
                String city = cs.getString(9);
                String state = cs.getString(10);
                String country = cs.getString(11);
                String latitude = cs.getString(13);
                String longitude = cs.getString(14);
                String zip = cs.getString(12);
                String addressDesc = cs.getString(15);
                String checkend = cs.getString(25);
                String checkstart = cs.getString(27);
                // Stays 0.0 when there is no position or the store has the "0.0" default
                // coordinates written by StoreParser.
                Double previewDistance = 0.0;

                if (loc != null) {
                    // "0.0" is the value StoreParser stores when the JSON address has no
                    // coordinates.
                    if (!latitude.equals("0.0") && !longitude.equals("0.0")) {
                        String distancePicker;
                        // The first parse fails for comma decimals, for example "10,5"; the retry
                        // turns that into "10.5" and measures again.
                        try {
                            distancePicker = GeoposicionAmetros.KmToMiles(GeoposicionAmetros.MetersToKM(GeoposicionAmetros.measure(loc.getLatitude(), loc.getLongitude(), Double.parseDouble(latitude), Double.parseDouble(longitude)))) + "";
                        } catch (Exception ex) {
                            latitude = latitude.replace(",", ".");
                            longitude = longitude.replace(",", ".");
                            // Coordinates that still do not parse get no distance.
                            try {
                                distancePicker = GeoposicionAmetros.KmToMiles(GeoposicionAmetros.MetersToKM(GeoposicionAmetros.measure(loc.getLatitude(), loc.getLongitude(), Double.parseDouble(latitude), Double.parseDouble(longitude)))) + "";
                            } catch (Exception ex2) {
                                distancePicker = "0.0";
                            }
                        }

                        // Keep only the whole miles
                        if (distancePicker.contains(".")) {
                            // Truncates rather than rounds: "3.78" splits into "3" and "78",
                            // giving 3.0.
                            String distancePickerSep[] = distancePicker.split("\\.");
                            previewDistance = Double.parseDouble(distancePickerSep[0]);
                        } else {
                            previewDistance = Double.parseDouble(distancePicker);
                        }
                        GeoposicionAmetros.StopPosiciones();
                    } else {
                        previewDistance = 0.0;
                    }
                }

                // The shown list and the search source start with separate but equal entries;
                // column 23 is passed in as the schedule text and also stored in scheduleNotes.
                listcategoria.add(new ListCategoria(ID, imgUrl, tittle, description, webUrl, phone, email, facebookUrl, twitterUrl, pinterestUrl, instagramUrl, address1, address2, city, state, country, latitude, longitude, zip, addressDesc, pinURL, sharebleUrl, pinImageUrl,cs.getString(23),"HI","HF",previewDistance, false, "", checkstart,checkend));
                listComplete.add(new ListCategoria(ID, imgUrl, tittle, description, webUrl, phone, email, facebookUrl, twitterUrl, pinterestUrl, instagramUrl, address1, address2, city, state, country, latitude, longitude, zip, addressDesc, pinURL, sharebleUrl, pinImageUrl,cs.getString(23),"HI","HF",previewDistance, false, "", checkstart,checkend));
                HrS.add("-");
                HrE.add("-");
                scheduleNotes.add(cs.getString(23));

            } while (cs.moveToNext());
        }
        // Called once per load; the lists are complete only after this returns, which is why
        // ShowResult runs in onPostExecute.
        cs.close();
    }

    /**
     * Runs on the UI thread after each database load; the click listener reads the listcategoria
     * field when clicked, so after a search a position refers to the filtered list.
     */
    public void ShowResult() {
        adapterCategoria = new AdapterCategoria(getApplicationContext(), listcategoria);

        lstCat.setAdapter(adapterCategoria);
        lstCat.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

                // The receiving screen reads these extras by key, so the "dataN" names and their
                // order must match on both sides.
                Intent intent = new Intent(Store_list.this, Stores_Events_blank.class);

                intent.putExtra("data1", listcategoria.get(position).getImgUrl());
                intent.putExtra("data2", listcategoria.get(position).getName());
                intent.putExtra("data3", listcategoria.get(position).getDesc());
                intent.putExtra("data4", listcategoria.get(position).getWebUrl());
                intent.putExtra("data5", listcategoria.get(position).getPhone());
                intent.putExtra("data6", listcategoria.get(position).getEmail());
                intent.putExtra("data7", listcategoria.get(position).getFace());
                intent.putExtra("data8", listcategoria.get(position).getTwitter());
                intent.putExtra("data9", listcategoria.get(position).getPinterest());
                intent.putExtra("data10", listcategoria.get(position).getInstagram());
                intent.putExtra("data11", listcategoria.get(position).getAddress());
                intent.putExtra("data12", listcategoria.get(position).getAddress2());
                intent.putExtra("data13", listcategoria.get(position).getCity());
                intent.putExtra("data14", listcategoria.get(position).getState());
                intent.putExtra("data15", listcategoria.get(position).getCountry());
                intent.putExtra("data16", listcategoria.get(position).getLatitude());
                intent.putExtra("data17", listcategoria.get(position).getLongitude());
                intent.putExtra("data18", listcategoria.get(position).getZip());
                intent.putExtra("data19", listcategoria.get(position).getAddressDesc());
                intent.putExtra("data20", listcategoria.get(position).getPinImageUrl());

                intent.putExtra("data21", HrS.get(position));
                intent.putExtra("data22", HrE.get(position));

                // Tells the detail screen it was opened from the stores list.
                intent.putExtra("activity", "stores");
                intent.putExtra("scheduleNotes", listcategoria.get(position).getSchedule());
                intent.putExtra("categoryIds", listcategoria.get(position).getCategoryID());
                intent.putExtra("shareable", listcategoria.get(position).getSharebleUrl());
                startActivity(intent);
            }
        });
    }

    /**
     * The parameter holds the JSON response body, not an address; runs on the getStoresJSON
     * background thread and returns true when at least one store was new or changed, which makes
     * the caller reload the list.
     */
    public boolean StoreParser(String url) {
        boolean updated = false;

        BDKure bd = new BDKure(getApplicationContext(), null);
        SQLiteDatabase db = bd.getWritableDatabase();
        ContentValues values = new ContentValues();

        // Only logs each stored ID with its updatedOn; it is the method, distinct from the inner
        // task class of the same name.
        getStores();
        try {

            JSONObject JObject = new JSONObject(url);
            String resultado = JObject.getString("results");
            Log.e("resultado", resultado);
            JSONArray arrayresult = new JSONArray(resultado);//LO COLOCO EN UN JSONARRAY


            // Each element of "results" is one store object with at least "id", "updatedOn",
            // "status", "name" and "categoryIds".
            for (int i = 0; i < arrayresult.length(); i++) {//ENUMERAR LOS DATOS DENTRO DEL ARREGLO
                JSONObject jsonObject = arrayresult.getJSONObject(i);//EXTRAER CADA OBJETO
                String id = jsonObject.getString("id");


                String updatedOn = jsonObject.getString("updatedOn");//GETRECOVERY ULTIMA MODIFICACION UPDATED
                // Normalises the timestamp: a value of the form "dayTtime.0000000" becomes "day
                // time".
                String[] updated_date = updatedOn.split("T");
                updated_date[1] = updated_date[1].replace(".0000000", "");
                updatedOn = updated_date[0] + " " + updated_date[1];
                // The comparison uses the same normalised text that is stored below, so an
                // unchanged store matches its row and is skipped; a changed or new one has had its
                // old rows deleted by this call.
                if (isUpdatedStores(id, updatedOn)) {
                    updated = true;
                    // Optional fields default to "" because getString throws JSONException for a
                    // missing key and each such catch is empty.
                    String scheduleNotes = "";
                    try {
                        scheduleNotes = jsonObject.getString("scheduleNotes");
                    } catch (Exception ex) {

                    }
                    //Retrieve JSON Objects
                    String status = jsonObject.getString("status");
                    String tittle = jsonObject.getString("name");
                    String description = "";
                    try {
                        description = jsonObject.getString("description");
                    } catch (Exception ex) {

                    }
                    String webUrl = "";
                    try {
                        webUrl = jsonObject.getString("webUrl");
                    } catch (Exception ex) {

                    }
                    String phone = "";
                    try {
                        phone = jsonObject.getString("phone");
                    } catch (Exception ex) {

                    }
                    String emailJ = "";
                    try {
                        emailJ = jsonObject.getString("email");
                    } catch (Exception ex) {

                    }
                    String fb = "";
                    try {
                        fb = jsonObject.getString("facebookUrl");
                    } catch (Exception ex) {

                    }
                    String tw = "";
                    try {
                        tw = jsonObject.getString("twitterUrl");
                    } catch (Exception ex) {

                    }
                    String sharebleUrl = "";
                    try {
                        sharebleUrl = jsonObject.getString("shareableUrl");
                    } catch (Exception ex) {

                    }

                    String address1 = "";
                    String address2 = "";
                    String city = "";
                    String state = "";
                    String country = "";
                    String latitude = "0.0";
                    String longitude = "0.0";
                    String zip = "";
                    String addressDesc = "";
                    try {
                        jsonObject.getString("address");
                    } catch (Exception ex) {

                    }
                    JSONObject jsonobjAddress = null;
                    // optString gives "" when there is no address; parsing "" throws,
                    // jsonobjAddress stays null, and each getString below then throws into its
                    // catch, so all address fields keep their defaults, including "0.0"
                    // coordinates.
                    String address = jsonObject.optString("address");
                    try {
                        jsonobjAddress = new JSONObject(address);
                        address1 = jsonobjAddress.getString("address1");
                    } catch (Exception ex) {

                    }
                    try {
                        address2 = jsonobjAddress.getString("address2");
                    } catch (Exception ex) {

                    }
                    try {
                        city = jsonobjAddress.getString("city");
                    } catch (Exception ex) {

                    }
                    try {
                        state = jsonobjAddress.getString("state");
                    } catch (Exception ex) {

                    }
                    try {
                        country = jsonobjAddress.getString("country");
                    } catch (Exception ex) {

                    }
                    try {
                        latitude = jsonobjAddress.getString("latitude");
                    } catch (Exception ex) {

                    }
                    try {
                        longitude = jsonobjAddress.getString("longitude");
                    } catch (Exception ex) {

                    }
                    try {
                        zip = jsonobjAddress.getString("zip");
                    } catch (Exception ex) {

                    }
                    try {
                        addressDesc = jsonobjAddress.getString("description");
                    } catch (Exception ex) {

                    }
                    String imgUrl = "";
                    try {
                        imgUrl = jsonObject.getString("imageUrl");
                    } catch (Exception e) {

                    }
                    String pinImageUrl = "";
                    try {
                        pinImageUrl = jsonObject.getString("pinImageUrl");
                    } catch (Exception e) {

                    }

                    // Every new or changed store is written with show "0".
                    String show = "0";

                    // The same ContentValues is reused for every store; since every key is put
                    // again each time, no value carries over from the previous store.
                    values.put("ID", id);
                    values.put("tittle", tittle);
                    values.put("description", description);
                    values.put("status", status);
                    values.put("updatedOn", updatedOn);
                    values.put("imgUrl", imgUrl);
                    values.put("pinUrl", pinImageUrl);
                    values.put("address1", address1);
                    values.put("address2", address2);
                    values.put("city", city);
                    values.put("state", state);
                    values.put("country", country);
                    values.put("zip", zip);
                    values.put("latitude", latitude);
                    values.put("longitude", longitude);
                    values.put("addressDesc", addressDesc);
                    values.put("webUrl", webUrl);
                    values.put("phone", phone);
                    values.put("email", emailJ);
                    values.put("facebookUrl", fb);
                    values.put("twitterUrl", tw);
                    values.put("pinterestUrl", "");
                    values.put("instagramUrl", "");
                    values.put("scheduleNotes", scheduleNotes);
                    values.put("show", show);
                    values.put("shareableUrl", sharebleUrl);
                    // Required field; a JSONException from this or another required getString goes
                    // to the outer catch, which ends processing of all later results while rows
                    // already inserted stay.
                    String arrayr = jsonObject.getString("categoryIds");
                    // Category links are written through a separate connection before the store
                    // row itself.
                    categoryIDarser(arrayr, id);

                    // Inserted after isUpdatedStores removed any older row for this ID, so each ID
                    // has at most one row.
                    db.insert("TablaDatosStores", null, values);

                } else {
                    Log.e("stores", "posicion no actualizada " + i);
                }
            }

        } catch (JSONException e) {//ERROR LIMITE AL PARSEAR EL JSON
            e.printStackTrace();
        }
        db.close();
        return updated;
    }

    /**
     * Turns the JSON array text into one TablacategoryID row per category: "[3,7]" becomes "3,7"
     * and then rows (ID, "3") and (ID, "7"); "[5]" gives a single row with "5"; "[]" gives one row
     * with an empty categoryIds.
     */
    public void categoryIDarser(String array, String ID) {
        BDKure bd = new BDKure(getApplicationContext(), null);
        SQLiteDatabase db = bd.getWritableDatabase();
        ContentValues values = new ContentValues();
        try {
            array = array.replace("[", "");
            array = array.replace("]", "");
        } catch (Exception e) {
            array = "";
        }
        try {
            if (array.contains(",")) {
                String result[] = array.split(",");
                for (int i = 0; i < result.length; i++) {
                    Log.e("TAG CategoryID", "Id: " + result[i]);
                    // Both keys are put on each pass, so the reused ContentValues holds just the
                    // current pair when inserted.
                    values.put("Id", ID);
                    values.put("categoryIds", result[i]);
                    db.insert("TablacategoryID", null, values);
                    Log.e("TAG categoryIDarser", "se guardo el array");
                }
            } else {
                values.put("Id", ID);
                values.put("categoryIds", array);
                db.insert("TablacategoryID", null, values);
                Log.e("TAG categoryIDarser", "se guardo el solo");
            }
            db.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
        db.close();
    }

    /**
     * Diagnostic only: logs every stored ID with its updatedOn and changes nothing.
     */
    public void getStores() {
        BDKure bd = new BDKure(getApplicationContext(), null);
        SQLiteDatabase db = bd.getReadableDatabase();
        Cursor cs = db.rawQuery("Select ID, updatedOn From TablaDatosStores", null);
        if (cs.moveToFirst()) {
            do {
                Log.e("is updated", cs.getString(0) + " - " + cs.getString(1));

            } while (cs.moveToNext());
        }
        db.close();
        cs.close();
    }

    // Returns true, after removing the stored rows, when the store is new or has changed
    public boolean isUpdatedStores(String id, String updateOn) {
        boolean is = true;
        BDKure bd = new BDKure(getApplicationContext(), null);
        SQLiteDatabase db = bd.getReadableDatabase();
        // A row matches only when both the ID and the normalised updatedOn are equal to the
        // server's values.
        Cursor cs = db.rawQuery("Select ID From TablaDatosStores Where ID=? And updatedOn = ?", new String[]{id, updateOn});
        Log.e("is updated", id + " - " + updateOn);
        if (cs.moveToFirst()) {
            is = false;
            db.close();
        } else {
            // A store that was never stored also reaches this branch; the deletes then affect no
            // rows and the result is still true.
            SQLiteDatabase dbw = bd.getWritableDatabase();
            dbw.delete("TablaDatosStores", "ID=?", new String[]{id});
            dbw.delete("TablacategoryID", "Id=?", new String[]{id});
            dbw.close();
        }
        return is;
    }

    /**
     * Network refresh started by the swipe gesture; parsing and database writes happen in
     * doInBackground.
     */
    public class getStoresJSON extends AsyncTask<String, String, Boolean> {

        @Override
        protected Boolean doInBackground(String... strings) {
            ManejadorHttp jsonWebService = new ManejadorHttp();
            String result = jsonWebService.getDataByContentType(app_url + link_businnes);
            return StoreParser(result);
        }

        @Override
        protected void onPostExecute(Boolean result) {
            // With changes, the shown list is emptied and the database is read again through a new
            // getStores task, along with the banner; with none, only the refresh spinner stops and
            // the current list stays.
            if (result) {
                listcategoria.clear();
                adapterCategoria.clear();
                lstCat.setAdapter(null);
                swipeLayout.setRefreshing(false);
                new getStores().execute("");
                new Patrociadores().execute("");
            } else {
                swipeLayout.setRefreshing(false);
            }
        }
    }

    /**
     * Reads the category's stores from the database behind a modal progress dialog and then binds
     * them.
     */
    public class getStores extends AsyncTask<String, Void, String> {
        ProgressDialog dialog;

        @Override
        protected void onPreExecute() {
            dialog = new ProgressDialog(Store_list.this);
            dialog.setMessage(getString(R.string.load_liststore));
            // The back key cannot dismiss the dialog; its only button closes it and ends the
            // screen.
            dialog.setCancelable(false);

            dialog.setButton(DialogInterface.BUTTON_POSITIVE, getString(R.string.cancel),
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                            finish();
                        }
                    });
            // Any exception from show is ignored, so the load goes on even if the dialog cannot be
            // displayed.
            try {
                dialog.show();
            } catch (Exception e) {

            }
        }

        @Override
        protected String doInBackground(String... strings) {
            StoreParserStore();
            return "";
        }

        @Override
        protected void onPostExecute(String s) {
            // The dialog is removed before the list is bound; both run on the UI thread.
            dialog.dismiss();
            ShowResult();
        }
    }

    /**
     * Looks for the cached file named by the last path segment of imageurl and, on
     * FileNotFoundException, downloads it instead; the result is always scaled to 560 by 320, and
     * a null from DownloadImage makes the scaling throw, which Patrociadores catches.
     */
    public Bitmap GetImageSD(String imageurl) {
        Bitmap bitmapImage;
        String[] imgURL = imageurl.split("/");
        String imgName = imgURL[imgURL.length - 1];
        File file = new File(android.os.Environment.getExternalStorageDirectory() + getString(R.string.resources_kure) + getString(R.string.path_imgs), imgName);
        /* Si no encuentra la imagen en la SD Card, la descarga de Internet */
        try {
            bitmapImage = BitmapFactory.decodeStream(new FileInputStream(file));
            Log.e("GetImageSD", "Se obtuvo la imagen desde el SD" + imgName);
        } catch (FileNotFoundException e) {
            bitmapImage = DownloadImage(imageurl);
        }
        return Bitmap.createScaledBitmap(bitmapImage, 560, 320, true);
    }

    /**
     * Picks the banner from MainKure.valor entries whose section is "stores"; each match
     * overwrites the previous bitmap unless its load throws, so the last successful match decides.
     */
    public class Patrociadores extends AsyncTask<String, Void, Bitmap> {

        @Override
        protected Bitmap doInBackground(String... params) {
            Bitmap bitmapImage = null;
            for (int i = 0; i < MainKure.valor.size(); i++) {
                if ("stores".equals(MainKure.valor.get(i).getSection())) {
                    try {
                        // Online it downloads, which also refreshes the cache file; offline it
                        // uses the cache and shows the no-connection snackbar.
                        if (isOnline()) {
                            bitmapImage = DownloadImage(MainKure.valor.get(i).getImageURL());
                        } else {
                            bitmapImage = GetImageSD(MainKure.valor.get(i).getImageURL());
                            snackbar();
                        }
                    } catch (Exception e) {
                        Log.e("IMAGE PROMO", e.getMessage());
                    }
                }
            }
            return bitmapImage;
        }

        @Override
        protected void onPostExecute(Bitmap bitmapImage) {
            // A null result hides the sponsor image view, so with no matching entry the banner
            // area disappears.
            barra.setVisibility(View.GONE);
            if (bitmapImage == null) {
                sponsor.setVisibility(View.GONE);
            } else {
                sponsor.setImageBitmap(bitmapImage);
            }
        }
    }

    /**
     * Opens the address, decodes the stream, writes the bitmap as PNG at quality 100 into the
     * image cache directory under the last path segment, and returns it; any IO or URL failure
     * returns null.
     */
    public Bitmap DownloadImage(String imageURL) {
        Bitmap bitmapImage;
        String[] imgURL = imageURL.split("/");
        String imgName = imgURL[imgURL.length - 1];

        try {
            URL url = new URL(imageURL);
            HttpURLConnection connection = (HttpURLConnection) url.openConnection();
            connection.connect();

            // The cache directory is not created here; if it is missing, the FileOutputStream
            // throws an IOException and the method returns null.
            String PATH = android.os.Environment.getExternalStorageDirectory() + getResources().getString(R.string.resources_kure) + getResources().getString(R.string.path_imgs);
            File file = new File(PATH);

            FileOutputStream fileOutputStream = new FileOutputStream(file + "/" + imgName);
            InputStream input = connection.getInputStream();

            bitmapImage = BitmapFactory.decodeStream(input);
            bitmapImage.compress(Bitmap.CompressFormat.PNG, 100, fileOutputStream);
            fileOutputStream.flush();
            fileOutputStream.close();
            return bitmapImage;
        } catch (MalformedURLException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Makes toolbar2 the action bar without a title and wires the filter that runs on every change
     * of the search text.
     */
    public void SearchView() {
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar2);
        setSupportActionBar(toolbar);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayShowTitleEnabled(false);
        }

        //Para el diseño del SearchView
        searchView = (MaterialSearchView) findViewById(R.id.search_view);
        searchView.setEllipsize(true);
        //Termina diseño
        try {
            searchView.setOnQueryTextListener(new MaterialSearchView.OnQueryTextListener() {
                @Override
                public boolean onQueryTextSubmit(String query) {
                    return false;
                }

                @Override
                public boolean onQueryTextChange(String newText) {
                    // Each keystroke builds a new list and adapter; the match is a
                    // case-insensitive substring test on the name, so "caf" keeps "Central Cafe".
                    listcategoria = new ArrayList<ListCategoria>();
                    try {
                        adapterCategoria.clear();
                        lstCat.setAdapter(null);
                    } catch (Exception e) {
                        Log.e("ExceptionError", e.getMessage());
                    }
                    Log.e("Texto a avaluar", newText);
                    // Empty text, as after clearing the box, restores every entry of listComplete.
                    if (!newText.equals("")) {
                        for (int i = 0; i < listComplete.size(); i++) {
                            Log.e("Texto a avaluar", "es " + newText + " igual a" + listComplete.get(i).getName());
                            if (listComplete.get(i).getName().toLowerCase().contains(newText.toLowerCase())) {
                                Log.e("LogTextChangedListener", "Match");
                                listcategoria.add(listComplete.get(i));
                            } else {
                                Log.e("LogTextChangedListener", "No");
                            }
                        }
                    } else {
                        listcategoria = new ArrayList<ListCategoria>();
                        try {
                            for (int i = 0; i < listComplete.size(); i++) {
                                listcategoria.add(listComplete.get(i));
                            }
                        } catch (Exception e) {
                            Log.e("Exception", e.getMessage());
                        }
                    }

                    // The click listener set by ShowResult stays on lstCat and reads
                    // listcategoria, which now points at this filtered list.
                    adapterCategoria = new AdapterCategoria(Store_list.this, listcategoria);
                    try {
                        lstCat.setAdapter(adapterCategoria);
                    } catch (Exception e) {
                        Log.e("ExceptionError", e.getMessage());
                    }

                    // Returning false from both callbacks leaves the default handling of the
                    // search view in place.
                    return false;
                }
            });
        } catch (Exception e) {
            Log.e("Exception", e.getMessage());
        }
    }

    /**
     * Links the search menu item to searchView, which SearchView created during onCreate, before
     * the menu is built.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_main, menu);
        MenuItem item = menu.findItem(R.id.action_search);
        searchView.setMenuItem(item);
        return true;
    }

    /**
     * True only when an active network exists and is connected or connecting.
     */
    public boolean isOnline() {
        ConnectivityManager cm = (ConnectivityManager)
                getSystemService(Context.CONNECTIVITY_SERVICE);
        if (cm != null) {
            NetworkInfo netInfo = cm.getActiveNetworkInfo();
            if (netInfo != null && netInfo.isConnectedOrConnecting()) {
                return true;
            }
        } else {
            Log.e("Sin Internet", Boolean.toString(isOnline()));
        }
        return false;
    }


    /**
     * Shows a long white-text message on the RLTpadre layout whose RETRY action opens the system
     * Wi-Fi settings.
     */
    public void snackbar() {
        Snackbar snackbar = Snackbar.make(coordinatorLayout, "No internet connection!", Snackbar.LENGTH_LONG)
                .setAction("RETRY", new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        startActivity(new Intent(Settings.ACTION_WIFI_SETTINGS));
                    }
                });
        snackbar.setActionTextColor(Color.WHITE);
        View sbView = snackbar.getView();
        TextView textView = (TextView) sbView.findViewById(R.id.snackbar_text);
        textView.setTextColor(Color.WHITE);
        snackbar.show();
    }
}
