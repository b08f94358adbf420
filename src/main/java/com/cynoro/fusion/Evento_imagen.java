/*
 * Shows a user's card: it reads the "idu" extra as a JSON string, appends its cardNumber to the
 * layout's label, and renders a QR code in the background. setImg shows a non-cancelable progress
 * dialog, builds the QR from the whole IDU string through getQR, which also stores it in card, and
 * sets it on img when done. SaveBitmap writes a bitmap as qr_user.png into the app's image folder
 * on external storage.
 */
package com.cynoro.fusion;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.WriterException;

import java.io.File;
import java.io.FileOutputStream;

import org.json.JSONObject;

public class Evento_imagen extends Activity {
    String IDU;
    JSONObject json;
    Button btn_end;
    Typeface myTypeface;
    TextView txtID;
    Bitmap FotoUsuario;
    ImageView img;
    int imgshow = 1;
    Bitmap card, card_back;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_evento_imagen);
        myTypeface = Typeface.createFromAsset(getAssets(), getString(R.string.tipografia));
        //recibimos el ID del usuario en un formato JSON
        IDU = getIntent().getExtras().getString("idu");
        Log.e("evento img", IDU);
        // Stays empty when the extra is not valid JSON or lacks cardNumber, so the label then
        // keeps only its layout text.
        String ID="";
        //Tratamos de parsearlo y obtener el numero de identificación
        try {
            json = new JSONObject(IDU);
            ID = json.getString("cardNumber");
        }catch (Exception e){

        }
        txtID = (TextView) findViewById(R.id.textView1);
        //Agregamos el id obtenido al texto ya escrito anterior mente
        txtID.setText(txtID.getText().toString() + ID);

        //inicializamos el boton que cierra la actividad
        btn_end = (Button) findViewById(R.id.button1);
        btn_end.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });

        img= (ImageView) findViewById(R.id.img_show);

        new setImg().execute("");
    }

    public Bitmap getQR(String ID){
        //Metodo para obtener el QR del ID obtenido
        card = ObtenerImgQR(ID);
        return card;
    }

    /**
     * The quality argument has no effect because PNG is lossless; any failure, including a missing
     * folder, is only printed.
     */
    public void SaveBitmap(String imgUrl, Bitmap image){
        String internal_dir = Environment.getExternalStorageDirectory().toString();
        File directory = new File(internal_dir + getString(R.string.resources_kure) + getString(R.string.path_imgs));
        FileOutputStream fos = null;
        try {
            fos = new FileOutputStream(new File(directory, "qr_user.png"));
            image.compress(Bitmap.CompressFormat.PNG, 100, fos);
            fos.flush();
            fos.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public class setImg extends AsyncTask<String, Void, Void> {
        /**
         * setCancelable(false) stops the back key from closing the dialog; its cancel button
         * cancels the task and finishes the activity.
         */
        ProgressDialog dialog;
        @Override
        protected void onPreExecute() {
            dialog = new ProgressDialog(Evento_imagen.this);
            dialog.setMessage(getString(R.string.Loading));
            dialog.setCancelable(false);
            dialog.setButton(ProgressDialog.BUTTON_POSITIVE,  getString(R.string.cancel), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                    cancel(true);
                    finish();
                }
            });
            // A failure to show the dialog is ignored so the QR still loads.
            try {
                dialog.show();
            }catch(Exception e){
            }
        }
        @Override
        protected Void doInBackground(String... file) {
            Log.e("ID rea", IDU);
            // The QR encodes IDU exactly as received, the full JSON text, not the parsed card
            // number.
            card_back = getQR(IDU);
            return null;
        }
        @Override
        protected void onPostExecute(Void result) {
            try {
                // Errors while dismissing are ignored so the image is still set.
                dialog.dismiss();
            }catch(Exception e){
            }

            img.setImageBitmap(card_back);
        }
    }

    /**
     * Builds a 500-pixel QR of id; on WriterException it falls back to the white logo drawable.
     */
    public Bitmap ObtenerImgQR(String id){
        Bitmap qr=null;
        QRCodeEncoder qrCodeEncoder = new QRCodeEncoder(id ,
                null,
                "TEXT_TYPE",
                BarcodeFormat.QR_CODE.toString(), 500);
        try {
            qr = qrCodeEncoder.encodeAsBitmap();

        } catch (WriterException e) {
            e.printStackTrace();
            qr = BitmapFactory.decodeResource(getResources(), R.drawable.kure_logo_white);
        }
        return qr;
    }



}
