/*
 * Adapter for a mixed feed where each item's type picks the row colour, a badge drawable, the
 * image link and how the text becomes HTML links. Text passes through setHttps, then setHashtags
 * and setAts for type 1, or their Instagram variants for type 2. It is shown with Html.fromHtml in
 * TextViews whose LinkMovementMethod makes the anchors tappable. Badges (under fixed keys) and
 * post images (under their links) share one map. A miss starts a getImagen task that tries the
 * saved file, then the map, then a download. onPostExecute sets the image only if the holder still
 * shows that row, and always caches it.
 */
package com.cynoro.libraries.fusion;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Environment;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ProgressBar;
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
import java.util.ArrayList;
import java.util.LinkedHashMap;

public class Adapter_Feed extends ArrayAdapter<Container_Social_Feed>{
	
	ArrayList<Container_Social_Feed> lista;
	Context contexto;
	 /**
	  * Holds the badge bitmaps under the keys "face", "twt" and "insta", and post images under
	  * their links. It is written from getImagen's worker thread and from the UI thread, hence the
	  * locking.
	  */
	 private LinkedHashMap<String, Bitmap> bitmapCache = new LinkedHashMap<String, Bitmap>();

	
	
	public Adapter_Feed(Context con,
			ArrayList<Container_Social_Feed> batches) {
		super(con, R.layout.style_feed, batches);
		
		
		contexto = con;
		lista = batches;
	}

	public View getView(int position, View ConvertView, ViewGroup arg0){
		
		
		View v = ConvertView;
		ViewHolder holder = null;
		
		
		// An empty link after the switch means the row shows no post image and no spinner.
		String link = "";
		
		Bitmap postImage = null;
		
		Bitmap posted_by = null;
		
		
		
		
		// Views are looked up once per inflated row. LinkMovementMethod is set here so the anchors
		// built below respond to taps, and recycled rows keep it.
		if(v==null){
			holder = new ViewHolder();
			
			LayoutInflater inflater = LayoutInflater.from(contexto);	    	        	            
	        v = inflater.inflate(R.layout.style_feed, null);
	        
	        holder.Img_post = (ImageView) v.findViewById(R.id.image_holder);

	        holder.barra_progreso = (ProgressBar) v.findViewById(R.id.progress);
	        
	        holder.txt_content = (TextView) v.findViewById(R.id.Content);
	        
	        holder.txt_content.setMovementMethod(LinkMovementMethod.getInstance());
	        
	        holder.txt_posted = (TextView) v.findViewById(R.id.txtposted);
	        
	        holder.txt_posted.setMovementMethod(LinkMovementMethod.getInstance());
	        
	   holder.img_posted = (ImageView) v.findViewById(R.id.who_is);
	   
	   holder.tbl  = (TableRow) v.findViewById(R.id.table);
	        
	     
	        v.setTag(holder);
		} else {
			holder = (ViewHolder) v.getTag();
		}
		
		holder.position = position;
	
		
		
		// Types 0, 1 and 2 each set the colour, badge, text and image link. Any other type only
		// clears the link.
		switch(lista.get(position).getType()){
		
		// Facebook
		case 0:
			postImage = fetchBitmapFromCache(lista.get(position).getPostMediaUrl());
			posted_by = fetchBitmapFromCache("face");
			link = lista.get(position).getPostMediaUrl();
			
			holder.tbl.setBackgroundColor(Color.rgb(0, 0,255));
				
			
			
			 // The badge is decoded from resources the first time and then served from the map.
			 // The else branch puts the same bitmap back, which only overwrites the entry with
			 // itself. It also hides the spinner, whose state the link handling below sets again
			 // for rows with an image.
			 if(posted_by == null){
				 posted_by = BitmapFactory.decodeResource(contexto.getResources(), R.drawable.facebook_share);
					holder.img_posted .setImageBitmap(posted_by);
					addBitmapToCache("face", posted_by);
					
				
				} else {
					
					holder.img_posted .setImageBitmap(posted_by);
					addBitmapToCache("face", posted_by);
					
					holder.barra_progreso .setVisibility(View.GONE);
				}
				
			 
			 
			 // Type 0 gets URL linking only. The Posted line is an anchor to the post's link,
			 // followed by its date.
			 String setHttps1 = setHttps(lista.get(position).getText());
			 
			 holder.txt_content .setText(Html.fromHtml(setHttps1));
			 
			 holder.txt_posted.setText(Html.fromHtml("<a href='" + lista.get(position).getLinkPost() + "'>" + "<u>Posted</u>" + "</a> " + lista.get(position).getDate()));
			
			
			break;
			
		case 1:
			
			postImage = fetchBitmapFromCache(lista.get(position).getUrlImageProfile());
			posted_by = fetchBitmapFromCache("twt");
			// Type 1 uses the profile image URL as the row picture rather than the post media URL.
			link = lista.get(position).getUrlImageProfile();
			
			holder.tbl.setBackgroundColor(Color.rgb(153, 204, 255));
			

				
			
			
			 if(posted_by == null){
				 posted_by = BitmapFactory.decodeResource(contexto.getResources(), R.drawable.twitter_share);
					holder.img_posted .setImageBitmap(posted_by);
					addBitmapToCache("twt", posted_by);
				
				} else {
					
					holder.img_posted .setImageBitmap(posted_by);
					
					holder.barra_progreso .setVisibility(View.GONE);
					addBitmapToCache("twt", posted_by);
				}
		
			
			 // Each step splits the text on spaces again, so later steps also scan the anchors
			 // added by earlier ones.
			 String setHttps = setHttps(lista.get(position).getText());
			 
			 
			 
			 String setHashtags = setHashtags(setHttps);
			 
			 String setAts = setAts(setHashtags);
			 
			 
			 holder. txt_content.setText(Html.fromHtml(lista.get(position).getName() + "  @<a href='http://www.twitter.com/SampleBrand'>SampleBrand</a><br>" + setAts));
			 
			 holder.txt_posted.setText(Html.fromHtml("<a href='" + lista.get(position).getLinkPost() + "'>" + "<u>Posted</u>" + "</a> " + lista.get(position).getDate()));
			
			
			break;
			
		case 2:
			postImage = fetchBitmapFromCache(lista.get(position).getPostMediaUrl());
			posted_by = fetchBitmapFromCache("insta");
			link = lista.get(position).getPostMediaUrl();
			
			holder.tbl.setBackgroundColor(Color.rgb(153, 76, 0));
				
			
			
			if(posted_by==null){
				 posted_by = BitmapFactory.decodeResource(contexto.getResources(), R.drawable.instagram_share);
					holder.img_posted .setImageBitmap(posted_by);
					addBitmapToCache("insta", posted_by);
				} else {
					
					holder.img_posted .setImageBitmap(posted_by);
					
					holder.barra_progreso .setVisibility(View.GONE);
					addBitmapToCache("insta", posted_by);
				}
			String setHttps2 = setHttps(lista.get(position).getText());
			
			String setHashtagsInstagram = setHashtagsInstagram(setHttps2);
			
			String setAtsInstagram = setAtsInstagram(setHashtagsInstagram);
			
			
			holder.txt_content .setText(Html.fromHtml(lista.get(position).getName() + "  <a href='http://www.instagram.com/samplebrand'>" + "#Sample Brand" + "</a><br>" +  setAtsInstagram));
			
			holder.txt_posted.setText(Html.fromHtml("<a href='" + lista.get(position).getLinkPost() + "'>" + "<u>Posted</u>" + "</a> " + lista.get(position).getDate()));
			
			
			break;
			
		default:
			link = "";
		break;
		
		}
		
	
		
		  
				 // With a link and no cached image, the app icon and spinner show while the task
				 // runs. With a cached image, it is shown at once and the spinner is hidden.
				 if(!link.equals("")){ // Si hay un contenido multimedia insertado
					 
					if(postImage == null){ 
						
					 new getImagen(link, position, holder.barra_progreso).execute(holder);
						
					 // Ponemos la imagen por default mientras la descargamos
						holder.Img_post.setImageResource(R.drawable.app_icon);
						
						holder.Img_post .setVisibility(View.VISIBLE);
						
						holder.barra_progreso.setVisibility(View.VISIBLE);
						
						} else {			
						
							
							holder.Img_post.setImageBitmap(postImage);
							
							holder.Img_post .setVisibility(View.VISIBLE);
							
							holder.barra_progreso.setVisibility(View.GONE);
						
						}
						
				
				 }else{
				 
				 holder.Img_post.setVisibility(View.GONE);
				 holder.barra_progreso.setVisibility(View.GONE);
				 }		
		return v;
	}
	
	/**
	 * Wraps every space-separated token containing "#" in a search link. The "#" is stripped from
	 * the token and put back once before the anchor, so "hi #cats" becomes "hi ", then "#", then
	 * an anchor whose text is "cats", then a trailing space. Text without any "#" is returned
	 * unchanged, without that extra space.
	 */
	public String setHashtags(String setHttps){
		
		
		 String[] mostrar2 = setHttps.split(" ");
		 
		 
		 if(setHttps.contains("#")){
			 
			 String mostrarmsg = "";
			 
			 for(int i =0; i < mostrar2.length; i++){
			 
			 if(mostrar2[i].contains("#")){
			 
			 
			 // replace strips every "#", so a token "a#b" yields the tag "ab".
			 String mostrarmsg2 = mostrar2[i].replace("#", "");
			 
			 // click link twitter
			 
			
			 mostrar2[i] = "#<a href='http://www.twitter.com/search/%23" + mostrarmsg2 + "'>" + mostrarmsg2 + "</a>";
			 	
			 			 
			 }
			 
    		 
    		 mostrarmsg = mostrarmsg  + mostrar2[i] + " ";
						 
		 }	
			 
			 mostrarmsg.split(" ");
			 
			 return mostrarmsg;
			 
		 } else {
		
		
		
	return setHttps;
			}
	}
	
	/**
	 * Same token rule as setHashtags, but the anchor text keeps a leading "#" and the link points
	 * to the tag's explore page. For example, "#a#b" becomes a single link for "ab".
	 */
	public String setHashtagsInstagram(String setHttps){
		
		
		 String[] mostrar2 = setHttps.split(" ");
		 
		 
		 if(setHttps.contains("#")){
			 
			 String mostrarmsg = "";
			 
			 for(int i =0; i < mostrar2.length; i++){
			 
			 if(mostrar2[i].contains("#")){
			 
			 
			 String mostrarmsg2 = mostrar2[i].replace("#", "");
			 
			 // click link instagram
			 
			
			 mostrar2[i] = "<a href='https://instagram.com/explore/tags/" + mostrarmsg2 + "/'>#" + mostrarmsg2 + "</a>";
			 	
			 			 
			 }
			 
    		 
    		 mostrarmsg = mostrarmsg  + mostrar2[i] + " ";
						 
		 }	
			 
			 mostrarmsg.split(" ");
			 
			 return mostrarmsg;
			 
		 } else {
		
		
		
	return setHttps;
			}
	}
	
	public String setAts(String setHashtags){
		
		 String[] mostrar2 = setHashtags.split(" ");
		 
		 
		 if(setHashtags.contains("@")){
			 
			 String mostrarmsg = "";
			 
			 for(int i =0; i < mostrar2.length; i++){
			 
			 if(mostrar2[i].contains("@")){
			 
			 
			 String mostrarmsg2 = mostrar2[i].replace("@", "");
			 
			 // click link twitter			
			 
			 mostrar2[i] = "@<a href='http://www.twitter.com" + "/" + mostrarmsg2 + "'>" + mostrarmsg2 + "</a>";
			 				 
			 }
			 
    		 
    		 mostrarmsg = mostrarmsg  + mostrar2[i] + " ";
						 
		 }	
			 
			 mostrarmsg.split(" ");
			 
			 return mostrarmsg;
			 
		 } else {
		
		
		
	return setHashtags;
			}
	}
	
	
	/**
	 * Differs from setAts only in the profile link base.
	 */
	public String setAtsInstagram(String setHashtags){
		
		 String[] mostrar2 = setHashtags.split(" ");
		 
		 
		 if(setHashtags.contains("@")){
			 
			 String mostrarmsg = "";
			 
			 for(int i =0; i < mostrar2.length; i++){
			 
			 if(mostrar2[i].contains("@")){
			 
			 
			 String mostrarmsg2 = mostrar2[i].replace("@", "");
			 
			 // click link instagram			
			 
			 mostrar2[i] = "@<a href='https://instagram.com/" + mostrarmsg2 + "'>" + mostrarmsg2 + "</a>";
			 				 
			 }
			 
    		 
    		 mostrarmsg = mostrarmsg  + mostrar2[i] + " ";
						 
		 }	
			 
			 mostrarmsg.split(" ");
			 
			 return mostrarmsg;
			 
		 } else {
		
		
		
	return setHashtags;
			}
	}
	
	/**
	 * Wraps each space-separated token containing "http:" in an anchor whose href and text are the
	 * token itself. The rebuilt string gains a trailing space, while text with no match is
	 * returned as given.
	 */
	public String setHttps(String setText){
		
		
		 String[] mostrar = setText.split(" ");
		 
		 
		 if(setText.contains("http:")){
			 
			 String mostrarmsg = "";
			 
			 for(int i =0; i < mostrar.length; i++){
			 
			 if(mostrar[i].contains("http:")){
			 
			 mostrar[i] = "<a href='" + mostrar[i] + "'>" + mostrar[i] + "</a>";
				 
			 }
			 
    		 
    		 mostrarmsg = mostrarmsg  + mostrar[i] + " ";
						 
		 }	
			 
			 mostrarmsg.split(" ");
			 
			 return mostrarmsg;
			 
		 } else {
		
		
		
	return setText;
			}
	}
	
	/**
	 * Null bitmaps are dropped, so the map never holds a null value and a null from
	 * fetchBitmapFromCache always means a miss.
	 */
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
	 * Background loader for one post image. Unlike the invite adapter, this file caches the result
	 * in onPostExecute on the UI thread, not inside the download path.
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
			 
			
			imagen_descargada = GetImageSD(Link_imagen);

			return imagen_descargada;
		}
		
		protected void onPostExecute(Bitmap img) {
			
			 // Solo si la fila aun muestra la misma publicacion
			 if (holder.position == posicion) {
			 holder.Img_post.setImageBitmap(img);
			
			 holder.Img_post.setVisibility(View.VISIBLE);
			 
			 holder.barra_progreso.setVisibility(View.GONE);
			 }
			 
			 // The image is cached even when the row has moved on, so it is ready when that item
			 // is shown again.
			 addBitmapToCache(Link_imagen, img);
			 
		
		}
	
	}
		
	
    /**
     * The file name is the last "/" segment of the link: "a/b/pic.png" gives "pic.png".
     */
    public Bitmap GetImageSD(String link_img){
    	
    	
    	String[] nombre_array = link_img.split("/");
    	
    	String	nombre = nombre_array[nombre_array.length - 1];
		
		Bitmap tempbitmap = null;

    	// This is the same folder DownloadProductImage writes to, so a downloaded image is found
    	// here on the next load.
    	File imgFile = new File(Environment.getExternalStorageDirectory() + contexto.getString(R.string.resources_kure) +  contexto.getString(R.string.path_imgs), nombre);
		
		// A missing or undecodable file falls through to the map, and only a map miss triggers the
		// download.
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

			//   Si no se esta descargada aun, intentar obtenerla desde el buffer
			tempbitmap = fetchBitmapFromCache(link_img);
			   
			   if(tempbitmap == null){ // no esta en el buffer
			   
			//Image doesn't exist on the SD Card yet. Save the file
			
			tempbitmap = DownloadProductImage(link_img);
			
           }
		}
		
		//Redimensionar la imagen descargada, tener la capacidad de "modular" la nitidez de la misma
		
		if(tempbitmap.getWidth() > 300){
		// Only bitmaps wider than 300 are halved, and only once per call: 800 by 600 becomes 400
		// by 300, 1000 wide becomes 500, and 300 by 200 is kept. A map hit passes through here
		// too, so a cached image still wider than 300 is halved again.
		tempbitmap = Bitmap.createScaledBitmap(tempbitmap, tempbitmap.getWidth() /2, tempbitmap.getHeight() /2, true);
		}
		
		

		return tempbitmap;
    }
    
  //Metodo para descargar una imagen y guardarla temporalmente en el SD Card
	public Bitmap DownloadProductImage(String productimage_file) {
		
		Log.e("img link", productimage_file);
				
		String[] nombre_array = productimage_file.split("/");
    	
    	String	nombre = nombre_array[nombre_array.length - 1];
    	
    	Log.e("img name", nombre);
    	
    	
    	Bitmap bitmap;
		// Writing requires the folder to exist. The saved PNG uses the name GetImageSD looks for.
		try {
		    URL url = new URL(productimage_file);
		    HttpURLConnection connection = (HttpURLConnection) url.openConnection();
		    connection.connect();
		    InputStream input = connection.getInputStream();
		    		    
		    bitmap  = BitmapFactory.decodeStream(input);
		    // Una respuesta que no es imagen no deja archivo
		    if (bitmap == null) throw new IOException("No image at " + productimage_file);
	  
	 File imgFolder = new File(Environment.getExternalStorageDirectory() + contexto.getString(R.string.resources_kure) +  contexto.getString(R.string.path_imgs));
	 
 FileOutputStream foutImage = new FileOutputStream(imgFolder + "/" + nombre);
		    bitmap.compress(Bitmap.CompressFormat.PNG, 100, foutImage);
		    foutImage.flush();
		    foutImage.close();
		} catch (MalformedURLException e) {
		    e.printStackTrace();
		    return BitmapFactory.decodeResource(contexto.getResources(), R.drawable.app_icon);
		} catch (IOException e) {
		    e.printStackTrace();
		    // Any failure returns the app_icon drawable, which onPostExecute then caches under the
		    // link like a downloaded image.
		    return BitmapFactory.decodeResource(contexto.getResources(), R.drawable.app_icon);

		}
		return bitmap;
		}
	
	
	
	/**
	 * position is rewritten on every getView and compared in getImagen to drop results for rows
	 * this view no longer shows.
	 */
	public static class ViewHolder{
		
		ImageView Img_post;
		ProgressBar barra_progreso;
		TextView txt_content, txt_posted;
		ImageView img_posted;
		TableRow tbl;
		
	    int position;


	}
	
	}
