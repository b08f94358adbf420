/*
 * Fills each list row from a ListCategoria item and loads the row image off the UI thread. getView
 * binds the text fields, then either shows a bitmap from the in-memory map or shows the app icon
 * and starts Download_Product_Image. That task calls GetImageSD on a worker thread, which reads
 * external storage, falls back to DownloadProductImage and stores the result in the map. Back on
 * the UI thread the task rounds the corners and sets the image only if the row's tag still names
 * its URL. The map is shared between threads, so both helpers that touch it lock it.
 */
package com.example.business.adaptador;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.os.Environment;
import android.util.Log;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.example.business.Comercios.ListCategoria;
import com.cynoro.fusion.R;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.LinkedHashMap;

public class AdapterCategoria extends ArrayAdapter<ListCategoria> {
    /**
     * Filled by GetImageSD on worker threads and read by getView on the UI thread, hence the
     * locking in both helpers. Keys are full image URLs; storing a URL again replaces its earlier
     * bitmap.
     */
    private LinkedHashMap<String, Bitmap> bitmapCache = new LinkedHashMap<>();
    private Context context;
    /**
     * The same list handed to the superclass; getView reads each row's item from it by position.
     */
    private ArrayList<ListCategoria> datos;

    public AdapterCategoria(Context context, ArrayList<ListCategoria> datos) {
        super(context, R.layout.activity_listcategoria, datos);
        this.context = context;
        this.datos = datos;
    }

    /**
     * Null bitmaps are not stored, so such a load leaves no entry and the next getView for that
     * URL starts another task.
     */
    private void addBitmapToCache(String key, Bitmap bitmap) {
        if (bitmap != null) {
            synchronized (this.bitmapCache) {
                this.bitmapCache.put(key, bitmap);
            }
        }
    }

    /**
     * A miss returns null, which getView takes as the cue to show the placeholder and start a
     * load.
     */
    private Bitmap fetchBitmapFromCache(String key) {
        synchronized (this.bitmapCache) {
            Bitmap bitmap = this.bitmapCache.get(key);
            if (bitmap != null) {
                return bitmap;
            }
            return null;
        }
    }

    @Override
    public View getView(int position, View view, ViewGroup viewGroup) {
        ViewHolder viewHolder;
        if (view == null) {
            viewHolder = new ViewHolder();
            view = LayoutInflater.from(this.context).inflate(R.layout.activity_listcategoria, null);
            viewHolder.image = (ImageView) view.findViewById(R.id.image);
            // Both font paths come from string resources, and the fonts are read from the assets
            // once per inflated row.
            Typeface mainFont = Typeface.createFromAsset(this.context.getAssets(), this.context.getString(R.string.mainall));
            Typeface titleFont = Typeface.createFromAsset(this.context.getAssets(), this.context.getString(R.string.title));
            viewHolder.tittle = (TextView) view.findViewById(R.id.txtTitulo);
            viewHolder.tittle.setTypeface(titleFont, Typeface.BOLD);
            viewHolder.address1 = (TextView) view.findViewById(R.id.txtAddress1);
            viewHolder.address1.setTypeface(mainFont);
            viewHolder.address2 = (TextView) view.findViewById(R.id.txtAddress2);
            viewHolder.address2.setTypeface(mainFont);
            viewHolder.tel = (TextView) view.findViewById(R.id.txtTel);
            viewHolder.tel.setTypeface(mainFont);
            viewHolder.State = (TextView) view.findViewById(R.id.state);
            viewHolder.State.setTypeface(mainFont);
            viewHolder.miles = (TextView) view.findViewById(R.id.txtMillas);
            viewHolder.miles.setTypeface(mainFont);
            viewHolder.progres = (ProgressBar) view.findViewById(R.id.progressBar);
            view.setTag(viewHolder);
        } else {
            viewHolder = (ViewHolder) view.getTag();
        }
        viewHolder.tittle.setText(this.datos.get(position).getName());
        // Both lines are joined when the first is empty or the second is set: "12 Main" and "Suite
        // 4" give the two on separate lines, "12 Main" with an empty second line gives just "12
        // Main", and two empty lines give a lone line break.
        if (this.datos.get(position).getAddress().equals("") || !this.datos.get(position).getAddress2().equals("")) {
            viewHolder.address1.setText(this.datos.get(position).getAddress() + "\n" + this.datos.get(position).getAddress2());
        } else {
            viewHolder.address1.setText(this.datos.get(position).getAddress());
        }
        if ("Yucatorio".equals("LanohaNurSeries")) {
            if (this.datos.get(position).getAddress().equals("")) {
                viewHolder.address1.setVisibility(View.GONE);
            } else {
                viewHolder.address1.setText(this.datos.get(position).getAddress());
            }
        }
        // The two literals are equal, so this block runs for every row.
        if ("Yucatorio".equals("Yucatorio")) {
            if (this.datos.get(position).getSchedule().equals("")) {
                viewHolder.address2.setVisibility(View.GONE);
            } else {
                // A recycled row may have hidden it for a store without hours.
                viewHolder.address2.setVisibility(View.VISIBLE);
                viewHolder.address2.setText(this.datos.get(position).getSchedule());
            }
        }
        // Sets the schedule again for every row; when it is empty the view stays hidden, since
        // only the branch above changes its visibility.
        viewHolder.address2.setText(this.datos.get(position).getSchedule());
        viewHolder.tel.setText(this.datos.get(position).getPhone());
        // For example city "Springfield", state "IL" and zip "62701" give "Springfield, IL 62701".
        viewHolder.State.setText(String.format("%s, %s %s", this.datos.get(position).getCity(), this.datos.get(position).getState(), this.datos.get(position).getZip()));
        // A nonzero distance gets the suffix, e.g. 2.5 gives "2.5mi"; exactly 0.0 shows the
        // formore string, as the literals in the next condition are equal.
        if (this.datos.get(position).getMiles() != 0.0) {
            viewHolder.miles.setText(this.datos.get(position).getMiles() + "mi");
        } else if ("Yucatorio".equals("Yucatorio")) {
            viewHolder.miles.setText(R.string.formore);
        } else {
            viewHolder.miles.setText("");
        }
        // Looked up by the full image URL, the same key GetImageSD stores under.
        Bitmap cachedBitmap = fetchBitmapFromCache(this.datos.get(position).getImgUrl());
        // On a miss the app icon shows until the task delivers the rounded image. The tag names
        // the image this row shows now, so a task started for an earlier use of a recycled row
        // leaves it alone.
        viewHolder.image.setTag(this.datos.get(position).getImgUrl());
        if (cachedBitmap == null) {
            new Download_Product_Image(this.datos.get(position).getImgUrl(), false).execute(viewHolder);
            viewHolder.image.setImageResource(R.drawable.app_icon);
            viewHolder.progres.setVisibility(View.GONE);
        } else {
            // The map holds the bitmap as loaded and only onPostExecute rounds corners, so a hit
            // shows the image with its original corners.
            viewHolder.image.setImageBitmap(cachedBitmap);
            viewHolder.progres.setVisibility(View.GONE);
        }
        // A pin image matters only for its side effect: GetImageSD does not cache it and
        // onPostExecute does not show it, so the task just leaves the file on external storage
        // when it had to download it.
        if (!this.datos.get(position).getPinImageUrl().equals("")) {
            new Download_Product_Image(this.datos.get(position).getPinImageUrl(), true).execute(viewHolder);
        }
        return view;
    }

    /**
     * Runs on a background thread from Download_Product_Image. It reads the image from external
     * storage and downloads it when the file is absent or does not decode. Only non-pin images go
     * into the memory cache, keyed by the full URL.
     */
    public Bitmap GetImageSD(String url, boolean isPinImage) {
        // The file name is the last path segment, e.g. "a/b/c.png" gives "c.png", so URLs ending
        // in the same name share one file.
        String fileName = url.split("/")[url.split("/").length - 1];
        // The folder is external storage plus two string resources, the same path
        // DownloadProductImage writes to, so a downloaded image is found here next time.
        File file = new File(Environment.getExternalStorageDirectory() + this.context.getString(R.string.resources_kure) + this.context.getString(R.string.path_imgs), fileName);
        Bitmap bitmap;
        try {
            bitmap = BitmapFactory.decodeStream(new FileInputStream(file));
            if (bitmap == null) {
                // Turning an undecodable file into the same exception sends it down the one
                // download path.
                throw new FileNotFoundException(file.getPath());
            }
            Log.e("IMG", "Se obtuvo la imagen desde el SD");
        } catch (FileNotFoundException e) {
            bitmap = DownloadProductImage(url);
        }
        Display defaultDisplay = ((WindowManager) this.context.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        Point point = new Point();
        defaultDisplay.getSize(point);
        int width = point.x;
        int height = point.y;
        int halfWidth = width / 2;
        if (!isPinImage) {
            addBitmapToCache(url, bitmap);
        }
        return bitmap;
    }

    /**
     * Decodes the HTTP response straight into a bitmap and, on success, saves it under the URL's
     * last segment so GetImageSD finds it later. A reply that does not decode, a malformed URL or
     * any IO error yields the bundled logo, which GetImageSD then caches under the URL like a real
     * image.
     */
    public Bitmap DownloadProductImage(String link) {
        Log.e("img link", link);
        String fileName = link.split("/")[link.split("/").length - 1];
        Log.e("img name", fileName);
        try {
            URL url = new URL(link);
            HttpURLConnection httpURLConnection = (HttpURLConnection) url.openConnection();
            httpURLConnection.connect();
            // Only the folder; the file name is appended when the output stream is opened.
            File file = new File(Environment.getExternalStorageDirectory() + this.context.getString(R.string.resources_kure) + this.context.getString(R.string.path_imgs));
            Bitmap bitmap = BitmapFactory.decodeStream(httpURLConnection.getInputStream());
            if (bitmap != null) {
                // The file is opened only once the image has decoded, so a reply that is no image
                // leaves no empty file. If the folder does not exist, the resulting
                // FileNotFoundException is an IOException and the logo is returned.
                FileOutputStream fileOutputStream = new FileOutputStream(file + "/" + fileName);
                // Written as PNG whatever the source format, under the original name; PNG is
                // lossless, so the quality value has no effect.
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, fileOutputStream);
                fileOutputStream.flush();
                fileOutputStream.close();
            } else {
                bitmap = BitmapFactory.decodeResource(this.context.getResources(), R.drawable.kure_logo_black);
            }
            return bitmap;
        } catch (MalformedURLException e) {
            e.printStackTrace();
            return BitmapFactory.decodeResource(this.context.getResources(), R.drawable.kure_logo_black);
        } catch (IOException e) {
            e.printStackTrace();
            return BitmapFactory.decodeResource(this.context.getResources(), R.drawable.kure_logo_black);
        }
    }

    /**
     * Returns a new ARGB_8888 bitmap of the same size whose corners, of the given radius in
     * pixels, are transparent. A solid rounded rectangle is drawn first; SRC_IN then draws the
     * source only where that shape has alpha, so pixels outside it stay clear. The paint colour
     * only supplies the opaque alpha.
     */
    public static Bitmap getRoundedCornerBitmap(Bitmap bitmap, int radius) {
        Bitmap output = Bitmap.createBitmap(bitmap.getWidth(), bitmap.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(output);
        Paint paint = new Paint();
        Rect rect = new Rect(0, 0, bitmap.getWidth(), bitmap.getHeight());
        RectF rectF = new RectF(rect);
        float cornerRadius = radius;
        paint.setAntiAlias(true);
        // Fully transparent background, so the corners stay empty.
        canvas.drawARGB(0, 0, 0, 0);
        paint.setColor(0xff424242);
        canvas.drawRoundRect(rectF, cornerRadius, cornerRadius, paint);
        paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
        canvas.drawBitmap(bitmap, rect, rect, paint);
        return output;
    }

    /**
     * One task loads one URL. doInBackground keeps the holder for onPostExecute, which runs on the
     * UI thread and may find the row recycled by then.
     */
    public class Download_Product_Image extends AsyncTask<ViewHolder, Void, Bitmap> {
        private ViewHolder holder;
        private boolean isPinImage;
        private String url;

        public Download_Product_Image(String url, boolean isPinImage) {
            this.url = url;
            this.isPinImage = isPinImage;
        }

        @Override
        protected Bitmap doInBackground(ViewHolder... holders) {
            this.holder = holders[0];
            // Runs on a worker thread; the storage read, the network download and the cache insert
            // all happen here.
            return AdapterCategoria.this.GetImageSD(this.url, this.isPinImage);
        }

        @Override
        protected void onPostExecute(Bitmap bitmap) {
            super.onPostExecute(bitmap);
            // Pin images are never shown. The tag check drops a result whose row now shows another
            // URL; the rounding radius is 20 pixels.
            if (!this.isPinImage && this.url.equals(this.holder.image.getTag())) {
                this.holder.progres.setVisibility(View.GONE);
                this.holder.image.setImageBitmap(AdapterCategoria.getRoundedCornerBitmap(bitmap, 20));
            }
        }
    }

    /**
     * Holds the views looked up once per inflated row; getView stores it as the row's tag.
     */
    static class ViewHolder {
        TextView State;
        TextView address1;
        TextView address2;
        ImageView image;
        TextView miles;
        int position;
        ProgressBar progres;
        TextView tel;
        TextView tittle;

        ViewHolder() {
        }
    }
}
