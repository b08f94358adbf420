/*
 * Hosts the profile and settings screen. It swaps an account fragment and a settings fragment in
 * the R.id.fragment container, so at most one of Frag_account and configs is non-null at a time.
 * The header buttons switch tabs, and the save icon sends whichever tab is open; the back icon and
 * the back key send it too before the activity closes. A crop result comes back through
 * onActivityResult, where saveFromUri writes the full image to external storage and passes a round
 * copy from getCroppedBitmap to the account fragment. getLocales runs on each onCreate and refills
 * the static country lists before the layout is set.
 */
package com.cynoro.fusion;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.theartofdev.edmodo.cropper.CropImage;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Locale;

public class Perfil extends AppCompatActivity {

    Button btn_profile;
    Button btn_other;
    TextView Title;
    Activity actividad;
    Fragment_account Frag_account;
    OtherConfigs configs;
    ImageView img_save;
    ImageView back;
    /**
     * Set true right after the settings are sent by the save icon, the profile tab or the back
     * key, and false whenever no settings fragment was open. The back icon finishes the activity
     * itself only while this is false.
     */
    boolean isSaved = false;
    /**
     * Static, so the lists outlive any single activity instance, and each onCreate refills them
     * through getLocales.
     */
    public static ArrayList<String> CN = new ArrayList<String>();

    public static ArrayList<String> CC = new ArrayList<String>();


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        //orientacion portrait
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);


        Typeface tf = Typeface.createFromAsset(this.getAssets(), getString(R.string.tipografia));
        Typeface tft = Typeface.createFromAsset(this.getAssets(), getString(R.string.tipografia2));

        getLocales();
        setContentView(R.layout.activity_perfil);

        actividad = this;

        //iniciar el activity_fragment en perfil
        Frag_account = new Fragment_account();
        // Built here but only added to the container at the end of onCreate, after every listener
        // is set. This instance gets the application context, while the one rebuilt by the profile
        // tab gets the activity.
        Frag_account.FragmentInit(getApplicationContext(), actividad);

        btn_profile = (Button) findViewById(R.id.btnNewst);
        btn_profile.setTypeface(tf);

        btn_other = (Button) findViewById(R.id.btnLatest);
        btn_other.setTypeface(tf);

        img_save = (ImageView) findViewById(R.id.img_save);

        Title = (TextView) findViewById(R.id.txtTitle);
        Title.setTypeface(tft);
        Title.setText(getString(R.string.Configurations));

        //buscar el boton para ir atras
        back = (ImageView) findViewById(R.id.img_back);
        back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                //realizar peticion y finalizar activity
                if (Frag_account != null)
                    Frag_account.new sendAccountInfo().execute("");

                // From the settings tab the activity finishes here only when isSaved is false. From
                // the account tab, sendAccountInfo closes it with RESULT_OK once the data is sent.
                if(configs != null && !isSaved)
                {
                    new OtherConfigs.UpdateRegions_Notifications().execute("");
                    finish();
                }
            }
        });

        //listeners del header activity_profile
        btn_profile.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // When leaving the settings tab, its values are sent before the fragment is
                // removed. configs is then nulled, so the back and save handlers treat the account
                // tab as the open one.
                if(configs != null)
                {
                    //realizar peticion configurar
                    new OtherConfigs.UpdateRegions_Notifications().execute("");

                    isSaved = true;

                    android.app.FragmentTransaction fragmentTransaction5 = getFragmentManager().beginTransaction();
                    fragmentTransaction5.remove(configs);
                    fragmentTransaction5.commit();

                    configs = null;
                }
                else
                    isSaved = false;

                // An account fragment is added only when none is shown, so tapping the active tab
                // again does not stack a second one under the "account" tag.
                if(Frag_account == null) {
                    Frag_account = new Fragment_account();
                    Frag_account.FragmentInit(Perfil.this, actividad);

                    android.app.FragmentTransaction fragmentTransaction2 = getFragmentManager().beginTransaction();
                    fragmentTransaction2.add(R.id.fragment, Frag_account, "account");
                    fragmentTransaction2.commit();
                }
                // The chosen tab gets the active background and text colour, and the other tab
                // gets the disabled pair; the settings tab mirrors this below.
                btn_profile.setBackgroundResource(R.drawable.black_perfil);
                btn_profile.setTextColor(getResources().getColor(R.color.textcolor2));
                btn_other.setBackgroundResource(R.drawable.black_perfil_disable);
                btn_other.setTextColor(Color.parseColor("#4d4a4f"));

            }
        });

        btn_other.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // Leaving the account tab drops the fragment without sending its data; only the
                // save icon, the back icon and the back key send account info.
                if(Frag_account != null) {
                    android.app.FragmentTransaction fragmentTransaction5 = getFragmentManager().beginTransaction();
                    fragmentTransaction5.remove(Frag_account);
                    fragmentTransaction5.commit();

                    Frag_account = null;
                }

                if (configs == null) {
                    configs = new OtherConfigs();
                    // The settings fragment gets the activity as its context before it is added
                    // under the "other" tag.
                    configs.getContext(Perfil.this);

                    android.app.FragmentTransaction fragmentTransaction3 = getFragmentManager().beginTransaction();
                    fragmentTransaction3.add(R.id.fragment, configs, "other");
                    fragmentTransaction3.commit();
                }

                btn_other.setBackgroundResource(R.drawable.black_perfil);
                btn_other.setTextColor(getResources().getColor(R.color.textcolor2));
                btn_profile.setBackgroundResource(R.drawable.black_perfil_disable);
                btn_profile.setTextColor(Color.parseColor("#4d4a4f"));
            }
        });


        img_save.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                //save data
                if(Frag_account != null)
                {
                    // First name, last name and email must all be non-empty before the account
                    // data is sent; otherwise a toast asks for them and nothing is sent.
                    if(!Frag_account.edtfirst.getText().toString().equals("") && !Frag_account.edtlast.getText().toString().equals("") && !Frag_account.edtmail.getText().toString().equals(""))
                        Frag_account.new sendAccountInfo().execute("");
                    else
                        Toast.makeText(Perfil.this, getString(R.string.Donot_empty_fields), Toast.LENGTH_LONG).show();
                }


                //save data
                if(configs != null)
                {
                    //realizar peticion configurar
                    new OtherConfigs.UpdateRegions_Notifications().execute("");

                    // Once the settings are saved here, a later tap on the back icon neither
                    // resends them nor finishes the activity.
                    isSaved = true;
                }
                else
                    isSaved = false;
            }
        });

        // The account tab is shown first, under the same "account" tag the profile tab uses when
        // it re-adds it.
        android.app.FragmentTransaction fragmentTransaction = getFragmentManager().beginTransaction();
        fragmentTransaction.add(R.id.fragment, Frag_account, "account");
        fragmentTransaction.commit();

    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        Log.e("OnActivityResult", "request code: " + requestCode + " resultCode: " + resultCode);
        Log.e("CropRequestCode", "" +  CropImage.CROP_IMAGE_ACTIVITY_REQUEST_CODE );
        Log.e("requestCodePositivo", "" + RESULT_OK );

        // Only the crop screen's result is handled; other request codes are just logged above.
        if (requestCode == CropImage.CROP_IMAGE_ACTIVITY_REQUEST_CODE) {
            CropImage.ActivityResult result = CropImage.getActivityResult(data);
            if (resultCode == RESULT_OK) {
                Uri resultUri = result.getUri();

                saveFromUri(resultUri);

            } else if (resultCode == CropImage.CROP_IMAGE_ACTIVITY_RESULT_ERROR_CODE) {
                // When cropping fails, the error is shown in a toast and nothing is saved.
                Exception error = result.getError();
                Toast.makeText(getApplicationContext(), "Cropping failed: " + error, Toast.LENGTH_LONG).show();

            }
        }

    }

    public void saveFromUri(Uri uri) {
        if (uri != null) {
            try {

                // The crop is loaded at full size, and the PNG written below is this whole bitmap,
                // not the round copy.
                Bitmap myBitmap = MediaStore.Images.Media.getBitmap(getContentResolver(), uri);

                // The folder is built from two string resources under external storage. If it does
                // not exist, FileOutputStream throws and the catch below only logs it.
                File directorio = new File(Environment.getExternalStorageDirectory() + getString(R.string.resources_kure) + getString(R.string.path_imgs));

                //crear el archivo
                File file = new File(directorio,  "photo_account.png");

                FileOutputStream fos = new FileOutputStream(file);
                myBitmap.compress(Bitmap.CompressFormat.PNG, 100, fos);

                // The round image uses half the height as its side. Example: a 1200x1600 crop
                // gives a side of 800, a scale factor of 1200/800 = 1.5 and a scaled size of
                // 800x1066, whose top-left 800x800 square is masked.
                Bitmap bmap = getCroppedBitmap(myBitmap, myBitmap.getHeight() / 2);

                // Sides above 700 are reduced. A side of 800 is scaled to 700x700 and then cropped
                // again with 700/2, so the image shown is 350x350.
                if(bmap.getWidth() > 700 && bmap.getHeight() > 700)
                {
                    Bitmap myAllocBitmap = Bitmap.createScaledBitmap(bmap, 700, 700, true);

                    bmap = getCroppedBitmap(myAllocBitmap, myAllocBitmap.getHeight() / 2);
                }

                // If the settings tab is open, Frag_account is null here; the call then throws and
                // the catch only logs it.
                Frag_account.account.setImageBitmap(bmap);
                Frag_account.photo_account = bmap;

                fos.flush();
                fos.close();

            } catch (Exception e) {
                Log.e("Error Perfil img", "Error: " + e);
            }
        }
    }

    /**
     * Scales the bitmap so its shorter side equals radius, then masks the top-left radius x radius
     * square with a circle. Despite its name, radius is the full side length of the square output.
     */
    public static Bitmap getCroppedBitmap(Bitmap bitmap, int radius) {
        Bitmap sbmp;

        if(bitmap.getWidth() != radius || bitmap.getHeight() != radius) {
            float smallest = Math.min(bitmap.getWidth(), bitmap.getHeight());
            float factor = smallest / radius;
            sbmp = Bitmap.createScaledBitmap(bitmap, (int)(bitmap.getWidth() / factor), (int)(bitmap.getHeight() / factor), false);
        } else {
            sbmp = bitmap;
        }

        Bitmap output = Bitmap.createBitmap(radius, radius,
                Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(output);

        Paint paint = new Paint();
        Rect rect = new Rect(0, 0, radius, radius);

        paint.setAntiAlias(true);
        paint.setFilterBitmap(true);
        paint.setDither(true);

        // Clearing to transparent first keeps everything outside the circle transparent in the
        // result.
        canvas.drawARGB(0, 0, 0, 0);
        paint.setColor(Color.parseColor("#BAB399"));
        // The circle only marks which pixels are covered. SRC_IN then keeps the bitmap's pixels
        // where the circle was drawn, so this colour itself never shows.
        canvas.drawCircle(radius / 2 + 0.7f, radius / 2 + 0.7f, radius / 2 + 0.1f, paint);
        paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
        // Source and destination are the same rect, so the top-left square of the scaled bitmap is
        // copied 1:1. Any extra width or height beyond it is dropped.
        canvas.drawBitmap(sbmp, rect, rect, paint);

        return output;
    }


    /**
     * This does not call super: on the account tab sendAccountInfo closes the activity with
     * RESULT_OK once the data is sent. On the settings tab it sends the settings and finishes.
     */
    @Override
    public void onBackPressed() {
        //realizar peticion y finalizar activity
        if (Frag_account != null)
            Frag_account.new sendAccountInfo().execute("");

        if(configs != null)
        {
            new OtherConfigs.UpdateRegions_Notifications().execute("");
            isSaved = true;
            finish();
        }
        else {
            isSaved = false;
        }

    }


    /**
     * CN and CC are parallel lists: the same index holds a country's display name and its ISO
     * code, in code order. Each call refills these static lists with one full set.
     */
    public void getLocales() {
        //get all countries
        String[] locales = Locale.getISOCountries();
        CN.clear();
        CC.clear();

        // Sorting the ISO codes fixes the order, so the names follow code order rather than
        // alphabetical order of the names.
        Arrays.sort(locales);

        for (String countryCode : locales) {

            // An empty language with only a country code gives a Locale whose display country
            // comes out in the device's default language.
            Locale locale = new Locale("", countryCode);

            CN.add(locale.getDisplayCountry());

            CC.add(locale.getCountry());
        }
    }


}
