/*
 * Reads one trimmed gift-card code and hands it to AddPromo.SendForm with this screen's endpoint.
 * The progress dialog, cookie handling, error toast and RESULT_OK finish all come from that shared
 * task.
 */
package com.cynoro.fusion;

import android.app.Activity;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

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

    /**
     * The request goes to api_url followed by this path, and api_url is filled in onCreate.
     */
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
                // A code of only spaces is trimmed to "" and stopped here, before any request is
                // made.
                if (code.equals("")) {
                    Toast.makeText(Add_founds.this, getString(R.string.Donot_empty_fields), Toast.LENGTH_LONG).show();
                } else {
                    // The single form field is named "code". On success SendForm finishes this
                    // activity, so the result reaches whoever started it.
                    new AddPromo.SendForm(Add_founds.this, api_url, Link).execute(new BasicNameValuePair("code", code));
                }
            }
        });
    }

    @Override
    public void onBackPressed() {
        setResult(RESULT_CANCELED);
        finish();
    }
}
