/*
 * Shows the envoy invites stored in the local BDKure database as a list and refreshes them from
 * the server on pull-to-refresh. On creation, getCurrentInvites reads TablaDatosEnvoyInvite off
 * the UI thread and shows either the rows or a single placeholder row. A swipe runs getNewInvites,
 * which trades the stored device id and key for a session id and fetches the invites changed since
 * the stored until. It then writes the new or changed rows, and when anything was written the list
 * is cleared and reloaded from the table. ctx is set only by initFragment_Invites and is used by
 * the dialog and the adapters, so that call has to come before the view is created.
 */
package com.cynoro.fusion;

import android.app.Fragment;
import android.app.ProgressDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.location.Location;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import com.cynoro.libraries.fusion.Adapter_EnvoyInvites;
import com.cynoro.libraries.fusion.BDKure;
import com.cynoro.libraries.fusion.Container_EnvoyInvites;
import com.cynoro.libraries.fusion.GeoposicionAmetros;
import com.cynoro.libraries.fusion.ManejadorHttp;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Fragment_Invites extends Fragment {

    /**
     * Used for the progress dialog and both adapters; it is assigned only in initFragment_Invites.
     */
    Context ctx;
    ListView lv_promo;
    Adapter_EnvoyInvites adapter;
    /**
     * The rows behind the list. The adapter, the item click handler and both tasks share it, and
     * the click handler indexes it by list position.
     */
    ArrayList<Container_EnvoyInvites> list_invites;
    ArrayList<Container_EnvoyInvites> list_invites_copy;
    SwipeRefreshLayout swipeLayout;
    Location loc;

    /**
     * link_EnvoyInvite ends in "since=" so the until stored by the home sync can be appended
     * directly.
     */
    String Auth = "device/auth?format=json",link_EnvoyInvite = "account/envoy/invites?format=json&since=";
    List<NameValuePair> val = new ArrayList<NameValuePair>();
    /**
     * Filled by getAccountParameters from TablaDatosSessionDevice. They stay null when that table
     * is empty.
     */
    String deviceId,deviceKey;
    ArrayList<Double> posiciones = new ArrayList<Double>();
    boolean wichButton = true;


    /**
     * Read from resources in onCreateView; the Auth and link_EnvoyInvite paths are appended to it.
     */
    String api_url = "";

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootview = inflater.inflate(R.layout.activity_fragment_promotions, container, false);
        super.onCreate(savedInstanceState);

        this.api_url = getString(R.string.url_api_kure);
        loc = GeoposicionAmetros.ObtenerUltimaInstanciaPosicion(getActivity().getApplicationContext());
        lv_promo = (ListView) rootview.findViewById(R.id.list_promo);

        list_invites = new ArrayList<Container_EnvoyInvites>();

        //Configurando Pull To refresh.

        swipeLayout = (SwipeRefreshLayout) rootview.findViewById(R.id.swipe_container);
        swipeLayout.setColorSchemeResources(android.R.color.holo_red_light, android.R.color.holo_blue_light,
                android.R.color.holo_green_light, android.R.color.holo_orange_light);

        swipeLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // getNewInvites turns the spinner off in onPostExecute, whether or not anything
                // changed.
                swipeLayout.setRefreshing(true);
                new getNewInvites().execute();
            }
        });

        // The first load comes only from the local table; the server is contacted only on a swipe.
        new getCurrentInvites().execute(wichButton);
        return rootview;
    }

    public void initFragment_Invites(Context ctx)
    {
        this.ctx = ctx;
    }



    /**
     * Returns the device's default zone id; getEnvoyInvites uses it to move expiry times out of
     * UTC.
     */
    public String getTimeZone(){
        TimeZone tz = TimeZone.getDefault();
        Log.d("TimeZone", "TimeZone   "+tz.getDisplayName(false, TimeZone.SHORT, Locale.getDefault())+", large: "+tz.getDisplayName(false, TimeZone.LONG, Locale.getDefault())+", Timezon id : " +tz.getID());
        Log.d("TimeZone con true","TimeZone   "+tz.getDisplayName(true, TimeZone.SHORT, Locale.getDefault())+", large: "+tz.getDisplayName(true, TimeZone.LONG, Locale.getDefault())+", Timezon id : " +tz.getID() );
        return tz.getID();
    }

    /**
     * Reads datetime as UTC in "yyyy-MM-dd HH:mm:ss" and writes it in zone tz with a 24-hour
     * clock, e.g. 10:00:00 UTC comes out as 05:00:00 for a zone at UTC-5. Unparseable input is
     * returned unchanged; an unknown tz id gives GMT.
     */
    public String ConvertToTimeZone(String tz,String datetime) {
        SimpleDateFormat inputFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        inputFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
        try {
            Date date = inputFormat.parse(datetime);
            Log.e("date in UTC",date.toString());
            TimeZone timeZone = TimeZone.getTimeZone(tz);
            SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
            simpleDateFormat.setTimeZone(timeZone);
            return simpleDateFormat.format(date);
        } catch (Exception e) {
            Log.d("bad DateTime",datetime);
            return datetime;
        }

    }

    /**
     * Builds the local time with the month and day padded to two digits but the hour, minute and
     * second left unpadded. For example, 9:05:07 comes out as "9:5:7".
     */
    public String getDateTime(){
        Calendar c = Calendar.getInstance();
        int mYear = c.get(Calendar.YEAR);
        int mMonth = c.get(Calendar.MONTH);
        int mDay = c.get(Calendar.DAY_OF_MONTH);
        int mHour = c.get(Calendar.HOUR_OF_DAY);
        int mMinute = c.get(Calendar.MINUTE);
        int mSecond = c.get(Calendar.SECOND);

        int month = mMonth + 1;

        String datetime = mYear + "-"
                + ((month <= 9) ? "0" + month : "" + month) + "-"
                + ((mDay <= 9) ? "0" + mDay : "" + mDay) + " "
                + mHour + ":" + mMinute + ":" + mSecond  ;
        Log.d("current time", datetime);
        return datetime;
    }

    /**
     * Parses getDateTime's string back in the default zone and returns its epoch milliseconds as
     * text. The unpadded time fields still parse, because numeric fields that are not adjacent
     * accept a variable width. It returns "0" if parsing fails.
     */
    public String getDateTimeMillis(){


        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        String timeString = "0";
        String dateTime = getDateTime();

        try {
            Date date = sdf.parse(dateTime);
            timeString = "" + date.getTime();
        } catch (ParseException e) {
        }

        Log.e("tiempo en millis", timeString);
        return timeString;

    }

    /**
     * A tap opens EnvoyPromotionsDetails with the id of the row at the tapped position in
     * list_invites.
     */
    public void ShowResults(){

        adapter = new Adapter_EnvoyInvites(ctx,list_invites);
        lv_promo.setAdapter(adapter);
        lv_promo.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int place, long l) {


                final Intent invites = new Intent(getActivity(),EnvoyPromotionsDetails.class);
                invites.putExtra("id",list_invites.get(place).getID());
                startActivity(invites);
            }
        });
    }

    /**
     * Runs on the background thread, so it only fills list_invites and leaves the views to
     * onPostExecute. It returns true when the table is empty, which makes the caller show the
     * placeholder. Otherwise it appends every row and returns false. It appends without clearing,
     * so callers clear the list first.
     */
    public boolean getEnvoyInvites(){

        BDKure BDKure = new BDKure(getActivity(),null);//obteniendo datos
        SQLiteDatabase db=BDKure.getReadableDatabase();

        Cursor cursor = db.rawQuery("Select * from TablaDatosEnvoyInvite", null);

        String timezone = getTimeZone();

        if(cursor.moveToFirst()){
            //codigo si hay datos

            do {

                // Column 5 holds expiresOn as UTC "yyyy-MM-dd HH:mm:ss". It is moved to the local
                // zone before it is reformatted.
                String datetime = cursor.getString(5);
                datetime = ConvertToTimeZone(timezone,datetime);

                try {
                    // Parsing with "yyyy-MM-dd" keeps only the date, at local midnight.
                    // Date.toString then gives "EEE MMM dd 00:00:00 zzz yyyy", and splitting on "
                    // 00:00:00 " leaves "EEE MMM dd" and "zzz yyyy". Word 1 of the second part is
                    // the year, so the result reads "EEE MMM dd, yyyy".
                    SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd");
                    datetime = format.parse(datetime).toString();//formateando la fecha.

                    datetime = datetime.replace("Z","");

                    String partes[] = datetime.split(" 00:00:00 ");
                    datetime = partes[0];//fecha de expiracion
                    datetime += ", " + partes[1].split(" ")[1];//año de expiracion
                } catch (ParseException e) {
                    e.printStackTrace();
                }

                // The trailing false marks a real invite, as opposed to the placeholder that
                // ShowResultError builds with true.
                list_invites.add(new Container_EnvoyInvites(
                        cursor.getString(0),//id
                        cursor.getString(1),//titulo
                        cursor.getString(2),//descriptcion
                        cursor.getString(3),//imageurl
                        cursor.getString(4),//qrimageurl
                        datetime,//datetime
                        cursor.getString(6),//invitetota
                        cursor.getString(7),//invitesused
                        cursor.getString(8),
                        cursor.getString(9),
                        cursor.getString(10),
                        false));
            } while (cursor.moveToNext());
        }else{
            //codigo si no hay datos
            return true;
        }

        return false;

    }

    /**
     * Called only when the table is empty, so the list holds just this entry: every field is empty
     * and the flag is true.
     */
    public void ShowResultError(){
        list_invites.add(new Container_EnvoyInvites("","","","","","","","","","","",true));
        adapter = new Adapter_EnvoyInvites(ctx,list_invites);
        lv_promo.setAdapter(adapter);
    }

    /**
     * Takes the first id/key pair. With no rows, deviceId and deviceKey keep their earlier values,
     * which start as null.
     */
    public void getAccountParameters(){
        BDKure BDKure = new BDKure(getActivity().getApplicationContext(),null);//obteniendo datos
        SQLiteDatabase db=BDKure.getReadableDatabase();

        Cursor cursor = db.rawQuery("SELECT DeviceId,DeviceKey FROM TablaDatosSessionDevice",null);

        if (cursor.moveToFirst()){
            deviceId=cursor.getString(0);
            deviceKey=cursor.getString(1);
        }
        Log.e("llaves", deviceId + "-" + deviceKey);

        db.close();

    }

    /**
     * The until of the last invites sync, as MainKure stored it; "0" when there is none.
     */
    public String getSinceEnvoyInvite(){
        BDKure BDKure = new BDKure(getActivity(),null);//obteniendo datos
        SQLiteDatabase db=BDKure.getReadableDatabase();

        Cursor cursor = db.rawQuery("SELECT until_envoyInvite FROM TablaDatosUntil",null);

        String since = "0";
        if (cursor.moveToFirst()){
            since = cursor.getString(0);
        }
        db.close();
        return since;
    }

    /**
     * Returns false when a row with this id and the same updatedOn already exists, because nothing
     * needs writing. Otherwise it deletes any row with this id and returns true, so the caller
     * inserts the fresh copy. For example, if id "7" is stored with updatedOn A and the server
     * sends B, the old row is deleted and the result is true.
     */
    public boolean isUpdatedEnvoyInvites(String id, String updatedOn){
        BDKure BDKure = new BDKure(getActivity(),null);//obteniendo datos
        SQLiteDatabase db=BDKure.getReadableDatabase();

        Cursor cursor =  db.rawQuery("Select Id From TablaDatosEnvoyInvite Where Id=? And updatedOn=?",new String[]{String.valueOf(id), String.valueOf(updatedOn)});


        if(cursor.moveToFirst()){
            db.close();
            return false;
        }else{
            db=BDKure.getWritableDatabase();//escritura
            db.delete("TablaDatosEnvoyInvite","Id=?",new String[]{String.valueOf(id)});
            db.close();
        }

        return true;

    }

    /**
     * Walks the "results" array and inserts each invite that isUpdatedEnvoyInvites reports as new
     * or changed. It returns true if at least one was written, and false if none were or the JSON
     * could not be read. Rows inserted before a JSONException stay in the table even though false
     * is returned.
     */
    public boolean EnvoyInviteParse(String jsonResult){

        boolean updated = false;

        try {

            JSONObject jsonObj = new JSONObject(jsonResult);
            String json = jsonObj.getString("results");

            JSONArray jsonArray = new JSONArray(json);

            BDKure BDKure = new BDKure(getActivity(),null);//obteniendo datos
            SQLiteDatabase db=BDKure.getWritableDatabase();//escritura
            // One ContentValues object is reused for every invite. Each key is put again on every
            // pass, so an insert carries only the current invite's values.
            ContentValues insertar = new ContentValues();


            int size = jsonArray.length();
            for (int i = 0; i < size; i++) {
                JSONObject idObject = jsonArray.getJSONObject(i);

                String id = idObject.getString("id");
                String updatedOn = idObject.getString("updatedOn");

                if(isUpdatedEnvoyInvites(id,updatedOn)){

                    String title =  idObject.getString("title");
                    String description =  idObject.getString("description");
                    String imageUrl =  idObject.getString("imageUrl");
                    String qrImageUrl =  idObject.getString("qrImageUrl");
                    String expiresOn =  idObject.getString("expiresOn");
                    String invitesTotal =  idObject.getString("invitesTotal");
                    String invitesUsed =  idObject.getString("invitesUsed");
                    String shareableUrl =  idObject.getString("shareableUrl");
                    String envoyFullName = "";


                    // envoyFullName may be absent from an invite; in that case it is stored as "".
                    try {
                        envoyFullName =  idObject.getString("envoyFullName");
                    }catch (Exception e){
                    }

                    insertar.put("Id",id);
                    insertar.put("title",title);
                    insertar.put("description",description);
                    insertar.put("imageUrl",imageUrl);
                    insertar.put("qrImageUrl",qrImageUrl);
                    insertar.put("expiresOn",expiresOn);
                    insertar.put("invitesTotal",invitesTotal);
                    insertar.put("invitesUsed",invitesUsed);
                    insertar.put("shareableUrl",shareableUrl);
                    insertar.put("envoyFullName",envoyFullName);
                    insertar.put("updatedOn",updatedOn);

                    long insertarAux = db.insert("TablaDatosEnvoyInvite",null,insertar);


                    Log.e("insertado envoyInvite", insertarAux + " si se pudo");

                    updated = true;

                }

            }

            db.close();


        } catch (JSONException e) {
            e.printStackTrace();
            Log.e("insertado redeem", "error insertando");
            return false;
        }


        return updated;

    }

    /**
     * Sends the device id and key to the device/auth endpoint and returns "sessionId" from the
     * JSON reply. Any exception while reading the reply, such as invalid JSON or a missing key,
     * gives "".
     */
    public String getSessionCookie(){

        getAccountParameters();

        // add your data
        BasicNameValuePair DeviceId = new BasicNameValuePair("deviceId", deviceId);
        BasicNameValuePair DeviceKey = new BasicNameValuePair("deviceKey", deviceKey);

        //build the list of expected parameters
        List<NameValuePair> params = new ArrayList<NameValuePair>();
        params.add(DeviceId);//initiating arrays with the auth codes
        params.add(DeviceKey);

        ManejadorHttp preparaHTTP= new ManejadorHttp();
        String results_AuthDevice=preparaHTTP.ObtenerDatosPagina(api_url + Auth, params);

        String sessionID = "";

        try {

            JSONObject jsonResp = new JSONObject(results_AuthDevice);
            sessionID = jsonResp.getString("sessionId");

        }catch (Exception e){

        }

        Log.d("auth",sessionID);

        return sessionID;
    }

    /**
     * Loads the stored invites behind a progress dialog that cannot be dismissed by back or
     * outside taps. Its only button cancels the task and finishes the host activity.
     */
    public class getCurrentInvites extends  AsyncTask<Boolean,String,Boolean>
    {
        ProgressDialog dialog;

        @Override
        protected void onPreExecute() {

            this.dialog = new ProgressDialog(ctx);
            this.dialog.setCancelable(false);
            this.dialog.setMessage(getString(R.string.Loading));
            this.dialog.setButton(DialogInterface.BUTTON_POSITIVE, getString(R.string.cancel), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int which) {
                    dialogInterface.dismiss();
                    // Cancelling the task means AsyncTask skips onPostExecute, so the list is
                    // never filled before the activity finishes.
                    cancel(true);
                    getActivity().finish();
                }
            });
            this.dialog.show();
        }

        @Override
        protected Boolean doInBackground(Boolean... params) {

             return getEnvoyInvites();

        }

        @Override
        protected void onPostExecute(Boolean aBoolean) {
            this.dialog.dismiss();
            // false means rows were loaded.
            if (!aBoolean)
            {
               ShowResults();
            }
            else
            {
                //no hay datos guardados
               ShowResultError();
            }
        }
    }

    /**
     * Does the database lookups, the authentication, the fetch and the parsing in doInBackground,
     * so none of that runs on the UI thread.
     */
    public class getNewInvites extends AsyncTask<String,String,Boolean>{

        @Override
        protected Boolean doInBackground(String... params) {

            // The stored until is appended after "since=", so a first sync with no row sends
            // since=0.
            String results = new ManejadorHttp().ObtenerDatosAccount(api_url + link_EnvoyInvite + getSinceEnvoyInvite(), getSessionCookie());

            return EnvoyInviteParse(results);

        }

        @Override
        protected void onPostExecute(Boolean isUpdated) {

            swipeLayout.setRefreshing(false);

            // The list is rebuilt only when something was written: it is cleared and the adapter
            // detached, then getCurrentInvites refills it from the table. When nothing changed,
            // the current rows, including a placeholder, stay shown.
            if (isUpdated)
            {

                list_invites.clear();
                lv_promo.setAdapter(null);
                adapter.clear();

                new getCurrentInvites().execute(wichButton);
            }


        }
    }
}
