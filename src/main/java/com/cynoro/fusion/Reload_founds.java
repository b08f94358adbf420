/*
 * Shows the balance left on stored redeem cards and offers two ways to add funds: a gift card
 * through Add_founds or a credit card through Add_Credit_card. Both are started for a result, and
 * only a successful gift-card load closes this screen with RESULT_OK.
 */
package com.cynoro.fusion;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.cynoro.libraries.fusion.BDKure;

public class Reload_founds extends Activity {

    Button btnGiftcard,btnCreditcard;
    TextView label_balance;
    ImageView back;
    @Override
    protected void onCreate (Bundle savedInstanceState) {
        super.onCreate (savedInstanceState);
        setContentView (R.layout.activity_reload_founds);

        btnGiftcard = (Button)findViewById(R.id.Load_gift_card);
        btnCreditcard = (Button)findViewById(R.id.Load_credit_card);
        label_balance=(TextView)findViewById(R.id.txtLabelBalance);

        back = (ImageView)findViewById(R.id.img_back);
        back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setResult (RESULT_CANCELED);
                finish ();
            }
        });
        String lBalance="";
        double b = getBalanceFromGiftCards();
        // The balance is concatenated as a double, so 25 shows as "$25.0 - as of 1d ago"; the age
        // suffix is fixed text.
        lBalance ="$"+b+" - as of 1d ago";
        label_balance.setText (lBalance);
        btnGiftcard.setOnClickListener (new View.OnClickListener () {
            @Override
            public void onClick (View view) {
                Intent i = new Intent (Reload_founds.this, Add_founds.class);
                startActivityForResult(i, 0);
            }
        });
        btnCreditcard.setOnClickListener (new View.OnClickListener () {
            @Override
            public void onClick (View view) {
                Intent i = new Intent (Reload_founds.this, Add_Credit_card.class);
                startActivityForResult(i, 1);
            }
        });
    }
    public double getBalanceFromGiftCards(){
        /*
        1. hago un select a las redeemCards regresando el balance = y el pendingAmount
        1. 1. Balance - pendingAmount
        2.hago un for para recorrer y suma el balance - pendingAmount
        3.regreso el total
         */
        BDKure dbHelper = new BDKure(this,null);
        SQLiteDatabase db = dbHelper.getReadableDatabase();
        // Each matching card adds balance minus pendingAmount to the total; rows (20, 5) and (10,
        // 0) sum to 25.
        Cursor c = db.rawQuery("SELECT balance,pendingAmount FROM TablaDatosRedeemCards "+
                "WHERE balance != pendingAmount ", null);
        double r = 0;
        if(c.moveToFirst()){
            do{
            try {
                //se calcula restando el pendingAmount al balance
                double b = Double.parseDouble(c.getString(0));
                double d = Double.parseDouble(c.getString(1));
                // A row whose values fail to parse is skipped by the empty catch and adds nothing
                // to the total.
                r += (b - d);
            }catch (Exception e){}



            }while(c.moveToNext());
        }

        db.close();
        return r;
    }
    @Override
    protected void onActivityResult (int requestCode, int resultCode, Intent data) {
        super.onActivityResult (requestCode, resultCode, data);
        if (resultCode == Activity.RESULT_OK) {
            Log.e("requestCode", "Result OK #" + requestCode);
            // Only request 0 (gift card) closes this screen; an OK from the credit card screen
            // (request 1) is just logged.
            if(requestCode==0) {
                setResult (RESULT_OK);
                Log.e("finalizando","reload_founds con Requestcode 0");
                finish ();
            }

        } else if (resultCode == Activity.RESULT_CANCELED){
            Log.e ("mensaje", "cancelado");
        }
    }
}
