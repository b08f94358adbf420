/*
 * Binds a list of products into catalog rows that show a title, an optional description and a
 * rounded image, and loads the images off the UI thread. getView checks this adapter's memory
 * cache first. On a miss it shows the app_icon placeholder with a spinner and starts a
 * Download_Product_Image task. That task calls GetImageSD, which reads a stored copy from external
 * storage or falls back to DownloadProductImage to fetch and save it. The result goes into the
 * cache either way, but it is shown only while the ImageView's tag still holds the same link.
 * Every started task and its link are also appended to two static lists.
 */
package com.cynoro.libraries.fusion;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.os.Environment;
import android.support.v4.graphics.drawable.RoundedBitmapDrawable;
import android.support.v4.graphics.drawable.RoundedBitmapDrawableFactory;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ProgressBar;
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

public class Adaptador_products extends ArrayAdapter<contenido_products> {
	private Context ctx ;
	private ArrayList<contenido_products>datos;
	 /**
	  * Memory cache of decoded images keyed by the full image link, guarded by synchronizing on
	  * the map; onPostExecute fills it and getView reads it.
	  */
	 private LinkedHashMap<String, Bitmap> bitmapCache =  new LinkedHashMap<String, Bitmap>();
	 /**
	  * getView adds each task here and adds its link to LS at the same time, keeping the two lists
	  * index-aligned. Being static, they are shared by every instance of this adapter and exposed
	  * through the static getters.
	  */
	 static  ArrayList<Download_Product_Image>DPI =new ArrayList<Adaptador_products.Download_Product_Image>();
	static  ArrayList<String>LS =new ArrayList<String>();
	 

	
	 /**
	  * A null bitmap is not stored, so that link is looked up again on its next bind.
	  */
	 private void addBitmapToCache(String data, Bitmap bitmap) {
	        if (bitmap != null) {
	            synchronized (bitmapCache) {
	                bitmapCache.put(data, bitmap);
	            }
	        }
	    }


	 private  Bitmap fetchBitmapFromCache(String data) {
	        synchronized (bitmapCache) {
	            final Bitmap bitmap = bitmapCache.get(data);
	            if (bitmap != null) {
	                return bitmap;
	            }
	        }
	        return null;
	    }

	/**
	 * description stays null when the inflated layout has no txtTel view, and getView checks for
	 * that before setting text.
	 */
	static class ViewHolder{
		TextView producto;
		TextView description;
		ProgressBar Pogress;
		ImageView img_producto;
		
	}
	
	
/**
 * The file name is the last segment of the link after splitting on "/". Java's split drops
 * trailing empty strings, so a link ending in a slash is named after the segment before the slash.
 */
public Bitmap GetImageSD (String Link_image){
		
		
		String nameImage="";
		
		String[] espl = Link_image.split("/");
		nameImage=espl[espl.length-1];
		
		File file = new File(Environment.getExternalStorageDirectory()+
				 ctx.getString(R.string.resources_kure) +
				 ctx.getString(R.string.path_imgs), nameImage);
		Bitmap BitmapImg ;
		
		 try {
			 BitmapImg = BitmapFactory.decodeStream(new FileInputStream(file));
			 // an empty or broken stored file counts as missing
			 if (BitmapImg == null) throw new FileNotFoundException(file.getPath());
			 Log.e("IMG", "Se obtuvo la imagen desde el SD");
		} catch (FileNotFoundException e1) {
			// not stored locally yet, download it
			BitmapImg = DownloadProductImage(Link_image);
		}
		 if(!"Yucatorio".equals("ElevatedMountain")) 
		 {
			 // Images from disk and from the network are both scaled to 560 by 320, ignoring their
			 // original aspect ratio.
			 BitmapImg = Bitmap.createScaledBitmap(BitmapImg, 560, 320, true);
		 }
			return BitmapImg;
	
		
	}


/**
 * Downloads the link, decodes it and writes it as PNG into the folder GetImageSD reads, under the
 * same file name, so later lookups are served from disk. If the URL is malformed, the body is not
 * an image, or the network read or the file write fails, it returns the app_icon placeholder
 * instead.
 */
public Bitmap DownloadProductImage(String link_Image){
    URL aURL;
    Log.e("img link", link_Image);
    String[] split = link_Image.split("/");
    String nameImage = split[split.length - 1];
    Log.e("img name", nameImage);
	File file;
	
    try {
    	aURL = new URL(link_Image);
		HttpURLConnection conn= (HttpURLConnection)aURL.openConnection();
	    conn.connect();
		Bitmap result = BitmapFactory.decodeStream(conn.getInputStream());
		// A response that is no image takes the failure path below and leaves no file behind.
		if (result == null) throw new IOException("No image at " + link_Image);
    	file = new File(Environment.getExternalStorageDirectory()+
				 ctx.getResources().getString(R.string.resources_kure)+
				 ctx.getResources().getString(R.string.path_imgs));
    	FileOutputStream output = new FileOutputStream(file + "/" + nameImage);
				result.compress(Bitmap.CompressFormat.PNG, 100, output);

				output.flush();
				output.close();
				 return result;
	} catch (MalformedURLException e) {
		e.printStackTrace();
		return BitmapFactory.decodeResource(ctx.getResources(), R.drawable.app_icon);
	} catch (IOException e) {
		e.printStackTrace();
		return BitmapFactory.decodeResource(ctx.getResources(), R.drawable.app_icon);
	}
  	
     
}
		
	public Adaptador_products(Context context, ArrayList<contenido_products> datos) {
		super(context, R.layout.lista_url, datos);
		ctx = context;
		this.datos = datos;
		
	}
	
	public static ArrayList<Download_Product_Image> getListaAsyntask(){
		
		return DPI;
	}
	
	
	public static ArrayList<String> getListNameImage(){
		
		return LS;
	}
	
	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {

		ViewHolder holder;
		
		// Without a recycled view, a new row is inflated and its views and fonts are set up once;
		// later binds reuse them through the tag.
		if (null == convertView) {
			
			holder = new ViewHolder();
			LayoutInflater inflater = LayoutInflater.from(ctx);
			convertView = inflater.inflate(R.layout.style_product_catalog, null);
			holder.producto = (TextView) convertView.findViewById(R.id.txtTitle);
			Typeface.createFromAsset(ctx.getAssets(),
			ctx.getString(R.string.tipografia));
			Typeface mainall = Typeface.createFromAsset(ctx.getAssets(),
					 ctx.getString(R.string.mainall));
				Typeface title = Typeface.createFromAsset(ctx.getAssets(),
						 ctx.getString(R.string.title));
			
			holder.producto.setTypeface(title);

			
			
		

			holder.img_producto = (ImageView) convertView.findViewById(R.id.imagePromo);
			holder.Pogress = (ProgressBar) convertView.findViewById(R.id.progress_promo);
			// the description view is optional in this layout
			try{
				// When the layout lacks txtTel, findViewById gives null, setTypeface throws, and
				// the empty catch leaves description null.
				holder.description = (TextView) convertView.findViewById(R.id.txtTel);
				holder.description.setTypeface(mainall);
		
			}catch(Exception e){
			}
			
			
			convertView.setTag(holder);
		}
		
		else
		{
		holder = (ViewHolder) convertView.getTag();
		
		}




		holder.producto.setText(datos.get(position).getProductName());
		if(holder.description!=null){
			holder.description.setText(datos.get(position).getDescription());
		}
		



		Bitmap BitmapFromPosition = fetchBitmapFromCache(datos.get(position).getLinkImage());
		// the row's image now, so a late download for its former product leaves it alone
		holder.img_producto.setTag(datos.get(position).getLinkImage());
		// Each bind of an uncached link starts its own task, so the same image can be requested
		// several times before the first result lands in the cache.
		if (BitmapFromPosition == null) {
		holder.Pogress.setVisibility(View.VISIBLE);
		holder.img_producto.setImageResource(R.drawable.app_icon);
		Download_Product_Image download = new Download_Product_Image(holder.img_producto, datos.get(position).getLinkImage());
		download.execute(holder);
		DPI.add(download);
		LS.add(datos.get(position).getLinkImage());
		} else {
		// Cached images get the same 5-pixel corner radius that onPostExecute gives fresh
		// downloads, so a row looks the same whichever path its image took.
		RoundedBitmapDrawable imgDrawable = RoundedBitmapDrawableFactory.create(null, BitmapFromPosition);
		imgDrawable.setCornerRadius(5.0f);
		holder.img_producto.setImageDrawable(imgDrawable);
		holder.Pogress.setVisibility(View.GONE);
		}
		return convertView;
	}
	
	/**
	 * One task per bind: the background step fetches through GetImageSD, and the UI step shows the
	 * image, rounds its corners and caches it.
	 */
	public class Download_Product_Image extends AsyncTask<ViewHolder, Void, Bitmap> {
		private ImageView view;
		private String url;
		private ViewHolder holder;
public Download_Product_Image(ImageView view,String url)
{

	
	this.view=view;
	this.url=url;

}

		@Override
		protected Bitmap doInBackground(ViewHolder... params) {
			
			holder=params[0];
			return  GetImageSD(url); 
		}

		@Override
		protected void onPostExecute(Bitmap result) {
			super.onPostExecute(result);
			// Runs on the UI thread. The holder saved in doInBackground supplies the progress bar
			// to hide. A row reused for another product meanwhile is left as it is.
			if (url.equals(view.getTag())) {
			RoundedBitmapDrawable imgDrawable = RoundedBitmapDrawableFactory.create(null, result);
	    	imgDrawable.setCornerRadius(5.0f);
			view.setImageDrawable(imgDrawable);
			
			holder.Pogress.setVisibility(View.GONE);
			}
			// The cache is filled even for a row that was reused meanwhile, so the image is
			// available when that product appears again.
			addBitmapToCache(url, result);

		}}
	
	
}
