/*
 * Home screen that shows the member card and point balances, mirrors several server feeds into
 * SQLite and badges unseen items. onCreate wires buttons to other screens, then InitMaster reads
 * the cached account row, draws the card (PonerImg) and, when online, runs the full sync
 * (HttpAsincrono) and re-authenticates (getInfoCurrrentAccount). PonerImg reads fields such as
 * firstname and url_card that getAccountInfoWithoutInternet fills, so that read comes first. Feed
 * parsers call an isUpdated helper that drops a stale row before inserting; the getCurrent methods
 * count rows still marked show '0' for the badges.
 */
package com.cynoro.fusion;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ContentProviderOperation;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.OperationApplicationException;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.location.Location;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.os.RemoteException;
import android.provider.ContactsContract;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.messaging.FirebaseMessaging;
import com.cynoro.libraries.fusion.BDKure;
import com.cynoro.libraries.fusion.GeoposicionAmetros;
import com.cynoro.libraries.fusion.ManejadorHttp;
import com.cynoro.libraries.fusion.TablaUsuario;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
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

//Clase Principal de Kure
public class MainKure_old extends AppCompatActivity{
    //Declaracion de TextViews
    TextView txtE, txtActivities,txtSt, txtNewP, txtForum,txtSo,txtPromo,txtQR,txtEn,txtL, lblEnvoy, lblLoyalty;
    //Declaracion de los numeros en rojo de cada boton
    TextView CounterEvent, CounterStore, CounterPromo,CounterNewProduct,CounterActivity;
    //Declaracion de Relative Layouts
    RelativeLayout btnNewPro, btnEvents,btnStores, btnSocial, btnForums, btnQR, btnPromotions,btnMyActivities,btnLoyalty,btnEnvoy;
    /**
     * A second tap target for the profile screen; it opens Perfil with the same request code 15 as
     * btnPerfil, so both paths reload through onActivityResult.
     */
    TextView btn_hidden;
    /**
     * Created in onCreate; the code here only dismisses it, on a failed account save, on an auth
     * response that is not valid JSON, and just before the first-sync dialog appears.
     */
    ProgressDialog dialog;

    //Conexion
    private String link_categories_events= "category?format=json";
    /**
     * Endpoint paths, each appended to url_api. Feeds read with getDataByContentType need no
     * session; the ones sent with the session header are the member-specific feeds.
     */
    private String link_events = "event?format=json";
    private String  link_businnes= "store?format=json";
    /**
     * Ends in "since=" so the stored mark since_promo can be appended; the first run appends "0".
     */
    private String link_promotions= "promotion?format=json&since=";
    /**
     * The products feed always asks from 0, so the full list comes back each sync and
     * isUpdatedProducts filters out unchanged rows.
     */
    private String link_products= "product/new?format=json&since=0";
    /**
     * Like link_promotions, these three end in "since=" and get since_giftcard, since_acti and
     * since_envoyInvite appended in HttpAsincrono.
     */
    String linkRedeem ="account/giftcard?format=json&since=";
    String linkActivity ="activity?format=json&since=";
    String link_EnvoyInvite ="account/envoy/invites?format=json&since=";

    /**
     * Posted with deviceId and deviceKey; the JSON reply carries the sessionId that the member
     * feeds need.
     */
    String Auth ="device/auth?format=json";
    String link_get_account ="account?format=json";
    String link_activities ="activity?format=json";
    /**
     * Sync marks loaded by getUntils from TablaDatosUntil. They are appended to feed URLs and also
     * used as the WHERE value in the saveSince methods, which replace the stored mark only where
     * it still equals the loaded one.
     */
    String since_promo="";
    String since_acti="";
    String since_giftcard="";
    String since_envoyInvite="";
    /**
     * Shared form-parameter list for the auth request in getInfoCurrrentAccount; it is cleared and
     * refilled on every call and then read from the background thread.
     */
    List<NameValuePair> val = new ArrayList<NameValuePair>();

    boolean haveNewEvents=false;
    ImageView btnPerfil,btnCard;
    /**
     * Filled by getAccountParameters from the first row of TablaDatosSessionDevice; they stay
     * empty when that table has no row.
     */
    String CadenaJson;
    private String deviceId = "";
    private String deviceKey = "";
    /**
     * Cancelled in onDestroy when it is not null.
     */
    AsyncTask<Void, Void, Void> mRegisterTask;
    String firstname;
    /**
     * Holds the CardNumber column, which SaveAccountData fills from the server's scanCode; it is
     * passed to Evento_imagen as "idu" and parsed as JSON for card_number.
     */
    String scanCode;
    String lastname;
    String card_number;
    String card_type;
    String url_photo_account;
    String url_card;
    /**
     * The text before the first dash of RegisteredOn, drawn on the card as "Member since " plus
     * this value.
     */
    String year;
    /**
     * Static, so it outlives this instance; written by the auth task and by HttpAsincrono, and
     * sent as a header to the promotions, gift card, activity and envoy feeds.
     */
    static String session= "";
    SwipeRefreshLayout swipeLayout;

    Typeface myTypeface;
    ProgressBar pb2;
    ProgressDialog dialogo;
    /**
     * Composed in PonerImg.doInBackground and applied to btnCard in its onPostExecute, which runs
     * on the UI thread.
     */
    Bitmap FotoUsuario;

    /**
     * Shared client used by HttpAsincrono; the account task, PonerImg and getSessionCookie each
     * create their own.
     */
    ManejadorHttp http = new ManejadorHttp();
    /**
     * Set by DrawCard_Guardar_Img to true when the default drawable replaced a missing card or
     * profile image.
     */
    boolean isCardNull = true;
    boolean isPhotoAccountNull = true;
    String url_api="";
    String universidad = "";
    /**
     * Static, so it is readable without an instance; true from onStart until onDestroy.
     */
    static boolean active = false;

    /**
     * Static copy of the same base URL as url_api, read by getSessionCookie.
     */
    public static String api_url;

    /**
     * Filled from the last known location in onCreate; both stay 0.0 when no location is
     * available.
     */
    Double lastLat = 0.0;
    Double lastLong = 0.0;
    boolean DescargarCalendario = false;
    boolean DescargarBusiness = false;
    boolean DescargarCat = false;

    /**
     * Taken from "requiresNotificationSetup" in the auth reply, false when the key is missing or
     * not a boolean.
     */
    boolean isRequireSetUpNotification = false;

    /**
     * onReceive has an empty body; onDestroy unregisters this receiver inside a try that swallows
     * the exception Android throws for a receiver that was not registered.
     */
    private final BroadcastReceiver mHandleMessageReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {

        }
    };

    /**
     * Sets the layout, applies fonts, finds every view, reads the last location once, wires each
     * button to its screen and finally calls InitMaster, which starts the first load after the
     * views exist.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Read before any request is made, because every endpoint path is appended to this base.
        url_api = getString(R.string.url_api_kure);
        // Font from the asset path named in resources; it is kept in myTypeface and used later for
        // the card text as well as the labels.
        final Typeface font= Typeface.createFromAsset(getAssets(),getString(R.string.tipografia));
        final Typeface myfont= Typeface.createFromAsset(getAssets(),"Roboto-Black.ttf");
        // Subscribes this install to a Firebase Cloud Messaging topic and asks for the
        // registration token; the returned token is not kept here.
        FirebaseMessaging.getInstance().subscribeToTopic("test");
        FirebaseInstanceId.getInstance().getToken();
        setContentView(R.layout.activity_main_kure);
//////////////////////////////////////////////INICIALIZACION DE VARIABLES////////////////////////////////////////////////////////////////////
        api_url =getString(R.string.url_api_kure);
        myTypeface=font;
        dialog = new ProgressDialog(this);

        // The label TextViews below all take the resource font; the point numbers and badge
        // counters further down take Roboto-Black instead.
        txtActivities=(TextView) findViewById(R.id.txtActivities);
        txtActivities.setTypeface(font);
        txtForum=(TextView) findViewById(R.id.txtForum);
        txtForum.setTypeface(font);

        txtNewP=(TextView) findViewById(R.id.txtNew);
        txtNewP.setTypeface(font);

        txtE=(TextView) findViewById(R.id.txtEvents);
        txtE.setTypeface(font);

        txtSt=(TextView) findViewById(R.id.txtStore);
        txtSt.setTypeface(font);

        txtSo=(TextView) findViewById(R.id.txtSocial);
        txtSo.setTypeface(font);

        txtPromo=(TextView) findViewById(R.id.txtPromos);
        txtPromo.setTypeface(font);


        txtQR=(TextView) findViewById(R.id.txtQR);
        txtQR.setTypeface(font);


        //POINTS
        lblEnvoy = (TextView) findViewById(R.id.lblEnvoy);
        lblEnvoy.setTypeface(font);

        lblLoyalty = (TextView) findViewById(R.id.lblpointsL);
        lblLoyalty.setTypeface(font);

        // txtEn and txtL show the envoy and loyalty balances set by PonerImg; their current text
        // is passed on when btnLoyalty or btnEnvoy is tapped.
        txtEn= (TextView) findViewById(R.id.txtEnvoy);
        txtEn.setTypeface(myfont);

        txtL= (TextView) findViewById(R.id.txtLoyalty);
        txtL.setTypeface(myfont);

        btn_hidden = (TextView) findViewById(R.id.btn_hidden);

        // Red badge counters. HttpAsincrono.onPostExecute makes them visible with a count, and
        // each button's click handler hides its badge.
        CounterEvent=(TextView) findViewById(R.id.imgNotificationEvent);
        CounterEvent.setTypeface(myfont);


        CounterStore=(TextView) findViewById(R.id.imgNotificationStores);
        CounterStore.setTypeface(myfont);


        CounterPromo=(TextView) findViewById(R.id.imgNotificationPromotions);
        CounterPromo.setTypeface(myfont);

        CounterNewProduct=(TextView) findViewById(R.id.imgNotificationProduct);
        CounterNewProduct.setTypeface(myfont);


        CounterActivity=(TextView) findViewById(R.id.imgNotificationActivities);
        CounterActivity.setTypeface(myfont);


        btnQR=(RelativeLayout) findViewById(R.id.RL_QR);
        btnPromotions=(RelativeLayout) findViewById(R.id.RL_promotions);
        btnSocial=(RelativeLayout) findViewById(R.id.RL_social);
        btnForums=(RelativeLayout) findViewById(R.id.RL_forums);
        btnNewPro=(RelativeLayout) findViewById(R.id.RLnew_product);
        btnStores=(RelativeLayout) findViewById(R.id.RL_Stores);
        btnEvents = (RelativeLayout) findViewById(R.id.RL_Events);
        btnCard = (ImageView) findViewById(R.id.imagenP);
        btnPerfil= (ImageView) findViewById(R.id.imageEdit);

        btnMyActivities= (RelativeLayout) findViewById(R.id.RL_my_activities);

        btnLoyalty = (RelativeLayout) findViewById(R.id.RLMyL_points);
        btnEnvoy = (RelativeLayout) findViewById(R.id.RLMy_points);

        // Hidden from the start; no code here shows it.
        pb2 = (ProgressBar) findViewById(R.id.progressBar2);
        pb2.setVisibility(View.GONE);

        // May return null when no fix is known; getLatitude on null then throws and the catch
        // shows a toast, leaving lastLat and lastLong at 0.0.
        Location loc = GeoposicionAmetros.ObtenerUltimaInstanciaPosicion(this);

        try {
            lastLat = loc.getLatitude();
            lastLong =loc.getLongitude();
        }catch (Exception ex){
            Toast.makeText(MainKure_old.this,"GPS is Turned OFF, pleas Turn it ON",Toast.LENGTH_LONG).show();
        }

        // Location updates stop right after the single read above.
        GeoposicionAmetros.StopPosiciones();

//////////////////////////////////////////////INTENTS PARA CALENDARIO, TIENDAS, ETC.////////////////////////////////////////////////////////////////////
////////////////////////////////////////////////////////////////////////////////////////////////////
        //Intent hacia el modulo de Forums
        btnForums.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Opens the in-app web view on a fixed address passed as the "Link" extra.
                Intent intent=new Intent(MainKure_old.this, VistaWeb.class);
                intent.putExtra("Link","http://www.vendor.example/contact/");
                startActivity(intent);

            }
        });
        btnPerfil.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent=new Intent(MainKure_old.this, Perfil.class);
                // Request code 15 makes onActivityResult run InitMaster again when the profile
                // screen returns RESULT_OK.
                startActivityForResult(intent, 15);
            }

        });
        btn_hidden.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent=new Intent(MainKure_old.this, Perfil.class);
                startActivityForResult(intent, 15);
            }

        });
        //Intent hacia el Calendario de Eventos
        btnEvents.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Marks every current unseen event as shown before leaving, so the next sync does
                // not badge them again unless the server sends a newer version of the row.
                getCurrentEvents(true);
                CounterEvent.setVisibility(View.GONE);
                Intent intent=new Intent(MainKure_old.this, Calendario.class);
                startActivity(intent);

            }
        });

        //Intent hacia el modulo de Tiendas
        btnStores.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Same pattern as events: unseen stores are marked shown, the badge is hidden,
                // then the store list opens.
                getCurrentStores(true);
                CounterStore.setVisibility(View.GONE);
                Intent intent=new Intent(MainKure_old.this, com.example.business.Store_list.class);
                startActivity(intent);

            }
        });

        btnCard.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                    // scanCode is null until getAccountInfoWithoutInternet has found an account
                    // row.
                    Intent intent1 = new Intent(getApplicationContext(), Evento_imagen.class);
                    intent1.putExtra("idu", scanCode);
                    startActivity(intent1);
            }

        });

        //Intent hacia las Redes Sociales
        btnSocial.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent=new Intent(MainKure_old.this, VistaWeb.class);
                intent.putExtra("Link","http://club.example/members/");
                startActivity(intent);

            }
        });


        //Intent hacia el modulo de QR
        btnQR.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Asks an external barcode scanner app for a QR scan; request code 0 sends the
                // text to ShowResultScan in onActivityResult.
                Intent intent=new Intent("com.google.zxing.client.android.SCAN");
                intent.putExtra("SCAN_MODE", "QR_CODE_MODE");
                startActivityForResult(intent, 0);

            }
        });

        btnPromotions.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Unseen promotions in their display window are marked shown before the promotions
                // screen opens.
                getCurrentPromotions(true);
                CounterPromo.setVisibility(View.GONE);
                Intent intent=new Intent(MainKure_old.this, Promotions.class);
                startActivity(intent);

            }
        });

        btnNewPro.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Unseen active products are marked shown before the catalog opens.
                getCurrentProducts(true);
                CounterNewProduct.setVisibility(View.GONE);
                Intent intent=new Intent(MainKure_old.this, Products_catalog.class);
                startActivity(intent);

            }
        });

        swipeLayout = (SwipeRefreshLayout)findViewById(R.id.swipe_container);
        swipeLayout.setColorSchemeResources(android.R.color.holo_red_light,
                android.R.color.holo_blue_light,
                android.R.color.holo_green_light,
                android.R.color.holo_orange_light);




        // Online: reads the cached account, re-authenticates (which redraws the card after saving)
        // and runs the full sync. Offline: draws the card from cache only; PonerImg then stops the
        // spinner because isOnline is false.
        swipeLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
            swipeLayout.setRefreshing(true);
            if(isOnline()==true){
                getAccountInfoWithoutInternet();
                getInfoCurrrentAccount();
                new HttpAsincrono().execute("");

            }else{
                getAccountInfoWithoutInternet();
                new PonerImg().execute("");
            }

            }
        });

        // Passes the balances as currently displayed text; "condition" true tells the target
        // screen it was opened from the loyalty button.
        btnLoyalty.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                String pointsLoyalty =txtL.getText().toString();
                String pointsEnvoy =txtEn.getText().toString();
                Intent intent=new Intent(MainKure_old.this, Loyalty_points_new.class);
                intent.putExtra("condition",true);
                intent.putExtra("loyalty",pointsLoyalty);
                intent.putExtra("envoy",pointsEnvoy);
                startActivity(intent);

            }
        });

        // Request code 10 makes onActivityResult run InitMaster again on RESULT_OK; "condition" is
        // false for the envoy entry.
        btnEnvoy.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String pointsLoyalty =txtL.getText().toString();
                String pointsEnvoy =txtEn.getText().toString();
                Intent intent=new Intent(MainKure_old.this, Envoy_points.class);
                intent.putExtra("condition",false);
                intent.putExtra("loyalty",pointsLoyalty);
                intent.putExtra("envoy",pointsEnvoy);
                startActivityForResult(intent,10);

            }
        });

        btnMyActivities.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent=new Intent(MainKure_old.this, Wallet.class);
                startActivity(intent);
            }
        });


        // Started last so that every view and listener above is ready before the first load.
        InitMaster();
    }

    /**
     * Logs the default zone's short and long display names and returns its ID, the form
     * ConvertToTimeZone accepts.
     */
    public String getTimeZone(){
        TimeZone tz = TimeZone.getDefault();
        Log.d("TimeZone","TimeZone   "+tz.getDisplayName(false, TimeZone.SHORT,
                Locale.getDefault())+"   ,Timezon id : "+tz.getID());
        Log.d("TimeZone true","TimeZone   "+tz.getDisplayName(true, TimeZone.LONG,
                Locale.getDefault())+"   ,Timezon id : "+tz.getID());

        return tz.getID();
    }
    /**
     * Reads "yyyy-MM-dd HH:mm:ss" as UTC and writes it in time_zone with a 24-hour clock. For
     * example, 10:00:00 UTC in a zone six hours behind gives 04:00:00. Input that cannot be parsed
     * comes back unchanged.
     */
    public String ConvertToTimeZone(String time_zone,String time){
        String timeConverted =time;

        try {
            SimpleDateFormat dateFormatUTCToLocal = new SimpleDateFormat(
                    "yyyy-MM-dd HH:mm:ss");
            // Without the UTC zone the parser would read the text in the device's zone and the
            // shift would be wrong.
            dateFormatUTCToLocal.setTimeZone(TimeZone.getTimeZone("UTC"));
            Date date = dateFormatUTCToLocal.parse(time);
            Log.e("date in UTC",date.toString());
            // TimeZone.getTimeZone returns GMT for an unknown ID, so a bad zone name yields the
            // UTC time unchanged instead of an error.
            TimeZone tz = TimeZone.getTimeZone(time_zone);
            SimpleDateFormat dateFormatUTCTolocal = new SimpleDateFormat(
                    "yyyy-MM-dd HH:mm:ss");
            dateFormatUTCTolocal.setTimeZone(tz);
            timeConverted=dateFormatUTCTolocal.format(date);


        } catch (Exception ex) {

        }

        return timeConverted;
    }

    /**
     * Posted to swipeLayout so it runs on the UI thread after the current work. Online it draws
     * from cache right away, then runs the sync and the auth task; with the default serial
     * executor these AsyncTasks run one after another in the order started.
     */
    public void InitMaster(){
        swipeLayout.post(new Runnable() {
            @Override
            public void run() {
                swipeLayout.setRefreshing(true);
                if(isOnline()){

                    Log.e("conection","online");
                    getAccountInfoWithoutInternet();
                    new PonerImg().execute("");
                    new HttpAsincrono().execute("");
                    getInfoCurrrentAccount();
                }else{
                    Log.e("conection","offline");
                    getAccountInfoWithoutInternet();
                    new PonerImg().execute("");
                }
            }
        });

    }
    //Esto viene por defecto
    @Override
    public void onStart(){
        // Marks the screen active; when the Wallet screen has raised its isUpdated flag, the flag
        // is cleared here and only logged.
        super.onStart();
        active = true;
        Log.e("main","activo");

        if(Wallet.isUpdated==true){
            Wallet.isUpdated = false;
            Log.e("mensaje","disparado por wallet");
        }
    }

//Mensaje de error appInfo
    public void ShowMessage(){
        // Generic failure toast used when the account fetch or save fails.
        Toast.makeText(MainKure_old.this,"There was an unexpected error, please try later",Toast.LENGTH_LONG).show();
    }

    /**
     * Deletes one cached image under external storage plus the resources and image folders. The
     * argument is appended with no separator, so callers pass a bare file name; missing files are
     * skipped.
     */
    public void EliminarFotoTemporal(String urlImgCard){
        File dir = new File(Environment.getExternalStorageDirectory()+getString(R.string.resources_kure)
                +getString(R.string.path_imgs)+urlImgCard);
        if(dir.exists()) {
            if (dir.delete()) {
                System.out.println("file Deleted :" + urlImgCard);
            } else {
                System.out.println("file not Deleted :" + urlImgCard);
            }
        }
    }

    /**
     * Removes the single account row (ID 1) and, only if a row was really deleted, the cached
     * images named by url_card and url_photo_account.
     */
    public void DeleteOldInfoAccount(){

        // Each database helper here opens its own connection and closes it before returning.
        BDKure admin = new BDKure(this, null);
        SQLiteDatabase db = admin.getWritableDatabase();

       int deletedRows = 0;

            deletedRows = db.delete("TablaDatosUser", "ID=" + 1, null);
            if(deletedRows>0){

                try {
                    // If url_card was never loaded it is null, equals throws, and the catch sets
                    // it to "" instead of deleting anything.
                    if (!url_card.equals("")) {
                        EliminarFotoTemporal(url_card);
                    }
                }
                catch (Exception ex) {
                    url_card ="";
                }
                try {
                    if (!url_photo_account.equals("")) {
                        EliminarFotoTemporal(url_photo_account);
                    }
                } catch (Exception ex) {
                    url_photo_account = "";
                }


            }

        db.close();
    }


    /**
     * Refreshes the stored account. It loads the device credentials, posts them to the auth
     * endpoint, stores the returned sessionId, then fetches and saves the account with that
     * session and redraws the card from the new row.
     */
    public void getInfoCurrrentAccount() {

        getAccountParameters();

        BasicNameValuePair deviceIdBN = new BasicNameValuePair("deviceId", deviceId);
        BasicNameValuePair deviceKeyBN = new BasicNameValuePair("deviceKey", deviceKey);
        // Cleared first so repeated refreshes do not send the credentials twice.
        val.clear();
        val.add(deviceIdBN);
        val.add(deviceKeyBN);

        AsyncTask<String, String, String> aTask = new AsyncTask<String, String, String>() {

            @Override
            protected String doInBackground(String... arg0) {

                ManejadorHttp m = new ManejadorHttp();
                // Runs off the UI thread; the reply text goes to onPostExecute below.
                return m.ObtenerDatosPagina(url_api+Auth, val);

            }

            @Override
            protected void onPostExecute(String result) {

                // this method is in the main thread coming from the
                // asynchronous thread to do the appropriate work.
                try {

                    // A reply that is not JSON, or lacks sessionId, throws JSONException and falls
                    // into the catch below, which redraws from cache and reruns the full sync.
                    final JSONObject obj = new JSONObject(result);

                    String sessionId = obj.getString("sessionId");
                    try {
                        // getBoolean throws when the key is missing or not a boolean, so the flag
                        // defaults to false.
                        isRequireSetUpNotification = obj.getBoolean("requiresNotificationSetup");

                    }catch (Exception ex){
                        isRequireSetUpNotification=false;
                    }

                    // Stored in the static field so the feed requests that follow can send it.
                    session =sessionId;

                    ObtenerIDGoogle();

                    // Second request, chained only after a session exists: params[0] is the
                    // sessionId passed to execute below.
                    AsyncTask<String,Boolean,Boolean>aTask2 = new AsyncTask<String, Boolean, Boolean>() {
                        @Override
                        protected Boolean doInBackground(String... params) {
                            ManejadorHttp m = new ManejadorHttp();
                            String datosUser = m.ObtenerDatosAccount(url_api+link_get_account, params[0]);

                            // Parsing and the database write both happen on this background
                            // thread.
                            return  SaveAccountData(datosUser);

                        }

                        @Override
                        protected void onPostExecute(Boolean s) {
                            // On success the new row is read into the fields before PonerImg
                            // starts, because PonerImg draws from those fields.
                            if (s==true){
                                getAccountInfoWithoutInternet();
                                new PonerImg().execute("");

                            }else{
                                dialog.dismiss();
                                ShowMessage();
                            }
                        }
                    };
                    aTask2.execute(sessionId);

                } catch (JSONException e) {
                    // Fallback when the auth reply cannot be parsed: show cached data, start a new
                    // full sync and stop the spinner.
                    getAccountInfoWithoutInternet();
                    new PonerImg().execute("");
                    new HttpAsincrono().execute("");
                    swipeLayout.setRefreshing(false);
                    dialog.dismiss();
                }

            }
        };

        aTask.execute();

    }

   /**
    * Expects {"account": {...}} and rewrites the single row ID 1. The old row and its cached
    * images are deleted as soon as "account" is found, before the required fields phone, cardType,
    * firstName, lastName, email, registeredOn and envoyStatus are read; any missing one returns
    * false.
    */
   public boolean SaveAccountData(String data){

       String rst="";

       String callNumber = "";
       String card_type = "";
       String firstName = "";
       String lastName = "";
       String email = "";
       String registeredOn = "";

       String envoysStatus = "";

       String countryi = "";
       String statei = "";
       String cityi = "";
       String birthDatei = "";
       String skypei = "";
       String linkedIni = "";
       String twitteri = "";
       String facebooki = "";
       String altPhone = "";
       String profilePic = "";
       String cardPic = "";
       String scanCode ="";


       try {
           final JSONObject obj = new JSONObject(data);
           rst = obj.getString("account");
           DeleteOldInfoAccount();
           final JSONObject obj2 = new JSONObject(rst);
           callNumber = obj2.getString("phone");
           card_type = obj2.getString("cardType");
           firstName = obj2.getString("firstName");
           lastName = obj2.getString("lastName");
           email = obj2.getString("email");
           registeredOn = obj2.getString("registeredOn");
           envoysStatus = obj2.getString("envoyStatus");



           // Optional fields: each missing key is caught on its own and stored as "".
           try{countryi = obj2.getString("country");}catch (Exception ex) {countryi ="";}
           try{statei = obj2.getString("state");}catch (Exception ex) {statei ="";}
           try{cityi = obj2.getString("city");}catch (Exception ex) {cityi ="";}
           try{birthDatei = obj2.getString("birthDate");}catch (Exception ex) {birthDatei ="";}
           try{skypei = obj2.getString("skype");}catch (Exception ex) {skypei ="";}
           try{linkedIni = obj2.getString("linkedInUrl");}catch (Exception ex) {linkedIni ="";}
           try{twitteri = obj2.getString("twitterUrl");}catch (Exception ex) {twitteri ="";}
           try{facebooki = obj2.getString("facebookUrl");}catch (Exception ex) {facebooki ="";}
           try{altPhone = obj2.getString("altPhone");}catch (Exception ex) {altPhone ="";}
           try{profilePic = obj2.getString("imageUrl");}catch (Exception ex) {profilePic ="";}
           try{cardPic = obj2.getString("cardImageUrl");Log.e("IMAGEN",cardPic);}catch (Exception ex) {cardPic ="";}
           try{scanCode= obj2.getString("scanCode");}catch (Exception ex) {scanCode ="";}


           BDKure admin = new BDKure(this, null);
           SQLiteDatabase db = admin.getWritableDatabase();

           ContentValues cv = new ContentValues();
           // The ID is fixed at 1; every reader selects WHERE ID='1', so the table holds one
           // account at a time.
           cv.put("ID","1");
           cv.put("FirstName" , firstName);
           cv.put("LastName" , lastName);
           // The server's scanCode goes into CardNumber; getAccountInfoWithoutInternet later
           // parses this text as JSON to pull out "cardNumber".
           cv.put("CardNumber" , scanCode);
           cv.put("CardImageUrl" , cardPic);
           cv.put("CardType" , card_type);
           cv.put("ImageUrl" , profilePic);
           cv.put("FileName" , "photo_account.png");
           cv.put("RegisteredOn" , registeredOn);
           // UpdatedOn gets the registration value because the parsed account data here has no
           // separate update field.
           cv.put("UpdatedOn" , registeredOn);
           cv.put("BirthDate" , birthDatei);
           cv.put("Email" , email);
           cv.put("Phone" , callNumber);
           cv.put("AltPhone" , altPhone);
           cv.put("Facebook" , facebooki);
           cv.put("Twitter" , twitteri);
           cv.put("LinkedIn" , linkedIni);
           cv.put("Skype" , skypei);
           cv.put("EnvoysStatus", envoysStatus);
           cv.put("City" , cityi);
           cv.put("State" , statei);
           cv.put("Country" , countryi);

           // The insert result is not checked; true means only that the JSON parsed.
           db.insert("TablaDatosUser", null, cv);
           db.close();
           return true;

       } catch (JSONException e) {
           e.printStackTrace();
           return false;
       }

   }


    /**
     * True when Android reports an active network that is connected or connecting; it does not
     * test whether the API answers.
     */
    public boolean isOnline()
    {
        ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo netInfo = cm.getActiveNetworkInfo();
        if (netInfo != null && netInfo.isConnectedOrConnecting())
        {
            return true;
        }
        return false;
    }

    /**
     * Loads row ID 1 into firstname, lastname, scanCode, card_number, url_card, card_type,
     * url_photo_account and year. Returns false and leaves the fields as they were when no row
     * exists.
     */
    public boolean getAccountInfoWithoutInternet(){

        BDKure admin = new BDKure(this, null);
        SQLiteDatabase db = admin.getReadableDatabase();
        String[] url = {""};
        String[] s;

        Cursor fila = db.rawQuery
                ("SELECT FirstName,LastName,CardNumber,CardImageUrl," +
                        "CardType,ImageUrl,RegisteredOn FROM TablaDatosUser WHERE ID='1'", null);

        if (fila.moveToFirst()) {

            firstname = fila.getString(0);
            lastname = fila.getString(1);
            scanCode = fila.getString(2);
            try{
                // When scanCode is not JSON, or lacks "cardNumber", card_number keeps its previous
                // value, which is null before the first success.
                final JSONObject obj = new JSONObject(scanCode);
                card_number = obj.getString("cardNumber");
            }catch (Exception ex){}
            url_card =fila.getString(3);
            card_type = fila.getString(4);
            url_photo_account = fila.getString(5);
            Log.e("imgurl", url_photo_account+" - "+url_card);

            try {
                url = url_card.split("/");

            } catch (Exception ex) {

            }
            try {
                url[url.length -1].equals("");
            } catch (Exception ex) {

            }

            try {
                url = url_photo_account.split("/");
            } catch (Exception ex) {

            }
            try {
                url[url.length -1].equals("");
            } catch (Exception ex) {

            }

            // year is the text before the first dash of RegisteredOn, for example "ab-cd" gives
            // "ab".
            s = fila.getString(6).split("-");
            year = s[0];

            db.close();
            return true;
        } else {

            db.close();
            return false;
        }


    }

    /**
     * Same read as getAccountInfoWithoutInternet, but it also deletes the cached card and profile
     * images so the next GetImageSD call downloads them again.
     */
    public boolean getAccountInfo(){


        BDKure admin = new BDKure(this, null);
        SQLiteDatabase db = admin.getReadableDatabase();
        String[] url = {""};
        String[] s;

        Cursor fila = db.rawQuery
                ("SELECT FirstName,LastName,CardNumber,CardImageUrl," +
                        "CardType,ImageUrl,RegisteredOn FROM TablaDatosUser WHERE ID='1'", null);

        if (fila.moveToFirst()) {

            firstname = fila.getString(0);
            lastname = fila.getString(1);
            scanCode = fila.getString(2);
            try{
                final JSONObject obj = new JSONObject(scanCode);
                card_number = obj.getString("cardNumber");
            }catch (Exception ex){}
            url_card =fila.getString(3);
            card_type = fila.getString(4);
            url_photo_account = fila.getString(5);
            Log.e("imgurl", url_photo_account+" - "+url_card);

            try {
                // If url_card is null the split throws and url keeps its starting value {""},
                // which the check below skips.
                url = url_card.split("/");

            } catch (Exception ex) {

            }
            try {
                // The cached file is named after the last URL segment, for example "x/y/card.png"
                // gives "card.png".
                if(!url[url.length -1].equals("")) {
                    String nombreImagenCard = url[url.length - 1];
                    EliminarFotoTemporal(nombreImagenCard);
                }
            }
            catch (Exception ex) {

            }
            try {
                url = url_photo_account.split("/");
            } catch (Exception ex) {

            }
            try {
                if (!url[url.length - 1].equals("")) {
                    String nombreImagenFotoPerfil = url[url.length - 1];
                    EliminarFotoTemporal(nombreImagenFotoPerfil);
                }
            }
            catch (Exception ex) {

            }
            s = fila.getString(6).split("-");
            year = s[0];

            db.close();
            return true;
        } else {

            db.close();
            return false;
        }

    }


    /**
     * "Yes" starts a full sync; "No, Thanks" just closes the dialog. Back also closes it since it
     * is cancelable.
     */
    public void ShowDialogUpdate(){
        final ProgressDialog d = new ProgressDialog(this);
        d.setMessage("Update Content??");
        d.setCancelable(true);
        d.setButton(ProgressDialog.BUTTON_POSITIVE,"Yes",
                new android.content.DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        new HttpAsincrono().execute(url_api + link_events);
                    }
                }
        );
        d.setButton(ProgressDialog.BUTTON_NEGATIVE,"No, Thanks",
                new android.content.DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        d.dismiss();
                    }
                }
        );
        d.show();
    }

    /**
     * Reads the first row of TablaDatosSessionDevice into deviceId and deviceKey; with no row both
     * keep their earlier values.
     */
    public void getAccountParameters(){

        BDKure admin = new BDKure(this, null);
        SQLiteDatabase db = admin.getReadableDatabase();

        Cursor fila = db.rawQuery
                ("SELECT DeviceId,DeviceKey FROM TablaDatosSessionDevice", null);

        if (fila.moveToFirst()) {
            deviceId = fila.getString(0);
            deviceKey = fila.getString(1);
        }
        Log.e("llaves",deviceId);
        db.close();
    }

    /**
     * Looks up the cached copy by the last URL segment, for example "x/y/p.png" looks for p.png,
     * and downloads it when missing. A null or empty URL makes split or indexing throw, and the
     * outer catch returns null.
     */
    public Bitmap GetImageSD(String url){
        Bitmap image = null;
        String name = "";
        try{

            String[] sep = url.split("/");

            name = sep[sep.length - 1];
            File dir = new File(Environment.getExternalStorageDirectory() + getString(R.string.resources_kure) +
                    getString(R.string.path_imgs),name);
            try {
                image = BitmapFactory.decodeStream(new FileInputStream(dir));
                // An empty or broken cache file counts as missing, so the image is fetched again.
                if(image == null){
                    throw new FileNotFoundException(name);
                }
                Log.e("IMG","Se obtuvo la imagen desde el SD");
            } catch (FileNotFoundException e) {
                // Si no existe en la SD se descarga y se guarda
                image = getPhotoAccount(url);
            }
        }catch (Exception ex){
            image = null;
        }
        return image;
    }

    /**
     * Downloads the image, writes it as a PNG into the cache folder under the last URL segment,
     * and returns it. It does network and file work, so callers run it off the UI thread, as
     * PonerImg does.
     */
    public Bitmap getPhotoAccount(String url){
        Log.e("img link",url);
        String name = "";
        String[] sep = url.split("/");
        name = sep[sep.length - 1];
        Log.e("img name",name);
        try {
            HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
            conn.connect();
            // A failed request or a response that does not decode returns null and writes no file.
            Bitmap img = BitmapFactory.decodeStream(conn.getInputStream());
            if(img == null){
                throw new IOException("not an image: " + url);
            }
            File dir = new File(Environment.getExternalStorageDirectory() + getString(R.string.resources_kure) +
                    getString(R.string.path_imgs));
            // If the cache folder does not exist, opening the file fails with
            // FileNotFoundException, an IOException, so the method returns null.
            FileOutputStream outStream = new FileOutputStream(dir + "/" + name);
            img.compress(Bitmap.CompressFormat.PNG, 100, outStream);
            outStream.flush();
            outStream.close();
            return img;
        } catch (MalformedURLException e) {
            e.printStackTrace();
            return null;
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }
    }


    /**
     * Shows the scanner text in a dialog. Text containing "BEGIN", "VCARD" or "END" is treated as
     * a vCard and checked first, so a MECARD holding any of those words takes the vCard path;
     * other MECARD text gets a tap-to-add link; anything else is shown as plain text.
     */
    public  void ShowResultScan(final String vcard_mecard){
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        View view = LayoutInflater.from(this).inflate(R.layout.result_dialog,null);
        final TextView resultscan = (TextView)view.findViewById(R.id.txtResult);

        if(vcard_mecard.contains("BEGIN")||vcard_mecard.contains("VCARD")||vcard_mecard.contains("END")){
            resultscan.setText("Add this VCARD/MeCARD to Contact List");
            resultscan.setTextColor(Color.parseColor("#0000FF"));
            resultscan.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    // The file name is the current time in milliseconds, so repeated scans do not
                    // overwrite each other. A failed write is only printed, and the viewer intent
                    // is still started.
                    String fileName=System.currentTimeMillis()+ ".vcf";
                    File sd = new File(Environment.getExternalStorageDirectory()
                            + getString(R.string.resources_kure));
                    File dest= new File(sd, fileName);
                    try {
                        FileWriter fw = new FileWriter(dest);
                        fw.write(vcard_mecard);
                        fw.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }

                    Intent intent = new Intent(Intent.ACTION_VIEW);
                    intent.setDataAndType(Uri.fromFile(dest), "text/x-vcard");
                    startActivity(intent);

                }
            });


        }else if (vcard_mecard.contains("MECARD")){
            resultscan.setText("Add this VCARD/MeCARD to Contact List");
            resultscan.setTextColor(Color.parseColor("#0000FF"));
            resultscan.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    //1#Tratamos de captar el MECARD
                    String MECARD = vcard_mecard.replace("MECARD:", "");
                    //Captamos el Nombre
                    String Name = "";
                    //Captamos hasta 5 telefonos
                    String[] Tels = new String[5];
                    //Captamos el Email
                    String Email = "";
                    //Captamos la Direccion
                    String Adrs = "";
                    //Captamos la URL de la pag. web
                    String URL = "";
                    //2#Partimos la cadena de MECARD apartir del caracter ";"
                    String[] Parts = MECARD.split(";");
                    int index_text_add = 0;
                    //3#Recorremos el vector que contiene todos los Strings del MeCard
                    for (int i = 0; i < Parts.length; i++) {
                        //4#Tratamos de captar el Nombre
                        if (Parts[i].contains("N:")) {
                            Name = Parts[i].replace("N:", "");
                        }
                        //5#Tratamos de captar la Direccion
                        else if (Parts[i].contains("ADR:")) {
                            Adrs = Parts[i].replace("ADR:", "");
                        }
                        //6#Tratamos de llenar el vector de Telefonos
                        else if (Parts[i].contains("TEL:")) {
                            // At most five phone numbers are kept; later TEL parts are ignored.
                            if (index_text_add < Tels.length) {
                                Tels[index_text_add] = Parts[i].replace("TEL:", "");
                                index_text_add++;
                            }

                        }
                        //7#Tratamos de captar el Email
                        else if (Parts[i].contains("EMAIL:")) {
                            Email = Parts[i].replace("EMAIL:", "");
                        } else if (Parts[i].contains("URL:")) {
                            URL = Parts[i].replace("URL:", "");
                        }

                    }
                    //8#Insertamos el contacto en la agenda de contactos
                    insertNewContact(Name, Tels[0], Email, "", Adrs, URL);

                }
            });

        }

        else{
            resultscan.setText(vcard_mecard);
        }

        builder.setView(view);
        builder.setCancelable(true);
        builder.setTitle("Scanner Result");
        builder.create().show();
    }

    /**
     * Writes a contact in one batch: a raw contact with no account, then name and mobile-number
     * rows that back-reference it. The last step updates the Data row whose _ID equals
     * rawContactInsertIndex as a plain number. Both batch exceptions are swallowed.
     */
    public void WritePhoneContact(String displayName, String number, Context context,String imgPath) {

        ArrayList<ContentProviderOperation> ops = new ArrayList<ContentProviderOperation>();

        // The list is empty here, so the index is 0 and the back-references resolve to the ID
        // produced by that first insert.
        int rawContactInsertIndex = ops.size();
        ops.add(ContentProviderOperation.newInsert(ContactsContract.RawContacts.CONTENT_URI)
                .withValue(ContactsContract.RawContacts.ACCOUNT_TYPE, null)
                .withValue(ContactsContract.RawContacts.ACCOUNT_NAME, null).build());

        ops.add(ContentProviderOperation.newInsert(ContactsContract.Data.CONTENT_URI)
                .withValueBackReference(ContactsContract.CommonDataKinds.Phone.RAW_CONTACT_ID,
                        rawContactInsertIndex)
                .withValue(ContactsContract.Data.MIMETYPE,
                        ContactsContract.CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE)
                .withValue(
                        ContactsContract.CommonDataKinds.StructuredName.DISPLAY_NAME,
                        displayName).build());

        ops.add(ContentProviderOperation
                .newInsert(
                        ContactsContract.Data.CONTENT_URI)
                .withValueBackReference(
                        ContactsContract.CommonDataKinds.Phone.RAW_CONTACT_ID,
                        rawContactInsertIndex)
                .withValue(ContactsContract.Data.MIMETYPE, ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE)
                .withValue(ContactsContract.CommonDataKinds.Phone.NUMBER, number)
                .withValue(ContactsContract.CommonDataKinds.Phone.TYPE, ContactsContract.CommonDataKinds.Phone.TYPE_MOBILE).build());

        ops.add(ContentProviderOperation.newUpdate(ContactsContract.Data.CONTENT_URI)
                .withSelection(ContactsContract.Data._ID + "=?", new String[]{String.valueOf(rawContactInsertIndex)} )
                .withValue(ContactsContract.Data.DATA1, imgPath).build());

        try {
            context.getContentResolver().applyBatch(ContactsContract.AUTHORITY, ops);
        } catch (RemoteException e) {

        } catch (OperationApplicationException e) {

        }
    }

    /**
     * Opens the system insert-contact screen prefilled with the given values, and the user
     * confirms there. Phone.NUMBER is the shared "data1" column, which is also where the email
     * address and website URL are stored for their MIME types.
     */
    public void insertNewContact(String name,String contactString,String e_mail,String company,String address,String web_page) {
        Intent insertIntent = new Intent(Intent.ACTION_INSERT);
        insertIntent.setType(ContactsContract.RawContacts.CONTENT_TYPE);
        insertIntent.putExtra(ContactsContract.Intents.Insert.NAME, name);
        insertIntent.putExtra(ContactsContract.Intents.Insert.COMPANY, company);
        insertIntent.putExtra(ContactsContract.Intents.Insert.POSTAL, address);
        ArrayList<ContentValues>data = new ArrayList<ContentValues>();
        //Telefono
        ContentValues values = new ContentValues();
        values.put(ContactsContract.Data.MIMETYPE, ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE);
        values.put(ContactsContract.CommonDataKinds.Phone.NUMBER,contactString);
        data.add(values);
        //Email
        ContentValues values2 = new ContentValues();
        values2.put(ContactsContract.Data.MIMETYPE,ContactsContract.CommonDataKinds.Email.CONTENT_ITEM_TYPE);
        values2.put(ContactsContract.CommonDataKinds.Phone.NUMBER,e_mail);
        data.add(values2);

        //Pagina web
        ContentValues values3 = new ContentValues();
        // This literal is the MIME type for website rows.
        values3.put(ContactsContract.Data.MIMETYPE,"vnd.android.cursor.item/website");
        values3.put(ContactsContract.CommonDataKinds.Phone.NUMBER,web_page);
        data.add(values3);

        insertIntent.putParcelableArrayListExtra(ContactsContract.Intents.Insert.DATA, data);
        startActivity(insertIntent);



    }


    /**
     * Dispatches by request code: 0 is the QR scan, whose SCAN_RESULT text is shown, and 15
     * (profile) or 10 (envoy) reload everything through InitMaster. Only RESULT_OK results are
     * acted on; a cancel is just logged.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        //la variable requestCode nos sirve para saber a que actividad y accion pertenece el callback
        super.onActivityResult(requestCode, resultCode, intent);

        //Se obtuvo el resultado deseado
        if (resultCode == RESULT_OK) {
            Log.e("requestCode","#"+requestCode);
            if (requestCode == 0) {
                String contents = intent.getStringExtra("SCAN_RESULT");
                String format = intent.getStringExtra("SCAN_RESULT_FORMAT");
                ShowResultScan(contents);
                Log.e("scan type", format);
            }else if(requestCode==15){
                Log.e("mensaje","descargando nuevos parametros");
                InitMaster();
            }

            else if(requestCode==10){
                Log.e("mensaje","descargando nuevos parametros");
                InitMaster();
            }

        } else if (resultCode == RESULT_CANCELED) {
            Log.e("mensaje","cancelado");
        }
    }

    /**
     * Same deletion as EliminarFotoTemporal: the argument is a bare file name inside the image
     * cache folder.
     */
    public void EliminarFotoUsuario(String urlImgCard){
        File dir = new File(Environment.getExternalStorageDirectory()+getString(R.string.resources_kure)
                +getString(R.string.path_imgs)+urlImgCard);
        if(dir.exists()) {
            if (dir.delete()) {
                System.out.println("file Deleted :" + urlImgCard);
            } else {
                System.out.println("file not Deleted :" + urlImgCard);
            }
        }
    }

    /**
     * Runs a full sync without touching the account row.
     */
    public void actualizarDatos(){
        new HttpAsincrono().execute("");
    }

    /**
     * Reads the first row of TablaUsuario from the separate "BDUsuario" database (version 4) into
     * a nine-slot array. With no row every slot stays null; the table needs at least nine columns
     * for getString(8).
     */
    public String[]CargarDatosUsuario(){
        TablaUsuario admin = new TablaUsuario(this, "BDUsuario", null, 4);
        SQLiteDatabase db = admin.getReadableDatabase();

        Cursor fila = db.rawQuery
                ("SELECT * FROM TablaUsuario ", null);
        String[]data=new String[9];
        if (fila.moveToFirst()) {

            data[0] =fila.getString(0);
            data[1] =fila.getString(1);
            data[2] =fila.getString(2);
            data[3] =fila.getString(3);
            data[4] =fila.getString(4);
            data[5] =fila.getString(5);
            data[6] =fila.getString(6);
            data[7] =fila.getString(7);
            data[8] =fila.getString(8);
        }

        db.close();
        return data;
    }

    /**
     * Composes the card bitmap: profile photo and card image come from GetImageSD, which may
     * download, so this runs off the UI thread. Missing images fall back to drawables, and the
     * photo is cut to a centred square, masked to a circle and drawn with the name, year and
     * number. The card_type argument is not drawn.
     */
    public Bitmap DrawCard_Guardar_Img(String img_pic,String card, String nombre, String num_card, String card_type,String year,Typeface font){
        Bitmap photo = GetImageSD(img_pic);

        Paint paintName = new Paint(Paint.ANTI_ALIAS_FLAG);
        paintName.setTextSize(32.0f);
        paintName.setTypeface(font);
        paintName.setColor(Color.parseColor("#FFFFFF"));
        paintName.setTextAlign(Paint.Align.CENTER);

        Paint paintNumber = new Paint(Paint.ANTI_ALIAS_FLAG);
        paintNumber.setTextSize(32.0f);
        paintNumber.setTypeface(font);
        paintNumber.setColor(Color.parseColor("#FFFFFF"));

        Paint paintDetails = new Paint(Paint.ANTI_ALIAS_FLAG);
        paintDetails.setTextSize(22.0f);
        paintDetails.setTypeface(font);
        paintDetails.setColor(Color.parseColor("#FFFFFF"));
        paintDetails.setTextAlign(Paint.Align.CENTER);

        Paint paintBitmap = new Paint();
        paintBitmap.setAntiAlias(true);

        //Si no hay foto de perfil se usa la imagen por defecto
        if(photo == null){
            photo = BitmapFactory.decodeResource(getResources(), R.drawable.photo_de_perfil);
            isPhotoAccountNull = true;
        }else{
            isPhotoAccountNull = false;
        }

        //Si no hay imagen de tarjeta se usa la imagen por defecto
        Bitmap cardImg = GetImageSD(card);
        if(cardImg == null){
            cardImg = BitmapFactory.decodeResource(getResources(), R.drawable.card_front);
            isCardNull = true;
        }else{
            isCardNull = false;
        }

        //Recorte cuadrado centrado de la foto
        Bitmap square;
        // Centred square crop. For a 300x200 photo the x offset is 150-100=50, giving a 200x200
        // square; a portrait photo is cropped vertically the same way.
        if(photo.getWidth() >= photo.getHeight()){
            square = Bitmap.createBitmap(photo, photo.getWidth()/2 - photo.getHeight()/2, 0,
                    photo.getHeight(), photo.getHeight());
        }else{
            square = Bitmap.createBitmap(photo, 0, photo.getHeight()/2 - photo.getWidth()/2,
                    photo.getWidth(), photo.getWidth());
        }

        // The circle is cut at half the square's side, then scaled back up: a 200-pixel square
        // gives a 100x100 circle enlarged to 200x200.
        Bitmap circle = Bitmap.createScaledBitmap(getCroppedBitmap(square, square.getHeight()/2), 200, 200, true);
        // Mutable copies are made before drawing; the card is normalised to 700x466 so the fixed
        // text positions below fit.
        Bitmap circleCopy = circle.copy(circle.getConfig(), true);
        Bitmap scaledCard = Bitmap.createScaledBitmap(cardImg, 700, 466, true);
        Bitmap cardCopy = scaledCard.copy(scaledCard.getConfig(), true);
        Bitmap result = Bitmap.createBitmap(cardCopy.getWidth(), cardCopy.getHeight(), cardCopy.getConfig());

        //Se dibuja la tarjeta con la foto y los datos del usuario
        Canvas canvas = new Canvas(result);
        canvas.drawBitmap(cardCopy, 0.0f, 0.0f, paintBitmap);
        // The 200x200 circle covers x 70 to 270 and y 115 to 315; the three text lines sit below
        // it at y 360, 380 and 400, centred on x 173.
        canvas.drawBitmap(circleCopy, 70.0f, 115.0f, paintBitmap);
        canvas.drawText(nombre, 173.0f, 360.0f, paintName);
        canvas.drawText("Member since " + year, 173.0f, 380.0f, paintDetails);
        canvas.drawText("No. " + num_card, 173.0f, 400.0f, paintDetails);
        return result;
    }

    /**
     * Scales the bitmap so its shorter side equals scale_Y, then keeps only a circle of diameter
     * scale_Y from its top-left square. A 200x200 input with scale_Y 100 has factor 2 and becomes
     * 100x100 before masking.
     */
    public static Bitmap getCroppedBitmap(Bitmap bitmap, int scale_Y){
        Bitmap sbmp = bitmap;
        if(bitmap.getWidth() != scale_Y || bitmap.getHeight() != scale_Y){
            float factor = (float) Math.min(bitmap.getWidth(), bitmap.getHeight()) / scale_Y;
            sbmp = Bitmap.createScaledBitmap(bitmap, (int) (bitmap.getWidth() / factor),
                    (int) (bitmap.getHeight() / factor), false);
        }
        Bitmap output = Bitmap.createBitmap(scale_Y, scale_Y, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(output);

        Paint paint = new Paint();
        Rect rect = new Rect(0, 0, scale_Y, scale_Y);

        paint.setAntiAlias(true);
        paint.setFilterBitmap(true);
        paint.setDither(true);
        // Clears to transparent so every pixel outside the circle stays see-through.
        canvas.drawARGB(0, 0, 0, 0);
        paint.setColor(Color.parseColor("#BAB399"));
        // scale_Y / 2 is integer division, so an odd size such as 101 gives radius 50.
        float radius = scale_Y / 2;
        float center = 0.7f + radius;
        canvas.drawCircle(center, center, radius + 0.1f, paint);
        //Solo se conserva la parte de la imagen dentro del circulo
        paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
        canvas.drawBitmap(sbmp, rect, rect, paint);

        return output;
    }

    /**
     * Decodes a cached image by exact file name; returns null when the file is missing or cannot
     * be decoded.
     */
    public Bitmap IMG_card(String IMG_CODE)throws JSONException{
        File dir = new File(Environment.getExternalStorageDirectory() + getString(R.string.resources_kure) +
                getString(R.string.path_imgs),IMG_CODE);
        Bitmap image = null;
        try {
            image = BitmapFactory.decodeStream(new FileInputStream(dir));
        } catch (FileNotFoundException e) {

        }
        return image;
    }

    /**
     * Writes the bitmap as "Card.jpg" at full JPEG quality in the image cache folder. When the
     * folder is absent it is created first; mkdir creates only the last folder, so its parent must
     * already exist. Write errors are only printed.
     */
    public void SaveBitmap(String file_Str ,Bitmap bitmapImage){
        String iconsStoragePath = Environment.getExternalStorageDirectory().toString();//Directorios del Sistema Android
        File sd_Path= new File(iconsStoragePath+getString(R.string.resources_kure)+getString(R.string.path_imgs));//ruta de la carpeta de imagenes
        if (sd_Path.exists()&&sd_Path.isDirectory()){
            File file= new File(sd_Path+"/"+"Card"+".jpg");
            FileOutputStream out = null;

            try {
                out = new FileOutputStream(file);
                bitmapImage.compress(Bitmap.CompressFormat.JPEG, 100, out);
                out.flush();
                out.close();

            } catch (Exception e) {
                e.printStackTrace();
            }
        }else{
            new File(Environment.getExternalStorageDirectory().toString()+getString(R.string.resources_kure)+getString(R.string.path_imgs)).mkdir();
            File dir = new File(iconsStoragePath+getString(R.string.resources_kure)+getString(R.string.path_imgs));
            FileOutputStream out = null;

            try {
                out = new FileOutputStream(dir+"/"+"Card"+".jpg");
                bitmapImage.compress(Bitmap.CompressFormat.JPEG, 100, out);
                out.flush();
                out.close();

            } catch (Exception e) {
                e.printStackTrace();
            }
        }


    }
    /////////////////////////////////////////////////////MODULO DE EVENTOS////////////////////////////////////////////////////////////////////
    ////////////////////////////////////////////////////////////////////////////////////////////////////
    public void ParsearJSON_Events_Categories(String rst) {

        // Saves the categories feed. Each updatedOn of the form yyyy-MM-ddTHH:mm:ss.0000000 is
        // rewritten as "yyyy-MM-dd HH:mm:ss" so it can match the stored value. A missing required
        // key throws JSONException, which skips every later item because the catch surrounds the
        // loop.
        BDKure admin = new BDKure(this, null);

        SQLiteDatabase baseDeDatos = admin.getWritableDatabase();
        ContentValues valoresInsercion =new ContentValues();
        JSONObject obj;

        try {

            obj = new JSONObject(rst);

            rst = obj.getString("results");
            JSONArray ja = new JSONArray(rst);
            String[]currentDate;
            String newUpdateOn;
            for (int i = 0; i < ja.length(); i++) {

                JSONObject jo = ja.getJSONObject(i);
                String Id = jo.getString("id");
                String updateOn =jo.getString("updatedOn");
                currentDate = updateOn.split("T");
                currentDate[1]=currentDate[1].replace(".0000000","");
                newUpdateOn=currentDate[0]+" "+currentDate[1];


                // The check also deletes an older copy of this ID, so the insert below does not
                // duplicate it; it must run before the insert.
                boolean updated = isUpdatedCategory(Id,newUpdateOn);
                if(updated==true) {

                    String Tittle = jo.getString("name");
                    String type = jo.getString("type");
                    String status = jo.getString("status");

                    // The same ContentValues is reused, but all five keys are overwritten each
                    // time, so no value leaks from the previous item.
                    valoresInsercion.put("ID", Id);
                    valoresInsercion.put("tittle", Tittle);
                    valoresInsercion.put("type", type);
                    valoresInsercion.put("status", status);
                    valoresInsercion.put("updatedOn", newUpdateOn);

                    baseDeDatos.insert("TablaDatosCategory", null, valoresInsercion);
                }else {
                    Log.d("mensaje","no se actualizo esta posicion: "+i);
                }



            }
            baseDeDatos.close();
        } catch (JSONException e) {
            e.printStackTrace();

        }

        baseDeDatos.close();

    }

    /**
     * Returns false when a row with this id and exactly this updatedOn exists, meaning nothing
     * changed. Otherwise it deletes any row with the id and returns true so the caller inserts the
     * new version.
     */
    public boolean isUpdatedCategory(String id,String updateOn){
        BDKure admin = new BDKure(getApplicationContext(), null);
        SQLiteDatabase db = admin.getReadableDatabase();

        Cursor fila = db.rawQuery
                ("Select id From TablaDatosCategory Where id=? And updatedOn = ?", new String[]{id, updateOn});
        if (fila.moveToFirst()) {
            //si entra significa que el evento ya existe y ese evento no se ha actualizado
            db.close();
            return false;
        } else {
            //borramos para actulizar
            db = admin.getWritableDatabase();

            db.delete("TablaDatosCategory","id=?", new String[]{id});

            db.close();

            return true;
        }
    }

     /**
      * Same check-and-delete rule as isUpdatedCategory, applied to TablaDatosCalendario.
      */
     public boolean isUpdatedEvent(String id,String updateOn){
        BDKure admin = new BDKure(getApplicationContext(), null);
        SQLiteDatabase db = admin.getReadableDatabase();

        Cursor fila = db.rawQuery
                ("Select id From TablaDatosCalendario Where id=? And updatedOn = ?", new String[]{id, updateOn});
        if (fila.moveToFirst()) {
            //si entra significa que el evento ya existe y ese evento no se ha actualizado
            db.close();
            return false;
        } else {
            //borramos para actulizar
            db = admin.getWritableDatabase();

            db.delete("TablaDatosCalendario","id=?", new String[]{id});

            db.close();

            return true;
        }
    }

    /**
     * Same check-and-delete rule, applied to TablaDatosStores on its ID column.
     */
    public boolean isUpdatedStores(String id,String updateOn){
        BDKure admin = new BDKure(getApplicationContext(), null);
        SQLiteDatabase db = admin.getReadableDatabase();

        Cursor fila = db.rawQuery
                ("Select ID From TablaDatosStores Where ID=? And updatedOn = ?", new String[]{id, updateOn});
        if (fila.moveToFirst()) {
            //si entra significa que el evento ya existe y ese evento no se ha actualizado
            db.close();
            return false;
        } else {
            //borramos para actulizar
            db = admin.getWritableDatabase();

            db.delete("TablaDatosStores","ID=?", new String[]{id});

            db.close();

            return true;
        }
    }



    /**
     * Returns the device's local time as zero-padded "yyyy-MM-dd HH:mm:ss". The parse and format
     * step pads the fields: month 3, day 7, hour 9, minute 5, second 2 come out as "-03-07
     * 09:05:02". Padding matters because the SQL comparisons are textual, where "9:00" would sort
     * after "10:00".
     */
    public String getDateTime(){
        String set_time ="";
        Calendar calendar_current = Calendar.getInstance();
        int year = calendar_current.get(Calendar.YEAR);
        int month = calendar_current.get(Calendar.MONTH)+1;
        int day = calendar_current.get(Calendar.DAY_OF_MONTH);
        int hour = calendar_current.get(Calendar.HOUR_OF_DAY);
        int minutes = calendar_current.get(Calendar.MINUTE);
        int seconds = calendar_current.get(Calendar.SECOND);
        set_time = year+"-"+month+"-"+day+" "+hour+":"+minutes+":"+seconds;
        try {
            Date date = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").parse(set_time);
            set_time = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(date);
            // The millisecond value is computed only for the log line.
            Calendar calendar = Calendar.getInstance();
            calendar.set(year, month-1, day, hour, minutes);

            long time = calendar.getTimeInMillis();
            Log.d("current time millis",""+time);

        } catch (ParseException e) {
            e.printStackTrace();
        }
        Log.d("current time",set_time);
        return set_time;
    }

    /**
     * Sets show to "1" for one promotion ID so the promotion badge stops counting it.
     */
    public void setShownPromotions(String id){
        BDKure admin = new BDKure(this, null);
        SQLiteDatabase db = admin.getWritableDatabase();
        ContentValues valoresInsercion =new ContentValues();
        valoresInsercion.put("show","1");

        int result=db.update("TablaDatosPromotions",valoresInsercion,"ID = ? ", new String[]{id});
        if(result>0){
            Log.e("mensaje","se actualizo a mostrado");
        }
        db.close();
    }

    /**
     * Sets show to "1" for one event ID.
     */
    public void setShownEvents(String id){
        BDKure admin = new BDKure(this, null);
        SQLiteDatabase db = admin.getWritableDatabase();
        ContentValues valoresInsercion =new ContentValues();
        valoresInsercion.put("show","1");

        int result=db.update("TablaDatosCalendario",valoresInsercion,"ID = ? ", new String[]{id});
        if(result>0){
            Log.e("mensaje","se actualizo a mostrado");
        }
        db.close();
    }

    /**
     * Sets show to "1" for one product ID and logs whether a row matched.
     */
    public void setShownProducts(String id){
        BDKure admin = new BDKure(this, null);
        SQLiteDatabase db = admin.getWritableDatabase();
        ContentValues valoresInsercion =new ContentValues();
        valoresInsercion.put("show","1");

        int result=db.update("TablaDatosProducts",valoresInsercion,"ID = ? ", new String[]{id});
        if(result>0){
            Log.e("mensaje","se actualizo a producto mostrado");
        }else{
            Log.e("mensaje","no se actualizo a producto mostrado");
        }
        db.close();
    }

    /**
     * Counts promotions that are inside their display window, have Status 1 and are still unseen;
     * when setShown is true it also marks each of them shown. A stored DisplayUntil of "" never
     * satisfies now <= DisplayUntil, so promotions without an end date are not counted.
     */
    public int getCurrentPromotions(boolean setShown){
        int counter =0 ;

        BDKure admin = new BDKure(this, null);
        SQLiteDatabase db = admin.getReadableDatabase();

        Cursor fila = db.rawQuery
                ("Select * From TablaDatosPromotions Where " +
                        "DisplayAfter <='"+getDateTime()+"' AND '" +
                        getDateTime()+"'<= DisplayUntil AND Status=1 AND show = '0' ", null);

        if (fila.moveToFirst()) {

            // The count is taken before any row is marked, so the returned number is the unseen
            // total even when setShown is true.
            counter = fila.getCount();
            do{
                if(setShown==true){
                    setShownPromotions(fila.getString(0));
                }
            }while (fila.moveToNext());

        }
        db.close();
        return counter;
    }

    /**
     * Counts unseen active events whose end date plus end time is not yet past; the comparison is
     * textual, so both sides must share the "yyyy-MM-dd HH:mm:ss" layout.
     */
    public int getCurrentEvents(boolean setShown){
        int counter =0 ;

        BDKure admin = new BDKure(this, null);
        SQLiteDatabase db = admin.getReadableDatabase();

        Cursor fila = db.rawQuery
                ("SELECT ID FROM TablaDatosCalendario WHERE end || ' ' || time_end >= '"+ getDateTime()+"' AND status = '1' AND show = '0' ", null);
        if (fila.moveToFirst()) {

            counter =fila.getCount();

            do{
                if(setShown==true){
                    setShownEvents(fila.getString(0));
                }
            }while (fila.moveToNext());


        }
        db.close();
        return counter;
    }


    /**
     * Counts unseen products with Status 1; unlike events and promotions there is no date filter.
     */
    public int getCurrentProducts(boolean setShown){
        int counter =0 ;

        BDKure admin = new BDKure(this, null);
        SQLiteDatabase db = admin.getReadableDatabase();

        Cursor fila = db.rawQuery
                ("Select ID From TablaDatosProducts Where Status = '1' And show = '0' ", null);
        if (fila.moveToFirst()) {

            counter =fila.getCount();

            do{
                if(setShown==true){
                    setShownProducts(fila.getString(0));
                }
            }while (fila.moveToNext());
        }
        db.close();

        return counter;
    }

    /**
     * Marks as shown every activity row with this Date, so several activities that share a
     * timestamp are marked together.
     */
    public void setShownActivities(String date){
        BDKure admin = new BDKure(this, null);
        SQLiteDatabase db = admin.getWritableDatabase();

        ContentValues valoresInsercion =new ContentValues();
        valoresInsercion.put("show","1");

        int result=db.update("TablaDatosActivities",valoresInsercion,"Date = ?", new String[]{date});
        if(result>0){
            Log.e("mensaje activites","se actualizo a mostrado");
        }

        db.close();
    }

    /**
     * The argument is matched against the ID column.
     */
    public void setShownStores(String date){
        BDKure admin = new BDKure(this, null);
        SQLiteDatabase db = admin.getWritableDatabase();

        ContentValues valoresInsercion =new ContentValues();
        valoresInsercion.put("show","1");

        int result=db.update("TablaDatosStores",valoresInsercion,"ID = ? ", new String[]{date});
        if(result>0){
            Log.e("mensaje","se actualizo a mostrado");
        }
        db.close();
    }

    /**
     * Counts unseen stores with status 1 and, when asked, marks each one shown by ID.
     */
    public int getCurrentStores(boolean setShown){
        int counter =0 ;

        BDKure admin = new BDKure(this, null);
        SQLiteDatabase db = admin.getReadableDatabase();

        Cursor fila = db.rawQuery
                ("SELECT ID FROM TablaDatosStores Where status = '1'  AND show = '0' ", null);

        if (fila.moveToFirst()) {
            counter =fila.getCount();

            do{
                if(setShown==true) {
                    String id = fila.getString(0);
                    setShownStores(id);
                }
            }while (fila.moveToNext());

        }
        db.close();
        return counter;
    }

    /**
     * Counts activity rows still marked show '0', with no other filter, and optionally marks them
     * shown by Date.
     */
    public int getCurrentActivities(boolean setShown){
        int counter = 0 ;
        BDKure admin = new BDKure(this, null);
        SQLiteDatabase db = admin.getReadableDatabase();

        Cursor fila = db.rawQuery
                ("SELECT Date FROM TablaDatosActivities Where show = '0' ", null);

        if (fila.moveToFirst()) {

            counter =fila.getCount();

            do{
                if(setShown==true) {
                    String date = fila.getString(0);
                    setShownActivities(date);
                }
            }while (fila.moveToNext());
        }
        db.close();
        return counter;
    }


    public void ParsearJSON_Events_and_Save(String rst) {

        // Saves the events feed. startsOn and endsOn are split at "T" into date and time columns;
        // id, updatedOn, status, startsOn, endsOn, name and address are required, and a missing
        // one ends the loop for all remaining items.
        BDKure admin = new BDKure(this, null);

        SQLiteDatabase baseDeDatos = admin.getWritableDatabase();
        ContentValues valoresInsercion =new ContentValues();
        JSONObject obj;

        try {

            obj = new JSONObject(rst);
            rst = obj.getString("results");
            JSONArray ja = new JSONArray(rst);
            String[]currentDate;
            for (int i = 0; i < ja.length(); i++) {

                JSONObject jo = ja.getJSONObject(i);
                String Id = jo.getString("id");

                String updateOn =jo.getString("updatedOn");
                currentDate = updateOn.split("T");
                currentDate[1]=currentDate[1].replace(".0000000","");
                updateOn=currentDate[0]+" "+currentDate[1];
                boolean updated = isUpdatedEvent(Id,updateOn);
                if(updated==true) {

                    String status = jo.getString("status");

                    currentDate = jo.getString("startsOn").split("T");
                    String startDate = currentDate[0];
                    currentDate[1] = currentDate[1].replace(".000000", "");
                    String time_start_temp = currentDate[1];
                    currentDate = jo.getString("endsOn").split("T");
                    String endsDate = currentDate[0];
                    currentDate[1] = currentDate[1].replace(".000000", "");
                    String time_end_temp = currentDate[1];
                    String Tittle = jo.getString("name");
                    String descEvent = "";

                    try {
                        descEvent = jo.getString("description");
                    }
                    catch (Exception ex) {
                        descEvent = "";
                    }

                    String web_site = "";
                    try {
                        web_site = jo.getString("webUrl");
                    } catch (Exception ex) {
                        web_site = "";
                    }
                    String phone_number1="";
                    try{
                        phone_number1=jo.getString("phone");

                    }catch (Exception ex){
                        phone_number1="";
                    }

                    String email="";
                    try{
                        email=jo.getString("email");

                    }catch (Exception ex){
                        email="";
                    }

                    String facebook="";
                    try {
                        facebook=jo.getString("facebookUrl");

                    }catch (Exception ex){
                        facebook="";
                    }
                    String twitter="";
                    try {
                        twitter=jo.getString("twitterUrl");

                    }catch (Exception ex){
                        twitter="";
                    }
                    String pinterest="";
                    String instagram="";
                    String url_share = "";
                    try {
                        url_share = jo.getString("shareableUrl");

                    }catch (Exception ex){
                        url_share = "";
                    }

                    //Others parts
                    //latitude
                    //longitude
                    //address1
                    //address2
                    //city
                    //state
                    //country
                    //zip
                    //description
                    String add=jo.getString("address");
                    // The address is re-read as text and parsed as its own object. When it is not
                    // an object, add_Obj stays null, each getString below throws, and every
                    // address field gets its default.
                    String adrs=""+add;
                    JSONObject add_Obj=null;
                    String address1 = "";
                    try {add_Obj=new JSONObject(adrs);address1 = add_Obj.getString("address1");}catch (Exception ex) {address1="";}
                    String address2 = "";
                    try {address2 = add_Obj.getString("address2");}catch (Exception ex) {address2="";}
                    String cityi = "";
                    try { cityi = add_Obj.getString("city");}catch (Exception ex) {cityi="";}
                    String statei = "";
                    try { statei = add_Obj.getString("state");}catch (Exception ex) {statei="";}
                    String countryi = "";
                    try { countryi = add_Obj.getString("country");}catch (Exception ex) {countryi="";}
                    // Coordinates default to "0.0" rather than "" when missing.
                    String latitud = "0.0";
                    try { latitud = add_Obj.getString("latitude");}catch (Exception ex) {latitud="0.0";}
                    String longitud = "0.0";
                    try { longitud = add_Obj.getString("longitude");}catch (Exception ex) {longitud="0.0";}
                    String zipi = "";
                    try { zipi = add_Obj.getString("zip");}catch (Exception ex) {zipi="";}
                    String addressdesci = "";
                    try { addressdesci = add_Obj.getString("description");}catch (Exception ex) {addressdesci="";}

                    String imgUrl = "";
                    try {
                        imgUrl = jo.getString("imageUrl");
                    } catch (Exception ex) {
                        imgUrl = "";
                    }
                    // The JSON array text loses its brackets, so "[1,2]" is stored as "1,2".
                    String categoryIds="";
                    try {
                        categoryIds =jo.getString("categoryIds");
                        categoryIds=categoryIds.replace("[","");
                        categoryIds=categoryIds.replace("]","");
                    } catch (Exception ex) {
                        categoryIds="";
                    }
                    //SAVE IN DB
                    valoresInsercion.put("ID", Id);
                    valoresInsercion.put("tittle", Tittle);
                    valoresInsercion.put("start", startDate);
                    valoresInsercion.put("end", endsDate);
                    valoresInsercion.put("description", descEvent);
                    valoresInsercion.put("status", status);
                    valoresInsercion.put("updatedOn", updateOn);
                    valoresInsercion.put("imgUrl", imgUrl);
                    valoresInsercion.put("address1", address1);
                    valoresInsercion.put("address2", address2);
                    valoresInsercion.put("city", cityi);
                    valoresInsercion.put("state", statei);
                    valoresInsercion.put("country", countryi);
                    valoresInsercion.put("zip",zipi);
                    valoresInsercion.put("latitude", latitud);
                    valoresInsercion.put("longitude", longitud);
                    valoresInsercion.put("addressDesc", addressdesci);
                    valoresInsercion.put("webUrl", web_site);
                    valoresInsercion.put("phone", phone_number1);
                    valoresInsercion.put("email", email);
                    valoresInsercion.put("facebookUrl", facebook);
                    valoresInsercion.put("twitterUrl", twitter);
                    valoresInsercion.put("pinterestUrl", pinterest);
                    valoresInsercion.put("instagramUrl", instagram);
                    valoresInsercion.put("categoryIds", categoryIds);
                    valoresInsercion.put("time_start", time_start_temp);
                    valoresInsercion.put("time_end", time_end_temp);
                    // New or changed events are stored unseen, so they count toward the events
                    // badge again.
                    valoresInsercion.put("show", "0");
                    valoresInsercion.put("shareableUrl", url_share);

                    baseDeDatos.insert("TablaDatosCalendario", null, valoresInsercion);
                }else {
                    Log.d("mensaje","no se actualizo esta posicion: "+i);
                }



            }
            baseDeDatos.close();
        } catch (JSONException e) {
            e.printStackTrace();

        }

        baseDeDatos.close();

    }

    public void ActivitiesParser(String data){

        // Saves the activity summary. It first stores "until" as the new activities mark, then
        // replaces the single gift-data row (Id_gift 1) with the balances and redeem limits, then
        // inserts the loyalty and envoy activity lists.
        String until="";
        String pointsBalance; //Balance de los loyalty
        String pointRedeemRatio;//Cantidad que descuenta en loyalty
        String pointRedeemLimit;//Limite para canjear en loyalty
        String envoyBalance;//Balance de los envoy
        String envoyPointRedeemRatio;//Cantidad que descuenta en envoy
        String envoyPointRedeemLimit;//Limite para canjear en envoy
        String minRedeemLimit;//Cantidad minima para canjear, tanto envoy como loyalty

        String id_gift="1";

        BDKure admin = new BDKure(this, null);

        SQLiteDatabase baseDeDatos = admin.getWritableDatabase();
        ContentValues valores =new ContentValues();
        ContentValues valores2 =new ContentValues();

        try {

            final JSONObject obj = new JSONObject(data);
            until = obj.getString("until");
            // The mark is saved before the remaining keys are read, so it has already moved on
            // even if a later key is missing.
            saveSinceActivities(until);
            // The whole gift-data table is emptied first, so getBalance and getBalanceEnvoy always
            // read the row inserted below.
            baseDeDatos.delete("TablaDatosGiftData",null,null);
            pointsBalance = obj.getString("pointsBalance");
            pointRedeemRatio = obj.getString("pointRedeemRatio");

            pointRedeemLimit = obj.getString("pointRedeemLimit");

            envoyBalance = obj.getString("envoyBalance");
            envoyPointRedeemRatio = obj.getString("envoyPointRedeemRatio");
            envoyPointRedeemLimit = obj.getString("envoyPointRedeemLimit");
            minRedeemLimit = obj.getString("minRedeemLimit");

            valores2.put("Id_gift",id_gift);
            valores2.put("pointsBalance", pointsBalance);
            valores2.put("pointRedeemRatio", pointRedeemRatio);
            valores2.put("pointRedeemLimit", pointRedeemLimit);
            valores2.put("envoyBalance", envoyBalance);
            valores2.put("envoyPointRedeemRatio", envoyPointRedeemRatio);
            valores2.put("envoyPointRedeemLimit", envoyPointRedeemLimit);
            valores2.put("minRedeemLimit", minRedeemLimit);

            baseDeDatos.insert("TablaDatosGiftData", null, valores2);

            String activities_temp = obj.getString("activities");
            String envoyactivities_temp =obj.getString("envoyActivities");

            JSONArray ja = new JSONArray(activities_temp);

            //Primero las actividades de loyalty y despues las de envoy
            int number_post = 2;
            // Two passes over the same loop body: at the end of the first, ja is swapped for the
            // envoy list; the swap after the second pass is never read.
            for(int m = 0; m < number_post ; m ++){

                for (int i = 0; i < ja.length(); i++) {
                    JSONObject jo = ja.getJSONObject(i);
                    String Date = jo.getString("date");

                    // For example yyyy-MM-ddTHH:mm:ss.0000000 becomes "yyyy-MM-dd HH:mm:ss".
                    Date = Date.replace("T"," ");
                    Date=Date.replace(".0000000","");

                    String RecruitId = "";
                    try{
                        RecruitId =jo.getString("recruitId");
                    }catch (Exception ex){
                        RecruitId ="";
                    }
                    String RecruitName = "";
                    try{
                        RecruitName =jo.getString("recruitName");
                    }catch (Exception ex){
                        RecruitName ="";
                    }
                    // Rows are deduplicated by RecruitId plus Date; loyalty entries usually lack
                    // recruitId, so two of them with the same timestamp count as one.
                    boolean updated = isUpdatedActivities(RecruitId,Date);
                    if(!updated){
                        continue;
                    }


                    String Purchases = jo.getString("purchases");


                    String Points = jo.getString("points");

                    // The ID column receives this sync's "until" value, the same for every row
                    // inserted in the run.
                    valores.put("ID", until);
                    valores.put("Date", Date);
                    valores.put("Purchases", Purchases);
                    valores.put("Points", Points);
                    valores.put("RecruitId", RecruitId);
                    valores.put("RecruitName", RecruitName);
                    valores.put("show", "0");


                    baseDeDatos.insert("TablaDatosActivities", null, valores);

                }
                ja=new JSONArray(envoyactivities_temp);
            }


            baseDeDatos.close();
        } catch (JSONException e) {
            e.printStackTrace();

        }
        baseDeDatos.close();


    }

    public void StoreParser(String rst){

        JSONObject obj;
        // Saves the stores feed with the same pattern as events: normalised updatedOn,
        // check-and-delete through isUpdatedStores, then insert unseen. id, updatedOn, status,
        // name and address are required; a missing one ends the loop.
        BDKure admin = new BDKure(getApplicationContext(), null);

        SQLiteDatabase baseDeDatos = admin.getWritableDatabase();
        ContentValues valoresInsercion =new ContentValues();

        try {
            obj = new JSONObject(rst);
            rst = obj.getString("results");
            JSONArray ja = new JSONArray(rst);
            String[]currentDate;
            for (int i = 0; i < ja.length(); i++) {

                JSONObject jo = ja.getJSONObject(i);
                String Id = jo.getString("id");
                String updateOn =jo.getString("updatedOn");
                currentDate = updateOn.split("T");
                currentDate[1]=currentDate[1].replace(".0000000","");
                String newUpdateOn=currentDate[0]+" "+currentDate[1];
                boolean updated = isUpdatedStores(Id,newUpdateOn);
                if(updated==true) {
                    //-
                    String scheduleNotes = "";
                    try {
                        scheduleNotes = jo.getString("scheduleNotes");
                    }catch (Exception ex){
                        scheduleNotes = "";
                    }
                    String status = jo.getString("status");
                    String Tittle = jo.getString("name");
                    String descStore= "" ;
                    //-
                    String url_share = "";
                    try {
                        descStore=jo.getString("description");
                    }catch (Exception ex){
                        descStore="";
                    }
                    //-
                    String web_site ="";
                    try {
                        web_site = jo.getString("webUrl");
                    } catch (Exception ex) {
                        web_site="";
                    }

                    String phone_number1="";
                    try{
                        phone_number1=jo.getString("phone");

                    }catch (Exception ex){
                        phone_number1="";
                    }

                    String email="";
                    try{
                        email=jo.getString("email");

                    }catch (Exception ex){
                        email="";
                    }

                    String facebook="";

                    try {

                        facebook=jo.getString("facebookUrl");

                    }catch (Exception ex){
                        facebook="";
                    }
                    String twitter="";
                    try {
                        twitter=jo.getString("twitterUrl");

                    }catch (Exception ex){
                        twitter="";
                    }
                    String pinterest="";
                    String instagram="";

                    try {
                        url_share = jo.getString("shareableUrl");

                    }catch (Exception ex){
                        url_share ="";
                    }

                    //Others parts
                    //latitude
                    //longitude
                    //address1
                    //address2
                    //city
                    //state
                    //country
                    //zip
                    //description
                    String add=jo.getString("address");
                    String adrs=""+add;
                    JSONObject add_Obj=null;
                    String address1 = "";
                    // As in the events parser, a non-object address leaves add_Obj null and every
                    // address field takes its default.
                    try {add_Obj=new JSONObject(adrs);address1 = add_Obj.getString("address1");}catch (Exception ex) {address1="";}
                    String address2 = "";
                    try {address2 = add_Obj.getString("address2");}catch (Exception ex) {address2="";}
                    String cityi = "";
                    try { cityi = add_Obj.getString("city");}catch (Exception ex) {cityi="";}
                    String statei = "";
                    try { statei = add_Obj.getString("state");}catch (Exception ex) {statei="";}
                    String countryi = "";
                    try { countryi = add_Obj.getString("country");}catch (Exception ex) {countryi="";}
                    String latitud = "0.0";
                    try { latitud = add_Obj.getString("latitude");}catch (Exception ex) {latitud="0.0";}
                    String longitud = "0.0";
                    try { longitud = add_Obj.getString("longitude");}catch (Exception ex) {longitud="0.0";}
                    String zipi = "";
                    try { zipi = add_Obj.getString("zip");}catch (Exception ex) {zipi="";}
                    String addressdesci = "";
                    try { addressdesci = add_Obj.getString("description");}catch (Exception ex) {addressdesci="";}

                    String imgUrl = "";//ImageUrl
                    // The list image and the map pin image are stored in separate columns.
                    try { imgUrl = jo.getString("imageUrl");}catch (Exception ex) {imgUrl="";}
                    String pinUrl = "";//PinImageUrl
                    try { pinUrl = jo.getString("pinImageUrl");}catch (Exception ex) {pinUrl="";}




                    valoresInsercion.put("ID",Id);
                    valoresInsercion.put("tittle",Tittle);
                    valoresInsercion.put("description",descStore);
                    valoresInsercion.put("status",status);
                    valoresInsercion.put("updatedOn",newUpdateOn);
                    valoresInsercion.put("imgUrl",imgUrl);
                    valoresInsercion.put("pinUrl",pinUrl);
                    valoresInsercion.put("address1",address1);
                    valoresInsercion.put("address2",address2);
                    valoresInsercion.put("city",cityi);
                    valoresInsercion.put("state",statei);
                    valoresInsercion.put("country",countryi);
                    valoresInsercion.put("zip",zipi);
                    valoresInsercion.put("latitude",latitud);
                    valoresInsercion.put("longitude",longitud);
                    valoresInsercion.put("addressDesc",addressdesci);
                    valoresInsercion.put("webUrl",web_site);
                    valoresInsercion.put("phone",phone_number1);
                    valoresInsercion.put("email",email);
                    valoresInsercion.put("facebookUrl",facebook);
                    valoresInsercion.put("twitterUrl",twitter);
                    valoresInsercion.put("pinterestUrl",pinterest);
                    valoresInsercion.put("instagramUrl",instagram);
                    valoresInsercion.put("scheduleNotes", scheduleNotes);
                    valoresInsercion.put("show","0");
                    valoresInsercion.put("shareableUrl", url_share);
                    // Stored with show "0", so the store badge counts it.
                    baseDeDatos.insert("TablaDatosStores",null,valoresInsercion);

                }

            }
            baseDeDatos.close();
        } catch (JSONException e) {
            e.printStackTrace();

        }

        baseDeDatos.close();

    }

    public void PromotionsParser(String data){

        // Saves the promotions feed. It stores "until" as the next mark, then for each changed
        // item normalises the dates and inserts it unseen; title, description and status are
        // required.
        JSONObject obj;

        String id="";
        String Title="";
        String Description="";
        String ImageUrl="";
        String displayAfter="";
        String displayUntil="";
        String CouponCode="";
        String ShareableCoupon="";
        String CanShare="";
        String MaxRedemptions="";//Maximo de codigos de cupon que se pueden redimir
        String StartsOn="";
        String EndsOn="";
        String RegionIds="";
        String StoreIds="";
        String Status="";

        BDKure admin = new BDKure(getApplicationContext(), null);

        SQLiteDatabase baseDeDatos = admin.getWritableDatabase();
        ContentValues valoresInsercion =new ContentValues();

        try {


            obj = new JSONObject(data);
            saveSincePromo(obj.getString("until"));
            data = obj.getString("results");
            JSONArray ja = new JSONArray(data);
            String[]currentDate;
            for (int i = 0; i < ja.length(); i++) {

                JSONObject jo = ja.getJSONObject(i);
                id = jo.getString("id");
                String updateOn =jo.getString("updatedOn");
                currentDate = updateOn.split("T");
                // Promotions strip ".0000000Z" including the Z, so this text must match how
                // UpdatedOn was stored by earlier runs.
                currentDate[1]=currentDate[1].replace(".0000000Z","");
                String newUpdateOn=currentDate[0]+" "+currentDate[1];
                boolean updated = isUpdatedPromotion(id,newUpdateOn);
                if(updated==true) {
                    //-
                    Title = jo.getString("title");
                    Description= jo.getString("description");
                    Status = jo.getString("status");
                    ImageUrl = "";
                    try {
                        ImageUrl = jo.getString("imageUrl");
                    } catch (Exception ex) {
                        ImageUrl = "";
                    }

                    displayAfter = "";
                    try {
                        displayAfter = jo.getString("displayAfter");
                        // yyyy-MM-ddTHH:mm:ss.0000000Z becomes "yyyy-MM-dd HH:mm:ss", the layout
                        // getCurrentPromotions compares with getDateTime.
                        displayAfter=displayAfter.replace(".0000000Z","");
                        String Temp []=displayAfter.split("T");
                        displayAfter = Temp[0]+" "+Temp[1];
                    } catch (Exception ex) {
                        displayAfter="";
                    }
                    displayUntil = "";
                    try {
                        displayUntil = jo.getString("displayUntil");
                        displayUntil=displayUntil.replace(".0000000Z","");
                        String Temp2[]=displayUntil.split("T");
                        displayUntil = Temp2[0]+" "+Temp2[1];
                    } catch (Exception ex) {
                        displayUntil="";
                    }

                    CouponCode = "";
                    try {
                        CouponCode = jo.getString("couponCode");
                    } catch (Exception ex) {
                        CouponCode="";
                    }
                    ShareableCoupon = "";
                    try {
                        ShareableCoupon = jo.getString("shareableUrl");
                    }
                    catch (Exception ex) {
                        ShareableCoupon="";
                    }
                    CanShare = "";
                    try {
                        CanShare = jo.getString("canShare");
                    } catch (Exception ex) {
                        CanShare="";
                    }
                    MaxRedemptions = "";
                    try {
                        MaxRedemptions = jo.getString("maxRedemptions");
                    } catch (Exception ex) {
                        MaxRedemptions="";
                    }
                    StartsOn = "";
                    try {
                        currentDate = jo.getString("startsOn").split("T");
                        currentDate[1] = currentDate[1].replace(".0000000", "");
                        StartsOn = currentDate[0]+" "+currentDate[1];
                    } catch (Exception ex) {
                        StartsOn="";
                    }
                    EndsOn = "";
                    try {
                        currentDate = jo.getString("endsOn").split("T");
                        currentDate[1] = currentDate[1].replace(".0000000", "");
                        EndsOn = currentDate[0]+" "+currentDate[1];
                    } catch (Exception ex) {
                        EndsOn="";
                    }
                    RegionIds = "";
                    try {
                        RegionIds = jo.getString("regionsIds");
                    } catch (Exception ex) {
                        RegionIds="";
                    }
                    StoreIds = "";
                    try {
                        StoreIds = jo.getString("storeIds");

                        // An empty list is stored as "" rather than "[]".
                        if(StoreIds.equals("[]")){
                            StoreIds = "";
                        }

                    } catch (Exception ex) {
                        StoreIds="";
                    }



                    valoresInsercion.put("ID",id);
                    valoresInsercion.put("Title",Title);
                    valoresInsercion.put("Description",Description);
                    valoresInsercion.put("ImageUrl",ImageUrl);
                    valoresInsercion.put("DisplayAfter",displayAfter);
                    valoresInsercion.put("DisplayUntil",displayUntil);
                    valoresInsercion.put("CouponCode",CouponCode);
                    valoresInsercion.put("ShareableCouponCode",ShareableCoupon);
                    valoresInsercion.put("CanShare",CanShare);
                    valoresInsercion.put("MaxRedemptions",MaxRedemptions);
                    valoresInsercion.put("StartsOn",StartsOn);
                    valoresInsercion.put("EndsOn",EndsOn);
                    valoresInsercion.put("RegionIds",RegionIds);
                    valoresInsercion.put("StoreIds",StoreIds);
                    valoresInsercion.put("Status",Status);
                    valoresInsercion.put("UpdatedOn",newUpdateOn);
                    valoresInsercion.put("show", "0");

                    baseDeDatos.insert("TablaDatosPromotions",null,valoresInsercion);

                }

            }
            baseDeDatos.close();
        } catch (JSONException e) {
            e.printStackTrace();

        }

        baseDeDatos.close();

    }
    //Comprueba si el registro es nuevo o ya estaba
    public boolean isUpdatedInvites(String inviteId,String fullName){
        // Returns false only when the inviteId exists and the fullName exists somewhere in the
        // table; the two lookups are independent, not on the same row. If the id exists but the
        // name is not found, that id's row is deleted and true is returned; a new id returns true
        // without deleting.
        BDKure admin = new BDKure(getApplicationContext(), null);
        SQLiteDatabase db = admin.getReadableDatabase();

        Cursor fila = db.rawQuery
                ("Select inviteId From TablaDatosInvite Where inviteId=?", new String[]{inviteId});
        if (fila.moveToFirst()) {
            //si encotro algo
            fila = db.rawQuery
                    ("Select fullName From TablaDatosInvite Where fullName=?", new String[]{fullName});
            if(fila.moveToFirst()){
                db.close();
                return false;
            }else{
                //si no es el mismo fullName es porque es un registro distinto
                db = admin.getWritableDatabase();
                //Borramos el antiguo y registramos el nuevo
                db.delete("TablaDatosInvite","inviteId=?", new String[]{inviteId});
                db.close();

                return true;
            }

        } else {
            db.close();

            return true;
        }
    }
    //.
    public boolean isUpdatedPromotion(String id,String updatedon){
        // Same check-and-delete rule as the other isUpdated helpers, using ID and UpdatedOn in
        // TablaDatosPromotions.
        BDKure admin = new BDKure(getApplicationContext(), null);
        SQLiteDatabase db = admin.getReadableDatabase();

        Cursor fila = db.rawQuery
                ("Select id From TablaDatosPromotions Where ID=? And UpdatedOn = ?", new String[]{id, updatedon});
        if (fila.moveToFirst()) {
            //encontro que es la misma que se actualizo
            db.close();
            return false;
        } else {
            //no encontro ese registro, entonces va a borrarlo
            db = admin.getWritableDatabase();

            db.delete("TablaDatosPromotions","ID=?", new String[]{id});

            db.close();

            return true;
        }
    }
    //.
    public boolean isUpdatedProducts(String id,String updgatedon){
        // Same check-and-delete rule for TablaDatosProducts; the log lines report which branch was
        // taken.
        BDKure admin = new BDKure(getApplicationContext(), null);
        SQLiteDatabase db = admin.getReadableDatabase();

        Cursor fila = db.rawQuery
                ("Select ID,UpdatedOn From TablaDatosProducts Where ID=? And UpdatedOn = ?", new String[]{id, updgatedon});
        if (fila.moveToFirst()) {
            //No se ha actualizado
            db.close();
            Log.e("fecha del local",fila.getString(1));
            Log.e("evento","no se ha actualizado");

            return false;
        } else {
            //borramos para actulizar
            Log.e("evento","se ha actualizado, se borrara y se meter\u00c3\u00a1 esta nueva");
            db = admin.getWritableDatabase();

            db.delete("TablaDatosProducts","ID=?", new String[]{id});

            db.close();

            return true;
        }
    }
    //.
    public boolean isUpdatedActivities(String RecruitId,String Date){

        // Returns false when an activity with this RecruitId and Date is stored, so
        // ActivitiesParser skips it; otherwise true.
        BDKure admin = new BDKure(getApplicationContext(), null);
        SQLiteDatabase db = admin.getReadableDatabase();

        Cursor fila = db.rawQuery
                ("Select ID From TablaDatosActivities Where RecruitId = ? AND Date = ? ", new String[]{RecruitId, Date});
        if (fila.moveToFirst()) {

            db.close();
            return false;
        } else {
            //borramos para actulizar
            db = admin.getWritableDatabase();

            db.delete("TablaDatosActivities","Date=? AND RecruitId = ?", new String[]{Date, RecruitId});

            db.close();

            return true;
        }
    }
    //.
    public void ProductsParser(String data){
        // Saves the products feed. updatedOn is normalised further than elsewhere:
        // yyyy-MM-ddTHH:mm:ss.0000000+00:00 becomes "yyyy-MM-dd HH:mm:ss", and a trailing Z is
        // also removed. title and status are required.
        JSONObject obj;
        String id="";
        String Title="";
        String Description="";
        String MoreInfo="";
        String ImageUrl="";
        String Price="";
        String PriceType="";
        String Status="";

        BDKure admin = new BDKure(getApplicationContext(), null);

        SQLiteDatabase baseDeDatos = admin.getWritableDatabase();
        ContentValues valoresInsercion =new ContentValues();

        try {

            // Declared outside the loop so it carries the last seen image URL from one product to
            // the next; a first product without imageUrl gets "".
            String ImageUrl_temp="";
            obj = new JSONObject(data);

            data = obj.getString("results");
            Log.e("resultado", data);
            JSONArray ja = new JSONArray(data);
            String[]currentDate;
            for (int i = 0; i < ja.length(); i++) {

                JSONObject jo = ja.getJSONObject(i);
                id = jo.getString("id");
                String updateOn =jo.getString("updatedOn");
                currentDate = updateOn.split("T");
                currentDate[1]=currentDate[1].replace(".0000000","");
                String newUpdateOn=currentDate[0]+" "+currentDate[1];
                newUpdateOn=newUpdateOn.replace("+00:00","");
                newUpdateOn=newUpdateOn.replace("Z","");
                boolean updated = isUpdatedProducts(id,newUpdateOn);
                if(updated==true) {
                    //-
                    Title = jo.getString("title");

                    try {
                        Description= jo.getString("description");
                    } catch (Exception ex) {
                        Description="";
                    }


                    Status = jo.getString("status");


                    try {
                        Price= jo.getString("price");
                    } catch (Exception ex) {
                        Price="";
                    }

                    try {
                        PriceType= jo.getString("priceType");
                    } catch (Exception ex) {
                        PriceType="";
                    }

                    //Sin imagen se reutiliza la del producto anterior
                    try {
                        ImageUrl= jo.getString("imageUrl");
                        ImageUrl_temp=ImageUrl;
                    } catch (Exception ex) {
                        ImageUrl=ImageUrl_temp;
                    }

                    try {
                        MoreInfo= jo.getString("moreInfo");
                    } catch (Exception ex) {
                        MoreInfo="";
                    }
                    String url_share = "";
                    try {
                        url_share = jo.getString("shareableUrl");
                    } catch (Exception ex) {
                        url_share ="";
                    }




                    valoresInsercion.put("ID",id);
                    valoresInsercion.put("Title",Title);
                    valoresInsercion.put("Description",Description); //<--checar html
                    valoresInsercion.put("MoreInfo",MoreInfo);
                    valoresInsercion.put("ImageUrl",ImageUrl);
                    valoresInsercion.put("Price",Price);
                    valoresInsercion.put("PriceType",PriceType);
                    valoresInsercion.put("Status",Status);
                    valoresInsercion.put("UpdatedOn",newUpdateOn);
                    valoresInsercion.put("show", "0");
                    valoresInsercion.put("shareableUrl", url_share);

                    baseDeDatos.insert("TablaDatosProducts",null,valoresInsercion);

                }else {
                    Log.e("UPDATE"," NO SE ACTUALIZO PRODUCTO");
                }



            }
            baseDeDatos.close();
        } catch (JSONException e) {
            e.printStackTrace();

        }

        baseDeDatos.close();

    }
    //.
    public String[] getActivityPoints(String data){
        // Returns an array where index 1 is the loyalty balance and index 2 the envoy balance;
        // index 0 stays null. If the reply cannot be parsed or lacks either key, both come from
        // the cached gift-data row.
        String[]points=new String[3];
        try {
            final JSONObject obj = new JSONObject(data);
            points[1] =obj.getString("pointsBalance");
            points[2] =obj.getString("envoyBalance");
        } catch (JSONException e) {
            points[1] =getBalance();
            points[2] =getBalanceEnvoy();
        }
        return points;
    }
    //.
    public String getBalance(){
        // Loyalty balance from the cached gift-data row, or "0" when the table is empty.
        BDKure admin = new BDKure(getApplicationContext(), null);
        SQLiteDatabase db = admin.getReadableDatabase();

        Cursor fila = db.rawQuery
                ("Select pointsBalance From TablaDatosGiftData LIMIT 1", null);
        if (fila.moveToFirst()) {
            //si encotro algo
            db.close();
            return fila.getString(0);

        } else {
            db.close();
            return "0";
        }
    }
    //.
    public String getBalanceEnvoy(){
        // Envoy balance from the cached gift-data row, or "0" when the table is empty.
        BDKure admin = new BDKure(getApplicationContext(), null);
        SQLiteDatabase db = admin.getReadableDatabase();

        Cursor fila = db.rawQuery
                ("Select envoyBalance From TablaDatosGiftData LIMIT 1", null);
        if (fila.moveToFirst()) {
            //si encotro algo
            db.close();
            return fila.getString(0);

        } else {
            db.close();
            return "0";
        }
    }
    //.
    public boolean isFilledPromotions(){
        // True when the table has any row; HttpAsincrono checks this with three other tables to
        // spot a first run.
        BDKure admin = new BDKure(this, null);
        SQLiteDatabase db = admin.getReadableDatabase();

        Cursor fila = db.rawQuery
                ("Select * from TablaDatosPromotions", null);
        if (fila.moveToFirst()) {
            //si hay algo ya existe local
            db.close();
            return true;
        } else {
            db.close();
            return false;
        }
    }
    //.
    public boolean isFilledStores(){
        BDKure admin = new BDKure(this, null);
        SQLiteDatabase db = admin.getReadableDatabase();

        Cursor fila = db.rawQuery
                ("Select * from TablaDatosStores", null);
        if (fila.moveToFirst()) {
            //si hay algo ya existe local
            db.close();
            return true;
        } else {
            db.close();
            return false;
        }
    }
    //.
    public boolean isFilledActivities(){
        BDKure admin = new BDKure(this, null);
        SQLiteDatabase db = admin.getReadableDatabase();

        Cursor fila = db.rawQuery
                ("Select * from TablaDatosActivities", null);
        if (fila.moveToFirst()) {
            //si hay algo ya existe local
            db.close();
            return true;
        } else {
            db.close();
            return false;
        }
    }
    //.
    public boolean isFilledEvents(){
        BDKure admin = new BDKure(this, null);
        SQLiteDatabase db = admin.getReadableDatabase();

        Cursor fila = db.rawQuery
                ("Select * from TablaDatosCalendario", null);
        if (fila.moveToFirst()) {
            //si hay algo ya existe local
            db.close();
            return true;
        } else {
            db.close();
            return false;
        }
    }
    //.
    public boolean isFilledCategories(){
        BDKure admin = new BDKure(this, null);
        SQLiteDatabase db = admin.getReadableDatabase();

        Cursor fila = db.rawQuery
                ("Select * from TablaDatosCategory", null);
        if (fila.moveToFirst()) {
            //si hay algo ya existe local
            db.close();
            return true;
        } else {
            db.close();
            return false;
        }
    }
    //.
    public boolean isFilledProducts(){
        BDKure admin = new BDKure(this, null);
        SQLiteDatabase db = admin.getReadableDatabase();

        Cursor fila = db.rawQuery
                ("Select * from TablaDatosProducts", null);
        if (fila.moveToFirst()) {
            //si hay algo ya existe local
            db.close();
            return true;
        } else {
            db.close();
            return false;
        }
    }
    //.
    public boolean isFilledRedeemCards(){
        BDKure admin = new BDKure(this, null);
        SQLiteDatabase db = admin.getReadableDatabase();

        Cursor fila = db.rawQuery
                ("Select * from TablaDatosRedeemCards", null);
        if (fila.moveToFirst()) {
            //si hay algo ya existe local
            db.close();
            return true;
        } else {
            db.close();
            return false;
        }
    }
    //.
    public boolean isFilledInvitesMembers(){
        BDKure admin = new BDKure(this, null);
        SQLiteDatabase db = admin.getReadableDatabase();

        Cursor fila = db.rawQuery
                ("Select * from TablaDatosInvite", null);
        if (fila.moveToFirst()) {
            //si hay algo ya existe local
            db.close();
            return true;
        } else {
            db.close();
            return false;
        }
    }
    //.
    public boolean isUpdatedRedeemCard(String Code,String updatedOn){
        // Same check-and-delete rule keyed on gift card code plus updatedOn.
        BDKure admin = new BDKure(this, null);
        SQLiteDatabase db = admin.getReadableDatabase();

        Cursor fila = db.rawQuery
                ("Select code From TablaDatosRedeemCards Where code=? And updatedOn = ?", new String[]{Code, updatedOn});
        if (fila.moveToFirst()) {
            //encuentra al gift card
            db.close();
            return false;
        } else {
            //no lo encuentra y el registro se borra
            db = admin.getWritableDatabase();

            db.delete("TablaDatosRedeemCards","code=?", new String[]{Code});

            db.close();

            return true;
        }
    }
    //.
    public void RedeemParser(String data){
        // Saves the gift card feed. It stores "until" as the next mark, then for each changed code
        // inserts a row. When amountTotal is present, balance copies it; otherwise balance comes
        // from "balance". pendingAmount follows the same rule with amountUsed.
        JSONObject obj;
        try {
            obj = new JSONObject(data);
            saveSinceGift(obj.getString("until"));
            data = obj.getString("results");
            JSONArray ja = new JSONArray(data);
            JSONObject jo;
            String code="";
            String scanCode="";
            String type="";
            String amountTotal="";
            String amountUsed="";
            String balance="";
            String pendingAmount="";
            String shareableUrl="";
            String expiresOn="";
            String createdOn="";
            String updatedOn="";
            String[]currentDate;
            BDKure admin = new BDKure(this, null);
            SQLiteDatabase db = admin.getWritableDatabase();
            ContentValues values = new ContentValues();
            for(int i = 0;i<ja.length();i++){
                jo = ja.getJSONObject(i);
                // code, updatedOn, scanCode and type are required; a missing one ends the loop for
                // the remaining cards.
                code = jo.getString("code");
                currentDate = jo.getString("updatedOn").split("T");
                currentDate[1] = currentDate[1].replace(".0000000","");
                updatedOn = currentDate[0]+" "+currentDate[1];
                boolean isUpdateRedeem = isUpdatedRedeemCard(code,updatedOn);
                if(isUpdateRedeem==true){
                    scanCode = jo.getString("scanCode");
                    type = jo.getString("type");
                    try {
                        shareableUrl = jo.getString("shareableUrl");
                    } catch (Exception ex) {
                        shareableUrl="";

                    }
                    try {
                        expiresOn = jo.getString("expiresOn");
                    } catch (Exception ex) {
                        expiresOn="";
                    }
                    try {
                        createdOn = jo.getString("createdOn");
                    } catch (Exception ex) {
                        createdOn="";
                    }
                    amountTotal="";
                    try{
                        amountTotal=jo.getString("amountTotal");
                        balance=amountTotal;
                    }catch (Exception ex){
                        try {
                            balance=jo.getString("balance");
                        } catch (Exception e) {
                            balance="";
                        }
                    }
                    amountUsed="";

                    try{
                        amountUsed=jo.getString("amountUsed");
                        pendingAmount=amountUsed;
                    }catch (Exception ex){
                        try {
                            pendingAmount=jo.getString("pendingAmount");
                        } catch (Exception e) {
                            pendingAmount="";
                        }
                    }
                   //INICIALIZAMOS LOS DATOS PARA HACER INGRESO
                    values.put("code",code);
                    values.put("scanCode",scanCode);
                    values.put("type",type);
                    values.put("amountTotal",amountTotal);
                    values.put("amountUsed",amountUsed);
                    values.put("balance",balance);
                    values.put("pendingAmount",pendingAmount);
                    values.put("shareableUrl",shareableUrl);
                    values.put("expiresOn",expiresOn);
                    values.put("createdOn",createdOn);
                    values.put("updatedOn",updatedOn);

                    db.insert("TablaDatosRedeemCards",null,values);

                }


            }
            db.close();


        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
    //.
    public void InviteParse(String data){
        // Saves the "recruits" list of the invite reply. imageUrl is declared outside the loop and
        // a missing key leaves it unchanged, so such a recruit gets the previous recruit's image
        // URL; createdOn is always stored as "".
        JSONObject obj;
        try {
            obj = new JSONObject(data);
            data=obj.getString("recruits");
            JSONArray ja = new JSONArray(data);
            JSONObject jo;
            String inviteId="";
            String fullName="";
            String imageUrl="";
            String createdOn=""; //no tenemos todavia createdOn;
            BDKure admin = new BDKure(this, null);
            SQLiteDatabase db = admin.getWritableDatabase();
            ContentValues values = new ContentValues();
            for(int i = 0;i<ja.length();i++){
                jo = ja.getJSONObject(i);
                inviteId = jo.getString("inviteId");
                fullName = jo.getString("fullName");
                boolean isUpdateInvites = isUpdatedInvites(inviteId,fullName);
                if(isUpdateInvites==true){
                    try{
                        imageUrl=jo.getString("imageUrl");

                    }catch (Exception ex){
                    }
                    //INICIALIZAMOS LOS DATOS PARA HACER INGRESO
                    values.put("inviteId",inviteId);
                    values.put("fullName",fullName);
                    values.put("imageUrl",imageUrl);
                    values.put("createdOn",createdOn); // no la hay en este momento


                    db.insert("TablaDatosInvite",null,values);

                }


            }
            db.close();


        } catch (JSONException e) {
            e.printStackTrace();
        }


    }
    //.
    public boolean isUpdatedEnvoyInvites(String Id,String updatedOn) {
        // Same check-and-delete rule for envoy invites; updatedOn is compared exactly as received
        // because EnvoyInviteParse stores it unmodified.
        BDKure admin = new BDKure(getApplicationContext(), null);
        SQLiteDatabase db = admin.getReadableDatabase();

        Cursor fila = db.rawQuery
                ("Select Id From TablaDatosEnvoyInvite Where Id=? And updatedOn=?", new String[]{Id, updatedOn});
        if (fila.moveToFirst()) {
            //si encotro algo

            db.close();
            return false;


        } else {
            //borramos para actulizar
            db = admin.getWritableDatabase();
            db.delete("TablaDatosEnvoyInvite", "Id=?", new String[]{Id});
            db.close();

            return true;
        }
    }
    //.
    public void EnvoyInviteParse(String data){
        // Saves the envoy invite feed. It stores "until" as the next mark; title, description,
        // imageUrl, qrImageUrl, expiresOn, invitesTotal, invitesUsed and shareableUrl are
        // required, and only envoyFullName may be missing.
        JSONObject obj;
        String id="";
        String title="";
        String description="";
        String imageUrl="";
        String qrImageUrl = "";
        String expiresOn = "";
        String invitesTotal = "";
        String invitesUsed ="";
        String shareableUrl = "";
        String envoyFullName = "";
        String updatedOn = "";


        try {
            obj = new JSONObject(data);
           saveSinceEnvoy(obj.getString("until"));
            data=obj.getString("results");
            JSONArray ja = new JSONArray(data);
            JSONObject jo;
            BDKure admin = new BDKure(this, null);
            SQLiteDatabase db = admin.getWritableDatabase();
            ContentValues values = new ContentValues();
            for(int i = 0;i<ja.length();i++){
                jo = ja.getJSONObject(i);
                id = jo.getString("id");
                updatedOn = jo.getString("updatedOn");
                boolean isUpdateEnvoyInvites = isUpdatedEnvoyInvites(id,updatedOn);
                if(isUpdateEnvoyInvites==true){
                    //SETTING VALUES
                    title = jo.getString("title");
                    description = jo.getString("description");
                    imageUrl = jo.getString("imageUrl");
                    qrImageUrl = jo.getString("qrImageUrl");
                    expiresOn = jo.getString("expiresOn");
                    invitesTotal = jo.getString("invitesTotal");
                    invitesUsed = jo.getString("invitesUsed");
                    shareableUrl = jo.getString("shareableUrl");
                    try{
                        envoyFullName = jo.getString("envoyFullName");
                    }catch (Exception ex){
                        envoyFullName ="";
                    }

                    //INICIALIZAMOS LOS DATOS PARA HACER INGRESO
                    values.put("Id",id);
                    values.put("title",title);
                    values.put("description",description);
                    values.put("imageUrl",imageUrl);
                    values.put("qrImageUrl",qrImageUrl);
                    values.put("expiresOn",expiresOn);
                    values.put("invitesTotal",invitesTotal);
                    values.put("invitesUsed",invitesUsed);
                    values.put("shareableUrl",shareableUrl);
                    values.put("envoyFullName",envoyFullName);
                    values.put("updatedOn",updatedOn);

                    db.insert("TablaDatosEnvoyInvite",null,values);
                }
            }
            db.close();

        } catch (JSONException e) {
            e.printStackTrace();
        }


    }
    //.
    public void saveSincePromo(String until){
        // Replaces the promotions mark only where it still equals since_promo, so getUntils must
        // have loaded the marks first; HttpAsincrono.onPreExecute does that.
        BDKure admin = new BDKure(getApplicationContext(), null);
        SQLiteDatabase db = admin.getWritableDatabase();
        ContentValues values = new ContentValues();
        values.put("until_promotions",until);
        db.update("TablaDatosUntil",values,"until_promotions =?",new String[]{since_promo});
        db.close();
    }
    //.
    public void saveSinceGift(String until){
        // Replaces the gift card mark where it equals since_giftcard, which getUntils loaded.
        BDKure admin = new BDKure(getApplicationContext(), null);
        SQLiteDatabase db = admin.getWritableDatabase();
        ContentValues values = new ContentValues();
        values.put("until_giftcard",until);
        db.update("TablaDatosUntil",values,"until_giftcard =?",new String[]{since_giftcard});
        db.close();

    }
    //.
    public void saveSinceEnvoy(String until){
        // Replaces the envoy invite mark where it equals since_envoyInvite, which getUntils
        // loaded.
        BDKure admin = new BDKure(getApplicationContext(), null);
        SQLiteDatabase db = admin.getWritableDatabase();
        ContentValues values = new ContentValues();
        values.put("until_envoyInvite",until);
        db.update("TablaDatosUntil",values,"until_envoyInvite =?",new String[]{since_envoyInvite});
        db.close();
    }
    //.
    public void saveSinceActivities(String until){
        // Replaces the activities mark where it equals since_acti, which getUntils loaded.
        BDKure admin = new BDKure(getApplicationContext(), null);
        SQLiteDatabase db = admin.getWritableDatabase();
        ContentValues values = new ContentValues();
        values.put("until_activities",until);
        db.update("TablaDatosUntil",values,"until_activities =?",new String[]{since_acti});
        db.close();
    }
    //.
    public void initUntilSince(){
        // Creates the marks row with every mark at "0"; HttpAsincrono calls it only when getUntils
        // found the table empty.
        BDKure admin = new BDKure(getApplicationContext(), null);
        SQLiteDatabase db = admin.getWritableDatabase();
        ContentValues values = new ContentValues();
        values.put("until_promotions","0");
        values.put("until_activities","0");
        values.put("until_giftcard","0");
        values.put("until_envoyInvite","0");

        db.insert("TablaDatosUntil",null,values);
        db.close();



    }
    //.
    public boolean getUntils(){
        // Loads the marks by column position: 0 into since_promo, 1 into since_acti, 2 into
        // since_giftcard and 3 into since_envoyInvite. With several rows the last one wins.
        // Returns false when the table is empty.
        BDKure admin = new BDKure(getApplicationContext(), null);
        SQLiteDatabase db = admin.getReadableDatabase();

        Cursor fila = db.rawQuery
                ("SELECT * FROM TablaDatosUntil", null);

        if (fila.moveToFirst()) {
            //si encotro algo

                        do {
                            since_promo = fila.getString(0);
                            since_acti=fila.getString(1);
                            since_giftcard=fila.getString(2);
                            since_envoyInvite=fila.getString(3);

                        } while (fila.moveToNext());

            db.close();
            return true;
        } else {
           //se puede crear los registros con el primer uso

            db.close();
            return false;
        }
    }
    //.
   public String getSessionCookie(){
       // Authenticates synchronously and returns the sessionId, or "" on any failure. It does
       // network work on the calling thread, so it is only called from doInBackground methods.
       String rst2="";
       String sn ="";
       getAccountParameters();
       BasicNameValuePair deviceIdBN = new BasicNameValuePair("deviceId", deviceId);
       BasicNameValuePair deviceKeyBN = new BasicNameValuePair("deviceKey", deviceKey);
       // insertamos en el vector los atributos para ingresar
       List<NameValuePair> val= new ArrayList<NameValuePair>();
       val.add(deviceIdBN);
       val.add(deviceKeyBN);

       rst2 = new ManejadorHttp().ObtenerDatosPagina(api_url+Auth, val);
       try {
           final JSONObject obj2 = new JSONObject(rst2);
           sn = obj2.getString("sessionId");
       } catch (Exception e) {
       }

       return sn;
   }


    public void ObtenerIDGoogle(){
    }

    /**
     * Full sync task. onPreExecute prepares the marks, doInBackground downloads and saves each
     * feed in turn, and onPostExecute updates the badges and stops the spinner.
     */
    public class HttpAsincrono extends AsyncTask<String, String, String> {
        String datos ="";

        //Antes de comenzar en el hilo aparte, mostraremos el progreso de la carga de datos


        @Override
        protected void onPreExecute() {
            // A new progress dialog is built on every run and kept in the dialogo field, which the
            // background steps update.
            dialogo = new ProgressDialog(MainKure_old.this);
            dialogo.setMessage(getString(R.string.message_main_kure));
            dialogo.setCancelable(false);
            dialogo.setInverseBackgroundForced(true);

                dialogo.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
                dialogo.setProgress(0);
                dialogo.setMax(100);

                // The blocking progress dialog appears only when events, categories, stores and
                // promotions are all empty, which is the case on a first run.
                if (isFilledEvents()==false && isFilledCategories()==false && isFilledStores()==false && isFilledPromotions()==false) {
                    dialog.dismiss();
                    dialogo.show();
                }

            // The first getUntils detects an empty marks table; the second loads the marks,
            // including the "0" values just inserted.
            if(getUntils() == false){
                initUntilSince();
            }
            getUntils();


        }

        //Haremos la descarga en 2plano
        @Override
        protected String doInBackground(String... aurl) {

            // A fresh session is fetched first, because the promotions, gift card, activity and
            // envoy requests below send it.
            session = getSessionCookie();
            //1)EVENTS_DATA

            String RespuestaJSON = "";
            // Feed order: events, stores, promotions, gift cards, categories, activities, products
            // and envoy invites, each parsed and saved before the next request.
            RespuestaJSON = http.getDataByContentType(url_api+link_events);
            dialogo.setProgress(15);
            Log.e("EVENTS",RespuestaJSON);
            ParsearJSON_Events_and_Save(RespuestaJSON);
            dialogo.setProgress(25);

            //2)STORES_DATA

            RespuestaJSON = http.getDataByContentType(url_api+link_businnes );
            dialogo.setProgress(35);

            StoreParser(RespuestaJSON);

            //6)PROMOTIONS

            dialogo.setProgress(50);
            String rst="";
            // The stored mark is appended to the URL; a first run sends "0".
            rst = http.ObtenerDatosPaginaGETHeader(url_api+link_promotions+since_promo,session );
            Log.e("PROMOTIONS",rst);
            PromotionsParser(rst);
            dialogo.setProgress(65);
            String rst2 = http.ObtenerDatosPaginaGETHeader(url_api+linkRedeem+since_giftcard,session );
            Log.e("giftcard",rst2);
            RedeemParser(rst2);



            //6)CATEGORIES

            dialogo.setProgress(75);

            RespuestaJSON="";
            RespuestaJSON = http.getDataByContentType(url_api+link_categories_events );
            ParsearJSON_Events_Categories(RespuestaJSON);

            dialogo.setProgress(85);

//-----ACTIVIDADES DE GIFTCARD MAS POINTS-----

            rst = http.ObtenerDatosPaginaGETHeader(url_api+linkActivity+since_acti,session );
            ActivitiesParser(rst);

            dialogo.setProgress(90);

//7)PRODUCTS

            RespuestaJSON = http.getDataByContentType(url_api+link_products );

            ProductsParser(RespuestaJSON);
            dialogo.setProgress(95);
//-----ENVOY---------------------------------


        //get invites

            String rst3 = http.ObtenerDatosAccount(url_api+link_EnvoyInvite+since_envoyInvite,session);

            EnvoyInviteParse(rst3);


            return "";
        }
        //Mientras se ejecuta en 2plano, mostraremos un dialogo con progreso de carga de datos
        @Override
        protected void onProgressUpdate(String... values) {
            // Parses the first value as the new progress; a non-numeric value is only printed.
            try {
                dialogo.setProgress(Integer.parseInt(values[0]));
            }catch (Exception ex){
                ex.printStackTrace();
            }
        }

        //Una vez se realiza la conexion
        @Override
        protected void onPostExecute(String result) {

            // Each badge shows the exact count from 1 to 10, "+10" above that (12 shows "+10"),
            // and is left as it was when the count is 0.
            int current_number = 0;
            current_number = getCurrentEvents(false);
            if(current_number>0){
                if(current_number>10){
                    CounterEvent.setText("+10");
                    CounterEvent.setVisibility(View.VISIBLE);
                }
                else{
                    CounterEvent.setText(""+current_number);
                    CounterEvent.setVisibility(View.VISIBLE);
                }
            }
            current_number = getCurrentStores(false);
            if(current_number>0){
                if(current_number>10){
                    CounterStore.setText("+10");
                    CounterStore.setVisibility(View.VISIBLE);
                }
                else{
                    CounterStore.setText(""+current_number);
                    CounterStore.setVisibility(View.VISIBLE);
                }
            }

            current_number = getCurrentPromotions(false);
            if(current_number>0){
                if(current_number>10){
                    CounterPromo.setText("+10");
                    CounterPromo.setVisibility(View.VISIBLE);
                }
                else{
                    CounterPromo.setText(""+current_number);
                    CounterPromo.setVisibility(View.VISIBLE);
                }
            }

            current_number = getCurrentProducts(false);
            if(current_number>0){
                if(current_number>10){
                    CounterNewProduct.setText("+10");
                    CounterNewProduct.setVisibility(View.VISIBLE);
                }
                else{
                    CounterNewProduct.setText(""+current_number);
                    CounterNewProduct.setVisibility(View.VISIBLE);
                }
            }
            getCurrentActivities(false);

            try {
                // Dismissing works whether or not the dialog was shown; the spinner stops here for
                // the online paths.
                dialogo.dismiss();
                swipeLayout.setRefreshing(false);
            }catch (Exception ex){

            }


        }
    }


    /**
     * Fetches the activity summary with a fresh session for the two balances, then draws the card
     * from the account fields that getAccountInfoWithoutInternet filled. If those fields are still
     * null the name is drawn as "null null".
     */
    public class PonerImg extends AsyncTask<String,Void,String> {
        String loyalty;
        String envoy;
        @Override
        protected String doInBackground(String... params) {

            ManejadorHttp m = new ManejadorHttp();
            String RespuestaJSON = "";
            // getSessionCookie makes its own auth request, so each run of this task authenticates
            // once more.
            RespuestaJSON = m.ObtenerDatosPaginaGETHeader(url_api+link_activities,getSessionCookie() );

            String [] points = getActivityPoints(RespuestaJSON);
            Log.e("activity",RespuestaJSON);

            FotoUsuario  = DrawCard_Guardar_Img(url_photo_account ,
                    url_card ,
                    firstname+" "+lastname ,
                    card_number ,
                    card_type ,
                    year,
                    myTypeface);
            loyalty =points[1];
            envoy =points[2];

            return null;
        }

        @Override
        protected void onPostExecute(String s) {
            // Runs on the UI thread, so the bitmap and balances prepared in the background are
            // applied here.
            btnCard.setImageBitmap(FotoUsuario);
            txtL.setText(loyalty);
            txtEn.setText(envoy);

            // Offline no sync task runs, so the spinner is stopped here; online HttpAsincrono
            // stops it.
            if(isOnline()==false) {
                swipeLayout.setRefreshing(false);
            }

        }
    }


    /**
     * Cancels the registration task when present, unregisters the receiver while swallowing the
     * error for one never registered, then clears the static active flag.
     */
    @Override
    protected void onDestroy() {
        if (mRegisterTask != null) {
            mRegisterTask.cancel(true);
        }
        try {
            unregisterReceiver(mHandleMessageReceiver);
        } catch (Exception e) {
        }
        super.onDestroy();
        active = false;
        Log.e("main","inactivo");
    }


}
