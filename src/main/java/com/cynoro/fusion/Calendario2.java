/*
 * Shows upcoming events stored in the local SQLite tables TablaDatosCalendario and
 * TablaDatosCategory in a grid with three tabs: grouped by start date, grouped by category, and a
 * flat list sorted by distance from the last known position. Each loader (DateEvents,
 * getByCategory, getLatest) rebuilds listcategoria together with the parallel lists HrS, HrE,
 * end_date, start_date, end and start. It then passes them to ShowResultByCategoria or ShowResult,
 * whose click handler reads every list at the same grid position to open the detail screen. A
 * swipe or a launch extra starts getEventsJSON, which downloads categories and events on a
 * background thread, stores new events and replaces rows whose updatedOn changed, and then reloads
 * the tab recorded in column_selected. Every event query keeps only events whose end date and time
 * are not yet past, compared against the text from getDateTime.
 */
package com.cynoro.fusion;

import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Typeface;
import android.location.Location;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.Toast;

import com.example.business.Comercios.ListCategoria;
import com.cynoro.libraries.fusion.AdaptadorContenidoInicioCalendario;
import com.cynoro.libraries.fusion.AdapterByCategoriaCalendario;
import com.cynoro.libraries.fusion.AdapterCategoriaCalendario;
import com.cynoro.libraries.fusion.BDKure;
import com.cynoro.libraries.fusion.GeoposicionAmetros;
import com.cynoro.libraries.fusion.ManejadorHttp;
import com.cynoro.libraries.fusion.contenido_vista_inicio_calendario;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Calendario2 extends AppCompatActivity {

    GridView GV;
    /**
     * Rows bound to the grid. Each loader replaces this with a new list, and position p here must
     * match position p of HrS, HrE, end_date, start_date, end and start, because the click
     * handlers read all of them with the same index.
     */
    private ArrayList<ListCategoria> listcategoria;
    /**
     * Tab buttons; ChangeBackgroundColumn highlights one of them according to column_selected.
     */
    Button btnDate, btnCat, btnLatest;
    AlertDialog.Builder cats;
    ImageView back;
    private AdapterCategoriaCalendario adapterCategoria;
    private AdapterByCategoriaCalendario adapterByCategoria;
    ArrayList<contenido_vista_inicio_calendario> lista;
    /**
     * Parallel per-row lists filled by the loaders. HrS and HrE take time_start and time_end,
     * start and end take the raw start and end columns, and start_date and end_date take those
     * dates reformatted for display (getAll stores the raw dates there instead).
     */
    ArrayList<String> HrS, HrE, end_date, start_date, start, end;
    SwipeRefreshLayout swipeLayout;
    /**
     * Relative paths that getEventsJSON appends to api_url to form its two request URLs.
     */
    String link_events = "event?format=json";
    String link_categories_events = "category?format=json";
    /**
     * Tab shown: 0 by date, 1 by category, 2 latest. The buttons set it, and
     * getEventsJSON.onPostExecute reads it to choose which loader reruns after a download.
     */
    int column_selected = 0;
    /**
     * Passed to getByCategory after a download; nothing in this class changes it from the empty
     * string.
     */
    String idCategory = "";
    /**
     * Last known position, read once in onCreate. When it is null, every loader leaves distancia
     * at 0.0, so the distance sort in ShowResult keeps the query order.
     */
    Location loc;
    String api_url = "";
    AdaptadorContenidoInicioCalendario adapter;
    String query_data;

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        // Base URL of the API. getEventsJSON appends the relative paths to it, so it has to be set
        // before any download can start.
        api_url = getString(R.string.url_api_kure);
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        Typeface.createFromAsset(getAssets(), getString(R.string.tipografia));
        setContentView(R.layout.activity_calendario);
        // Only logs the first column of each stored category; nothing is kept.
        getIDS();
        // Read only here. Every distance measured later in this activity uses this one fix.
        loc = GeoposicionAmetros.ObtenerUltimaInstanciaPosicion(this);
        //Find the Buttons
        btnDate = (Button) findViewById(R.id.btnNearest);
        btnCat = (Button) findViewById(R.id.btnCategory);
        btnLatest = (Button) findViewById(R.id.btnLatest);
        query_data = "";

        // The swipe container is also the busy indicator for loads started in onCreate and by
        // onRefresh.
        swipeLayout = (SwipeRefreshLayout) findViewById(R.id.swipe_container);
        // we set the colors that we want to firstly see
        swipeLayout.setColorSchemeResources(android.R.color.holo_red_light, android.R.color.holo_blue_light,
                android.R.color.holo_green_light, android.R.color.holo_orange_light);

        // when the user swipes the layout, download the events again
        swipeLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {

            @Override
            public void onRefresh() {
                // Shows the indicator; onPostExecute and ShowResultByCategoria turn it off when
                // the reload finishes.
                swipeLayout.setRefreshing(true);
                // A new task object each time, because an AsyncTask instance can be executed only
                // once.
                new getEventsJSON().execute("");
            }
        });

        btnDate.setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The tab index is stored before loading, so a later refresh reloads this
                        // same tab.
                        column_selected = 0;
                        ChangeBackgroundColumn(column_selected);
                        DateEvents();
                    }
                }
        );
        btnCat.setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {

                        column_selected = 1;
                        ChangeBackgroundColumn(column_selected);
                        // getByCategory lists every stored category, whatever this argument holds.
                        getByCategory("");

                    }

                }
        );

        btnLatest.setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        column_selected = 2;
                        ChangeBackgroundColumn(column_selected);
                        // Flat list, reordered by distance in ShowResult.
                        getLatest();

                    }

                }
        );

        back = (ImageView) findViewById(R.id.img_back);


        back.setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Closes the screen directly, without the MainKure check made in
                        // onBackPressed.
                        finish();
                    }
                }
        );

        try {
            // getExtras() is null when the activity starts without extras, and getString gives
            // null when bandera is absent. Either way this line throws, and the catch below loads
            // the cached rows without downloading.
            if (getIntent().getExtras().getString("bandera").equals("1")) {
                //try to refresh_layout
                swipeLayout.post(new Runnable() {
                    @Override
                    public void run() {
                        swipeLayout.setRefreshing(true);
                        new getEventsJSON().execute("");
                    }
                });

            } else {
                //try to refresh_layout
                swipeLayout.post(new Runnable() {
                    @Override
                    public void run() {
                        swipeLayout.setRefreshing(true);
                        DateEvents();
                    }
                });
            }
        } catch (Exception e) {
            // Same fallback as the else branch, used when reading the extra throws.
            swipeLayout.post(new Runnable() {
                @Override
                public void run() {
                    swipeLayout.setRefreshing(true);
                    DateEvents();
                }
            });

        }

    }

    /**
     * Builds the date tab: active, unexpired events ordered by start, each flagged as a group
     * header when its start date differs from the previous row's. Ends by binding through
     * ShowResultByCategoria.
     */
    public void DateEvents() {

        // Fresh lists on each load drop the previous tab's rows. The grid keeps its old adapter
        // until ShowResultByCategoria binds the new list or clears it.
        HrE = new ArrayList<String>();
        HrS = new ArrayList<String>();
        end_date = new ArrayList<String>();
        start_date = new ArrayList<String>();
        listcategoria = new ArrayList<ListCategoria>();
        start = new ArrayList<String>();
        end = new ArrayList<String>();


        BDKure bd = new BDKure(getApplicationContext(), null);
        SQLiteDatabase db = bd.getReadableDatabase();
        // Holds the start value of the last header. It begins as "x", so the first row, whose
        // start differs from it, opens a group.
        String string_control = "x";
        String longitud = "", latitud = "";

        // The comparison is on text: end and time_end joined by a space are compared with
        // getDateTime's yyyy-MM-dd HH:mm:ss, so lexical order follows time order when both sides
        // share that layout. Example: an event ending at 18:30:00 still shows at 18:29:59 and
        // drops out at 18:30:01. ORDER BY start keeps equal start dates adjacent for the header
        // logic below.
        Cursor cursor2 = db.rawQuery("Select ID,tittle,address1,address2,imgUrl,description,city,state,country,zip,latitude," +
                "longitude,addressDesc, webUrl,phone,email,facebookUrl,twitterUrl,time_end,time_start,end,start,categoryIds,shareableUrl FROM TablaDatosCalendario WHERE end || ' ' || time_end >= '" + getDateTime() + "' AND status = '1' ORDER BY start", null);

        // With no qualifying row, the lists stay empty and ShowResultByCategoria shows its
        // empty-list toast.
        if (cursor2.moveToFirst()) {

            do {
                String cats = "";
                Double distancia = 0.0;
                String posicion = "";

                // Columns 10 and 11. The parser stores "0.0" when the API gives no coordinate.
                latitud = cursor2.getString(10);
                longitud = cursor2.getString(11);

                Log.e("LATITUDE - LONGITUDE", latitud + "/" + longitud);
                if (loc != null) {
                    // "0.0" in either column is the placeholder written by
                    // ParsearJSON_Events_and_Save, so no distance is measured and the row keeps
                    // 0.0.
                    if (!latitud.equals("0.0") && !longitud.equals("0.0")) {
                        try {
                            // The measured value passes through MetersToKM and then KmToMiles, and
                            // is turned into text for the truncation below.
                            posicion = "" + GeoposicionAmetros.KmToMiles(GeoposicionAmetros.MetersToKM(GeoposicionAmetros.measure(loc.getLatitude(), loc.getLongitude(), Double.parseDouble(latitud), Double.parseDouble(longitud))));
                        } catch (Exception e) {
                            // Retries after swapping commas for dots, so a coordinate written with
                            // a comma decimal separator, such as 40,5, parses as 40.5.
                            latitud = latitud.replace(",", ".");
                            longitud = longitud.replace(",", ".");
                            // Coordinates that still do not parse give no distance.
                            try {
                                posicion = "" + GeoposicionAmetros.KmToMiles(GeoposicionAmetros.MetersToKM(GeoposicionAmetros.measure(loc.getLatitude(), loc.getLongitude(), Double.parseDouble(latitud), Double.parseDouble(longitud))));
                            } catch (Exception ex) {
                                posicion = "0.0";
                            }
                        }

                        // keep only the whole miles
                        if (posicion.contains(".")) {
                            String[] aux = posicion.split("\\.");
                            distancia = Double.parseDouble(aux[0]);
                        } else {
                            distancia = Double.parseDouble(posicion);
                        }

                        Log.e("POSICION", "" + distancia);
                        GeoposicionAmetros.StopPosiciones();
                    } else {
                        distancia = 0.0;
                    }
                }

                // The remaining fields are copied in select-list order; the numbers are column
                // positions in the query above.
                String ID = cursor2.getString(0);
                String image;
                image = cursor2.getString(4);
                String name = cursor2.getString(1);
                String info = cursor2.getString(5);
                String web = cursor2.getString(13);
                String phone = cursor2.getString(14);
                String email = cursor2.getString(15);
                String face = cursor2.getString(16);
                String twitter = cursor2.getString(17);
                String address = cursor2.getString(2);

                String address2 = cursor2.getString(3);
                String city = cursor2.getString(6);
                String state = cursor2.getString(7);
                String country = cursor2.getString(8);
                String zip = cursor2.getString(9);
                String addressDesc = cursor2.getString(12);

                // HrS and HrE take columns 19 and 18 (time_start, time_end). They are appended in
                // the same pass as listcategoria so their indexes stay aligned.
                HrS.add(cursor2.getString(19));
                HrE.add(cursor2.getString(18));

                // Raw end and start dates, forwarded unchanged as the "end" and "start" extras.
                end.add(cursor2.getString(20));
                start.add(cursor2.getString(21));

                // Date.toString renders as EEE MMM dd HH:mm:ss zzz yyyy. For a parsed day the time
                // is 00:00:00, so splitting on it leaves "EEE MMM dd" and "zzz yyyy", and the
                // second word of the latter is the year. The result reads EEE MMM dd, yyyy. If the
                // column does not parse, the raw text is kept.
                String old_date = cursor2.getString(20);
                try {
                    old_date = new SimpleDateFormat("yyyy-MM-dd").parse(old_date).toString();
                    String[] splitted = old_date.split(" 00:00:00 ");
                    old_date = splitted[0];
                    String year = splitted[1].split(" ")[1]; //with the split you take just the year
                    old_date += ", " + year; //here you generate the new date

                } catch (ParseException e) {
                    e.printStackTrace();
                }

                end_date.add(old_date);

                // The start column gets the same conversion, and its result also serves as the
                // group label.
                old_date = cursor2.getString(21);
                try {
                    old_date = new SimpleDateFormat("yyyy-MM-dd").parse(old_date).toString();
                    String[] splitted = old_date.split(" 00:00:00 ");
                    old_date = splitted[0];
                    String year = splitted[1].split(" ")[1]; //with the split you take just the year
                    old_date += ", " + year; //here you generate the new date

                } catch (ParseException e) {
                    e.printStackTrace();
                }

                start_date.add(old_date);

                Log.e("addres 1", address);
                Log.e("addres2", address2);

                String shareable_url = cursor2.getString(23);
                // Display form of this row's start date, taken from the entry just appended.
                String dateLabel = start_date.get(start_date.size() - 1);
                // only the first event of each start date is flagged as a header
                if (string_control.equals(cursor2.getString(21))) {
                    listcategoria.add(new ListCategoria(ID, image, name, info, web, phone, email, face, twitter,
                            cats, "", address, address2, city, state, country, latitud, longitud,
                            zip, addressDesc, "", "",
                            "", "", "horaI", "horaF", distancia, false, dateLabel, "",shareable_url));
                } else {
                    listcategoria.add(new ListCategoria(ID, image, name, info, web, phone, email, face, twitter,
                            cats, "", address, address2, city, state, country, latitud, longitud,
                            zip, addressDesc, "", "",
                            "", "", "horaI", "horaF", distancia, true, dateLabel, "",shareable_url));
                    // Remembers this start so the following rows with the same start are not
                    // headers. Example: starts A, A, B give flags true, false, true.
                    string_control = cursor2.getString(21);
                }


            } while (cursor2.moveToNext());

        }

        // Closed after the loop, once every column has been copied out of the cursor.
        db.close();
        // Shows the date groups in query order; this path does not sort by distance.
        ShowResultByCategoria();
    }

    /**
     * Reads every category row only to log its first column.
     */
    public void getIDS() {
        BDKure bdk = new BDKure(getApplicationContext(), null);
        SQLiteDatabase db = bdk.getReadableDatabase();
        Cursor c = db.rawQuery("Select * FROM TablaDatosCategory ", null);
        if (c.moveToFirst()) {
            do {
                Log.e("idsCats", c.getString(0));
            } while (c.moveToNext());
        }
        db.close();
    }

    /**
     * Highlights the button of the given tab and dims the other two. Values outside 0 to 2 change
     * nothing.
     */
    public void ChangeBackgroundColumn(int column_selected) {
        switch (column_selected) {
            case 0:
                btnDate.setBackgroundResource(R.drawable.style_border_enable);
                btnCat.setBackgroundResource(R.drawable.style_border_disable);
                btnLatest.setBackgroundResource(R.drawable.style_border_disable);
                break;
            case 1:
                btnDate.setBackgroundResource(R.drawable.style_border_disable);
                btnCat.setBackgroundResource(R.drawable.style_border_enable);
                btnLatest.setBackgroundResource(R.drawable.style_border_disable);
                break;
            case 2:
                btnDate.setBackgroundResource(R.drawable.style_border_disable);
                btnCat.setBackgroundResource(R.drawable.style_border_disable);
                btnLatest.setBackgroundResource(R.drawable.style_border_enable);
                break;
        }
    }

    /**
     * Loads every unexpired event, with no status filter, distance or header flag, and shows it
     * through ShowResult. end_date and start_date receive the raw end and start columns, not the
     * display form.
     */
    public void getAll() {

        HrE = new ArrayList<String>();
        HrS = new ArrayList<String>();
        end_date = new ArrayList<String>();
        start_date = new ArrayList<String>();
        start = new ArrayList<String>();
        end = new ArrayList<String>();
        listcategoria = new ArrayList<ListCategoria>();

        BDKure bd = new BDKure(getApplicationContext(), null);
        SQLiteDatabase db = bd.getReadableDatabase();
        // The column list here has no categoryIds, so shareableUrl is column 22, not 23 as in the
        // other loaders.
        Cursor cursor = db.rawQuery("Select ID,tittle,address1,address2,imgUrl,description,city,state,country,zip,latitude,longitude,addressDesc," +
                " webUrl,phone,email,facebookUrl,twitterUrl,time_end,time_start,end,start,shareableUrl FROM TablaDatosCalendario WHERE end || ' ' || time_end >= '" + getDateTime() + "' ORDER BY start", null);

        if (cursor.moveToFirst()) {
            do {


                String cats = "";

                String ID = cursor.getString(0);
                String image;

                image = cursor.getString(4);

                String name = cursor.getString(1);
                String info = cursor.getString(5);
                String web = cursor.getString(13);
                String phone = cursor.getString(14);
                String email = cursor.getString(15);
                String face = cursor.getString(16);
                String twitter = cursor.getString(17);
                String address = cursor.getString(2);
                String address2 = cursor.getString(3);
                String city = cursor.getString(6);
                String state = cursor.getString(7);
                String country = cursor.getString(8);
                String latitud = cursor.getString(10);
                String longitud = cursor.getString(11);
                String zip = cursor.getString(9);
                String addressDesc = cursor.getString(12);
                String shareable_url = cursor.getString(22);
                Double distancia = 0.0;

                listcategoria.add(new ListCategoria(ID, image, name, info, web, phone, email, face, twitter,
                        cats, "", address, address2, city, state, country, latitud, longitud,
                        zip, addressDesc, "", "",
                        "", cursor.getString(21), "", "", distancia, false, "", "",shareable_url));

                HrS.add(cursor.getString(19));
                HrE.add(cursor.getString(18));

                end_date.add(cursor.getString(20));
                start_date.add(cursor.getString(21));

            } while (cursor.moveToNext());

        } else {
            // ShowResult then shows its own empty-list toast as well and clears the grid.
            Toast.makeText(getApplicationContext(), "No Events Available", Toast.LENGTH_SHORT).show();

        }

        db.close();
        // Sorted by distance there; every distance here is 0.0, so the query's start order is
        // kept.
        ShowResult();
    }

    /**
     * Current local time as zero-padded text, compared as a string against the end column joined
     * with time_end in the SQL of every loader.
     */
    public String getDateTime() {

        Calendar c = Calendar.getInstance();

        int year = c.get(Calendar.YEAR);
        // Calendar months are zero-based, hence the plus one: the sixth month is stored as 5 and
        // becomes 6.
        int month = c.get(Calendar.MONTH) + 1;
        int day = c.get(Calendar.DAY_OF_MONTH);
        int hour = c.get(Calendar.HOUR_OF_DAY );
        int minute = c.get(Calendar.MINUTE);


        // The fields are unpadded integers, so month 5, day 3, hour 9, minute 7 and second 4 give
        // yyyy-5-3 9:7:4 at this point.
        String final_date = year + "-" + month + "-" + day + " " + hour + ":" + minute + ":" + c.get(Calendar.SECOND); //here we have the generated date

        try {

            // Parsing the unpadded text and formatting it again with the same pattern pads every
            // field, turning yyyy-5-3 9:7:4 into yyyy-05-03 09:07:04, the layout the SQL
            // comparison needs. On ParseException the unpadded text is returned.
            Date date1 = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").parse(final_date);
            final_date = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(date1);

            Calendar cal = Calendar.getInstance();

            // This calendar and its milliseconds are only logged; the returned text does not
            // depend on them.
            cal.set(year, month - 1, day, hour, minute);
            long millis = cal.getTimeInMillis(); //here have the milliseconds

            Log.d("current time millis", ""+millis);


        } catch (ParseException e) {
            e.printStackTrace();
        }

        Log.d("current time", final_date);
        return final_date;
    }


    /**
     * Replaces lista with every category row, ordered by the id column. getByCategory walks this
     * list to build one group per category, so the groups appear in that order.
     */
    public void fillCats() {
        lista = new ArrayList<contenido_vista_inicio_calendario>();

        BDKure bd = new BDKure(getApplicationContext(), null);
        SQLiteDatabase db = bd.getReadableDatabase();
        Cursor cursor2 = db.rawQuery("Select * FROM TablaDatosCategory ORDER BY id", null);

        if (cursor2.moveToFirst()) {
            do {
                //ID, tittle, type, status, updatedOn
                lista.add(new contenido_vista_inicio_calendario(cursor2.getString(0), cursor2.getString(1), cursor2.getString(2), cursor2.getString(3), cursor2.getString(4)));
                Log.e("categoria", cursor2.getString(1) + " - ");
            } while (cursor2.moveToNext());

        }

        db.close();
    }

    /**
     * Builds the category tab with one query per category in lista, appending each category's
     * active, unexpired events in start order. An event tagged with two categories therefore
     * appears twice, once in each group. idCats is not read.
     */
    public void getByCategory(String idCats) {

        fillCats();

        HrE = new ArrayList<String>();
        HrS = new ArrayList<String>();
        end_date = new ArrayList<String>();
        start_date = new ArrayList<String>();
        listcategoria = new ArrayList<ListCategoria>();
        start = new ArrayList<String>(); //here we insert all the start date
        end = new ArrayList<String>(); //here we insert all the end date


        BDKure bd = new BDKure(getApplicationContext(), null);
        SQLiteDatabase db = bd.getReadableDatabase();
        String string_control = "x";

        for (int j = 0; j < lista.size(); j++) {
            // Reset for each category, so the first matching event of every category opens a new
            // group.
            string_control = "x";
            // categoryIds is stored as comma-separated ids, such as 3,12. Wrapping it in commas
            // and matching %,id,% matches whole ids only: ",3,12," matches %,3,% and %,12,% but
            // not %,1,%. The category id is bound as a parameter.
            Cursor cursor = db.rawQuery("Select ID,tittle,address1,address2,imgUrl,description,city,state,country,zip,latitude,longitude,addressDesc," +
                    " webUrl,phone,email,facebookUrl,twitterUrl,time_end,time_start,end,start,categoryIds, shareableUrl FROM TablaDatosCalendario WHERE end || ' ' || time_end >= '" + getDateTime() + "' AND ',' || categoryIds || ',' LIKE ? AND status = '1' ORDER BY start",
                    new String[]{"%," + lista.get(j).getID() + ",%"});


            // A category with no current event adds no rows and so no header.
            if (cursor.moveToFirst()) {

                Log.e("order cat", lista.get(j).getID() +"/"+ lista.get(j).getStatus() +"/"+lista.get(j).getCatName());
                do {


                    String cats = "";

                    Double distancia = 0.0;
                    String posicion = "";

                    String latitud = cursor.getString(10);
                    String longitud = cursor.getString(11);

                    // Same distance rules as in DateEvents: with no position or a 0.0 coordinate
                    // the row keeps 0.0, a comma decimal is retried with a dot, and only whole
                    // miles are kept.
                    if (loc != null) {
                        if (!latitud.equals("0.0") && !longitud.equals("0.0")) {
                            try {
                                posicion = "" + GeoposicionAmetros.KmToMiles(GeoposicionAmetros.MetersToKM(GeoposicionAmetros.measure(loc.getLatitude(), loc.getLongitude(), Double.parseDouble(latitud), Double.parseDouble(longitud))));
                            } catch (Exception e) {
                                latitud = latitud.replace(",", ".");
                                longitud = longitud.replace(",", ".");
                                // Coordinates that still do not parse give no distance.
                                try {
                                    posicion = "" + GeoposicionAmetros.KmToMiles(GeoposicionAmetros.MetersToKM(GeoposicionAmetros.measure(loc.getLatitude(), loc.getLongitude(), Double.parseDouble(latitud), Double.parseDouble(longitud))));
                                } catch (Exception ex) {
                                    posicion = "0.0";
                                }
                            }

                            // keep only the whole miles
                            if (posicion.contains(".")) {
                                String[] aux = posicion.split("\\.");
                                distancia = Double.parseDouble(aux[0]);
                            } else {
                                distancia = Double.parseDouble(posicion);
                            }

                            GeoposicionAmetros.StopPosiciones();
                        } else {
                            distancia = 0.0;
                        }

                    }


                    String ID = cursor.getString(0);
                    String image;
                    image = cursor.getString(4);

                    String name = cursor.getString(1);

                    String info = cursor.getString(5);
                    String web = cursor.getString(13);
                    String phone = cursor.getString(14);
                    String email = cursor.getString(15);
                    String face = cursor.getString(16);
                    String twitter = cursor.getString(17);
                    String address = cursor.getString(2);

                    String address2 = cursor.getString(3);
                    String city = cursor.getString(6);
                    String state = cursor.getString(7);
                    String country = cursor.getString(8);
                    String zip = cursor.getString(9);
                    String addressDesc = cursor.getString(12);

                    // Appended in step with listcategoria, including the duplicates made when one
                    // event belongs to several categories.
                    HrS.add(cursor.getString(19));
                    HrE.add(cursor.getString(18));

                    end.add(cursor.getString(20));
                    start.add(cursor.getString(21));

                    // Same display conversion as in DateEvents: EEE MMM dd, yyyy, or the raw text
                    // if it does not parse.
                    String old_date = cursor.getString(20);

                    try {
                        old_date = new SimpleDateFormat("yyyy-MM-dd").parse(old_date).toString();
                        String[] splitted = old_date.split(" 00:00:00 ");
                        old_date = splitted[0];
                        String year = splitted[1].split(" ")[1]; //with the split you take just the year
                        old_date += ", " + year; //here you generate the new date

                    } catch (ParseException e) {
                        e.printStackTrace();
                    }

                    end_date.add(old_date);

                    old_date = cursor.getString(21);
                    try {
                        old_date = new SimpleDateFormat("yyyy-MM-dd").parse(old_date).toString();
                        String[] splitted = old_date.split(" 00:00:00 ");
                        old_date = splitted[0];
                        String year = splitted[1].split(" ")[1]; //with the split you take just the year
                        old_date += ", " + year; //here you generate the new date

                    } catch (ParseException e) {
                        e.printStackTrace();
                    }

                    start_date.add(old_date);

                    // Column 23 here because categoryIds takes position 22 in this select.
                    String shareable_url = cursor.getString(23);

                    // only the first event of each category is flagged as a header
                    if (string_control.equals(lista.get(j).getCatName())) {

                        listcategoria.add(new ListCategoria(ID, image, name, info, web, phone, email, face, twitter,
                                cats, "", address, address2, city, state, country, latitud, longitud,
                                zip, addressDesc, "", "",
                                "", "", "horaI", "horaF", distancia, false, lista.get(j).getCatName(), "",shareable_url));
                        Log.e("resp", "si");
                    } else {
                        listcategoria.add(new ListCategoria(ID, image, name, info, web, phone, email, face, twitter,
                                cats, "", address, address2, city, state, country, latitud, longitud,
                                zip, addressDesc, "", "",
                                "", "", "horaI", "horaF", distancia, true, lista.get(j).getCatName(), "",shareable_url));
                        // After the first row, every later row of this category compares equal and
                        // is not a header. The label is the category name, not a date.
                        string_control = lista.get(j).getCatName();
                        Log.e("resp", "no");
                    }

                } while (cursor.moveToNext());

            }
        }
        // Closed once, after the cursors of all categories have been read.
        db.close();
        // Groups follow lista order and, inside each group, start order; no distance sort is
        // applied.
        ShowResultByCategoria();
    }

    @Override
    public void onBackPressed() {
        Log.e("back", "entrÃ³");
        // When the static flag MainKure.active is set, RESULT_OK goes back to the caller.
        // Otherwise a new MainKure is started before this screen closes.
        if (MainKure.active) {
            setResult(RESULT_OK);
            finish();
            Log.e("back", "activo");

        } else {
            Intent i = new Intent(this, MainKure.class);
            startActivity(i);
            finish();
            Log.e("back", "inactivo :v");
        }
    }

    /**
     * Builds the latest tab: active, unexpired events with the newest start first and a measured
     * distance, shown as a flat list. ShowResult then sorts by miles, and because Collections.sort
     * is stable, rows with equal miles keep the newest-first order. With no position every row has
     * 0.0, so the list stays in start-descending order.
     */
    public void getLatest() {

        HrE = new ArrayList<String>();
        HrS = new ArrayList<String>();
        end_date = new ArrayList<String>();
        start_date = new ArrayList<String>();
        listcategoria = new ArrayList<ListCategoria>();
        start = new ArrayList<String>();
        end = new ArrayList<String>();


        BDKure bd = new BDKure(getApplicationContext(), null);
        SQLiteDatabase db = bd.getReadableDatabase();

        // Same filter as DateEvents, but ORDER BY start DESC puts the latest start first.
        Cursor cursor2 = db.rawQuery("Select ID,tittle,address1,address2,imgUrl,description,city,state,country,zip,latitude," +
                "longitude,addressDesc, webUrl,phone,email,facebookUrl,twitterUrl,time_end,time_start,end,start, categoryIds," +
                "shareableUrl FROM TablaDatosCalendario WHERE end || ' ' || time_end >= '" + getDateTime() + "' AND status = '1' ORDER BY start DESC", null);

        if (cursor2.moveToFirst()) {

            do {
                String cats = "";

                Double distancia = 0.0;
                String posicion = "";

                String latitud = cursor2.getString(10);
                String longitud = cursor2.getString(11);

                // Same distance rules as in DateEvents: with no position or a 0.0 coordinate the
                // row keeps 0.0, and only whole miles are kept.
                if (loc != null) {
                    if (!latitud.equals("0.0") && !longitud.equals("0.0")) {
                        try {
                            posicion = "" + GeoposicionAmetros.KmToMiles(GeoposicionAmetros.MetersToKM(GeoposicionAmetros.measure(loc.getLatitude(), loc.getLongitude(), Double.parseDouble(latitud), Double.parseDouble(longitud))));
                        } catch (Exception e) {
                            latitud = latitud.replace(",", ".");
                            longitud = longitud.replace(",", ".");
                            // Coordinates that still do not parse give no distance.
                            try {
                                posicion = "" + GeoposicionAmetros.KmToMiles(GeoposicionAmetros.MetersToKM(GeoposicionAmetros.measure(loc.getLatitude(), loc.getLongitude(), Double.parseDouble(latitud), Double.parseDouble(longitud))));
                            } catch (Exception ex) {
                                posicion = "0.0";
                            }
                        }

                        // keep only the whole miles
                        if (posicion.contains(".")) {
                            String[] aux = posicion.split("\\.");
                            distancia = Double.parseDouble(aux[0]);
                        } else {
                            distancia = Double.parseDouble(posicion);
                        }

                        Log.e("posicion en millas", "" + distancia);

                        GeoposicionAmetros.StopPosiciones();
                    } else {
                        distancia = 0.0;
                    }
                }

                String ID = cursor2.getString(0);
                String image;
                image = cursor2.getString(4);

                String name = cursor2.getString(1);

                String info = cursor2.getString(5);
                String web = cursor2.getString(13);
                String phone = cursor2.getString(14);
                String email = cursor2.getString(15);
                String face = cursor2.getString(16);
                String twitter = cursor2.getString(17);
                String address = cursor2.getString(2);
                String address2 = cursor2.getString(3);
                String city = cursor2.getString(6);
                String state = cursor2.getString(7);
                String country = cursor2.getString(8);
                String zip = cursor2.getString(9);
                String addressDesc = cursor2.getString(12);

                // Parallel lists are filled in query order; ShowResult reorders them together with
                // the rows.
                HrS.add(cursor2.getString(19));
                HrE.add(cursor2.getString(18));

                end.add(cursor2.getString(20));
                start.add(cursor2.getString(21));

                // Same EEE MMM dd, yyyy conversion as in DateEvents; unparsable text is kept as
                // is.
                String old_date = cursor2.getString(20);
                try {
                    old_date = new SimpleDateFormat("yyyy-MM-dd").parse(old_date).toString();
                    String[] splitted = old_date.split(" 00:00:00 ");
                    old_date = splitted[0];
                    String year = splitted[1].split(" ")[1]; //with the split you take just the year
                    old_date += ", " + year; //here you generate the new date

                } catch (ParseException e) {
                    e.printStackTrace();
                }

                end_date.add(old_date);

                old_date = cursor2.getString(21);
                try {
                    old_date = new SimpleDateFormat("yyyy-MM-dd").parse(old_date).toString();
                    String[] splitted = old_date.split(" 00:00:00 ");
                    old_date = splitted[0];
                    String year = splitted[1].split(" ")[1]; //with the split you take just the year
                    old_date += ", " + year; //here you generate the new date

                } catch (ParseException e) {
                    e.printStackTrace();
                }

                start_date.add(old_date);

                String shareable_url = cursor2.getString(23);

                // Every row is flagged false and has no label, so this grid shows no headers.
                listcategoria.add(new ListCategoria(ID, image, name, info, web, phone, email, face, twitter,
                        cats, "", address, address2, city, state, country, latitud, longitud, zip, addressDesc,
                        "", "",
                        "", "", "", "", distancia, false, "", "",shareable_url));

            } while (cursor2.moveToNext());

        }

        db.close();
        ShowResult();
    }


    /**
     * Binds the grouped list using the activity as context. When the list is empty, a toast is
     * shown and the grid drops the rows of the previous tab, whose lists were replaced. The refresh
     * indicator is always stopped here.
     */
    public void ShowResultByCategoria() {
        if (!listcategoria.isEmpty()) {

            adapterByCategoria = new AdapterByCategoriaCalendario(Calendario2.this, listcategoria);
            GV = (GridView) findViewById(R.id.listCategoria);
            GV.setAdapter(adapterByCategoria);
            // The listener reads the fields when a row is clicked, so it sees whatever lists the
            // last loader assigned. Those lists must still have the same length and order as the
            // adapter's list.
            GV.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    // Each detail goes out as an extra. position indexes listcategoria and the
                    // parallel lists alike.
                    Intent myIntent = new Intent(Calendario2.this, Stores_Events_blank.class);
                    myIntent.putExtra("data1", listcategoria.get(position).getImgUrl());
                    myIntent.putExtra("data2", listcategoria.get(position).getName());
                    myIntent.putExtra("data3", listcategoria.get(position).getDesc());
                    myIntent.putExtra("data4", listcategoria.get(position).getWebUrl());
                    myIntent.putExtra("data5", listcategoria.get(position).getPhone());
                    myIntent.putExtra("data6", listcategoria.get(position).getEmail());
                    myIntent.putExtra("data7", listcategoria.get(position).getFace());
                    myIntent.putExtra("data8", listcategoria.get(position).getTwitter());
                    myIntent.putExtra("data9", listcategoria.get(position).getPinterest());
                    myIntent.putExtra("data10", listcategoria.get(position).getInstagram());
                    myIntent.putExtra("data11", listcategoria.get(position).getAddress());
                    myIntent.putExtra("data12", listcategoria.get(position).getAddress2());
                    myIntent.putExtra("data13", listcategoria.get(position).getCity());
                    myIntent.putExtra("data14", listcategoria.get(position).getState());
                    myIntent.putExtra("data15", listcategoria.get(position).getCountry());
                    myIntent.putExtra("data16", listcategoria.get(position).getLatitude());
                    myIntent.putExtra("data17", listcategoria.get(position).getLongitude());
                    myIntent.putExtra("data18", listcategoria.get(position).getZip());
                    myIntent.putExtra("data19", listcategoria.get(position).getAddressDesc());
                    myIntent.putExtra("data20", listcategoria.get(position).getPinImageUrl());
                    // Valid only while HrS and HrE were appended in step with listcategoria, as
                    // every loader does.
                    myIntent.putExtra("data21", HrS.get(position));
                    myIntent.putExtra("data22", HrE.get(position));
                    myIntent.putExtra("activity", "events");
                    //here we send all the start date and end date
                    myIntent.putExtra("end_date", end_date.get(position));
                    myIntent.putExtra("start_date", start_date.get(position));
                    //here we send the end and the start
                    myIntent.putExtra("end", end.get(position));
                    myIntent.putExtra("start", start.get(position));
                    myIntent.putExtra("shareable", listcategoria.get(position).getSharebleUrl());

                    myIntent.putExtra("id", listcategoria.get(position).getID());

                    startActivity(myIntent);

                }
            });

        } else {
            Toast.makeText(getApplicationContext(), getString(R.string.No_Events_category), Toast.LENGTH_SHORT).show();
            ((GridView) findViewById(R.id.listCategoria)).setAdapter(null);
        }
        swipeLayout.setRefreshing(false);
    }

    /**
     * Sorts the rows by miles, keeps the parallel lists in the same order, and binds them with the
     * application context. Unlike ShowResultByCategoria it does not stop the refresh indicator;
     * onPostExecute stops it before reloading.
     */
    public void ShowResult() {
        if (!listcategoria.isEmpty()) {
            // Copy of the order before sorting, needed to find where each sorted row came from.
            ArrayList<ListCategoria> unsorted = new ArrayList<ListCategoria>(listcategoria);
            Collections.sort(listcategoria, new Comparator<ListCategoria>() {
                @Override

                public int compare(ListCategoria first, ListCategoria second) {
                    // Ascending miles, so the nearest event comes first; rows left at 0.0 sort
                    // ahead of any positive distance.
                    return Double.compare(first.getMiles(), second.getMiles());
                }
            });
            // The click handler reads the parallel lists by position, so they take the same order.
            for (ArrayList<String> parallel : Arrays.asList(HrS, HrE, end_date, start_date, end, start)) {
                // A copy is taken first because the loop overwrites this list in place while still
                // reading values by their old positions.
                ArrayList<String> before = new ArrayList<String>(parallel);
                for (int p = 0; p < parallel.size(); p++) {
                    // Example: miles 5, 2, 9 sort to 2, 5, 9. Position 0 now holds the row from
                    // old index 1, so each parallel list gets its old element 1 at position 0, old
                    // 0 at 1, and old 2 at 2. indexOf returns the first equal row in the copy.
                    parallel.set(p, before.get(unsorted.indexOf(listcategoria.get(p))));
                }
            }
            adapterCategoria = new AdapterCategoriaCalendario(getApplicationContext(), listcategoria);
            GV = (GridView) findViewById(R.id.listCategoria);
            GV.setAdapter(adapterCategoria);
            // Same extras as in ShowResultByCategoria, read from the sorted lists at click time.
            GV.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    Intent myIntent = new Intent(Calendario2.this, Stores_Events_blank.class);
                    myIntent.putExtra("data1", listcategoria.get(position).getImgUrl());
                    myIntent.putExtra("data2", listcategoria.get(position).getName());
                    myIntent.putExtra("data3", listcategoria.get(position).getDesc());
                    myIntent.putExtra("data4", listcategoria.get(position).getWebUrl());
                    myIntent.putExtra("data5", listcategoria.get(position).getPhone());
                    myIntent.putExtra("data6", listcategoria.get(position).getEmail());
                    myIntent.putExtra("data7", listcategoria.get(position).getFace());
                    myIntent.putExtra("data8", listcategoria.get(position).getTwitter());
                    myIntent.putExtra("data9", listcategoria.get(position).getPinterest());
                    myIntent.putExtra("data10", listcategoria.get(position).getInstagram());
                    myIntent.putExtra("data11", listcategoria.get(position).getAddress());
                    myIntent.putExtra("data12", listcategoria.get(position).getAddress2());
                    myIntent.putExtra("data13", listcategoria.get(position).getCity());
                    myIntent.putExtra("data14", listcategoria.get(position).getState());
                    myIntent.putExtra("data15", listcategoria.get(position).getCountry());
                    myIntent.putExtra("data16", listcategoria.get(position).getLatitude());
                    myIntent.putExtra("data17", listcategoria.get(position).getLongitude());
                    myIntent.putExtra("data18", listcategoria.get(position).getZip());
                    myIntent.putExtra("data19", listcategoria.get(position).getAddressDesc());
                    myIntent.putExtra("data20", listcategoria.get(position).getPinImageUrl());
                    myIntent.putExtra("data21", HrS.get(position));
                    myIntent.putExtra("data22", HrE.get(position));
                    myIntent.putExtra("activity", "events");

                    //here we send all the start date and end date
                    myIntent.putExtra("end_date", end_date.get(position));
                    myIntent.putExtra("start_date", start_date.get(position));
                    //here we send the end and the start
                    myIntent.putExtra("end", end.get(position));
                    myIntent.putExtra("start", start.get(position));

                    myIntent.putExtra("shareable", listcategoria.get(position).getSharebleUrl());

                    myIntent.putExtra("id", listcategoria.get(position).getID());

                    startActivity(myIntent);

                }
            });

        } else {
            // Clears the grid so the previous tab's rows do not stay visible under the toast.
            Toast.makeText(getApplicationContext(), getString(R.string.No_Events_avalable), Toast.LENGTH_SHORT).show();
            ((GridView) findViewById(R.id.listCategoria)).setAdapter(null);
        }

    }

    /**
     * Downloads and writes both tables on a background thread. onPostExecute runs on the main
     * thread, clears the grid and reloads a tab from the updated tables.
     */
    public class getEventsJSON extends AsyncTask<String, String, Boolean> {

        @Override
        protected Boolean doInBackground(final String... args) {

            // Categories are stored before events, so when onPostExecute reloads the category tab,
            // the category table is already up to date.
            ManejadorHttp http=new ManejadorHttp();
            String data = http.getDataByContentType(api_url + link_events);
            String events_categories = http.getDataByContentType(api_url + link_categories_events);

            Log.e("events", data);

            ParsearJSON_Events_Categories(events_categories);

            // The task result comes from the event parse alone: true when at least one new or
            // changed event reached insert.
            return ParsearJSON_Events_and_Save(data);
        }

        @Override
        protected void onPostExecute(final Boolean result) {


            if (result) {

                try {
                    // listcategoria, adapterCategoria and GV stay null until a loader or
                    // ShowResult sets them. adapterCategoria, for example, is set only by
                    // ShowResult. When one is null, the exception is swallowed and the remaining
                    // calls in this block are skipped; the loader below binds a new adapter
                    // anyway.
                    listcategoria.clear();
                    adapterCategoria.clear();
                    GV.setAdapter(null);
                } catch (Exception e) {
                }

                // Stopped before the reload; the grouped tabs stop it again in
                // ShowResultByCategoria.
                swipeLayout.setRefreshing(false);

                // Reloads the tab the user is on; idCategory is still the empty string.
                switch (column_selected) {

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

            } else {
                // No new or changed events, or the response did not parse: the date view is
                // reloaded from the table whatever tab is selected, and column_selected keeps its
                // value.
                try {
                    listcategoria.clear();
                    adapterCategoria.clear();
                    GV.setAdapter(null);
                } catch (Exception e) {
                }

                DateEvents();
                swipeLayout.setRefreshing(false);
            }

        }

    }

    /**
     * Returns false when a row with this id already carries exactly this updatedOn, so the caller
     * skips the event. Otherwise it deletes any row with the id and returns true, which makes the
     * caller's insert act as a replace. An id seen for the first time deletes nothing and also
     * returns true. updatedOn is compared as text, so it must be normalized the same way on every
     * download.
     */
    public boolean isUpdatedEvent(String ID, String updated_on){
        BDKure bd = new BDKure(getApplicationContext(), null);
        SQLiteDatabase db = bd.getReadableDatabase();

        Cursor cursor = db.rawQuery("Select id From " +
                "TablaDatosCalendario Where id=? And updatedOn = ?", new String[]{ID, updated_on});

        if(cursor.moveToFirst()){
            db.close();
            return false;
        }else{
            db = bd.getWritableDatabase();
            db.delete("TablaDatosCalendario", "id=?", new String[]{ID});
            db.close();
            return true;
        }
    }

    /**
     * Parses the results array of the events response and writes each new or changed event. A
     * JSONException from a required key (id, updatedOn, status, startsOn, endsOn, name, address)
     * ends the loop and makes the method return false, while rows inserted earlier in the loop
     * stay written.
     */
    public boolean ParsearJSON_Events_and_Save(String response) {
        BDKure bd = new BDKure(this, null);
        SQLiteDatabase db = bd.getWritableDatabase();
        ContentValues values = new ContentValues();
        boolean resp = false;

        try {
            JSONObject dataJSON = new JSONObject(response);
            // results is read as text and parsed again as an array; a value that is not an array
            // throws and leads to false.
            String inputJSON = dataJSON.getString("results");
            JSONArray default_array = new JSONArray(inputJSON);

            for (int j = 0; j < default_array.length(); j++) {

                JSONObject event = default_array.getJSONObject(j);

                String ID = event.getString("id");

                String updated_on = event.getString("updatedOn");

                // Split at T and the .0000000 fraction removed, so text shaped like dateT
                // time.0000000 becomes "date time", the form stored here and compared by
                // isUpdatedEvent.
                String[] date = updated_on.split("T");
                date[1] = date[1].replace(".0000000","");
                updated_on = date[0] + " " + date[1];

                Log.e("update", updated_on);

                if(isUpdatedEvent(ID, updated_on)){

                    String status = event.getString("status");

                    // startsOn and endsOn are split the same way into a date for start or end and
                    // a time for time_start or time_end, with the text .000000 removed from the
                    // time. The loaders later join end and time_end and compare the result with
                    // getDateTime.
                    date = event.getString("startsOn").split("T");
                    String start = date[0];
                    date[1] = date[1].replace(".000000","");
                    String time_start = date[1]; //here we have the start time

                    date = event.getString("endsOn").split("T");
                    String end = date[0];
                    date[1] = date[1].replace(".000000","");
                    String time_end = date[1]; //here het the end time

                    String title = event.getString("name");

                    // Optional fields fall back to the empty string. JSONObject.getString throws
                    // for an absent key, and each catch turns that into the default.
                    String desc = "";
                    try {
                        desc = event.getString("description");
                    } catch (Exception e) {
                        desc = "";
                    }

                    String webUrl = "";
                    try {
                        webUrl = event.getString("webUrl");
                    } catch (Exception e) {
                        webUrl = "";
                    }

                    String phone = "";
                    try {
                        phone = event.getString("phone");
                    } catch (Exception e) {
                        phone = "";
                    }

                    String email = "";
                    try {
                        email = event.getString("email");
                    } catch (Exception e) {
                        email = "";
                    }

                    String facebook = "";
                    try {
                        facebook = event.getString("facebookUrl");
                    } catch (Exception e) {
                        facebook = "";
                    }

                    String twitter = "";
                    try {
                        twitter = event.getString("twitterUrl");
                    } catch (Exception e) {
                        twitter = "";
                    }

                    String sharable = "";
                    try {
                        sharable = event.getString("shareableUrl");
                    } catch (Exception e) {
                        sharable = "";
                    }

                    JSONObject direction_json = null;
                    // address is required. It is read as text and then parsed as an object; if
                    // that parse fails, direction_json stays null, every sub-field lookup below
                    // throws, and each field falls back to its default.
                    String address = event.getString("address");
                    String address1 = "";
                    try {
                        direction_json = new JSONObject(address);
                        address1 = direction_json.getString("address1");
                    } catch (Exception e) {
                        address1 = "";
                    }

                    String address2 = "";
                    try {
                        address2 = direction_json.getString("address2");
                    } catch (Exception e) {
                        address2 = "";
                    }

                    String city = "";
                    try {
                        city = direction_json.getString("city");
                    } catch (Exception e) {
                        city = "";
                    }

                    String state = "";
                    try {
                        state = direction_json.getString("state");
                    } catch (Exception e) {
                        state = "";
                    }

                    String country = "";
                    try {
                        country = direction_json.getString("country");
                    } catch (Exception e) {
                        country = "";
                    }

                    // A missing coordinate is stored as "0.0", the value the loaders treat as no
                    // location.
                    String latitude = "0.0";
                    try {
                        latitude = direction_json.getString("latitude");
                    } catch (Exception e) {
                        latitude = "0.0";
                    }

                    String longitude = "0.0";
                    try {
                        longitude = direction_json.getString("longitude");
                    } catch (Exception e) {
                        longitude = "0.0";
                    }

                    String zip = "";
                    try {
                        zip = direction_json.getString("zip");
                    } catch (Exception e) {
                        zip = "";
                    }

                    String addressDesc = "";
                    try {
                        addressDesc = direction_json.getString("description");
                    } catch (Exception e) {
                        addressDesc = "";
                    }

                    String image = "";
                    try {
                        image = event.getString("imageUrl");
                    } catch (Exception e) {
                        image = "";
                    }

                    // categoryIds arrives as a JSON array. Its text form, such as [3,12], loses
                    // the brackets to become 3,12, the layout the LIKE in getByCategory matches
                    // against. A missing key stores the empty string, which no category matches.
                    String categories = "";
                    try {
                        categories = event.getString("categoryIds");
                        categories = categories.replace("[","");
                        categories = categories.replace("]","");
                    } catch (Exception e) {
                        categories = "";
                    }

                    // values is reused for every event, but every key is put again on each pass,
                    // so no field of an earlier event carries over.
                    values.put("ID", ID);
                    values.put("tittle", title);
                    values.put("start", start);
                    values.put("end", end);
                    values.put("description", desc);

                    values.put("status", status);
                    values.put("updatedOn", updated_on);
                    values.put("imgUrl", image);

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
                    values.put("email", email);
                    values.put("facebookUrl", facebook);
                    values.put("twitterUrl", twitter);
                    values.put("pinterestUrl", "");
                    values.put("instagramUrl", "");

                    values.put("categoryIds", categories);

                    values.put("time_start", time_start);
                    values.put("time_end", time_end);

                    // pinterestUrl, instagramUrl and show are written with fixed values for every
                    // event.
                    values.put("show", "1");

                    values.put("shareableUrl", sharable);

                    //here we insert the data
                    db.insert( "TablaDatosCalendario", null, values );
                    // Set once at least one event was new or changed and reached insert.
                    resp = true;

                }else{
                    Log.d("mensaje", "no se actualizo esta posicion: " + j);
                }


            }

        } catch (JSONException e) {
            e.printStackTrace();
            resp = false;
        }
        // Reached on both the success path and the JSONException path.
        db.close();
        return resp;
    }

    //------------Here is the categories JSON--------------------------
    public boolean isUpdatedCategory(String ID, String updated_on){
        // Same rule as isUpdatedEvent, applied to categories: false when id and updatedOn already
        // match, otherwise any row with the id is deleted and true is returned so the caller
        // inserts the category again.
        BDKure bd = new BDKure(getApplicationContext(), null);
        SQLiteDatabase db = bd.getReadableDatabase();

        Cursor cursor = db.rawQuery("Select id From TablaDatosCategory" +
                " Where id=? And updatedOn = ?", new String[]{ID, updated_on});

        if(cursor.moveToFirst()){
            return false;
        }else{
            db = bd.getWritableDatabase();
            db.delete("TablaDatosCategory", "id=?", new String[]{ID});
            return true;
        }
    }

    /**
     * Writes new or changed categories to TablaDatosCategory, normalizing updatedOn the same way
     * as events. A JSONException ends the loop; categories written before it stay, and the return
     * value tells whether any category reached insert.
     */
    public boolean ParsearJSON_Events_Categories(String response) {
        BDKure bd = new BDKure(this, null);
        SQLiteDatabase db = bd.getWritableDatabase();
        ContentValues values = new ContentValues();
        boolean resp = false;

        try {
            JSONObject dataJSON = new JSONObject(response);
            String inputJSON = dataJSON.getString("results");
            JSONArray default_array = new JSONArray(inputJSON);

            for (int j = 0; j < default_array.length(); j++) {

                JSONObject category = default_array.getJSONObject(j);

                String ID = category.getString("id");

                String updated_on = category.getString("updatedOn");
                // Same T split and .0000000 removal as for events, so isUpdatedCategory compares
                // text in the stored form.
                String[] date = updated_on.split("T");
                date[1] = date[1].replace(".0000000","");
                updated_on = date[0] + " " + date[1];

                if (isUpdatedCategory(ID, updated_on)){
                    // name, type and status are required; a missing one throws and ends the loop.
                    String title = category.getString("name");
                    String type = category.getString("type");
                    String status = category.getString("status");

                    //ID, tittle, type, status, updatedOn
                    values.put("ID", ID);
                    values.put("tittle", title);
                    values.put("type", type);
                    values.put("status", status);
                    values.put("updatedOn", updated_on);

                    //here we insert the data
                    db.insert( "TablaDatosCategory", null, values );
                    resp = true;
                }else{
                    Log.d("mensaje", "no se actualizo esta posicion: " + j);
                }

            }

        } catch (JSONException e) {
            e.printStackTrace();
        }
        db.close();
        return resp;
    }


}
