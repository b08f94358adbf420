/*
 * Shows the details of one invite and loads its image. The caller must call
 * initFragmentDetailsInvite before the view is created, because onCreateView reads the strings,
 * context and footer it stores. onCreateView inflates the layout, shows a scaled placeholder icon,
 * applies the typeface, fills the texts, moves the footer to the bottom and then starts getImage.
 * getImage runs GetImageSD off the main thread. GetImageSD reads a cached file named after the
 * URL's last segment from external storage, and falls back to DownloadProductImage, which fetches
 * the image, caches it as PNG and returns it, or returns the app icon when it fails.
 */
package com.cynoro.fusion;

import android.app.Fragment;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;

public class Fragment_details_invite extends Fragment {
	
	/**
	 * Shared between onCreateView, which sets the placeholder, and getImage.onPostExecute, which
	 * replaces it with the loaded bitmap.
	 */
	ImageView inviteImage;
	RelativeLayout padre;
	/**
	 * Supplied by the caller through initFragmentDetailsInvite and reattached inside padre when
	 * the view is created.
	 */
	View footer;
	
	/**
	 * Used by the image methods for strings and resources, so they do not depend on the fragment
	 * during background work.
	 */
	Context ctx;
	
	//Datos para la construccion de los invites
	String expire,desc,used,totalUsed,url_image;
	
	ProgressBar barra;
	
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    	
    	// With a null parent, the layout parameters declared on the layout's root are not applied.
    	View view = inflater.inflate(R.layout.fragment_details_invite, null);
    	
    	inviteImage = (ImageView) view.findViewById(R.id.img_inivite);
    	
    	// Placeholder scaled to 560x320, shown until the background load delivers a bitmap.
    	Bitmap bmp = BitmapFactory.decodeResource(getResources(), R.drawable.app_icon);
    	bmp = Bitmap.createScaledBitmap(bmp, 560, 320, true);
		inviteImage.setImageBitmap(bmp);
    	
    	barra = (ProgressBar) view.findViewById(R.id.barra);
    	
    	// Places the footer below lblTotalInvites with a 20 px gap, pinned to the bottom of padre.
    	RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        params.addRule(RelativeLayout.BELOW, R.id.lblTotalInvites);
        params.topMargin = 20;
        params.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM, RelativeLayout.TRUE);
        
        padre = (RelativeLayout) view.findViewById(R.id.rl_padre_invite);
        
        // removeView first, because addView throws if the view already has a parent; any exception
        // (for example a null footer or a footer in another parent) is swallowed and leaves the
        // footer unplaced.
        try {
			padre.removeView(footer);
			padre.addView(footer, params);
		} catch (Exception e) {};
        
        Typeface tipografia = Typeface.createFromAsset(getActivity().getAssets(), getString(R.string.tipografia));
		
		TextView lblPointsGain = (TextView) view.findViewById(R.id.lblDesc);
		lblPointsGain.setTypeface(tipografia);
		
		TextView lblTotalUsedPoints = (TextView) view.findViewById(R.id.lblInvites);
		lblTotalUsedPoints.setTypeface(tipografia);
		
		TextView lblTotalPoints = (TextView) view.findViewById(R.id.lblTotalInvites);
		lblTotalPoints.setTypeface(tipografia);
		
		TextView txt_expire = (TextView) view.findViewById(R.id.txt_expire);
		txt_expire.setTypeface(tipografia);
		
		TextView txtPointsGained = (TextView) view.findViewById(R.id.txtDesc);
		txtPointsGained.setTypeface(tipografia);
		
		TextView txtTotalUsedPoints = (TextView) view.findViewById(R.id.txtInvites);
		txtTotalUsedPoints.setTypeface(tipografia);
		
		TextView txtTotalPoints = (TextView) view.findViewById(R.id.txtTotalInvites);
		txtTotalPoints.setTypeface(tipografia);
		
		txtPointsGained.setText(desc);
		// The expiry value is appended directly after the Expire_on string, with no separator
		// added here.
		txt_expire.setText(getString(R.string.Expire_on) + expire);
		txtTotalUsedPoints.setText(used);
		txtTotalPoints.setText(totalUsed);
		
    	// Started only after every view is bound, because onPostExecute touches barra and
    	// inviteImage.
    	new getImage().execute(url_image);
    	
		return view;
    }
    
    /**
     * Only stores the values; nothing is shown until onCreateView runs.
     */
    public void initFragmentDetailsInvite(String expire, String desc, String used, String totalUsed, String url_image,Context ctx,View footer) {
		
    	this.ctx = ctx;
    	this.expire = expire;
    	this.used = used;
    	this.totalUsed = totalUsed;
    	this.desc = desc;
    	this.url_image = url_image;
    	this.footer = footer;
	}
    
    //AsyncTask para obtener la imagen
	public class getImage extends AsyncTask < String, String, Bitmap> {
		@Override
		protected Bitmap doInBackground(String... params) {
			// params[0] is the image URL passed to execute.
			return GetImageSD(params[0]);
		}			
		
		@Override
		protected void onPostExecute(Bitmap result) {
			barra.setVisibility(View.GONE);
			inviteImage.setImageBitmap(result);
		}
	}
    
    //Obtiene la imagen desde el SD
	public Bitmap GetImageSD(String url){
		
	    // The cache name is the last path segment, so "a/b/pic.png" gives "pic.png"; split drops
	    // trailing empty strings, so "a/b/" gives "b".
	    String img_name[] = url.split("/");
	    String filename = img_name[img_name.length - 1];
	    
	    // Same directory and file name that DownloadProductImage writes, so a downloaded image is
	    // found here on the next load.
	    File file = new File(Environment.getExternalStorageDirectory() + ctx.getString(R.string.resources_kure) + ctx.getString(R.string.path_imgs), filename);
	    
	    Bitmap bmp = null;
	            
	    try {
	    	FileInputStream ImageStream = new FileInputStream(file);
	        
	    	bmp = BitmapFactory.decodeStream(ImageStream);
	    	// A file that exists but cannot be decoded is treated as missing.
	    	if (bmp == null) throw new FileNotFoundException(filename);
	    	
	        Log.e("IMG","Se obtuvo la imagen desde el SD");
	    } catch (FileNotFoundException e) {
	    	// Reached both for a missing file and for one that could not be decoded.
	    	bmp = DownloadProductImage(url);
	    }
	     
	    return bmp;
	}
	
	//Esta funcion descarga la imagen en caso de no encontrarla en el SD
	public Bitmap DownloadProductImage(String link) {		
		
		Log.e("img link",link);
		
	    String img_name[] = link.split("/");
	    String filename = img_name[img_name.length - 1];
	    
	    Log.e("img name",filename);
	    
	    URL url;
		try {
			// A malformed link fails here, before any connection is made.
			url = new URL(link);
			HttpURLConnection connection;			
			connection = (HttpURLConnection) url.openConnection();		
		    connection.connect();
		    // A reply that is not an image takes the failure path below and leaves no cache file.
		    Bitmap bmp = BitmapFactory.decodeStream(connection.getInputStream());
		    if (bmp == null) throw new IOException("not an image: " + link);
		    
		    // ctx, not the fragment, which may already be detached when the download ends.
		    File directory = new File(Environment.getExternalStorageDirectory() + ctx.getString(R.string.resources_kure) + ctx.getString(R.string.path_imgs));
		    
		    FileOutputStream fos = new FileOutputStream(directory + "/" + filename);
		    
		    // PNG is lossless, so the quality value of 100 has no effect.
		    bmp.compress(Bitmap.CompressFormat.PNG, 100, fos);
		    
		    fos.flush();
		    fos.close();
		    
		    return bmp;
				
		} catch (MalformedURLException e) {
			e.printStackTrace();
			// Both failure paths return the app icon, so the caller always gets a placeholder
			// instead of an exception.
			return BitmapFactory.decodeResource(ctx.getResources(), R.drawable.app_icon);
		} catch (IOException e) {
			e.printStackTrace();
			return BitmapFactory.decodeResource(ctx.getResources(), R.drawable.app_icon);
		}		    	
	}
	
}
