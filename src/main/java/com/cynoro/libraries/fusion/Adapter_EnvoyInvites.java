/*
 * Fills invite rows with a title, used and total counts, an expiry date, and either an error text
 * or an image. getView binds the text from the list. For rows without an error, it takes the image
 * from an in-memory map keyed by link, or starts a getImagen task. That task runs GetImageSD on a
 * worker thread, which reads a file named after the link's last path segment from external
 * storage, or calls DownloadProductImage to fetch and save it, then scales and caches the result.
 * onPostExecute sets the image only if the holder still shows the row the task was started for.
 */
package com.cynoro.libraries.fusion;

import android.content.Context;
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
import android.widget.TextView;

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

public class Adapter_EnvoyInvites extends ArrayAdapter<Container_EnvoyInvites> {
	
	ArrayList<Container_EnvoyInvites> lista;
	Context contexto;
	/**
	 * Images keyed by their link. GetImageSD fills this map on the worker thread and getView reads
	 * it on the UI thread, so every access locks on the map itself.
	 */
	private LinkedHashMap<String, Bitmap> bitmapCache = new LinkedHashMap<String, Bitmap>();
	
	public Adapter_EnvoyInvites(Context con, ArrayList<Container_EnvoyInvites> lista_invites) {
		super(con, R.layout.layout_events , lista_invites);
		
		this.contexto = con;
		this.lista = lista_invites;
	}
	
	

	public View getView(int position, View ConvertView, ViewGroup arg0){
		
		View v = ConvertView;
		ViewHolder holder = null;
		
		// A new row is inflated and its views are looked up once, then kept in a ViewHolder set as
		// the view's tag. A recycled row reuses that holder and only has its content reset below.
		if(v==null){
			holder = new ViewHolder();
			
			Typeface tipografia = Typeface.createFromAsset(contexto.getAssets(), contexto.getString(R.string.tipografia));
			
			LayoutInflater inflater = LayoutInflater.from(contexto);	    	        	            
	        v = inflater.inflate(R.layout.layout_events, null);
	        
	        holder.title = (TextView) v.findViewById(R.id.txtEvent);
	        
	        holder.used = (TextView) v.findViewById(R.id.txtDate);
	        
	   holder.total = (TextView) v.findViewById(R.id.txtMilles);
	   holder.expires = (TextView) v.findViewById(R.id.txtAddres);
     
       holder. error = (TextView) v.findViewById(R.id.txtError);
	        
	        holder.barr = (ProgressBar) v.findViewById(R.id.progressEvent);
	        
	        holder.img = (ImageView) v.findViewById(R.id.imageEvent);
	        
	        holder.rl_imagen = (RelativeLayout) v.findViewById(R.id.rl_imagen);
	     
	        v.setTag(holder);
		} else {
			holder = (ViewHolder) v.getTag();
		}
		
		// the row the holder shows now, so a late image for its former row leaves it alone
		holder.position = position;
		holder.title.setText(lista.get(position).getTitle());
		// Each label is the string resource followed directly by the value, with no separator
		// added here.
		holder.used.setText(contexto.getString(R.string.invite_used) + lista.get(position).getInvitesUsed());
		holder.total.setText(contexto.getString(R.string.invite_total) + lista.get(position).getInvitesTotal());
		
		holder.expires.setText(contexto.getString(R.string.expires) + lista.get(position).getExpiresOn());
		
		
		
		// Error rows hide the image block and start no download. Other rows show it and hide the
		// error text. Both branches set both views because a recycled view may arrive in either
		// state.
		if(lista.get(position).getError()){
			
			holder.rl_imagen .setVisibility(View.GONE);
			
			holder.error .setVisibility(View.VISIBLE);
			
		} else {
			
			holder.rl_imagen .setVisibility(View.VISIBLE);
			
			holder.error .setVisibility(View.GONE);
			
		Bitmap cachedImage = fetchBitmapFromCache(lista.get(position).getImage());
		
		// On a cache miss the app icon and spinner stay visible until the task finishes. The
		// position passed in lets onPostExecute check that the holder still belongs to this row.
		if(cachedImage == null){ 
			
		holder.barr.setVisibility(View.VISIBLE);
		
	 // Ponemos la imagen por default mientras la descargamos
		holder.img.setImageResource(R.drawable.app_icon);
		
		new getImagen(lista.get(position).getImage(), position, holder.barr).execute(holder);
		
		} else {			
			
			holder.barr.setVisibility(View.GONE);
			
			holder.img.setImageBitmap(cachedImage);
		}
			
		}
		
		return v;
		
	}
	
	private void addBitmapToCache(String url, Bitmap bitmap) {
        if (bitmap != null) {
            synchronized (bitmapCache) {
                bitmapCache.put(url, bitmap);
            }
        }
    }
	
	private Bitmap fetchBitmapFromCache(String url) {
        synchronized (bitmapCache) {
            final Bitmap bitmap = bitmapCache.get(url);
            if (bitmap != null) {
                // Bitmap found in memory cache
                return bitmap;
            }

            
        }

        return null;
    }
	
	/**
	 * Loads one row's image off the UI thread. The holder arrives as the execute argument, not
	 * through the constructor.
	 */
	public class getImagen extends AsyncTask<ViewHolder, Void, Bitmap> {
		
		String Link_imagen;		
		Bitmap imagen_descargada;
		int posicion = 0;
		ProgressBar bar;
		ViewHolder holder;

			
			public getImagen(String link, int position, ProgressBar barr){
				this.Link_imagen = link;			
				this.posicion = position;
				this.bar = barr;

			}
		

		@Override
		protected Bitmap doInBackground(ViewHolder... arg0) {
			
			holder = arg0[0];
			
			imagen_descargada	= GetImageSD(Link_imagen);
	
			return imagen_descargada;
		}
		
		protected void onPostExecute(Bitmap img) {
			
			if (holder.position == posicion) {
			holder.img .setImageBitmap(img);
			holder.img .setVisibility(View.VISIBLE);
			holder.barr.setVisibility(View.GONE);
			holder.rl_imagen .setVisibility(View.VISIBLE);
			}
		
		}
	  
	}

	 @SuppressWarnings("unused")
	public Bitmap GetImageSD(String link_img){
	    	
	    	
	    	// The file name is the last segment after splitting on "/". "a/b/pic.png" gives
	    	// "pic.png", and because split drops trailing empty strings, "a/b/" gives "b". Links
	    	// ending in the same name share one file.
	    	String[] nombre_array = link_img.split("/");
	    	
	    	String	nombre = nombre_array[nombre_array.length - 1];
			
			Bitmap tempbitmap = null;
			
			// The folder is the external storage root with two string resources appended, no
			// separator added between them.
			File imgFile = new File(Environment.getExternalStorageDirectory() + contexto.getString(R.string.resources_kure) +  contexto.getString(R.string.path_imgs), nombre);
			
			// A missing file makes FileInputStream throw FileNotFoundException, and an undecodable
			// file is turned into the same exception, so both cases go to DownloadProductImage. On
			// an SD hit the unscaled bitmap is cached first, and the scaled one below then
			// replaces it under the same key.
			try
			{
				tempbitmap = BitmapFactory.decodeStream(new FileInputStream(imgFile));
				// Un archivo vacio o danado cuenta como no descargado
				if (tempbitmap == null) throw new FileNotFoundException(imgFile.getPath());
				
				// Hay imagenes ya descargadas y guardadas en el SD, recuperarlas y almacenarlas en el buffer
				
				addBitmapToCache(link_img, tempbitmap);
				Log.e("IMG", "Se obtuvo la imagen desde el SD");
			}
			catch (FileNotFoundException e) {

				//Image doesn't exist on the SD Card yet. Save the file
				
				tempbitmap = DownloadProductImage(link_img);
			}
			
			//Redimensionar la imagen descargada, tener la capacidad de "modular" la nitidez de la misma
			
			tempbitmap = Bitmap.createScaledBitmap(tempbitmap, 560, 320, true);
		
//Cargar la imagen a memoria
			
			addBitmapToCache(link_img, tempbitmap);
			
		// The result is always scaled to 560 by 320. This includes the fallback icon from a failed
		// download, which is cached under the link like a real image, so later getView calls show
		// it from the map.
		return tempbitmap;
	    }
	    
	  //Metodo para descargar una imagen y guardarla temporalmente en el SD Card
		public Bitmap DownloadProductImage(String productimage_file) {
			
			Log.e("img link", productimage_file);
			
			
			String[] nombre_array = productimage_file.split("/");
	    	
	    	String	nombre = nombre_array[nombre_array.length - 1];
	    	
	    	Log.e("img name", nombre);
	    	
	    	
	    	Bitmap bitmap;
			// Writing requires the folder to exist already. The image is saved as PNG under the
			// same name GetImageSD looks for, so the next load reads the file instead of the
			// network.
			try {
			    URL url = new URL(productimage_file);
			    HttpURLConnection connection = (HttpURLConnection) url.openConnection();
			    connection.connect();
			    bitmap = BitmapFactory.decodeStream(connection.getInputStream());
			    // Una respuesta que no es imagen no deja archivo
			    if (bitmap == null) throw new IOException("No image at " + productimage_file);
   	  
   	 File imgFolder = new File(Environment.getExternalStorageDirectory() + contexto.getString(R.string.resources_kure) +  contexto.getString(R.string.path_imgs));
   	 
	    FileOutputStream foutImage1 = new FileOutputStream(imgFolder + "/" + nombre);

			    bitmap.compress(Bitmap.CompressFormat.PNG, 100, foutImage1);
			    foutImage1.flush();
			    foutImage1.close();
			} catch (MalformedURLException e) {
			    e.printStackTrace();
			    // A malformed link or any IOException returns the app_icon drawable in place of
			    // the image. That covers a non-image response, a failed connection and a failed
			    // write.
			    return BitmapFactory.decodeResource(contexto.getResources(), R.drawable.app_icon);
			} catch (IOException e) {
			    e.printStackTrace();
			    return BitmapFactory.decodeResource(contexto.getResources(), R.drawable.app_icon);

			}
			return bitmap;
			}

	/**
	 * Holds one row's views. position is rewritten on every getView and compared in getImagen so
	 * that results for rows this view no longer shows are dropped.
	 */
	public static class ViewHolder {
		
		TextView title, used, total, expires, error;
		ProgressBar barr; 
		ImageView img;
		RelativeLayout rl_imagen;		
	    int position;
		
		}
	
	


}
