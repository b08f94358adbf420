/*
 * Shows the user's stored cards as stacked images drawn on bitmaps, reading them from a local
 * SQLite table and refreshing that table from a remote API. onCreate shows a blocking progress
 * dialog, starts GettingRedeemsCard to build the first stack from the database, then calls
 * refreshData. refreshData runs UpdateGiftCards, which reads the since token, gets a session id
 * from the device credentials, fetches changed cards, rewrites their rows through RedeemParser,
 * and then rebuilds the stack in refreshWallet. array_tarjetas, array_imagenes and
 * arreglo_seleccionados are shared by index, and each view's id equals that index.
 * MoveCardToSelected uses them to spread the stack open or to open a card's screen, and the static
 * isUpdated becomes this activity's result when it closes.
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

public class ShareGifcard extends Activity {
    ImageView back;
    TextView txtReload,txtGift,txtHistory,txtLocations,txtError;
    /**
     * Number of cards in array_tarjetas; it sizes array_imagenes and arreglo_seleccionados. It is
     * 1 when the table has no matching rows, because CuantasTarjetas then adds a placeholder card.
     */
    int cuantas_tarjetas=0;
    /**
     * since_giftcard comes from column 2 of TablaDatosUntil and is appended to the card request;
     * session holds the sessionId returned by getSessionCookie and is sent with that request.
     */
    String since_giftcard,deviceId,deviceKey,session,url_api;
    /**
     * Both are paths relative to url_api. linkRedeem ends in "since=" so that since_giftcard can
     * be appended straight after it.
     */
    String Auth="device/auth?format=json",linkRedeem ="account/giftcard?format=json&since=";
    /**
     * Card backgrounds scaled to 800x473 in GettingRedeemsCard. getBitmapGetGiftCard copies them,
     * so they must be loaded before any card is drawn.
     */
    Bitmap imagen_redeem,imagen_gift;
    /**
     * Index x holds the view of array_tarjetas.get(x), and its view id is also x;
     * MoveCardToSelected relies on this when it uses a view id as an array index.
     */
    ImageView[] array_imagenes;
    SwipeRefreshLayout swipeLayout;
    ArrayList<RedeemCards_Container> array_tarjetas;
    /**
     * selected is the RelativeLayout that holds the card stack; rl_empty is made visible instead
     * when no card row matched.
     */
    RelativeLayout selected,rl_empty;
    ImageView img_empty;
    /**
     * Per-card flag: false means a tap spreads the stack at that card, true means a tap opens the
     * card's screen. The last card starts as true because it lies fully visible on top.
     */
    boolean[] arreglo_seleccionados;

    /**
     * The "gift" intent extra, or "-" when the intent carries no extras; CuantasTarjetas chooses
     * its query from it.
     */
    String fromGift;
    /**
     * empty_giftCards is set by CuantasTarjetas. flagpermission becomes true once READ_CONTACTS is
     * known to be granted, and only then does a selected gift card open Gift.
     */
    boolean empty_giftCards,flagpermission=false;
    int REQUEST_ALL_PERMISSIONS = 0;
    ProgressDialog dialogo;
    /**
     * Static, so it is shared by every instance of this activity. RedeemParser sets it, and the
     * back arrow and onBackPressed turn it into RESULT_OK or RESULT_CANCELED.
     */
    public static boolean isUpdated;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_sharegifcard);

        if (fromGift != null){
            Log.e("enttro","fromgift");

        }else{

            Log.e("no entro","fromGif");
        }

        // getExtras returns null when the intent has no extras, so the next line throws and the
        // catch falls back to "-".
        try {
                Bundle Extras = getIntent().getExtras();
                fromGift = Extras.getString("gift");
                Log.d("wich main","giftcard");

        }catch (Exception e){

                fromGift = "-";
                Log.d("wich main","panchos o fusion");

                    }
                    // Start out empty; getAccountParameters and getSessionCookie fill these before
                    // the first request.
                    session = "";
            deviceId = "";
            deviceKey = "";


        url_api = getString(R.string.url_api_kure);
        // The back key cannot dismiss the dialog because it is not cancelable. It closes at the
        // end of GettingRedeemsCard.onPostExecute, or when its cancel button also finishes the
        // activity.
        dialogo = new ProgressDialog(ShareGifcard.this);
        dialogo.setMessage(getString(R.string.Loading));
        dialogo.setCancelable(false);
        dialogo.setButton(DialogInterface.BUTTON_POSITIVE, getString(R.string.cancel), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                dialogInterface.dismiss();
                new GettingRedeemsCard().cancel(true);
                finish();
            }
        });
        dialogo.show();

        selected = (RelativeLayout) findViewById(R.id.rl_selected);
        rl_empty=(RelativeLayout) findViewById(R.id.rl_empty);
        img_empty=(ImageView)findViewById(R.id.img0);

        txtReload =(TextView)findViewById(R.id.txtReload);
        txtGift =(TextView)findViewById(R.id.txtGift);
        txtHistory=(TextView)findViewById(R.id.txtHistory);
        txtLocations=(TextView)findViewById(R.id.txtLocations);
        swipeLayout = (SwipeRefreshLayout) findViewById(R.id.swipe_container);

                swipeLayout.setColorSchemeResources(
                        android.R.color.holo_red_light,
                        android.R.color.holo_blue_light,
                        android.R.color.holo_green_light,
                        android.R.color.holo_orange_light);

        //flechita de menu
        back=(ImageView)findViewById(R.id.img_back);
        // The back arrow applies the same result rule as onBackPressed: RESULT_OK only if a parse
        // succeeded.
        back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (isUpdated){
                    setResult(RESULT_OK);
                    Log.e("update", "true");
                }else{

                    setResult(RESULT_CANCELED);
                    Log.e("update", "false");
                }

                finish();
            }
        });

        txtReload.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent i = new Intent(ShareGifcard.this, Reload_founds.class);
                // Request code 10000. onActivityResult ignores the code and refreshes on any
                // RESULT_OK.
                startActivityForResult(i, 10000);
            }
        });

        txtGift.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(ShareGifcard.this, Gift.class);
                startActivity(intent);
            }
        });

        txtHistory.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Opens a new instance of this same activity with no extras, so its fromGift
                // becomes "-".
                Intent intent = new Intent(ShareGifcard.this, ShareGifcard.class);
                startActivity(intent);
            }
        });

        txtLocations.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(ShareGifcard.this,com.example.business.Store_list.class);
                intent.putExtra("store", true);
                startActivity(intent);
            }
        });

        swipeLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // Stops the pull indicator at once; refreshWallet stops it again when the update
                // finishes.
                swipeLayout.setRefreshing(false);
                new UpdateGiftCards().execute();
                  }
                  });

        //inicia aqui el cargue de las tarjetas
        GettingRedeemsCard cargar = new GettingRedeemsCard();
        // Draws the cards already stored before the network refresh; refreshData below then
        // updates the table and redraws.
        cargar.execute();

        refreshData();
    }

    @Override
    public void onBackPressed() {

            // Reports RESULT_OK to the caller only when the last RedeemParser run succeeded.
            System.out.print(isUpdated);
            if (isUpdated) {
                setResult(RESULT_OK);
                Log.e("wasmain", "true");
            } else {

                setResult(RESULT_CANCELED);
                Log.e("wasmain", "false");
            }
          finish();
        }

    /**
     * Returns a new bitmap the size of the chosen background (800x473 here) with the card's title,
     * total, the "Balance" label and, for status "1", the used amount over "Pending". Text
     * positions are fixed pixel coordinates that fit the 800-pixel width; for example the total is
     * drawn at x=650, y=60.
     */
    public Bitmap getBitmapGetGiftCard(String amountTotal, String type, String amountUsed, String status) {
        Bitmap bitmap = null;
        Canvas canvas = null;
        Typeface fontTitle = Typeface.DEFAULT, fontText = Typeface.DEFAULT;

        // Title, card and amount text are white at 50px, balance is white at 40px, and pending
        // text is grey at 40px with a 30px label.
        Paint paintBackground = new Paint();
        paintBackground.setAntiAlias(true);

        Paint paintTitle = new Paint();
        paintTitle.setAntiAlias(true);
        paintTitle.setColor(Color.parseColor("#FFFFFF"));
        paintTitle.setTextSize(50);
        paintTitle.setTypeface(fontTitle);
        Paint paintCard = new Paint();
        paintCard.setAntiAlias(true);
        paintCard.setColor(Color.parseColor("#FFFFFF"));
        paintCard.setTextSize(50);
        paintCard.setTypeface(fontText);
        Paint paintAmount = new Paint();
        paintAmount.setAntiAlias(true);
        paintAmount.setColor(Color.parseColor("#FFFFFF"));
        paintAmount.setTextSize(50);
        paintAmount.setTypeface(fontText);
        Paint paintPending = new Paint();
        paintPending.setAntiAlias(true);
        paintPending.setColor(Color.parseColor("#CACACA"));
        paintPending.setTextSize(40);
        paintPending.setTypeface(fontText);
        Paint paintBalance = new Paint();
        paintBalance.setAntiAlias(true);
        paintBalance.setColor(Color.parseColor("#FFFFFF"));
        paintBalance.setTextSize(40);
        paintBalance.setTypeface(fontText);
        Paint paintPendingLabel = new Paint();
        paintPendingLabel.setAntiAlias(true);
        paintPendingLabel.setColor(Color.parseColor("#CACACA"));
        paintPendingLabel.setTextSize(30);
        paintPendingLabel.setTypeface(fontText);

        // type must be "0" (personal background) or "1" (gift background). Only those two
        // values create the canvas the text is drawn on.
        if (type.equals("1")) {
            bitmap = Bitmap.createBitmap(imagen_gift.getWidth(), imagen_gift.getHeight(), imagen_gift.getConfig());
            canvas = new Canvas(bitmap);
            canvas.drawBitmap(imagen_gift, 0, 0, paintBackground);
        } else if (type.equals("0")) {
            bitmap = Bitmap.createBitmap(imagen_redeem.getWidth(), imagen_redeem.getHeight(), imagen_redeem.getConfig());
            canvas = new Canvas(bitmap);
            canvas.drawBitmap(imagen_redeem, 0, 0, paintBackground);
        }

        // Type "0" writes two words, "Personal" at x=40 and "Card" at x=250. Any other type, which
        // after the check above can only be "1", writes "GiftCard".
        if (type.equals("0")) {
            canvas.drawText("Personal", 40, 60, paintTitle);
            canvas.drawText("Card", 250, 60, paintCard);
            canvas.drawText("$" + amountTotal, 650, 60, paintAmount);
            canvas.drawText("Balance", 630, 100, paintBalance);
            // Status "1" adds the pending lines below Balance. CuantasTarjetas turns an empty
            // status into "2", so those cards show no pending amount.
            if (status.equals("1")) {//status
                canvas.drawText("$" + amountUsed, 650, 145, paintPending);
                canvas.drawText("Pending", 635, 185, paintPendingLabel);
            }
        } else {

            canvas.drawText("GiftCard", 40, 60, paintTitle);
            canvas.drawText("$" + amountTotal, 650, 60, paintAmount);
            canvas.drawText("Balance", 630, 100, paintBalance);
            if (status.equals("1")) {//status
                canvas.drawText("$" + amountUsed, 650, 145, paintPending);
                canvas.drawText("Pending", 635, 185, paintPendingLabel);
            }
        }

        return bitmap;
    }

    /**
     * Returns the device's default zone ID, such as "Europe/Madrid"; the short and long display
     * names are only logged.
     */
    public String getTimeZone() {

        TimeZone tz = TimeZone.getDefault();

        String id = tz.getID();
        String displayName = tz.getDisplayName(false, TimeZone.SHORT, Locale.getDefault());

        Log.d("TimeZone", "TimeZone   " + displayName + "   ," + "Timezon id : " + id);
        displayName = tz.getDisplayName(true, TimeZone.LONG, Locale.getDefault());
        Log.d("TimeZone true", "TimeZone   " + displayName + "   ," + "Timezon id : " + id);

        return id;
    }

    /**
     * Parses fecha_utc as "yyyy-MM-dd HH:mm:ss" in UTC and formats the same instant in timeZone.
     * For example, 12:00:00 UTC becomes 07:00:00 in a zone five hours behind. Any failure, such as
     * a null, empty or differently shaped string, returns the input unchanged.
     */
    public String ConvertToTimeZone(String timeZone,String fecha_utc){
        String out =fecha_utc;
        try {

            SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());
            formatter.setTimeZone(TimeZone.getTimeZone("UTC"));
            Date dateUTC = formatter.parse(fecha_utc);
            Log.e("date in UTC", dateUTC.toString());
            TimeZone tz = TimeZone.getTimeZone(timeZone);

            SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss",Locale.getDefault());
            dateFormat.setTimeZone(tz);
            out= dateFormat.format(dateUTC);
        }catch (Exception ex){
            out=fecha_utc;
        }
        return out;
    }

    /**
     * Rebuilds array_tarjetas from TablaDatosRedeemCards, sets empty_giftCards, and returns the
     * row count used to size the view arrays. Columns are read by position 0 to 9, so the
     * container's arguments follow the table's column order, with column 6 (expiry) converted to
     * local time and column 9 as status.
     */
    public int CuantasTarjetas(){
        int cantidad_gift=0;
        String consulta="";
        BDKure bd = new BDKure(this,null);
        SQLiteDatabase BaseDeDatosT = bd.getReadableDatabase();

        // With a real "gift" extra, the query drops status '3' and zero-balance rows and orders by
        // type so that type "0" rows come first. Otherwise it keeps only rows whose type is not
        // '0'.
        if (fromGift != null && !fromGift.equals("-")){
             consulta = "SELECT * FROM TablaDatosRedeemCards WHERE  status != '3' AND balance != '0' ORDER BY type";
        }else{
            Log.e("entro por que es null","FROMGIFT");
             consulta = "SELECT * FROM TablaDatosRedeemCards WHERE type !='0'";
        }

        Cursor cursor =BaseDeDatosT.rawQuery(consulta,null );
        cantidad_gift=cursor.getCount();
        // The zone is looked up once per query and applied to every row's expiry.
        String timeZone = getTimeZone();
        String expire="";

        if (cursor.moveToFirst()) {
            empty_giftCards = false;
            array_tarjetas = new ArrayList<RedeemCards_Container>();
            String status="";
            do {

                expire = cursor.getString(6);
                Log.e("expire UTC",expire );
                String convertTimeZone = ConvertToTimeZone(timeZone,expire );
                Log.e("expire local time zone",convertTimeZone );

                // A null or empty status is stored as "2", so the drawing code never shows a
                // pending amount for it.
                if (cursor.getString(9)!=null && !cursor.getString(9).isEmpty()){
                    status=cursor.getString(9);
                }else{
                    status="2";
                }

                array_tarjetas.add(new RedeemCards_Container(
                        cursor.getString(0),
                        cursor.getString(1),
                        cursor.getString(2),
                        cursor.getString(3),
                        cursor.getString(4),
                        cursor.getString(5),
                        convertTimeZone,
                        cursor.getString(7),
                        cursor.getString(8),
                        status));
                    }
            while (cursor.moveToNext()) ;

        }else{
            // With no rows, a single placeholder keeps the count at 1, so every array gets one
            // slot. Neither GettingRedeemsCard nor refreshWallet draws it; rl_empty is shown
            // instead.
            empty_giftCards=true;
            cantidad_gift=1;
            array_tarjetas = new ArrayList<RedeemCards_Container>();
           array_tarjetas.add(new RedeemCards_Container("Principal Card", "", "0", "0", "1", "", "", "", "", "1"));
        }
        BaseDeDatosT.close();
        return cantidad_gift;
    }

    /**
     * Builds the local time from Calendar fields without zero padding, so month 3 gives "3".
     * Parsing and reformatting pads it to "03", and the final format writes the same instant in
     * UTC. If parsing fails, the unpadded local string is returned.
     */
    public String getDateTime(){
        Calendar calendario = Calendar.getInstance();
        String fecha = calendario.get(Calendar.YEAR) + "-" + (calendario.get(Calendar.MONTH) + 1) + "-"
                + calendario.get(Calendar.DAY_OF_MONTH) + " " + calendario.get(Calendar.HOUR_OF_DAY) + ":"
                + calendario.get(Calendar.MINUTE) + ":" + calendario.get(Calendar.SECOND);
        try {
            Date date = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault()).parse(fecha);
            fecha = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault()).format(date);
            Log.d("current time", fecha);
            SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());
            formatter.setTimeZone(TimeZone.getTimeZone("UTC"));
            fecha = formatter.format(date);
        } catch (ParseException e) {
            e.printStackTrace();
        }
        Log.d("current time UTC", fecha);
        return fecha;
    }

    /**
     * doInBackground loads the backgrounds, reads the cards and allocates the arrays.
     * onPostExecute then creates the views on the UI thread and dismisses the loading dialog.
     */
    public class GettingRedeemsCard extends AsyncTask<String, String, String>{

        @Override
        protected void onPreExecute() {
        }
        @Override
        protected String doInBackground(String... strings) {
            imagen_redeem = BitmapFactory.decodeResource(getResources(), R.drawable.card_loyalty_demo1);
            // Scaling to 800x473 fixes the bitmap size that getBitmapGetGiftCard's hard-coded text
            // coordinates assume.
            imagen_redeem = Bitmap.createScaledBitmap(imagen_redeem, 800, 473, true);
            imagen_gift = BitmapFactory.decodeResource(getResources(), R.drawable.card_loyalty_demo2);
            imagen_gift = Bitmap.createScaledBitmap(imagen_gift, 800, 473, true);
            cuantas_tarjetas=CuantasTarjetas();
            Log.e("cuantas tarjetas",""+cuantas_tarjetas);
            array_imagenes = new ImageView[cuantas_tarjetas];
            arreglo_seleccionados = new boolean[cuantas_tarjetas];

            return null;
        }
        @Override
        protected void onPostExecute(String aVoid) {
            // Only the last index starts selected. Each view gets its index as id, so clicks can
            // map back to array_tarjetas, and the card code as its tag.
            for(int x=0;x<cuantas_tarjetas;x++){
                 if(x==cuantas_tarjetas-1){
                     arreglo_seleccionados[x]=true;
                 }else {
                     arreglo_seleccionados[x]=false;
                 }
                 array_imagenes[x]=new ImageView(ShareGifcard.this);
                 array_imagenes[x].setId(x);
                Log.e("ids array",""+array_imagenes[x].getId());
                array_imagenes[x].setTag(array_tarjetas.get(x).getCode());
            }

            // For an empty list the placeholder's view is created but never added; taps on
            // img_empty are forwarded to index 0, which is already selected and so goes straight
            // to the open branch.
            if (empty_giftCards){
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
                if(array_imagenes.length>0) {
                    Log.e("tag id", "id: "+array_imagenes[0].getId());

                    // The first card is pinned to the top of the stack area; each later card is
                    // laid over the previous one.
                    array_imagenes[0].setImageBitmap(getBitmapGetGiftCard(array_tarjetas.get(0).getAmountTotal(),
                            array_tarjetas.get(0).getType(),
                            array_tarjetas.get(0).getAmountUsed(),
                            array_tarjetas.get(0).getStatus()));

                    array_imagenes[0].setAdjustViewBounds(true);

                    RelativeLayout.LayoutParams parg = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
                    parg.addRule(RelativeLayout.ALIGN_PARENT_LEFT, RelativeLayout.TRUE);
                    parg.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, RelativeLayout.TRUE);

                    parg.addRule(RelativeLayout.ALIGN_PARENT_TOP, RelativeLayout.TRUE);

                    selected.addView(array_imagenes[0],parg);

                    array_imagenes[0].setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            MoveCardToSelected(selected,view, view.getId());
                            Log.e("first","yo");

                        }
                    });

                    // Each later card is aligned to the previous card's top plus an 85px margin,
                    // so card x starts 85·x pixels down; for example card 3 starts at 255. Because
                    // later views are drawn over earlier ones, only an 85px strip of each card
                    // shows and the last card is fully visible.
                    for(int x=1;x<cuantas_tarjetas;x++){
                        RelativeLayout.LayoutParams par = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
                        par.addRule(RelativeLayout.ALIGN_PARENT_LEFT, RelativeLayout.TRUE);
                        par.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, RelativeLayout.TRUE);
                        Log.d("counter for", "" + x);
                        if (x==1){
                            Log.e("lenght","for : "+array_imagenes[x].getId());
                            par.addRule(RelativeLayout.ALIGN_TOP, array_imagenes[0].getId());
                            par.topMargin=85;

                            array_imagenes[x].setImageBitmap(getBitmapGetGiftCard(array_tarjetas.get(x).getAmountTotal(),
                                    array_tarjetas.get(x).getType(),
                                    array_tarjetas.get(x).getAmountUsed(),
                                    array_tarjetas.get(x).getStatus()));

                            array_imagenes[x].setAdjustViewBounds(true);
                            selected.addView(array_imagenes[x],par);
                            Log.d("mensaje","primera imagen a mostrar");
                        }else{
                            Log.e("lenght","for else: "+array_imagenes[x].getId());
                            array_imagenes[x].setImageBitmap(getBitmapGetGiftCard(array_tarjetas.get(x).getAmountTotal(),
                                    array_tarjetas.get(x).getType(),
                                    array_tarjetas.get(x).getAmountUsed(),
                                    array_tarjetas.get(x).getStatus()));
                            array_imagenes[x].setAdjustViewBounds(true);
                            par.topMargin=85;
                            par.addRule(RelativeLayout.ALIGN_TOP, array_imagenes[x-1].getId());
                            selected.addView(array_imagenes[x],par);
                            Log.d("mensaje","siguiente imagen a mostrar");
                        }

                        array_imagenes[x].setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                MoveCardToSelected(selected,view, view.getId());
                                Log.e("first","yo another");

                            }
                        });
                    }

                }else{
                    txtError.setVisibility(View.VISIBLE);
                }
            }


            // Closes the blocking dialog opened in onCreate only after the stack is in place.
            dialogo.dismiss();
        }

    }

    /**
     * Fetches cards changed since the stored token and stores them, then redraws from the database
     * on the UI thread.
     */
    public class UpdateGiftCards extends AsyncTask<Void, Void, Boolean> {

        @Override
        protected Boolean doInBackground(Void... params) {

            // Loads since_giftcard before it is used in the URL below; the boolean result is not
            // checked.
            getUntils();
            session = getSessionCookie();

            ManejadorHttp manejador = new ManejadorHttp();

            String response = manejador.ObtenerDatosPaginaGETHeader(url_api + linkRedeem + since_giftcard, session);
            Log.e("GIFTCARDS",response);

           // True only when the response parsed and every row was processed.
           return RedeemParser(response);
        }

        @Override
        protected void onPostExecute(Boolean success) {
             // Redraws whether or not the update succeeded, so the stored cards are still shown
             // after a failed request.
             refreshWallet();
        }
    }

    /**
     * Rebuilds the stack the same way as GettingRedeemsCard.onPostExecute, after removing the old
     * views and rereading the table. It touches views, so it must run on the UI thread, as it does
     * from onPostExecute.
     */
    public void refreshWallet(){

        selected.removeAllViews();

                                 cuantas_tarjetas=CuantasTarjetas();
                                rl_empty.setVisibility(empty_giftCards ? View.VISIBLE : View.GONE);
                                Log.e("cuantas tarjetas",""+cuantas_tarjetas);
                                // New arrays discard any earlier spreading, so after a refresh
                                // only the last card counts as selected again.
                                arreglo_seleccionados = new boolean[cuantas_tarjetas];

                                array_imagenes = new ImageView[cuantas_tarjetas];

                                   for(int x=0;x<cuantas_tarjetas;x++){

                                           if(x==cuantas_tarjetas-1){
                                               arreglo_seleccionados[x]=true;
                                           }else {
                                               arreglo_seleccionados[x]=false;
                                           }

                                           array_imagenes[x]=new ImageView(this);
                                           array_imagenes[x].setId(x);
                                           Log.e("ids array",""+array_imagenes[x].getId());
                                           array_imagenes[x].setTag(array_tarjetas.get(x).getCode());
                                   }

                                   Log.e("lenght","lenght: "+array_imagenes.length);
                                   // The placeholder of an empty list is not drawn, as on the first load.
                                   if(array_imagenes.length>0 && !empty_giftCards) {
                                       Log.e("lenght","lenght: "+array_imagenes[0].getId());
                                       array_imagenes[0].setImageBitmap(getBitmapGetGiftCard(array_tarjetas.get(0).getAmountTotal(),
                                               array_tarjetas.get(0).getType(),
                                               array_tarjetas.get(0).getAmountUsed(),
                                               array_tarjetas.get(0).getStatus()));

                                       array_imagenes[0].setAdjustViewBounds(true);

                                       RelativeLayout.LayoutParams parg = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
                                       parg.addRule(RelativeLayout.ALIGN_PARENT_LEFT, RelativeLayout.TRUE);
                                       parg.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, RelativeLayout.TRUE);
                                       parg.addRule(RelativeLayout.ALIGN_PARENT_TOP, RelativeLayout.TRUE);

                                       selected.addView(array_imagenes[0],parg);

                                       array_imagenes[0].setOnClickListener(new View.OnClickListener() {
                                           @Override
                                           public void onClick(View view) {
                                               MoveCardToSelected(selected,view, view.getId());

                                               Log.e("first","yo");
                                           }
                                       });

                                for(int x=1;x<cuantas_tarjetas;x++){
                                    RelativeLayout.LayoutParams par = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
                                    par.addRule(RelativeLayout.ALIGN_PARENT_LEFT, RelativeLayout.TRUE);
                                    par.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, RelativeLayout.TRUE);
                                    Log.d("counter for", "" + x);
                                    if (x==1){
                                        Log.e("lenght","for : "+array_imagenes[x].getId());
                                        par.addRule(RelativeLayout.ALIGN_TOP, array_imagenes[0].getId());
                                        par.topMargin=85;

                                        array_imagenes[x].setImageBitmap(getBitmapGetGiftCard(array_tarjetas.get(x).getAmountTotal(),
                                                array_tarjetas.get(x).getType(),
                                                array_tarjetas.get(x).getAmountUsed(),
                                                array_tarjetas.get(x).getStatus()));

                                        array_imagenes[x].setAdjustViewBounds(true);
                                        selected.addView(array_imagenes[x],par);
                                        Log.d("mensaje","primera imagen a mostrar");
                                    }else{
                                        Log.e("lenght","for else: "+array_imagenes[x].getId());
                                        array_imagenes[x].setImageBitmap(getBitmapGetGiftCard(array_tarjetas.get(x).getAmountTotal(),
                                                array_tarjetas.get(x).getType(),
                                                array_tarjetas.get(x).getAmountUsed(),
                                                array_tarjetas.get(x).getStatus()));
                                        array_imagenes[x].setAdjustViewBounds(true);
                                        par.topMargin=85;
                                        par.addRule(RelativeLayout.ALIGN_TOP, array_imagenes[x-1].getId());
                                        selected.addView(array_imagenes[x],par);
                                        Log.d("mensaje","siguiente imagen a mostrar");
                                    }

                                    array_imagenes[x].setOnClickListener(new View.OnClickListener() {
                                        @Override
                                        public void onClick(View view) {
                                            MoveCardToSelected(selected,view, view.getId());
                                            Log.e("first","yo another");

                                        }
                                    });
                                }

                                   }

          // Stops the indicator that refreshData turned on.
          swipeLayout.setRefreshing(false);
    }

    /**
     * Returns the first child, which is card 0 because it is added first; with no children
     * getChildAt gives null.
     */
    public ImageView getSelectedView(){
        Log.e("mensaje",""+selected.getChildCount());
        return (ImageView)selected.getChildAt(0);
    }

    /**
     * Spreads the stack at the tapped card when its flag is false, by giving the following card a
     * 200px margin so 200px of the tapped card show. When the flag is true, it opens the card's
     * screen. Example with 3 cards: tapping card 1 (top 85) moves card 2 to 85+200=285 and sets
     * flag 1; tapping card 1 again opens its screen.
     */
    public void MoveCardToSelected(View v_seleccionado, View v,int id) {

        RelativeLayout.LayoutParams par1 = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT,RelativeLayout.LayoutParams.WRAP_CONTENT);

        Log.e("id",""+id);
            if (!arreglo_seleccionados[id]) {

                    try {
                        par1.addRule(RelativeLayout.ALIGN_PARENT_LEFT, RelativeLayout.TRUE);
                        par1.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, RelativeLayout.TRUE);
                       // Card 0 has no card before it, so only card 1 is moved, to 200px below the
                       // top, and the cards aligned after it follow.
                       if(id==0){
                            par1.topMargin = 200;
                            array_imagenes[1].setLayoutParams(par1);
                            Log.e("mensaje","id=0");
                            arreglo_seleccionados[id] = true;
                        }
                        else{
                           Log.e("mensaje","id="+id);
                           try {
                               RelativeLayout.LayoutParams layoutParams1= (RelativeLayout.LayoutParams)array_imagenes[id].getLayoutParams();

                               Log.e("params",layoutParams1.topMargin+ " - ");

                               // A 200px margin means this card was pushed down by a tap on the
                               // card before it. It goes back to 85px under that card, which is
                               // marked unselected, and the next card is pushed 200px below this
                               // one.
                               if(layoutParams1.topMargin == 200){

                                   par1.topMargin = 85;
                                   par1.addRule(RelativeLayout.ALIGN_TOP, array_imagenes[id-1].getId());

                                   arreglo_seleccionados[id-1] = false;
                                   array_imagenes[id].setLayoutParams(par1);

                                   RelativeLayout.LayoutParams params2 = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT,RelativeLayout.LayoutParams.WRAP_CONTENT);
                                   params2.addRule(RelativeLayout.ALIGN_PARENT_LEFT, RelativeLayout.TRUE);
                                   params2.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, RelativeLayout.TRUE);
                                   params2.topMargin = 200;
                                   params2.addRule(RelativeLayout.ALIGN_TOP, array_imagenes[id].getId());
                                   array_imagenes[id+1].setLayoutParams(params2);
                                   Log.e("mensaje","if");

                               }else{
                                   par1.topMargin = 200;
                                              par1.addRule(RelativeLayout.ALIGN_TOP, array_imagenes[id].getId());
                                                  array_imagenes[id+1].setLayoutParams(par1);
                                                      Log.e("mensaje","else");
                               }

                               // Reached only if the layout changes above succeed. A failure, such
                               // as having no card at id+1, is caught and logged before this line,
                               // leaving the flag unchanged.
                               arreglo_seleccionados[id] = true;

                           }catch (Exception ex) {
                             Log.e("error",ex.toString());
                           }

                         }
                    }catch (Exception e){
                    }

            } else {
                //cuando la imagen ya se encunetra seleccionada
                Log.e("mensaje", id+" seleccionado, code: " + array_tarjetas.get(id).getType());

                // Type "0" opens the scan screen with the card's scan code unless its total is
                // "0", in which case a toast is shown. Type "1" opens Gift with the card's URL,
                // balance and code.
                if (array_tarjetas.get(id).getType().equals("0")) {
                    if(!array_tarjetas.get(id).getAmountTotal().equals("0")) {
                    Intent i = new Intent(ShareGifcard.this, CodeToScan.class);
                    i.putExtra("idu", array_tarjetas.get(id).getScanCode());
                    startActivityForResult(i, id);
                    }else{
                        Toast.makeText(this,getString(R.string.Currently),Toast.LENGTH_LONG).show();
                    }

                } else if (array_tarjetas.get(id).getType().equals("1")) {


                   // On API 23 and above the permission request runs asynchronously, so
                   // flagpermission is read before its answer arrives. The first tap may only ask,
                   // and a later tap opens Gift once the flag is set.
                   if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                        Check_All_Permissions();
                           }

                            if(flagpermission) {
                                Intent i = new Intent(ShareGifcard.this, Gift.class);
                                i.putExtra("shareable_Url", array_tarjetas.get(id).getShareableUrl());
                                i.putExtra("balance", array_tarjetas.get(id).getAmountTotal());
                                i.putExtra("code", array_tarjetas.get(id).getCode());
                                // The request code is the card index; onActivityResult refreshes
                                // on RESULT_OK whatever the code.
                                startActivityForResult(i, id);
                            }

                }
            }

        Log.e("mensaje", "codigo ejecutado");
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {

        // Only a non-empty result whose first entry is denied shows the toast; any other answer to
        // this request sets flagpermission.
        if (requestCode == REQUEST_ALL_PERMISSIONS) {
                if (grantResults.length > 0 && grantResults[0] != PackageManager.PERMISSION_GRANTED) {
                    Toast.makeText(this, "to be able to share you need contact permissions", Toast.LENGTH_LONG).show();
                } else {
                    flagpermission=true;
                }
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

        super.onActivityResult(requestCode, resultCode, data);

        if (resultCode == RESULT_OK) {
            Log.e("requestCode", "Resulok #" + requestCode);
           // Any child screen that ends with RESULT_OK triggers a network refresh and redraw.
           refreshData();
        } else if (resultCode == RESULT_CANCELED) {
            Log.e("mensaje", "cancelado");
        }
    }

    public void refreshData(){
             // Posting to the view delays these calls until the layout has run, so the refresh
             // indicator is shown; UpdateGiftCards is started on the UI thread from there.
             swipeLayout.post(new Runnable() {
                 @Override
                 public void run() {
                     swipeLayout.setRefreshing(true);
                     new UpdateGiftCards().execute();
                 }
             });
        }

    /**
     * Walks all rows of TablaDatosUntil and keeps column 2 of the last one in since_giftcard.
     * Returns false, leaving the field unchanged, when the table is empty.
     */
    public boolean getUntils(){
        BDKure bd = new BDKure(getApplicationContext(), null);
        SQLiteDatabase BaseDeDatosT = bd.getReadableDatabase();
        Cursor cursor = BaseDeDatosT.rawQuery("SELECT * FROM TablaDatosUntil", null);
        if (cursor.moveToFirst()) {
            do {
                since_giftcard=cursor.getString(2);
            } while (cursor.moveToNext());

            BaseDeDatosT.close();
            return true;
        }
        BaseDeDatosT.close();
        return false;
    }

    /**
     * Copies DeviceId and DeviceKey from the first row of TablaDatosSessionDevice; with no row the
     * fields keep their earlier values, which are empty after onCreate.
     */
    public void getAccountParameters(){
        BDKure bd =new BDKure(this,null);
        SQLiteDatabase BaseDeDatosT = bd.getReadableDatabase();

        Cursor fila2=BaseDeDatosT.rawQuery(
                "SELECT DeviceId,DeviceKey " +
                        "FROM TablaDatosSessionDevice",null);

        if(fila2.moveToFirst()) {
            deviceId=fila2.getString(0);
            deviceKey=fila2.getString(1);
        }
        Log.e("llaves",deviceId);
        BaseDeDatosT.close();
    }

    /**
     * Returns false when a row with this code and exactly this updatedOn already exists, so the
     * card is unchanged. Otherwise it deletes every row with this code and returns true, so the
     * caller inserts a fresh row. For example, a stored row whose updatedOn differs from the
     * server's is removed.
     */
    public boolean isUpdatedRedeemCard(String code,String updatedOn){

        BDKure bd =new BDKure(getApplicationContext(),null);
        SQLiteDatabase BaseDeDatosT = bd.getReadableDatabase();

        Cursor cursor= BaseDeDatosT.rawQuery(
                "Select code From TablaDatosRedeemCards "+
                        "Where code=? And updatedOn = ?",new String[]{code, updatedOn});

        if(cursor.moveToFirst()){

            BaseDeDatosT.close();
            return false;
        }else{
            BaseDeDatosT = bd.getWritableDatabase();
            BaseDeDatosT.delete("TablaDatosRedeemCards" ,"code=?",new String[]{code});
            BaseDeDatosT.close();
            return true;
        }
    }

    /**
     * Expects a JSON object with "until" and a "results" array. Each card whose code and updatedOn
     * are new is rewritten into TablaDatosRedeemCards. A missing "until", "results", "code",
     * "updatedOn", "scanCode" or "type" throws JSONException, which stops the loop and returns
     * false with isUpdated false; rows written before the error stay in the table.
     */
    public boolean RedeemParser(String RedeemsString ) {

        String code;   String updatedOn;String[] partir;

        String scanCode,expiresOn,ShareableUrl,createdOn,type,status,balance,pendingAmount,amountUsed,amountTotal;

        ContentValues registro;

        try {
            JSONObject jsonObj = new JSONObject(RedeemsString);
            jsonObj.getString("until");

            String jsonResults = jsonObj.getString("results");
            JSONArray Redeems = new JSONArray(jsonResults);

            BDKure baseHelper = new BDKure(this,null);
            SQLiteDatabase BaseDeDatos = baseHelper.getWritableDatabase();
            // One ContentValues is reused for every card; all twelve keys are put again on each
            // pass, so no value from a previous card carries over.
            registro =  new ContentValues();//instanciamos el content Values
                 for(int i=0;i<Redeems.length();i++){
                      JSONObject Redeem = Redeems.getJSONObject(i);
                       // Optional fields reset to empty for each card, and status defaults to "0"
                       // when the server omits it.
                       scanCode="";amountTotal="";amountUsed="";balance="";pendingAmount="";ShareableUrl="";expiresOn="";createdOn="";status="0";

                       code= Redeem.getString("code");
                       updatedOn= Redeem.getString("updatedOn");
                       // Turns the server timestamp into the stored form: the time part
                       // "10:15:30.0000000" becomes "10:15:30", joined to the date part with a
                       // space. This lets isUpdatedRedeemCard compare it with the stored
                       // updatedOn.
                       partir=updatedOn.split("T");

                           partir[1]=partir[1].replace(".0000000","");//hora
                           updatedOn=partir[0]+" "+partir[1];

                       if(isUpdatedRedeemCard(code,updatedOn)) {
                           //getting data
                           scanCode = Redeem.getString("scanCode");
                           type = Redeem.getString("type");

                           try{
                               ShareableUrl = Redeem.getString("shareableUrl");
                           }catch (Exception e){}

                           try{
                               expiresOn = Redeem.getString("expiresOn");
                           }catch (Exception e){}

                           try{
                               createdOn = Redeem.getString("createdOn");
                           }catch (Exception e){}


                           // When amountTotal is present, balance copies it. Otherwise balance
                           // comes from "balance" and amountTotal stays empty. amountUsed and
                           // pendingAmount below follow the same rule.
                           try{
                            amountTotal = Redeem.getString("amountTotal");
                            balance = amountTotal;
                           }catch (Exception ex){
                               try {
                                   balance = Redeem.getString("balance");
                               }catch (Exception ex2){}
                           }

                           try{
                             amountUsed = Redeem.getString("amountUsed");
                             pendingAmount = amountUsed;
                           }catch (Exception ex){
                               try {
                                   pendingAmount = Redeem.getString("pendingAmount");
                               }catch (Exception ex2){
                                   }
                           }

                           try{
                               status = Redeem.getString("status");
                           }catch (Exception ex){}

                           registro.put("code", code);
                           registro.put("scanCode", scanCode);
                           registro.put("type", type);
                           registro.put("amountTotal", amountTotal);
                           registro.put("amountUsed", amountUsed);
                           registro.put("balance", balance);
                           registro.put("pendingAmount", pendingAmount);
                           registro.put("shareableUrl", ShareableUrl);
                           registro.put("expiresOn", expiresOn);
                           registro.put("createdOn", createdOn);
                           registro.put("updatedOn", updatedOn);
                           registro.put("status", status);

                           BaseDeDatos.insert("TablaDatosRedeemCards", null, registro);
                       }
                    }
            // Set on any successful parse, even when no card changed, so closing the screen then
            // reports RESULT_OK.
            isUpdated=true;
            BaseDeDatos.close();
            return true;

        } catch (JSONException ex) {
            ex.printStackTrace();
            Log.e("insertado", "error insertando");
            isUpdated=false;
        }
        return false;
    }

    /**
     * Loads the device credentials, sends them as deviceId and deviceKey to url_api + Auth, and
     * returns the "sessionId" field of the JSON reply. Any failure to parse or find it returns an
     * empty string.
     */
    public String getSessionCookie(){
        String Auth_String="";
        getAccountParameters();

        BasicNameValuePair NameValueId = new BasicNameValuePair("deviceId",deviceId);
        BasicNameValuePair NameValueKey = new BasicNameValuePair("deviceKey",deviceKey);
        List<NameValuePair> parammeters = new ArrayList<NameValuePair>();

        parammeters.add(NameValueId);
        parammeters.add(NameValueKey);

        ManejadorHttp manejador = new ManejadorHttp();
        Auth_String  = manejador.ObtenerDatosPagina(url_api+Auth, parammeters);
        String session="";
        try {
            JSONObject jsonObj = new JSONObject(Auth_String);
            session=jsonObj.getString("sessionId");

        }catch (Exception e){

        }

        Log.d("auth",session.isEmpty() ? "no session" : "session obtained");
        return session;
    }

    /**
     * Requests READ_CONTACTS only when it is not granted yet; the answer arrives in
     * onRequestPermissionsResult. If it is already granted, the flag is set at once.
     */
    public void Check_All_Permissions(){

        if (ContextCompat.checkSelfPermission(this, Manifest.permission.READ_CONTACTS) != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(this,
                    new String[]{Manifest.permission.READ_CONTACTS},
                    REQUEST_ALL_PERMISSIONS);
        }else{
            flagpermission=true;
        }
    }
}
