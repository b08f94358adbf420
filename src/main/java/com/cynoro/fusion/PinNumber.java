/*
 * Handles the PIN step of device verification. onCreate reads the phone and verification id from
 * the launching intent, and RegisterPhone sends them with the typed PIN and a device name to the
 * register endpoint. ParserPin stores the returned device id, key and session and returns the
 * requiresAccountSetup flag, which picks the next step. "true" opens Account with phone and
 * session, while "false" triggers a second request for account data, which SaveAccountData stores
 * before MainKure opens. Each failure goes through ShowMessage, which sends the user back to
 * Verify_device on the third.
 */
package com.cynoro.fusion;

import android.app.ProgressDialog;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.Settings;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.cynoro.libraries.fusion.BDKure;
import com.cynoro.libraries.fusion.ManejadorHttp;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

public class PinNumber extends AppCompatActivity {

    EditText edtPin;
    Button btnPin;
    TextView txtMessage;
    TextView txtTitle;
    ImageView imgKure;
    ProgressDialog dialogo;

    ImageView back;

    //variable para almacenar el id
    static String verificationID;
    /**
     * Because it is static, this failure count is kept across instances of this activity within
     * the process; ShowMessage resets it at 3.
     */
    static int verific_intent;
    static String phone;
    /**
     * These endpoint paths are appended to api_url, which onCreate reads from a string resource.
     */
    String Link = "device/register?format=json";
    String link_get_account = "account?format=json";

    /**
     * ParserPin fills this from sessionId. It is then passed both to Account and to the
     * account-data request.
     */
    String session = "";

    String api_url = "";

    /**
     * Written by ParserPin on the background thread and read afterwards in onPostExecute.
     */
    boolean Error = false;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        api_url = getString(R.string.url_api_kure);

        Typeface tf = Typeface.createFromAsset(this.getAssets(), getString(R.string.tipografia));
        Typeface tft = Typeface.createFromAsset(this.getAssets(), getString(R.string.tipografia2));

        setContentView(R.layout.activity_pin_number);

        edtPin = (EditText) findViewById(R.id.edtPin);
        edtPin.setTypeface(tf);

        btnPin = (Button) findViewById(R.id.BtnPin);
        btnPin.setTypeface(tf);

        txtMessage = (TextView) findViewById(R.id.textView1);
        txtMessage.setTypeface(tf);

        txtTitle = (TextView) findViewById(R.id.txtTitle);
        txtTitle.setTypeface(tft);

        imgKure = (ImageView) findViewById(R.id.imgKure);

        Bundle b = this.getIntent().getExtras();

        // If the intent has no extras, b is null and the exception is swallowed, so the static
        // fields keep the values from an earlier launch.
        try {
            //obtener el vid y guardarlo en una variable global
            verificationID = b.getString("verificationId");
            //obtener el celular y guardarlo en una variable global
            phone = b.getString("phone");

            Log.e("vid", verificationID);

        } catch (Exception e) {
        }

        dialogo = new ProgressDialog(this);


        //listener del boton
        btnPin.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A non-empty PIN is the only check made before the request starts.
                if (!edtPin.getText().toString().equals("")) {
                    //ejecutar el metodo para registrar el phone y el pin
                    new RegisterPhone().execute("");
                } else {
                    Toast.makeText(PinNumber.this, getString(R.string.Donot_empty_fields), Toast.LENGTH_LONG).show();
                }

            }
        });


        //si la pantalla sube esconde la imagen
        edtPin.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                // The keyboard counts as open when it hides more than 15% of the root view.
                // Example: a root 1920 px high with the visible frame ending at 1100 gives 820 px,
                // which is above 288, so the logo is hidden.
                Rect r = new Rect();
                edtPin.getWindowVisibleDisplayFrame(r);
                int screenHeight = edtPin.getRootView().getHeight();
                int keypadHeight = screenHeight - r.bottom;

                if (keypadHeight > screenHeight * 0.15) {
                    // keyboard is opened
                    imgKure.setVisibility(View.GONE);
                } else {
                    // keyboard is closed
                    imgKure.setVisibility(View.VISIBLE);
                }

            }
        });

        //buscar el boton para ir atras
        back = (ImageView) findViewById(R.id.img_back);
        back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // Sends the whole task to the background instead of returning to the previous
                // screen; the back key does the same.
                moveTaskToBack(true);
            }
        });

    }

    @Override
    public void onBackPressed() {
        moveTaskToBack(true);
    }


    /**
     * Runs the register request behind a progress dialog that the user can close only with its
     * cancel button.
     */
    public class RegisterPhone extends AsyncTask<String, Void, String> {

        ProgressDialog dialog;
        String txt = "";

        @Override
        protected void onPreExecute() {
            //ejecute
            this.dialog = new ProgressDialog(PinNumber.this);

            this.dialog.setMessage(getString(R.string.Loading));

            dialog.setCancelable(false);

            // Cancelling also stops the task; under AsyncTask's contract, onPostExecute then does
            // not run, so no later step starts.
            dialog.setButton(DialogInterface.BUTTON_POSITIVE, getString(R.string.cancel), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                    RegisterPhone.this.cancel(true);
                }
            });

            this.dialog.show();

            // The PIN is read here on the UI thread, so doInBackground never touches the view.
            txt = edtPin.getText().toString();

        }

        /**
         * Runs on the background thread of the account-data task. It returns false only on a
         * JSONException, which getString throws when account or any of phone, cardType, firstName,
         * lastName, email, registeredOn or envoyStatus is missing. Each other field falls back to
         * an empty string.
         */
        public boolean SaveAccountData(String result) {
            JSONObject rootObject = null;
            JSONObject accountObject = null;

            try {

                rootObject = new JSONObject(result);

                String data = rootObject.getString("account");

                accountObject = new JSONObject(data);

                String phone = accountObject.getString("phone"),
                        idcard = accountObject.getString("cardType"),
                        first_name = accountObject.getString("firstName"),
                        last_name = accountObject.getString("lastName"),
                        email = accountObject.getString("email"),
                        registered = accountObject.getString("registeredOn"),
                        envoyStatus = accountObject.getString("envoyStatus");

                String country = "", state = "", city = "", birthDate = "", Skype = "", linkedIn = "", Twitter = "", Facebook = "", altphone = "", imageUrl = "", cardImageUrl = "", cardNumber = "";
                try {

                    country = accountObject.getString("country");
                } catch (Exception e) {
                }

                try {

                    state = accountObject.getString("state");
                } catch (Exception e) {
                }

                try {

                    city = accountObject.getString("city");
                } catch (Exception e) {
                }

                try {

                    birthDate = accountObject.getString("birthDate");
                } catch (Exception e) {
                }

                try {
                    Skype = accountObject.getString("skype");
                } catch (Exception e) {
                }

                try {
                    linkedIn = accountObject.getString("linkedInUrl");
                } catch (Exception e) {
                }

                try {
                    Twitter = accountObject.getString("twitterUrl");
                } catch (Exception e) {
                }

                try {
                    Facebook = accountObject.getString("facebookUrl");
                } catch (Exception e) {
                }

                try {
                    altphone = accountObject.getString("altPhone");
                } catch (Exception e) {
                }

                try {
                    imageUrl = accountObject.getString("imageUrl");
                } catch (Exception e) {
                }

                try {
                    //obtener la url de la imagen de la tarjeta
                    cardImageUrl = accountObject.getString("cardImageUrl");
                } catch (Exception a) {
                }

                try {
                    cardNumber = accountObject.getString("cardNumber");
                } catch (Exception e) {
                    Log.e("CardNumber Error", e + "");
                }

                // Always writes row ID 1 in TablaDatosUser. The result of insert is not checked,
                // so the method returns true whatever insert does.
                BDKure myCon = new BDKure(PinNumber.this, null);

                SQLiteDatabase db = myCon.getWritableDatabase();
                ContentValues contenedor = new ContentValues();
                contenedor.put("ID", "1");
                contenedor.put("FirstName", first_name);
                contenedor.put("LastName", last_name);
                //guardar el card_number
                contenedor.put("CardNumber", accountObject.optString("scanCode", cardNumber));
                //guardar la imagen que viene desde el servidor
                contenedor.put("CardImageUrl", cardImageUrl);
                contenedor.put("CardType", idcard);
                contenedor.put("ImageUrl", imageUrl);
                //guardar el nombre de la imagen
                //El nombre de la foto no cambia
                contenedor.put("FileName", "photo_account.png");
                contenedor.put("RegisteredOn", registered);
                // UpdatedOn starts out equal to RegisteredOn.
                contenedor.put("UpdatedOn", registered);
                contenedor.put("BirthDate", birthDate);
                contenedor.put("Email", email);
                contenedor.put("Phone", phone);
                contenedor.put("AltPhone", altphone);
                contenedor.put("Facebook", Facebook);
                contenedor.put("Twitter", Twitter);
                contenedor.put("LinkedIn", linkedIn);

                contenedor.put("Skype", Skype);

                contenedor.put("EnvoysStatus", envoyStatus);

                contenedor.put("City", city);
                contenedor.put("State", state);
                contenedor.put("Country", country);

                db.insert("TablaDatosUser", null, contenedor);

                db.close();

                return true;
            } catch (JSONException e) {
                e.printStackTrace();
                return false;
            }
        }

        @Override
        protected String doInBackground(String... arg0) {
            // The parameters are sent in the order phone, deviceName, verificationId,
            // verificationPin.
            List<NameValuePair> data_sendCode = new ArrayList<NameValuePair>();

            ManejadorHttp manejador = new ManejadorHttp();

            //crear el array y llamar al httpPost con la dirección el phone y el nombre del telefono
            //poner los datos que ire utilizando
            //estableciendo los parametros
            NameValuePair phoneNumber = new BasicNameValuePair("phone", phone);
            NameValuePair pinNumber = new BasicNameValuePair("verificationPin", txt);
            NameValuePair deviceName = new BasicNameValuePair("deviceName", getIdPhone());
            NameValuePair codeNumber = new BasicNameValuePair("verificationId", verificationID);

            data_sendCode.add(phoneNumber);
            data_sendCode.add(deviceName);
            data_sendCode.add(codeNumber);
            data_sendCode.add(pinNumber);

            // The raw reply goes to ParserPin, whose string return becomes the result in
            // onPostExecute.
            String resp = manejador.ObtenerDatosPagina(api_url + Link, data_sendCode);

            return ParserPin(resp);

        }

        @Override
        protected void onPostExecute(String result) {

            // There are three outcomes. "true" means the account still needs setup, so Account
            // opens. "false" with Error means the reply could not be read. "false" without Error
            // means the device is registered, so the account data is fetched next.
            if (result.equals("true") && !Error) {

                //remover el dialogo
                dialog.dismiss();
                //crear el intent call account activity

                Intent iAccount = new Intent(PinNumber.this, Account.class);
                iAccount.putExtra("phone", phone);
                iAccount.putExtra("session", session);

                startActivity(iAccount);
                finish();

            } else if (Error && result.equals("false")) {
                //remover el dialogo
                dialog.dismiss();
                ShowMessage();
            } else if (!Error && result.equals("false")) {
                //"Obtaining account information..."
                dialog.setMessage(getString(R.string.Obtaining_account_information));

                // This second task reuses the same dialog with a new message, so the dialog stays
                // up across both requests. The session is its only parameter.
                AsyncTask<String, String, Boolean> obtenerDatos = new AsyncTask<String, String, Boolean>() {

                    @Override
                    protected Boolean doInBackground(String... params) {
                        String resp = "";

                        ManejadorHttp manejador = new ManejadorHttp();
                        resp = manejador.ObtenerDatosAccount(api_url + link_get_account, params[0]);

                        Log.e("datos usuario", resp);

                        return SaveAccountData(resp);
                    }

                    @Override
                    protected void onPostExecute(Boolean result) {
                        // The dialog is dismissed on both branches, since the outer onPostExecute
                        // left it open for this task.
                        if (result) {
                            //remover el dialogo
                            dialog.dismiss();
                            goToMainNoAPI23();

                        } else {
                            //remover el dialogo
                            dialog.dismiss();
                            ShowMessage();
                        }
                    }
                };

                obtenerDatos.execute(session);
            }

        }
    }

    /**
     * This runs on the background thread and sets Error and session for onPostExecute to read. On
     * a JSON error it returns "false" with Error set to true, which onPostExecute tells apart from
     * a real "false". The database is closed either way.
     */
    public String ParserPin(String result) {

        JSONObject rootObject = null;

        BDKure myCon = new BDKure(getApplicationContext(), null);

        SQLiteDatabase db = myCon.getWritableDatabase();
        ContentValues contenedor = new ContentValues();
        //variable para verificar si requiere un account setup
        String reqAcc = "false";

        try {

            rootObject = new JSONObject(result);

            // If requiresAccountSetup, deviceId, deviceKey or sessionId is missing, no row is
            // inserted and control jumps to the catch.
            reqAcc = rootObject.getString("requiresAccountSetup");

            contenedor.put("DeviceId", rootObject.getString("deviceId"));
            contenedor.put("DeviceKey", rootObject.getString("deviceKey"));
            contenedor.put("SessionId", rootObject.getString("sessionId"));

            session = rootObject.getString("sessionId");

            // The flag is stored exactly as the server sent it, under the column RequieresSetup.
            contenedor.put("RequieresSetup", reqAcc);

            db.insert("TablaDatosSessionDevice", null, contenedor);

            Error = false;

        } catch (JSONException e) {
            e.printStackTrace();
            Error = true;
            reqAcc = "false";
        }

        db.close();

        return reqAcc;
    }

    /**
     * The device name is the phone string directly followed by the ANDROID_ID string, with no
     * separator; a null phone becomes the text "null".
     */
    public String getIdPhone() {
        String android_id = Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID);

        String IdPhone = "";

        IdPhone = phone + android_id;
        Log.e("id hash", IdPhone);


        return IdPhone;
    }

    /**
     * Each failure shows a toast and is counted. On the third, the user is sent back to
     * Verify_device and the count starts over.
     */
    public void ShowMessage() {

        Toast.makeText(this, getString(R.string.There_unexpected_error), Toast.LENGTH_LONG).show();

        verific_intent++;

        if (verific_intent == 3) {
            Intent nt = new Intent(PinNumber.this, Verify_device.class);
            startActivity(nt);
            verific_intent = 0;
            finish();
        }

    }


    /**
     * Opens the main screen and also finishes the Verify_device screen through its static
     * reference, so back cannot return to either verification step.
     */
    public void goToMainNoAPI23() {
        startActivity(new Intent(PinNumber.this, MainKure.class));
        finish();
        Verify_device.ctx_Verify.finish();
    }

}
