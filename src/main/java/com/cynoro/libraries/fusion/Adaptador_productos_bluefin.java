/*
 * Binds a list of products into rows that show the name, a dollar-prefixed price, extra info and
 * an image, and loads each image off the UI thread. getView checks this adapter's memory cache
 * first. On a miss it shows the bluefin2 placeholder and a spinner, then starts a
 * Download_Product_Image task. That task calls GetImageSD, which reads a stored copy from external
 * storage or falls back to DownloadProductImage to fetch and save it. The task's result always
 * goes into the cache, but it is shown only if the row's ImageView is still tagged with the same
 * link.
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

public class Adaptador_productos_bluefin extends ArrayAdapter<contenido_products> {
	private Context ctx;
	private ArrayList<contenido_products> datos;
	 /**
	  * Memory cache of decoded images keyed by the full image link; onPostExecute writes to it and
	  * getView reads from it, both inside blocks synchronized on the map itself.
	  */
	 private LinkedHashMap<String, Bitmap> bitmapCache =  new LinkedHashMap<String, Bitmap>();
	 /**
	  * getView appends each task it starts here and appends its link to LS in the same step, so
	  * index i in both lists refers to the same download. Both lists are static, so all instances
	  * of this adapter share them, and the static getters below hand them out.
	  */
	 static ArrayList<Download_Product_Image>DPI =new ArrayList<Adaptador_productos_bluefin.Download_Product_Image>();
		static ArrayList<String>LS =new ArrayList<String>();
		
		 /**
		  * Null bitmaps are skipped, so a link whose load gave no bitmap stays uncached and the
		  * next bind of that product starts another download.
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
	 * Holds a row's child views, looked up once when the row is inflated and stored as the row's
	 * tag, so a recycled row skips findViewById.
	 */
	static class ViewHolder {
		TextView producto;
		TextView price;
		TextView moreinfo;
		ProgressBar Pogress;
		ImageView img_producto;
	}
	
/**
 * Looks for the image on external storage, in the folder built from the resources_kure and
 * path_imgs strings, and names the file after the last path segment of the link: a link ending in
 * /img/shoe.png opens shoe.png. It runs on the task's background thread because the fallback does
 * network I/O.
 */
public Bitmap GetImageSD(String Link_image) {
		String[] split = Link_image.split("/");
		String nameImage = split[split.length - 1];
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
			BitmapImg =DownloadProductImage(Link_image);
		}
		 
		 // Every image, whether read from disk or just downloaded, is scaled to 560 by 320 with
		 // filtering, whatever its aspect ratio.
		 BitmapImg = Bitmap.createScaledBitmap(BitmapImg, 560, 320, true);
		 
		return BitmapImg;

	}
	

	/**
	 * Fetches the link over HTTP, decodes the body and saves it as PNG under the same folder and
	 * file name that GetImageSD reads, so the next lookup finds it on disk. A
	 * MalformedURLException or IOException returns the bluefin2 placeholder instead. Failing to
	 * open the output file is also an IOException, so in that case the placeholder is returned
	 * even though the download decoded.
	 */
	public Bitmap DownloadProductImage(String Link_image) {
	    	 Log.e("img link", Link_image);
	    	 
	       
	        String[] split = Link_image.split("/");
	        String nameImage = split[split.length - 1];
	        Log.e("img name", nameImage);
	    	
	        try {
	        	URL aURL = new URL(Link_image);
		        HttpURLConnection conn = (HttpURLConnection) aURL.openConnection();
		        conn.connect();		       
				Bitmap result = BitmapFactory.decodeStream(conn.getInputStream());
				// A response that is no image takes the failure path below and leaves no file behind.
				if (result == null) throw new IOException("No image at " + Link_image);
				File file = new File(Environment.getExternalStorageDirectory()+
						 ctx.getResources().getString(R.string.resources_kure)+
						 ctx.getResources().getString(R.string.path_imgs));
				FileOutputStream output = new FileOutputStream(file + "/" + nameImage);
				result.compress(Bitmap.CompressFormat.PNG, 100, output);

				output.flush();
				output.close();
				 return result;
			} catch (MalformedURLException e) {
				e.printStackTrace();
				return BitmapFactory.decodeResource(ctx.getResources(), R.drawable.bluefin2);
			} catch (IOException e) {
				e.printStackTrace();
				return BitmapFactory.decodeResource(ctx.getResources(), R.drawable.bluefin2);
			}

	}


	public Adaptador_productos_bluefin(Context context,
			ArrayList<contenido_products> datos) {
		super(context, R.layout.lista_url, datos);
		ctx = context;
		this.datos = datos;


	}
	
	public static ArrayList<Download_Product_Image> getListaAsyntask()
	{
		return DPI;
		
		
	}
	
	public static ArrayList<String> getListNameImage()
	{
		return LS;
		
		
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		
	ViewHolder holder;
			
			// A new row is inflated and wired up only when the list has no recycled view to hand
			// over; the two typefaces are loaded once for each new row, not on every bind.
			if (null == convertView) {
				
				holder = new ViewHolder();
				LayoutInflater inflater = LayoutInflater.from(ctx);
				convertView = inflater.inflate(R.layout.item, null);
				
				
				holder.producto = (TextView) convertView.findViewById(R.id.txtTitulo);
				Typeface font = Typeface.createFromAsset(ctx.getAssets(),
				 ctx.getString(R.string.tipografia));
				Typeface fontBlack = Typeface.createFromAsset(ctx.getAssets(), "Roboto-Black.ttf");
				
				holder.producto.setTypeface(fontBlack);
				
				holder.price = (TextView) convertView	.findViewById(R.id.txtdesccription);
				holder.price.setTypeface(fontBlack);
				
				
				holder.moreinfo= (TextView) convertView	.findViewById(R.id.txtmoreinfo);
				holder.moreinfo.setTypeface(font);

			
	
			
	
			holder.img_producto = (ImageView) convertView.findViewById(R.id.image);
			
			holder.Pogress = (ProgressBar) convertView
					.findViewById(R.id.progressBar);
			

		convertView.setTag(holder);
			}
		else {
			holder = (ViewHolder) convertView.getTag();
		}
		holder.producto.setText(datos.get(position).getProductName());
		
	holder.price.setText("$" 
				+ datos.get(position).getPrice());
		holder.moreinfo.setText(datos.get(position).getMoreInfo());
		
		
		Bitmap BitmapFromPosition = fetchBitmapFromCache(datos.get(position).getLinkImage());
		// the row's image now, so a late download for its former product leaves it alone
		holder.img_producto.setTag(datos.get(position).getLinkImage());

		// A link not yet in the cache starts a new task every time a row binds it, so the same
		// image can be fetched more than once until the first result reaches the cache.
		if (BitmapFromPosition == null) {
		holder.Pogress.setVisibility(View.VISIBLE);
		holder.img_producto.setImageResource(R.drawable.bluefin2);
		Download_Product_Image download = new Download_Product_Image(holder.img_producto, datos.get(position).getLinkImage());
		download.execute(holder);
		DPI.add(download);
		LS.add(datos.get(position).getLinkImage());
		} else {
		holder.img_producto.setImageBitmap(BitmapFromPosition);
		holder.Pogress.setVisibility(View.GONE);
		}

		return convertView;
	}
	
	/**
	 * One task per bind. doInBackground loads the image through GetImageSD, and onPostExecute, on
	 * the UI thread, shows the image and caches it.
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
			
			// Kept so onPostExecute can hide this row's progress bar.
			holder=params[0];
			return  GetImageSD(url); 
		}

		@Override
		protected void onPostExecute(Bitmap result) {
			super.onPostExecute(result);
			// A row reused for another product meanwhile is left as it is.
			if (url.equals(view.getTag())) {
			view.setImageBitmap(result);
			
			holder.Pogress.setVisibility(View.GONE);
			}
			// The result is cached even when the row has moved on, so the image is ready the next
			// time that product is bound.
			addBitmapToCache(url, result);

		}

	}

}
