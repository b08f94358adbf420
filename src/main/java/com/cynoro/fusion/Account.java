/*
 * Runs the account sign-up screen. The user enters a first name, last name and email, may pick and
 * crop a profile photo, and must turn on the terms switch before Submit works. Submitting starts
 * the sendAccountInfo task, which posts the fields with the session to the account endpoint. It
 * then parses the returned account JSON, uploads the photo if one was chosen, and writes one row
 * to the local SQLite table before the next screen opens. Static helpers decode, downsample and
 * circle-crop bitmaps, and the picked image is also written as photo_account.png under the app's
 * external-storage image folder.
 */
package com.cynoro.fusion;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import com.cynoro.libraries.fusion.BDKure;
import com.cynoro.libraries.fusion.ManejadorHttp;
import com.theartofdev.edmodo.cropper.CropImage;
import com.theartofdev.edmodo.cropper.CropImageView;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

public class Account extends AppCompatActivity  {
    EditText edtfirst, edtlast, edtmail;
    Switch mySwitch;
    Button submit;
    TextView txtphoto, txtTitle, termscon;
    /**
     * url_api is the API base URL from resources. phone and session come from the launching
     * intent, and session is sent with the account request and with the photo upload.
     */
    String url_api, phone, session;
    AlertDialog.Builder dialogoMonths, dialogoDays;
    ArrayList<String> months = new ArrayList<String>();
    ArrayList<String> daysFebrero, days30, days31;
    ArrayAdapter<String> adaptador;
    Typeface tf;
    String registeredOn = "";
    /**
     * Stays null until a crop succeeds. When it is set, saveDataAccount uploads it and stores the
     * returned image URLs.
     */
    Bitmap photo_account = null;
    static ImageView account;
    int month_num = 1;
    RelativeLayout rl_changeImg;
    /**
     * Appended to url_api for both the account post and the image upload, so both requests hit the
     * same endpoint.
     */
    String Link = "account?format=json";
    /**
     * Request code shared by Check_All_Permissions and onRequestPermissionsResult; the two must
     * stay equal for the result branch to run.
     */
    int REQUEST_ALL_PERMISSIONS = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        url_api = getString(R.string.url_api_kure);
        //obtenemos session y phone.
        Bundle bn = getIntent().getExtras();
        // With no extras, bn is null and getString throws. The exception is swallowed, so phone
        // and session stay null and the later requests go out without a session.
        try {
            phone = bn.getString("phone");
            session = bn.getString("session");
        }catch (Exception e){
        }

        // Both font file names come from string resources. tf is used for the inputs, buttons and
        // labels, and tf2 only for the title.
        tf = Typeface.createFromAsset(getAssets(), getString(R.string.tipografia));
        Typeface tf2 = Typeface.createFromAsset(getAssets(), getString(R.string.tipografia2));
        setContentView(R.layout.activity_account);
        rl_changeImg = (RelativeLayout) findViewById(R.id.RL_img_account);

        edtfirst = (EditText) findViewById(R.id.edtfirst);
        edtfirst.setTypeface(tf);
        edtlast = (EditText) findViewById(R.id.edtlast);
        edtlast.setTypeface(tf);
        edtmail = (EditText) findViewById(R.id.edtmail);
        edtmail.setTypeface(tf);
        txtphoto = (TextView) findViewById(R.id.txtEdit);
        txtphoto.setTypeface(tf);
        submit = (Button) findViewById(R.id.btnSubmit);
        submit.setTypeface(tf);
        txtTitle = (TextView) findViewById(R.id.txtTitle);
        txtTitle.setTypeface(tf2);
        mySwitch = (Switch) findViewById(R.id.switchAgree);
        termscon = (TextView) findViewById(R.id.termscon);
        termscon.setTypeface(tf);

        //ir al link del terminos y condiciones.
        termscon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The terms link is passed to VistaWeb through the "Link" extra.
                Intent web = new Intent(Account.this, VistaWeb.class);
                web.putExtra("Link", getString(R.string.link_termsconditions));
                startActivity(web);
            }
        });

        account = (ImageView) findViewById(R.id.imageAccount);
        // Tapping anywhere in the image area starts the crop flow. The result comes back through
        // onActivityResult.
        rl_changeImg.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                selectImage();
            }
        });

        // Submit starts grey and unchecked. setChecked(false) runs before the listener is
        // attached, so the listener does not fire for it.
        submit.setTextColor(Color.GRAY);
        mySwitch.setChecked(false);
        mySwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton v, boolean isChecked) {
                if(isChecked) {
                    submit.setTextColor(Color.WHITE);
                    submit.setEnabled(true);
                }else {
                    submit.setTextColor(Color.GRAY);
                    submit.setEnabled(false);
                }
            }
        });
        // Because the listener did not fire for the initial state, this block sets the enabled
        // state to match the switch by hand. As written, Submit ends up disabled.
        if(mySwitch.isChecked()) {
            submit.setEnabled(true);
        }else {
            submit.setEnabled(false);
        }
        submit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // validates if the fields are empty
                if (!edtfirst.getText().toString().equals("") && !edtlast.getText().toString().equals("") && !edtmail.getText().toString().equals("") ) {
                    if (edtmail.getText().toString().contains("@")) {
                        new sendAccountInfo().execute("");
                    } else {
                        Toast.makeText(Account.this, getString(R.string.Provide_valid_email), Toast.LENGTH_LONG).show();
                    }
                } else {
                    Toast.makeText(Account.this, getString(R.string.Donot_empty_fields), Toast.LENGTH_LONG).show();
                }
            }
        });

    }//OnCreate Method.

    @Override
    public void onBackPressed() {
        // Sends the whole task to the background instead of finishing this activity, so Back never
        // returns to the previous screen from here.
        moveTaskToBack(true);
    }

    private void selectImage() {
        Log.e("METODO","estamos en selectImage");
        try {
            // Opens the cropper library's activity with guidelines shown. It replies with
            // CROP_IMAGE_ACTIVITY_REQUEST_CODE, which onActivityResult handles.
            CropImage.activity(null).setGuidelines(CropImageView.Guidelines.ON).start(this);
        }catch (Exception e) {
            Log.e("ERROR ACCOUNT", e.toString());
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // handle result of CropImageActivity
        if (requestCode == CropImage.CROP_IMAGE_ACTIVITY_REQUEST_CODE) {
            CropImage.ActivityResult result = CropImage.getActivityResult(data);
            if (resultCode == RESULT_OK) {
                saveFromUri(result.getUri());
            } else if (resultCode == CropImage.CROP_IMAGE_ACTIVITY_RESULT_ERROR_CODE) {
                Toast.makeText(getApplicationContext(), "Cropping failed: " + result.getError(), Toast.LENGTH_LONG).show();
            }
        }
    }

    public void saveFromUri(Uri result_uri) {
        if(result_uri != null) {
            try {
                // Loads the cropped image from its URI and writes it at full size to
                // photo_account.png. A circle-cropped copy becomes photo_account and the on-screen
                // picture. Any failure is only logged, and photo_account keeps its previous value.
                Bitmap bmget = MediaStore.Images.Media.getBitmap(this.getContentResolver(), result_uri);
                File folderpath = new File(Environment.getExternalStorageDirectory() + getString(R.string.resources_kure) + getString(R.string.path_imgs));
                File filepath = new File(folderpath, "photo_account.png");
                FileOutputStream fos = new FileOutputStream(filepath);
                bmget.compress(Bitmap.CompressFormat.PNG, 100, fos);
                // The diameter passed is half the image height. For an 800x600 crop it is 300, so
                // the shown and uploaded photo is a 300x300 circle.
                photo_account = getCroppedBitmap(bmget, bmget.getHeight()/2);
                account.setImageBitmap(photo_account);
                fos.flush();
                fos.close();
            } catch (Exception e) {
                Log.e("Error Perfil img", "Error: " + e);

            }
        }
    }

    public  static Bitmap getCroppedBitmap(Bitmap bitmap, int radius) {
        // Scales the image so its shorter side equals radius. For 800x600 with radius 300,
        // smallest is 600 and factor is 2, giving 400x300. Despite its name, radius is used as the
        // output's width and height.
        if (bitmap.getWidth() != radius || bitmap.getHeight() != radius) {
            float smallest = Math.min(bitmap.getWidth(), bitmap.getHeight());
            float factor = smallest / radius;
            bitmap = Bitmap.createScaledBitmap(bitmap, (int)(bitmap.getWidth() / factor), (int)(bitmap.getHeight() / factor), false);
        }

        Bitmap output = Bitmap.createBitmap(radius, radius,
                Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(output);

        final Paint paint = new Paint();
        final Rect rect = new Rect(0, 0, radius, radius);

        paint.setAntiAlias(true);
        paint.setFilterBitmap(true);
        paint.setDither(true);
        canvas.drawARGB(0, 0, 0, 0);
        paint.setColor(Color.parseColor("#BAB399"));
        // The circle is centred near radius/2 with a radius just over radius/2, so it touches or
        // slightly passes the square's edges and leaves no gap at the border.
        canvas.drawCircle(radius/2+0.7f, radius/2+0.7f, radius/2+0.1f, paint);
        // SRC_IN keeps the bitmap's pixels only where the circle was painted, so everything
        // outside the circle stays transparent.
        paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
        // Source and destination are both the radius-square at the origin, so the top-left square
        // of the scaled image is used. For the 400x300 example that is x 0 to 300.
        canvas.drawBitmap(bitmap, rect, rect, paint);

        return output;
    }

    public void saveFromCamera() {
        File file = new File(Environment.getExternalStorageDirectory() + getString(R.string.resources_kure) +getString(R.string.path_imgs));
        // Looks for photo_account.png in the image folder. If it is not there, file still points
        // at the folder itself, decoding that path yields no bitmap, and the inner catch logs the
        // resulting error.
        for (File temp : file.listFiles()) {
            if (temp.getName().equals("photo_account.png")) {
                file = temp;
                break;
            }
        }
        try {
            // Decodes with downsampling so neither side is needlessly above about 750 pixels. It
            // then rewrites the same file as PNG and shows the uncropped bitmap.
            Bitmap bm = decodeSampledBitmapFromResource(file.getAbsolutePath(), 750, 750);
            File folderpath = new File(Environment.getExternalStorageDirectory() + getString(R.string.resources_kure) + getString(R.string.path_imgs));
            File filepath = new File(folderpath, "photo_account.png");
            try {
                FileOutputStream fos = new FileOutputStream(filepath);
                bm.compress(Bitmap.CompressFormat.PNG, 100, fos);
                fos.flush();
                fos.close();
                account.setImageBitmap(bm);
                photo_account = bm;
            } catch (Exception e) {
                Log.e("Error Perfil img", "Error: " + e);
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static int calculateInSampleSize(BitmapFactory.Options options, int reqWidth, int reqHeight) {
        int height = options.outHeight;
        int width = options.outWidth;
        int inSampleSize = 1;

        // Returns a power of two. For a 4000x3000 image and a 750x750 target, the halves are 2000
        // and 1500. With size 1, 1500 > 750 and 2000 > 750, so it becomes 2; then 1500/2 = 750 is
        // not above 750, so 2 is returned and the decode is 2000x1500.
        if (height > reqHeight || width > reqWidth) {
            int halfHeight = height / 2;
            int halfWidth = width / 2;
            // The loop stops as soon as either halved side would drop to the target or below, so
            // both decoded sides stay at least the requested size.
            while ((halfHeight / inSampleSize) > reqHeight && (halfWidth / inSampleSize) > reqWidth) {
                inSampleSize *= 2;
            }
        }

        return inSampleSize;
    }

    public static Bitmap decodeSampledBitmapFromResource(String path, int reqWidth, int reqHeight) {

        // First decode with inJustDecodeBounds=true to check dimensions
        final BitmapFactory.Options options = new BitmapFactory.Options();
        // This first pass only fills outWidth and outHeight, without allocating pixels.
        // calculateInSampleSize depends on those values, so it must run before the real decode.
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(path, options);

        // Calculate inSampleSize
        options.inSampleSize = calculateInSampleSize(options, reqWidth, reqHeight);

        // Decode bitmap with inSampleSize set
        options.inJustDecodeBounds = false;
        return BitmapFactory.decodeFile(path, options);
    }

    public void saveFromGallery(Intent data) {
        // Turns the gallery content URI into a file path through getPath, then decodes, saves and
        // shows it the same way as saveFromCamera, without a circle crop.
        Bitmap bm = decodeSampledBitmapFromResource(getPath(data.getData(), this), 750, 750);
        File folderpath = new File(Environment.getExternalStorageDirectory() + getString(R.string.resources_kure) + getString(R.string.path_imgs));
        File filepath = new File(folderpath, "photo_account.png");
        try {
            FileOutputStream fos = new FileOutputStream(filepath);
            bm.compress(Bitmap.CompressFormat.PNG, 100, fos);
            account.setImageBitmap(bm);
            photo_account = bm;
            fos.flush();
            fos.close();
        } catch (Exception e) {
            Log.e("Error Perfil img", "Error: " + e);
        }
    }

    public Bitmap setUpImageAccount(Bitmap bitmap) {
        // The fotocontorno drawable is used only for its size. The input is scaled to that size
        // and masked to a centred circle whose diameter is the frame's width.
        Bitmap profile = BitmapFactory.decodeResource(this.getResources(), R.drawable.fotocontorno);
        Bitmap mutableBitmap = profile.copy(profile.getConfig(), true);
        Bitmap newBitmap = bitmap.copy(bitmap.getConfig(), true);
        newBitmap = Bitmap.createScaledBitmap(newBitmap, mutableBitmap.getWidth(), mutableBitmap.getHeight(), true);
        Bitmap output = Bitmap.createBitmap(mutableBitmap.getWidth(), mutableBitmap.getHeight(), mutableBitmap.getConfig());
        Canvas canvas = new Canvas(output);

        final Paint paint = new Paint();
        paint.setAntiAlias(true);
        final Rect rect = new Rect(0, 0, mutableBitmap.getWidth(), mutableBitmap.getHeight());

        canvas.drawARGB(0, 0, 0, 0);
        // The default Paint is opaque, so the circle acts as a full-strength mask for the SRC_IN
        // draw that follows.
        canvas.drawCircle(output.getWidth() / 2, output.getHeight() / 2, output.getWidth() / 2, paint);
        paint.setXfermode(new android.graphics.PorterDuffXfermode(android.graphics.PorterDuff.Mode.SRC_IN));

        canvas.drawBitmap(newBitmap, rect, rect, paint);
        return output;
    }

    public String getPath(Uri uri, Activity activity) {
        String[] projection = {MediaStore.MediaColumns.DATA};
        // Reads the file path from the media DATA column of the first row. managedQuery ties the
        // cursor to this activity's lifecycle, and a URI with no DATA column makes
        // getColumnIndexOrThrow throw.
        Cursor cursor = activity.managedQuery(uri, projection, null, null, null);
        int column_index = cursor.getColumnIndexOrThrow(MediaStore.MediaColumns.DATA);
        cursor.moveToFirst();
        return cursor.getString(column_index);
    }

    /**
     * Parses the server reply and stores it locally. The reply must hold an "account" object with
     * phone, cardType, firstName, lastName, email, registeredOn and envoyStatus; if any is
     * missing, the JSONException path returns false and nothing is saved.
     */
    public boolean saveDataAccount(String resultado) {
        JSONObject jsonDatosFiltrados, jsonAccount, imageUrl_cardImageUrl;
        String accountDatos;
        String phone_DB, cardType_DB, firstName_DB, lastName_DB, email_DB, imageUrl_DB = "", cardImageUrl_DB = "", registeredOn_DB, envoyStatus_DB, birthDate_DB, skype_DB, linkedInUrl_DB, twitterUrl_DB, facebookUrl_DB, altPhone_DB, cardNumber_DB;
        try {
            jsonDatosFiltrados = new JSONObject(resultado);
            accountDatos = jsonDatosFiltrados.getString("account");
            jsonAccount = new JSONObject(accountDatos);
            phone_DB = jsonAccount.getString("phone");
            cardType_DB = jsonAccount.getString("cardType");
            firstName_DB = jsonAccount.getString("firstName");
            lastName_DB = jsonAccount.getString("lastName");
            email_DB = jsonAccount.getString("email");
            registeredOn_DB = jsonAccount.getString("registeredOn");
            envoyStatus_DB = jsonAccount.getString("envoyStatus");
            // Each optional field is read in its own try, so a missing key becomes an empty string
            // instead of failing the whole parse.
            try{
                birthDate_DB = jsonAccount.getString("birthDate");
            }catch (Exception e){
                birthDate_DB = "";
            }

            try{
                skype_DB = jsonAccount.getString("skype");
            }catch (Exception e){
                skype_DB = "";
            }

            try{
                linkedInUrl_DB = jsonAccount.getString("linkedInUrl");
            }catch (Exception e){
                linkedInUrl_DB = "";
            }

            try{
                twitterUrl_DB = jsonAccount.getString("twitterUrl");
            }catch (Exception e){
                twitterUrl_DB = "";
            }

            try{
                facebookUrl_DB = jsonAccount.getString("facebookUrl");
            }catch (Exception e){
                facebookUrl_DB = "";
            }

            try{
                altPhone_DB = jsonAccount.getString("altPhone");
            }catch (Exception e){
                altPhone_DB = "";
            }

            try{
                cardNumber_DB = jsonAccount.getString("cardNumber");
            }catch (Exception e){
                cardNumber_DB = "";
            }

            try{
                cardImageUrl_DB = jsonAccount.getString("cardImageUrl");
            }catch (Exception e){
                cardImageUrl_DB = "";
            }

            BDKure kure = new BDKure(this, null);
            SQLiteDatabase dbKure = kure.getWritableDatabase();
            ContentValues values = new ContentValues();
            //guardamos públicamente el id del usuario
            values.put("ID", "1");
            values.put("FirstName", firstName_DB);
            values.put("LastName", lastName_DB);
            // CardNumber takes scanCode when the reply has it and falls back to cardNumber
            // otherwise.
            values.put("CardNumber", jsonAccount.optString("scanCode", cardNumber_DB));
            values.put("CardType", cardType_DB);
            values.put("FileName", "photo_account.png");
            values.put("RegisteredOn", registeredOn_DB);
            // UpdatedOn starts equal to RegisteredOn, because the reply's registeredOn is the only
            // timestamp read here.
            values.put("UpdatedOn", registeredOn_DB);
            values.put("BirthDate", birthDate_DB);
            values.put("Email", email_DB);
            values.put("Phone", phone_DB);
            values.put("AltPhone", altPhone_DB);
            values.put("Facebook", facebookUrl_DB);
            values.put("Twitter", twitterUrl_DB);
            values.put("LinkedIn", linkedInUrl_DB);
            values.put("Skype", skype_DB);
            values.put("EnvoysStatus", envoyStatus_DB);
            values.put("City", "");
            values.put("State", "");
            values.put("Country", "");

            ManejadorHttp manejador = new ManejadorHttp();
            // This upload runs on the task's background thread, since saveDataAccount is called
            // from doInBackground.
            if (photo_account != null) {
                // The upload file name is the cardNumber field plus the first name plus ".png",
                // even when CardNumber above came from scanCode.
                String respuestaImagen = manejador.SendImageUpload(photo_account, firstName_DB, lastName_DB, cardNumber_DB + firstName_DB + ".png", email_DB, url_api + Link, session);
                try {
                    imageUrl_cardImageUrl = new JSONObject(respuestaImagen);
                    JSONObject cuenta = new JSONObject(imageUrl_cardImageUrl.getString("account"));
                    try {
                        imageUrl_DB = cuenta.getString("imageUrl");
                    } catch (Exception e) {
                        imageUrl_DB = "";
                    }
                    try {
                        cardImageUrl_DB = cuenta.getString("cardImageUrl");
                    } catch (Exception e) {
                        cardImageUrl_DB = "";
                    }
                    values.put("ImageUrl", imageUrl_DB);
                    values.put("CardImageUrl", cardImageUrl_DB);
                } catch (Exception e) {
                }
                Log.e("salio del metodo", respuestaImagen);
            }else{
                values.put("ImageUrl", "");
                values.put("CardImageUrl", cardImageUrl_DB);
            }

            // The row goes into TablaDatosUser with the values gathered above, and the database is
            // closed before returning.
            dbKure.insert("TablaDatosUser", null, values);
            dbKure.close();
            return true;
        } catch (JSONException e) {
            e.printStackTrace();
            return false;
        }
    }


    public void ShowMessage(){
        // Shown by onPostExecute when saveDataAccount returns false.
        Toast.makeText(this, getString(R.string.There_unexpected_error), Toast.LENGTH_LONG).show();
    }

    public void EliminarFotoTemporal(String fotoPerfil) {
        // The folder path and file name are joined with no separator. Unlike the File(parent,
        // child) calls above, this only finds the file if the path_imgs resource ends with one.
        File dir = new File(Environment.getExternalStorageDirectory() + getString(R.string.resources_kure) + getString(R.string.path_imgs) + fotoPerfil);
        if (dir.exists()) {
            if (dir.delete()) {
                System.out.println("file Deleted :" + fotoPerfil);
            } else {
                System.out.println("file not Deleted :" + fotoPerfil);
            }
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Deletes the stored photo for this request code whatever grantResults holds.
        if (requestCode == REQUEST_ALL_PERMISSIONS) {
            EliminarFotoTemporal("photo_account.png");
        }
    }

    /**
     * Runs the submit. onPreExecute shows a blocking dialog and reads the fields, doInBackground
     * posts them and saves the reply, and onPostExecute closes the dialog and moves on or shows an
     * error.
     */
    public class sendAccountInfo extends AsyncTask<String, Void, Boolean>{

        ProgressDialog dialog;
        String first_name, last_name, email, firstName, LastName;
        @Override
        protected void onPreExecute() {
            dialog = new ProgressDialog(Account.this);
            dialog.setMessage(Account.this.getString(R.string.Loading));
            dialog.setCancelable(false);
            // The dialog cannot be dismissed by Back, so this button is the only way out.
            // Cancelling the task means onPostExecute is not called, so the user stays on this
            // screen.
            dialog.setButton(ProgressDialog.BUTTON_POSITIVE, getString(R.string.cancel), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                    sendAccountInfo.this.cancel(true);
                }
            });
            dialog.show();
            // The text is read here on the UI thread, because doInBackground must not touch the
            // views.
            first_name = edtfirst.getText().toString();
            last_name = edtlast.getText().toString();
            email = edtmail.getText().toString();

            try {
                // getBytes uses the platform default charset, and each resulting byte then becomes
                // one ISO-8859-1 character. If that default is UTF-8, "José" turns into "JosÃ©".
                // The email is sent unchanged.
                firstName = new String(first_name.getBytes(), "ISO-8859-1");
                LastName = new String(last_name.getBytes(), "ISO-8859-1");
            } catch (Exception e) {
            }
        }

        @Override
        protected Boolean doInBackground(String... baseUrl) {
            // The form fields are sent as name-value pairs named firstName, lastName and email.
            List<NameValuePair> parametrosAccount = new ArrayList<NameValuePair>();
            ManejadorHttp manejador = new ManejadorHttp();
            NameValuePair pair1 = new BasicNameValuePair("firstName", firstName);
            NameValuePair pair2 = new BasicNameValuePair("lastName", LastName);
            NameValuePair pair3 = new BasicNameValuePair("email", email);
            parametrosAccount.add(pair1);
            parametrosAccount.add(pair2);
            parametrosAccount.add(pair3);

            // Sends the pairs with the session header to the account endpoint, then hands the raw
            // reply to saveDataAccount, whose return value decides onPostExecute's branch.
            String resultado = manejador.ObtenerDatosPaginaHeader(url_api + Link, parametrosAccount, session);
            Log.e("accountInfo", resultado);
           return saveDataAccount(resultado);
        }
        @Override
        protected void onPostExecute(Boolean result) {
            dialog.dismiss();
                // On success the next screen is started with the session and this activity
                // finishes. On failure a generic error toast is shown and the form stays filled
                // in.
                if(result) {
                    if("Yucatorio".equals("Yucatorio") || "Yucatorio".equals("LanohaNurSeries") || "Yucatorio".equals("Fusionsummit") || "Yucatorio".equals("FusionResidential") || "Yucatorio".equals("StevestonVillage")){
                        Intent intent = new Intent( Account.this, MainKure.class);
                        intent.putExtra("session", session);
                        startActivity(intent);
                        finish();
                    }else {
                        Intent intent = new Intent(Account.this, Envoy_points.class);
                        intent.putExtra("session", session);
                        startActivity(intent);
                        finish();
                    }
                }else{
                    ShowMessage();
                }
        }
    }

    public void Check_All_Permissions(){
        // checkSelfPermission returns 0 for granted and -1 for denied. The four results therefore
        // add up to 0 only when all four permissions are granted; otherwise all four are requested
        // together.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA) +
                ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) +
                ContextCompat.checkSelfPermission(this, Manifest.permission.READ_CONTACTS) +
                ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(this,
                    new String[]{Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_CONTACTS, Manifest.permission.ACCESS_FINE_LOCATION},
                    REQUEST_ALL_PERMISSIONS);
        }
    }

}
