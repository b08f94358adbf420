/*
 * Lists upcoming events from a local SQLite cache in one of three views and refreshes that cache
 * from a JSON API. The date, category and latest buttons each rebuild the same set of parallel
 * lists (listcategoria, HrS, HrE, start, end, start_date, end_date) from TablaDatosCalendario.
 * They then hand them to ShowResultByCategoria or ShowResult, whose click handlers read every list
 * by the same position. A pull-to-refresh before any button tap runs getEventsJSON, which writes
 * categories and changed events into the database in the background and then rebuilds the view
 * picked by column_selected. Event times are stored in UTC, compared against getDateTime's UTC
 * "now", and converted to the device zone only for display.
 */
package com.cynoro.fusion;

import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.Context;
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
import android.os.Environment;
import android.provider.Settings;
import android.support.design.widget.Snackbar;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.example.business.Comercios.ListCategoria;
import com.cynoro.libraries.fusion.AdaptadorContenidoInicioCalendario;
import com.cynoro.libraries.fusion.AdapterByCategoriaCalendario;
import com.cynoro.libraries.fusion.AdapterCategoriaCalendario;
import com.cynoro.libraries.fusion.BDKure;
import com.cynoro.libraries.fusion.GeoposicionAmetros;
import com.cynoro.libraries.fusion.ManejadorHttp;
import com.cynoro.libraries.fusion.contenido_vista_inicio_calendario;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.text.DateFormat;
import java.text.DateFormatSymbols;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Calendario extends AppCompatActivity {


    ProgressBar barra;
    RelativeLayout coordinatorLayout;
    SwipeRefreshLayout swipeLayout;
    Location loc;
    /**
     * Relative endpoint paths; doInBackground appends each to api_url, so api_url must end where
     * these paths begin.
     */
    String link_events = "event?format=json";
    String link_categories_events = "category?format=json";
    String query_data;
    /**
     * Parallel per-event lists. HrS/HrE hold local start/end times and start/end hold local
     * "yyyy-MM-dd" dates. start_date/end_date hold the display strings. DateEvents, getByCategory
     * and getLatest append one entry to each per row, keeping them aligned index for index with
     * listcategoria.
     */
    ArrayList<String> HrS,HrE,end_date, start_date,end,start;
    /**
     * Category rows of type 2 loaded by fillCats; getByCategory runs one event query per entry, in
     * this list's order.
     */
    ArrayList<contenido_vista_inicio_calendario> lista;
    /**
     * The events currently shown. Each view method replaces it with a new list rather than
     * clearing it, so a click handler built earlier keeps reading the field and sees the latest
     * list.
     */
    private ArrayList<ListCategoria> listcategoria,listComplete;
    AlertDialog.Builder cats;
    Button btnDate, btnCat,btnLatest;
    ImageView sponsor,back;
    TextView txtTitle;
    ListView GV;
    AdaptadorContenidoInicioCalendario adapter;
    private AdapterCategoriaCalendario adapterCategoria;
    private AdapterByCategoriaCalendario adapterByCategoria;
    /**
     * 0, 1 or 2 for the date, category and latest buttons; ChangeBackgroundColumn and
     * getEventsJSON.onPostExecute both switch on it.
     */
    int column_selected = 0;
    String idCategory = "";
    /**
     * Base URL read from resources in onCreate; it is empty until then, so no fetch may start
     * before onCreate has set it.
     */
    String api_url = "";
    /**
     * Which view the user last picked. All three are false until the first button tap, and that is
     * the state in which a pull-to-refresh goes to the network instead of rereading the cache.
     */
    boolean dateeven = false, cat = false, latest = false;
    /**
     * Scratch field for the custom-formatted date in DateEvents. A parse failure leaves it holding
     * the value from the previous formatting step, and that value is what gets added.
     */
    String convertedDateStart;



    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must run before anything that builds a request URL, since getEventsJSON concatenates
        // this with the endpoint paths.
        api_url=getString(R.string.url_api_kure);
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

        Typeface.createFromAsset(getAssets(), getString(R.string.tipografia));
        Typeface tipografia3 = Typeface.createFromAsset(getAssets(), getString(R.string.tipografia_menu));
        setContentView(R.layout.activity_calendario);

        // Only logs the first column of every cached category row; nothing on screen depends on
        // it.
        getIDS();


        txtTitle = (TextView) findViewById(R.id.txtTitle);
        // Two fixed strings that differ are compared, so the else branch runs and the title is
        // shown in upper case.
        if("Yucatorio".equals("ElevatedMountain")){
            txtTitle.setText(getString(R.string.events));
        }else{
            txtTitle.setText(getString(R.string.events).toUpperCase());
        }

        txtTitle.setTypeface(tipografia3);
        // May be null when no last position is known; every distance computed below then falls
        // back to 0 miles.
        loc = GeoposicionAmetros.ObtenerUltimaInstanciaPosicion(Calendario.this);


        btnDate = (Button) findViewById(R.id.btnNearest);
        btnDate.setTypeface(tipografia3);
        btnCat = (Button) findViewById(R.id.btnCategory);
        btnCat.setTypeface(tipografia3);
        btnLatest = (Button) findViewById(R.id.btnLatest);
        btnLatest.setTypeface(tipografia3);
        sponsor = (ImageView) findViewById(R.id.sponsor);
        barra = (ProgressBar) findViewById(R.id.barra);
        coordinatorLayout = (RelativeLayout) findViewById(R.id.RLTpadre);
        query_data = "";






        // Setup refresh listener which triggers new data loading
        swipeLayout = (SwipeRefreshLayout) findViewById(R.id.swipe_container);
        swipeLayout.setColorSchemeResources(android.R.color.holo_red_light,
                android.R.color.holo_blue_light,
                android.R.color.holo_green_light,
                android.R.color.holo_orange_light);

        // With a view already chosen, a pull rereads only the local cache for that view. With no
        // choice yet, it downloads events and categories and reloads the sponsor image.
        swipeLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                swipeLayout.setRefreshing(true);
                if (dateeven)
                    DateEvents();
                    else if(cat)
                    getByCategory("");
                else if(latest){
                    getLatest();
                }else{
                // The task runs in the background and rebuilds the list itself in onPostExecute;
                // the refresh indicator stays on until then.
                new getEventsJSON().execute("");
                new Patrociadores().execute("");
                }
            }
        });



        // CALENDARIO
        btnDate.setOnClickListener(new View.OnClickListener() {
            // DateEvents runs before the flags change, but both happen on the UI thread within
            // this click, so a later refresh already sees dateeven set.
            public void onClick(View v) {
                column_selected = 0;
                ChangeBackgroundColumn(column_selected);
                DateEvents();
                dateeven = true;
                cat = false;
                latest = false;
            }
        });


        //CATEGORIAS

        btnCat.setOnClickListener(new View.OnClickListener() {
            // The empty argument does not narrow the query; getByCategory builds a group for every
            // type-2 category.
            public void onClick(View v) {
                column_selected = 1;
                ChangeBackgroundColumn(column_selected);
                getByCategory("");
                cat = true;
                latest = false;
                dateeven = false;
            }
        });

        // getLatest fetches newest-start-first and then ShowResult re-sorts by distance, so the
        // final order is by miles.
        btnLatest.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                column_selected = 2;
                ChangeBackgroundColumn(column_selected);
                getLatest();
                latest = true;
                dateeven = false;
                cat = false;
            }
        });

        back=(ImageView)findViewById(R.id.img_back);
        // Leaves through finish() directly, so onBackPressed's routing to MainKure does not run
        // for this icon.
        back.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                finish();
            }
        });


        // Posted so it runs after onCreate returns and the layout is attached. Because every flag
        // is still false at that point, it always takes the last branch: the date view from cache
        // plus the sponsor download.
        swipeLayout.post(new Runnable() {
            @Override
            public void run() {
                swipeLayout.setRefreshing(true);
                if (dateeven)
                    DateEvents();
                else if(cat)
                    getByCategory("");
                else if(latest){
                    getLatest();
                }else{
                // Shows cached data first; fresh data from the API only arrives after a
                // pull-to-refresh.
                DateEvents();
                new Patrociadores().execute("");
                }
            }
        });


        // Runs synchronously before the posted runnable above, so expired image files are gone
        // before the first list loads.
        deleteImages();
    }

    /**
     * Deletes the cached image file of every event that has ended before the current UTC time or
     * has status '2'. It builds each file path the same way GetImageSD and DownloadImage do:
     * storage root, two resource path strings, and the last "/" segment of imgUrl.
     */
    public void deleteImages(){
        //delete images
        BDKure bd = new BDKure(getApplicationContext(),null);
        SQLiteDatabase db = bd.getReadableDatabase();
        Cursor fila;

        // end holds a "yyyy-MM-dd" date and time_end its "HH:mm:ss" time, and getDateTime returns
        // UTC "yyyy-MM-dd HH:mm:ss". SQLite compares the joined end and getDateTime as text, which
        // orders correctly only while both stay zero-padded with the fields in this order.
        fila = db.rawQuery("Select imgUrl FROM TablaDatosCalendario WHERE end || ' ' || time_end <= '"+getDateTime()+"' OR status = '2' ORDER BY start", null);

        // An empty result skips the loop; only the database is closed.
        if (fila.moveToFirst()){
            do {
                // Only the text after the last "/" is used as the file name, so two URLs ending in
                // the same name map to one file.
                String [] urlImage =fila.getString(0).split("/");
                String fname =urlImage[urlImage.length-1];
                String path = Environment.getExternalStorageDirectory()+getString(R.string.resources_kure)+ getString(R.string.path_imgs)+"/"+fname;
                final File file = new File(path);
                // Missing files and directories of that name are left alone; only an existing
                // plain file is deleted.
                if (file.exists()) {
                    if (!file.isDirectory())
                        file.delete();
                }
            } while (fila.moveToNext());
        }
        db.close();
    }

    /**
     * Builds the date view: every event with status '1' whose UTC end is not yet past, in start
     * order. It computes the distance from the last known position, converts start/end to the
     * device zone, formats them for display, and fills the parallel lists before handing them to
     * ShowResultByCategoria.
     */
    public void DateEvents(){

        // Fresh lists replace the ones the previous view's click handler and adapter were reading.
        HrE =new ArrayList<String>();
        HrS = new ArrayList<String>();
        end_date = new ArrayList<String>();
        start_date = new ArrayList<String>();
        listcategoria = new ArrayList<ListCategoria>();
        listComplete = new ArrayList<ListCategoria>();
        start = new ArrayList<String>();
        end = new ArrayList<String>();


        BDKure bd = new BDKure(getApplicationContext(),null);
        SQLiteDatabase db = bd.getReadableDatabase();
        Cursor fila;
        String current = "x";

        // The filter joins end and time_end into "yyyy-MM-dd HH:mm:ss" text and compares it with
        // getDateTime as strings. For example, an event ending "…-05 18:00:00" UTC is still listed
        // at "…-05 17:59:59". The ORDER BY on text start then time_start gives chronological order
        // for zero-padded values.
        fila = db.rawQuery("Select ID,tittle,address1,address2,imgUrl,description,city,state,country,zip,latitude,longitude,addressDesc, webUrl,phone,email,facebookUrl,twitterUrl,time_end,time_start,end,start,categoryIds,shareableUrl,instagramUrl FROM TablaDatosCalendario WHERE end || ' ' || time_end >= '"+getDateTime()+"' AND status = '1' ORDER BY start,time_start ASC", null);
        if (fila.moveToFirst()){
            do {
                String instagram="", shareable_url="", ids ="";
                final Double miles;

                String latitude =  fila.getString(10);
                String longitude =  fila.getString(11);

                // Distance is 0 for no position, or when either coordinate is exactly the text
                // "0.0", the default the JSON parser stores for a missing coordinate.
                if(loc == null){
                    miles = 0.0;
                }
                else if((latitude.equals("0.0"))||(longitude.equals("0.0"))){
                    miles = 0.0;
                }else{
                    String posicion;

                    try {
                        double m = GeoposicionAmetros.measure(loc.getLatitude(),loc.getLongitude(),Double.parseDouble(latitude),Double.parseDouble(longitude));
                        posicion = ""+GeoposicionAmetros.KmToMiles(GeoposicionAmetros.MetersToKM(m));
                    }catch (Exception e){
                        // Retries coordinates written with a decimal comma, e.g. "20,97" becomes
                        // "20.97".
                        latitude = latitude.replace(",",".");
                        longitude = longitude.replace(",",".");
                        // Coordinates that still do not parse give no distance.
                        try {
                            double m = GeoposicionAmetros.measure(loc.getLatitude(),loc.getLongitude(),Double.parseDouble(latitude),Double.parseDouble(longitude));
                            posicion = ""+GeoposicionAmetros.KmToMiles(GeoposicionAmetros.MetersToKM(m));
                        }catch (Exception ex){
                            posicion = "0.0";
                        }
                    }

                    // Keeps only the whole miles by cutting the decimal text at the first dot:
                    // 3.87 becomes "3" and then 3.0. A distance under one mile therefore shows as
                    // 0.
                    if( posicion.contains("."))
                        miles = Double.parseDouble(posicion.split("\\.")[0]);
                    else
                        miles = Double.parseDouble(posicion);
                    GeoposicionAmetros.StopPosiciones();
                }
                instagram =  fila.getString(24);
                ids = fila.getString(0);
                String img = fila.getString(4);
                String title = fila.getString(1);
                String desc =  fila.getString(5);
                String web =  fila.getString(13);
                String phone =  fila.getString(14);
                String email =  fila.getString(15);
                String facebook =  fila.getString(16);
                String twitter =  fila.getString(17);

                String txtaddress1 =  fila.getString(2);
                String txtaddress2 =  fila.getString(3);
                String txtcity =  fila.getString(6);
                String txtstate =  fila.getString(7);
                String txtcountry =  fila.getString(8);
                String txtzip =  fila.getString(9);
                String txtaddressDesc= fila.getString(12);
                Log.e("TAG instaR","Instawey: "+instagram+"/"+fila.getString(24));
                Intent i = new Intent(this, Stores_Events_blank.class);

                String time_start =  fila.getString(19);
                String time_end =  fila.getString(18);
                String date_start =  fila.getString(21);
                String date_end =  fila.getString(20);

                // Stored times are UTC. For a device zone five hours behind UTC, "… 12:00:00"
                // becomes "… 07:00:00", and near midnight the date part can shift by a day.
                String timeZone = getTimeZone();
                String strDatePopulederEnd = date_end+" "+time_end;
                String strDatePopulerStart = date_start+" "+time_start;
                String convertDateStart = ConvertToTimeZone(timeZone,strDatePopulerStart);
                String convertDateEnd = ConvertToTimeZone(timeZone,strDatePopulederEnd);

                // ConvertToTimeZone always returns "date time" text, either converted or, on
                // failure, unchanged. So index 0 is the date and index 1 is the time.
                String[] splitConvertTimeStart = convertDateStart.split(" ");
                String timeS = splitConvertTimeStart[1];
                start.add(splitConvertTimeStart[0]);
                HrS.add(splitConvertTimeStart[1]);

                String[] splitConvertTimeEnd = convertDateEnd.split(" ");
                String timeE = splitConvertTimeEnd[1];
                String dateE = splitConvertTimeEnd[0];
                end.add(splitConvertTimeEnd[0]);
                HrE.add(splitConvertTimeEnd[1]);

                try {

                    Locale spanishLocale;

                        // The display locale comes from a string resource, not from the device
                        // settings.
                        spanishLocale = new Locale(getString(R.string.language));
                        SimpleDateFormat output;
                        DateFormatSymbols symbols = null;
                        symbols = DateFormatSymbols.getInstance(spanishLocale);
                        output = (SimpleDateFormat) DateFormat.getDateInstance(DateFormat.FULL, spanishLocale);
                        output.setDateFormatSymbols(symbols);


                    // Compares a string with itself, so this branch always runs and the custom
                    // "EEEE d/MMMM/yyyy" pattern is used.
                    if("Yucatorio".equals("Yucatorio")){
                        SimpleDateFormat inputDateStart = new SimpleDateFormat("yyyy-MM-dd", spanishLocale);
                        SimpleDateFormat outputDateEvent = new SimpleDateFormat("EEEE d/MMMM/yyyy", spanishLocale);

                        // DateFormat.parse(String) reads only from the start and ignores the
                        // trailing " HH:mm:ss", so the "yyyy-MM-dd" pattern accepts the full
                        // converted string.
                        convertedDateStart = outputDateEvent.format(inputDateStart.parse(convertDateEnd));
                        // Capitalises the weekday, then the month between the slashes, and removes
                        // dots that some locales put in month names. In Spanish, "viernes
                        // 7/junio/" plus year becomes "Viernes 7/Junio/" plus year.
                        convertedDateStart = convertedDateStart.substring(0,1).toUpperCase()+convertedDateStart.substring(1);
                        String fecha[] = convertedDateStart.split("/");
                        String mes = (fecha[1].substring(0,1)).toUpperCase()+fecha[1].substring(1);
                        mes = mes.replace(".","");
                        convertedDateStart = fecha[0]+"/"+mes+"/"+fecha[2];

                    }else{
                        convertDateEnd = output.format(new SimpleDateFormat("yyyy-MM-dd", spanishLocale).parse(convertDateEnd));
                        convertDateEnd = convertDateEnd.split(" 00:00:00 ")[0];
                    }
                } catch (ParseException e) {
                    e.printStackTrace();
                }


                // Same fixed comparison as above: end_date gets the custom-formatted string.
                if("Yucatorio".equals("Yucatorio")){
                    end_date.add(convertedDateStart);
                }else{
                    end_date.add(convertDateEnd);
                }


                // Repeats the formatting for the start date; it writes the same shared field,
                // which is why the end date must be added to end_date before this block runs.
                try {

                    Locale spanishLocale;

                    spanishLocale = new Locale(getString(R.string.language));
                    SimpleDateFormat output;
                    DateFormatSymbols symbols = null;
                    symbols = DateFormatSymbols.getInstance(spanishLocale);
                    output = (SimpleDateFormat) DateFormat.getDateInstance(DateFormat.FULL, spanishLocale);
                    output.setDateFormatSymbols(symbols);


                    if("Yucatorio".equals("Yucatorio")){
                        SimpleDateFormat inputDateStart = new SimpleDateFormat("yyyy-MM-dd", spanishLocale);
                        SimpleDateFormat outputDateEvent = new SimpleDateFormat("EEEE d/MMMM/yyyy", spanishLocale);

                        convertedDateStart = outputDateEvent.format(inputDateStart.parse(convertDateStart));
                        convertedDateStart = convertedDateStart.substring(0,1).toUpperCase()+convertedDateStart.substring(1);
                        String fecha[] = convertedDateStart.split("/");
                        String mes = (fecha[1].substring(0,1)).toUpperCase()+fecha[1].substring(1);
                        mes = mes.replace(".","");
                        convertedDateStart = fecha[0]+"/"+mes+"/"+fecha[2];

                    }else{
                        convertDateStart = output.format(new SimpleDateFormat("yyyy-MM-dd", spanishLocale).parse(convertDateStart));
                        convertDateStart = convertDateStart.split(" 00:00:00 ")[0];
                    }
                } catch (ParseException e) {
                    e.printStackTrace();
                }

                if("Yucatorio".equals("Yucatorio")) {
                    start_date.add(convertedDateStart);
                }else{
                    start_date.add(convertDateStart);
                }

                Log.e("espaÃ±ol", convertDateStart);
                Log.e("addres 1" , txtaddress1 );
                Log.e("addres2",txtaddress2 );

                shareable_url = fila.getString(23);
                // current follows the start date of the previous row. Both branches add identical
                // entries with the flag set to true and the formatted start date as the
                // last-but-two argument.
                if(current.equals(fila.getString(21))){
                    listcategoria.add(new ListCategoria(ids,img,title,desc,web,phone,email,facebook,twitter,"",instagram,txtaddress1,txtaddress2,txtcity,txtstate,txtcountry,latitude,longitude,txtzip,txtaddressDesc,"","","",dateE,timeS,timeE,miles,true,start_date.get(start_date.size()-1),"",shareable_url));
                    listComplete.add(new ListCategoria(ids,img,title,desc,web,phone,email,facebook,twitter,"",instagram,txtaddress1,txtaddress2,txtcity,txtstate,txtcountry,latitude,longitude,txtzip,txtaddressDesc,"","","",dateE,timeS,timeE,miles,true,start_date.get(start_date.size()-1),"",shareable_url));
                }else{
                    listcategoria.add(new ListCategoria(ids,img,title,desc,web,phone,email,facebook,twitter,"",instagram,txtaddress1,txtaddress2,txtcity,txtstate,txtcountry,latitude,longitude,txtzip,txtaddressDesc,"","","",dateE,timeS,timeE,miles,true,start_date.get(start_date.size()-1),"",shareable_url));
                    listComplete.add(new ListCategoria(ids,img,title,desc,web,phone,email,facebook,twitter,"",instagram,txtaddress1,txtaddress2,txtcity,txtstate,txtcountry,latitude,longitude,txtzip,txtaddressDesc,"","","",dateE,timeS,timeE,miles,true,start_date.get(start_date.size()-1),"",shareable_url));
                    current = fila.getString(21);

                }


            } while (fila.moveToNext());
        }
        // Closed before display, since every value the list needs has already been copied into the
        // lists.
        db.close();


        // This path does not re-sort, so the list stays in query (start) order.
        ShowResultByCategoria();


    }

    /**
     * Reads every row of TablaDatosCategory and writes each first column to the log; it has no
     * other effect.
     */
    public void getIDS(){
        BDKure bd = new BDKure(getApplicationContext(),null);
        SQLiteDatabase db = bd.getReadableDatabase();
        Cursor fila;


        fila = db.rawQuery("Select * FROM TablaDatosCategory ",null);
        if (fila.moveToFirst()){
            do {
                Log.e("idsCats",fila.getString(0));

            }while (fila.moveToNext());
        }
        db.close();

    }
    //Get time zone

    public String getTimeZone(){
        // The zone id (for example "America/Mexico_City") is what ConvertToTimeZone looks up; the
        // two display names are only logged.
        TimeZone tz = java.util.TimeZone.getDefault();
        Log.d("TimeZone", "TimeZone   " + tz.getDisplayName(false, TimeZone.SHORT, Locale.getDefault()) + "   ,Timezon id : " + tz.getID());
        Log.d("TimeZone true", "TimeZone   " + tz.getDisplayName(true, TimeZone.LONG, Locale.getDefault()) + "   ,Timezon id : " + tz.getID());
        return tz.getID();
    }

    /**
     * Parses dateString as "yyyy-MM-dd HH:mm:ss" in UTC and formats the same instant in timeZone.
     * Any exception, such as text that does not match the pattern, returns the input unchanged, so
     * callers still get "date time" text, just not converted.
     */
    public String ConvertToTimeZone(String timeZone, String dateString) {
        String newDate = "";
        try {
            SimpleDateFormat inputFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());
            inputFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
            Date d = inputFormat.parse(dateString);
            Log.e("date in UTC", d.toString());

            TimeZone tz = TimeZone.getTimeZone(timeZone);
            SimpleDateFormat outputFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());
            outputFormat.setTimeZone(tz);
            newDate = outputFormat.format(d);
            Log.e("newDate", newDate);
        }catch (Exception e){
            // The unconverted UTC text is shown as if it were local time in this case.
            newDate = dateString;
        }
        return newDate;
    }

    //Set up the color of the button
    public void ChangeBackgroundColumn(int column){
        // Marks one of the three buttons as active with the black_perfil drawable and textcolor2,
        // and greys out the other two. A value outside 0 to 2 leaves every button as it was.
        switch (column){
            case 0:
                btnDate.setBackgroundResource(R.drawable.black_perfil);
                btnDate.setTextColor(getResources().getColor(R.color.textcolor2));
                btnCat.setBackgroundResource(R.drawable.black_perfil_disable);
                btnCat.setTextColor(Color.parseColor("#4d4a4f"));
                btnLatest.setBackgroundResource(R.drawable.black_perfil_disable);
                btnLatest.setTextColor(Color.parseColor("#4d4a4f"));
                break;
            case 1:
                btnDate.setBackgroundResource(R.drawable.black_perfil_disable);
                btnDate.setTextColor(Color.parseColor("#4d4a4f"));
                btnCat.setBackgroundResource(R.drawable.black_perfil);
                btnCat.setTextColor(getResources().getColor(R.color.textcolor2));
                btnLatest.setBackgroundResource(R.drawable.black_perfil_disable);
                btnLatest.setTextColor(Color.parseColor("#4d4a4f"));
                break;
            case 2:
                btnDate.setBackgroundResource(R.drawable.black_perfil_disable);
                btnDate.setTextColor(Color.parseColor("#4d4a4f"));
                btnCat.setBackgroundResource(R.drawable.black_perfil_disable);
                btnCat.setTextColor(Color.parseColor("#4d4a4f"));
                btnLatest.setBackgroundResource(R.drawable.black_perfil);
                btnLatest.setTextColor(getResources().getColor(R.color.textcolor2));
                break;
        }
    }

    /**
     * Loads every event whose UTC end has not passed, with no status filter, and fills
     * listcategoria and the date lists with the raw stored UTC dates and times. It then hands them
     * to ShowResult, or shows a toast when nothing matches.
     */
    public void getAll(){
        HrE =new ArrayList<String>();
        HrS = new ArrayList<String>();
        end_date = new ArrayList<String>();
        start_date = new ArrayList<String>();
        start = new ArrayList<String>();
        end = new ArrayList<String>();
        listcategoria = new ArrayList<ListCategoria>();


        BDKure bd = new BDKure(getApplicationContext(),null);
        SQLiteDatabase db = bd.getReadableDatabase();
        Cursor fila;

        // The lack of a status condition is the difference from the other view queries: events
        // with status '2' are included here.
        fila = db.rawQuery("Select ID,tittle,address1,address2,imgUrl,description,city,state,country,zip,latitude,longitude,addressDesc, webUrl,phone,email,facebookUrl,twitterUrl,time_end,time_start,end,start,shareableUrl,instagramUrl FROM TablaDatosCalendario WHERE end || ' ' || time_end >= '"+getDateTime()+"' ORDER BY start", null);
        if (fila.moveToFirst()){
            do {
                String instagram="", shareable_url="";
                String ids = fila.getString(0);
                String img = fila.getString(4);
                String title = fila.getString(1);
                String desc =  fila.getString(5);
                String web =  fila.getString(13);
                String phone =  fila.getString(14);
                String email =  fila.getString(15);
                String facebook =  fila.getString(16);
                String twitter =  fila.getString(17);
                instagram =  fila.getString(23);
                String txtaddress1 =  fila.getString(2);
                String txtaddress2 =  fila.getString(3);
                String txtcity =  fila.getString(6);
                String txtstate =  fila.getString(7);
                String txtcountry =  fila.getString(8);
                String latitude =  fila.getString(10);
                String longitude =  fila.getString(11);
                String txtzip =  fila.getString(9);
                String txtaddressDesc= fila.getString(12);
                shareable_url = fila.getString(22);
                String extra = fila.getString(25);

                listcategoria.add(new ListCategoria(ids,img,title,desc,web,phone,email,facebook,twitter,"",instagram,txtaddress1,txtaddress2,txtcity,txtstate,txtcountry,latitude,longitude,txtzip,txtaddressDesc,"","","",fila.getString(21),"","",0.0,false,"",extra,shareable_url));
                HrS.add(fila.getString(19));
                HrE.add(fila.getString(18));
                end_date.add(fila.getString(20));
                start_date.add(fila.getString(21));


            } while (fila.moveToNext());
        }else{
            // The toast is shown in addition to the call to ShowResult below.
            Toast.makeText(getApplicationContext(),getString(R.string.No_Events_avalable),Toast.LENGTH_SHORT).show();
        }



        db.close();


        ShowResult();


    }

    //get date time

    public String getDateTime(){
        // Returns the current instant as zero-padded UTC text "yyyy-MM-dd HH:mm:ss", the form the
        // SQL filters compare against.
        String strDate = "";
        Calendar calendario= Calendar.getInstance();
        int anno= calendario.get(Calendar.YEAR);
        int mes= calendario.get(Calendar.MONTH);
        mes = mes +1;
        int dia= calendario.get(Calendar.DAY_OF_MONTH);

        int hour = calendario.get(Calendar.HOUR_OF_DAY);
        int minute = calendario.get(Calendar.MINUTE);
        int sec = calendario.get(Calendar.SECOND);
        // This first string is not zero-padded, e.g. a time of 9:05:07 appears as "9:5:7"; the
        // parse and format below pad it.
        strDate = anno+"-"+mes+"-"+dia +" "+hour+":"+minute+":"+sec;

        try {
            // Parsing the local fields with the default zone and then formatting with an explicit
            // UTC zone shifts the text by the device's offset. For example, 09:05:07 at five hours
            // behind UTC becomes 14:05:07.
            Date date = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault()).parse(strDate);
            strDate = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault()).format(date);
            Log.d("current time", strDate);

            SimpleDateFormat destFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());
            destFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
            strDate = destFormat.format(date);


        } catch (ParseException e) {
            // On a parse failure the unpadded local string is returned, and the text comparisons
            // in the queries then no longer line up.
            e.printStackTrace();
        }
        Log.d("current time UTC", strDate);
        return strDate;
    }

    public void fillCats(){

        // Rebuilt on every call, so category groups follow the current table contents.
        lista = new ArrayList<contenido_vista_inicio_calendario>();
        BDKure bd = new BDKure(getApplicationContext(),null);
        SQLiteDatabase db = bd.getReadableDatabase();
        Cursor fila;
        // Only categories of type 2 become groups, ordered by id; each row is passed on as its
        // first five columns in table order.
        fila = db.rawQuery("Select * FROM TablaDatosCategory WHERE type = 2 ORDER BY id", null);
        if (fila.moveToFirst()){
            do {
                lista.add(new contenido_vista_inicio_calendario(fila.getString(0),fila.getString(1),fila.getString(2),fila.getString(3),fila.getString(4)));
                Log.e("categoria", fila.getString(1)+ " - " );
            } while (fila.moveToNext());

        }


        db.close();




    }

    public void getByCategory(String id_category){


        // Must run first, because the loop below walks lista.
        fillCats();

        HrE =new ArrayList<String>();
        HrS = new ArrayList<String>();
        end_date = new ArrayList<String>();
        start_date = new ArrayList<String>();
        listcategoria = new ArrayList<ListCategoria>();
        listComplete = new ArrayList<ListCategoria>();
        start = new ArrayList<String>();
        end = new ArrayList<String>();


        BDKure bd = new BDKure(getApplicationContext(),null);
        SQLiteDatabase db = bd.getReadableDatabase();
        Cursor fila;

        // One query per category. The list is grouped by category in lista order, and within a
        // group events are in start order.
        for(int x=0;x<lista.size();x++) {
            // Reset for each category, so the first event of every group differs from current and
            // gets the flag set to true.
            String current = "x";

            // The category id is matched as a whole element of the stored comma-separated
            // categoryIds text, so 1 does not match 12. An event listed in several categories
            // appears once in each group.
            fila = db.rawQuery("Select ID,tittle,address1,address2,imgUrl,description,city,state,country,zip,latitude,longitude,addressDesc, webUrl,phone,email,facebookUrl,twitterUrl,time_end,time_start,end,start,categoryIds,shareableUrl,instagramUrl FROM TablaDatosCalendario WHERE end || ' ' || time_end >= '"+getDateTime()+"' AND ',' || categoryIds || ',' LIKE ? AND status = '1' ORDER BY start", new String[]{"%," + lista.get(x).getID() + ",%"});
            if (fila.moveToFirst()) {
                Log.e("order cat",lista.get(x).getID()+"/"+lista.get(x).getStatus()+"/"+lista.get(x).getCatName());


                do {

                    String instagram="", shareable_url="", ids ="";
                    final Double miles;

                    String latitude =  fila.getString(10);
                    String longitude =  fila.getString(11);

                    if(loc == null){
                        miles = 0.0;
                    }
                    else if((latitude.equals("0.0"))||(longitude.equals("0.0"))){
                        miles = 0.0;
                    }else{
                        String posicion;

                        try {
                            double m = GeoposicionAmetros.measure(loc.getLatitude(),loc.getLongitude(),Double.parseDouble(latitude),Double.parseDouble(longitude));
                            posicion = ""+GeoposicionAmetros.KmToMiles(GeoposicionAmetros.MetersToKM(m));
                        }catch (Exception e){
                            latitude = latitude.replace(",",".");
                            longitude = longitude.replace(",",".");
                            // Coordinates that still do not parse give no distance.
                            try {
                                double m = GeoposicionAmetros.measure(loc.getLatitude(),loc.getLongitude(),Double.parseDouble(latitude),Double.parseDouble(longitude));
                                posicion = ""+GeoposicionAmetros.KmToMiles(GeoposicionAmetros.MetersToKM(m));
                            }catch (Exception ex){
                                posicion = "0.0";
                            }
                        }

                        if( posicion.contains("."))
                            miles = Double.parseDouble(posicion.split("\\.")[0]);
                        else
                            miles = Double.parseDouble(posicion);
                        GeoposicionAmetros.StopPosiciones();
                    }
                    instagram =  fila.getString(24);
                    ids = fila.getString(0);
                    String img = fila.getString(4);
                    String title = fila.getString(1);
                    String desc =  fila.getString(5);
                    String web =  fila.getString(13);
                    String phone =  fila.getString(14);
                    String email =  fila.getString(15);
                    String facebook =  fila.getString(16);
                    String twitter =  fila.getString(17);

                    String txtaddress1 =  fila.getString(2);
                    String txtaddress2 =  fila.getString(3);
                    String txtcity =  fila.getString(6);
                    String txtstate =  fila.getString(7);
                    String txtcountry =  fila.getString(8);
                    String txtzip =  fila.getString(9);
                    String txtaddressDesc= fila.getString(12);
                    final String time_start =  fila.getString(19);
                    final String time_end =  fila.getString(18);
                    String date_start =  fila.getString(21);
                    String date_end =  fila.getString(20);

                    // Same UTC-to-device-zone conversion and split as in DateEvents.
                    String timeZone = getTimeZone();
                    String strDatePopulederEnd = date_end+" "+time_end;
                    String strDatePopulerStart = date_start+" "+time_start;
                    String convertDateStart = ConvertToTimeZone(timeZone,strDatePopulerStart);
                    String convertDateEnd = ConvertToTimeZone(timeZone,strDatePopulederEnd);

                    String[] splitConvertTimeStart = convertDateStart.split(" ");
                    String timeS = splitConvertTimeStart[1];
                    start.add(splitConvertTimeStart[0]);
                    HrS.add(splitConvertTimeStart[1]);

                    String[] splitConvertTimeEnd = convertDateEnd.split(" ");
                    String timeE = splitConvertTimeEnd[1];
                    String dateE = splitConvertTimeEnd[0];
                    end.add(splitConvertTimeEnd[0]);
                    HrE.add(splitConvertTimeEnd[1]);


                    // Unlike DateEvents, this view uses the locale's FULL date style for both
                    // start_date and end_date.
                    try {

                        Locale spanishLocale = new Locale(getString(R.string.language));
                        DateFormatSymbols symbols = null;
                        symbols = DateFormatSymbols.getInstance(spanishLocale);
                        SimpleDateFormat output;
                            output = (SimpleDateFormat) DateFormat.getDateInstance(DateFormat.FULL, spanishLocale);
                        output.setDateFormatSymbols(symbols);

                        convertDateEnd = output.format(new SimpleDateFormat("yyyy-MM-dd", spanishLocale).parse(convertDateEnd));
                        // The split only shortens the text if it contains " 00:00:00 "; otherwise
                        // index 0 is the whole formatted date.
                        convertDateEnd = convertDateEnd.split(" 00:00:00 ")[0];
                    } catch (ParseException e) {
                        e.printStackTrace();
                    }

                    // On a ParseException convertDateEnd keeps the converted "date time" text and
                    // that is added instead.
                    end_date.add(convertDateEnd);


                    try {

                        Locale spanishLocale = new Locale(getString(R.string.language));
                        DateFormatSymbols symbols = null;
                        symbols = DateFormatSymbols.getInstance(spanishLocale);
                        SimpleDateFormat output;
                        output = (SimpleDateFormat) DateFormat.getDateInstance(DateFormat.FULL, spanishLocale);
                        output.setDateFormatSymbols(symbols);

                        convertDateStart = output.format(new SimpleDateFormat("yyyy-MM-dd", spanishLocale).parse(convertDateStart));
                        convertDateStart = convertDateStart.split(" 00:00:00 ")[0];
                    } catch (ParseException e) {
                        e.printStackTrace();
                    }

                    start_date.add(convertDateStart);


                    shareable_url = fila.getString(23);

                    // The first event of a group gets true and the rest of the group gets false.
                    // In this view the category name, not a date, is passed as the last-but-two
                    // argument.
                    if(current.equals(lista.get(x).getCatName())){
                        listcategoria.add(new ListCategoria(ids,img,title,desc,web,phone,email,facebook,twitter,"",instagram,txtaddress1,txtaddress2,txtcity,txtstate,txtcountry,latitude,longitude,txtzip,txtaddressDesc,"","","",dateE,timeS,timeE,miles,false,lista.get(x).getCatName(),"",shareable_url));
                        listComplete.add(new ListCategoria(ids,img,title,desc,web,phone,email,facebook,twitter,"",instagram,txtaddress1,txtaddress2,txtcity,txtstate,txtcountry,latitude,longitude,txtzip,txtaddressDesc,"","","",dateE,timeS,timeE,miles,false,lista.get(x).getCatName(),"",shareable_url));
                        Log.e("resp","si");
                    }else{
                        listcategoria.add(new ListCategoria(ids,img,title,desc,web,phone,email,facebook,twitter,"",instagram,txtaddress1,txtaddress2,txtcity,txtstate,txtcountry,latitude,longitude,txtzip,txtaddressDesc,"","","",dateE,timeS,timeE,miles,true,lista.get(x).getCatName(),"",shareable_url));
                        listComplete.add(new ListCategoria(ids,img,title,desc,web,phone,email,facebook,twitter,"",instagram,txtaddress1,txtaddress2,txtcity,txtstate,txtcountry,latitude,longitude,txtzip,txtaddressDesc,"","","",dateE,timeS,timeE,miles,true,lista.get(x).getCatName(),"",shareable_url));
                        current = lista.get(x).getCatName();
                        Log.e("resp","no");

                    }



                } while (fila.moveToNext());
            }
        }


        db.close();


        // No distance sort here; the grouping built above is what the list shows.
        ShowResultByCategoria();

    }

    @Override
    public void onBackPressed() {
        // The base implementation already finishes this activity; the code below then either
        // reports RESULT_OK to the caller or opens MainKure.
        super.onBackPressed();
        Log.e("back","entrÃ³");
        // When MainKure is not marked active, a new MainKure is started so leaving this screen
        // does not close the app.
        if(MainKure.active){
            setResult(RESULT_OK);
            finish();
            Log.e("back","activo");
        }else{
            Intent intent = new Intent(this, MainKure.class);
            startActivity(intent);
            finish();
            Log.e("back","inactivo :v");
        }
    }

    /**
     * Builds the latest view: events with status '1' whose UTC end has not passed, fetched newest
     * start first. Each gets a distance and local and display dates, with the flag false and no
     * instagram value. ShowResult then orders them by distance.
     */
    public void getLatest(){
        HrE =new ArrayList<String>();
        HrS = new ArrayList<String>();
        end_date = new ArrayList<String>();
        start_date = new ArrayList<String>();
        listcategoria = new ArrayList<ListCategoria>();
        listComplete = new ArrayList<ListCategoria>();
        start = new ArrayList<String>();
        end = new ArrayList<String>();



        BDKure bd = new BDKure(getApplicationContext(),null);
        SQLiteDatabase db = bd.getReadableDatabase();
        Cursor fila;


            // This query selects 24 columns, and instagramUrl is not one of them, which is why the
            // entries below pass "" for it.
            fila = db.rawQuery("Select ID,tittle,address1,address2,imgUrl,description,city,state,country,zip,latitude,longitude,addressDesc, webUrl,phone,email,facebookUrl,twitterUrl,time_end,time_start,end,start, categoryIds,shareableUrl FROM TablaDatosCalendario WHERE end || ' ' || time_end >= '"+getDateTime()+"' AND status = '1' ORDER BY start DESC", null);
            if (fila.moveToFirst()) {


                do {

                    final Double miles;

                    String latitude =  fila.getString(10);
                    String longitude =  fila.getString(11);

                    if(loc == null){
                        miles = 0.0;
                    }
                    else if((latitude.equals("0.0"))||(longitude.equals("0.0"))){
                        miles = 0.0;
                    }else{
                        String posicion;

                        try {
                            double m = GeoposicionAmetros.measure(loc.getLatitude(),loc.getLongitude(),Double.parseDouble(latitude),Double.parseDouble(longitude));
                            posicion = ""+GeoposicionAmetros.KmToMiles(GeoposicionAmetros.MetersToKM(m));
                        }catch (Exception e){
                            latitude = latitude.replace(",",".");
                            longitude = longitude.replace(",",".");
                            // Coordinates that still do not parse give no distance.
                            try {
                                double m = GeoposicionAmetros.measure(loc.getLatitude(),loc.getLongitude(),Double.parseDouble(latitude),Double.parseDouble(longitude));
                                posicion = ""+GeoposicionAmetros.KmToMiles(GeoposicionAmetros.MetersToKM(m));
                            }catch (Exception ex){
                                posicion = "0.0";
                            }
                        }

                        if( posicion.contains("."))
                            miles = Double.parseDouble(posicion.split("\\.")[0]);
                        else
                            miles = Double.parseDouble(posicion);

                        // Only logged; the truncated value is what goes into the entry.
                        Log.e("posicion en millas", ""+miles);
                        GeoposicionAmetros.StopPosiciones();
                    }



                    String ids = fila.getString(0);
                    String img = fila.getString(4);
                    String title = fila.getString(1);
                    String desc =  fila.getString(5);
                    String web =  fila.getString(13);
                    String phone =  fila.getString(14);
                    String email =  fila.getString(15);
                    String facebook =  fila.getString(16);
                    String twitter =  fila.getString(17);

                    String txtaddress1 =  fila.getString(2);
                    String txtaddress2 =  fila.getString(3);
                    String txtcity =  fila.getString(6);
                    String txtstate =  fila.getString(7);
                    String txtcountry =  fila.getString(8);
                    String txtzip =  fila.getString(9);
                    String txtaddressDesc= fila.getString(12);
                    final String time_end =  fila.getString(18);
                    final String time_start =  fila.getString(19);
                    String date_end =  fila.getString(20);
                    String date_start =  fila.getString(21);

                    String timeZone = getTimeZone();
                    String strDatePopulederEnd = date_end+" "+time_end;
                    String strDatePopulerStart = date_start+" "+time_start;
                    String convertDateStart = ConvertToTimeZone(timeZone,strDatePopulerStart);
                    String convertDateEnd = ConvertToTimeZone(timeZone,strDatePopulederEnd);

                    String[] splitConvertTimeStart = convertDateStart.split(" ");
                    String timeS = splitConvertTimeStart[1];
                    start.add(splitConvertTimeStart[0]);
                    HrS.add(splitConvertTimeStart[1]);

                    String[] splitConvertTimeEnd = convertDateEnd.split(" ");
                    String timeE = splitConvertTimeEnd[1];
                    String dateE = splitConvertTimeEnd[0];
                    end.add(splitConvertTimeEnd[0]);
                    HrE.add(splitConvertTimeEnd[1]);


                    try {

                        Locale spanishLocale = new Locale(getString(R.string.language));
                        SimpleDateFormat output;
                        DateFormatSymbols symbols = null;
                        symbols = DateFormatSymbols.getInstance(spanishLocale);
                        output = (SimpleDateFormat) DateFormat.getDateInstance(DateFormat.FULL, spanishLocale);
                        output.setDateFormatSymbols(symbols);


                        convertDateEnd= output.format(new SimpleDateFormat("yyyy-MM-dd", spanishLocale).parse(convertDateEnd));
                        convertDateEnd= convertDateEnd.split(" 00:00:00 ")[0];

                    } catch (ParseException e) {
                        e.printStackTrace();
                    }

                    end_date.add(convertDateEnd);


                    try {

                        Locale spanishLocale = new Locale(getString(R.string.language));
                        SimpleDateFormat output;
                        DateFormatSymbols symbols = null;
                        symbols = DateFormatSymbols.getInstance(spanishLocale);
                        output = (SimpleDateFormat) DateFormat.getDateInstance(DateFormat.FULL, spanishLocale);
                        output.setDateFormatSymbols(symbols);


                        convertDateStart= output.format(new SimpleDateFormat("yyyy-MM-dd", spanishLocale).parse(convertDateStart));
                        convertDateStart= convertDateStart.split(" 00:00:00 ")[0];

                    } catch (ParseException e) {
                        e.printStackTrace();
                    }

                    start_date.add(convertDateStart);



                    String shareable_url = fila.getString(23);

                        listcategoria.add(new ListCategoria(ids,img,title,desc,web,phone,email,facebook,twitter,"","",txtaddress1,txtaddress2,txtcity,txtstate,txtcountry,latitude,longitude,txtzip,txtaddressDesc,"","","",dateE,timeS,timeE,miles,false,"","",shareable_url));
                        listComplete.add(new ListCategoria(ids,img,title,desc,web,phone,email,facebook,twitter,"","",txtaddress1,txtaddress2,txtcity,txtstate,txtcountry,latitude,longitude,txtzip,txtaddressDesc,"","","",dateE,timeS,timeE,miles,false,"","",shareable_url));


                } while (fila.moveToNext());
            }

        db.close();
        // ShowResult's sort is stable, so events at equal distance, including every event when loc
        // is null, keep this query's newest-first order.
        ShowResult();
    }

    /**
     * Shows listcategoria in its current order. The click position indexes listcategoria and the
     * parallel date lists alike. When the list is empty, a toast appears and the view drops the
     * rows of the previous view, whose lists were replaced. The refresh indicator is stopped in
     * both cases.
     */
    public void ShowResultByCategoria(){
        if(!listcategoria.isEmpty()) {
            // This adapter gets the activity as context, while ShowResult's adapter gets the
            // application context.
            adapterByCategoria = new AdapterByCategoriaCalendario(this, listcategoria);
            //Llamar Elementos ListView
            GV = (ListView) findViewById(R.id.listCategoria);
            // position indexes listcategoria and the parallel lists alike, so all of them must
            // stay the same length and order as the adapter's list.
            GV.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    Log.e("TAG instaR","Insta: "+listcategoria.get(position).getInstagram());
                    Intent i = new Intent(Calendario.this, Stores_Events_blank.class);
                    i.putExtra("data1", listcategoria.get(position).getImgUrl());
                    i.putExtra("data2", listcategoria.get(position).getName());
                    i.putExtra("data3", listcategoria.get(position).getDesc());
                    i.putExtra("data4", listcategoria.get(position).getWebUrl());
                    i.putExtra("data5", listcategoria.get(position).getPhone());
                    i.putExtra("data6", listcategoria.get(position).getEmail());
                    i.putExtra("data7", listcategoria.get(position).getFace());
                    i.putExtra("data8", listcategoria.get(position).getTwitter());
                    i.putExtra("data9", listcategoria.get(position).getPinterest());
                    i.putExtra("data10", listcategoria.get(position).getInstagram());
                    i.putExtra("data11", listcategoria.get(position).getAddress());

                    i.putExtra("data12", listcategoria.get(position).getAddress2());
                    i.putExtra("data13", listcategoria.get(position).getCity());
                    i.putExtra("data14", listcategoria.get(position).getState());
                    i.putExtra("data15", listcategoria.get(position).getCountry());
                    i.putExtra("data16", listcategoria.get(position).getLatitude());
                    i.putExtra("data17", listcategoria.get(position).getLongitude());
                    i.putExtra("data18", listcategoria.get(position).getZip());
                    i.putExtra("data19", listcategoria.get(position).getAddressDesc());
                    i.putExtra("data20", listcategoria.get(position).getPinImageUrl());

                    i.putExtra("data21", listcategoria.get(position).getHoraInit());
                    i.putExtra("data22", listcategoria.get(position).getHoraFin());
                    i.putExtra("activity", "events");
                    // end_date and start_date carry the display strings, while end and start carry
                    // the local "yyyy-MM-dd" dates.
                    i.putExtra("end_date", end_date.get(position));
                    i.putExtra("start_date", start_date.get(position));
                    i.putExtra("end", end.get(position));
                    i.putExtra("start", start.get(position));
                    i.putExtra("shareable",listcategoria.get(position).getSharebleUrl());
                    i.putExtra("id",listcategoria.get(position).getID());
                    startActivity(i);
                }
            });
            GV.setAdapter(adapterByCategoria);
        }else{
            Toast.makeText(getApplicationContext(),getString(R.string.No_Events_category),Toast.LENGTH_SHORT).show();
            ((ListView) findViewById(R.id.listCategoria)).setAdapter(null);
        }
        swipeLayout.setRefreshing(false);

    }


    /**
     * Sorts listcategoria by ascending miles, moves every parallel list into the same order, then
     * binds the adapter and click handler. When there are no rows it shows a toast, drops the old
     * rows, and stops the refresh indicator either way.
     */
    public void ShowResult(){
        if(!listcategoria.isEmpty()) {
            // Snapshot of the order before sorting, needed to find where each entry came from.
            ArrayList<ListCategoria> unsorted = new ArrayList<ListCategoria>(listcategoria);
            // ListView Ordenar por distancia
            Collections.sort(listcategoria, new Comparator<ListCategoria>() {
                @Override
                public int compare(final ListCategoria object1, final ListCategoria object2) {
                    return Double.compare(object1.getMiles(),object2.getMiles());
                }
            });
            // The click handler reads the parallel lists by position, so they take the same order.
            for (ArrayList<String> parallel : Arrays.asList(HrS, HrE, end_date, start_date, end, start)) {
                // A copy is read from while the original is overwritten, so an earlier move cannot
                // clobber a value still needed.
                ArrayList<String> before = new ArrayList<String>(parallel);
                for (int p = 0; p < listcategoria.size(); p++) {
                    // For miles 5, 0, 5 the sorted list is B, A, C. For position 0, indexOf finds
                    // B at old index 1, so parallel[0] takes the old value at index 1.
                    parallel.set(p, before.get(unsorted.indexOf(listcategoria.get(p))));
                }
            }


            //Crear Relleno
            adapterCategoria = new AdapterCategoriaCalendario(getApplicationContext(), listcategoria);
            //Llamar Elementos ListView
            GV = (ListView) findViewById(R.id.listCategoria);
            GV = (ListView) findViewById(R.id.listCategoria);
            // The adapter is set before the click listener, but both are in place before any touch
            // can arrive on the UI thread.
            GV.setAdapter(adapterCategoria);


            GV.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    Intent i = new Intent(Calendario.this, Stores_Events_blank.class);
                    i.putExtra("data1", listcategoria.get(position).getImgUrl());
                    i.putExtra("data2", listcategoria.get(position).getName());
                    i.putExtra("data3", listcategoria.get(position).getDesc());
                    i.putExtra("data4", listcategoria.get(position).getWebUrl());
                    i.putExtra("data5", listcategoria.get(position).getPhone());
                    i.putExtra("data6", listcategoria.get(position).getEmail());
                    i.putExtra("data7", listcategoria.get(position).getFace());
                    i.putExtra("data8", listcategoria.get(position).getTwitter());
                    i.putExtra("data9", listcategoria.get(position).getPinterest());
                    i.putExtra("data10", listcategoria.get(position).getInstagram());
                    i.putExtra("data11", listcategoria.get(position).getAddress());

                    i.putExtra("data12", listcategoria.get(position).getAddress2());
                    i.putExtra("data13", listcategoria.get(position).getCity());
                    i.putExtra("data14", listcategoria.get(position).getState());
                    i.putExtra("data15", listcategoria.get(position).getCountry());
                    i.putExtra("data16", listcategoria.get(position).getLatitude());
                    i.putExtra("data17", listcategoria.get(position).getLongitude());
                    i.putExtra("data18", listcategoria.get(position).getZip());
                    i.putExtra("data19", listcategoria.get(position).getAddressDesc());
                    i.putExtra("data20", listcategoria.get(position).getPinImageUrl());
                    i.putExtra("data21", listcategoria.get(position).getHoraInit());
                    i.putExtra("data22", listcategoria.get(position).getHoraFin());
                    i.putExtra("activity", "events");
                    i.putExtra("end_date", end_date.get(position));
                    i.putExtra("start_date", start_date.get(position));
                    i.putExtra("end", end.get(position));
                    i.putExtra("start", start.get(position));
                    i.putExtra("shareable",listcategoria.get(position).getSharebleUrl());
                    i.putExtra("id",listcategoria.get(position).getID());
                    startActivity(i);
                }
            });
        }else{
            // Clears the previous rows so a view change that finds nothing does not keep showing
            // stale events.
            Toast.makeText(getApplicationContext(),getString(R.string.No_Events_avalable),Toast.LENGTH_SHORT).show();
            ((ListView) findViewById(R.id.listCategoria)).setAdapter(null);
        }
        swipeLayout.setRefreshing(false);

    }


    //parte de JSON

    public class getEventsJSON extends AsyncTask<String, String,Boolean> {
        /**
         * Runs off the UI thread. It downloads the event and category JSON, writes categories
         * first and then events into the database, and returns true only if at least one event row
         * was inserted.
         */
        @Override
        protected Boolean doInBackground(String... params) {
            ManejadorHttp mh = new ManejadorHttp();
            String events = mh.getDataByContentType(api_url+link_events);
            String categoryEvents = mh.getDataByContentType(api_url+link_categories_events);

            Log.e("events",events);
            // Categories are saved before events, so a category view built in onPostExecute can
            // group newly arrived events.
            ParsearJSON_Events_Categories(categoryEvents);
            return ParsearJSON_Events_and_Save(events);
        }

        @Override
        protected void onPostExecute(Boolean sending) {
            // true means at least one event row changed; the list is then rebuilt for the selected
            // column from the updated cache.
            if(sending){

                // adapterCategoria is only created by ShowResult, so it can still be null here;
                // the catch lets the rebuild below go ahead anyway.
                try {
                    listcategoria.clear();
                    adapterCategoria.clear();
                    GV.setAdapter(null);
                }catch (Exception e){

                }

                swipeLayout.setRefreshing(false);
                // column_selected starts at 0, so a refresh before any tap rebuilds the date view.
                switch (column_selected){
                    case 0:
                        DateEvents();
                        break;
                    case 1:
                        getByCategory(idCategory);
                        break;
                    case 2:
                        getLatest();
                        break;
                }

            }else{
                // With no event changes, or a parse failure, the date view is rebuilt whatever
                // column is selected.
                try {
                    listcategoria.clear();
                    adapterCategoria.clear();
                    GV.setAdapter(null);
                }catch (Exception e){

                }
                DateEvents();
                swipeLayout.setRefreshing(false);
            }



        }
    }

    /**
     * Loads the sponsor image for the events section in the background: it downloads the image
     * when a network is active, otherwise reads the cached file. onPostExecute then hides the
     * progress bar and shows or hides the sponsor view.
     */
    public class Patrociadores extends AsyncTask<String, Void,Bitmap> {

        @Override
        protected Bitmap doInBackground(String... params) {
            Bitmap imgPromo = null;

            // Every entry whose section is "events" is loaded in turn, and a later match
            // overwrites the earlier bitmap, so the last matching entry's image is shown.
            for (int x=0; x<MainKure.valor.size(); x++){
                if("events".equals(MainKure.valor.get(x).getSection())){

                    try {
                        if (isOnline()) {
                            imgPromo = DownloadImage(MainKure.valor.get(x).getImageURL());
                        } else {
                            imgPromo = GetImageSD(MainKure.valor.get(x).getImageURL());
                            snackbar();
                        }
                    }catch (Exception e){
                        Log.e("IMAGE PROMO",e.getMessage());
                    }

                }

            }




            return imgPromo;
        }

        @Override
        protected void onPostExecute(Bitmap img) {
            barra.setVisibility(View.GONE);
            // A null bitmap hides the view; setImageBitmap(null) then just clears it.
            if(img == null) {
                sponsor.setVisibility(View.GONE);
            }
            sponsor.setImageBitmap(img);
        }

    }



    /**
     * Returns false when a row with this id and exactly this updatedOn already exists, meaning
     * nothing needs saving. Otherwise it deletes any row with the id and returns true, so the
     * caller must insert the new version or the event is gone from the cache.
     */
    public boolean isUpdatedEvent(String idEvent,String updatedOn){
        BDKure bd = new BDKure(getApplicationContext(), null);
        SQLiteDatabase db_ = bd.getReadableDatabase();
        SQLiteDatabase db;
        Cursor fila;
        fila = db_.rawQuery("Select id From TablaDatosCalendario Where id=? And updatedOn = ?", new String[]{idEvent, updatedOn});



        if(fila.moveToFirst()){
            db_.close();
            return false;
        }else {
            // A new event id also reaches here: the delete matches nothing and true is returned so
            // the event gets inserted.
            db = bd.getWritableDatabase();
            db.delete("TablaDatosCalendario","id=?",new String[]{idEvent});
            db.close();
            return true;
        }



    }


    /**
     * Parses the "results" array and, for each event whose updatedOn differs from the cached row,
     * replaces that row with the parsed fields. It returns true when at least one row was
     * inserted. A JSONException stops the loop and returns false, but rows inserted before it stay
     * in the table.
     */
    public boolean ParsearJSON_Events_and_Save(String springQuery) {
        boolean result = false;
        String start = "", end = "";
        String status, id, address1,address2,city,state,country,latitude,longitude,zip,description_location,updatedOn,imageUrl,categoryIds;
        String tittle,facebook,twitter,description,phone,email,web,instagram;
        SQLiteDatabase db;
        ContentValues bdregistro;
        BDKure bd = new BDKure(this, null);
        db = bd.getWritableDatabase();
        // One ContentValues is reused; every key is put again for each event, so no value carries
        // over from the previous one.
        bdregistro = new ContentValues();

        try {
            //Varibale Q cachara el JSON Obtenido
            JSONObject json = new JSONObject(springQuery);
            String result_json = json.getString("results");
            //Aqui el Vector que contiene los datos del JSON
            JSONArray vectorJSON = new JSONArray(result_json);
            //Aqui se organiza en el vector los datos del JSON
            for (int i = 0; i < vectorJSON.length(); i++) {
                JSONObject cosaObj = vectorJSON.getJSONObject(i);
                id = cosaObj.getString("id");

                // Splits ISO text at "T" and removes the exact text ".0000000", e.g.
                // "…T10:30:00.0000000" becomes "… 10:30:00". This must match the form saved
                // earlier, or every event counts as changed.
                String []updateOn = cosaObj.getString("updatedOn").split("T");
                updateOn[1] = updateOn[1].replace(".0000000","");

                updatedOn =updateOn[0]+" "+updateOn[1];
                Log.e("update",updatedOn);

                // The delete inside this call happens before the required fields below are read,
                // so a missing "status", "startsOn", "endsOn", "name" or "address" throws after
                // the old row is gone.
                if(isUpdatedEvent(id,updatedOn)){
                    status = cosaObj.getString("status");

                    // Start and end are stored as separate date and time columns; the SQL filters
                    // join them back with a space.
                    String []st = cosaObj.getString("startsOn").split("T");
                    start = st[0];
                    st[1] = st[1].replace(".000000","");
                    String time_start = st[1];

                    String []en = cosaObj.getString("endsOn").split("T");
                    end = en[0];
                    en[1] = en[1].replace(".000000","");
                    String time_ends = en[1];
                    tittle = cosaObj.getString("name");



                    description = "";
                    // Optional text fields default to "" when the key is missing.
                    try{ description = cosaObj.getString("description");}catch (Exception E){}

                    web = "";
                    try {web = cosaObj.getString("webUrl");}catch (Exception E){}
                    phone = "";
                    try {phone = cosaObj.getString("phone");}catch (Exception E){}
                    email = "";
                    try {email = cosaObj.getString("email");}catch (Exception E){}
                    facebook = "";
                    try {facebook = cosaObj.getString("facebookUrl");}catch (Exception E){}
                    twitter = "";
                    try {twitter = cosaObj.getString("twitterUrl");}catch (Exception E){}
                    instagram = "";
                    try {instagram = cosaObj.getString("instagramUrl");}catch (Exception E){}
                    String share= "";
                    try { share = cosaObj.getString("shareableUrl");}catch (Exception E){}
                    JSONObject jsonaddress = null;

                    // Unlike the fields above, a missing "address" key throws a JSONException that
                    // ends the whole parse.
                    String ad = cosaObj.getString("address");

                    address1 = "";
                    try{
                        // If the address text is not a JSON object, jsonaddress stays null, each
                        // later lookup throws, and every address field keeps its default.
                        jsonaddress = new JSONObject(ad);
                        address1 = jsonaddress.getString("address1");
                    }catch(Exception E){}

                    address2 = "";
                    try{address2 = jsonaddress.getString("address2");}catch (Exception E){}
                    city = "";
                    try{city = jsonaddress.getString("city");}catch (Exception E){}
                    state = "";
                    try{state = jsonaddress.getString("state");}catch (Exception E){}
                    country="";
                    try{country = jsonaddress.getString("country");}catch (Exception E){}
                    // "0.0" is the default so the view methods, which test for exactly that text,
                    // report 0 miles for an event with no coordinates.
                    latitude = "0.0";
                    try{latitude = jsonaddress.getString("latitude");}catch (Exception E){}
                    longitude = "0.0";
                    try{longitude = jsonaddress.getString("longitude");}catch (Exception E){}
                    zip = "";try{zip = jsonaddress.getString("zip");}catch (Exception E){}
                    description_location ="";try{description_location = jsonaddress.getString("description");}catch (Exception E){}
                    imageUrl = "";try{imageUrl = cosaObj.getString("imageUrl");}catch (Exception E){}
                    categoryIds = "";
                    // The brackets are removed from the array text, e.g. "[3,12]" becomes "3,12",
                    // the comma list getByCategory matches by wrapping it in commas.
                    try {
                        categoryIds = cosaObj.getString("categoryIds");
                        categoryIds = categoryIds.replace("[","");
                        categoryIds = categoryIds.replace("]","");

                    }catch (Exception E){}

                    bdregistro.put("ID", id);
                    bdregistro.put("tittle", tittle);
                    bdregistro.put("start", start);
                    bdregistro.put("end", end);
                    bdregistro.put("description", description);
                    bdregistro.put("status",status);
                    bdregistro.put("updatedOn", updatedOn);
                    bdregistro.put("imgUrl", imageUrl);
                    bdregistro.put("address1", address1);
                    bdregistro.put("address2", address2);
                    bdregistro.put("city", city);
                    bdregistro.put("state", state);
                    bdregistro.put("country", country);
                    bdregistro.put("zip", zip);
                    bdregistro.put("latitude", latitude);
                    bdregistro.put("longitude", longitude);
                    bdregistro.put("addressDesc", description_location);
                    bdregistro.put("webUrl", web);
                    bdregistro.put("phone", phone);
                    bdregistro.put("email", email);
                    bdregistro.put("facebookUrl",facebook);
                    bdregistro.put("twitterUrl",twitter);
                    bdregistro.put("pinterestUrl","");
                    bdregistro.put("instagramUrl", instagram);
                    bdregistro.put("categoryIds", categoryIds);
                    bdregistro.put("time_start", time_start);
                    bdregistro.put("time_end", time_ends);
                    bdregistro.put("show","1");
                    bdregistro.put("shareableUrl",share);


                    // The insert goes through the same writable handle the loop uses, while
                    // isUpdatedEvent opens its own handle each time.
                    db.insert("TablaDatosCalendario",null,bdregistro);
                    result = true;

                }
                else
                    Log.d("mensaje","no se actualizo esta posicion: "+i);
            }

        } catch (JSONException e) {
            e.printStackTrace();
            result = false;
        }
        db.close();
        return result;
    }

    /**
     * Same rule as isUpdatedEvent for categories: false when this id and updatedOn are already
     * cached, otherwise delete the old row and return true so the caller inserts.
     */
    public boolean isUpdatedCategory(String idCategory,String updatedOn){
        BDKure bd = new BDKure(getApplicationContext(), null);
        SQLiteDatabase db_ = bd.getReadableDatabase();
        SQLiteDatabase db;
        Cursor fila;
        fila = db_.rawQuery("Select id From TablaDatosCategory Where id=? And updatedOn = ?", new String[]{idCategory, updatedOn});


        if(fila.moveToFirst()){
            return false;
        }else {
            db = bd.getWritableDatabase();
            db.delete("TablaDatosCategory","id=?",new String[]{idCategory});
            return true;
        }



    }

    /**
     * Saves each new or changed category from the "results" array and returns true when at least
     * one was inserted. A JSONException stops the loop, and categories saved before it stay.
     */
    public boolean ParsearJSON_Events_Categories(String springQuery) {
        boolean result = false;
        String id, tittle,status,updatedOn,type;
        SQLiteDatabase db;
        ContentValues bdregistro;
        BDKure bd = new BDKure(this, null);
        db = bd.getWritableDatabase();
        bdregistro = new ContentValues();

        try {
            String result_json = new JSONObject(springQuery).getString("results");
            //Aqui el Vector que contiene los datos del JSON
            JSONArray vectorJSON = new JSONArray(result_json);
            //Aqui se organiza en el vector los datos del JSON
            for (int i = 0; i < vectorJSON.length(); i++) {
                JSONObject cosaObj = vectorJSON.getJSONObject(i);
                id = cosaObj.getString("id");

                String []updateOn = cosaObj.getString("updatedOn").split("T");
                // Uses the same seven-zero trim as the event updatedOn, so the comparison in
                // isUpdatedCategory sees the same text it stored.
                updateOn[1] = updateOn[1].replace(".0000000","");


                updatedOn =updateOn[0]+" "+updateOn[1];




                if(isUpdatedCategory(id,updatedOn)){
                    result = true;
                    tittle = cosaObj.getString("name");
                    type = cosaObj.getString("type");
                    status = cosaObj.getString("status");

                    bdregistro.put("ID", id);
                    bdregistro.put("tittle", tittle);
                    bdregistro.put("type", type);
                    bdregistro.put("status", status);

                    bdregistro.put("updatedOn",updatedOn );

                    // ID, tittle, type, status and updatedOn are put for every category, so the
                    // reused ContentValues holds only this category's values.
                    db.insert("TablaDatosCategory",null,bdregistro);

                }
                else
                    Log.d("mensaje","no se actualizo esta posicion: "+i);
            }

        } catch (JSONException e) {
            e.printStackTrace();
        }
        db.close();
        return result;
    }

    /**
     * Reads the cached copy named by the URL's last "/" segment. If the file is missing it
     * downloads and caches it instead, then scales the result to 560 by 320 whatever its shape.
     */
    public Bitmap GetImageSD(String strURL){
        Bitmap bmp = null;
        String [] urlImage =strURL.split("/");
        String fname =urlImage[urlImage.length-1];
        final File file = new File(
                Environment.getExternalStorageDirectory() +
                getString(R.string.resources_kure) +
                getString(R.string.path_imgs), fname);
        try {
            bmp = BitmapFactory.decodeStream(new FileInputStream(file));
            Log.e("GetImageSD","Se obtuvo la imagen desde el SD"+fname);
        } catch (FileNotFoundException e) {
            // Only a missing file falls back to the network; other failures reach the caller's
            // catch.
            bmp = DownloadImage(strURL);
        }

        return Bitmap.createScaledBitmap(bmp, 560, 320, true);
    }

    /**
     * Downloads the image, decodes it, and writes it as PNG under the images directory, using the
     * URL's last "/" segment as the file name. It returns the bitmap, or null on a malformed URL
     * or any I/O error, including a missing images directory.
     */
    public Bitmap DownloadImage(String strURL) {
        Bitmap bmp = null;
        try {
            Log.e("img link",strURL);
            String [] urlImage =strURL.split("/");
            String fname =urlImage[urlImage.length-1];
            Log.e("img name",fname);


            URL url = new URL(strURL);
            HttpURLConnection httpCon = (HttpURLConnection) url.openConnection();
            httpCon.connect();
            File file = new File(Environment.getExternalStorageDirectory() + getResources().getString(R.string.resources_kure) + getResources().getString(R.string.path_imgs));
            // The output file is opened before decoding, so the directory must exist even for
            // images that end up not being written.
            FileOutputStream fOut = new FileOutputStream(file+"/"+fname);
            bmp = BitmapFactory.decodeStream(httpCon.getInputStream());
            // PNG is lossless, so the quality argument of 100 has no effect on the saved file.
            bmp.compress(Bitmap.CompressFormat.PNG,100 ,fOut);
            fOut.flush();
            fOut.close();

        } catch (MalformedURLException e1) {
            e1.printStackTrace();
            bmp = null;
        } catch (IOException e) {
            e.printStackTrace();
            bmp = null;
        }

        return bmp;
    }

    /**
     * True only when a ConnectivityManager exists and its active network reports connected or
     * connecting.
     */
    public boolean isOnline() {
        ConnectivityManager cm = (ConnectivityManager)
                getSystemService(Context.CONNECTIVITY_SERVICE);

        if(cm != null) {
            NetworkInfo networkInfo = cm.getActiveNetworkInfo();

            return ( (networkInfo != null)&&(networkInfo.isConnectedOrConnecting()) )? true : false;
        }else{
            Log.e("Sin Internet",Boolean.toString(false));

            return false;
        }
    }


    public void snackbar(){
        //Snackbar
        Snackbar snackbar = Snackbar.make(coordinatorLayout, "No internet connection!", Snackbar.LENGTH_LONG).setAction("RETRY", new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The action only opens the system Wi-Fi settings; it does not reload data or the
                // sponsor image.
                startActivity(new Intent(Settings.ACTION_WIFI_SETTINGS));

            }
        });

        snackbar.setActionTextColor(Color.WHITE);
        View sbView = snackbar.getView();
        // Looks up the snackbar's own text view by the support library's id to make the message
        // white on its background.
        TextView textView = (TextView) sbView.findViewById(R.id.snackbar_text);
        textView.setTextColor(Color.WHITE);
        snackbar.show();
    }

}
