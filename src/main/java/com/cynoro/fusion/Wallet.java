/*
 * Shows the user's stored cards as an overlapping stack, keeps them in step with the server, and
 * sends taps to the scan, gift, reload, history and store screens. On start, GettingRedeemsCard
 * loads the two card backgrounds and the local rows of TablaDatosRedeemCards and builds the stack.
 * Meanwhile refreshData queues UpdateGiftCards, which signs in with the stored device keys,
 * fetches the cards changed since the stored marker, replaces stale rows through RedeemParser and
 * isUpdatedRedeemCard, and rebuilds the stack with refreshWallet. array_tarjetas, array_imagenes
 * and arreglo_seleccionados are parallel arrays indexed by each card view's id, which
 * MoveCardToSelected reads to move or open the tapped card. The static isUpdated flag records
 * whether the last sync parsed, and it decides the result handed to the caller on close.
 */
package com.cynoro.fusion;

import android.Manifest;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.widget.SwipeRefreshLayout;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.cynoro.libraries.fusion.BDKure;
import com.cynoro.libraries.fusion.ManejadorHttp;
import com.cynoro.libraries.fusion.RedeemCards_Container;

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

public class Wallet extends Activity{
    TextView txtTitulo;
    TextView txtReload,txtGift,txtHistory,txtLocations;
    RelativeLayout selected;
    RelativeLayout rl_empty;
    ProgressDialog dialogo;
    ImageView back,img_empty;
    ImageView prueba;
    /**
     * Card views, one per entry of array_tarjetas; each view's id equals its index here.
     */
    ImageView[] array_imagenes;
    /**
     * Row count from the last CuantasTarjetas call; it sizes all three parallel arrays and is 1
     * when the placeholder card stands in for an empty table.
     */
    int cuantas_tarjetas=0;
    /**
     * Static, so every instance shares it; RedeemParser sets it, and the back handlers read it to
     * choose RESULT_OK or RESULT_CANCELED.
     */
    public static boolean isUpdated=false;

    /**
     * Backgrounds scaled to 800x473 by GettingRedeemsCard; getBitmapGetGiftCard copies one of them
     * for every card it draws, so both must be loaded before any card is drawn.
     */
    Bitmap imagen_redeem,imagen_gift;
    SwipeRefreshLayout swipeLayout;
    /**
     * True at an index marks that card as selected, so its next tap opens it instead of moving it;
     * the last card starts selected.
     */
    boolean[] arreglo_seleccionados;
    ArrayList<RedeemCards_Container> array_tarjetas;
    TextView txtError;

    /**
     * Only a real passed value, neither null nor "-", selects the filtered query in
     * CuantasTarjetas.
     */
    String fromGift;

    /**
     * The since marker that getUntils reads is appended to this path in UpdateGiftCards.
     */
    String linkRedeem="account/giftcard?format=json&since=";
    String Auth="device/auth?format=json";
    String session="";
    String url_api="";
    String deviceId="";
    String deviceKey="";
    String since_giftcard;
    /**
     * Set once READ_CONTACTS is known to be granted, either directly in Check_All_Permissions or
     * later in onRequestPermissionsResult.
     */
    boolean flagpermission=false;
    /**
     * Request code that onRequestPermissionsResult compares against.
     */
    int REQUEST_ALL_PERMISSIONS=0;

    /**
     * True when CuantasTarjetas found no rows and substituted the placeholder card.
     */
    boolean empty_giftCards;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_wallet);

        if(fromGift!=null)
        {
            Log.e("enttro","fromgift");

        }else
        {
            Log.e("no entro","fromGif");
        }
        // getExtras is null when the intent carries no extras, so getString throws and the catch
        // stores "-". Extras without a gift key instead leave fromGift null.
        Bundle params = getIntent().getExtras();
        try {
            fromGift = params.getString("gift");
            Log.d("wich main", "giftcard");
        } catch (Exception e) {
            fromGift = "-";
            Log.d("wich main", "panchos o fusion");
        }

        /** SERVICIO KURE*/
        url_api = getString(R.string.url_api_kure);
        /**PROGRESS DIALOG*/
        dialogo = new ProgressDialog(Wallet.this);
        // The dialog cannot be dismissed by the user; it stays up until GettingRedeemsCard has
        // built the stack, and its only button closes the whole screen.
        dialogo.setMessage(getString(R.string.Loading));
        dialogo.setCancelable(false);
        dialogo.setButton(ProgressDialog.BUTTON_POSITIVE, getString(R.string.cancel),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {

                        dialogInterface.dismiss();
                        new GettingRedeemsCard().cancel(true);
                        Wallet.this.finish();
                    }
                });
        dialogo.show();

        /**FUENTES**/
        Typeface tipografia = Typeface.createFromAsset(getAssets(), getString(R.string.tipografia2));
        Typeface tipografiabold = Typeface.createFromAsset(getAssets(), getString(R.string.tipografia_menu));


        selected= (RelativeLayout) findViewById(R.id.rl_selected);

        rl_empty= (RelativeLayout) findViewById(R.id.rl_empty);
        img_empty= (ImageView) findViewById(R.id.img0);

        txtReload= (TextView) findViewById(R.id.txtReload);
        txtReload.setTypeface(tipografia);

        txtGift= (TextView) findViewById(R.id.txtGift);
        txtGift.setTypeface(tipografia);

        txtHistory= (TextView) findViewById(R.id.txtHistory);
        txtHistory.setTypeface(tipografia);

        txtLocations= (TextView) findViewById(R.id.txtLocations);
        txtLocations.setTypeface(tipografia);

        txtTitulo= (TextView) findViewById(R.id.txtTitle);
        txtTitulo.setTypeface(tipografiabold);

        swipeLayout= (SwipeRefreshLayout) findViewById(R.id.swipe_container);
        swipeLayout.setColorSchemeResources(android.R.color.holo_red_light,
                android.R.color.holo_blue_light,
                android.R.color.holo_green_light,
                android.R.color.holo_orange_light);


        /**VOLVER AL INICIO**/
        back= (ImageView) findViewById(R.id.img_back);

        // The back arrow follows the same rule as onBackPressed: RESULT_OK only while isUpdated is
        // true, which can reflect a parse made by an earlier instance because the flag is static.
        back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (isUpdated) {
                    setResult(RESULT_OK);
                    Log.e("update", "true");
                } else {
                    setResult(RESULT_CANCELED);
                    Log.e("update", "false");
                }
                finish();
            }
        });
        txtReload.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent myIntent = new Intent(Wallet.this, Reload_founds.class);
                // onActivityResult switches on the result code only, so a RESULT_OK from the
                // reload screen triggers a full re-sync whatever request code was used.
                startActivityForResult(myIntent, 10000);
            }
        });

        txtGift.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent myIntent = new Intent(Wallet.this, Gift.class);
                startActivity(myIntent);
            }
        });

        txtHistory.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent m = new Intent(Wallet.this,ShareGifcard.class);
                startActivity(m);
            }
        });
        txtLocations.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent myIntent=new Intent(Wallet.this,com.example.business.Store_list.class);
                myIntent.putExtra("store",true);
                startActivity(myIntent);
            }
        });
        swipeLayout.setOnRefreshListener(
                new SwipeRefreshLayout.OnRefreshListener() {
                    @Override
                    public void onRefresh() {

                        // The spinner is hidden at once; refreshWallet, which runs after the sync,
                        // clears it as well.
                        swipeLayout.setRefreshing(false);

                        new UpdateGiftCards().execute();

                    }
                }
        );

        // AsyncTask.execute uses the default serial executor, so this task finishes loading the
        // backgrounds and arrays before the UpdateGiftCards queued through refreshData runs and
        // redraws.
        new GettingRedeemsCard().execute();
        refreshData();
    }
    @Override
    public void onBackPressed() {

        System.out.print(isUpdated);
        // super.onBackPressed is not called, so this finish is what closes the screen after the
        // result is set.
        if(isUpdated){
            setResult(RESULT_OK);
            Log.e("wasmain","true");
        }else{

            setResult(RESULT_CANCELED);
            Log.e("wasmain","false");

        }
        finish();
    }

    /**
     * Copies the gift background for type "1" or the redeem background for type "0" onto a new
     * bitmap of the same size and config. It then writes labels at fixed pixel positions laid out
     * for the 800x473 backgrounds. Amounts are drawn as given after a dollar sign: amountTotal
     * "25.00" becomes "$25.00" at x=650, y=60. Status "1" adds the used amount and a Pending label
     * below the balance.
     */
    public Bitmap getBitmapGetGiftCard(String amountTotal,String type,String amountUsed,String status)
    {


        Typeface tipografia = Typeface.createFromAsset(getAssets(), getString(R.string.tipografia2));
        Typeface tipografiabold = Typeface.createFromAsset(getAssets(), getString(R.string.tipografia2));

        // Used only to copy the background, so it needs no colour or text settings.
        Paint paint_trans = new Paint();
        paint_trans.setAntiAlias(true);

        Paint paint_white= new Paint();
        paint_white.setAntiAlias(true);
        paint_white.setColor(Color.parseColor("#FFFFFF"));
        paint_white.setTextSize(50);
        paint_white.setTypeface(tipografia);

        Paint paint_white2= new Paint();
        paint_white2.setAntiAlias(true);
        paint_white2.setColor(Color.parseColor("#FFFFFF"));
        paint_white2.setTextSize(50);
        paint_white2.setTypeface(tipografiabold);

        Paint paint_white3= new Paint();
        paint_white3.setAntiAlias(true);
        paint_white3.setColor(Color.parseColor("#FFFFFF"));
        paint_white3.setTextSize(50);
        paint_white3.setTypeface(tipografiabold);

        // Grey, smaller paints set the pending lines apart from the white balance lines above
        // them.
        Paint paint_white4= new Paint();
        paint_white4.setAntiAlias(true);
        paint_white4.setColor(Color.parseColor("#CACACA"));
        paint_white4.setTextSize(40);
        paint_white4.setTypeface(tipografiabold);
        Paint paint_white5= new Paint();
        paint_white5.setAntiAlias(true);
        paint_white5.setColor(Color.parseColor("#FFFFFF"));
        paint_white5.setTextSize(40);
        paint_white5.setTypeface(tipografiabold);
        Paint paint_white6= new Paint();
        paint_white6.setAntiAlias(true);
        paint_white6.setColor(Color.parseColor("#CACACA"));
        paint_white6.setTextSize(30);
        paint_white6.setTypeface(tipografiabold);


      Bitmap imagen_salida=null;
        Canvas comboImage=null;
        if(type.equals("1")){

            // Canvas needs a mutable bitmap, so a blank one of matching size is made and the
            // shared background is copied into it at the origin, leaving the background itself
            // untouched.
            imagen_salida = Bitmap.createBitmap(imagen_gift.getWidth(), imagen_gift.getHeight(), imagen_gift.getConfig());
            comboImage= new Canvas(imagen_salida);
            comboImage.drawBitmap(imagen_gift, 0f, 0f, paint_trans);
        }else if(type.equals("0")){
            imagen_salida = Bitmap.createBitmap(imagen_redeem.getWidth(), imagen_redeem.getHeight(), imagen_redeem.getConfig());
            comboImage= new Canvas(imagen_salida);
            comboImage.drawBitmap(imagen_redeem, 0f, 0f, paint_trans);

        }

        // Redeem cards get a two-word title; every other type is labelled GiftCard.
        if(type.equals("0")){
            comboImage.drawText("Personal", 40,60, paint_white);
            comboImage.drawText("Card", 250,60, paint_white2);
            comboImage.drawText("$"+amountTotal, 650, 60, paint_white3);
            comboImage.drawText("Balance", 630, 100, paint_white5);
            // Only status "1" shows the pending line; CuantasTarjetas turns a missing status into
            // "2", which hides it.
            if(status.equals("1")){
            comboImage.drawText("$"+amountUsed, 650, 145, paint_white4);
            comboImage.drawText("Pending", 635, 185, paint_white6);

            }
        }else {
            comboImage.drawText("GiftCard", 40, 60, paint_white);
            comboImage.drawText("$" + amountTotal, 650, 60, paint_white3);
            comboImage.drawText("Balance", 630, 100, paint_white5);
            if (status.equals("1")) {
                comboImage.drawText("$" + amountUsed, 650, 145, paint_white4);
                comboImage.drawText("Pending", 635, 185, paint_white6);

            }
        }

        return imagen_salida;

    }


    /**
     * Returns the device's default zone ID, which ConvertToTimeZone resolves back through
     * TimeZone.getTimeZone; the display names are only logged.
     */
    public String getTimeZone(){

        TimeZone tz = TimeZone.getDefault();
        Log.d("TimeZone", "TimeZone   "+ tz.getDisplayName(false, TimeZone.SHORT, Locale.getDefault()) + "   ,Timezon id : " + tz.getID()+"");
        Log.d("TimeZone true", "TimeZone   " + tz.getDisplayName(true, TimeZone.LONG, Locale.getDefault()) + "   ,Timezon id : " + tz.getID()+"");
        return tz.getID();

    }

    /**
     * Reads a server timestamp as UTC and rewrites it in the given zone with the same pattern. For
     * a zone five hours behind UTC, 12:00:00 becomes 07:00:00, and the date moves back a day when
     * the hour crosses midnight. Any failure, including a null input, returns the input unchanged.
     */
    public String ConvertToTimeZone(String timeZone,String date_server) {

        try{
            SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());

            // Without the UTC zone the parser would read the server time in the device zone, and
            // the conversion would change nothing.
            format.setTimeZone(TimeZone.getTimeZone("UTC"));

            Date date = format.parse(date_server);
            Log.e("date in UTC",date.toString());

            TimeZone se = TimeZone.getTimeZone(timeZone);
            SimpleDateFormat dateFormatUTCToLocal = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());

            dateFormatUTCToLocal.setTimeZone(se);

            return dateFormatUTCToLocal.format(date);

        }catch(Exception ex){

            return date_server;
        }


    }
    /**
     * Loads the cards to show from TablaDatosRedeemCards into array_tarjetas, returns how many
     * there are and sets empty_giftCards. Both queries exclude type '1'. When fromGift holds a
     * passed value, rows with status '3' or balance '0' are dropped too and the rest are ordered
     * by type. It runs both from a background task and on the UI thread, and it replaces
     * array_tarjetas with a new list on each call.
     */
    public int CuantasTarjetas()
    {
        BDKure basedatos=new BDKure(Wallet.this,null);
        SQLiteDatabase db=basedatos.getReadableDatabase();
        Cursor fila;
        if(fromGift!=null && !fromGift.equals("-")){
            fila = db.rawQuery("SELECT * FROM TablaDatosRedeemCards " +
                    "WHERE  status != '3' AND balance != '0' AND type !='1' ORDER BY type", null);
        }else{
            Log.e("entro por que es null","FROMGIFT");
            fila = db.rawQuery("SELECT * FROM TablaDatosRedeemCards WHERE type !='1' ", null);
        }
        int tarjetas=fila.getCount();
        String timeZone=getTimeZone();
        if (fila.moveToFirst()) {
            empty_giftCards=false;
            array_tarjetas=new ArrayList<RedeemCards_Container>();
            do {
                String updatedOn="";
                String status="";

                // Columns are read by position and handed to the container in that order; column 6
                // holds the UTC timestamp, which is shown in local time.
                updatedOn=fila.getString(6);
                Log.e("expire UTC", updatedOn);
                updatedOn=ConvertToTimeZone(timeZone,updatedOn);
                Log.e("expire local time zone", updatedOn);

                // A null or empty status becomes "2", so getBitmapGetGiftCard draws no pending
                // line for that card.
                if(fila.getString(9)!=null && !fila.getString(9).isEmpty()){
                    status=fila.getString(9);
                }else{
                    status= "2";
                }

                RedeemCards_Container card=new RedeemCards_Container(fila.getString(0),fila.getString(1),
                        fila.getString(2),fila.getString(3)
                        ,fila.getString(4),fila.getString(5)
                        ,updatedOn,fila.getString(7),fila.getString(8),status);
                array_tarjetas.add(card);

            } while(fila.moveToNext());
        }else{
            // With no rows, a single placeholder card keeps slot 0 filled for the arrays and for
            // the empty-state tap in GettingRedeemsCard; the count is forced to 1 to match.
            empty_giftCards=true;
            array_tarjetas=new ArrayList<RedeemCards_Container>();

            RedeemCards_Container card=new RedeemCards_Container("Principal Card","","0","0","1","","","","","1");
            tarjetas=1;
            array_tarjetas.add(card);
        }

        db.close();
        return  tarjetas;
    }

    /**
     * Returns the current moment as a UTC string in yyyy-MM-dd HH:mm:ss. The local fields are
     * joined without zero padding, so 9:05:07 becomes "9:5:7"; SimpleDateFormat still parses that,
     * because numeric fields accept fewer digits. The parsed local time is then formatted in UTC:
     * 09:05:07 in a zone five hours behind gives 14:05:07. If parsing fails, the unpadded local
     * string is returned.
     */
    public String getDateTime(){
        Calendar c = Calendar.getInstance();
        int anio=c.get(Calendar.YEAR);
        int mes=c.get(Calendar.MONTH)+1;
        int dia=c.get(Calendar.DATE);
        int hora=c.get(Calendar.HOUR_OF_DAY);
        int minutos=c.get(Calendar.MINUTE);
        int segundos=c.get(Calendar.SECOND);
        String dateTime= anio+"-"+mes+"-"+dia+" "+hora+":"+minutos+":"+segundos;

        try {
            Date dt = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault()).parse(dateTime);
            String dateTimeLocal = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault()).format(dt);
            Log.d("current time", dateTimeLocal);
            SimpleDateFormat dateFormatUTC = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());
            dateFormatUTC.setTimeZone(TimeZone.getTimeZone("UTC"));
            dateTime = dateFormatUTC.format(dt);
        }catch(ParseException pe){
            pe.printStackTrace();
        }
        Log.d("current time UTC", dateTime);
        return dateTime;
    }
    /**
     * Rebuilds the card stack on the UI thread after a sync. It removes the old views, reloads the
     * rows, recreates the parallel arrays and re-adds one view per card. Each card is pinned 85 px
     * below the top of the previous one, so earlier cards show only a strip and the last card lies
     * on top in full.
     */
    public void refreshWallet()
    {


        // Clearing first keeps the old views and their click listeners from lying under the new
        // ones.
        selected.removeAllViews();
        cuantas_tarjetas=CuantasTarjetas();
        rl_empty.setVisibility(empty_giftCards ? View.VISIBLE : View.GONE);
        Log.e("cuantas tarjetas",""+cuantas_tarjetas);
        // New arrays sized to the new count discard the previous selection state, so the last card
        // is selected again.
        arreglo_seleccionados=new boolean[cuantas_tarjetas];
        array_imagenes=new ImageView[cuantas_tarjetas];

        for(int i=0;i<cuantas_tarjetas;i++)
        {
            if(i==(cuantas_tarjetas-1))
                arreglo_seleccionados[i]=true;
            else
                arreglo_seleccionados[i]=false;

            array_imagenes[i]=new ImageView(Wallet.this);
            // The id doubles as the index into all three arrays, and MoveCardToSelected reads it
            // back from the tapped view.
            array_imagenes[i].setId(i+0);
            Log.e("ids array",""+array_imagenes[i].getId());
            array_imagenes[i].setTag(array_tarjetas.get(i).getCode());

        }
        Log.e("lenght","lenght: "+array_imagenes.length);
        // The placeholder of an empty wallet is not drawn, as on the first load.
        if(array_imagenes.length>0 && !empty_giftCards)
        {
            Log.e("lenght","lenght: "+array_imagenes[0].getId());
            // Card 0 is pinned to the container top; every later card hangs from it through the
            // chain of ALIGN_TOP rules.
            array_imagenes[0].setImageBitmap(getBitmapGetGiftCard(array_tarjetas.get(0).getAmountTotal(),
                    array_tarjetas.get(0).getType(),array_tarjetas.get(0).getAmountUsed(),array_tarjetas.get(0).getStatus()));
            array_imagenes[0].setAdjustViewBounds(true);

            RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
                    RelativeLayout.LayoutParams.WRAP_CONTENT,
                    RelativeLayout.LayoutParams.WRAP_CONTENT);

            // RelativeLayout.TRUE anchors the card to the parent's edges.
            params.addRule(RelativeLayout.ALIGN_PARENT_LEFT, RelativeLayout.TRUE);
            params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, RelativeLayout.TRUE);
            params.addRule(RelativeLayout.ALIGN_PARENT_TOP, RelativeLayout.TRUE);
            selected.addView(array_imagenes[0], params);
            array_imagenes[0].setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    MoveCardToSelected(selected, view, view.getId());
                    Log.e("first", "yo");
                }
            });
            // Cards 1 and up share one layout; the i==1 branch differs only in naming card 0 by a
            // literal index instead of i-1.
            for(int i=1;i<cuantas_tarjetas;i++)
            {
            RelativeLayout.LayoutParams params_aux= new RelativeLayout.LayoutParams(
                    RelativeLayout.LayoutParams.WRAP_CONTENT,
                    RelativeLayout.LayoutParams.WRAP_CONTENT);

            params_aux.addRule(RelativeLayout.ALIGN_PARENT_LEFT, RelativeLayout.TRUE);
            params_aux.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, RelativeLayout.TRUE);
            Log.d("counter for",""+i);
            if(i==1)
            {
                Log.e("lenght","for : "+array_imagenes[i].getId());
                params_aux.addRule(RelativeLayout.ALIGN_TOP, array_imagenes[ 0].getId());
                params_aux.topMargin=85;
                array_imagenes[i].setImageBitmap(getBitmapGetGiftCard(array_tarjetas.get(i).getAmountTotal(),
                        array_tarjetas.get(i).getType(),array_tarjetas.get(i).getAmountUsed(),array_tarjetas.get(i).getStatus()));
                array_imagenes[i].setAdjustViewBounds(true);
                selected.addView(array_imagenes[i], params_aux);
                Log.d("mensaje", "primera imagen a mostrar");
            }else
            {
                Log.e("lenght","for else: "+array_imagenes[i].getId());
                array_imagenes[i].setImageBitmap(getBitmapGetGiftCard(array_tarjetas.get(i).getAmountTotal(),
                        array_tarjetas.get(i).getType(),array_tarjetas.get(i).getAmountUsed(),array_tarjetas.get(i).getStatus()));
                array_imagenes[i].setAdjustViewBounds(true);
                params_aux.topMargin=85;
                params_aux.addRule(RelativeLayout.ALIGN_TOP, array_imagenes[ i-1].getId());
                selected.addView(array_imagenes[i], params_aux);
                Log.d("mensaje", "siguiente imagen a mostrar");
            }
                array_imagenes[i].setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        MoveCardToSelected(selected, view, view.getId());
                        Log.e("first", "yo another");
                    }
                });
            }



        }

        // Ends the spinner started by refreshData whether or not the sync succeeded.
        swipeLayout.setRefreshing(false);


    }
    /**
     * Returns the first child added to the container, which is card 0 after a build, or null when
     * the container has no children.
     */
    public ImageView getSelectedView()
    {
        Log.e("mensaje",""+selected.getChildCount());
        return (ImageView) selected.getChildAt(0);
    }

    // An unselected card is brought forward; a selected one opens its scan code or gift screen
    public void MoveCardToSelected(View selectedContainer, View view,int id)
    {
        // Fresh params for whichever card gets moved; only the left and right anchoring is common
        // to every case.
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.WRAP_CONTENT,
                RelativeLayout.LayoutParams.WRAP_CONTENT);
        Log.e("id",""+id);

        // Unselected tap: the card after the tapped one (id+1) is pushed 200 px below it instead
        // of 85, revealing more of the tapped card. With three cards, tapping card 0 moves card 1
        // to a 200 margin and card 2 follows, still 85 below card 1. If the tapped card was itself
        // pushed down, it returns to 85 under its predecessor, which loses its selected mark, and
        // the next card is pushed instead.
        if(arreglo_seleccionados[id]==false)
        {
            try
            {

                params.addRule(RelativeLayout.ALIGN_PARENT_LEFT, RelativeLayout.TRUE);
                params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, RelativeLayout.TRUE);
                // Card 0 is anchored to the parent top, so a plain 200 px top margin places card 1
                // exactly as aligning it to card 0 would.
                if(id==0)
                {
                    params.topMargin = 200;
                    array_imagenes[1].setLayoutParams(params);
                    Log.e("mensaje","id="+id);
                    arreglo_seleccionados[id] = true;
                }else
                {
                    Log.e("mensaje","id="+id);
                    try {
                        RelativeLayout.LayoutParams params_aux = (RelativeLayout.LayoutParams) array_imagenes[id].getLayoutParams();
                        Log.e("params","" + params_aux.topMargin + " - " );
                        // A 200 px margin marks a card that an earlier tap pushed down to reveal
                        // the card above it.
                        if(params_aux.topMargin==200)
                        {
                            params.topMargin=85;
                            params.addRule(RelativeLayout.ALIGN_TOP, array_imagenes[id-1].getId());
                            arreglo_seleccionados[id-1]=false;
                            array_imagenes[id].setLayoutParams(params);

                            RelativeLayout.LayoutParams sig= new RelativeLayout.LayoutParams(
                                    RelativeLayout.LayoutParams.WRAP_CONTENT,
                                    RelativeLayout.LayoutParams.WRAP_CONTENT);

                            sig.addRule(RelativeLayout.ALIGN_PARENT_LEFT, RelativeLayout.TRUE);
                            sig.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, RelativeLayout.TRUE);
                            sig.topMargin=200;
                            sig.addRule(RelativeLayout.ALIGN_TOP, array_imagenes[id].getId());
                            array_imagenes[id+1].setLayoutParams(sig);
                            Log.e("mensaje","if");
                        }else
                        {
                            // The tapped card stays put; only the card after it moves.
                            params.topMargin=200;
                            params.addRule(RelativeLayout.ALIGN_TOP, array_imagenes[id].getId());
                            array_imagenes[id+1].setLayoutParams(params);
                            Log.e("mensaje","else");
                        }



                        // Apart from id-1 in the branch above, earlier marks stay set, so those
                        // cards open on their next tap.
                        arreglo_seleccionados[id]=true;

                    }catch(Exception ex)
                    {
                        Log.e("error",ex.toString());
                    }

                }

            }catch(Exception exx){
            }
        }
        else
        {   Log.e("mensaje", id + " seleccionado, code: " + array_tarjetas.get(id).getType());
            // Selected tap on a redeem card: one with a nonzero total opens the scan code screen,
            // using the card index as request code; a total of "0" only shows a message.
            if(array_tarjetas.get(id).getType().equals("0")){

                if(!array_tarjetas.get(id).getAmountTotal().equals("0")) {
                    Intent my=new Intent(this,CodeToScan.class);
                    my.putExtra("idu",array_tarjetas.get(id).getScanCode());
                    startActivityForResult(my,id);
                }else{
                    Toast.makeText(this, getString(R.string.Currently), Toast.LENGTH_LONG).show();

                }

            }
            else if(array_tarjetas.get(id).getType().equals("1")){

                // From API level M on, the contacts permission is checked and requested if
                // missing. The grant arrives asynchronously in onRequestPermissionsResult and only
                // sets the flag, so the gift screen opens on a tap made after that.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {

                    Check_All_Permissions();
                }
                if(flagpermission){

                    Intent m = new Intent(this, Gift.class);

                    // The gift screen receives the card's share link, total and code.
                    m.putExtra("shareable_Url",array_tarjetas.get(id).getShareableUrl());
                    m.putExtra("balance",array_tarjetas.get(id).getAmountTotal());
                    m.putExtra("code",array_tarjetas.get(id).getCode());
                    startActivityForResult(m, id);

                }
               }
        }
        Log.e("mensaje","codigo ejecutado");

    }
    @Override

    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {

        // Only the contacts request uses this code; a denial shows a notice, and other results set
        // flagpermission for the next tap.
        if (requestCode == REQUEST_ALL_PERMISSIONS) {

            if (grantResults.length > 0

                    && grantResults[0] != PackageManager.PERMISSION_GRANTED )  {

                Toast.makeText(this,"to be able to share you need contact permissions",Toast.LENGTH_LONG).show();

            } else  {

                flagpermission=true;
            }
        }

    }
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Switches on the result rather than the request code, so a RESULT_OK from any screen
        // started here triggers refreshData and a full re-sync.
        switch(resultCode)
        {
            case RESULT_OK:
                Log.e("requestCode", "Resulok #" + requestCode);
                refreshData();

                break;
            case RESULT_CANCELED:
                Log.e("mensaje", "cancelado");
                break;
        }
    }
    public void refreshData()
    {
        // Posting to the view's message queue runs this later on the UI thread, where
        // AsyncTask.execute has to be called.
        swipeLayout.post(new Runnable() {
            @Override
            public void run() {
                swipeLayout.setRefreshing(true);
                new UpdateGiftCards().execute();
            }

        });
    }
    /**
     * Background sync: reads the since marker, obtains a session, fetches the changed cards and
     * stores them. The UI thread then rebuilds the stack whatever the outcome, since the Boolean
     * result is not checked.
     */
    public class UpdateGiftCards extends AsyncTask<Void,Void,Boolean>
    {
        @Override
        protected Boolean doInBackground(Void... arg0) {

            // Fills since_giftcard; if TablaDatosUntil has no rows the field stays null, and
            // string concatenation then puts the text null after since=.
            getUntils();

            session=getSessionCookie();
            ManejadorHttp m = new ManejadorHttp();
            // The session id is handed to ManejadorHttp together with the full URL; an empty id is
            // still passed when sign-in failed.
            String respuesta=m.ObtenerDatosPaginaGETHeader(url_api+linkRedeem+since_giftcard,session);
            Log.e("GIFTCARDS",respuesta);
            return RedeemParser(respuesta);

        }
        protected void onPostExecute(Boolean result)
        {
            refreshWallet();
        }
    }
    /**
     * Reads column 2 of TablaDatosUntil into since_giftcard; with several rows, the last one read
     * wins. Returns whether any row existed.
     */
    public boolean getUntils(){
        BDKure datos = new BDKure(getApplicationContext(), null);
        SQLiteDatabase tabla = datos.getReadableDatabase();
        Cursor fila = tabla.rawQuery(
                "SELECT * FROM TablaDatosUntil", null);
        if (fila.moveToFirst()) {
            do {
                since_giftcard = fila.getString(2);
            } while (fila.moveToNext());
            tabla.close();
            return true;
        } else {
            tabla.close();
            return false;
        }
    }

    /**
     * Parses the card list and writes changed cards to TablaDatosRedeemCards. It returns false and
     * clears isUpdated when the JSON is malformed or lacks a required key. Per card, code,
     * updatedOn, scanCode and type are required; the other fields fall back to empty strings and
     * status falls back to "0".
     */
    public boolean RedeemParser(String respuesta)
    {
        boolean isinsert=true;

        try {
            JSONObject jsoncostumer = new JSONObject(respuesta);
            // The value is discarded, but getString throws when until is missing, which sends the
            // whole response to the failure branch.
            jsoncostumer.getString("until");
            // getString returns the array's JSON text, which is then parsed again into a
            // JSONArray.
            String results=jsoncostumer.getString("results");
            JSONArray jsarray=new JSONArray(results);

            BDKure basedatos=new BDKure(Wallet.this,null);
            SQLiteDatabase db=basedatos.getWritableDatabase();
            // One ContentValues is reused for every card; all twelve keys are put each time, so no
            // field carries over from the previous card.
            ContentValues values=new ContentValues();
            for(int i=0;i<jsarray.length();i++)
            {
                JSONObject jsarray_aux=jsarray.getJSONObject(i);
                String code=jsarray_aux.getString("code");
                String updatedOn=jsarray_aux.getString("updatedOn");
                // Turns an ISO form such as yyyy-MM-ddTHH:mm:ss.0000000 into yyyy-MM-dd HH:mm:ss,
                // the pattern stored rows and ConvertToTimeZone use; any fraction other than seven
                // zeros is kept.
                String[] aux_date= updatedOn.split("T");
                aux_date[1]= aux_date[1].replace(".0000000","");
                updatedOn=aux_date[0]+" "+aux_date[1];

                // Cards whose stored copy has the same timestamp are skipped; for the rest the old
                // row has already been deleted, so the insert below replaces it.
                if(isUpdatedRedeemCard(code,updatedOn)){



                    String scanCode=jsarray_aux.getString("scanCode");
                    String type=jsarray_aux.getString("type");
                    String amountTotal="";
                    String amountUsed="";
                    String balance="";
                    String pendingAmount="";
                    String shareableUrl="";
                    String expiresOn="";
                    String createdOn="";
                    String status="";

                    try
                    {
                        shareableUrl=jsarray_aux.getString("shareableUrl");
                    }catch(Exception ex){}

                    try
                    {
                        expiresOn=jsarray_aux.getString("expiresOn");
                    }catch(Exception ex){}

                    try
                    {
                        createdOn=jsarray_aux.getString("createdOn");
                    }catch(Exception ex){}
                    // A present amountTotal is also used as the balance; without it, balance comes
                    // from its own key and amountTotal stays empty. amountUsed and pendingAmount
                    // below pair the same way.
                    try
                    {
                        amountTotal=jsarray_aux.getString("amountTotal");
                        balance=amountTotal;
                    }catch(Exception ex){
                        try {
                            balance = jsarray_aux.getString("balance");
                        }catch(Exception exx){}
                    }
                    try
                    {
                        amountUsed=jsarray_aux.getString("amountUsed");
                        pendingAmount=amountUsed;
                    }catch(Exception ex){
                        try {
                            pendingAmount = jsarray_aux.getString("pendingAmount");
                        }catch(Exception exx){}
                    }
                    try
                    {
                        status=jsarray_aux.getString("status");
                    }catch(Exception ex){
                        status="0";
                    }

                    values.put("code",code);
                    values.put("scanCode",scanCode);
                    values.put("type",type);
                    values.put("amountTotal",amountTotal);
                    values.put("amountUsed",amountUsed);
                    values.put("balance",balance);
                    values.put("pendingAmount", pendingAmount);
                    values.put("shareableUrl", shareableUrl);
                    values.put("expiresOn",expiresOn);
                    values.put("createdOn",createdOn);
                    values.put("updatedOn",updatedOn);
                    values.put("status",status);

                    db.insert("TablaDatosRedeemCards", null, values);
                }

            }
            // Reached only when every card parsed, so the caller's later RESULT_OK reflects a
            // complete sync.
            isUpdated=true;
            db.close();

        } catch (JSONException e) {
            e.printStackTrace();
            isinsert=false;
            isUpdated=false;
            Log.e("insertado","error insertando");
        }



        return isinsert;
    }

    // Returns false when the stored card is already current; otherwise deletes the stale row
    public boolean isUpdatedRedeemCard(String code,String updatedOn)
    {
        BDKure basedatos=new BDKure(getApplicationContext(),null);
        SQLiteDatabase db=basedatos.getReadableDatabase();

        // Matching on both code and updatedOn means a newer timestamp for a known code falls to
        // the delete branch.
        Cursor fila = db.rawQuery(
                "Select code From TablaDatosRedeemCards Where code=? And updatedOn = ?", new String[]{code, updatedOn});

        if(fila.moveToFirst()){
            db.close();
            return false;
        }else{
            SQLiteDatabase db_aux=basedatos.getWritableDatabase();
            // Every row with this code is removed, so the insert that follows in RedeemParser
            // leaves a single row for it.
            db_aux.delete("TablaDatosRedeemCards", "code=?", new String[]{code});
            db_aux.close();
            return  true;
        }

    }
    /**
     * Loads the stored device credentials from the first row of TablaDatosSessionDevice; with no
     * row the fields keep their previous values, which start as empty strings.
     */
    public void getAccountParameters()
    {
        BDKure basedatos=new BDKure(Wallet.this,null);
        SQLiteDatabase db=basedatos.getReadableDatabase();
        Cursor fila = db.rawQuery(
                "SELECT DeviceId,DeviceKey FROM TablaDatosSessionDevice", null);

        if(fila.moveToFirst()) {
            deviceId = fila.getString(0);
            deviceKey = fila.getString(1);
        }
        Log.e("llaves",deviceId);
        db.close();

    }
    /**
     * Signs in with the stored device id and key and returns the sessionId from the JSON reply, or
     * an empty string when the reply is not JSON or has no such key.
     */
    public String getSessionCookie()
    {
        getAccountParameters();
        BasicNameValuePair deviceidbasic= new BasicNameValuePair("deviceId",deviceId);
        BasicNameValuePair devicekeybasic= new BasicNameValuePair("deviceKey",deviceKey);
        List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();

        nameValuePairs.add(deviceidbasic);
        nameValuePairs.add(devicekeybasic);

        ManejadorHttp m= new ManejadorHttp();
        String sessionId = m.ObtenerDatosPagina(url_api+Auth,nameValuePairs);
        try{

            JSONObject jsresult = new JSONObject(sessionId);
            sessionId=jsresult.getString("sessionId");


        } catch (Exception e) {
            sessionId="";
        }

        // Only whether a session was obtained is logged, not the id itself.
        Log.d("auth", sessionId.isEmpty() ? "no session" : "session obtained");
        return sessionId;
    }
    /**
     * Requests READ_CONTACTS when it is not yet granted and leaves flagpermission to the callback;
     * when it is already granted, the flag is set at once.
     */
    public void Check_All_Permissions()
    {
        if (ContextCompat.checkSelfPermission(this,

                Manifest.permission.READ_CONTACTS)
                != PackageManager.PERMISSION_GRANTED) {

            // No tiene el permiso, solicitándolo...

            ActivityCompat.requestPermissions(this,

                    new String[]{Manifest.permission.READ_CONTACTS},
                    REQUEST_ALL_PERMISSIONS);
        }else{
            flagpermission=true;

        }
    }
    /**
     * Initial load shown behind the progress dialog. The background step decodes and scales both
     * card backgrounds and reads the local rows. The UI step builds the card stack, shows the
     * empty state instead when there are no rows, and dismisses the dialog.
     */
    public class GettingRedeemsCard extends AsyncTask<String, String, String> {

        @Override
        protected void onPreExecute() {
        }

        @Override
        protected String doInBackground(String... uri) {
            Bitmap imagen_aux;
            imagen_aux = BitmapFactory.decodeResource(Wallet.this.getResources(), R.drawable.card_loyalty_demo1);
            // Scaling to 800x473 fixes the canvas size that the label positions in
            // getBitmapGetGiftCard assume.
            imagen_aux = Bitmap.createScaledBitmap(imagen_aux, 800, 473, true);
            imagen_redeem=imagen_aux;


            imagen_aux = BitmapFactory.decodeResource(Wallet.this.getResources(), R.drawable.card_loyalty_demo2);
            imagen_aux = Bitmap.createScaledBitmap(imagen_aux, 800, 473, true);
            imagen_gift=imagen_aux;

            // The database read runs here, off the UI thread; the arrays are sized now and filled
            // in onPostExecute.
            cuantas_tarjetas = CuantasTarjetas();
            Log.e("cuantas tarjetas", "" + cuantas_tarjetas);
            array_imagenes = new ImageView[cuantas_tarjetas];
            arreglo_seleccionados = new boolean[cuantas_tarjetas];



            return null;
        }

        @Override
        protected void onPostExecute(String result) {

            // Same setup as in refreshWallet: ids equal indices, and only the last card starts
            // selected.
            for(int i=0;i<cuantas_tarjetas;i++)
            {
                if(i==(cuantas_tarjetas-1))
                    arreglo_seleccionados[i]=true;
                else
                    arreglo_seleccionados[i]=false;

                array_imagenes[i]=new ImageView(Wallet.this);
                array_imagenes[i].setId(i+0);
                Log.e("ids array",""+array_imagenes[i].getId());
                array_imagenes[i].setTag(array_tarjetas.get(i).getCode());

            }

            // The placeholder is not drawn. Tapping the empty-state image runs MoveCardToSelected
            // on it as card 0, which is also the last card and so already selected, going straight
            // to the open branch. The listener reads the array_imagenes field at click time, so it
            // sees arrays rebuilt by refreshWallet.
            if(empty_giftCards==true){
                Log.e("Empty","is Empty");
                rl_empty.setVisibility(View.VISIBLE);
                img_empty.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        MoveCardToSelected(selected,array_imagenes[0], array_imagenes[0].getId());
                        Log.e("first","yo");
                    }
                });
            }else{
                Log.e("Empty","is not Empty");
                rl_empty.setVisibility(View.GONE);

                Log.e("lenght","lenght: "+array_imagenes.length);
                if(array_imagenes.length>0)
                {
                    Log.e("tag id","id: "+array_imagenes[0].getId());
                    array_imagenes[0].setImageBitmap(getBitmapGetGiftCard(array_tarjetas.get(0).getAmountTotal(),
                            array_tarjetas.get(0).getType(),array_tarjetas.get(0).getAmountUsed(),array_tarjetas.get(0).getStatus()));
                    array_imagenes[0].setAdjustViewBounds(true);

                    RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
                            RelativeLayout.LayoutParams.WRAP_CONTENT,
                            RelativeLayout.LayoutParams.WRAP_CONTENT);

                    params.addRule(RelativeLayout.ALIGN_PARENT_LEFT, RelativeLayout.TRUE);
                    params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, RelativeLayout.TRUE);
                    params.addRule(RelativeLayout.ALIGN_PARENT_TOP, RelativeLayout.TRUE);
                    // Card 0 is added first, so every later card, added after it, is drawn above
                    // it.
                    selected.addView(array_imagenes[0], params);
                    array_imagenes[0].setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            MoveCardToSelected(selected, view, view.getId());
                            Log.e("first", "yo");
                        }
                    });
                    for(int i=1;i<cuantas_tarjetas;i++) {
                        RelativeLayout.LayoutParams params_aux = new RelativeLayout.LayoutParams(
                                RelativeLayout.LayoutParams.WRAP_CONTENT,
                                RelativeLayout.LayoutParams.WRAP_CONTENT);

                        params_aux.addRule(RelativeLayout.ALIGN_PARENT_LEFT, RelativeLayout.TRUE);
                        params_aux.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, RelativeLayout.TRUE);
                        Log.d("counter for", "" + i);
                        if (i == 1) {
                            Log.e("lenght", "for : " + array_imagenes[i].getId());
                            params_aux.addRule(RelativeLayout.ALIGN_TOP, array_imagenes[0].getId());
                            params_aux.topMargin = 85;
                            array_imagenes[i].setImageBitmap(getBitmapGetGiftCard(array_tarjetas.get(i).getAmountTotal(),
                                    array_tarjetas.get(i).getType(), array_tarjetas.get(i).getAmountUsed(),array_tarjetas.get(i).getStatus()));
                            array_imagenes[i].setAdjustViewBounds(true);
                            selected.addView(array_imagenes[i], params_aux);
                            Log.d("mensaje", "primera imagen a mostrar");
                        } else {
                            Log.e("lenght", "for else: " + array_imagenes[i].getId());
                            array_imagenes[i].setImageBitmap(getBitmapGetGiftCard(array_tarjetas.get(i).getAmountTotal(),
                                    array_tarjetas.get(i).getType(), array_tarjetas.get(i).getAmountUsed(),array_tarjetas.get(i).getStatus()));
                            array_imagenes[i].setAdjustViewBounds(true);
                            params_aux.topMargin = 85;
                            params_aux.addRule(RelativeLayout.ALIGN_TOP, array_imagenes[i - 1].getId());
                            selected.addView(array_imagenes[i], params_aux);
                            Log.d("mensaje", "siguiente imagen a mostrar");
                        }
                        array_imagenes[i].setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                MoveCardToSelected(selected, view, view.getId());
                                Log.e("first", "yo another");
                            }
                        });
                    }
                }else
                {
                    txtError.setVisibility(View.VISIBLE);
                }
            }
            // Dismissed only here, so the dialog covers the screen until the local stack is built
            // or the empty state is shown.
            dialogo.dismiss();

        }
    }
}
