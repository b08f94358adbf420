package com.cynoro.fusion;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.cynoro.libraries.fusion.ManejadorHttp;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONObject;

/**
 * Form for a new promotion (title, description, coupon code), POSTed to the promotion endpoint
 * with the session cookie. A reply with "result" answers RESULT_OK, so Promotions syncs again.
 */
public class AddPromo extends AppCompatActivity {

    EditText edtTitle, edtDescription, edtCoupon;
    Button btnSend;
    TextView Title;
    ImageView back;

    String api_url = "", Link = "promotion?format=json";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_add_promo);
        api_url = getString(R.string.url_api_kure);

        Typeface tf = Typeface.createFromAsset(getAssets(), getString(R.string.tipografia));

        Title = (TextView) findViewById(R.id.txtTitle);
        edtTitle = (EditText) findViewById(R.id.edtTitle);
        edtDescription = (EditText) findViewById(R.id.edtDescription);
        edtCoupon = (EditText) findViewById(R.id.edtCoupon);
        btnSend = (Button) findViewById(R.id.btnSend);
        TextView[] texts = {Title, edtTitle, edtDescription, edtCoupon, btnSend};
        for (TextView t : texts) {
            t.setTypeface(tf);
        }

        back = (ImageView) findViewById(R.id.img_back);
        back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });

        btnSend.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String title = edtTitle.getText().toString().trim();
                String description = edtDescription.getText().toString().trim();
                String coupon = edtCoupon.getText().toString().trim();
                if (title.equals("") || description.equals("") || coupon.equals("")) {
                    Toast.makeText(AddPromo.this, getString(R.string.Donot_empty_fields), Toast.LENGTH_LONG).show();
                } else {
                    new SendPromotion().execute(title, description, coupon);
                }
            }
        });
    }

    @Override
    public void onBackPressed() {
        setResult(RESULT_CANCELED);
        finish();
    }

    /**
     * args: title, description, couponCode. The result is null on success, otherwise the message
     * to show.
     */
    public class SendPromotion extends AsyncTask<String, Void, String> {

        ProgressDialog dialog;

        @Override
        protected void onPreExecute() {
            dialog = new ProgressDialog(AddPromo.this);
            dialog.setMessage(getString(R.string.Loading));
            dialog.setCancelable(false);
            dialog.setButton(DialogInterface.BUTTON_POSITIVE, getString(R.string.cancel), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int i) {
                    dialog.dismiss();
                    cancel(true);
                }
            });
            dialog.show();
        }

        @Override
        protected String doInBackground(String... args) {
            List<NameValuePair> parametros = new ArrayList<NameValuePair>();
            parametros.add(new BasicNameValuePair("title", args[0]));
            parametros.add(new BasicNameValuePair("description", args[1]));
            parametros.add(new BasicNameValuePair("couponCode", args[2]));
            String resultado = new ManejadorHttp().ObtenerDatosPaginaHeader(api_url + Link, parametros, new ManejadorHttp().getSessionCookie(AddPromo.this, api_url));
            Log.e("AddPromo", resultado);
            return errorMessage(resultado, getString(R.string.There_unexpected_error));
        }

        @Override
        protected void onPostExecute(String error) {
            dialog.dismiss();
            if (error == null) {
                setResult(RESULT_OK);
                finish();
            } else {
                Toast.makeText(AddPromo.this, error, Toast.LENGTH_LONG).show();
            }
        }
    }

    /**
     * null when the reply holds "result"; else the reply's responseStatus message (or its
     * errorCode), or fallback when the reply says nothing usable.
     */
    static String errorMessage(String reply, String fallback) {
        try {
            JSONObject json = new JSONObject(reply);
            if (json.has("result")) {
                return null;
            }
            JSONObject status = json.optJSONObject("responseStatus");
            if (status != null) {
                String message = status.optString("message", "");
                if (message.equals("")) {
                    message = status.optString("errorCode", "");
                }
                if (!message.equals("")) {
                    return message;
                }
            }
        } catch (Exception e) {
        }
        return fallback;
    }
}
