/*
 * Binds promotion entries to list rows and loads each row's image off the UI thread. getView
 * reuses a ViewHolder kept in the row's tag and records the position the row now shows. A bitmap
 * already in bitmapCache is shown at once; otherwise the row shows the app icon and a progress bar
 * while a getImagen task runs. The task calls GetImageSD, which reads a file from external storage
 * or falls back to DownloadProductImage, scales the result and caches it under the full image URL,
 * so the next getView for that URL finds it. Entries whose error flag is set show the error text
 * and hide the image area.
 */
package com.cynoro.libraries.fusion;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.os.Environment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TableRow;
import android.widget.TextView;

import com.cynoro.fusion.R;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.text.DateFormat;
import java.text.DateFormatSymbols;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Locale;

public class Adapter_Promotions extends ArrayAdapter<Container_promotions> {

    Context contexto;
    /**
     * Same list handed to the ArrayAdapter constructor; getView reads entries from it by position.
     */
    ArrayList<Container_promotions> lista;

    /**
     * Keyed by the full image URL. GetImageSD writes to it on a task's background thread and
     * getView reads it on the UI thread, so both lock on the map itself. Nothing in this class
     * removes entries, so they stay for the adapter's lifetime.
     */
    private LinkedHashMap<String, Bitmap> bitmapCache = new LinkedHashMap<String, Bitmap>();
    public Adapter_Promotions(Context context, ArrayList<Container_promotions> lista){
        super(context, R.layout.layout_promotions,lista);
        this.contexto  = context;
        this.lista = lista;
    }

    String date;
    /**
     * Holds the last date DataTime parsed.
     */
    Date dateFormat;

    /**
     * Holds a row's views so recycled rows skip findViewById. position is the row the holder
     * shows now.
     */
    public static class ViewHolder
    {
        TextView title;
        TextView error;
        ImageView img_promo;
        ProgressBar barr;
        RelativeLayout rl_imagen;
        TextView EndOn;
        TableRow tableRow1;
        int position;

    }
    @Override
    public View getView(final int position, View convertView, ViewGroup parent)
    {
        ViewHolder ViewPromo;
        View vista = convertView;
        if(vista == null)
        {
            ViewPromo = new ViewHolder();
            // Typefaces are loaded from assets only when a row is first inflated; recycled rows
            // keep the typefaces already set on their views.
            Typeface myTypeface = Typeface.createFromAsset(contexto.getAssets(), contexto.getString(R.string.tipografia));
            Typeface myTitle = Typeface.createFromAsset(contexto.getAssets(), contexto.getString(R.string.title));

            LayoutInflater layoutInflater = LayoutInflater.from(contexto);
            convertView = layoutInflater.inflate(R.layout.layout_promotions, null);
            ViewPromo.title = (TextView) convertView.findViewById(R.id.txtTitle);
            ViewPromo.title.setTypeface(myTitle);

            ViewPromo.error = (TextView) convertView.findViewById(R.id.txtError);
            ViewPromo.error.setTypeface(myTypeface);

            ViewPromo.barr = (ProgressBar) convertView.findViewById(R.id.progress_promo);
            ViewPromo.img_promo= (ImageView) convertView.findViewById(R.id.imagePromo);
            ViewPromo.rl_imagen = (RelativeLayout) convertView.findViewById(R.id.rl_imagen);
            if("Yucatorio".equals("WestBroadwayBIA"))
            {
                ViewPromo.EndOn = (TextView) convertView.findViewById(R.id.txtMillas);
                ViewPromo.EndOn.setTypeface(myTypeface);
                ViewPromo.tableRow1 = (TableRow)convertView.findViewById(R.id.tableRow1);
            }

            convertView.setTag(ViewPromo);
        }else{
            ViewPromo = (ViewHolder) convertView.getTag();
        }
        // Set on every call, before any image task starts. A task started for row 3 whose holder
        // is later rebound to row 10 sees 10 here and does not touch the views.
        ViewPromo.position = position;

        // getTitle() and getImageUrl() are dereferenced directly, so a null from either throws
        // here.
        if (lista.get(position).getTitle().equals("")) {
            ViewPromo.title.setVisibility(View.GONE);
        }
        if(lista.get(position).getError()  == false ) {

                ViewPromo.title.setText(lista.get(position).getTitle());
            if("Yucatorio".equals("WestBroadwayBIA"))
            {
                date= lista.get(position).getDisplayUntil();
                try {
                    ViewPromo.EndOn.setText(DataTime(date));
                } catch (ParseException e) {
                    e.printStackTrace();
                }
            }
                    // An empty URL skips image loading and hides the whole image area.
                    if(!lista.get(position).getImageUrl().equals(""))
                    {
                        // The lookup uses the full URL, which is the same key GetImageSD uses when
                        // it stores the scaled bitmap.
                        Bitmap imgPromo= fetchBitmapFromCache(lista.get(position).getImageUrl());
                        if (imgPromo == null)
                        {
                            // The task writes to the holder it is given only if that holder still
                            // serves this position when the load completes.
                            getImagen imageTask = new getImagen(lista.get(position).getImageUrl(), position, ViewPromo.barr);
                            // The holder is passed as the task parameter, and onPostExecute later
                            // checks its position field.
                            imageTask.execute(ViewPromo);
                            ViewPromo.rl_imagen.setVisibility(View.VISIBLE);
                            if("Yucatorio".equals("WestBroadwayBIA"))
                            {
                                ViewPromo.tableRow1.setVisibility(View.VISIBLE);
                            }
                            // The icon is a placeholder until onPostExecute sets the loaded
                            // bitmap, and the bar stays visible until then.
                            ViewPromo.img_promo.setImageResource(R.drawable.app_icon);
                            ViewPromo.img_promo.setVisibility(View.VISIBLE);
                            ViewPromo.barr.setVisibility(View.VISIBLE);
                        }
                        else
                        {
                            ViewPromo.img_promo.setImageBitmap(imgPromo);
                            ViewPromo.img_promo.setVisibility(View.VISIBLE);
                            ViewPromo.barr.setVisibility(View.GONE);
                            ViewPromo.rl_imagen.setVisibility(View.VISIBLE);
                            if("Yucatorio".equals("WestBroadwayBIA"))
                            {
                                ViewPromo.tableRow1.setVisibility(View.VISIBLE);
                            }
                        }
                    }
                    else {
                        Log.e("mensaje", lista.get(position).getImageUrl());
                        ViewPromo.rl_imagen.setVisibility(View.GONE);
                        if("Yucatorio".equals("WestBroadwayBIA"))
                        {
                            ViewPromo.tableRow1.setVisibility(View.GONE);
                        }
                    }
        }else{
            ViewPromo.error.setVisibility(View.VISIBLE);
            ViewPromo.rl_imagen.setVisibility(View.GONE);
            if("Yucatorio".equals("WestBroadwayBIA"))
            {
                ViewPromo.tableRow1.setVisibility(View.GONE);
            }
        }
        return convertView;
    }

    /**
     * Loads one row's image in the background. The URL and the position come from the constructor,
     * and the holder arrives as the first argument to execute.
     */
    public class getImagen  extends AsyncTask<ViewHolder, Void, Bitmap> {
        String Link_imagen;
        Bitmap imagen_descargada;
        ProgressBar bar;
        ViewHolder holder;

        int posicion = 0;

        public getImagen(String name, int pos,ProgressBar barr) {
            this.Link_imagen = name;
            this.posicion= pos;
            this.bar = barr;
        }

        @Override
        protected Bitmap doInBackground(ViewHolder... params) {
            // Only the first holder passed to execute is used.
            holder = params[0];
            // Runs off the UI thread, so the disk read, the download and the scaling in GetImageSD
            // all happen here.
            imagen_descargada = GetImageSD(Link_imagen);
           return imagen_descargada;
        }

        @Override
        protected void onPostExecute(Bitmap bitmap) {

            // If the holder now shows another position, the bitmap is not shown. It is still in
            // bitmapCache, so the next getView for that URL uses it without a new load.
            if (holder.position == posicion) {
                holder.img_promo.setImageBitmap(bitmap);
                holder.img_promo.setVisibility(View.VISIBLE);
                holder.barr.setVisibility(View.GONE);
                holder.rl_imagen.setVisibility(View.VISIBLE);
            }
        };

    }


    /**
     * Null bitmaps are never stored, so a null from fetchBitmapFromCache always means the URL is
     * not cached. A second put for the same URL replaces the first value.
     */
    private void addBitmapToCache(String url, Bitmap bitmap) {
        if (bitmap != null) {
            synchronized (bitmapCache) {
                bitmapCache.put(url, bitmap);
            }
        }
    }

    /**
     * Returns the cached bitmap or null. It takes the same lock as addBitmapToCache, so reads see
     * puts made from task threads.
     */
    private Bitmap fetchBitmapFromCache(String url) {
        synchronized (bitmapCache) {
            Bitmap bitmap = bitmapCache.get(url);
            if (bitmap != null) {
                return bitmap;
            }
            return null;
        }
    }


    /**
     * Reads the file named after the last path segment of the URL, e.g. "x/y/a.png" gives "a.png",
     * so URLs ending in the same name share one file. A missing file, or one that does not decode,
     * falls back to download. The result is scaled to 560x320, and this replaces the unscaled
     * entry cached after a disk read.
     * If scaling throws, for example on a null bitmap, the app icon is scaled instead.
     */
    public Bitmap GetImageSD(String linkImage) {

        // split drops trailing empty strings, so "x/y/" gives ["x","y"] and the name "y". A string
        // with no slash is used whole.
        String[] nameSeparator = linkImage.split("/");
        String imgname= nameSeparator[nameSeparator.length-1];

        Bitmap bitmap=null;
        // The two string resources are appended straight to the storage path, so the first one
        // must start with a separator for the folder to nest under the storage directory.
        File file = new File(Environment.getExternalStorageDirectory() + contexto.getString(R.string.resources_kure) + contexto.getString(R.string.path_imgs), imgname);
        try{
            bitmap = BitmapFactory.decodeStream(new FileInputStream(file));
            if (bitmap == null) throw new FileNotFoundException(file.getPath());
            addBitmapToCache(linkImage, bitmap);
            Log.e("IMG","Se obtuvo la imagen desde el SD");
        } catch (FileNotFoundException e) {
            bitmap = DownloadProductImage(linkImage);
        }
        Bitmap img;
        try {
            // The final true turns on filtering while scaling to the fixed 560x320 size.
            img = Bitmap.createScaledBitmap(bitmap, 560, 320, true);
        }
        catch(Exception e)
        {
            Resources res = contexto.getResources();
            bitmap = BitmapFactory.decodeResource(res, R.drawable.app_icon);
            img = Bitmap.createScaledBitmap(bitmap, 560, 320, true);
        }
        // Cached under the full URL, not the file name, because that is the key getView looks up.
        addBitmapToCache(linkImage, img);
        return img;
    }

    /**
     * Downloads the image and decodes it, then writes it as a PNG at quality 100 under the same
     * file name GetImageSD looks for. A malformed URL, an I/O failure or a response that is no
     * image (which leaves no file) returns the unscaled app icon.
     */
    public Bitmap DownloadProductImage(String linkImage) {
        Log.e("img link", linkImage);
        String[] nameSeparator = linkImage.split("/");
        String imgname = nameSeparator[nameSeparator.length - 1];
        Log.e("img name",imgname );
        try {
            URL url = new URL(linkImage);
            HttpURLConnection conn = (HttpURLConnection) url.openConnection();
            conn.connect();
            // HttpURLConnection throws an IOException here on an HTTP error status, so such a
            // response goes to the IOException handler below.
            InputStream is = conn.getInputStream();
            Bitmap img = BitmapFactory.decodeStream(is);
            if (img == null) throw new IOException("No image at " + linkImage);
            // Built from the same pieces as in GetImageSD, so a later GetImageSD finds this file.
            // The folder is not created here; if it is missing, the FileOutputStream constructor
            // throws FileNotFoundException, an IOException.
            File path = new File(Environment.getExternalStorageDirectory() + contexto.getString(R.string.resources_kure) + contexto.getString(R.string.path_imgs));
            FileOutputStream fos = new FileOutputStream(path + "/" + imgname);
            // PNG is lossless, so the quality value does not change the output. The write is
            // inside the same try as the download, so a write failure returns the icon even though
            // the download succeeded.
            img.compress(Bitmap.CompressFormat.PNG, 100, fos);
            fos.flush();
            fos.close();
            return img;
        }
        catch(MalformedURLException e)
        {
            e.printStackTrace();
            Resources res = contexto.getResources();
            return BitmapFactory.decodeResource(res, R.drawable.app_icon);
        }
        catch(IOException ex)
        {
            ex.printStackTrace();
            Resources res = contexto.getResources();
            return BitmapFactory.decodeResource(res, R.drawable.app_icon);

        }
    }

    /**
     * Parses the leading yyyy-MM-dd part of the input. DateFormat.parse ignores trailing text, so
     * a value with a time after the date still parses. The date is then formatted in the locale's
     * FULL date style. If that text contains " 00:00:00 ", only what comes before it is returned;
     * otherwise split yields the whole string.
     */
    private String DataTime(String date)throws ParseException {
        // The locale comes from a language-code string resource, so month and weekday names follow
        // that resource.
        Locale lang = new Locale(getContext().getString(R.string.language));
        String midnight = "00:00:00";
        DateFormatSymbols symbols = DateFormatSymbols.getInstance(lang);
        SimpleDateFormat sdf = (SimpleDateFormat) DateFormat.getDateInstance(DateFormat.FULL,lang);
        sdf.setDateFormatSymbols(symbols);
        SimpleDateFormat iso = new SimpleDateFormat("yyyy-MM-dd", lang);
        dateFormat = iso.parse(date);

        String dateData=sdf.format(dateFormat);
        return dateData.split(" "+midnight+" ")[0];
    }
}
