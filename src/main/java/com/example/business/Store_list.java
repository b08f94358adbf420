/*
 * Lists stores from the local SQLite table TablaDatosStores in a grid and keeps that table in step
 * with a remote JSON API. On create, a background getStores task reads the rows with status '1'
 * into parallel lists, adding each store's whole-mile distance from the last known position, and
 * then binds the grid adapter. Tapping a cell opens Stores_Events_blank with that store's fields
 * as extras. Pull-to-refresh runs getStoresJSON, which deletes and re-inserts every store whose ID
 * and updatedOn differ from the stored row. When anything changed, the grid is cleared and
 * getStores reloads it from the database.
 */
package com.example.business;

import android.app.ProgressDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Typeface;
import android.location.Location;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.example.business.Comercios.ListCategoria;
import com.example.business.adaptador.AdapterCategoria;
import com.cynoro.fusion.R;
import com.cynoro.fusion.Stores_Events_blank;
import com.cynoro.libraries.fusion.BDKure;
import com.cynoro.libraries.fusion.GeoposicionAmetros;
import com.cynoro.libraries.fusion.ManejadorHttp;

import java.io.File;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Store_list extends AppCompatActivity {

    /**
     * Base API address from resources; getStoresJSON appends link_businnes to it to form the
     * request URL.
     */
    String app_url;
    ImageView back;
    String link = "store?format=json";
    String link_businnes = "store?format=json";
    /**
     * Load task started in onCreate; the back button cancels it so a pending load does not bind
     * the grid after the activity finishes.
     */
    getStores stores;
    ProgressBar barr;
    TextView txtTitle;
    GridView lstCat;
    private AdapterCategoria adapterCategoria;
    /**
     * Rows shown in the grid, rebuilt on each load; an item's index here is its grid position.
     */
    private ArrayList<ListCategoria> listcategoria;
    SwipeRefreshLayout swipeLayout;
    Context context;
    /**
     * Last known device position; when null, every store's distance stays 0.0.
     */
    Location loc;

    SQLiteDatabase database;
    String id;
    /**
     * HrS, HrE and scheduleNotes run parallel to listcategoria, so ShowResult can read them with
     * the same clicked position.
     */
    ArrayList<String>HrS;
    ArrayList<String>HrE;
    ArrayList<String> scheduleNotes;

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        Typeface font = Typeface.createFromAsset(getAssets(), getString(R.string.tipografia));
        setContentView(R.layout.activity_main_servicio);

        app_url = getString(R.string.url_api_kure);

        // Read once per activity creation, so distances do not follow later movement until the
        // screen is reopened.
        loc = com.cynoro.libraries.fusion.GeoposicionAmetros.ObtenerUltimaInstanciaPosicion(getApplicationContext());

        txtTitle = (TextView) findViewById(R.id.txtTitle);
        txtTitle.setTypeface(font);


        back = (ImageView) findViewById(R.id.img_back);
        back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Store_list.this.finish();
                stores.cancel(true);

            }
        });

        // The first load reads only the local table; network data arrives only through
        // pull-to-refresh.
        stores = new getStores();
        stores.execute("");

        lstCat = (GridView) findViewById(R.id.listCategoria);

        swipeLayout = (SwipeRefreshLayout) findViewById(R.id.swipe_container);
        
        swipeLayout.setColorSchemeResources(android.R.color.holo_blue_light,
                android.R.color.holo_red_light, android.R.color.holo_green_light,
                android.R.color.holo_orange_light);



        // A refresh writes changes into the table and, only if something changed, starts a fresh
        // getStores to reread it.
        swipeLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {

            @Override
            public void onRefresh() {

                swipeLayout.setRefreshing(true);
                new getStoresJSON().execute("");
            }
        });

        // Runs on the UI thread while the load task reads the same table in the background.
        deleteImages();
    }


    /**
     * Removes cached image files for rows with status '2'. The file name is the last path segment
     * of imgUrl, so ".../imgs/shop.png" becomes "shop.png", looked up in the app's image folder on
     * external storage. A missing path or a directory of that name is left alone.
     */
    public void deleteImages(){
        BDKure BDkure = new BDKure(getApplicationContext(),null);
        SQLiteDatabase dbC= BDkure.getReadableDatabase();

        Cursor c = dbC.rawQuery("Select imgUrl From TablaDatosStores Where status = '2' ORDER BY tittle",null);

        if(c.moveToFirst()){
            do {
                String urlImg = c.getString(0);
                String []slugFile  = urlImg.split("/");
                String file = slugFile[slugFile.length - 1];
                String src = Environment.getExternalStorageDirectory()+getString(R.string.resources_kure)+getString(R.string.path_imgs)+"/"+file;

                File f = new File(src);
                if (f.exists() && !f.isDirectory()){
                    f.delete();
                }

            }while (c.moveToNext());
        }

        dbC.close();


    }

 /**
  * Runs on the getStores background thread. It replaces all four lists with new ones and fills
  * them in title order from rows with status '1'. Columns are read by position in SELECT *, so the
  * indexes depend on the table's column order.
  */
 public  void StoreParser(){

        listcategoria = new ArrayList<ListCategoria>();
        HrE = new ArrayList<>();
        HrS = new ArrayList<>();
        scheduleNotes = new ArrayList<>();


        BDKure BDkure = new BDKure(getApplicationContext(),null);
        SQLiteDatabase dbC= BDkure.getReadableDatabase();

        Cursor c = dbC.rawQuery("Select * From TablaDatosStores Where status = '1' ORDER BY tittle", null);

        if (c.moveToFirst()) {

            do {
                Log.e("tittle",c.getString(1));
                String ID = c.getString(0);
                String imgsrc = c.getString(5);
                String pinsrc = c.getString(6);
                String title = c.getString(1);
                String desc = c.getString(2);

                String webUrl = c.getString(16);
                String phone = c.getString(17);
                String email = c.getString(18);
                String facebook = c.getString(19);
                String twitter = c.getString(20);
                String pinterest = c.getString(21);
                String instagram = c.getString(22);
                String updatedOn = c.getString(4);
                String status = c.getString(3);

                String addres = c.getString(7);
                String addres2 = c.getString(8);
                String ciudad = c.getString(9);
                String estado = c.getString(10);
                String pais = c.getString(11);

               String latitude = c.getString(13);
                String longitude = c.getString(14);
                String zip = c.getString(12);
                String addressDesc = c.getString(15);
                String hrInicial = c.getString(25);
                String hrFinal = c.getString(25);

                Double dist = 0.0;

                // With no known position the distance stays 0.0, which is the same value a store
                // without coordinates gets.
                if (loc != null) {

                    // "0.0" is the value StoreParser(String) stores when the API sends no latitude
                    // or longitude, so these stores are not measured.
                    if(!latitude.equals("0.0") && !longitude.equals("0.0")) {
                        String distance ;
                        // Meters are converted to kilometres and then to miles. A coordinate with
                        // a decimal comma fails the first parse and is retried with a period. A
                        // second failure gives no distance.
                        try {
                            distance = "" + com.cynoro.libraries.fusion.GeoposicionAmetros.KmToMiles(com.cynoro.libraries.fusion.GeoposicionAmetros.MetersToKM(com.cynoro.libraries.fusion.GeoposicionAmetros.measure(loc.getLatitude(), loc.getLongitude(), Double.parseDouble(latitude), Double.parseDouble(longitude))));
                        }catch (Exception e){
                            latitude =  latitude.replace(",",".");
                            longitude =  longitude.replace(",",".");
                            try {
                                distance = "" + com.cynoro.libraries.fusion.GeoposicionAmetros.KmToMiles(com.cynoro.libraries.fusion.GeoposicionAmetros.MetersToKM(com.cynoro.libraries.fusion.GeoposicionAmetros.measure(loc.getLatitude(), loc.getLongitude(), Double.parseDouble(latitude), Double.parseDouble(longitude))));
                            }catch (Exception ex){
                                distance = "0.0";
                            }
                        }

                        // The distance is cut to whole miles, not rounded. For example, "12.87"
                        // splits at the period into "12", giving 12.0, and the "0.0" fallback
                        // gives 0.0.
                        if(distance.contains(".")){
                            dist = Double.parseDouble(distance.split("\\.")[0]);
                        }else{
                            dist = Double.parseDouble(distance);
                        }

                       GeoposicionAmetros.StopPosiciones();
                    }else{
                        dist = 0.0;
                    }

                }

               // The distance goes into the list item; the remaining constants are passed
               // unchanged for every store.
               listcategoria.add(new ListCategoria(ID, imgsrc, title, desc, webUrl, phone, email, facebook, twitter, pinterest, instagram, addres, addres2, ciudad, estado, pais, latitude, longitude, zip, addressDesc, updatedOn, status, pinsrc, c.getString(23),"HI","HF",dist,false,"",hrInicial,hrFinal));
                // Every store gets "-" as its schedule values, and these reach the detail screen
                // as data21 and data22.
                HrS.add("-");
                HrE.add("-");
                scheduleNotes.add(c.getString(23));

            } while(c.moveToNext());
        }
    }


    /**
     * Runs on the UI thread from getStores.onPostExecute, after StoreParser() has filled the
     * lists. It builds a new adapter over listcategoria, and the refresh path later clears that
     * same adapter.
     */
    public void ShowResult (){
        adapterCategoria = new AdapterCategoria(getApplicationContext(), listcategoria);
        lstCat.setAdapter(adapterCategoria);
        lstCat.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            //Al hacer click muestra una imagen y algunos datos mas
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

                Intent intent = new Intent(Store_list.this, Stores_Events_blank.class);

                // The detail screen reads these fields by the fixed keys data1 to data22, so a
                // key's number must match what that screen expects.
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
                intent.putExtra("data21",HrS.get(position));
                intent.putExtra("data22",HrE.get(position));
                intent.putExtra("activity", "stores");
                intent.putExtra("scheduleNotes",scheduleNotes.get(position));
                intent.putExtra("shareable",listcategoria.get(position).getSharebleUrl());

                startActivity(intent);
            }
        });

    }

    /**
     * Runs on the getStoresJSON background thread. It returns true when at least one store in the
     * response was new or changed and was rewritten in the table. Stores whose ID and updatedOn
     * already match a row are skipped. A JSONException, such as a missing id, name, status or
     * address, stops the loop, but rows already written stay and the database is still closed.
     */
    public boolean StoreParser(String response){

        boolean update = false;

        BDKure BDkure = new BDKure(getApplicationContext(),null);
        SQLiteDatabase dbC= BDkure.getWritableDatabase();

        // One ContentValues is reused for every store; each iteration puts all the same keys, so
        // no value carries over from the previous store.
        ContentValues content = new ContentValues();

        getStores();

        try {

            JSONObject resultsJson = new JSONObject(response);
            Log.e("resultado",resultsJson.getString("results"));
            JSONArray resultado = new JSONArray(resultsJson.getString("results"));

            for(int i = 0; i < resultado.length(); i++) {

                JSONObject value = resultado.getJSONObject(i);

                String Id = value.getString("id");
                boolean updated = false;

                // The API timestamp "<day>T<time>.0000000" becomes "<day> <time>", the form kept
                // in the updatedOn column, so the comparison in isUpdatedStores matches rows
                // written by earlier refreshes.
                String xupdatedOn = value.getString("updatedOn");
                String []xdate = xupdatedOn.split("T");
                xdate[1] = xdate[1].replace(".0000000","");
                String ydate = xdate[0]+" "+xdate[1];
                // A false result means an identical row exists; a true result means any older row
                // with this ID has already been deleted, so the insert below replaces it rather
                // than duplicating it.
                updated = isUpdatedStores(Id,ydate);


                if(!updated){
                    Log.e("stores","posicion no actualizada "+i);
                    continue;
                }

                // From here on a parse failure still reports the list as changed
                update = true;

                // pinterest and instagram are never read from the response, so they are always
                // stored as empty strings.
                String  status, tittle, description, scheduleNotes = "",  imgsrc, pinsrc, address1, address2, city, state, country, zip, latitude, longitude,addressDesc = "", webUrl = "", phone = "", email = "", facebook = "", twitter = "", pinterest = "", instagram = "";
                JSONObject address_json;

                scheduleNotes = "";
                try{
                    scheduleNotes = value.getString("scheduleNotes");

                }catch (Exception e){

                }
                status = value.getString("status");
                tittle = value.getString("name");
                description = "";

                try{
                    description = value.getString("description");
                }catch (Exception e){}

                try{
                    webUrl = value.getString("webUrl");
                }catch (Exception e){}

                try{
                    phone = value.getString("phone");
                }catch (Exception e){}

                try{
                    email = value.getString("email");
                }catch (Exception e){}

                try{
                    facebook = value.getString("facebookUrl");
                }catch (Exception e){}

                try{
                    twitter = value.getString("twitterUrl");
                }catch (Exception e){}

                String shareable = "";
                try{
                    shareable = value.getString("shareableUrl");

                }catch (Exception e){}



                // address is required at this level, so a missing key ends the whole parse. If its
                // text is not a JSON object, address_json stays null, each lookup below fails, and
                // every address field falls back to its default.
                String _address = value.getString("address");
                address_json = null;
                try{

                    address_json = new JSONObject(_address);
                    address1 = address_json.getString("address1");
                }catch (Exception e){
                    address1 = "";
                }

                try{
                    address2 = address_json.getString("address2");
                }catch (Exception e){ address2 = ""; }

                try{
                    city = address_json.getString("city");
                }catch (Exception e){ city = ""; }

                try{
                    state = address_json.getString("state");
                }catch (Exception e){ state = ""; }

                try{
                    country = address_json.getString("country");
                }catch (Exception e){ country = ""; }

                // "0.0" marks a store with no coordinates, and StoreParser() skips distance
                // measurement for that value.
                latitude = "0.0";
                try{
                    latitude = address_json.getString("latitude");

                }catch (Exception e){}

                longitude = "0.0";
                try{
                    longitude = address_json.getString("longitude");

                }catch (Exception e){}

                try{
                    zip = address_json.getString("zip");
                }catch (Exception e){ zip = ""; }

                try{
                    addressDesc = address_json.getString("description");
                }catch (Exception e){ addressDesc = ""; }


                imgsrc = "";
                try{
                    imgsrc = value.getString("imageUrl");
                }catch (Exception e){}

                pinsrc = "";
                try{
                    pinsrc = value.getString("pinImageUrl");
                }catch (Exception e){}

                content.put("ID",Id);
                content.put("tittle",tittle);
                content.put("description",description);
                content.put("status",status);
                content.put("updatedOn",ydate);
                content.put("imgUrl",imgsrc);
                content.put("pinUrl",pinsrc);
                content.put("address1",address1);
                content.put("address2",address2);
                content.put("city",city);
                content.put("state",state);
                content.put("country",country);
                content.put("zip",zip);
                content.put("latitude",latitude);
                content.put("longitude",longitude);
                content.put("addressDesc", addressDesc);
                content.put("webUrl",webUrl);
                content.put("phone",phone);
                content.put("email",email);
                content.put("facebookUrl",facebook);
                content.put("twitterUrl",twitter);
                content.put("pinterestUrl",pinterest);
                content.put("instagramUrl",instagram);
                content.put("scheduleNotes",scheduleNotes);
                // New or changed rows are written with show set to "0".
                content.put("show","0");
                content.put("shareableUrl",shareable);

                dbC.insert("TablaDatosStores",null,content);

                update = true;
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        dbC.close();


        return update;

    }
    
    /**
     * Logs every stored ID and updatedOn pair before a refresh compares them; it reads and changes
     * nothing else.
     */
    public void getStores(){

        
        BDKure BDkure = new BDKure(getApplicationContext(),null);
        SQLiteDatabase dbC= BDkure.getReadableDatabase();

        Cursor c = dbC.rawQuery("Select ID, updatedOn From TablaDatosStores",null);

        if(c.moveToFirst()){
            do {
                Log.e("is updated", c.getString(0)+" - "+ c.getString(1));
            } while(c.moveToNext());
        }

        dbC.close();
    }

    /**
     * Returns false only when a row has this exact ID and updatedOn. Otherwise it deletes every
     * row with this ID and returns true, so a new ID also counts as updated. For example, with ID
     * 7 stored under an older updatedOn, the old row is removed and the caller inserts the new
     * one.
     */
    public boolean isUpdatedStores(String ID, String updatedOn){

        BDKure BDkure = new BDKure(getApplicationContext(),null);
        SQLiteDatabase dbC= BDkure.getReadableDatabase();

        boolean con = true;
        Cursor c = dbC.rawQuery("Select ID From TablaDatosStores Where ID=? And updatedOn = ?",new String[]{ID, updatedOn});

        Log.e("is updated", ID+" - "+ updatedOn);

        if(c.moveToFirst()){

            con = false;
            dbC.close();

        }else{
            dbC = BDkure.getWritableDatabase();
            dbC.delete("TablaDatosStores", "ID=?", new String[]{ID});
            dbC.close();
        }

        return con;
    }

    /**
     * Loads the grid from the local table behind a modal dialog that the back key cannot close.
     * The dialog's cancel button closes both the dialog and the activity. The database read runs
     * off the UI thread, and binding runs back on it.
     */
    public class getStores extends AsyncTask<String, Void, String>{
        ProgressDialog dialog ;
        @Override
        protected void onPreExecute() {

            dialog= new ProgressDialog(Store_list.this);
            dialog.setMessage(getString(R.string.load_liststore));
            dialog.setCancelable(false);
            dialog.setButton(DialogInterface.BUTTON_POSITIVE, getString(R.string.cancel), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                    Store_list.this.finish();
                }
            });
            // A failure to show the dialog is ignored, so the load still runs without it.
            try{
                dialog.show();
            }catch(Exception e){
            }
        }

        @Override
        protected String doInBackground(String... params) {

            StoreParser();

            return "";
        }

        @Override
        protected void onPostExecute(String result) {

            // The dialog must be dismissed here; it cannot be closed by the back key, and only its
            // cancel button would remove it.
            dialog.dismiss();

            ShowResult();
        }


    }



    /**
     * Pull-to-refresh task: fetches the store list from the API, writes changes into the table
     * through StoreParser(String), and reports whether anything changed.
     */
    public class getStoresJSON extends AsyncTask<String, String, Boolean>{

        @Override
        protected Boolean doInBackground(String... params) {
            ManejadorHttp manejadorHttp = new ManejadorHttp();

            // The response is given straight to StoreParser(String), which parses it as a JSON
            // object holding a "results" array.
            String jStr= manejadorHttp.getDataByContentType(app_url+link_businnes);

            return StoreParser(jStr);
        }

        @Override
        protected void onPostExecute(Boolean result) {

            // The old rows are cleared and the adapter detached before the reload, so the grid is
            // empty until the new getStores calls ShowResult with a fresh adapter.
            if(result){

                listcategoria.clear();
                adapterCategoria.clear();

                lstCat.setAdapter(null);

                swipeLayout.setRefreshing(false);

                new getStores().execute("");

            }else{

                // When nothing changed, the current grid and lists are kept and only the refresh
                // spinner stops.
                swipeLayout.setRefreshing(false);
            }

        }
    }



}
