/*
 * Fills layout_events rows from a list of ListCategoria events: a title cut to 30 characters,
 * address and schedule, a distance label and a picture shown as a plain bitmap. Pictures come from
 * a URL-keyed in-memory map. On a miss, getView launches Download_Product_Image. Its worker step
 * calls GetImageSD, which reads the stored file or else calls DownloadProductImage, then scales
 * the image to 560x320 and fills the map. Reads on the UI thread and writes from workers both lock
 * that map, and each row's ImageView tag holds the URL it currently wants so that finished tasks
 * can drop stale results.
 */
package com.cynoro.libraries.fusion;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Point;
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
import java.text.DateFormat;
import java.text.DateFormatSymbols;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Locale;

public class AdapterCategoriaCalendario extends ArrayAdapter<ListCategoria> {

    /**
     * Used to inflate rows and to reach assets, resources and the window service.
     */
    private Context context;
    /**
     * The same list given to ArrayAdapter, indexed directly by position in getView.
     */
    private ArrayList<ListCategoria> datos;
    /**
     * The Date last parsed by DataTime, replaced on every call.
     */
    public Date dateFormat;
    String date;
    /**
     * Scaled bitmaps keyed by full image URL; entries are only ever put, never removed here.
     */
    private LinkedHashMap<String, Bitmap> bitmapCache = new LinkedHashMap<>();
    /**
     * Null bitmaps are skipped, so fetchBitmapFromCache returning null always means the URL has no
     * entry.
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
        // Locked because download tasks add entries from worker threads while getView reads on the
        // UI thread.
        synchronized (bitmapCache) {
            final Bitmap bitmap = bitmapCache.get(url);
            if (bitmap != null) {
                return bitmap;
            }
        }
        return null;
    }


    /**
     * ArrayAdapter gets the layout and list, which gives it the row count, and both are kept for
     * getView.
     */
    public AdapterCategoriaCalendario(Context context, ArrayList<ListCategoria> datos){
    super(context, R.layout.layout_events, datos);
    this.context=context;
    this.datos=datos;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        ViewHolder holder;

        // Inflation, child lookups and typeface loading run only for a new row; recycled rows
        // reuse the ViewHolder stored in their tag.
        if(convertView == null){

            holder = new ViewHolder();
            LayoutInflater inflater = LayoutInflater.from(context);
            convertView = inflater.inflate(R.layout.layout_events, null);
            holder.image = convertView.findViewById(R.id.imageEvent);
            // The plain typeface goes to the date and the title typeface to the event name,
            // address and distance.
            Typeface Tipografia = Typeface.createFromAsset(context.getAssets(),
                    context.getString(R.string.tipografia) );
            Typeface TipografiaTitulo = Typeface.createFromAsset(context.getAssets(),
                    context.getString(R.string.title) );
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

            holder = (ViewHolder) convertView.getTag();

        }

        // Names of 30 characters or more become their first 27 plus "...", so a 45-character name
        // still shows as exactly 30 characters.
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
        // Exactly 0.0 shows an empty label; otherwise the value is printed with a mi suffix, so
        // 1.2 becomes "1.2mi".
        if(datos.get(position).getMiles() == 0.0){
            holder.milles.setText("");
        } else {
            holder.milles.setText(datos.get(position).getMiles()+ "mi");
        }

        Bitmap cachedImage = fetchBitmapFromCache(datos.get(position).getImgUrl());
        // the row's image now, so a late download for its former event leaves it alone
        holder.image.setTag(datos.get(position).getImgUrl());

        // The placeholder set after execute cannot overwrite the result, since onPostExecute runs
        // on the UI thread only after getView returns.
        if (cachedImage == null) {
            new Download_Product_Image(datos.get(position).getImgUrl(),false).execute(holder);
            holder.image.setImageResource(R.drawable.app_icon);
            holder.progres.setVisibility(View.VISIBLE);
        } else {
            // A cached bitmap is shown as-is, already 560x320 from GetImageSD.
            holder.image.setImageBitmap(cachedImage);
            holder.progres.setVisibility(View.GONE);
        }
        // A non-empty pin URL starts a separate task whose result only fills the cache, because
        // onPostExecute ignores pin tasks.
        if(!datos.get(position).getPinImageUrl().equals("")){
            new Download_Product_Image(datos.get(position).getPinImageUrl(),true).execute(holder);
        }

        return convertView;
    }

    /**
     * Child views of one inflated row, kept in the row's tag so recycling skips findViewById.
     */
    static class ViewHolder{
        ImageView image;
        TextView eventName;
        TextView address1;
        TextView milles;
        TextView date;
        ProgressBar progres;
    }
    /**
     * Fetches one image on a worker thread through GetImageSD, then shows it on the UI thread if
     * it is not a pin image and the row's tag still names its URL.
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
            // Only the first holder passed to execute is kept, for use in onPostExecute.
            holder = params[0];
            return GetImageSD(url,isPinImage);
        }

        @Override
        protected void onPostExecute(Bitmap result) {
            super.onPostExecute(result);
            // Pin image results are not shown, nor results for a row reused for another event
            // meanwhile.
            if(!isPinImage && url.equals(holder.image.getTag())){
                holder.progres.setVisibility(View.GONE);
                holder.image.setImageBitmap(result);
            }
        }
    }

    /**
     * Reads the stored copy and downloads only when the file is missing or does not decode. The
     * result is always 560x320 and cached under the full URL.
     */
    public Bitmap GetImageSD(String myImage,boolean isPinImage) {
        // The stored copy is named after the URL's last path segment and sits in the folder built
        // from external storage plus two path resources.
        String [] dirs = myImage.split("/");
        String Fname = dirs[dirs.length -1];
        File imgFile = new File(Environment.getExternalStorageDirectory() +
                context.getString(R.string.resources_kure) +
                context.getString(R.string.path_imgs), Fname);
        Bitmap bitmap;

        try {
            // When the file is absent, FileNotFoundException leads to DownloadProductImage.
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

        // An image that can't be had falls back to the app icon
        if (bitmap == null) {
            bitmap = BitmapFactory.decodeResource(context.getResources(), R.drawable.app_icon);
        }
        // Scaling ignores the source's aspect ratio, so every result is exactly 560 by 320.
        Bitmap bitmapout = Bitmap.createScaledBitmap(bitmap, 560, 320, true);

        // Cached under the full URL, the key getView uses for lookups.
        addBitmapToCache(myImage, bitmapout);
        return bitmapout;
    }

    /**
     * Downloads the URL, decodes it and saves a PNG copy named after the last path segment where
     * GetImageSD looks, so the next call reads it from storage. A malformed URL, an I/O error or a
     * non-image response returns the bundled kure_logo_black image instead.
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
            Bitmap myBitmap = BitmapFactory.decodeStream(connection.getInputStream());
            // No file is created for a response that is no image.
            if (myBitmap == null) {
                return BitmapFactory.decodeResource(context.getResources(), R.drawable.kure_logo_black);
            }
            // The PNG is written with quality 100, which PNG ignores since it is lossless.
            FileOutputStream imgUp = new FileOutputStream(aux +"/"+Fname);
            myBitmap.compress(Bitmap.CompressFormat.PNG, 100, imgUp);
            imgUp.flush();
            imgUp.close();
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
     * Parses a yyyy-MM-dd string, saves the Date in dateFormat and returns it formatted in MEDIUM
     * style for the locale named by the language resource. A string that does not match the
     * pattern throws ParseException.
     */
    private String DataTime(String dateAux) throws ParseException {

        Locale mLocale = new Locale(getContext().getString(R.string.language));
        DateFormatSymbols dfs = DateFormatSymbols.getInstance(mLocale);
        SimpleDateFormat formatDate1=
                (SimpleDateFormat)SimpleDateFormat.getDateInstance(DateFormat.MEDIUM,mLocale);
        formatDate1.setDateFormatSymbols(dfs);

        SimpleDateFormat parser = new SimpleDateFormat("yyyy-MM-dd", mLocale);

        dateFormat = parser.parse(dateAux);

        String Formateado = formatDate1.format(dateFormat);

        // Only the text before " 00:00:00 " is returned; if that part is absent, the whole
        // formatted string is returned.
        String [] arrFecha = Formateado.split(" 00:00:00 ");
        return arrFecha[0];

    }
}
