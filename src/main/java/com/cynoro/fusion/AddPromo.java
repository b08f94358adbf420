/*
 * Collects three trimmed form fields and, when none is empty, posts them in a background SendForm
 * task. That task shows a blocking progress dialog, sends the pairs with the stored session
 * cookie, then either finishes the calling activity with RESULT_OK or toasts an error.
 * errorMessage reduces the raw reply to null for success or to a message to show. SendForm is a
 * static nested class, so other screens can reuse it with their own endpoint. Back always answers
 * RESULT_CANCELED.
 */
package com.cynoro.fusion;

import android.app.Activity;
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

import java.util.Arrays;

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

    /**
     * api_url stays empty until onCreate reads it from resources, and Link is appended to it, so
     * the request goes to api_url followed by "promotion?format=json".
     */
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
        // Button and EditText extend TextView, so one array gives the asset typeface to all five
        // views.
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
                // Trimming first means a field holding only spaces counts as empty, and no request
                // is made.
                if (title.equals("") || description.equals("") || coupon.equals("")) {
                    Toast.makeText(AddPromo.this, getString(R.string.Donot_empty_fields), Toast.LENGTH_LONG).show();
                } else {
                    // The pairs carry the names the promotion endpoint reads: title, description
                    // and couponCode.
                    new SendForm(AddPromo.this, api_url, Link).execute(new BasicNameValuePair("title", title),
                            new BasicNameValuePair("description", description), new BasicNameValuePair("couponCode", coupon));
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
     * POSTs the form pairs with the session cookie to api_url + link, then closes the screen with
     * RESULT_OK on a reply with "result", or shows the reply's message. Also used by Add_founds.
     */
    public static class SendForm extends AsyncTask<NameValuePair, Void, String> {

        /**
         * The activity supplies the strings and owns the dialog, and it is the one that receives
         * the result; the task holds it for its whole run.
         */
        Activity activity;
        String api_url, link;
        ProgressDialog dialog;

        public SendForm(Activity activity, String api_url, String link) {
            this.activity = activity;
            this.api_url = api_url;
            this.link = link;
        }

        @Override
        protected void onPreExecute() {
            dialog = new ProgressDialog(activity);
            dialog.setMessage(activity.getString(R.string.Loading));
            // The back key and an outside tap cannot close the dialog. Only the added button can,
            // and it also cancels the task with interruption, so onPostExecute does not run and
            // the form stays open.
            dialog.setCancelable(false);
            dialog.setButton(DialogInterface.BUTTON_POSITIVE, activity.getString(R.string.cancel), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int i) {
                    dialog.dismiss();
                    cancel(true);
                }
            });
            dialog.show();
        }

        @Override
        protected String doInBackground(NameValuePair... pairs) {
            ManejadorHttp manejador = new ManejadorHttp();
            // The URL is api_url followed by link, and the session cookie is looked up for
            // api_url.
            String resultado = manejador.ObtenerDatosPaginaHeader(api_url + link, Arrays.asList(pairs), manejador.getSessionCookie(activity, api_url));
            Log.e(activity.getClass().getSimpleName(), resultado);
            // The reply is reduced to an error here, off the UI thread, so onPostExecute only has
            // to check for null.
            return errorMessage(resultado, activity.getString(R.string.There_unexpected_error));
        }

        @Override
        protected void onPostExecute(String error) {
            dialog.dismiss();
            // A null error means the reply had "result", and the caller sees RESULT_OK. Any other
            // value leaves the form filled for another try.
            if (error == null) {
                activity.setResult(RESULT_OK);
                activity.finish();
            } else {
                Toast.makeText(activity, error, Toast.LENGTH_LONG).show();
            }
        }
    }

    /**
     * null when the reply holds "result"; else the reply's responseStatus message (or its
     * errorCode), or fallback when the reply says nothing usable.
     */
    static String errorMessage(String reply, String fallback) {
        // Examples: {"result":{}} gives null, and
        // {"responseStatus":{"message":"","errorCode":"E1"}} gives "E1". Both
        // {"responseStatus":{}} and text that is not JSON give fallback.
        try {
            JSONObject json = new JSONObject(reply);
            // Only the presence of the key is checked, not its value, so even {"result":null}
            // counts as success.
            if (json.has("result")) {
                return null;
            }
            JSONObject status = json.optJSONObject("responseStatus");
            if (status != null) {
                String message = status.optString("message", "");
                // message wins over errorCode, and an empty or missing message falls back to
                // errorCode.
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
