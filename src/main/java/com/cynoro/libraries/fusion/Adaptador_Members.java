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

/**
 * Member rows showing name, phone, email and a photo. The photo is looked up first in memory, then
 * in external storage, then on the network.
 */
public class Adaptador_Members extends ArrayAdapter<Members_container> {

	/**
	 * Keyed by image URL and guarded by synchronizing on the map itself. Entries are never removed
	 * while the adapter lives.
	 */
	private LinkedHashMap<String, Bitmap> bitmapCache = new LinkedHashMap<String, Bitmap>();
	private Context ctx;
	private ArrayList<Members_container> datos;

	public Adaptador_Members(Context context, ArrayList<Members_container> datos) {
		super(context, R.layout.style_members, datos);
		this.ctx = context;
		this.datos = datos;
	}

	private void addBitmapToCache(String key, Bitmap bitmap) {
		// A null bitmap is never cached, so a failed load is tried again the next time the row
		// binds.
		if (bitmap != null) {
			synchronized (bitmapCache) {
				bitmapCache.put(key, bitmap);
			}
		}
	}

	private Bitmap fetchBitmapFromCache(String key) {
		synchronized (bitmapCache) {
			Bitmap bitmap = bitmapCache.get(key);
			if (bitmap != null) {
				return bitmap;
			}
		}
		// not found in cache
		return null;

	}

	/**
	 * The file name is the text after the last "/", so "a/b/c.png" gives "c.png". Only a missing
	 * file, or one that does not decode, triggers a download. Whichever source is used must yield
	 * a non-null bitmap for the 100x100 scale.
	 */
	public Bitmap GetImageSD(String Url) {
		Bitmap bitmapImg;
		String[] separated = Url.split("/");
		String filename = separated[separated.length - 1];
		File imgFile = new File(Environment.getExternalStorageDirectory() + ctx.getString(R.string.resources_kure) + ctx.getString(R.string.path_imgs), filename);
		try {
			bitmapImg = BitmapFactory.decodeStream(new FileInputStream(imgFile));
			if (bitmapImg == null) throw new FileNotFoundException(imgFile.getPath());
			Log.e("IMG", "Se obtuvo la imagen desde el SD");
		} catch (FileNotFoundException e) {
			bitmapImg = DownloadProductImage(Url);
		}
		return Bitmap.createScaledBitmap(bitmapImg, 100, 100, true);
	}

	/**
	 * Saves the image as PNG in the folder GetImageSD reads, so later binds find it on disk. On a
	 * bad URL, an I/O error or a response that is no image (which leaves no file) it returns the
	 * default contact icon.
	 */
	public Bitmap DownloadProductImage(String Url) {

		Bitmap bmp = null;
		Log.e("img link", Url);
		String[] separated = Url.split("/");
		String filename = separated[separated.length - 1];
		Log.e("img name", filename);

		try {
			URL url = new URL(Url);
			HttpURLConnection connection = (HttpURLConnection) url.openConnection();
			connection.connect();
			bmp = BitmapFactory.decodeStream(connection.getInputStream());
			if (bmp == null) throw new IOException("No image at " + Url);
			File mediaStorage = new File(Environment.getExternalStorageDirectory() + ctx.getResources().getString(R.string.resources_kure) + ctx.getResources().getString(R.string.path_imgs));
			FileOutputStream fileOutputStream = new FileOutputStream(mediaStorage + "/" + filename);

			bmp.compress(Bitmap.CompressFormat.PNG, 100, fileOutputStream);
			fileOutputStream.flush();
			fileOutputStream.close();

		} catch (MalformedURLException e) {
			e.printStackTrace();
			bmp = BitmapFactory.decodeResource(ctx.getResources(), R.drawable.icon_contact_black);
		} catch (IOException e) {
			e.printStackTrace();
			bmp = BitmapFactory.decodeResource(ctx.getResources(), R.drawable.icon_contact_black);
		}
		return bmp;
	}

	public View getView(int position, View convertView, ViewGroup parent) {

		ViewHolder holder;
		Typeface tipografia;

		if (convertView == null) {
			holder = new ViewHolder();
			tipografia = Typeface.createFromAsset(ctx.getAssets(), "Roboto-Black.ttf");
			convertView = LayoutInflater.from(ctx).inflate(R.layout.style_members, null);
			holder.name = (TextView) convertView.findViewById(R.id.txtName);
			holder.name.setTypeface(tipografia);
			tipografia = Typeface.createFromAsset(ctx.getAssets(), "Roboto-Light.ttf");
			holder.phone = (TextView) convertView.findViewById(R.id.txtPhone);
			holder.phone.setTypeface(tipografia);
			holder.email = (TextView) convertView.findViewById(R.id.txtEmail);
			holder.email.setTypeface(tipografia);
			holder.img_member = (ImageView) convertView.findViewById(R.id.img_member);
			holder.bar = (ProgressBar) convertView.findViewById(R.id.barra);

			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}

		holder.name.setText(datos.get(position).getName());
		holder.phone.setText(datos.get(position).getPhone());
		holder.email.setText(datos.get(position).getEmail());

		// On a cache miss the row shows the placeholder and progress bar, and a download task
		// starts for this bind.
		Bitmap bitmap = fetchBitmapFromCache(datos.get(position).getImageUrl());
		// the row's photo now, so a late download for its former member leaves it alone
		holder.img_member.setTag(datos.get(position).getImageUrl());

		if (bitmap == null) {
			holder.bar.setVisibility(View.VISIBLE);
			holder.img_member.setImageResource(R.drawable.icon_contact_black);
			Download_Image iconDownloader = new Download_Image(holder.img_member, datos.get(position).getImageUrl());
			iconDownloader.execute(holder);
		} else {
			holder.bar.setVisibility(View.GONE);
			holder.img_member.setImageBitmap(bitmap);
		}

		return convertView;
	}

	public class Download_Image extends AsyncTask<ViewHolder, Void, Bitmap> {

		private ImageView imageView;
		private String url;
		private ViewHolder holder;

		public Download_Image(ImageView imageView, String url) {
			this.imageView = imageView;
			this.url = url;
		}

		/**
		 * Runs off the UI thread. The holder is kept so onPostExecute can hide its progress bar.
		 */
		protected Bitmap doInBackground(ViewHolder... arg0) {
			holder = arg0[0];
			return GetImageSD(url);
		}

		/**
		 * Runs on the UI thread, so the view updates and the cache write happen there. A row reused
		 * for another member meanwhile is left as it is.
		 */
		protected void onPostExecute(Bitmap bitmap) {
			super.onPostExecute(bitmap);
			if (url.equals(imageView.getTag())) {
				imageView.setImageBitmap(bitmap);
				holder.bar.setVisibility(View.GONE);
			}
			addBitmapToCache(url, bitmap);
		}

	}

	public static class ViewHolder {
		TextView name;
		TextView phone;
		TextView email;
		ImageView img_member;
		ProgressBar bar;
	}

}
