/*
 * Validates four trimmed card fields, hides any earlier failure text and disables the pay button,
 * then runs the charge through CardBilling on a background thread. When the Pay task finishes, it
 * turns the button back on. It then either finishes with RESULT_OK or shows the not-completed text
 * under the form.
 */
package com.cynoro.fusion;

import android.app.Activity;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.cynoro.billing.CardBilling;

/**
 * Reloads funds with a credit card: number, expiry, CVV and amount go to the billing service.
 * A paid charge answers RESULT_OK; otherwise the screen says the payment was not completed and
 * stays (back answers RESULT_CANCELED).
 */
public class Add_Credit_card extends Activity {

    EditText edtNumber, edtExpiry, edtCvv, edtAmount;
    Button btnPay;
    TextView Title, txtMessage;
    ImageView back;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_add_credit_card);

        Typeface tf = Typeface.createFromAsset(getAssets(), getString(R.string.tipografia));

        Title = (TextView) findViewById(R.id.txtTitle);
        edtNumber = (EditText) findViewById(R.id.edtNumber);
        edtExpiry = (EditText) findViewById(R.id.edtExpiry);
        edtCvv = (EditText) findViewById(R.id.edtCvv);
        edtAmount = (EditText) findViewById(R.id.edtAmount);
        btnPay = (Button) findViewById(R.id.btnPay);
        txtMessage = (TextView) findViewById(R.id.txtMessage);
        // One array gives the asset typeface to all seven views, buttons and fields included,
        // since they all extend TextView.
        TextView[] texts = {Title, edtNumber, edtExpiry, edtCvv, edtAmount, btnPay, txtMessage};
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

        btnPay.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String number = edtNumber.getText().toString().trim();
                String expiry = edtExpiry.getText().toString().trim();
                String cvv = edtCvv.getText().toString().trim();
                String amount = edtAmount.getText().toString().trim();
                // The amount is only checked for being non-empty; any format check is left to
                // CardBilling.
                if (number.equals("") || expiry.equals("") || cvv.equals("") || amount.equals("")) {
                    Toast.makeText(Add_Credit_card.this, getString(R.string.Donot_empty_fields), Toast.LENGTH_LONG).show();
                } else {
                    // Hiding the old message first means a failure text from an earlier attempt
                    // does not stay up while a new charge runs.
                    txtMessage.setVisibility(View.GONE);
                    // The button stays disabled until onPostExecute, so a second tap cannot start
                    // a second charge while the first is pending.
                    btnPay.setEnabled(false);
                    // The arguments go in the order doInBackground passes them to charge: number,
                    // expiry, cvv, amount.
                    new Pay().execute(number, expiry, cvv, amount);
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
     * args: number, expiry, cvv, amount. The result tells whether the charge was paid.
     */
    public class Pay extends AsyncTask<String, Void, Boolean> {
        @Override
        protected Boolean doInBackground(String... args) {
            return new CardBilling().charge(args[0], args[1], args[2], args[3]);
        }

        @Override
        protected void onPostExecute(Boolean paid) {
            // The button is re-enabled on both outcomes, so a failed payment can be retried.
            btnPay.setEnabled(true);
            if (paid) {
                setResult(RESULT_OK);
                finish();
            } else {
                txtMessage.setText(getString(R.string.acc_payment_not_completed));
                txtMessage.setVisibility(View.VISIBLE);
            }
        }
    }
}
