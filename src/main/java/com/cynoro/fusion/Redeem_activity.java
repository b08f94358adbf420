/*
 * Lets the user turn part or all of their points into a dollar amount for a redeem card, then
 * hands that amount to GenerateRedeemCard. onCreate reads the point total and point type from the
 * intent extras and loads the conversion ratio and the limits from TablaDatosGiftData. It starts
 * with 5% of the points selected. Either radio button or the BarraPuntos slider then sets the
 * shared fields dolar, xpunta and AnchoBarra, and the redeem button reads dolar. The class also
 * holds helpers for device authentication and for storing redeem cards from a server JSON reply.
 */
package com.cynoro.fusion;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Point;
import android.os.Bundle;
import android.util.Log;
import android.view.Display;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.cynoro.libraries.fusion.BDKure;
import com.cynoro.libraries.fusion.ManejadorHttp;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

public class Redeem_activity extends Activity {
    TextView txtTitle;
    ImageView back;
    RadioButton rb_fewerPoints;
    RelativeLayout rl_barra;
    RadioButton rb_allPoints;
    TextView points_to_redeem;
    Button btnGiftCard;
    Button btnRedeemCard;
    /**
     * The user's point total, parsed from the "points" extra; every dollar amount and new-balance
     * figure is derived from it.
     */
    float PuntosActuales=0;
    float points=0;
    TextView current_points;
    TextView dolar_estimate_value;
    TextView estimate_value_points;
    float per;
    /**
     * Pixels per tick mark on the slider; BarraPuntos.onDraw recomputes it on every draw.
     */
    float ppr;
    boolean estadoRadio = false;
    /**
     * AnchoBarra and xpunta keep the last bar width and thumb position passed to setPrice, so
     * selecting the "fewer points" option again can restore that amount.
     */
    float AnchoBarra;
    float xpunta;
    BarraPuntos bp;
    String deviceId = "", deviceKey  = "";
    /**
     * Dollar amount the redeem button acts on; the initial 5% default, the slider and the "all
     * points" option each overwrite it.
     */
    double dolar = 0;
    String Auth = "device/auth?format=json";
    String linkRedeem = "account/giftcard?format=json";
    Bitmap imgPunta;
    boolean ptype;
    double pointsRatio;
    /**
     * Per-dollar point cost, maximum and minimum dollar amounts, loaded by getGiftData; all are 0
     * when the table has no row.
     */
    double pointsLimit,miniLimit;
    String api_url="";
    TextView vReedem,vEstimated,vPoints,vEstimatedV,vNewp;
    ScrollView scroll;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        api_url = getString(R.string.url_api_kure);
        setContentView(R.layout.activity_redeem_activity);
        Bundle extras = getIntent().getExtras();
        String p = extras.getString("points");
        String r = extras.getString("redeemable");
         // ptype has to be read before getGiftData runs, because it decides which ratio and limit
         // columns are queried.
         ptype = extras.getBoolean("ptype");
        getGiftData();
        Log.e("valores del btn redeem",p +" / "+ptype);
        txtTitle = (TextView)findViewById(R.id.txtTitle);
        txtTitle.setText (getString(R.string.Redeem_Card));
        // Integer.parseInt requires the "points" extra to hold a whole-number string; anything
        // else throws NumberFormatException.
        PuntosActuales = Integer.parseInt(p);
        current_points=(TextView)findViewById(R.id.txtcurrent_points);
        dolar_estimate_value=(TextView)findViewById(R.id.txtEstimateValue);
        rb_fewerPoints=(RadioButton)findViewById(R.id.rb_fewerPoints);
        rb_allPoints=(RadioButton)findViewById(R.id.rd_allPoints);
        points_to_redeem=(TextView)findViewById(R.id.txtPointsRedeem);
        estimate_value_points=(TextView)findViewById(R.id.txtpointsBalance);
        btnRedeemCard=(Button)findViewById(R.id.btnRedeem);
        vReedem=(TextView)findViewById(R.id.vRedeemable);
        vEstimated=(TextView)findViewById(R.id.vStimate);
        vPoints=(TextView)findViewById(R.id.vPoints);
        vEstimatedV=(TextView)findViewById(R.id.vStimate2);
        vNewp=(TextView)findViewById(R.id.txtNewp);
        vReedem.setText(""+r);
        //Obtenemos nuestro bitmap con la imagen a usar en el canvas
        imgPunta = BitmapFactory.decodeResource(getResources(), R.drawable.slider_icon);
        // The slider draws one tick per point of the ratio, so it needs the ratio as a float.
        points = (float)pointsRatio;
        per = PuntosActuales / points;

        //asignando espacio para la barra
        Display d = getWindowManager ().getDefaultDisplay ();
        Point size = new Point ();
        d.getSize (size);
        int ancho_deseado = size.x;

        rl_barra=(RelativeLayout)findViewById (R.id.rl_canvas);
        bp = new BarraPuntos(Redeem_activity.this,ancho_deseado);
        // The slider spans the full screen width at a fixed height of 200 px.
        rl_barra.addView (bp,ancho_deseado,200);

        back = (ImageView)findViewById(R.id.img_back);
        back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setResult (RESULT_CANCELED);
                finish ();
            }
        });

        rb_fewerPoints.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
               // Recomputes the amount from the last slider position; before the slider has
               // reported a position, both values are 0, the fraction is NaN, the int cast makes
               // it 0, and dolar becomes 0.
               if(isChecked){
                   setPrice(xpunta,AnchoBarra);
                   rb_allPoints.setChecked(false);
                   rl_barra.setVisibility (View.VISIBLE);

               }

            }
        });
        rb_allPoints.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if(isChecked){
                    // Whole dollars only: with 1000 points and a ratio of 30, 1000/30 = 33.33
                    // truncates to 33.
                    dolar=(int)(PuntosActuales/pointsRatio);
                    // The label shows the same whole dollars that are redeemed.
                    vEstimatedV.setText ("$"+(int)dolar);
                    vPoints.setText (""+(int) (1.0f*PuntosActuales));
                    vNewp.setText ("0");
                    rb_fewerPoints.setChecked(false);
                    rl_barra.setVisibility (View.GONE);
                }
            }
        });
        btnRedeemCard.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Nothing happens while the amount is 0; type "0" goes with ptype true and "1"
                // with ptype false.
                if(dolar>0) {
                    String type = "";
                    if (ptype) {
                        type = "0";

                    } else {
                        type = "1";
                    }
                    // The limits are checked against dolar as computed, which may be fractional,
                    // while the intent carries the truncated int.
                    if(dolar>=miniLimit  && dolar<=pointsLimit){
                        Intent i = new Intent(Redeem_activity.this, GenerateRedeemCard.class);
                        i.putExtra("points_type", type);
                        i.putExtra("dolar", (int) dolar);
                        // Request code 5 is matched in onActivityResult to close this screen once
                        // a card has been generated.
                        startActivityForResult(i, 5);
                    }else{
                        DialogMessage();
                    }

                }
            }
        });

        // Default selection is 5% of the points: 1000 points at a ratio of 10 gives (int)50 / 10 =
        // 5.0 dollars, 50 points shown, and a new balance of 950.
        dolar=(int)(PuntosActuales*0.05)/pointsRatio;
        vEstimated.setText ("$"+(int)dolar);
        vEstimatedV.setText ("$"+(int)dolar);
        vPoints.setText (""+(int)(PuntosActuales*0.05));
        // PuntosActuales is a float, so the new balance is shown with a decimal, e.g. "950.0".
        vNewp.setText (""+(PuntosActuales - (int)(PuntosActuales*0.05)));
    }
    /**
     * Shows the minimum and maximum dollar limits when the chosen amount falls outside them.
     */
    public void DialogMessage(){
        AlertDialog.Builder dialogColonia=new AlertDialog.Builder(this);
        dialogColonia.setMessage(getString(R.string.Your_minimum_limit)+miniLimit+"\n " +
                ""+getString(R.string.you_max_limit)+pointsLimit);
        dialogColonia.setPositiveButton(getString(R.string.Ok), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        dialogColonia.create();
        dialogColonia.show();
    }
    public void onBackPressed(){
        setResult (RESULT_CANCELED);
        finish ();
    }
    /*
    Busca en la base de datos el pointsRatio, el pointsLimit y el minRedeemLimit
     */
    public void getGiftData(){
        Cursor c;
        BDKure df = new BDKure(getApplicationContext(), null);
        SQLiteDatabase bd = df.getReadableDatabase();
        // Each point type has its own ratio and limit columns, while the minimum limit column is
        // shared by both.
        if(ptype ) {
            c = bd.rawQuery("Select pointRedeemRatio,pointRedeemLimit,minRedeemLimit From TablaDatosGiftData "+
                    "LIMIT 1", null);
        }else{
            c = bd.rawQuery("Select envoyPointRedeemRatio,envoyPointRedeemLimit,minRedeemLimit From TablaDatosGiftData "+
                    "LIMIT 1", null);
        }
        // Only the first row is used; the values are stored as text and parsed into doubles, and a
        // missing row leaves every value at 0.
        if(c.moveToFirst()){

            pointsRatio = Double.parseDouble(c.getString(0));
            pointsLimit = Double.parseDouble(c.getString(1));
            miniLimit = Double.parseDouble (c.getString (2));
        }else{
            pointsRatio = 0;
            pointsLimit = 0;
            miniLimit = 0;
        }


    }
    public void setPrice(float x, float ancho){
        xpunta = x;
        AnchoBarra = ancho;
        Log.e("xpunta price", x + "");
        Log.e("xpunta ancho barra", ancho + "");
        // Fraction of the bar covered by the thumb: x = 270 on a 540 px bar gives 0.5, so with
        // 1000 points and a ratio of 10, dolar = (int)500 / 10 = 50.
        float puntos = x/ancho;
        Log.e("puntos", puntos+"");
        dolar=(int)(puntos*PuntosActuales)/pointsRatio;
        Log.e("dollar",dolar+"");
        // The thumb position can reach half a thumb past the usable width, which makes the
        // fraction exceed 1, so dolar is capped at all points converted. The cast applies only to
        // PuntosActuales.
        if(dolar > (int)PuntosActuales/pointsRatio){
            dolar = (int)PuntosActuales/pointsRatio;
        }

        setWishToRedeem(dolar);
        vEstimatedV.setText ("$"+(int)dolar);


    }
    public void setWishToRedeem(double t){
            // Converts dollars back to points: 50 dollars at a ratio of 10 is 500 points, leaving
            // 500 of 1000.
            double pointsToRedeem = t * pointsRatio;

            vPoints.setText (""+(int)pointsToRedeem);
        setNewBalance(pointsToRedeem);


    }
    public void setNewBalance(double p){
        vNewp.setText (""+(int)(PuntosActuales - p));
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if(requestCode==5) {
            // Any result other than cancel counts as a finished redemption and is passed up to the
            // caller as RESULT_OK.
            if(resultCode!= RESULT_CANCELED){
                setResult(RESULT_OK);
                finish();
            }
        }
    }
    public void getAccountParameters(){
        BDKure DBHelper = new BDKure(this,null);
        SQLiteDatabase DB = DBHelper.getReadableDatabase();

        // If the table has no rows, deviceId and deviceKey keep their previous values, which start
        // as empty strings.
        Cursor c = DB.rawQuery("SELECT DeviceId,DeviceKey FROM TablaDatosSessionDevice",null);
        if(c.moveToFirst()){
            deviceId=c.getString(0);
            deviceKey =c.getString(1);
        }
        Log.e("llaves",deviceId);
        DB.close();
    }
    public String getSessionCookie(){
        String url = api_url+Auth;

        //Obtenemos el SessionId
        getAccountParameters();
        BasicNameValuePair pId = new BasicNameValuePair("deviceId", deviceId);
        BasicNameValuePair pKey = new BasicNameValuePair("deviceKey", deviceKey);
        List<BasicNameValuePair> parametros = new ArrayList<>();
        parametros.add(pId);
        parametros.add(pKey);

        ManejadorHttp mh = new ManejadorHttp();
        // Sends the device id and key to the auth endpoint through ManejadorHttp and gets the
        // reply body back as a string.
        String sessionString = mh.ObtenerDatosPagina(url,parametros);

        String sess="";
        try {
            JSONObject sessionObject = new JSONObject(sessionString);
            sess = sessionObject.getString("sessionId");
        }catch (Exception e){}
        Log.d("auth",sess.isEmpty() ? "sin sesion" : "sesion obtenida");
        return sess;

    }
    // Este metodo es para comprobar si no existe una tarjeta de redencion con update on
    public boolean isUpdatedRedeemCard(String code, String updateOn){
        //1. recibimos el code y el update on
        //2.comprobamos si existe el update on igual al que recibimos
        // si existe regresamos falso si no lo eliminamos y regresamos true
        BDKure dbHelper = new BDKure(getApplicationContext(), null);
        SQLiteDatabase db2 = dbHelper.getReadableDatabase();
        Cursor c2 = db2.rawQuery("Select code From TablaDatosRedeemCards "+
                "Where code=? And updatedOn = ?", new String[]{code, updateOn});
        //si existe falso no hago nada
        if(c2.moveToFirst()){
            db2.close();
            return false;
        }else{
            //no existe y se elimina para ser actualizado
            SQLiteDatabase db3 = dbHelper.getWritableDatabase();
            // Every row with this code is deleted, so the insert that follows in RedeemParser
            // replaces the card instead of duplicating it.
            db3.delete("TablaDatosRedeemCards", "code=?", new String[]{code});
            db3.close();
        }
        return true;
    }
    public boolean RedeemParser(String result){
            try{
                JSONObject jsonObject = new JSONObject(result);
                String resultado = jsonObject.getString("result");
                // The "result" field holds the card as a nested JSON object, read as a string and
                // parsed again.
                JSONObject r = new JSONObject(resultado);

                //inmediatamente me conecto a la base de datos
                BDKure dbHelper = new BDKure(this, null);
                SQLiteDatabase db = dbHelper.getWritableDatabase();
                ContentValues cv = new ContentValues();

                String code = r.getString("code");
                String up = r.getString("updatedOn");
                // Rewrites a timestamp of the form "<date>T<time>.0000000" as "<date> <time>",
                // which is the same format matched against the stored updatedOn.
                String[] u = up.split("T");
                u[1]=u[1].replace(".0000000","");
                String updatedOn=u[0]+" "+u[1];

                // Fields are only read and inserted when isUpdatedRedeemCard has cleared the old
                // row; shareableUrl, expiresOn and createdOn fall back to "" when absent.
                if (isUpdatedRedeemCard(code,updatedOn)){

                    String scanCode = r.getString("scanCode");
                    String type= r.getString("type");
                    String amountTotal = r.getString("amountTotal");
                    String amountUsed = r.getString("amountUsed");
                    String shareableUrl="";
                    try{
                        shareableUrl = r.getString("shareableUrl");
                    }catch (Exception e){}
                    String expiresOn="";
                    try{
                        expiresOn = r.getString("expiresOn");
                    }catch (Exception e){}
                    String createdOn="";
                    try{
                        createdOn = r.getString("createdOn");
                    }catch (Exception e){}

                    cv.put("code", code);
                    cv.put("scanCode", scanCode);
                    cv.put("type", type);
                    cv.put("amountTotal", amountTotal);
                    cv.put("amountUsed", amountUsed);
                    cv.put("shareableUrl", shareableUrl);
                    cv.put("expiresOn", expiresOn);
                    cv.put("createdOn", createdOn);
                    cv.put("updatedOn", updatedOn);
                    long insertar = db.insert("TablaDatosRedeemCards", null, cv);
                    Log.e("insertado",insertar+" si se pudo");
                }



                db.close();
                // Returns true whether the card was inserted or was already current; false comes
                // only from a JSONException.
                return true;

            }catch (JSONException e){
                e.printStackTrace();
                Log.e("insertado","error insertando");
                return false;
            }

    }
    /****-----------metodo canvas-------*****/
    public class BarraPuntos extends View{

        /**
         * Slider view: a horizontal line with tick marks and a draggable thumb bitmap whose
         * position becomes a point fraction through the activity's setPrice. Colors come from the
         * enclosing activity's getColor.
         */
        Paint lineaRecta,lineaVertical,img;
        int mitadPunta;
        int anchoPunta;
        float ancho_pantalla;
        String estado="";
        float Deltax = 0;
        /**
         * XD1 and XD2 are the thumb's left and right edges; Xpunta is the x value reported to
         * setPrice.
         */
        float XD1,XD2;
        float Xpunta;
        Context ctx;


        boolean tocando=false;
        public BarraPuntos(Context context, int size) {
            super(context);
            XD1=0;
            XD2=0;
            Xpunta=0;
            this.ctx= context;

            lineaRecta = new Paint();
            lineaRecta.setColor(getColor(R.color.horisontal));
            lineaRecta.setAntiAlias(true);

            lineaVertical = new Paint();
            lineaVertical.setColor(getColor(R.color.vertical));
            lineaVertical.setAntiAlias(true);

            img = new Paint();
            img.setAntiAlias(true);
            //Obtenemos la mitad de la imagen
            mitadPunta=imgPunta.getWidth()/2;
            anchoPunta=imgPunta.getWidth();
            //INICIALIZACION DE VARIABLES DEL IMG
            XD1 = 0;
            XD2 = anchoPunta;
            // The thumb starts at the left end, so the reported position begins at half the
            // thumb's width.
            Xpunta = XD2/2;




        }
        @Override
        public void onDraw(Canvas canvas) {
            //Dividimos el ancho de la pantalla entre los puntos
            ancho_pantalla = canvas.getWidth();
            // The usable width leaves room for a full thumb, so the thumb's centre travels from
            // mitadPunta to ancho_pantalla + mitadPunta.
            ancho_pantalla = ancho_pantalla - anchoPunta;
            // Splitting the usable width by the ratio gives as many tick intervals as the ratio
            // has points, e.g. 500 px with a ratio of 10 means a tick every 50 px.
            ppr = (ancho_pantalla/ points);
            //Dibujamos la linea horizontal
            canvas.drawLine(mitadPunta,10, ancho_pantalla+mitadPunta,10, lineaRecta);
            //Dibujamos la linea vertical de inicio
            canvas.drawLine(mitadPunta,0, mitadPunta, 20, lineaVertical);
            //ponemos avistas cada
            Deltax= ppr;
            Deltax= Deltax + mitadPunta;

            // Walks every pixel along the line and draws a tick when the pixel equals the next
            // tick position, then advances that position by ppr.
            for (int i=0;i<=(ancho_pantalla+mitadPunta);i++){
                if(i==(int)Deltax){
                    canvas.drawLine(Deltax,0, Deltax, 20, lineaVertical);
                    Deltax=Deltax+ppr;
                }

            }
            //asigno la imagen a la x1
            canvas.drawBitmap(imgPunta, XD1,20,img);

        }
        @Override
        public boolean onTouchEvent(MotionEvent event) {
            float X = event.getX();
            float Y = event.getY();
            switch (event.getAction()) {


                case MotionEvent.ACTION_UP:
                    tocando=false;
                    // Releasing the finger recomputes the price with the current thumb position
                    // and bar width, which also stores them for the radio button.
                    setPrice(Xpunta, ancho_pantalla);

                    invalidate();
                    break;
                case MotionEvent.ACTION_DOWN:{
                    // A drag only starts when the touch lands on the thumb bitmap, which is drawn
                    // from y = 20 down to its height.
                    if((X>=XD1 && X<=XD2) && (Y >= 20 && Y<=20+imgPunta.getHeight())){
                        tocando=true;
                    }



                    break;
                }
                case MotionEvent.ACTION_MOVE:
                    //Movemos si el click se ha realizado sobre la imagen
                    if(tocando){
                        //Solo se mueve dentro de los limites de la barra
                        if(X>=mitadPunta && X<=ancho_pantalla+mitadPunta) {
                            Log.e("x",X+"");
                            // Centres the thumb under the finger; Xpunta then equals X (one pixel
                            // more for an odd thumb width), so dragging to the right end gives a
                            // fraction slightly above 1 that setPrice caps.
                            XD1=X-mitadPunta;

                            XD2 = anchoPunta + XD1;
                            Xpunta = XD2-mitadPunta;


                            setPrice(Xpunta, ancho_pantalla);
                            invalidate();
                        }
                    }
                    break;
            }
            return true;
        }
    }


}
