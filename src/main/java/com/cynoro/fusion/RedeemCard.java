/*
 * Shows one card's details: its remaining balance, its expiry date, a QR image and its visible
 * code, all taken from the starting intent's extras. The "value" and "used" extras give the
 * balance, "expire" gives the date, and "code" is both encoded into the QR image and parsed as
 * JSON for the text shown.
 */
package com.cynoro.fusion;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.WriterException;

import java.text.ParseException;
import java.text.SimpleDateFormat;

import org.json.JSONObject;

public class RedeemCard extends Activity {

    ImageView qr, back;
    TextView value, terms, expriresOn, code;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Intent recive = getIntent();
        Bundle bundle = recive.getExtras();
        String usado = bundle.getString("used");
        String realCode = bundle.getString("code");
        String expire = bundle.getString("expire");
        // Remaining balance is value minus used, as float text; for example "50" and "12.5" give
        // "37.5", and "50" and "0" give "50.0". A null or non-numeric extra throws here, before
        // the layout is set.
        String newValue = (Float.parseFloat(bundle.getString("value")) - Float.parseFloat(usado)) +  "";

        Log.e("bundle", realCode + " " + expire + " " + newValue + " " + usado);

        setContentView(R.layout.activity_redeem_card);

        qr = (ImageView) findViewById(R.id.img_show);
        // The QR encodes the whole "code" extra, while the text view at the end shows only its
        // "code" field.
        qr.setImageBitmap(ObtenerImgQR(realCode));
        value = (TextView) findViewById(R.id.txtCurrentBalance);
        value.setText("$" + newValue);
        expriresOn = (TextView) findViewById(R.id.textView4);
        terms = (TextView) findViewById(R.id.textView6);
        code = (TextView) findViewById(R.id.txtCode);
        // A null, empty or single-space expiry falls through to the store message instead of being
        // parsed.
        if (expire != null && !expire.equals("") && !expire.equals(" ")) {
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
            try {
                // Date.toString() gives "EEE MMM dd 00:00:00 zzz yyyy"; keep "EEE MMM dd, yyyy"
                String dateIn = sdf.parse(expire).toString();
                String[] dateInSplit = dateIn.split(" 00:00:00 ");
                expire = dateInSplit[0];
                // The part after the midnight time is "zzz yyyy", so token 1 is the year.
                expire = expire + ", " + dateInSplit[1].split(" ")[1];
            } catch (ParseException e) {
                e.printStackTrace();
            }
            expriresOn.setText(expire);
        }
        else{
            expriresOn.setText(getString(R.string.Please_Check_Stores));
        }
        code.setText(getCode(realCode));
        back = (ImageView) findViewById(R.id.img_back);
        back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });
    }

    /**
     * Returns "-" when the input is null, not JSON, or has no "code" field.
     */
    public String getCode(String realCode) {
        try {
            JSONObject jr = new JSONObject(realCode);
            return jr.getString("code");
        }catch (Exception e){
            return "-";
        }
    }


    public Bitmap ObtenerImgQR(String realCard){

        Bitmap bitmap=null;

        int smallerDimension = 500;
        QRCodeEncoder qrCodeEncoder = new QRCodeEncoder(realCard
                ,null, "TEXT_TYPE", BarcodeFormat.QR_CODE.toString(), smallerDimension);
        try {
            bitmap = qrCodeEncoder.encodeAsBitmap();
        } catch (WriterException e) {
            e.printStackTrace();
            // If encoding fails, a logo drawable is shown in place of the QR.
            bitmap = BitmapFactory.decodeResource(getResources(), R.drawable.kure_logo_white);
        }

        return bitmap;
    }

}
