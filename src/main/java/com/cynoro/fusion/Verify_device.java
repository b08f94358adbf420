/*
 * Verifies a phone number before sign-in. The button starts a background task that reads the typed
 * number on the UI thread, prefixes "+52", posts it as "phone" to the configured API URL plus the
 * verify path, and parses the reply. A reply with a verificationId opens PinNumber with that id
 * and the full number. Any other reply shows a toast chosen from the service's error code. A
 * layout listener hides the logo while the soft keyboard takes up space.
 */
package com.cynoro.fusion;

import android.Manifest;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.cynoro.libraries.fusion.ManejadorHttp;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

public class Verify_device extends AppCompatActivity {
    TextView txtTitle, txtMessage,txtMessage2;
    EditText edtPhone;
    Button BtnPhone;
    ImageView imgKure;
    /**
     * verificationID keeps its initial value until a reply carries a verificationId.
     */
    String link = "device/verify?format=json",verificationID="hola";
    /**
     * Written by ParserResp on the background thread and read in onPostExecute, after
     * doInBackground has returned.
     */
    boolean Error = false;
    String Message = "", api_url="";
    int PERMISSION_REQUEST_PHONE = 111;
    /**
     * Static reference set in GoToPinNumber just before finish, so other screens can reach this
     * activity.
     */
    public static Activity ctx_Verify;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        api_url = getResources().getString(R.string.url_api_kure);
        Typeface type = Typeface.createFromAsset(getAssets(), getString(R.string.mainall));
        Typeface typeno = Typeface.createFromAsset(getAssets(), getString(R.string.title));
        setContentView(R.layout.activity_verify_device);
        edtPhone = (EditText) findViewById(R.id.edtPhone);
        imgKure = (ImageView) findViewById(R.id.imgKure);
        edtPhone.setTypeface(type);
        txtMessage = (TextView) findViewById(R.id.txtMessage);
        txtMessage.setTypeface(type);
        txtMessage2 = (TextView) findViewById(R.id.textView1);
        txtMessage2.setTypeface(type);
        txtTitle=(TextView)findViewById(R.id.txtTitle);
        txtTitle.setTypeface(typeno);
        BtnPhone = (Button) findViewById(R.id.BtnPhone);
        BtnPhone.setTypeface(type);
        BtnPhone.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // An empty field shows a toast and starts no request.
                if (!edtPhone.getText().toString().equals("")) {
                    new VerifyDevice().execute("");
                } else {
                    Toast.makeText(Verify_device.this, getString(R.string.Donot_empty_fields), Toast.LENGTH_LONG).show();
                }
            }
        });
        edtPhone.getViewTreeObserver().addOnGlobalLayoutListener(
                new ViewTreeObserver.OnGlobalLayoutListener() {
                    @Override
                    public void onGlobalLayout() {
                        Rect r = new Rect();
                        edtPhone.getWindowVisibleDisplayFrame(r);
                        int screenHeight = edtPhone.getRootView().getHeight();
                        // The keyboard height is the root height minus the visible frame's bottom.
                        // For example, with a 2000 px root and r.bottom 1200, 800 exceeds the 300
                        // px threshold (15%), so the logo is hidden.
                        int keypadHeight = screenHeight - r.bottom;

                        if (keypadHeight > screenHeight * 0.15) {
                            // keyboard is opened
                            imgKure.setVisibility(View.GONE);
                        }
                        else {
                            // keyboard is closed
                            imgKure.setVisibility(View.VISIBLE);
                        }
                    }
                });

    }
    /**
     * Asks only when READ_PHONE_STATE is not yet granted; the answer comes back in
     * onRequestPermissionsResult.
     */
    public void Phone_State_Permission(){
        if(ContextCompat.checkSelfPermission(this, Manifest.permission.READ_PHONE_STATE) != PackageManager.PERMISSION_GRANTED) {
            // No tenemos permiso
            ActivityCompat.requestPermissions(Verify_device.this,
                    new String[]{Manifest.permission.READ_PHONE_STATE},
                    PERMISSION_REQUEST_PHONE);
        }
    }
    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String permissions[], int[] grantResults) {
        if(requestCode==PERMISSION_REQUEST_PHONE){
            // Only a real denial closes the screen; an empty result array, as when the request is
            // interrupted, leaves it open.
            if((grantResults.length>0)&&(grantResults[0]!=PackageManager.PERMISSION_GRANTED)){
                finish();
            }
        }
    }
    @Override
    public void onBackPressed() {
        // Back sends the whole task to the background instead of finishing this screen.
        moveTaskToBack(true);
    }

    public class VerifyDevice extends AsyncTask<String, Void, String> { //asynctask
        ProgressDialog dialog;
        String txt = "";
        @Override
        protected void onPreExecute() {
            dialog = new ProgressDialog(Verify_device.this);
            dialog.setMessage(getString(R.string.Loading));
            // With cancel disabled, only the dialog's Cancel button closes it; cancel(true) then
            // means onPostExecute does not run.
            dialog.setCancelable(false);
            dialog.setButton(DialogInterface.BUTTON_POSITIVE, getString(R.string.cancel), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int i) {
                    dialogInterface.dismiss();
                    VerifyDevice.this.cancel(true);
                }
            });
            dialog.show();
            // The text is read here on the UI thread so that doInBackground does not touch the
            // view.
            txt=edtPhone.getText().toString();
        }

        @Override
        protected String doInBackground(String... strings) {
            // For example, "9991234567" becomes "+529991234567", which is both sent and passed on
            // to PinNumber.
            txt="+52"+txt;
            ManejadorHttp manejador = new ManejadorHttp();
            BasicNameValuePair bnvp = new BasicNameValuePair("phone", txt);
            List<BasicNameValuePair> list = new ArrayList<BasicNameValuePair>();
            list.add(bnvp);
            String resp = manejador.ObtenerDatosPagina(api_url+link, list);
            Log.e("resp", resp);
            Error = ParserResp(resp);
            return txt;
        }

        @Override
        protected void onPostExecute(String s) {
            dialog.dismiss();
            if (!Error) {
                GoToPinNumber(s);
            }
            else {
                ShowMessage();
            }
        }
    }

    /**
     * Returns false when verificationId is present and true otherwise. An errorCode of
     * InvalidPhoneNumber or CannotValidatePin picks its message. Any other code leaves Message at
     * its earlier value, which starts as "". A reply that is not JSON, or has no
     * responseStatus.errorCode, sets the generic error message.
     */
    public boolean ParserResp(String response) {
        try {
            verificationID = new JSONObject(response).getString("verificationId");
        } catch (JSONException e) {
            //Mandar imprimir mensaje de error que se obtuvo del servicio
            try {
                String responseStatus=new JSONObject(response).getString("responseStatus");
                String errorCode=new JSONObject(responseStatus).getString("errorCode");

                if(errorCode.equals("InvalidPhoneNumber")) {
                    Message=getString(R.string.Invalid_phone_number);
                }
                else if(errorCode.equals("CannotValidatePin")) {
                    Message=getString(R.string.Wait_5_minutes);
                }
            }
            catch (Exception e1) {
                Message=getString(R.string.An_error);
                Log.e("Error txt", "Error " + e1.getMessage());
            }
            return true;
        }
        return false;
    }

    public void ShowMessage(){
        Toast toast = Toast.makeText(this, Message, Toast.LENGTH_LONG);
        toast.show();
    }

    public void GoToPinNumber(String s) {
        Intent intn = new Intent(this, PinNumber.class);
        // Sends both the id from the last successful parse and the "+52" number returned by
        // doInBackground.
        intn.putExtra("verificationId", verificationID);
        intn.putExtra("phone", s);
        startActivity(intn);
        ctx_Verify = this;
        finish();
    }
}
