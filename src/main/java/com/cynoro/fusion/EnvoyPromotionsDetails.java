/*
 * Shows one envoy invite promotion, loaded from the local TablaDatosEnvoyInvite table by the "id"
 * extra, with two tabs that swap a details fragment and a members fragment in the same container.
 * onCreate fills list_invites through getEnvoyInvites before any view is used, and every later
 * read takes its first row. The tab buttons run getInviteFragment, whose onPostExecute swaps the
 * fragments on the UI thread; the details tab also rebuilds the share footer through setFooter.
 * The footer's buttons hand the shared fields title, img, info and link_to_share to the Facebook,
 * Twitter, image-chooser, SMS and email share paths.
 */
package com.cynoro.fusion;

import android.app.FragmentTransaction;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.support.v7.app.AppCompatActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.FacebookSdk;
import com.facebook.share.Sharer;
import com.facebook.share.model.ShareLinkContent;
import com.facebook.share.widget.ShareDialog;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.WriterException;
import com.cynoro.libraries.fusion.Adapter_Locations;
import com.cynoro.libraries.fusion.BDKure;
import com.cynoro.libraries.fusion.Container_EnvoyInvites;
import com.cynoro.libraries.fusion.container_locations;
import com.twitter.sdk.android.core.TwitterAuthConfig;
import com.twitter.sdk.android.core.TwitterCore;
import com.twitter.sdk.android.tweetcomposer.TweetComposer;

import io.fabric.sdk.android.Fabric;

import java.io.File;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;

public class EnvoyPromotionsDetails extends AppCompatActivity {
    String id = "";
    Button btn_details, btn_redeems;
    Fragment_details_invite fdi;
    Fragment_MembersByID fmby;
    TextView Title;
    ImageView back;
    ShareDialog shareDialog;
    ArrayList<Container_EnvoyInvites> list_invites;
    View footer;
    Bitmap qr_share;
    String qr_share_string;
    Bitmap qr;
    String qr_string, link_to_share;
    ProgressBar barr;
    Adapter_Locations locations_adapter;
    ArrayList<container_locations> container_loc = new ArrayList<>();
    RelativeLayout padre_container, fragment;
    /**
     * True while the details tab is selected and false for the redeems tab; each tab click stores
     * it and passes it to getInviteFragment.
     */
    boolean wichButton = true;
    RelativeLayout rl_social;
    TextView lblPromo, lbl_social;
    ImageView img_invite;
    TextView lbl_expire, txt_expire, lbl_info, txt_info, lbl_regionstate;
    /**
     * Share payload read by the footer buttons at click time; onCreate sets img and title from the
     * first invite row.
     */
    String img = "", title = "", states = "", info = "";
    ImageView btnF, btnT, btnI, btnE, btnM;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        //Evitar que se voltee cuando se acaba de abrir una actividad...
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        //Le decimos que tipo de letra queremos utilizar
        Typeface myTypeface = Typeface.createFromAsset(getAssets(), getString(R.string.tipografia));
        //Recibimos el Id de la promocion a mostrar
        id = getIntent().getExtras().getString("id");
        // This must run before any list_invites.get(0) below. Every later read needs at least one
        // row in TablaDatosEnvoyInvite with this Id, so without one the screen closes.
        if (getEnvoyInvites(id)) {
            finish();
            return;
        }
        setContentView(R.layout.activity_envoy_promotions_details);
        //facebook
        FacebookSdk.sdkInitialize(getApplicationContext());
        shareDialog = new ShareDialog(this);
        CallbackManager callbackManager = CallbackManager.Factory.create();
        // All three callbacks are empty, so the outcome of a Facebook share is ignored.
        shareDialog.registerCallback(callbackManager, new FacebookCallback<Sharer.Result>() {
            @Override
            public void onSuccess(Sharer.Result result) {

            }

            @Override
            public void onCancel() {

            }

            @Override
            public void onError(FacebookException e) {

            }
        });

        TwitterAuthConfig authConfig = new TwitterAuthConfig(
                "consumerKey",
                "consumerSecret");
        // Registers the Twitter core and tweet composer kits with Fabric for this activity.
        Fabric.with(this, new TwitterCore(authConfig), new TweetComposer());

        btn_details = (Button) findViewById(R.id.btnNewst);
        btn_details.setTypeface(myTypeface);
        btn_redeems = (Button) findViewById(R.id.btnLatest);
        btn_redeems.setTypeface(myTypeface);
        Title = (TextView) findViewById(R.id.txtTitle);
        Title.setTypeface(myTypeface);
        // list_invites has at least one row here because onCreate already returned on an empty
        // result.
        Title.setText(list_invites.get(0).getTitle());
        back = (ImageView) findViewById(R.id.img_back);
        back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        // Details tab: records the choice, requests the details fragment and restyles both buttons
        // so the selected one gets the black_perfil background.
        btn_details.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                wichButton = true;
                new getInviteFragment().execute(wichButton);
                btn_details.setBackgroundResource(R.drawable.black_perfil);
                btn_details.setTextColor(getResources().getColor(R.color.textcolor2));
                btn_redeems.setBackgroundResource(R.drawable.black_perfil_disable);
                btn_redeems.setTextColor(Color.parseColor("#4d4a4f"));
            }
        });
        // Redeems tab mirrors the details handler with the two button styles swapped.
        btn_redeems.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                wichButton = false;
                new getInviteFragment().execute(wichButton);
                btn_redeems.setBackgroundResource(R.drawable.black_perfil);
                btn_redeems.setTextColor(Color.parseColor("#4d4a4f"));
                btn_details.setBackgroundResource(R.drawable.black_perfil_disable);
                btn_details.setTextColor(getResources().getColor(R.color.textcolor2));
            }
        });
        link_to_share = list_invites.get(0).getShareableUrl();
        img = list_invites.get(0).getQRImage();
        title = list_invites.get(0).getTitle();
         // Shows the details tab at start, the same as a details click but without restyling the
         // buttons.
         new getInviteFragment().execute(true);

    }

    //se comparte en FB
    public void FacebookShare(String title, String description, String url, String image){
        if (ShareDialog.canShow(ShareLinkContent.class)) {
            ShareLinkContent linkContent = new ShareLinkContent.Builder()
                    .setContentTitle(title)
                    .setContentDescription(
                            description)
                    .setContentUrl(Uri.parse(url))
                    .setImageUrl(Uri.parse(image))
                    .build();
            shareDialog.show(linkContent);
        }else{
            Toast.makeText(getApplicationContext(),
                    "Error sharing in Facebook, do you have the app installed?",
                    Toast.LENGTH_LONG).show();
        }
    }

    /**
     * The background step only echoes its flag; the real work is in onPostExecute, which runs on
     * the UI thread where fragment transactions belong. true selects details, false selects
     * redeems.
     */
    public class getInviteFragment extends AsyncTask<Boolean, String, Boolean> {

        @Override
        protected Boolean doInBackground(Boolean... params) {
            return params[0];
        }

        @Override
        protected void onPostExecute(Boolean aBoolean) {
            FragmentTransaction transaction = getFragmentManager().beginTransaction();

            if (aBoolean){//si es true el boton es details, si no es redeems
                // A fresh footer is inflated on every details selection, before the fragment
                // check, so its share buttons are wired even when fdi already exists.
                setFooter();
                footer.setVisibility(View.VISIBLE);
                // The details fragment is created once and gets the first invite's expiry,
                // description, usage counts, image and the footer; later details clicks reuse it.
                if (fdi == null){
                    fdi = new Fragment_details_invite();
                    fdi.initFragmentDetailsInvite(list_invites.get(0).getExpiresOn(),
                            list_invites.get(0).getDescription(),
                            list_invites.get(0).getInvitesUsed(),
                            list_invites.get(0).getInvitesTotal(),
                            list_invites.get(0).getImage(),
                            EnvoyPromotionsDetails.this, footer);
                    transaction.add(R.id.fragment, fdi, "details");
                }

                // Removing the other fragment and clearing its reference lets the next redeems
                // click build a new one.
                if (fmby != null){
                    transaction.remove(fmby);
                    fmby = null;
                }
                transaction.commit();
            }else {
                if (fmby == null){
                    fmby = new Fragment_MembersByID();
                    // The members fragment is keyed by the invite's ID value from the first row.
                    fmby.initFragment_Members(EnvoyPromotionsDetails.this, list_invites.get(0).getID());
                    transaction.add(R.id.fragment, fmby, "redeems");
                }

                // Clearing fdi and footer here means a return to details builds both again.
                if (fdi != null){
                    transaction.remove(fdi);
                    fdi = null;
                    footer = null;
                }
                transaction.commit();
            }

        }
    }

    /**
     * Inflates the share footer with no parent and wires its five buttons; each listener reads the
     * activity fields only when clicked, so values set later are the ones shared.
     */
    public void setFooter(){
        Typeface myTypeface = Typeface.createFromAsset(getAssets(), getString(R.string.tipografia));
        footer = LayoutInflater.from(getApplicationContext()).inflate(R.layout.footer_details_promotions, null);
        rl_social = (RelativeLayout) footer.findViewById(R.id.rl_social);
        btnF = (ImageView) footer.findViewById(R.id.img_share_face);
        btnT = (ImageView) footer.findViewById(R.id.img_share_twt);
        btnI = (ImageView) footer.findViewById(R.id.img_share_insta);
        btnM = (ImageView) footer.findViewById(R.id.img_share_sms);
        btnE = (ImageView) footer.findViewById(R.id.img_share_email);
        // ********************Barra de social**************************
        lbl_social = (TextView) footer.findViewById(R.id.lbl_social);
        lbl_social.setTypeface(myTypeface);
        btnF.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                FacebookShare(title, info, link_to_share, img);
            }
        });
        btnT.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                PublicarEnTwitterEvents(img);
            }
        });
        btnI.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ShareInstagramStores(img);
            }
        });
        btnM.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // ACTION_VIEW on the bare sms: scheme opens a messaging app with only the body
                // filled in and no recipient.
                Intent sendIntent = new Intent(Intent.ACTION_VIEW);
                sendIntent.setData(Uri.parse("sms:"));
                sendIntent.putExtra("sms_body", "     " + link_to_share + " - " + getString(R.string.app_name) + " app - Invites");
                startActivity(sendIntent);
            }
        });
        btnE.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // An empty mailto address leaves the recipient blank, and ACTION_SENDTO with
                // mailto limits the chooser to email apps.
                Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.fromParts(
                        "mailto", "", null));
                intent.putExtra(Intent.EXTRA_SUBJECT, title);
                intent.putExtra(Intent.EXTRA_TEXT, "     " + link_to_share + " - " + getString(R.string.app_name) + " app - Invites");
                startActivity(Intent.createChooser(intent, "Send email..."));
            }
        });

    }

    /**
     * Loads every row whose Id matches into a new list_invites and returns true when there are
     * none, so true means nothing to show. Columns are read by position 0 to 10, with column 5
     * holding the end date that is reformatted before the row is stored.
     */
    public boolean getEnvoyInvites(String id){
        BDKure BD = new BDKure(this, null);
        SQLiteDatabase myDB = BD.getReadableDatabase();
        Cursor cursor = myDB.rawQuery("Select * from TablaDatosEnvoyInvite Where Id = ?", new String[]{String.valueOf(id)});
        list_invites = new ArrayList<Container_EnvoyInvites>();
        if (cursor.moveToFirst()){
            do{
                String end_date = cursor.getString(5);
                try {
                    //Se deja la fecha como "dia mes fecha, año"
                    end_date = new SimpleDateFormat("yyyy-MM-dd").parse(end_date).toString();
                    end_date = end_date.replace("Z", "");
                    String[] dateParts = end_date.split(" 00:00:00 ");
                    end_date = dateParts[0];
                    end_date += ", " + dateParts[1].split(" ")[1];
                } catch (ParseException e) {
                    e.printStackTrace();
                }
                // The final constructor argument is false for every row loaded here.
                list_invites.add(new Container_EnvoyInvites(cursor.getString(0), cursor.getString(1), cursor.getString(2),
                        cursor.getString(3), cursor.getString(4), end_date, cursor.getString(6),
                        cursor.getString(7), cursor.getString(8), cursor.getString(9), cursor.getString(10), false));


            }while (cursor.moveToNext());
            return false;
        }else{
            return true;
        }
    }

    //Se comparte la imagen con un selector de apps
    public void ShareInstagramStores(String img) {
        String[] urlSplit = img.split("/");
        String imageName = urlSplit[urlSplit.length - 1];
        String internal_dir = Environment.getExternalStorageDirectory() +
                getString(R.string.resources_kure) + getString(R.string.path_imgs);
        Intent sts = new Intent(Intent.ACTION_SEND);
        sts.setType("image/*");
        File _file_img = new File(internal_dir, imageName);
        if (_file_img.exists()) {
            sts.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(_file_img));
        }else {
            sts.putExtra(Intent.EXTRA_STREAM, Uri.parse(img));
        }
        sts.putExtra(Intent.EXTRA_TEXT, "     " + link_to_share + " - " + getString(R.string.app_name) + " app - Invites");
        sts.putExtra(Intent.EXTRA_TITLE, title);
        try{
            startActivity(Intent.createChooser(sts, "Share to"));
        }catch(Exception e){
            Toast.makeText(EnvoyPromotionsDetails.this, getString(R.string.Instagram_app_not_found), Toast.LENGTH_LONG).show();
        }
    }


    /**
     * Finds the image the same way as ShareInstagramStores, then asks the package manager which
     * apps accept this send intent and makes the intent explicit for the first one whose package
     * starts with com.twitter.android.
     */
    public void PublicarEnTwitterEvents(String imgs){
        String internal_dir = Environment.getExternalStorageDirectory() +
                getString(R.string.resources_kure) + getString(R.string.path_imgs);
        String[] urlSplit = imgs.split("/");
        String imageName = urlSplit[urlSplit.length - 1];
        File path = new File(internal_dir, imageName);
        Intent intent = new Intent(android.content.Intent.ACTION_SEND);
        intent.setType("*/*");
        intent.putExtra(Intent.EXTRA_TEXT, "    " + link_to_share + " - " + getString(R.string.app_name) + " app - Invites");
        if (path.exists()) {
            intent.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(path));
        }else{
            intent.putExtra(Intent.EXTRA_STREAM, Uri.parse(imgs));
        }
        PackageManager pm = getPackageManager();
        List<ResolveInfo> activityList = pm.queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY);
        boolean existTwitter = false;
        for (final ResolveInfo app : activityList) {
            // break keeps the first matching Twitter activity when several are listed.
            if (app.activityInfo.packageName.startsWith("com.twitter.android")) {
                existTwitter = true;
                final ActivityInfo activity = app.activityInfo;
                intent.setClassName(activity.packageName, activity.name);
                break;
            }
        }
        if (existTwitter){
            startActivity(intent);
        }else{
            // Without the Twitter app, the web tweet page is opened, and this intent carries
            // neither the link nor the image.
            Intent webIntent = new Intent( Intent.ACTION_VIEW,
                    Uri.parse("https://twitter.com/intent/tweet"));
            startActivity(webIntent);
        }
    }

    /**
     * Encodes id into a 500-pixel QR bitmap through QRCodeEncoder; on WriterException it returns
     * the white logo drawable instead.
     */
    public Bitmap ObtenerImgQR(String id){
        Bitmap qrBitmap=null;
        QRCodeEncoder qrCodeEncoder = new QRCodeEncoder(id,
                null,
                "TEXT_TYPE",
                BarcodeFormat.QR_CODE.toString(), 500);
        try {
            qrBitmap = qrCodeEncoder.encodeAsBitmap();

        } catch (WriterException e) {
            e.printStackTrace();
            qrBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.kure_logo_white);
        }
        return qrBitmap;
    }

}
