/*
 * Reads the "idu" extra and shows a readable form of it as text at once. It draws the whole string
 * as a QR bitmap on a background task and hides the progress bar when the bitmap arrives. getCode
 * pulls a short code out of JSON contents for the text line, while the QR always encodes the full
 * extra.
 */
package com.cynoro.fusion;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.WriterException;

import org.json.JSONObject;

/**
 * Shows a card's scan code (extra "idu") as a QR code with its readable code below. Leaving the
 * screen answers RESULT_OK, so the wallet screens sync again.
 */
public class CodeToScan extends Activity {

    ImageView back, img_qr;
    ProgressBar barra;
    TextView Title, txtCode;
    String idu;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_code_to_scan);

        Typeface tf = Typeface.createFromAsset(getAssets(), getString(R.string.tipografia));

        idu = getIntent().getStringExtra("idu");
        // A missing extra becomes "", so getCode and the encoder never get null. An empty string
        // then makes the encoder fail, and the bundled drawable is shown instead of a code.
        if (idu == null) {
            idu = "";
        }

        back = (ImageView) findViewById(R.id.img_back);
        img_qr = (ImageView) findViewById(R.id.img_qr);
        barra = (ProgressBar) findViewById(R.id.barra);
        Title = (TextView) findViewById(R.id.txtTitle);
        Title.setTypeface(tf);
        txtCode = (TextView) findViewById(R.id.txtCode);
        txtCode.setTypeface(tf);
        txtCode.setText(getCode(idu));

        back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });

        new setImg().execute(idu);
    }

    /**
     * The "code" or "cardNumber" of a JSON scan code; any other text is shown as it is.
     */
    public String getCode(String scanCode) {
        // Example: {"code":"A1","cardNumber":"9"} shows "A1", and {"cardNumber":"9"} shows "9".
        // Plain text or invalid JSON throws, and the input itself is shown.
        try {
            JSONObject json = new JSONObject(scanCode);
            if (json.has("code")) {
                return json.getString("code");
            }
            if (json.has("cardNumber")) {
                return json.getString("cardNumber");
            }
        } catch (Exception e) {
        }
        return scanCode;
    }

    public Bitmap ObtenerImgQR(String code) {
        // The Bundle and type arguments are passed, but the encoder only uses the text, format and
        // size; it requests a 500 by 500 matrix.
        QRCodeEncoder qrCodeEncoder = new QRCodeEncoder(code, null, "TEXT_TYPE", BarcodeFormat.QR_CODE.toString(), 500);
        try {
            return qrCodeEncoder.encodeAsBitmap();
        } catch (WriterException e) {
            e.printStackTrace();
            // On an encoding failure a bundled drawable is returned, so the image view always gets
            // a bitmap.
            return BitmapFactory.decodeResource(getResources(), R.drawable.kure_logo_white);
        }
    }

    public class setImg extends AsyncTask<String, Void, Bitmap> {
        @Override
        protected Bitmap doInBackground(String... code) {
            return ObtenerImgQR(code[0]);
        }

        @Override
        protected void onPostExecute(Bitmap qr) {
            // The bar is hidden whether the bitmap is the QR or the drawable.
            barra.setVisibility(View.GONE);
            img_qr.setImageBitmap(qr);
        }
    }

    @Override
    public void onBackPressed() {
        // Back answers RESULT_OK here, unlike the form screens, which answer RESULT_CANCELED.
        setResult(RESULT_OK);
        finish();
    }
}
