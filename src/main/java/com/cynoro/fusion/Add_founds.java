package com.cynoro.fusion;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.os.Bundle;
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

/**
 * Adds a gift card to the account by its code (POST account/giftcard with form "code"). A reply
 * with "result" answers RESULT_OK; the wallet then syncs the card from the server. A
 * responseStatus reply shows its message.
 */
public class Add_founds extends Activity {

    EditText edtCode;
    Button btnAdd;
    TextView Title;
    ImageView back;

    String api_url = "", Link = "account/giftcard?format=json";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_add_founds);
        api_url = getString(R.string.url_api_kure);

        Typeface tf = Typeface.createFromAsset(getAssets(), getString(R.string.tipografia));

        Title = (TextView) findViewById(R.id.txtTitle);
        Title.setTypeface(tf);
        edtCode = (EditText) findViewById(R.id.edtCode);
        edtCode.setTypeface(tf);
        btnAdd = (Button) findViewById(R.id.btnAdd);
        btnAdd.setTypeface(tf);

        back = (ImageView) findViewById(R.id.img_back);
        back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });

        btnAdd.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String code = edtCode.getText().toString().trim();
                if (code.equals("")) {
                    Toast.makeText(Add_founds.this, getString(R.string.Donot_empty_fields), Toast.LENGTH_LONG).show();
                } else {
                    new SendGiftCard().execute(code);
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
     * args[0] is the gift card code. The result is null on success, otherwise the message to show.
     */
    public class SendGiftCard extends AsyncTask<String, Void, String> {

        ProgressDialog dialog;

        @Override
        protected void onPreExecute() {
            dialog = new ProgressDialog(Add_founds.this);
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
            parametros.add(new BasicNameValuePair("code", args[0]));
            String resultado = new ManejadorHttp().ObtenerDatosPaginaHeader(api_url + Link, parametros, new ManejadorHttp().getSessionCookie(Add_founds.this, api_url));
            Log.e("Add_founds", resultado);
            return AddPromo.errorMessage(resultado, getString(R.string.There_unexpected_error));
        }

        @Override
        protected void onPostExecute(String error) {
            dialog.dismiss();
            if (error == null) {
                setResult(RESULT_OK);
                finish();
            } else {
                Toast.makeText(Add_founds.this, error, Toast.LENGTH_LONG).show();
            }
        }
    }
}
