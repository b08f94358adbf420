/*
 * Feeds a list of ListCategoria events into layout_events rows: a title cut to 30 characters,
 * address and schedule, a distance label, an optional category header and a rounded-corner
 * picture. Pictures come from an in-memory map keyed by URL. On a miss, getView starts a
 * Download_Product_Image task. Its background step calls GetImageSD, which reads the stored file
 * or falls back to DownloadProductImage, then scales the image to 560x320 and fills the map. The
 * UI thread reads that map while worker threads write it, so both paths lock it, and each row's
 * ImageView tag holds the URL it currently expects so late results can be dropped.
 */
package com.cynoro.libraries.fusion;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Point;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.os.Environment;
import android.support.v4.graphics.drawable.RoundedBitmapDrawable;
import android.support.v4.graphics.drawable.RoundedBitmapDrawableFactory;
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
import java.text.DateFormat;
import java.text.DateFormatSymbols;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Locale;

public class AdapterByCategoriaCalendario extends ArrayAdapter<ListCategoria> {

    /**
     * Used to inflate rows, load typefaces and resources, and reach the window service.
     */
    private Context context;
    /**
     * The same list handed to the superclass, so getView indexes it directly by position.
     */
    private ArrayList<ListCategoria> datos;
    /**
     * Holds the date last parsed by DataTime and is overwritten on each call.
     */
    public Date dateFormat;
    String date;
    /**
     * Bitmaps already scaled by GetImageSD, keyed by the full image URL; this class only ever adds
     * entries.
     */
    private LinkedHashMap<String, Bitmap> bitmapCache = new LinkedHashMap<>();
    /**
     * Reached from worker threads through GetImageSD; null bitmaps are not stored, so a lookup
     * that returns null always means no entry.
     */
    private void addBitmapToCache(String url, Bitmap bitmap) {
        if (bitmap != null) {
            synchronized (bitmapCache) {
                bitmapCache.put(url, bitmap);
            }
        }
    }

    // If we have a cached version of the Bitmap for this
    // image URL, return it, otherwise return null
    private Bitmap fetchBitmapFromCache(String url) {
        // Locks the same map as addBitmapToCache because getView reads it on the UI thread while
        // download tasks write it from worker threads.
        synchronized (bitmapCache) {
            final Bitmap bitmap = bitmapCache.get(url);
            if (bitmap != null) {
                return bitmap;
            }
        }
        return null;
    }



    /**
     * ArrayAdapter gets the layout and the list, which gives it the row count, and both are kept
     * for getView.
     */
    public AdapterByCategoriaCalendario(Context context, ArrayList<ListCategoria> datos){
    super(context, R.layout.layout_events, datos);
    this.context=context;
    this.datos=datos;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        ViewHolder holder;

        // A row is inflated only when no recycled view is offered, so the child lookups and
        // typeface loading happen once per row and are kept in a ViewHolder stored as the row's
        // tag.
        if(convertView == null){

            holder = new ViewHolder();
            LayoutInflater inflater = LayoutInflater.from(context);
            convertView = inflater.inflate(R.layout.layout_events, null);
            holder.image = convertView.findViewById(R.id.imageEvent);
            // Two typefaces from asset paths named by string resources: the plain one for category
            // and date, the title one for event name, address and distance.
            Typeface Tipografia = Typeface.createFromAsset(context.getAssets(),
                    context.getString(R.string.tipografia) );
            Typeface TipografiaTitulo = Typeface.createFromAsset(context.getAssets(),
                    context.getString(R.string.title) );
            holder.Category =  convertView.findViewById(R.id.txtCategory);
            holder.Category.setTypeface(Tipografia);
            holder.eventName = convertView.findViewById(R.id.txtEvent);
            holder.eventName.setTypeface(TipografiaTitulo);
            holder.address1 =  convertView.findViewById(R.id.txtAddres);
            holder.address1.setTypeface(TipografiaTitulo);
            holder.date = convertView.findViewById(R.id.txtDate);
            holder.date.setTypeface(Tipografia);
            holder.milles = convertView.findViewById(R.id.txtMilles);
            holder.milles.setTypeface(TipografiaTitulo);
            holder.progres =  convertView.findViewById(R.id.progressEvent);

            convertView.setTag(holder);

        }
        else {

            // Recycled rows carry the holder set in the inflation branch, so this cast holds as
            // long as every row is made by this method.
            holder = (ViewHolder) convertView.getTag();

        }

        // Names of 30 or more characters are cut to 27 plus "...", so the label never exceeds 30:
        // a 40-character name shows its first 27 characters and the ellipsis, while a 29-character
        // name is shown whole.
        if(datos.get(position).getName().length()>=30) {
            String title = datos.get(position).getName().substring(0,27)+ "...";
            holder.eventName.setText(title);
        } else {
            holder.eventName.setText(datos.get(position).getName());
        }

        // The schedule is shown as a formatted date only for the WestBroadwayBIA place
        if("Yucatorio".equals("WestBroadwayBIA")==true){
            try {
                holder.address1.setText(DataTime(datos.get(position).getSchedule()));
            } catch (ParseException e) {
                e.printStackTrace();
            }
        } else {
            holder.address1.setText(datos.get(position).getAddress());
            holder.date.setText(datos.get(position).getSchedule());
        }
        // A distance of exactly 0.0 blanks the label, and any other value gets a mi suffix, so 2.5
        // becomes "2.5mi".
        if(datos.get(position).getMiles() == 0.0){
            holder.milles.setText("");
        } else {
            holder.milles.setText(datos.get(position).getMiles()+ "mi");
        }

        // The category header appears only for items flagged as ordered by category, and GONE also
        // removes its space from the row.
        if(datos.get(position).isOrderByCategory()==true){
            holder.Category.setText(datos.get(position).getCategoryName());
            holder.Category.setVisibility(View.VISIBLE);
        } else {
            holder.Category.setVisibility(View.GONE);
        }


        Bitmap cachedImage = fetchBitmapFromCache(datos.get(position).getImgUrl());
        // the row's image now, so a late download for its former event leaves it alone
        holder.image.setTag(datos.get(position).getImgUrl());

        // The task is started before the placeholder and spinner are set. This order is harmless
        // because onPostExecute runs on the UI thread and so cannot run until getView has
        // returned.
        if (cachedImage == null) {
            new Download_Product_Image(datos.get(position).getImgUrl(),false).execute(holder);
            holder.image.setImageResource(R.drawable.app_icon);
            holder.progres.setVisibility(View.VISIBLE);
        } else {
            // A cache hit is shown at once with 5-pixel rounded corners, the same way
            // onPostExecute shows a finished download.
            RoundedBitmapDrawable roundedBitmapDrawable =
                    RoundedBitmapDrawableFactory.create(null, cachedImage);
            roundedBitmapDrawable.setCornerRadius(5.0f);
            holder.image.setImageDrawable(roundedBitmapDrawable);
            holder.progres.setVisibility(View.GONE);
        }
        // A non-empty pin URL starts a second task on the same holder. Its bitmap only lands in
        // the cache under the pin URL, because onPostExecute skips pin tasks.
        if(!datos.get(position).getPinImageUrl().equals("")){
            new Download_Product_Image(datos.get(position).getPinImageUrl(),true).execute(holder);
        }

        return convertView;
    }

    /**
     * Child views looked up once per inflated row and reused through the row's tag.
     */
    static class ViewHolder{
        ImageView image;
        TextView eventName;
        TextView address1;
        TextView milles;
        TextView date;
        ProgressBar progres;
        TextView Category;

    }
    /**
     * Loads one image off the UI thread through GetImageSD. For non-pin images it then places the
     * bitmap in the row, but only if the row still expects that URL.
     */
    public class Download_Product_Image extends AsyncTask<ViewHolder, Void, Bitmap> {

        private ViewHolder holder;
        private String url;
        private boolean isPinImage;

        public Download_Product_Image(String ima_url,boolean isPin){
            this.url = ima_url;
            this.isPinImage = isPin;
        }

        @Override
        protected Bitmap doInBackground(ViewHolder... params) {
            // The holder is kept for onPostExecute, and only the first argument given to execute
            // is used.
            holder = params[0];
            return GetImageSD(url,isPinImage);
        }

        @Override
        protected void onPostExecute(Bitmap result) {
            super.onPostExecute(result);
            // For pin images, and for a row reused for another event meanwhile, the row is left
            // unchanged.
            if(!isPinImage && url.equals(holder.image.getTag())){
                holder.progres.setVisibility(View.GONE);
                RoundedBitmapDrawable roundedBitmapDrawable =
                        RoundedBitmapDrawableFactory.create(null, result);
                roundedBitmapDrawable.setCornerRadius(5.0f);
                holder.image.setImageDrawable(roundedBitmapDrawable);
            }
        }
    }

    /**
     * Returns the image scaled to 560x320 and caches it under the full URL. The stored file is
     * read first, and a download only happens when that file does not exist or does not decode.
     */
    public Bitmap GetImageSD(String myImage,boolean isPinImage) {
        // The file name is the text after the last slash of the URL, so a URL ending in /photo.png
        // maps to photo.png in the folder built from external storage plus two path resources.
        String [] dirs = myImage.split("/");
        String Fname = dirs[dirs.length -1];
        File imgFile = new File(Environment.getExternalStorageDirectory() +
                context.getString(R.string.resources_kure) +
                context.getString(R.string.path_imgs), Fname);
        Bitmap bitmap;

        try {
            // A missing file throws FileNotFoundException and goes straight to the download path.
            bitmap = BitmapFactory.decodeStream(new FileInputStream(imgFile));
            // an empty or broken stored file counts as missing
            if (bitmap == null) throw new FileNotFoundException(imgFile.getPath());
            Log.e("IMG", "Se obtuvo la imagen desde el SD");
        } catch (FileNotFoundException e) {
            bitmap = DownloadProductImage(myImage);
        }
        WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        Point size = new Point();
        display.getSize(size);
        int width = size.x / 2;
        int height = size.y;

        Bitmap bitmapout;
        try {
            // The output is always 560x320 whatever the source's aspect ratio. A null source makes
            // the scaling throw, and the catch then scales the app icon instead.
            bitmapout = Bitmap.createScaledBitmap(bitmap, 560, 320, true);
        } catch (Exception e) {
            Bitmap bitmapAux = BitmapFactory.decodeResource(context.getResources(), R.drawable.app_icon);
            bitmapout = Bitmap.createScaledBitmap(bitmapAux, 560, 320, true);
        }

        // The cache key is the full URL, not the file name, matching the key getView looks up.
        addBitmapToCache(myImage, bitmapout);
        return bitmapout;
    }

    /**
     * Fetches the URL over HTTP, decodes the body and saves a PNG copy under the URL's last path
     * segment in the folder GetImageSD reads, so later calls skip the network. On a malformed URL,
     * an I/O error or an undecodable response it returns the bundled kure_logo_black image
     * instead.
     */
    public Bitmap DownloadProductImage(String ima_url) {
        Log.e("img link", ima_url);
        String[] dirs = ima_url.split("/");
        String Fname = dirs[dirs.length - 1];
        Log.e("img name", Fname);
        try {
            URL url = new URL(ima_url);
            HttpURLConnection connection = (HttpURLConnection)url.openConnection();
            connection.connect();

            File aux = new File(Environment.getExternalStorageDirectory()+
                    context.getResources().getString(R.string.resources_kure)+
                    context.getResources().getString(R.string.path_imgs));
            // The file is created only for a response that decodes, so a failed decode leaves none.
            Bitmap myBitmap = BitmapFactory.decodeStream(connection.getInputStream());
            if (myBitmap != null) {
                FileOutputStream imgUp = new FileOutputStream(aux +"/"+Fname);
                // PNG is lossless, so the quality argument of 100 has no effect on the stored
                // copy.
                myBitmap.compress(Bitmap.CompressFormat.PNG, 100, imgUp);
                imgUp.flush();
                imgUp.close();
            }else{
                myBitmap = BitmapFactory.decodeResource(context.getResources(), R.drawable.kure_logo_black);
            }
            return myBitmap;

        } catch (MalformedURLException e) {
            e.printStackTrace();
            return BitmapFactory.decodeResource(context.getResources(), R.drawable.kure_logo_black);
        } catch (IOException e) {
            e.printStackTrace();
            return BitmapFactory.decodeResource(context.getResources(), R.drawable.kure_logo_black);
        }

    }

    /**
     * Parses a yyyy-MM-dd string and reformats it as a MEDIUM-style date in the locale named by
     * the language resource, also storing the parsed Date in dateFormat. Text that does not match
     * the pattern throws ParseException to the caller.
     */
    private String DataTime(String dateAux) throws ParseException {

        // The Locale is built from the resource string as a language code only, with no country.
        Locale mLocale = new Locale(getContext().getString(R.string.language));
        DateFormatSymbols dfs = DateFormatSymbols.getInstance(mLocale);
        SimpleDateFormat formatDate1=
                (SimpleDateFormat)SimpleDateFormat.getDateInstance(DateFormat.MEDIUM,mLocale);
        formatDate1.setDateFormatSymbols(dfs);

        SimpleDateFormat parser = new SimpleDateFormat("yyyy-MM-dd", mLocale);

        dateFormat = parser.parse(dateAux);

        String Formateado = formatDate1.format(dateFormat);

        // Keeps the text before " 00:00:00 "; when the formatted date contains no such part, split
        // returns the whole string as its first element.
        String [] arrFecha = Formateado.split(" 00:00:00 ");
        return arrFecha[0];

    }

}
