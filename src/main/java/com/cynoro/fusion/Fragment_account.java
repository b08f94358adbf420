/*
 * Fills three fields and a photo from the locally stored account row, and loads the stored image
 * URL in the background through Perfil.getCroppedBitmap. The host must call FragmentInit before
 * the view is created, because ctx and activity are used from onCreateView onward. On save,
 * sendAccountInfo validates on the UI thread and posts the names and e-mail. It may also upload
 * photo_account, then writes the server's reply back into the same row. photo_account is shared
 * state read by both tasks.
 */
package com.cynoro.fusion;

import android.app.Activity;
import android.app.Fragment;
import android.app.ProgressDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.cynoro.libraries.fusion.BDKure;
import com.cynoro.libraries.fusion.ManejadorHttp;
import com.theartofdev.edmodo.cropper.CropImage;
import com.theartofdev.edmodo.cropper.CropImageView;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONObject;

/**
 * Profile tab of Perfil: the stored names, e-mail and photo of the account (TablaDatosUser row 1).
 * Tapping the photo opens the cropper; Perfil takes its result and sets account and
 * photo_account. sendAccountInfo sends the form (and the new photo) to the account endpoint,
 * updates the stored row and closes Perfil with RESULT_OK.
 */
public class Fragment_account extends Fragment {

    /**
     * Both fields stay null until FragmentInit, and onCreateView and both tasks use them without
     * checks.
     */
    Context ctx;
    Activity activity;
    EditText edtfirst, edtlast, edtmail;
    ImageView account;
    TextView txtEdit;
    /**
     * photo_account stays null until a new photo is set. A non-null value both triggers the upload
     * and stops LoadPhoto from overwriting the chosen image.
     */
    Bitmap photo_account = null;

    /**
     * The account update and the photo upload both go to api_url followed by this path.
     */
    String api_url = "", Link = "account?format=json";

    public Fragment_account() {
    }

    public void FragmentInit(Context ctx, Activity activity) {
        this.ctx = ctx;
        this.activity = activity;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        api_url = ctx.getString(R.string.url_api_kure);
        Typeface tf = Typeface.createFromAsset(ctx.getAssets(), ctx.getString(R.string.tipografia));

        View rootView = inflater.inflate(R.layout.fragment_account, container, false);

        edtfirst = (EditText) rootView.findViewById(R.id.edtfirst);
        edtfirst.setTypeface(tf);
        edtlast = (EditText) rootView.findViewById(R.id.edtlast);
        edtlast.setTypeface(tf);
        edtmail = (EditText) rootView.findViewById(R.id.edtmail);
        edtmail.setTypeface(tf);
        txtEdit = (TextView) rootView.findViewById(R.id.txtEdit);
        txtEdit.setTypeface(tf);
        account = (ImageView) rootView.findViewById(R.id.imageAccount);
        account.setImageResource(R.drawable.photo_de_perfil);

        View.OnClickListener selectImage = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    // The cropper is started on the host activity, not on the fragment, so its
                    // result arrives in that activity. A failure to start is only logged.
                    CropImage.activity(null).setGuidelines(CropImageView.Guidelines.ON).start(activity);
                } catch (Exception e) {
                    Log.e("Fragment_account", "cropper: " + e);
                }
            }
        };
        account.setOnClickListener(selectImage);
        txtEdit.setOnClickListener(selectImage);

        String imageUrl = "";
        // Only row ID 1 is read. Without that row the fields stay empty and LoadPhoto gets an
        // empty URL.
        SQLiteDatabase db = new BDKure(ctx, null).getReadableDatabase();
        Cursor c = db.rawQuery("SELECT FirstName,LastName,Email,ImageUrl FROM TablaDatosUser WHERE ID='1'", null);
        if (c.moveToFirst()) {
            edtfirst.setText(c.getString(0));
            edtlast.setText(c.getString(1));
            edtmail.setText(c.getString(2));
            imageUrl = c.getString(3);
        }
        c.close();
        db.close();

        // A null column value becomes "", so the task always gets a string.
        new LoadPhoto().execute(imageUrl == null ? "" : imageUrl);

        return rootView;
    }

    public class LoadPhoto extends AsyncTask<String, Void, Bitmap> {
        @Override
        protected Bitmap doInBackground(String... url) {
            Bitmap photo = new ManejadorHttp().getCachedImage(ctx, url[0]);
            if (photo != null) {
                // The smaller side is passed as the size, so an 800x600 image is handed over with
                // 600.
                photo = Perfil.getCroppedBitmap(photo, Math.min(photo.getWidth(), photo.getHeight()));
            }
            return photo;
        }

        @Override
        protected void onPostExecute(Bitmap photo) {
            // A photo chosen meanwhile is kept.
            if (photo != null && photo_account == null && account != null) {
                account.setImageBitmap(photo);
            }
        }
    }

    /**
     * Sends names and e-mail (and the chosen photo) to the account endpoint, updates
     * TablaDatosUser row 1 and closes the profile screen with RESULT_OK. Empty fields or an e-mail
     * without "@" only show a message.
     */
    public class sendAccountInfo extends AsyncTask<String, Void, Boolean> {

        ProgressDialog dialog;
        Activity act;
        /**
         * first_name and last_name keep the typed text for the upload and the local fallbacks.
         * firstName and lastName hold the re-encoded form that goes in the form body.
         */
        String first_name, last_name, email, firstName, lastName;

        @Override
        protected void onPreExecute() {
            // The fields are read here on the UI thread, and doInBackground only uses these
            // copies.
            act = activity;
            first_name = edtfirst.getText().toString().trim();
            last_name = edtlast.getText().toString().trim();
            email = edtmail.getText().toString().trim();
            if (first_name.equals("") || last_name.equals("") || email.equals("")) {
                Toast.makeText(ctx, ctx.getString(R.string.Donot_empty_fields), Toast.LENGTH_LONG).show();
                // A task cancelled in onPreExecute never runs doInBackground or onPostExecute. So
                // the dialog, created only after these checks, is never touched while it is null.
                cancel(true);
                return;
            }
            if (!email.contains("@")) {
                Toast.makeText(ctx, ctx.getString(R.string.Provide_valid_email), Toast.LENGTH_LONG).show();
                cancel(true);
                return;
            }
            // Sent like Account does: the UTF-8 bytes of each name, read one per character, so the
            // ISO-8859-1 form body carries the UTF-8 bytes unchanged.
            try {
                firstName = new String(first_name.getBytes("UTF-8"), "ISO-8859-1");
                lastName = new String(last_name.getBytes("UTF-8"), "ISO-8859-1");
            } catch (Exception e) {
                firstName = first_name;
                lastName = last_name;
            }
            dialog = new ProgressDialog(act);
            dialog.setMessage(ctx.getString(R.string.Loading));
            // The back key and an outside tap cannot close the dialog; only the added button can.
            // That cancel skips onPostExecute, so the screen stays open with the typed values.
            dialog.setCancelable(false);
            dialog.setButton(ProgressDialog.BUTTON_POSITIVE, ctx.getString(R.string.cancel), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface d, int which) {
                    d.dismiss();
                    sendAccountInfo.this.cancel(true);
                }
            });
            dialog.show();
        }

        @Override
        protected Boolean doInBackground(String... args) {
            ManejadorHttp manejador = new ManejadorHttp();
            String session = manejador.getSessionCookie(ctx, api_url);

            // The e-mail is sent as typed, not re-encoded like the names.
            List<NameValuePair> parametrosAccount = new ArrayList<NameValuePair>();
            parametrosAccount.add(new BasicNameValuePair("firstName", firstName));
            parametrosAccount.add(new BasicNameValuePair("lastName", lastName));
            parametrosAccount.add(new BasicNameValuePair("email", email));
            String resultado = manejador.ObtenerDatosPaginaHeader(api_url + Link, parametrosAccount, session);
            Log.e("accountInfo", resultado);

            try {
                // "account" is read as a string and parsed again, which works whether the server
                // sends an object or JSON text. A missing key or a reply that is not JSON throws,
                // and the save returns false without touching the database.
                JSONObject cuenta = new JSONObject(new JSONObject(resultado).getString("account"));
                String imageUrl = cuenta.optString("imageUrl", "");
                // The photo goes up only after the account update parsed, in a second request with
                // the same cookie. Its file name is the card number, then the typed first name,
                // then ".png", e.g. "1234Ana.png".
                if (photo_account != null) {
                    String cardNumber = cuenta.optString("cardNumber", "");
                    String respuestaImagen = manejador.SendImageUpload(photo_account, first_name, last_name, cardNumber + first_name + ".png", email, api_url + Link, session);
                    Log.e("accountImage", respuestaImagen);
                    try {
                        JSONObject cuentaImagen = new JSONObject(new JSONObject(respuestaImagen).getString("account"));
                        // An upload reply without a readable imageUrl keeps the URL from the first
                        // reply.
                        imageUrl = cuentaImagen.optString("imageUrl", imageUrl);
                    } catch (Exception e) {
                    }
                }

                ContentValues values = new ContentValues();
                // Server values win, and the typed values are used only when the reply lacks the
                // key.
                values.put("FirstName", cuenta.optString("firstName", first_name));
                values.put("LastName", cuenta.optString("lastName", last_name));
                values.put("Email", cuenta.optString("email", email));
                // An empty URL is left out, so the row keeps its stored image instead of being
                // blanked.
                if (!imageUrl.equals("")) {
                    values.put("ImageUrl", imageUrl);
                }
                SQLiteDatabase db = new BDKure(ctx, null).getWritableDatabase();
                db.update("TablaDatosUser", values, "ID=1", null);
                db.close();
                return true;
            } catch (Exception e) {
                e.printStackTrace();
                return false;
            }
        }

        @Override
        protected void onPostExecute(Boolean result) {
            // Only tasks that were not cancelled get here, so the dialog was created in
            // onPreExecute.
            dialog.dismiss();
            if (result) {
                // Finishing the host with RESULT_OK hands the outcome to whatever started it.
                act.setResult(Activity.RESULT_OK);
                act.finish();
            } else {
                Toast.makeText(ctx, ctx.getString(R.string.There_unexpected_error), Toast.LENGTH_LONG).show();
            }
        }
    }
}
