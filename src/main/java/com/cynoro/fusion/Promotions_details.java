/*
 * Shows one promotion's detail screen: the promotion row and its store locations are read from a
 * local SQLite database, a QR image and its code load in a background task, and footer icons share
 * the promotion through Facebook, Twitter, Instagram, SMS or email. onCreate finds the header and
 * footer views, then setPromotionDetail fills the header and appends stores to container_loc, and
 * only then ShowResults attaches the adapter over that list. Share results return through
 * onActivityResult keyed by request codes 1 to 4, and each is reported to the web service by an
 * AppAction task, which first obtains a session id through getSessionCookie. Tapping a store row
 * opens the map screen with that store's coordinates.
 */
package com.cynoro.fusion;

import android.Manifest;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.FileProvider;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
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
import com.cynoro.libraries.fusion.ManejadorHttp;
import com.cynoro.libraries.fusion.container_locations;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONObject;

/**
 * Views, intent values and the store list are kept as fields so the click listeners, database
 * loaders and background tasks can all reach them.
 */
public class Promotions_details extends AppCompatActivity {

    /**
     * Filled from the launching intent's extras in onCreate; states arrives as a bracketed comma
     * list such as "[3,5]" and is rewritten in place by setPromotionDetail.
     */
    String id = "", title = "", states = "", img= "", info= ""; // intent's parameters
    ImageView back;
    TextView Title,txt_info,txt_expire,code, lblPromo, lbl_regionstate, lbl_social, lbl_expire, lbl_info;
    ProgressBar barr;
    ImageView img_qr, btnF, btnT, btnI, btnM, btnE;
    ListView locations;
    Adapter_Locations locations_adapter;
    RelativeLayout rl_social;
    /**
     * qr_string is the text the QR is built from (database column 6); link_to_share comes from
     * column 7 and starts the text of the SMS, email, Twitter and Instagram messages, and is the
     * content URL for Facebook.
     */
    String qr_string,qr_share_string, link_to_share;
    Bitmap qr,qr_share;



    //Facebook share dialog
    ShareDialog shareDialog;


    //webservice
    String api_url="", app_action_url ="/action?format=json";
    /**
     * The store loaders append to this list, and the item click listener reads it by index after
     * subtracting the header row.
     */
    ArrayList<container_locations> container_loc = new ArrayList<>();

    // MANAGE REQUESTS API KURE HEADER COOKIE
    String deviceId = "", deviceKey ="",Auth = "device/auth?format=json";

    public boolean backpromotion = true;

    //permissions
    int REQUEST_ALL_PERMISSIONS = 0;



    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Font names come from string resources and are loaded from assets; face1 is used for the
        // title and header texts, face for the footer label.
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);



        Typeface face1 = Typeface.createFromAsset(getAssets(), getString(R.string.title));
        Typeface face = Typeface.createFromAsset(getAssets(), getString(R.string.mainall));

        setContentView(R.layout.activity_promotions_details);

        api_url = getString(R.string.url_api_kure);

        // Expects the extras id, info, img, title and states; id selects the promotion row, and
        // img is both the share image URL and the source of the cached file name.
        Bundle results = getIntent().getExtras();
        id = results.getString("id");
        info = results.getString("info");
        img = results.getString("img");
        title = results.getString("title");
        states = results.getString("states");


        Log.e("States" , states);

        //Facebook share
        //calling fb sdk
        FacebookSdk.sdkInitialize(getApplicationContext());
        // The SDK is initialised on the line above, before this dialog is created.
        shareDialog = new ShareDialog(this);
        CallbackManager callbackManager = CallbackManager.Factory.create();



        // Only success is logged, and cancel and error do nothing; the Facebook action report is
        // sent from FacebookShare instead, before the outcome is known.
        shareDialog.registerCallback(callbackManager, new FacebookCallback<Sharer.Result>() {
            @Override
            public void onSuccess(Sharer.Result result) {
                Log.e("Evento Face","success");
            }

            @Override
            public void onCancel() {

            }

            @Override
            public void onError(FacebookException error) {

            }
        });


        Title = (TextView) findViewById(R.id.txtTitle);
        Title.setTypeface(face1);
        Title.setText(getString(R.string.promotions).toUpperCase());

        back = (ImageView) findViewById(R.id.img_back);

        back.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                // The same result onBackPressed returns.
                setResult(RESULT_OK);
                finish();

            }
        });

        // add ListView header & footer views
        LayoutInflater inflater = LayoutInflater.from(getApplicationContext());
        // Header and footer are inflated with no parent and added to the ListView before
        // setAdapter, which older Android versions require; the header takes list position 0.
        View root = inflater.inflate(R.layout.header_promotions_details, null);
        code = (TextView) root.findViewById(R.id.txtCode);
        code.setTypeface(face1);
        lblPromo = (TextView) root.findViewById(R.id.lbl_promo);
        lblPromo.setTypeface(face1);
        lbl_regionstate = (TextView) root.findViewById(R.id.lbl_region_states);
        lbl_regionstate.setTypeface(face1);
        txt_info = (TextView) root.findViewById(R.id.txt_info);
        txt_info.setTypeface(face1);
        txt_expire = (TextView) root.findViewById(R.id.txt_expires);
        txt_expire.setTypeface(face1);
        locations = (ListView) findViewById(R.id.lv_regionState);
        locations.addHeaderView(root);

        img_qr = (ImageView) root.findViewById(R.id.image_store);
        barr = (ProgressBar)root.findViewById(R.id.progressBar);

        View social = inflater.inflate(R.layout.footer_promotions_details, null);

        rl_social = (RelativeLayout) social.findViewById(R.id.rl_social);
        btnF = (ImageView) social.findViewById(R.id.img_share_face);
        btnT = (ImageView) social.findViewById(R.id.img_share_twt);
        btnI = (ImageView) social.findViewById(R.id.img_share_insta);
        btnM = (ImageView) social.findViewById(R.id.img_share_sms);
        btnE = (ImageView) social.findViewById(R.id.img_share_email);
        lbl_social = (TextView) social.findViewById(R.id.lbl_social);
        lbl_social.setTypeface(face);


        lblPromo.setText(title);

        //click actions
        btnF.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                FacebookShare(title,info,link_to_share,img);
            }
        });


        btnT.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                PublicarEnTwitterEvents(img);
            }
        });

        btnI.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ShareInstagramStores(img);
            }
        });

        btnM.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Opens the SMS app with the body "link - info"; request code 3 makes
                // onActivityResult send action type 18 when the user comes back.
                Intent sendIntent = new Intent(Intent.ACTION_VIEW);
                sendIntent.setData(Uri.parse("sms:"));
                sendIntent.putExtra("sms_body",  link_to_share + " - " +info);
                startActivityForResult(sendIntent,3);
            }
        });

        btnE.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // The mailto address is empty, so the user fills in the recipient in the mail app.
                Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.fromParts(
                        "mailto",
                        "",
                        null));
                // The last path segment is the file name, e.g. ".../img/promo.png" gives
                // "promo.png"; the cached copy under the external image folder is attached when it
                // exists, otherwise the remote image URI.
                String[] filename_split = img.split("/");
                String filename = filename_split[filename_split.length-1];

                String path = Environment.getExternalStorageDirectory() + getString(R.string.resources_kure) + getString(R.string.path_imgs );

                File f = new File(path, filename);
                if(f.exists()){
                    intent.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(f));

                }else{
                    intent.putExtra(Intent.EXTRA_STREAM, Uri.parse(img));
                }
                intent.putExtra(Intent.EXTRA_SUBJECT, title);
                intent.putExtra(Intent.EXTRA_TEXT, link_to_share +" - " + info);
                // Request code 4 makes onActivityResult send action type 14.
                startActivityForResult(Intent.createChooser(intent, "Send email..."),4);
            }
        });

        locations.addFooterView(social);

        // Runs after the header and footer views are found, because it writes into txt_info,
        // txt_expire and rl_social, and before ShowResults, so the store list is filled when the
        // adapter is built.
        setPromotionDetail(id);

        ShowResults();
    }

    //Facebook link share
    public void FacebookShare(String title, String description, String url, String imageURL) {

        // When link content cannot be shown, only a toast appears and no action is reported.
        if (ShareDialog.canShow(ShareLinkContent.class)) {

            ShareLinkContent content = new ShareLinkContent.Builder()
                    .setContentTitle(title)
                    .setContentDescription(description)
                    .setContentUrl(Uri.parse(url))
                    .setImageUrl(Uri.parse(imageURL))
                    .build();

            shareDialog.show(content);
            Log.e("facebook","triggered");
            // Action type 2 is sent as soon as the dialog opens, whether or not the post is
            // completed.
            new AppAction().execute("2",id );

        } else {
            Toast.makeText(getApplicationContext(),getString(R.string.Error_sharing_Facebook),Toast.LENGTH_LONG).show();
        }

    }


    /**
     * Shares the cached image file, or the remote image URI when no file exists, together with
     * "link - info" through a chooser; request code 2 makes onActivityResult send action type 10.
     */
    public void ShareInstagramStores(String url_img){
        String[] filename_split = url_img.split("/");
        String filename = filename_split[filename_split.length-1];
        String path = Environment.getExternalStorageDirectory() + getString(R.string.resources_kure) + getString(R.string.path_imgs );
        Intent share = new Intent(Intent.ACTION_SEND);
        share.setType("image/*");

        File f = new File(path, filename);
        if(f.exists()){
            share.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(f));

        }else{
            share.putExtra(Intent.EXTRA_STREAM, Uri.parse(url_img));
        }
        share.putExtra(Intent.EXTRA_TEXT, link_to_share +" - " + info);
        share.putExtra(Intent.EXTRA_TITLE, title);

        //Excepcion por si no se cuenta con la aplicacion instalada
        try
        {
            // If starting the chooser throws, it is retried with an English title and a toast
            // tells the user.
            startActivityForResult(Intent.createChooser(share, "Compartir en"),2);
        }
        catch(Exception ex)
        {
            startActivityForResult(Intent.createChooser(share, "Share to"),2);
            Toast.makeText(getApplicationContext(),getString( R.string.Instagram_app_not_found), Toast.LENGTH_LONG).show();
            Log.e("error","no instagram");

        }
    }

    /**
     * Builds a send intent with "link - info" and the image, then targets the Twitter app directly
     * when one is installed; request code 1 makes onActivityResult send action type 6 on return.
     */
    public void PublicarEnTwitterEvents(String urlimg)
    {
        String rootFolder = Environment.getExternalStorageDirectory() + getString(R.string.resources_kure) + getString(R.string.path_imgs);
        String[] info_path = urlimg.split("/");
        String nameFile = info_path[ info_path.length - 1];
        File imageFile = new File(rootFolder , nameFile);
        Intent tweetIntent = new Intent(Intent.ACTION_SEND);
        tweetIntent.setType("*/*");
        tweetIntent.putExtra(Intent.EXTRA_TEXT,   link_to_share +" - " + info);
        if(imageFile.exists()){
            // Local files go through FileProvider with this fixed authority, which has to match a
            // provider declared in the manifest; remote images are passed as the parsed URL.
            Uri imageUri = FileProvider.getUriForFile(this,"com.cynoro.Yucatorio.provider", imageFile );
            tweetIntent.putExtra(Intent.EXTRA_STREAM, imageUri);
        }else{
            tweetIntent.putExtra(Intent.EXTRA_STREAM, Uri.parse(urlimg));

        }


        // Pins the first matching activity whose package name starts with the Twitter prefix; when
        // none is found, the web tweet page is opened instead, carrying neither the text nor the
        // image.
        PackageManager pm = getPackageManager();
        List<ResolveInfo> lract = pm.queryIntentActivities(tweetIntent, PackageManager.MATCH_DEFAULT_ONLY);
        boolean resolved = false;
        for(ResolveInfo ri: lract){
            if(ri.activityInfo.packageName.startsWith("com.twitter.android")){
                tweetIntent.setClassName(
                        ri.activityInfo.packageName,
                        ri.activityInfo.name );
                resolved = true;
                break;
            }
        }

        if(resolved ){
            startActivityForResult(tweetIntent,1);
        }else{
            Intent i = new Intent();
            i.setAction(Intent.ACTION_VIEW);
            i.setData(Uri.parse("https://twitter.com/intent/tweet"));
            startActivityForResult(i, 1);

        }
    }



    /**
     * resultCode is not checked, so returning from a share screen by cancelling also reports the
     * action; request codes other than 1 to 4 are ignored.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        //results of share (print) and tracking user/business
        switch (requestCode) {
            case 1:
                new AppAction().execute("6",id );
                break;
            case 2:
                new AppAction().execute("10",id );
                break;
            case 3:
                new AppAction().execute("18",id );
                break;
            case 4:
                new AppAction().execute("14",id );
                break;
        }

    }

    /**
     * Runs after setPromotionDetail, so the adapter is created over the already-filled
     * container_loc.
     */
    public void ShowResults(){

        locations_adapter = new Adapter_Locations(getApplicationContext(),container_loc);
        locations.setAdapter(locations_adapter);

        locations.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Position 0 is the header, so 1 is subtracted to index container_loc and a header
                // tap gives -1, which is skipped; the footer row maps one past the list end, where
                // get throws and the catch drops the tap.
                position = position  - 1;
                if(position >= 0){

                    try{
                        Intent i = new Intent(getApplicationContext(), Mapa.class);
                        i.putExtra("lat", container_loc.get(position).getLat());
                        i.putExtra("long",container_loc.get(position).getLong());
                        i.putExtra("title",container_loc.get(position).getTitleApp());
                        i.putExtra("Nimg",container_loc.get(position).getPinUrl());
                        startActivity(i);
                        // The location permission is requested after the map screen starts, and
                        // only on API 23 and above.
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                            Check_All_Permissions();
                        }
                    }catch (Exception ex){}
                }
            }
        });

    }

    /**
     * Parses str as JSON and returns its "code" field; any non-JSON text or a missing field gives
     * "-", e.g. {"code":"A1"} gives "A1" while plain text gives "-".
     */
    public String getCode(String str){
        try {
            JSONObject data = new JSONObject(str);
            return data.getString("code");
        }catch (Exception ex){
        }
        return "-";
    }



    //Fills the promotion details and its stores from the local database
    public void setPromotionDetail(String sql){
        // The argument is the promotion ID and is bound as a query parameter; when no row matches,
        // the header keeps its layout defaults and no stores or QR are loaded.
        SQLiteDatabase db= new BDKure(this, null).getReadableDatabase();
        String sqlCondition = "Select * From TablaDatosPromotions Where ID = ?";

        Cursor cursor = db.rawQuery(sqlCondition,new String[]{String.valueOf(sql)});




        if(cursor.moveToFirst()){
            // Columns are read by position: 2 is the info text, 6 the QR text, 7 the share link,
            // 10 and 11 the date bounds and 12 a bracketed list; an empty link hides the social
            // footer.
            txt_info.setText( cursor.getString(2));


            qr_string = cursor.getString(6);
            qr_share_string = cursor.getString(7);
            Log.d("es shareable", "" + cursor.getString(7));
            link_to_share = cursor.getString(7);
            if(!cursor.getString(7).equals("")){
                rl_social.setVisibility(View.VISIBLE);
                Log.e("shareable","si");
            }else{
                Log.e("shareable","no");
                rl_social.setVisibility(View.GONE);
            }


            if(!cursor.getString(10).equals("") && !cursor.getString(11).equals("") ){
                // The literal comparison is always true, so the expiry text is hidden in both
                // branches and the date columns only choose the branch.
                if("Yucatorio".equals("Yucatorio")){
                    txt_expire.setVisibility(View.GONE);
                }else {
                    String complet_date = cursor.getString(10) + " - " + cursor.getString(11);
                    txt_expire.setText(complet_date);
                }
            }else{
                if("Yucatorio".equals("Yucatorio")){
                    txt_expire.setVisibility(View.GONE);
                }else {
                    txt_expire.setText(getString(R.string.No_limit));
                }

            }


            String[] data = cursor.getString(12).replace("[", "").replace("]","").split(",");
            // Brackets are stripped and the rest is split on commas, so "[3,5]" yields "3" and
            // "5", each looked up by getStoreInfo; spaces are kept, so "[3, 5]" passes " 5".
            states = states.replace("[", "");
            states = states.replace("]","");

            String[] data_ = states.split(",");

            for(int i = 0 ; i < data_.length; i++){
                getStoreInfo("", data_[i]);
            }


            // The cursor has been fully read by now; the QR loads off the main thread while a
            // dialog blocks the screen.
            setImg set = new setImg();
            set.execute(qr_string);

        }
        db.close();


    }

    //get all
    public void getAllStoresInfo(){
        // Appends every store with status '1' sorted by title, skipping a row whose title equals
        // the one just added, so adjacent rows with the same title appear once; the seed "aux"
        // stands for no previous title.
        SQLiteDatabase db= new BDKure(getApplicationContext(), null).getReadableDatabase();
        String sql = "Select address1,address2,latitude,longitude,tittle, pinURl, ID From TablaDatosStores Where status = '1' ORDER BY tittle ASC";
        Cursor cursor = db.rawQuery(sql,null);


        String aux = "aux";


        if(cursor.moveToFirst() ){
            do{
                if(!aux.equals( cursor.getString(4))) {
                    Log.e("ID Stores", "id: " + cursor.getString(6));

                    // The display text is "title - address1", a newline and address2, followed by
                    // latitude, longitude, title and pin URL.
                    container_loc.add( new container_locations( cursor.getString(4)+ " - " + cursor.getString(0) + "\n" + cursor.getString(1) , cursor.getString(2), cursor.getString(3), cursor.getString(4), cursor.getString(5)));
                    aux = cursor.getString(4);
                    Log.e("states bd",  cursor.getString(4)+ " - " + cursor.getString(0) + "\n" + cursor.getString(1));
                }
            }while (cursor.moveToNext());
        }

    }

    /**
     * Appends the active store with this ID; when no row matches, the full active store list is
     * appended instead, so each unmatched ID in the states list appends all stores again.
     */
    public void getStoreInfo(String sql, String id_store){
        Log.e("states",id_store);

        SQLiteDatabase db= new BDKure(getApplicationContext(), null).getReadableDatabase();
        String sqlCondition = "Select address1,address2,latitude,longitude,tittle,pinURl, ID From TablaDatosStores Where ID = ? And status = '1' ORDER BY tittle ASC";
        Cursor cursor = db.rawQuery(sqlCondition,new String[]{String.valueOf(id_store)});


        String aux = "aux";


        if(cursor.moveToFirst() ){
            do{
                if(!aux.equals( cursor.getString(4))) {

                    container_loc.add( new container_locations( cursor.getString(4)+ " - " + cursor.getString(0) + "\n" + cursor.getString(1) , cursor.getString(2), cursor.getString(3), cursor.getString(4), cursor.getString(5)));
                    aux = cursor.getString(4);
                    Log.e("states bd",  cursor.getString(4)+ " - " + cursor.getString(0) + " - " + cursor.getString(1)+ " - " + cursor.getString(6));
                }
            }while (cursor.moveToNext());
        }else {
            getAllStoresInfo();
        }

    }






    /**
     * Encodes cadena as a 500-pixel QR bitmap through QRCodeEncoder; when encoding throws
     * WriterException, the white logo drawable is returned instead.
     */
    public Bitmap ObtenerImgQR(String cadena)
    {
        QRCodeEncoder qrCodeEncoder = new QRCodeEncoder(cadena, null, "TEXT_TYPE", BarcodeFormat.QR_CODE.toString(), 500);
        Bitmap bitmap;
        try
        {
            bitmap = qrCodeEncoder.encodeAsBitmap();
        }
        catch (WriterException e)
        {
            e.printStackTrace();
            bitmap = BitmapFactory.decodeResource(getResources(), R.drawable.kure_logo_white);
        }

        return bitmap;
    }

    /**
     * Reads the cached qr_user.png from the external image folder, and str is used only when that
     * file is missing, in which case the QR is generated from it; decodeStream returns null for
     * content it cannot decode, leaving the image empty.
     */
    public Bitmap getQR(String str) {
        String rootFolder = Environment.getExternalStorageDirectory() + getString(R.string.resources_kure) + getString(R.string.path_imgs);
        String nameFile = "qr_user.png";
        File imageFile = new File( rootFolder , nameFile);
        Bitmap myBitmap;
        try {
            myBitmap = BitmapFactory.decodeStream(new FileInputStream(imageFile));
        } catch (FileNotFoundException e) {
            e.printStackTrace();
            myBitmap = ObtenerImgQR(str);
        }

        return myBitmap;
    }


    // MANAGE REQUESTS API KURE HEADER COOKIE

    public void getAccountParameters(){
        // Takes the first row only; when the table is empty the fields keep their earlier values,
        // which start empty.
        SQLiteDatabase db= new BDKure(this, null).getReadableDatabase();

        String selectSQL = "SELECT DeviceId,DeviceKey FROM TablaDatosSessionDevice";

        Cursor cursor = db.rawQuery(selectSQL,null);

        if(cursor.moveToFirst()){
            deviceId = cursor.getString(0);
            deviceKey = cursor.getString(1);
        }
        Log.e("llaves", "" + deviceId);
        db.close();

    }


    /**
     * Makes a blocking network request, so it runs from AppAction.doInBackground; it posts
     * deviceId and deviceKey to the auth endpoint and returns the sessionId field, or "" when the
     * response is not JSON or lacks that field.
     */
    public String getSessionCookie(){

        getAccountParameters();

        BasicNameValuePair cookie = new BasicNameValuePair("deviceId",deviceId);
        BasicNameValuePair cookie1 = new BasicNameValuePair("deviceKey",deviceKey);
        String data2 = "";
        List<NameValuePair> parametros = new ArrayList<>();

        parametros.add(cookie);
        parametros.add(cookie1);

        ManejadorHttp manejador= new ManejadorHttp();
        String response = manejador.ObtenerDatosPagina(api_url+Auth, parametros);

        try {
            JSONObject json = new JSONObject(response);
            data2 = json.getString("sessionId");
        }catch (Exception ex){

        }
        Log.d("auth", data2.isEmpty() ? "no session" : "session obtained");

        return data2;
    }



    /**
     * Its cancel button dismisses the dialog, cancels the task and closes the activity; a
     * cancelled task skips onPostExecute, so the QR and code are never shown.
     */
    public class setImg extends AsyncTask<String, Void, Void> {

        ProgressDialog dialog;
        String sCode="";

        @Override
        protected void onPreExecute() {
            dialog = new ProgressDialog(Promotions_details.this);
            dialog.setMessage(getString(R.string.Loading));
            dialog.setCancelable(false);
            dialog.setButton(DialogInterface.BUTTON_POSITIVE, getString(R.string.cancel), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int i) {
                    dialog.dismiss();
                    cancel(true);
                    finish();
                }
            });
            dialog.show();
        }

        @Override
        protected Void doInBackground(String... source) {
            // source[0] is qr_string; it is kept in sCode so onPostExecute can display its code
            // field on the main thread.
            qr = getQR(source[0]);
            sCode = source[0];
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            dialog.dismiss();
            img_qr.setImageBitmap(qr);
            code.setText(getCode(sCode));
            barr.setVisibility(ProgressBar.GONE);
        }

    }



    /**
     * Reports one user action: args[0] is the action type and args[1] the promotion id; a new
     * session id is requested for every report.
     */
    public class AppAction extends AsyncTask<String, String, Boolean> {


        @Override
        protected Boolean doInBackground(String... args) {
            String resultado= "";
            ManejadorHttp manejador= new ManejadorHttp();
            List<NameValuePair> parametros = new ArrayList<>();
            BasicNameValuePair type = new BasicNameValuePair("type", args[0]);
            // Guarded so that a call with only the type argument still sends the request, without
            // dataId.
            try {
                BasicNameValuePair dataId = new BasicNameValuePair("dataId", args[1]);
                parametros.add(dataId);

            }catch (Exception ex){

            }
            parametros.add(type);
            resultado = manejador.ObtenerDatosPaginaHeader(api_url+app_action_url, parametros,getSessionCookie());
            Log.e("resultado Action",resultado);
            try {
                JSONObject jobj = new JSONObject(resultado);
                // Returns the affectsPoints flag; any parse failure or missing field returns
                // false, and onPostExecute only logs the value.
                boolean af = jobj.getBoolean("affectsPoints");
                Log.e("RespActions","" + af);
                return af;
            }catch (Exception ex){
                Log.e("RespActions","error");
                return false;
            }

        }

        @Override
        protected void onPostExecute(Boolean rs)
        {
            Log.e("RespActions","" + rs);
        }
    }



    /**
     * Gives the caller the same RESULT_OK as the back arrow in the toolbar.
     */
    @Override
    public void onBackPressed() {
        setResult(RESULT_OK);
        finish();
    }

    // Request Permission for Android M

    public void Check_All_Permissions() {
        // Requests fine location only when it is not yet granted; this activity does not handle
        // the permission result.
        if (ContextCompat.checkSelfPermission(this,Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED ) {

            ActivityCompat.requestPermissions(this,
                    new String[]{Manifest.permission.ACCESS_FINE_LOCATION},
                    REQUEST_ALL_PERMISSIONS);
        }




    }




}
