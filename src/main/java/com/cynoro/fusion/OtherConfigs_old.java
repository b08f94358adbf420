/*
 * Shows the active regions from a web service in a list whose footer holds six notification
 * switches, then sets those switches from the account's saved preferences. onCreate starts
 * getRegions, whose onPostExecute binds the list and starts getAccountPref. That task
 * authenticates with the device credentials read by getAccountParameters, fetches the preferences
 * with the returned session, and hands them to AccountPreferencesParser on the UI thread.
 * UpdateRegions_Notifications runs the same authentication and sends the switch states built by
 * getPreferencesSwitches. The tasks share the dialog, session, credential and respAccountPref
 * fields, and the allRegions switch greys out the region rows while it is on.
 */
package com.cynoro.fusion;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.CompoundButton;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.Switch;
import android.widget.Toast;

import com.cynoro.libraries.fusion.Adapter_regions;
import com.cynoro.libraries.fusion.BDKure;
import com.cynoro.libraries.fusion.Container_Regions;
import com.cynoro.libraries.fusion.ManejadorHttp;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class OtherConfigs_old extends AppCompatActivity {
    Adapter_regions adapter;
    ListView lstRegions;
    /**
     * allRegions sits in the activity layout, while the other six switches live in the list footer
     * inflated in onCreate and are found through that footer view.
     */
    Switch allRegions,envoy,events,products,points,promotions,purchases;
    /**
     * Shared by the tasks: getRegions shows it, and getAccountPref, which has no onPreExecute of
     * its own, dismisses it, so one dialog stays up across both requests.
     */
    ProgressDialog dialog;
    String Link="https://api.service.example/api/v1/region?format=json";
    /**
     * Filled by RegionParser in the background or by ShowResult; the row loops rely on list
     * position getFirstVisiblePosition() + k being index first + k here.
     */
    ArrayList<Container_Regions> regions;
    /**
     * They stay empty strings when TablaDatosSessionDevice has no row, and are then sent as they
     * are to the auth endpoint.
     */
    private String deviceId="", deviceKey="";
    /**
     * Session id from the device auth response; each task overwrites it before its preferences
     * request.
     */
    String session="";
    String AuthLink="https://api.service.example/api/v1/device/auth?format=json";
    String linkAccountPreferences="https://api.service.example/api/v1/account/pref?format=json";
    /**
     * Written in getAccountPref's background step and read in its onPostExecute; if authentication
     * fails it keeps its previous value, which starts as an empty string.
     */
    String respAccountPref="";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Typeface typeface = Typeface.createFromAsset(getAssets(), getString(R.string.tipografia));

        setContentView(R.layout.activity_other_configs);
        lstRegions = (ListView)findViewById(R.id.listRegions);
        // The footer is built here, before any adapter is set, so the six switch fields are
        // non-null by the time the tasks read or set them.
        View view = LayoutInflater.from(getApplicationContext()).inflate(R.layout.footer_relative_other_configs, null);
        regions = new ArrayList<>();

        envoy = (Switch)view.findViewById(R.id.SwEnvoy);
        envoy.setTypeface(typeface);

        events = (Switch)view.findViewById(R.id.SwEvents);
        events.setTypeface(typeface);

        products = (Switch)view.findViewById(R.id.SwProduc);
        products.setTypeface(typeface);

        points = (Switch)view.findViewById(R.id.SwPoints);
        points.setTypeface(typeface);

        promotions = (Switch)view.findViewById(R.id.Swpromo);
        promotions.setTypeface(typeface);

        purchases = (Switch)view.findViewById(R.id.SwPurchases);
        purchases.setTypeface(typeface);

        // The footer follows the last adapter item, which is why the row loops stop at
        // shownRegionRows() rather than getChildCount().
        lstRegions.addFooterView(view);

        allRegions = (Switch)findViewById(R.id.switchAllRegions);
        allRegions.setTypeface(typeface);
        // This also fires when AccountPreferencesParser calls allRegions.setChecked(true), so
        // loading a preference with every region on greys out the rows too.
        allRegions.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                if(b){
                    setDisable();
                }else{
                    setEnable();
                }

            }
        });

        // Starts the load chain; doInBackground ignores the argument.
        new getRegions().execute("");
    }

    /**
     * The laid-out children that are region rows: child k shows region getFirstVisiblePosition() + k,
     * and the children past the last region are the footer.
     */
    int shownRegionRows(){
        // For example, with 10 regions, first visible position 8 and 3 laid-out children, this
        // gives min(3, 10 - 8) = 2, so children 0 and 1 are region rows and child 2 is the footer.
        return Math.min(lstRegions.getChildCount(), regions.size() - lstRegions.getFirstVisiblePosition());
    }
    public void setDisable(){
        // Before the adapter has laid out any rows the count is 0 and nothing changes; rows not
        // laid out at the time of the call are not touched either.
        if(lstRegions.getChildCount()>0){
            // The bound stops at the last region row to skip the footer switches. Each row is
            // assumed to be a RelativeLayout whose first child is its Switch.
            for (int i = 0; i < shownRegionRows(); i++) {
                RelativeLayout rl = (RelativeLayout) lstRegions.getChildAt(i);
                Switch regionsSwitch = (Switch) rl.getChildAt(0);
                regionsSwitch.setEnabled(false);
                // Dimming the whole row shows the disabled state along with the disabled switch;
                // setEnable restores alpha 1.
                rl.setAlpha(0.3f);
            }
        }
    }
    /**
     * Mirror of setDisable, called when allRegions turns off, over the same laid-out region rows.
     */
    public void setEnable(){
        if(lstRegions.getChildCount()>0){
            for (int i = 0; i < shownRegionRows(); i++) {
                RelativeLayout rl = (RelativeLayout) lstRegions.getChildAt(i);
                Switch regionsSwitch = (Switch) rl.getChildAt(0);
                regionsSwitch.setEnabled(true);
                rl.setAlpha(1);
            }
        }
    }

    /**
     * Reads "results" as a string and reparses it as an array, keeping only entries whose status
     * is "1"; for example results with id 3 at status "1" and id 4 at status "0" add only region
     * 3. A JSONException returns false, but entries added before the bad one stay in regions.
     */
    public boolean RegionParser(String json){
        try {
            JSONObject obp = new JSONObject(json);
            String response = obp.getString("results");
            JSONArray objects = new JSONArray(response);
            for(int i=0;i<objects.length();i++){
                JSONObject product = objects.getJSONObject(i);
                String id = product.getString("id");
                String name = product.getString("name");
                String status = product.getString("status");
                if(status.equals("1")){
                    regions.add(new Container_Regions(id,name,status,false));
                }
            }
            return true;
        } catch (JSONException e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * Called when RegionParser succeeded; regions may still be empty if no entry had status "1".
     */
    public void ShowResultEventClick(){
        adapter = new Adapter_regions(this, regions);
        lstRegions.setAdapter(adapter);
        lstRegions.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {}
        });
    }
    /**
     * Called on parse failure: appends one entry with empty id, name and status and true as the
     * last argument, so the list has at least that entry.
     */
    public void ShowResult(){
        regions.add(new Container_Regions("","","",true));
        adapter = new Adapter_regions(this, regions);
        lstRegions.setAdapter(adapter);
    }

    /**
     * doInBackground does the HTTP request and parsing off the UI thread; the list is only bound
     * in onPostExecute on the UI thread.
     */
    public class getRegions extends AsyncTask<String, String, Boolean> {
        @Override
        protected void onPreExecute() {
            dialog = new ProgressDialog(OtherConfigs_old.this);
            dialog.setMessage("Pleas Wait");
            dialog.setCancelable(false);
            // Cancel cancels the task; AsyncTask then calls onCancelled instead of onPostExecute,
            // so the list is not bound and getAccountPref is never started.
            dialog.setButton(DialogInterface.BUTTON_POSITIVE, "Cancel", new DialogInterface.OnClickListener()
            {
                @Override
                public void onClick(DialogInterface arg0, int arg1) {
                    arg0.dismiss();
                    cancel(true);
                }
            });

            dialog.show();
        }

        @Override
        protected Boolean doInBackground(String... strings) {
            ManejadorHttp http = new ManejadorHttp();
            // Link is fetched without credentials, and the whole response body goes to
            // RegionParser.
            String resp = http.getDataByContentType(Link);
            Log.e("resp", resp);
            return RegionParser(resp);
        }

        @Override
        protected void onPostExecute(Boolean aBoolean) {
            if(aBoolean){
                //si si me pudo conseguir las regiones
                ShowResultEventClick();
            }else{
                //si no pude conseguir las regiones
                ShowResult();
            }
            // Started in both outcomes, so preferences load even when only ShowResult's empty
            // entry is shown; it relies on the dialog from onPreExecute still being open, since
            // getAccountPref dismisses it.
            new getAccountPref().execute();
        }
    }



    /**
     * Reads the first row's DeviceId and DeviceKey into the fields; with no row the fields keep
     * their current values. Both tasks call it from doInBackground, so the database read runs off
     * the UI thread.
     */
    public void getAccountParameters(){
        BDKure con= new BDKure(OtherConfigs_old.this,null);
        SQLiteDatabase db= con.getReadableDatabase();
        Cursor cursor=db.rawQuery("SELECT DeviceId,DeviceKey FROM TablaDatosSessionDevice", null);
        if(cursor.moveToFirst()){
            deviceId=cursor.getString(0);
            deviceKey=cursor.getString(1);
        }
        Log.e("llaves", deviceId);
        db.close();
    }

    /**
     * Runs on the UI thread from getAccountPref.onPostExecute, after the list is bound. Each
     * notify flag can only turn its switch on, never off, and a missing flag throws JSONException,
     * returning false with the switches set so far left on.
     */
    public boolean AccountPreferencesParser(String json){
        try {
            JSONObject obp = new JSONObject(json);
            String response = obp.getString("result");
            JSONObject objects = new JSONObject(response);

            Log.e("response", response);

            if(objects.getBoolean("notifyEnvoyPoints")){
                envoy.setChecked(true);
            }

            if(objects.getBoolean("notifyEvents")){
                events.setChecked(true);
            }

            if(objects.getBoolean("notifyPoints")){
                points.setChecked(true);
            }

            if(objects.getBoolean("notifyProducts")){
                products.setChecked(true);
            }

            if(objects.getBoolean("notifyPromotions")){
                promotions.setChecked(true);
            }

            if(objects.getBoolean("notifyPurchases")){
                purchases.setChecked(true);
            }


            try{
                // regionIds is read as text, so a JSON array such as [3,5] arrives as "[3,5]" and
                // the brackets are stripped to "3,5". If the key is missing or anything in this
                // block throws, the catch treats it as all regions and turns allRegions on.
                String array = objects.getString("regionIds");
                array= array.replace("[","");
                array=array.replace("]","");

                // Child k shows region first + k; the footer added in onCreate follows the last
                // region, so it is excluded here. getChildCount() only counts rows the ListView
                // has currently laid out, so regionSet can be smaller than regions.size().
                int first = lstRegions.getFirstVisiblePosition();
                // Only rows laid out right now are compared, so a matching region scrolled out of
                // view is neither counted nor switched on.
                int regionSet = shownRegionRows();
                int count = 0;

                // Each row's id is looked up among the ids in the response, in any order. For
                // example, rows 3,5,7 and "[7,3,5]" give count 3, which equals regionSet, so
                // allRegions is turned on.
                if(array.contains(",")){
                    //hay mas de 1
                    String[] regionesArray = array.split(",");
                    //comparamos si son iguales al numero de regiones
                    for (int k = 0; k < regionSet; k++) {
                        // The split pieces are compared as exact strings, so "3, 5" yields " 5",
                        // which does not match a row whose id is "5".
                        String regionIdSet = regions.get(first + k).getId();
                        if(Arrays.asList(regionesArray).contains(regionIdSet)){
                            count++;
                        }
                    }
                    // When only some rows match, only those rows are switched on.
                    if(!(count == regionSet)){
                        // Only the matching laid-out rows are switched on; rows whose ids are
                        // absent keep their current state.
                        for (int k = 0; k < regionSet; k++) {
                            String regionIdSet = regions.get(first + k).getId();
                            if(Arrays.asList(regionesArray).contains(regionIdSet)){
                                RelativeLayout rl = (RelativeLayout) lstRegions.getChildAt(k);
                                Switch SW = (Switch)rl.getChildAt(0);
                                SW.setChecked(true);
                            }
                        }
                    }else{
                        // Every shown row matched. This also happens when regionSet is 0, since
                        // count and regionSet are then both 0, and the allRegions listener greys
                        // out the rows.
                        allRegions.setChecked(true);
                    }

                }else{
                    //es 1
                    //comparamos si son iguales al numero de regiones
                    for (int k = 0; k < regionSet; k++) {
                        // A single id with no comma is compared whole; for example "7" matches
                        // only a row whose id is "7", and "[]" becomes "", which matches no row
                        // with a non-empty id.
                        String regionIdSet = regions.get(first + k).getId();
                        if(regionIdSet.equals(array)){
                            count++;
                        }
                    }

                    // With one id, count equals regionSet for instance when one row is shown and
                    // it matches, or when no rows are shown.
                    if(!(count == regionSet)){

                        for (int k = 0; k < regionSet; k++) {
                            String regionIdSet = regions.get(first + k).getId();
                            if(regionIdSet.equals(array)){
                                RelativeLayout rl = (RelativeLayout) lstRegions.getChildAt(k);
                                Switch SW = (Switch)rl.getChildAt(0);
                                SW.setChecked(true);
                            }
                        }

                    }else{
                        allRegions.setChecked(true);
                    }
                }
            }catch(Exception e){
                //es que tiene todas las regiones
                allRegions.setChecked(true);
            }
            return true;
        } catch (JSONException e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * First authenticates with the stored device id and key to get a session, then sends
     * getPreferencesSwitches() with that session. The Boolean result is true when something inside
     * the try failed.
     */
    public class UpdateRegions_Notifications extends AsyncTask<String,String,Boolean>{
        @Override
        protected void onPreExecute() {
            dialog = new ProgressDialog(OtherConfigs_old.this);
            dialog.setMessage("Updating Preferences, pleas wait");
            dialog.setCancelable(false);
            dialog.setButton(DialogInterface.BUTTON_POSITIVE, "Cancel", new DialogInterface.OnClickListener()
            {
                @Override
                public void onClick(DialogInterface arg0, int arg1) {
                    arg0.dismiss();
                    cancel(true);
                }
            });

            dialog.show();
        }

        @Override
        protected Boolean doInBackground(String... strings) {
            ManejadorHttp http = new ManejadorHttp();
            getAccountParameters();
                BasicNameValuePair skey = new BasicNameValuePair("deviceId", deviceId);
                BasicNameValuePair dkey = new BasicNameValuePair("deviceKey", deviceKey);
                List<NameValuePair> parametros = new ArrayList<NameValuePair>();
                parametros.add(skey);
                parametros.add(dkey);
                // The response must be a JSON object with sessionId for the next request; without
                // it the parse throws and flag is set.
                String resp = http.ObtenerDatosPagina(AuthLink, parametros);
                boolean flag = false;
                try {
                    JSONObject obp = new JSONObject(resp);
                    session = obp.getString("sessionId");
                    // getPreferencesSwitches reads the switches and list rows, and here it is
                    // called from doInBackground.
                    List<NameValuePair> parametros1 = getPreferencesSwitches();
                    respAccountPref=http.ObtenerDatosPaginaHeader(linkAccountPreferences,
                            parametros1, session);
                    Log.e("respFinal", respAccountPref);
                } catch (Exception e) {
                    flag = true;
                }
            // Exceptions from the auth parse or the preferences request end here as true; the
            // database read and auth call above sit outside the try.
            return flag;
        }

        @Override
        protected void onPostExecute(Boolean aBoolean) {
            dialog.dismiss();
            // false means no exception, so the toast appears only after the preferences request
            // returned.
            if(!aBoolean){

                showUpdateMessage();
            }
        }
    }

    /**
     * All six notify keys are always present with "0", replaced by "1" for each checked footer
     * switch. regionIds is added only while allRegions is off, so a request with all regions on
     * carries no regionIds.
     */
    public List<NameValuePair> getPreferencesSwitches(){

        BasicNameValuePair envoy1 = new BasicNameValuePair("notifyEnvoyPoints", "0");
        BasicNameValuePair events1 = new BasicNameValuePair("notifyEvents", "0");
        BasicNameValuePair products1 = new BasicNameValuePair("notifyProducts", "0");
        BasicNameValuePair points1 = new BasicNameValuePair("notifyPoints", "0");
        BasicNameValuePair promotions1 = new BasicNameValuePair("notifyPromotions", "0");
        BasicNameValuePair purchases1 = new BasicNameValuePair("notifyPurchases", "0");
        List<NameValuePair> parametros = new ArrayList<NameValuePair>();

        if(envoy.isChecked()){
            Log.e("msj", "entre");
            envoy1 = new BasicNameValuePair("notifyEnvoyPoints", "1");
        }

        if(events.isChecked()){
            Log.e("msj", "entre");
            events1 = new BasicNameValuePair("notifyEvents", "1");
        }

        if(products.isChecked()){
            Log.e("msj", "entre");
            products1 = new BasicNameValuePair("notifyProducts", "1");
        }

        if(points.isChecked()){
            Log.e("msj", "entre");
            points1 = new BasicNameValuePair("notifyPoints", "1");
        }

        if(promotions.isChecked()){
            Log.e("msj", "entre");
            promotions1 = new BasicNameValuePair("notifyPromotions", "1");
        }

        if(purchases.isChecked()){
            Log.e("msj", "entre");
            purchases1 = new BasicNameValuePair("notifyPurchases", "1");
        }

        parametros.add(envoy1);
        parametros.add(events1);
        parametros.add(products1);
        parametros.add(points1);
        parametros.add(promotions1);
        parametros.add(purchases1);


        // Child k shows region first + k; the children past the last region are the footer.
        int first = lstRegions.getFirstVisiblePosition();
        int regionSet = shownRegionRows();

        if(!allRegions.isChecked()){
            //si no estan todos los switch prendidos..
            ArrayList<String> selected = new ArrayList<>();
            // Only laid-out rows are inspected, so checked switches in rows scrolled out of view
            // are not sent.
            for (int k = 0; k < regionSet; k++) {
                RelativeLayout rl = (RelativeLayout) lstRegions.getChildAt(k);
                Switch SW = (Switch)rl.getChildAt(0);
                if(SW.isChecked()){
                    selected.add(regions.get(first + k).getId());
                }
            }

            //PREGUNTAMOS SI EL ARRAY ESTA VACIO, SI ENCONTRO COINCIDENCIAS...
            String array="[";
            if(selected.size()>0){
                //hay 1 o mas


                for (int i = 0; i <selected.size() ; i++) {
                    // Joins the selected ids into a bracketed list; for example ids 3 and 7 give
                    // "[3,7]", and a single id 5 gives "[5]".
                    array=array+selected.get(i);
                    if(i==selected.size()-1){
                        array=array+"]";
                    }else{
                        array=array+",";
                    }
                }


                //arreglo lleno
                parametros.add(new BasicNameValuePair("regionIds", array));
            }else{
                //array vacio, entonces ponemos un 0 por cada region
                for (int i = 0; i <regions.size() ; i++) {
                    // With no row checked, one 0 is sent per entry of regions, not per shown row;
                    // for example 3 regions give "[0,0,0]". If regions is empty the loop does not
                    // run and the value stays "[".
                    array=array+0;
                    if(i==regions.size()-1){
                        array=array+"]";
                    }else{
                        array=array+",";
                    }
                }

                //arreglo lleno
                parametros.add(new BasicNameValuePair("regionIds", array));
            }

            Log.e("array", array);
        }

        return parametros;
    }
    public void showUpdateMessage(){
        Toast.makeText(getApplicationContext(), "Preferences Updated", Toast.LENGTH_LONG).show();
    }

    /**
     * Authenticates as UpdateRegions_Notifications does, then requests linkAccountPreferences with
     * GET and the session, leaving the body in respAccountPref for onPostExecute.
     */
    public class getAccountPref extends AsyncTask<String,String,Boolean>{
        @Override
        protected Boolean doInBackground(String... strings) {
            ManejadorHttp http = new ManejadorHttp();
            getAccountParameters();
            BasicNameValuePair skey = new BasicNameValuePair("deviceId", deviceId);
            BasicNameValuePair dkey = new BasicNameValuePair("deviceKey", deviceKey);
            List<NameValuePair> parametros = new ArrayList<NameValuePair>();
            parametros.add(skey);
            parametros.add(dkey);
            String resp = http.ObtenerDatosPagina(AuthLink, parametros);
            boolean flag = false;
            try {
                JSONObject obp = new JSONObject(resp);
                session = obp.getString("sessionId");
                respAccountPref = http.ObtenerDatosPaginaGETHeader(linkAccountPreferences, session);
            } catch (Exception e) {
                flag = true;
            }
            return flag;
        }

        @Override
        protected void onPostExecute(Boolean aBoolean) {
            // Closes the dialog opened by getRegions.onPreExecute. The parse that follows runs
            // even when doInBackground returned true; an empty or non-JSON respAccountPref makes
            // the parser return false with no switch changed.
            dialog.dismiss();

            //hacer el parser
            AccountPreferencesParser(respAccountPref);
        }
    }
}
