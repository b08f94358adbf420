/*
 * Shows a wallet of personal and gift cards as a stack of drawn bitmaps, and refreshes the cards
 * from a web API into a local SQLite table. onCreate shows a blocking dialog and runs
 * GettingRedeemsCard, which loads the base artwork and reads the table through CuantasTarjetas;
 * its onPostExecute stacks one ImageView per card in the `selected` layout. A swipe, or an OK
 * result from a screen opened here, runs UpdateGiftCards: it reads the stored "since" cursor, gets
 * a session id from device credentials, fetches changed cards, stores them with RedeemParser, then
 * rebuilds the stack with refreshWallet. array_tarjetas, array_imagenes and arreglo_seleccionados
 * are parallel by index, and each card view's id is that index.
 */
package com.cynoro.fusion;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.os.Bundle;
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

import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Wallet_old extends Activity {
    //Creando arrayList y Array
    ArrayList<RedeemCards_Container> array_tarjetas;
    /**
     * One view per listed card; each view's id is set to its index, so a click handler can pass
     * v.getId() to MoveCardToSelected to find the card.
     */
    ImageView[] array_imagenes;
    /**
     * Per-card flag: a tap on a flagged card opens its detail screen, while a tap on an unflagged
     * one re-lays out the stack and sets the flag. After each rebuild only the last card is
     * flagged.
     */
    boolean[] arreglo_seleccionados;
    // imagenes
    Bitmap imagen_gift = null,imagen_redeem = null;
    /**
     * selected holds the stacked card views; rl_empty is the empty-wallet panel, visible when the
     * card table has no rows.
     */
    RelativeLayout selected,rl_empty;
    ImageView prueba,back;
    ImageView img_empty;
    TextView txtError,txtTitulo,txtReload,txtGift,txtHistory,txtLocations;
    /**
     * Shown from onCreate until the first load's onPostExecute dismisses it.
     */
    ProgressDialog dialogo;
    /**
     * Number of card views, taken from CuantasTarjetas; the loops and array sizes use it.
     */
    int cuantas_tarjetas = 0;
    /**
     * Only read here, when leaving, to pick RESULT_OK or RESULT_CANCELED; being static, its value
     * outlives this activity instance.
     */
    public static boolean isUpdated;
    /**
     * True when the card table had no rows, in which case CuantasTarjetas supplies a single
     * placeholder card.
     */
    boolean empty_giftCards;
    SwipeRefreshLayout swipeLayout;
    //endpoints
    String since_giftcard;
    /**
     * linkRedeem ends in "since=" so the cursor value is appended as is; both paths are relative
     * to url_api.
     */
    String url_api,linkRedeem="account/giftcard?format=json&since=",Auth="device/auth?format=json";
    /**
     * session comes from getSessionCookie; deviceId and deviceKey stay empty unless
     * getAccountParameters finds a row.
     */
    String session ="",deviceId="",deviceKey="";
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_wallet);
        url_api = getString(R.string.url_api_kure);

        // Not cancelable, so back cannot dismiss it; the button is the only way out while loading,
        // and it closes the whole activity.
        dialogo = new ProgressDialog(this);
        dialogo.setMessage("Loading Gift Cards");
        dialogo.setCancelable(false);
        dialogo.setButton(DialogInterface.BUTTON_POSITIVE, "Cancel", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                new GettingRedeemsCard().cancel(true);
                finish();
            }
        });
        dialogo.show();

        selected = (RelativeLayout)findViewById(R.id.rl_selected);
        rl_empty = (RelativeLayout)findViewById(R.id.rl_empty);
        img_empty =(ImageView)findViewById(R.id.img0);
        txtReload = (TextView)findViewById(R.id.txtReload);
        txtGift = (TextView)findViewById(R.id.txtGift);
        txtHistory = (TextView)findViewById(R.id.txtHistory);
        txtLocations = (TextView)findViewById(R.id.txtLocations);
        swipeLayout = (SwipeRefreshLayout)findViewById(R.id.swipe_container);


        // Colours cycled by the pull-to-refresh spinner.
        swipeLayout.setColorSchemeResources(android.R.color.holo_red_light,android.R.color.holo_blue_light,android.R.color.holo_green_light, android.R.color.holo_orange_light);

        back = (ImageView)findViewById(R.id.img_back);
        // The back arrow returns the same result as the system back key, decided by isUpdated.
        back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (isUpdated) {
                    setResult(RESULT_OK);
                    Log.e("update","true");
                } else {
                    setResult(RESULT_CANCELED);
                    Log.e("update","false");
                }
                finish();
            }
        });


        // Opened for a result with request code 10000; an OK result makes onActivityResult refresh
        // the cards. The History label opens the same screen without a result, so it never
        // triggers a refresh.
        txtReload.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent ingreso = new Intent(Wallet_old.this, Reload_founds.class);
                startActivityForResult(ingreso,10000);
            }
        });

        txtGift.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent ingreso = new Intent(Wallet_old.this, Gift.class);
                startActivity(ingreso);
            }
        });

        txtHistory.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent ingreso = new Intent(Wallet_old.this, Reload_founds.class);
                startActivity(ingreso);
            }
        });

        txtLocations.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent ingreso = new Intent(Wallet_old.this, com.example.business.Store_list.class);
                startActivity(ingreso);
            }
        });

        // The spinner is hidden at once and the update runs in the background; refreshWallet hides
        // it again when the update ends.
        swipeLayout.setOnRefreshListener( new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                swipeLayout.setRefreshing(false);
                new UpdateGiftCards().execute();
            }
        });

        // First load; its onPostExecute builds the stack and closes the loading dialog.
        new GettingRedeemsCard().execute();

    }

    /**
     * Tells the caller through the result code whether isUpdated is set, then closes.
     */
    @Override
    public void onBackPressed() {
        System.out.print(isUpdated);
        if (isUpdated)
        {
            setResult(RESULT_OK);
            Log.e("wasmain","true");
        }
        else
        {
            setResult(RESULT_CANCELED);
            Log.e("wasmain","false");
        }
        finish();
    }

    /**
     * Draws one card face: an editable copy of the gift art for type "1" or the personal art for
     * type "0", then the title and "$" balance in white. Needs tipo to be "0" or "1" and the base
     * bitmaps loaded; CuantasTarjetas lists only those two types.
     */
    public Bitmap getBitmapGetGiftCard(String amountTotal,String tipo,String amountUsed,String status)
    {
        Typeface fontR = Typeface.DEFAULT;
        Typeface fontT = Typeface.DEFAULT;

        Paint paint = new Paint();
        paint.setAntiAlias(true);

        // The title and amount paints are white at size 50, the "Balance" label white at size 40;
        // sizes are in pixels of the 800x473 card.
        Paint mPaintTitle = new Paint();
        mPaintTitle.setAntiAlias(true);
        mPaintTitle.setColor(Color.parseColor("#FFFFFF"));
        mPaintTitle.setTextSize(50);
        mPaintTitle.setTypeface(fontR);


        Paint mPaintNumber = new Paint();
        mPaintNumber.setAntiAlias(true);
        mPaintNumber.setColor(Color.parseColor("#FFFFFF"));
        mPaintNumber.setTextSize(50);
        mPaintNumber.setTypeface(fontT);

        Paint mPaintNumber2 = new Paint();
        mPaintNumber2.setAntiAlias(true);
        mPaintNumber2.setColor(Color.parseColor("#FFFFFF"));
        mPaintNumber2.setTextSize(50);
        mPaintNumber2.setTypeface(fontT);

        Paint mPaintText = new Paint();
        mPaintText.setAntiAlias(true);
        mPaintText.setColor(Color.parseColor("#CACACA"));
        mPaintText.setTextSize(40);
        mPaintText.setTypeface(fontT);


        Paint mPaintTextTotal = new Paint();
        mPaintTextTotal.setAntiAlias(true);
        mPaintTextTotal.setColor(Color.parseColor("#FFFFFF"));
        mPaintTextTotal.setTextSize(40);
        mPaintTextTotal.setTypeface(fontT);


        Paint mPaintTextType = new Paint();
        mPaintTextType.setAntiAlias(true);
        mPaintTextType.setColor(Color.parseColor("#CACACA"));
        mPaintTextType.setTextSize(30);
        mPaintTextType.setTypeface(fontT);

        Bitmap yourImage = null;
        Canvas canvas = null;
            if(tipo.equals("1"))
            {


                // A Canvas needs a mutable bitmap, so a blank one of the same size and config is
                // created and the base art drawn onto it, leaving the shared base bitmap untouched
                // for the next card.
                yourImage = Bitmap.createBitmap(imagen_gift.getWidth(),imagen_gift.getHeight(), imagen_gift.getConfig());

                //create a new Canvas

                canvas = new Canvas(yourImage);
                canvas.drawBitmap(imagen_gift, 0, 0, paint);
            }
            else
            if(tipo.equals("0"))
                {

                    yourImage = Bitmap.createBitmap(imagen_redeem.getWidth(), imagen_redeem.getHeight(), imagen_redeem.getConfig());

                    //create a new Canvas

                    canvas = new Canvas(yourImage);
                    canvas.drawBitmap(imagen_redeem, 0, 0, paint);
                }



            // Coordinates are pixel positions on the 800x473 card: title at x 40 on baseline 60,
            // amount at x 650 on the same line, "Balance" at x 630 on baseline 100. An amountTotal
            // of "25" is drawn as "$25".
            if (tipo.equals("0"))
            {

                canvas.drawText("Personal",40, 60, mPaintTitle);
                canvas.drawText("Card", 250, 60, mPaintNumber2);

                canvas.drawText("$" + amountTotal, 650, 60, mPaintNumber);
                canvas.drawText("Balance", 630, 100, mPaintTextTotal);
            }
            else
            {
                canvas.drawText("GiftCard", 40, 60, mPaintTitle);
                canvas.drawText("$" + amountTotal, 650, 60, mPaintNumber);
                canvas.drawText("Balance", 630, 100, mPaintTextTotal);
            }



        return yourImage;
    }

    /**
     * Returns the device's default zone id, such as "Europe/Madrid"; the two log lines are only
     * diagnostic.
     */
    public String getTimeZone()
    {
        TimeZone tz = TimeZone.getDefault();
        Log.d("TimeZone", "TimeZone   " + tz.getDisplayName(false, TimeZone.SHORT, Locale.getDefault()) + "   ,Timezon id : " +tz.getID());
        Log.d("TimeZone true", "TimeZone   " + tz.getDisplayName(true, TimeZone.LONG, Locale.getDefault()) + "   ,Timezon id : " +tz.getID());
        return tz.getID();
    }

    /**
     * Reads date as "yyyy-MM-dd HH:mm:ss" in UTC and writes the same instant in the same pattern
     * for timeZoneId. For a zone five hours behind, a time of 12:00:00 becomes 07:00:00, with the
     * date moving back a day when it crosses midnight. An unknown zone id is treated as GMT by
     * TimeZone.getTimeZone.
     */
    public String ConvertToTimeZone(String timeZoneId,String date)
    {

        String timeString = "";
        try
        {

            SimpleDateFormat utcFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

            utcFormat.setTimeZone(TimeZone.getTimeZone("UTC"));

            Date datePart = utcFormat.parse(date);

            Log.e("date in UTC",datePart.toString());

            TimeZone tz = TimeZone.getTimeZone(timeZoneId);
            SimpleDateFormat destFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
            destFormat.setTimeZone(tz);

            timeString = destFormat.format(datePart);


        }
        catch (Exception e)
        {
            // Si no se puede convertir, se devuelve la fecha original
            timeString = date;
        }
        return timeString;

    }

    /**
     * This lists personal and gift cards from the table with updatedOn shown in device time. It
     * returns the number of cards listed.
     */
    public int CuantasTarjetas()
    {
        // A new helper and database are opened per call and closed before returning.
        BDKure conn = new BDKure(this, null);
        SQLiteDatabase db = conn.getReadableDatabase();

        // Columns are read by position: 2 holds the type and 6 the stored UTC updatedOn; columns 0
        // to 9 go to the container in table order.
        Cursor Resultado = db.rawQuery("SELECT * FROM TablaDatosRedeemCards",null);
        int cuantas = Resultado.getCount();
        String timeZoneId = getTimeZone();
        if(Resultado.moveToFirst())
        {
            // Cleared whenever the table has any row, even if none is type "0" or "1"; the list
            // can then be empty with a count of 0, so no card view is built.
            empty_giftCards = false;
            array_tarjetas = new ArrayList<RedeemCards_Container>();

            Log.e("2",Resultado.getString(2));
            Log.e("3",Resultado.getString(3));
            Log.e("4",Resultado.getString(4));
            do
            {
                // Solo tarjetas personales (0) y de regalo (1)
                if(Resultado.getString(2).equals("0")||Resultado.getString(2).equals("1"))
                {
                    // Only the displayed copy is converted; the table keeps UTC, which
                    // isUpdatedRedeemCard compares against.
                    String updatedOn = ConvertToTimeZone(timeZoneId,Resultado.getString(6));
                    array_tarjetas.add(new RedeemCards_Container(Resultado.getString(0), Resultado.getString(1), Resultado.getString(2), Resultado.getString(3), Resultado.getString(4), Resultado.getString(5), updatedOn, Resultado.getString(7), Resultado.getString(8), Resultado.getString(9)));
                }

                Log.e("type",Resultado.getString(2));
            }while(Resultado.moveToNext());
            // Rows of other types are not listed, so the views follow the list, not the table.
            cuantas = array_tarjetas.size();

        }
        else{
            // An empty table still yields one placeholder entry and a count of 1, so the arrays
            // have one slot, its flag is set, and the empty panel can route a tap to
            // MoveCardToSelected.
            empty_giftCards = true;
            array_tarjetas = new ArrayList<RedeemCards_Container>();
            array_tarjetas.add(new RedeemCards_Container("Principal Card","","0","0","1","","","","","1"));
            cuantas = 1;

        }

        db.close();
        return cuantas;
    }

    /**
     * Builds the local time as text, parses it back in the default zone, then formats the same
     * instant in UTC. The round trip pads fields, so 9:5:3 becomes 09:05:03. On a parse failure
     * the unpadded local text is returned.
     */
    public String getDateTime() {
        // get date time in custom format
        Calendar cal = Calendar.getInstance();
        String local_format = cal.get(Calendar.YEAR)+"-"+(cal.get(Calendar.MONTH)+1)+"-"+cal.get(Calendar.DAY_OF_MONTH)+" "+cal.get(Calendar.HOUR_OF_DAY)+":"+cal.get(Calendar.MINUTE)+":"+cal.get(Calendar.SECOND);


        Date dateTime = null;
        try {
            dateTime = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss",Locale.getDefault()).parse(local_format);
            local_format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss",Locale.getDefault()).format(dateTime);
            Log.d("current time",local_format);

            SimpleDateFormat sdf2 = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss",Locale.getDefault());
            sdf2.setTimeZone(TimeZone.getTimeZone("UTC"));
            local_format = sdf2.format(dateTime);
        } catch (ParseException e) {
            e.printStackTrace();
        }

        Log.d("current time UTC", local_format);
        return local_format;
    }

    /**
     * Rebuilds the card stack on the main thread after an update, re-reading the table, resetting
     * the flags and redrawing every card; unlike the first load it sets the empty panel's
     * visibility from the flag each time.
     */
    public void refreshWallet()
    {
        // Without this the old card views would stay in the layout under the new ones.
        selected.removeAllViews();
        cuantas_tarjetas = CuantasTarjetas();
        rl_empty.setVisibility(empty_giftCards ? View.VISIBLE : View.GONE);

        Log.e("cuantas tarjetas",""+cuantas_tarjetas);
        // With three cards the flags become false, false, true, so only the top (last) card opens
        // on its first tap.
        arreglo_seleccionados = new boolean[cuantas_tarjetas];

        array_imagenes = new ImageView[cuantas_tarjetas];
        for(int x = 0; x<cuantas_tarjetas;x++)
        {
            if(x==cuantas_tarjetas-1)
            {
                arreglo_seleccionados[x]=true;
            }
            else{
                arreglo_seleccionados[x]=false;
            }
            array_imagenes[x] = new ImageView(this);


            // The id is the array index; MoveCardToSelected and the ALIGN_TOP rules below rely on
            // this.
            array_imagenes[x].setId(x);
            Log.e("ids array", ""+array_imagenes[x].getId());
            // The tag holds the card's code.
            array_imagenes[x].setTag(array_tarjetas.get(x).getCode());

        }
        // Cargar imagen
        Log.e("lenght","lenght: "+array_imagenes.length);
        // The placeholder of an empty wallet is not drawn, as on the first load.
        if(array_imagenes.length>0 && !empty_giftCards)
        {
            Log.e("lenght","lenght: "+array_imagenes[0].getId());

            // The first card is pinned to the top of the container; the rest hang from it.
            array_imagenes[0].setImageBitmap(getBitmapGetGiftCard(array_tarjetas.get(0).getAmountTotal(), array_tarjetas.get(0).getType(), array_tarjetas.get(0).getAmountUsed(), array_tarjetas.get(0).getStatus()));
            array_imagenes[0].setAdjustViewBounds(true);

            RelativeLayout.LayoutParams params1 = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT,RelativeLayout.LayoutParams.WRAP_CONTENT);
            params1.addRule(RelativeLayout.ALIGN_PARENT_LEFT, RelativeLayout.TRUE);
            params1.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, RelativeLayout.TRUE);
            params1.addRule(RelativeLayout.ALIGN_PARENT_TOP, RelativeLayout.TRUE);
            selected.addView(array_imagenes[0], params1);
            array_imagenes[0].setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    MoveCardToSelected(selected, v, v.getId());
                    Log.e("first","yo");
                }
            });

            // Each later card is aligned to the top of the previous one plus 85 px, so card tops
            // sit at 0, 85, 170 and so on. Later children draw over earlier ones, leaving the last
            // card fully visible.
            for(int x = 1; x<cuantas_tarjetas;x++)
            {
                RelativeLayout.LayoutParams parms = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT,RelativeLayout.LayoutParams.WRAP_CONTENT);
                parms.addRule(RelativeLayout.ALIGN_PARENT_LEFT, RelativeLayout.TRUE);
                parms.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, RelativeLayout.TRUE);

                Log.d("counter for",""+x);

                // Both branches anchor to the previous card; for x == 1 that card is index 0.
                if (x==1)
                {

                    Log.e("lenght","for : "+array_imagenes[x].getId());
                    parms.addRule(RelativeLayout.ALIGN_TOP,array_imagenes[0].getId());
                    parms.topMargin = 85;
                    array_imagenes[x].setImageBitmap(getBitmapGetGiftCard(array_tarjetas.get(x).getAmountTotal(), array_tarjetas.get(x).getType(), array_tarjetas.get(x).getAmountUsed(), array_tarjetas.get(x).getStatus()));
                    array_imagenes[x].setAdjustViewBounds(true);
                    selected.addView(array_imagenes[x], parms);
                    Log.d("mensaje","primera imagen a mostrar");
                }
                else
                {

                    Log.e("lenght","for else: "+array_imagenes[x].getId());
                    array_imagenes[x].setImageBitmap(getBitmapGetGiftCard(array_tarjetas.get(x).getAmountTotal(), array_tarjetas.get(x).getType(), array_tarjetas.get(x).getAmountUsed(), array_tarjetas.get(x).getStatus()));
                    array_imagenes[x].setAdjustViewBounds(true);
                    parms.topMargin = 85;
                    parms.addRule(RelativeLayout.ALIGN_TOP,array_imagenes[x-1].getId());
                    selected.addView(array_imagenes[x], parms);
                    Log.d("mensaje","siguiente imagen a mostrar");

                }

                array_imagenes[x].setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {

                        MoveCardToSelected(selected, v, v.getId());
                        Log.e("first","yo another");
                    }
                });

            }
        }

        // Ends the spinner started by refreshData or a swipe.
        swipeLayout.setRefreshing(false);
    }

    /**
     * Returns the first child, the card at index 0, or null when the container is empty.
     */
    public ImageView getSelectedView()
    {
        Log.e("mensaje",""+selected.getChildCount());
        return (ImageView)selected.getChildAt(0);
    }

    /**
     * A tap on an unflagged card opens a 200 px gap below it by moving the next card down, then
     * flags it; a tap on a flagged card opens its detail screen. Example with three cards: tapping
     * card 1 (margin 85) takes the inner else branch, card 2 moves to 200 px below card 1, flag 1
     * is set, and the next tap on card 1 opens it. Flags are only cleared for a tapped card's
     * predecessor, so the last card's flag is never cleared and its taps open its screen.
     */
    public void MoveCardToSelected(View v,View newSelected,int id)
    {
        RelativeLayout.LayoutParams params2 = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT,RelativeLayout.LayoutParams.WRAP_CONTENT);
        int ids_s = id;
        Log.e("id",ids_s+"");
        if(!arreglo_seleccionados[ids_s])
        {
            //Aqui se cambia la card
            try {
                params2.addRule(RelativeLayout.ALIGN_PARENT_LEFT, RelativeLayout.TRUE);
                params2.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, RelativeLayout.TRUE);

                RelativeLayout.LayoutParams params1 = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT,RelativeLayout.LayoutParams.WRAP_CONTENT);

                // Card 0 has no predecessor to reset; only the next card gets the new params, with
                // a 200 px top margin.
                if(ids_s==0)
                {
                    params1.topMargin = 200;
                    array_imagenes[(ids_s)+1].setLayoutParams(params1);
                    Log.e("mensaje","id=" + ids_s);
                    arreglo_seleccionados[ids_s] = true;

                }
                else//si no es cero
                {
                    Log.e("mensaje","id="+ids_s);

                    try {
                        RelativeLayout.LayoutParams params =
                                (RelativeLayout.LayoutParams) array_imagenes[ids_s].getLayoutParams();

                        Log.e("params",params.topMargin+" - ");

                        // A margin of 200 means this card was pushed down by a tap on its
                        // predecessor. It goes back to 85 px under that card, the predecessor
                        // loses its flag, and the next card is pushed 200 px below this one.
                        if (params.topMargin==200) {
                            params1.topMargin = 85;
                            params1.addRule(RelativeLayout.ALIGN_TOP, array_imagenes[(ids_s) - 1].getId());
                            arreglo_seleccionados[ids_s-1] = false;

                            array_imagenes[ids_s].setLayoutParams(params1);

                            RelativeLayout.LayoutParams params2b = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT,RelativeLayout.LayoutParams.WRAP_CONTENT);
                            params2b.addRule(RelativeLayout.ALIGN_PARENT_LEFT, RelativeLayout.TRUE);
                            params2b.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, RelativeLayout.TRUE);
                            params2b.topMargin = 200;
                            params2b.addRule(RelativeLayout.ALIGN_TOP, array_imagenes[(ids_s)].getId());

                            array_imagenes[(ids_s) + 1].setLayoutParams(params2b);
                            Log.e("mensaje","if");
                        }
                        else
                        {
                            // Otherwise the card stays put and only the next card moves 200 px
                            // below it.
                            params1.topMargin = 200;
                            params1.addRule(RelativeLayout.ALIGN_TOP, array_imagenes[(ids_s)].getId());
                            array_imagenes[(ids_s)+1].setLayoutParams(params1);
                            Log.e("mensaje","else");

                        }
                        // Set after either branch, so the next tap on the same card opens it.
                        arreglo_seleccionados[ids_s] = true;
                    }
                    catch(Exception ex)
                    {
                        Log.e("error",ex.toString());
                    }

                }

            }catch(Exception es){}


        }
        else
        {
            Log.e("mensaje",ids_s+" seleccionado, code: "+array_tarjetas.get(ids_s).getType());
            // Personal cards open the scan-code screen only when amountTotal is not exactly the
            // string "0", so "0.00" still opens it. The request code is the card index.
            if(array_tarjetas.get(ids_s).getType().equals("0"))
            {
                if(!array_tarjetas.get(ids_s).getAmountTotal().equals("0"))
                {
                    Intent ingreso = new Intent(this, CodeToScan.class);
                    ingreso.putExtra("idu", array_tarjetas.get(ids_s).getScanCode());
                    startActivityForResult(ingreso, ids_s);
                }
                else
                {
                    Toast.makeText(this,"Currently you don't have a balance which exchange",Toast.LENGTH_LONG).show();
                }
            }
            else if(array_tarjetas.get(ids_s).getType().equals("1"))
            {
                Intent ingreso = new Intent(this, Gift.class);
                ingreso.putExtra("shareable_Url", array_tarjetas.get(ids_s).getShareableUrl());
                ingreso.putExtra("balance",array_tarjetas.get(ids_s).getAmountTotal());
                ingreso.putExtra("code",array_tarjetas.get(ids_s).getCode());
                startActivityForResult(ingreso, ids_s);
            }
        }


        Log.e("mensaje","codigo ejecutado");
    }

    //------------------------------------------------------------------------------------------------------------
    // Proceso para obtener las tarjetas redencion
    public class GettingRedeemsCard extends AsyncTask<String, String, String> {
        @Override
        protected void onPreExecute() {

        }

        @Override
        protected String doInBackground(String... params) {
            // Both base images are scaled to 800x473, the size getBitmapGetGiftCard's text
            // coordinates assume.
            imagen_redeem = BitmapFactory.decodeResource(getResources(), R.drawable.card_loyalty_demo1);
            imagen_redeem = Bitmap.createScaledBitmap(imagen_redeem, 800, 473, true);
            imagen_gift = BitmapFactory.decodeResource(getResources(), R.drawable.card_loyalty_demo2);
            imagen_gift = Bitmap.createScaledBitmap(imagen_gift, 800, 473, true);

            // Also sets empty_giftCards and array_tarjetas, which onPostExecute reads.
            cuantas_tarjetas = CuantasTarjetas();

            Log.e("cuantas tarjetas",""+cuantas_tarjetas);
            array_imagenes = new ImageView[cuantas_tarjetas];
            arreglo_seleccionados = new boolean[cuantas_tarjetas];

            //Crear un objeto por cada imagen
            for(int x = 0; x<cuantas_tarjetas;x++)
            {
                // Same flag and id setup as refreshWallet: only the last card starts flagged, and
                // ids equal indexes.
                if(x==cuantas_tarjetas-1)
                {
                    arreglo_seleccionados[x]=true;
                }
                else{
                    arreglo_seleccionados[x]=false;
                }
                array_imagenes[x] = new ImageView(Wallet_old.this);

                array_imagenes[x].setId(x);
                Log.e("ids array", ""+array_imagenes[x].getId());
                array_imagenes[x].setTag(array_tarjetas.get(x).getCode());

            }
            return null;
        }

        @Override
        protected void onPostExecute(String response) {
            // With an empty table the placeholder view is not added; a tap on the empty image
            // sends it to MoveCardToSelected, where its flag is already set, so it opens directly.
            if(empty_giftCards)
            {
                img_empty.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        MoveCardToSelected(selected, array_imagenes[0], array_imagenes[0].getId());
                        Log.e("first","yo");
                    }
                });
                rl_empty.setVisibility(View.VISIBLE);
            }
            else{
            // Cargar imagen
            Log.e("lenght","lenght: "+array_imagenes.length);
            // Laid out the same way as in refreshWallet: card 0 at the top, each later card 85 px
            // below the previous one.
            if(array_imagenes.length>0)
            {

                Log.e("lenght","lenght: "+array_imagenes[0].getId());

                array_imagenes[0].setImageBitmap(getBitmapGetGiftCard(array_tarjetas.get(0).getAmountTotal(), array_tarjetas.get(0).getType(), array_tarjetas.get(0).getAmountUsed(), array_tarjetas.get(0).getStatus()));
                array_imagenes[0].setAdjustViewBounds(true);

                RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT,RelativeLayout.LayoutParams.WRAP_CONTENT);
                params.addRule(RelativeLayout.ALIGN_PARENT_LEFT, RelativeLayout.TRUE);
                params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, RelativeLayout.TRUE);
                params.addRule(RelativeLayout.ALIGN_PARENT_TOP, RelativeLayout.TRUE);
                selected.addView(array_imagenes[0], params);
                array_imagenes[0].setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {

                        MoveCardToSelected(selected, v, v.getId());
                        Log.e("first","yo");
                    }
                });

                for(int x = 1; x<cuantas_tarjetas;x++)
                {
                    RelativeLayout.LayoutParams parms = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT,RelativeLayout.LayoutParams.WRAP_CONTENT);
                    parms.addRule(RelativeLayout.ALIGN_PARENT_LEFT, RelativeLayout.TRUE);
                    parms.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, RelativeLayout.TRUE);

                    Log.d("counter for",""+x);

                    if (x==1)
                    {

                        Log.e("lenght","for : "+array_imagenes[x].getId());
                        parms.addRule(RelativeLayout.ALIGN_TOP,array_imagenes[0].getId());
                        parms.topMargin = 85;
                        array_imagenes[x].setImageBitmap(getBitmapGetGiftCard(array_tarjetas.get(x).getAmountTotal(), array_tarjetas.get(x).getType(), array_tarjetas.get(x).getAmountUsed(), array_tarjetas.get(x).getStatus()));
                        array_imagenes[x].setAdjustViewBounds(true);
                        selected.addView(array_imagenes[x], parms);
                        Log.d("mensaje","primera imagen a mostrar");
                    }
                    else
                    {

                        Log.e("lenght","for else: "+array_imagenes[x].getId());
                        array_imagenes[x].setImageBitmap(getBitmapGetGiftCard(array_tarjetas.get(x).getAmountTotal(), array_tarjetas.get(x).getType(), array_tarjetas.get(x).getAmountUsed(), array_tarjetas.get(x).getStatus()));
                        array_imagenes[x].setAdjustViewBounds(true);
                        parms.topMargin = 85;
                        parms.addRule(RelativeLayout.ALIGN_TOP,array_imagenes[x-1].getId());
                        selected.addView(array_imagenes[x], parms);
                        Log.d("mensaje","siguiente imagen a mostrar");

                    }

                    array_imagenes[x].setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {

                            MoveCardToSelected(selected,v, v.getId());
                            Log.e("first","yo another");
                        }
                    });

                }
            }
            else
            {
                txtError.setVisibility(View.VISIBLE);
            }
            }
            // Reached in every branch, so the loading dialog closes after the first load whatever
            // its outcome.
            dialogo.dismiss();
        }
    }

    /**
     * Any OK result refreshes the cards, whether from the reload screen (10000) or from a card
     * screen (the card index); other results are only logged.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if (resultCode == RESULT_OK) {
            Log.e("requestCode","Resulok #"+ requestCode);
            refreshData();
        }
        else if(resultCode == RESULT_CANCELED)
        {
            Log.e("mensaje","cancelado");
        }
    }

    /**
     * Posting to the view's queue runs this on the main thread once the layout is ready, so the
     * spinner shows; refreshWallet clears it after the update.
     */
    public void refreshData()
    {
        swipeLayout.post(new Runnable()
        {
            @Override
            public void run() {

                // Show swipe to refresh animation on start.
                swipeLayout.setRefreshing(true);
                // Refresh data.
                new UpdateGiftCards().execute();
            }

        });
    }

    /**
     * Reads every row, keeping column 2 of the last one as the cursor, and reports whether any row
     * exists. With no rows since_giftcard keeps its previous value, null at first, and the fetch
     * URL then ends in "since=null".
     */
    public boolean getUntils()
    {
        BDKure conn = new BDKure(getApplicationContext(), null);
        SQLiteDatabase db = conn.getReadableDatabase();
        Cursor Resultado = db.rawQuery("SELECT * FROM TablaDatosUntil", null);

        if (Resultado.moveToFirst())
        {

            do {
                since_giftcard = Resultado.getString(2);


            } while (Resultado.moveToNext());
            db.close();
            return true;
        } else {

            db.close();
            return false;
        }

    }

    /**
     * Loads the first row's DeviceId and DeviceKey; with no row, the previous values, empty at
     * first, are kept for getSessionCookie.
     */
    public void getAccountParameters()
    {

        BDKure conn = new BDKure(this, null);
        SQLiteDatabase db = conn.getReadableDatabase();
        Cursor Resultado = db.rawQuery("SELECT DeviceId,DeviceKey FROM TablaDatosSessionDevice", null);

        //obtener llaves de Account
        if (Resultado.moveToFirst()) {
            deviceId = Resultado.getString(0);
            deviceKey = Resultado.getString(1);
        }
        Log.e("llaves",deviceId);
        db.close();

    }

    /**
     * Returns false when a row with the same code and updatedOn already exists, meaning the card
     * is unchanged. Otherwise it deletes any row with that code and returns true, so the caller's
     * insert replaces it and each code keeps at most one row through this path.
     */
    public boolean isUpdatedRedeemCard(String code, String updatedOn)
    {
        BDKure conn = new BDKure(getApplicationContext(), null);
        SQLiteDatabase db = conn.getReadableDatabase();
        Cursor Resultado = db.rawQuery("Select code From TablaDatosRedeemCards Where code=? And updatedOn = ?",new String[]{code, updatedOn});
        if(Resultado.moveToFirst()){
            db.close();
            return false;
        }
        else
        {
            SQLiteDatabase db2 = conn.getWritableDatabase();
            db2.delete("TablaDatosRedeemCards", "code=?", new String[]{code});
            db2.close();
            return true;
        }
    }

    /**
     * Overwrites the stored cursor with the server's new "until" value; the row is matched by the
     * current since_giftcard, so getUntils must run first.
     */
    public void saveSinceGift(String until)
    {
        BDKure conn = new BDKure(getApplicationContext(), null);
        SQLiteDatabase db = conn.getWritableDatabase();

        ContentValues valores = new ContentValues();
        valores.put("until_giftcard", until);
        db.update("TablaDatosUntil", valores, "until_giftcard = ?", new String[]{String.valueOf(since_giftcard)});
        db.close();
    }

    /**
     * Reads a response with "until" and a "results" array; the cursor is saved before any card is
     * processed. Each changed card is stored with every field as text; a JSONException ends the
     * loop, keeping the rows already inserted.
     */
    public void RedeemParser(String respuesta)
    {
        int i = 0;

        try {
            //Creando el objeto json a partir de un string
            JSONObject jsonObj = new JSONObject(respuesta);
            saveSinceGift(jsonObj.getString("until"));
            JSONArray json = new JSONArray(jsonObj.getString("results"));
            String code="",scanCode="",type="",amountTotal="",amountUsed="",balance="",pendingAmount="",shareableUrl="",expiresOn="",createdOn="",updatedOn="";

            BDKure conn = new BDKure(this, null);
            SQLiteDatabase db = conn.getWritableDatabase();
            ContentValues valores = new ContentValues();
            for(i = 0 ; i < json.length() ; i++)
            {
                //Escribir los datos dentro de la base de datos
                jsonObj = json.getJSONObject(i);

                code = jsonObj.getString("code");
                String updatedOnString = jsonObj.getString("updatedOn");
                // Turns an ISO value such as "<date>T10:15:30.0000000" into "<date> 10:15:30", the
                // stored format that ConvertToTimeZone parses and that the unchanged-row check
                // compares. Only that exact seven-zero fraction is removed.
                String[] parts = updatedOnString.split("T");
                parts[1] = parts[1].replace(".0000000","");
                updatedOnString = parts[0] + ' ' + parts[1];
                if(isUpdatedRedeemCard(code,updatedOnString)) {
                    scanCode = jsonObj.getString("scanCode");
                    type = jsonObj.getString("type");

                    // getString throws on a missing key, so each optional field falls back to an
                    // empty string.
                    try{shareableUrl = jsonObj.getString("shareableUrl");}catch(Exception ex){shareableUrl="";}
                    try{expiresOn = jsonObj.getString("expiresOn");}catch(Exception ex){expiresOn="";}
                    try{createdOn = jsonObj.getString("createdOn");}catch(Exception ex){createdOn="";}

                    // "balance" guarda amountTotal o, si falta, balance; "amountTotal" solo si viene
                    try{
                        balance = jsonObj.getString("amountTotal");
                        amountTotal = balance;

                    }catch(Exception ex){
                        amountTotal = "";
                        try {
                            balance = jsonObj.getString("balance");
                        }catch(Exception f){balance="";}
                    }

                    // "pendingAmount" guarda amountUsed o, si falta, pendingAmount; "amountUsed" solo si viene
                    try{
                        pendingAmount = jsonObj.getString("amountUsed");
                        amountUsed = pendingAmount;

                    }
                    catch(Exception ex){
                        amountUsed = "";
                        try {
                            pendingAmount = jsonObj.getString("pendingAmount");
                        }catch(Exception g){pendingAmount="";}
                    }

                    // valores is reused across cards, but every key is put again each pass, so no
                    // value carries over from an earlier card.
                    valores.put("code", code);
                    valores.put("scanCode", scanCode);
                    valores.put("type", type);
                    valores.put("amountTotal", amountTotal);
                    valores.put("amountUsed", amountUsed);
                    valores.put("balance", balance);
                    valores.put("pendingAmount", pendingAmount);
                    valores.put("shareableUrl", shareableUrl);
                    valores.put("expiresOn", expiresOn);
                    valores.put("createdOn", createdOn);
                    valores.put("updatedOn", updatedOnString);
                    // The old row for this code was deleted by isUpdatedRedeemCard just before, so
                    // this insert is the card's only row.
                    db.insert("TablaDatosRedeemCards", null, valores);

                }

            }


            db.close();

        }
        catch(JSONException e)
        {
            e.printStackTrace();
        }
    }

    /**
     * Background update: cursor, session, fetch and store run off the main thread; onPostExecute
     * redraws the wallet on the main thread. The Boolean result is always true and is not read.
     */
    public class UpdateGiftCards extends AsyncTask<Void, Void, Boolean>
    {
            @Override
            protected Boolean doInBackground(Void... params)
            {

                getUntils();
                session = getSessionCookie();
                String contenido_redeem = "";

                // The session id is sent with the GET request and the cursor is appended to the
                // query as is.
                contenido_redeem =  new ManejadorHttp().ObtenerDatosPaginaGETHeader(url_api + linkRedeem +since_giftcard, session);

                Log.e("GIFTCARDS",contenido_redeem);
                RedeemParser(contenido_redeem);

                return true;
            }

            @Override
            protected void onPostExecute(Boolean response)
            {
                refreshWallet();
            }
       }

    /**
     * Posts deviceId and deviceKey to the auth endpoint and returns the "sessionId" field. Any
     * exception while parsing, such as a missing key or a response that is not JSON, yields an
     * empty string; the log states only whether an id was obtained.
     */
    public String getSessionCookie()
    {
        getAccountParameters();
        BasicNameValuePair deviceIdPair = new BasicNameValuePair("deviceId", deviceId);
        BasicNameValuePair deviceKeyPair = new BasicNameValuePair("deviceKey", deviceKey);
        List<BasicNameValuePair> list = new ArrayList<>();
        list.add(deviceIdPair);
        list.add(deviceKeyPair);
        String Data = new ManejadorHttp().ObtenerDatosPagina(url_api + Auth,list);

        String id ="";
        try {
            //Creando el objeto json a partir de un string
            JSONObject jsonObj = new JSONObject(Data);
            id = jsonObj.getString("sessionId");
        }
        catch (Exception ex)
        {}
        Log.d("auth",id.isEmpty() ? "sin sesion" : "sesion obtenida");
        return id;
    }
}
