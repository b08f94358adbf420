/*
 * Shows a list of reward products kept in a local SQLite table, refreshes it from a JSON web API
 * and lets the user filter it by text. onCreate starts one of two background loads.
 * GetProducts_catalog downloads the feed, ProductsParser stores new or changed rows, and the lists
 * are rebuilt from the table; getProducts only reads the table. Both loads fill contenedor, the
 * list on screen, and listComplete, the full copy that the search listener filters back into
 * contenedor. Patrociadores fetches a banner image alongside either load, and image files are
 * cached in an external-storage folder under the last segment of their URL.
 */
package com.cynoro.fusion;

import android.app.ProgressDialog;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Typeface;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.provider.Settings;
import android.support.design.widget.Snackbar;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.cynoro.libraries.fusion.Adaptador_products;
import com.cynoro.libraries.fusion.BDKure;
import com.cynoro.libraries.fusion.ManejadorHttp;
import com.cynoro.libraries.fusion.contenido_products;
import com.miguelcatalan.materialsearchview.MaterialSearchView;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Products_catalog extends AppCompatActivity {

    TextView title;
    Adaptador_products adapter;
    ListView grid_Productos;
    /**
     * contenedor holds the rows currently shown and is replaced on every search change;
     * listComplete keeps every loaded row and is only filled by the loads and cleared before a
     * reload.
     */
    ArrayList<contenido_products> contenedor,listComplete;
    Bundle bundle;
    ProgressBar barra;
    /**
     * link is appended to url_api to form the feed request.
     */
    String link,url_api;
    ImageView back,sponsor;
    SwipeRefreshLayout swipeLayout;
    RelativeLayout coordinatorLayout;
    private MaterialSearchView searchView;
    String Dato_a_buscar;
    /**
     * Selects which IsFeature value the loads read and which banner section Patrociadores looks
     * for; while false the IsFeature = 1 rows and the "menu" banner are used.
     */
    Boolean isfature = false;

    /**
     * Only sets the request path; url_api stays empty until onCreate reads it from resources, so
     * no request may run before onCreate.
     */
    public Products_catalog() {
        this.link = "product/new?format=json&since=0";
        this.url_api = "";
    }

    /**
     * Builds the screen, then starts one load. With extra "bandera" equal to "1" it downloads the
     * feed; with any other value it reads only the local table. A missing extras bundle or key
     * makes the chained call throw, and the catch takes the local path as well.
     */
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Typeface CF = Typeface.createFromAsset(getAssets(), getString(R.string.title));
        this.url_api = getString(R.string.url_api_kure);
        setContentView(R.layout.activity_products_catalog);
        this.title = (TextView) findViewById(R.id.txtTitle);
        this.title.setTypeface(CF);
        this.back = (ImageView) findViewById(R.id.img_back);
        // Closes an open search first, so the same tap never leaves the screen while the search is
        // shown.
        this.back.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                if(searchView.isSearchOpen())
                {
                    searchView.closeSearch();
                }else {
                    Products_catalog.this.finish();
                }
            }
        });

        this.sponsor = (ImageView) findViewById(R.id.sponsor);
        this.coordinatorLayout = (RelativeLayout) findViewById(R.id.rl_padre);
        this.title.setText(getString(R.string.Rewards));
        this.contenedor = new ArrayList<contenido_products>();
        this.listComplete = new ArrayList<contenido_products>();
        this.barra = (ProgressBar) findViewById(R.id.barra);

        this.swipeLayout = (SwipeRefreshLayout) findViewById(R.id.swipe_container);
        this.swipeLayout.setColorSchemeResources(android.R.color.holo_red_light, android.R.color.holo_blue_light,
                android.R.color.holo_green_light, android.R.color.holo_orange_light);
        // A pull always refreshes from the network and the banner together; it never takes the
        // local-only path.
        this.swipeLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            public void onRefresh() {
                Products_catalog.this.swipeLayout.setRefreshing(true);
                new GetProducts_catalog().execute();
                new Patrociadores().execute("");
            }
        });
        try {
            if (getIntent().getExtras().getString("bandera").equals("1")) {
                // post runs the block later on the UI thread, after the current setup finishes,
                // and the indicator is switched on before the task starts.
                this.swipeLayout.post(new Runnable() {
                    public void run() {
                        Products_catalog.this.swipeLayout.setRefreshing(true);
                        new GetProducts_catalog().execute();
                        new Patrociadores().execute("");
                    }
                });
            } else {
                this.swipeLayout.post(new Runnable() {
                    public void run() {
                        Products_catalog.this.swipeLayout.setRefreshing(true);
                        new getProducts().execute();
                        new Patrociadores().execute("");
                    }
                });
            }
        } catch (Exception e) {
            this.swipeLayout.post(new Runnable() {
                public void run() {
                    Products_catalog.this.swipeLayout.setRefreshing(true);
                    new getProducts().execute();
                    new Patrociadores().execute("");
                }
            });
        }
        // deleteImages runs here on the UI thread. SearchView must run in onCreate because the
        // back handlers and onCreateOptionsMenu use searchView.
        deleteImages();
        SearchView();
    }

    /**
     * Back first closes an open search. Only with the search closed does it leave the screen and
     * choose where to go from MainKure.active.
     */
    public void onBackPressed() {
        if(searchView.isSearchOpen())
        {
            searchView.closeSearch();
        }else {
            super.onBackPressed();
            Log.e("back", "entrÃ³");
            if (MainKure.active) {
                // When MainKure is not active it is started here, so leaving this
                // screen returns to it.
                setResult(RESULT_OK);
                finish();
                Log.e("back", "activo");
            } else {
                startActivity(new Intent(this, MainKure.class));
                finish();
                Log.e("back", "inactivo :v");
            }
        }
    }

    /**
     * Removes the cached image file of every row with Status '2'; the rows themselves stay in the
     * table. The file name is the text after the last "/" of ImageUrl, so a URL ending in
     * "/a/b.png" maps to b.png in the images folder, and a URL with no "/" uses the whole string.
     */
    public void deleteImages() {
        SQLiteDatabase db = new BDKure(getApplicationContext(), null).getReadableDatabase();
        Cursor RS = db.rawQuery("Select ImageUrl From TablaDatosProducts Where Status = '2'", null);
        if (RS.moveToFirst()) {
            do {
                String[] arreglo = RS.getString(0).split("/");
                String New = arreglo[arreglo.length - 1];
                File fImage = new File(Environment.getExternalStorageDirectory() + getString(R.string.resources_kure) + getString(R.string.path_imgs) + "/" + New);
                if (fImage.exists() && !fImage.isDirectory()) {
                    fImage.delete();
                }
            } while (RS.moveToNext());
        }
        db.close();
    }

    /**
     * Appends every row with Status 1 and IsFeature 1 to both contenedor and listComplete. It
     * returns false when at least one row was read and true when none were. Callers that reload
     * must clear both lists first or rows repeat.
     */
    public boolean getProductsList() {
        SQLiteDatabase db = new BDKure(getApplicationContext(), null).getReadableDatabase();
        Cursor RS = db.rawQuery("Select * From TablaDatosProducts Where Status = 1 And IsFeature = 1", null);
        if (RS.moveToFirst()) {
            do {
                // Columns are read by position, 0 to 8 and 10 to 12 with 9 unused, so the table's
                // column order must match this argument order.
                contenido_products pr = new contenido_products(RS.getString(1), RS.getString(4), RS.getString(5), RS.getString(2), RS.getString(0), RS.getString(3), RS.getString(6), RS.getString(8), RS.getString(7), RS.getString(10), RS.getString(11),RS.getString(12));
                contenedor.add(pr);
                listComplete.add(pr);
            } while (RS.moveToNext());
            db.close();
            return false;
        }
        db.close();
        return true;
    }

    /**
     * Same as getProductsList but for IsFeature = 0 rows, with the same return values: false when
     * rows were read, true when none were.
     */
    public boolean getIsFeatureList() {
        SQLiteDatabase db = new BDKure(getApplicationContext(), null).getReadableDatabase();
        Cursor RS = db.rawQuery("Select * From TablaDatosProducts Where Status = 1 And IsFeature = 0", null);
        if (RS.moveToFirst()) {
            do {
                contenido_products pr = new contenido_products(RS.getString(1), RS.getString(4), RS.getString(5), RS.getString(2), RS.getString(0), RS.getString(3), RS.getString(6), RS.getString(8), RS.getString(7), RS.getString(10), RS.getString(11),RS.getString(12));
                contenedor.add(pr);
                listComplete.add(pr);
            } while (RS.moveToNext());
            db.close();
            return false;
        }
        db.close();
        return true;
    }

    /**
     * Cancels every image download still tracked by Adaptador_products and queues a check of its
     * file. Task i is paired with name i, so the two static lists must stay parallel, with the
     * name list at least as long as the task list.
     */
    public void onDestroy() {
        super.onDestroy();
        ArrayList<Adaptador_products.Download_Product_Image> array_Tasks = Adaptador_products.getListaAsyntask();
        ArrayList<String> array_NamesI = Adaptador_products.getListNameImage();
        for (int i = 0; i < array_Tasks.size(); i++) {
            array_Tasks.get(i).cancel(true);
            array_Tasks.get(i).isCancelled();
            // Queued after cancel so a half-written file left by the stopped download can be found
            // and removed.
            new DeleteInterruptedImage().execute(array_NamesI.get(i));
        }
    }

    /**
     * Takes an image URL, keeps only its last path segment and checks that file in the images
     * folder.
     */
    public class DeleteInterruptedImage extends AsyncTask<String, Void, Void> {
        public DeleteInterruptedImage() {
        }

        protected Void doInBackground(String... params) {
            String[] arreglo = params[0].split("/");
            String New = arreglo[arreglo.length - 1];
            File fImage = new File(Environment.getExternalStorageDirectory() +  getString(R.string.resources_kure) + getString(R.string.path_imgs) +  New);
            if (fImage.exists()) {
                // decodeFile returns null for a file it cannot decode, so getByteCount then throws
                // and the catch deletes the file; a readable image is kept.
                Bitmap empty = BitmapFactory.decodeFile(fImage.toString());
                try {
                    empty.getByteCount();
                } catch (Exception e2) {
                    // the image could not be decoded, so the download was interrupted
                    if (fImage.delete()) {
                        System.out.println("file Deleted :" + New);
                    } else {
                        System.out.println("file not Deleted :" + New);
                    }
                }
            }
            return null;
        }
    }

    /**
     * Loads the catalog from the local table only, with no network request.
     */
    public class getProducts extends AsyncTask<String, String, Boolean> {
        ProgressDialog dialogo;

        public getProducts() {
            this.dialogo = new ProgressDialog(Products_catalog.this);
        }

        /**
         * The dialog cannot be dismissed by back or by outside taps, so its button is the only way
         * to leave the wait.
         */
        protected void onPreExecute() {
            this.dialogo.setMessage(Products_catalog.this.getString(R.string.Loading));
            this.dialogo.setCancelable(false);
            // Pressing it stops the load and closes the
            // activity.
            this.dialogo.setButton(DialogInterface.BUTTON_POSITIVE, Products_catalog.this.getString(R.string.cancel), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    getProducts.this.cancel(true);
                    Products_catalog.this.finish();
                }
            });
        }

        /**
         * Reads SQLite off the UI thread; when isfature is true it reads the IsFeature = 0 list,
         * otherwise the IsFeature = 1 list.
         */
        protected Boolean doInBackground(String... arg0) {
            if(isfature)
            {
                return getIsFeatureList();
            }
            return getProductsList();
        }

        protected void onPostExecute(Boolean result) {
            // Any exception from dismiss is ignored so the refresh indicator below is still turned
            // off.
            try {
                this.dialogo.dismiss();
            } catch (Exception e) {
            }
            Products_catalog.this.swipeLayout.setRefreshing(false);
            // result is true only when the table had no matching rows, so an empty table leaves
            // the list untouched.
            if (!result) {
                Products_catalog.this.ShowResult();
            }
        }
    }

    /**
     * Returns false when a row with this ID and exactly this UpdatedOn text exists, meaning the
     * stored copy is current. Otherwise it deletes any row with the ID and returns true, so
     * ProductsParser can insert the new version without a duplicate. An unseen ID also returns
     * true, after a delete that removes nothing.
     */
    public boolean isUpdatedProducts(String id, String updatedOn) {
        BDKure admin = new BDKure(getApplicationContext(), null);
        SQLiteDatabase db = admin.getReadableDatabase();
        Cursor RS = db.rawQuery("Select ID From TablaDatosProducts Where ID=? And UpdatedOn = ?", new String[]{id, updatedOn});
        if (RS.moveToFirst()) {
            db.close();
            return false;
        }
        // A second, writable handle from the same helper is needed for the delete.
        db = admin.getWritableDatabase();
        db.delete("TablaDatosProducts", "ID=?", new String[]{id});
        db.close();
        return true;
    }

    /**
     * Binds a new adapter over contenedor and sends item taps to Product_Details.
     */
    public void ShowResult() {
        this.adapter = new Adaptador_products(getApplicationContext(), this.contenedor);
        this.grid_Productos = (ListView) findViewById(R.id.Grid_Products);

        this.grid_Productos.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Intent I = new Intent(Products_catalog.this, Product_Details.class);
                // position indexes contenedor as it is at tap time; after a search that is the
                // filtered list, which is the same list the current adapter was built on.
                I.putExtra("id", Products_catalog.this.contenedor.get(position).getID_producto());
                I.putExtra("name", Products_catalog.this.contenedor.get(position).getProductName());
                I.putExtra("price", Products_catalog.this.contenedor.get(position).getPrice());
                I.putExtra("desc", Products_catalog.this.contenedor.get(position).getDescription());
                I.putExtra("link", Products_catalog.this.contenedor.get(position).getLinkImage());
                I.putExtra("price_type", Products_catalog.this.contenedor.get(position).getPriceType());
                I.putExtra("moreInfo", Products_catalog.this.contenedor.get(position).getMoreInfo());
                I.putExtra("share", Products_catalog.this.contenedor.get(position).getShareableUrl());
                I.putExtra("IsFeature", Products_catalog.this.contenedor.get(position).getIsFeature());
                I.putExtra("RedeemPoints",Products_catalog.this.contenedor.get(position).getRedeemPoints());
                Products_catalog.this.startActivity(I);
            }

        });
        this.grid_Productos.setAdapter(this.adapter);
    }

    /**
     * Parses the "results" array of the feed and writes each new or changed product to
     * TablaDatosProducts. Returns true if at least one insert was issued, false when none were or
     * when the JSON fails to parse. Rows inserted before a parse error stay in the table.
     */
    public boolean ProductsParser(String resultado) {
        JSONObject jO ;
        boolean flag = false;
        String ImgUrl = "";
        SQLiteDatabase bd = new BDKure(getApplicationContext(), null).getWritableDatabase();
        // Reg is reused for every product. Each insert rewrites all twelve keys, so nothing
        // carries over between rows except through ImgUrl.
        ContentValues Reg = new ContentValues();
        try {
            // results is read as a string and parsed again, so the field may hold the array itself
            // or its text form.
            String results = new JSONObject(resultado).getString("results");
            Log.e("resultado", results);
            JSONArray array = new JSONArray(results);
            for (int c = 0; c < array.length(); c++) {
                jO = array.getJSONObject(c);
                String ID = jO.getString("id");
                String up = jO.getString("updatedOn");
                // updatedOn is turned into the stored form by splitting at "T" and dropping
                // ".0000000": a value "D" + "T" + "H.0000000" becomes "D H". The stored UpdatedOn
                // must be built the same way, or isUpdatedProducts would treat the product as
                // changed each time.
                String[] arreglo = up.split("T");
                arreglo[1] = arreglo[1].replace(".0000000", "");
                String date = arreglo[0] + " " + arreglo[1];
                // Only products whose stored copy is missing or stale are rebuilt; unchanged ones
                // are skipped without touching Reg.
                if(isUpdatedProducts(ID,date)) {
                    String Title = jO.getString("title");
                    String Description = jO.getString("description");
                    // title, description, status, price, priceType and IsFeature are required: a
                    // missing one throws JSONException, which ends the whole loop, not just this
                    // product.
                    String status = jO.getString("status");
                    String price = jO.getString("price");
                    String type = jO.getString("priceType");
                    String Feat = jO.getString("IsFeature");
                    // Optional fields default to an empty string when absent.
                    String share = "";
                    try{
                        share = jO.getString("shareableUrl");
                    } catch (Exception s) {
                    }
                    // without an image the previous product's image url is kept
                    try {
                        ImgUrl = jO.getString("imageUrl");
                    } catch (Exception e2) {}
                    String info = "";
                    try{
                        info = jO.getString("moreInfo");
                    } catch (Exception inf) {
                    }
                    String points = "";
                    try{
                        points = jO.getString("redeemPoints");
                    } catch (Exception pts) {
                    }
                    Reg.put("ID", ID);
                    Reg.put("Title", Title);
                    Reg.put("Description", Description);
                    Reg.put("MoreInfo", info);
                    Reg.put("ImageUrl", ImgUrl);
                    Reg.put("Price", price);
                    Reg.put("PriceType", type);
                    Reg.put("Status", status);
                    Reg.put("UpdatedOn", date);
                    Reg.put("shareableUrl",share);
                    Reg.put("IsFeature",Feat);
                    Reg.put("RedeemPoints",points);
                    bd.insert("TablaDatosProducts", null, Reg);
                    // flag becomes true once an insert has been issued, whatever insert returns.
                    flag = true;
                }

            }
        } catch (JSONException e3) {
            e3.printStackTrace();
            flag = false;
        }
        bd.close();
        return flag;
    }

    /**
     * Loads the image cached under the URL's last path segment and falls back to DownloadImage
     * only when the file cannot be opened. Either way the result is scaled to 560 by 320 pixels
     * with filtering.
     */
    public Bitmap GetImageSD(String PicUrl) {
        Bitmap source;
        String[] arreglo = PicUrl.split("/");
        String New = arreglo[arreglo.length - 1];
        File fImage = new File(Environment.getExternalStorageDirectory() + getString(R.string.resources_kure) + getString(R.string.path_imgs), New);
        try {
            source = BitmapFactory.decodeStream(new FileInputStream(fImage));
            Log.e("GetImageSD", "Se obtuvo la imagen desde el SD" + New);
        } catch (FileNotFoundException e) {
            source = DownloadImage(PicUrl);
        }
        return Bitmap.createScaledBitmap(source, 560, 320, true);
    }

    /**
     * Fetches the URL, decodes the stream into a Bitmap and writes it as PNG into the images
     * folder under the URL's last path segment, where GetImageSD looks for it. Malformed URLs and
     * I/O errors print a stack trace and return null.
     */
    public Bitmap DownloadImage(String PicUrl) {
        FileOutputStream fOut;
        Bitmap bitmap;
        Log.e("img link", PicUrl);
        String[] arreglo = PicUrl.split("/");
        String New = arreglo[arreglo.length - 1];
        Log.e("img name", New);
        try {
            HttpURLConnection conne = (HttpURLConnection) new URL(PicUrl).openConnection();
            conne.connect();
            File imageFile = new File(Environment.getExternalStorageDirectory() + getResources().getString(R.string.resources_kure) + getResources().getString(R.string.path_imgs));
            fOut = new FileOutputStream(imageFile + "/" + New);
            bitmap = BitmapFactory.decodeStream(conne.getInputStream());
            // PNG is lossless and ignores the quality argument, so 100 only matters if the format
            // changes.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, fOut);
            fOut.flush();
            fOut.close();
            return bitmap;
        } catch (MalformedURLException e) {
            e.printStackTrace();
            bitmap = null;
        } catch (IOException e2) {
            e2.printStackTrace();
            bitmap = null;
        }

        return bitmap;
    }
    /**
     * Picks a banner from MainKure.valor by section: "rewards" when isfature is true, otherwise
     * "menu". Each matching entry is fetched in turn and overwrites image, so the last match
     * decides the result, and a fetch that returns null replaces an earlier image.
     */
    public class Patrociadores extends AsyncTask<String,Void,Bitmap>
    {

        @Override
        protected Bitmap doInBackground(String... strings) {
            Bitmap image = null;
            if(isfature)
            {
                for(int b = 0 ; b < MainKure.valor.size() ;b ++)
                {
                    if("rewards".equals(MainKure.valor.get(b).getSection()))
                    {
                        try {
                            image = DownloadImage(MainKure.valor.get(b).getImageURL());
                        } catch (Exception e) {
                            // Exceptions are logged per entry, so one bad entry does not stop the
                            // loop.
                            Log.e("IMAGE PROMO", e.getMessage());
                        }
                    }
                }
            }else {
                for (int b = 0; b < MainKure.valor.size(); b++) {
                    if ("menu".equals(MainKure.valor.get(b).getSection())) {
                        try {
                            // Online it downloads; offline it reads the cached file and shows the
                            // no-connection snackbar.
                            if (isOnline()) {
                                image = DownloadImage(MainKure.valor.get(b).getImageURL());
                            } else {
                                image = GetImageSD(MainKure.valor.get(b).getImageURL());
                                snackbar();
                            }
                        } catch (Exception e) {
                            Log.e("IMAGE PROMO", e.getMessage());
                        }
                    }
                }
            }
            return image;
        }




        @Override
        protected void onPostExecute(Bitmap bitmap) {
            // The progress bar is hidden whether or not a banner was found, and a null bitmap also
            // hides the sponsor view.
            barra.setVisibility(View.GONE);
            if (bitmap == null) {
                sponsor.setVisibility(View.GONE);
            }
            sponsor.setImageBitmap(bitmap);
        }
    }
    /**
     * Downloads url_api + link with ManejadorHttp, stores changes through ProductsParser, and
     * reloads the list from the table only when ProductsParser reports an insert.
     */
    public class GetProducts_catalog extends AsyncTask<String, Void, Boolean> {
        ProgressDialog dialogo = new ProgressDialog(Products_catalog.this);

        protected Boolean doInBackground(String... params) {
            return Products_catalog.this.ProductsParser(new ManejadorHttp().ObtenerDatosPaginaGET(Products_catalog.this.url_api + Products_catalog.this.link));
        }

        protected void onPostExecute(Boolean result) {
            if (result) {
                try {
                    // Wrapped because adapter and grid_Productos stay null until ShowResult has
                    // run once, as on a first network load. Both lists are cleared so the reload
                    // does not append duplicates.
                    Products_catalog.this.adapter.clear();
                    Products_catalog.this.contenedor.clear();
                    Products_catalog.this.listComplete.clear();
                    Products_catalog.this.grid_Productos.setAdapter(null);
                } catch (Exception e) {
                }
                if(isfature)
                {
                    getIsFeatureList();
                    ShowResult();
                }else {
                    getProductsList();
                    ShowResult();
                }
            }
            // The indicator is turned off even when nothing changed, leaving the current list as
            // it is.
            Products_catalog.this.swipeLayout.setRefreshing(false);
        }
    }
    /**
     * Reports whether the active network is connected or connecting; no active network gives
     * false.
     */
    public boolean isOnline() {
        ConnectivityManager cm = (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);
        if (cm != null) {
            NetworkInfo netInfo = cm.getActiveNetworkInfo();
            if (netInfo != null && netInfo.isConnectedOrConnecting()) {
                return true;
            }
            return false;
        }
        Log.e("Sin Internet", Boolean.toString(isOnline()));
        return false;
    }

    /**
     * Shows a long no-connection message on coordinatorLayout whose RETRY action opens the system
     * Wi-Fi settings rather than restarting a load.
     */
    public void snackbar()
    {
        Snackbar snackbar = Snackbar
                .make(coordinatorLayout, "No internet connection!", Snackbar.LENGTH_LONG)
                .setAction("RETRY", new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        startActivity(new Intent(Settings.ACTION_WIFI_SETTINGS));
                    }
                });

        snackbar.setActionTextColor(Color.WHITE);

        View sbView = snackbar.getView();
        // The message view is looked up by the support library's id so its text can be colored
        // white like the action.
        TextView textView = (TextView) sbView.findViewById(android.support.design.R.id.snackbar_text);
        textView.setTextColor(Color.WHITE);
        snackbar.show();
    }

    /**
     * Installs the toolbar as the action bar and attaches the filter listener. It must run before
     * onCreateOptionsMenu, which passes the search menu item to searchView.
     */
    public void SearchView()
    {
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        getSupportActionBar().setDisplayShowTitleEnabled(false);

        searchView = (MaterialSearchView) findViewById(R.id.search_view);
        searchView.setEllipsize(true);
        try {
            searchView.setOnQueryTextListener(new MaterialSearchView.OnQueryTextListener() {
                @Override
                public boolean onQueryTextSubmit(String query) {

                    // Returning false leaves submit handling to the search view's default
                    // behavior.
                    return false;
                }


                @Override
                public boolean onQueryTextChange(String newText) {
                    // contenedor gets a fresh list on every change, so the previous filter result
                    // is dropped and listComplete stays the only source.
                    contenedor = new ArrayList<>();
                    try {
                        // Wrapped because adapter and grid_Productos may still be null if no load
                        // has reached ShowResult yet.
                        adapter.clear();
                        grid_Productos.setAdapter(null);
                    } catch (Exception except) {
                        Log.e("ExceptionError", except.getMessage());
                    }
                    Log.e("Texto a avaluar", newText);
                    if (!newText.equals("")) {
                        // For example, typing "cup" keeps a product named "Coffee Cup" or one
                        // whose moreInfo contains "CUP", in listComplete order.
                        for (int b = 0; b < listComplete.size(); b++) {
                            Log.e("Texto a avaluar", "es " + newText + " igual a" + listComplete.get(b).getProductName());
                            // The product name, moreInfo and newText are lowercased before the
                            // substring test.
                            if (listComplete.get(b).getProductName().toLowerCase().contains(newText.toLowerCase()) || listComplete.get(b).getMoreInfo().toLowerCase().contains(newText.toLowerCase())) {
                                Log.e("LogTextChangedListener", "Match");
                                contenedor.add(listComplete.get(b));
                            } else {
                                Log.e("LogTextChangedListener", "No");
                            }
                        }
                    } else {
                        // Empty text restores every item of listComplete in its original order.
                        contenedor = new ArrayList<>();
                        try {
                            for (int m = 0; m < listComplete.size(); m++) {
                                contenedor.add(listComplete.get(m));
                            }
                        } catch (Exception xp) {
                            Log.e("Exception", xp.getMessage());
                        }
                    }
                    // A new adapter is built on the new contenedor, since the old adapter was
                    // built on the previous list.
                    adapter = new Adaptador_products(Products_catalog.this, contenedor);
                    try {
                        grid_Productos.setAdapter(adapter);
                    } catch (Exception except) {
                        Log.e("ExceptionError", except.getMessage());
                    }
                    return false;
                }
            });
        }catch (Exception except){Log.e("Exception",except.getMessage());}
    }
    /**
     * Passes the inflated search item to searchView so the toolbar icon opens it; searchView is
     * set by SearchView in onCreate, which runs before this.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_main, menu);

        MenuItem item = menu.findItem(R.id.action_search);
        searchView.setMenuItem(item);

        return true;
    }
}
