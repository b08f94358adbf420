/*
 * Shows the promotions stored in a local SQLite table as a list, either sorted by distance from
 * the device's last known location or newest-updated first, and keeps that table in step with a
 * REST API. A refresh authenticates with the stored device id and key, reads a session id,
 * downloads promotions, replaces new or changed rows and records the server's until value.
 * getCurrentPromotionsTask then rereads the current rows into list_promo and listComplete, and
 * ShowResults binds them to the list view. listComplete is the unfiltered copy that the search box
 * filters into list_promo. A sponsor image is downloaded or read from an on-disk cache in
 * parallel, and images of expired promotions are deleted from that cache on start.
 */
package com.cynoro.fusion;

import android.app.ProgressDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Typeface;
import android.location.Location;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.support.design.widget.Snackbar;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v4.widget.SwipeRefreshLayout.OnRefreshListener;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.cynoro.libraries.fusion.Adapter_Promotions;
import com.cynoro.libraries.fusion.BDKure;
import com.cynoro.libraries.fusion.Container_promotions;
import com.cynoro.libraries.fusion.GeoposicionAmetros;
import com.cynoro.libraries.fusion.ManejadorHttp;
import com.miguelcatalan.materialsearchview.MaterialSearchView;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Promotions extends AppCompatActivity{

	/**
	 * Rebuilt by ShowResults, ShowResultError and the search listener; it is null until one of
	 * them runs, which is why the button handlers call clear() inside try blocks.
	 */
	Adapter_Promotions adapter;
	/**TEXTVIEWS**/
	TextView title,txtcald;
	/**LISTVIEW**/
	ListView lv_promo;
	/**SWIPE TO REFRESH**/
	SwipeRefreshLayout swipeLayout; 
	/**BUTTONS**/
	Button btn_nearest,btn_latest,btn_AddPromo;
	/**IMAGEVIEWS**/
	ImageView sponsor,back;
	/**LIST PROMO CONTAINER**/
	ArrayList<Container_promotions> list_promo,listComplete;

	/**
	 * Last known position, read once in onCreate; when null, nearest mode leaves every distance at
	 * 0.0 and the list keeps the query's UpdatedOn order.
	 */
	Location loc;
	/**
	 * Filled by getAccountParameters from TablaDatosSessionDevice; they keep their previous
	 * values, or null, when that table has no row.
	 */
	String deviceId,deviceKey;
	 
	/**
	 * Both are appended to api_url; link_promotions ends in since= so the caller supplies the
	 * value, and getNewPromotions passes 0.
	 */
	String link_promotions="promotion?format=json&since=",link_auth = "device/auth?format=json";						//REST API
	String api_url="";

	/**
	 * Last value read from TablaDatosUntil by getUntil, or "0" when that table is empty;
	 * saveSincePromo uses it to find the row to overwrite.
	 */
	String since_promo;

	/**
	 * Form body shared by the auth requests; reSendAuth empties it before adding deviceId and
	 * deviceKey.
	 */
	List<NameValuePair> val = new ArrayList<NameValuePair>();
	
	
	ArrayList<Double> posiciones = new ArrayList<Double>();

	RelativeLayout coordinatorLayout;

	/**
	 * true selects distance order through getCurrentPromotionsNearestToMe, false selects
	 * newest-updated order through getCurrentPromotions; every getCurrentPromotionsTask is started
	 * with it.
	 */
	boolean wichButton = true;

	/**
	 * Assigned in SearchView(), which onCreate calls last; onCreateOptionsMenu and onBackPressed
	 * both depend on it being set.
	 */
	private MaterialSearchView searchView;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		/**RESOURCES PATHS**/
		api_url = getString(R.string.url_api_kure);

		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		
		/**FONT**/
		Typeface type = Typeface.createFromAsset(getAssets(), this.getString(R.string.tipografia)); 
		Typeface iconos = Typeface.createFromAsset(getAssets(), this.getString(R.string.title));
		
		setContentView(R.layout.activity_promotions);

		txtcald = (TextView)findViewById(R.id.txtcald);txtcald.setTypeface(type);

		coordinatorLayout = (RelativeLayout)findViewById(R.id.RLTpadre);
		/**OBTAIN LOCATION**/
		loc = GeoposicionAmetros.ObtenerUltimaInstanciaPosicion(getApplicationContext());

		/**BUTTONS**/
		btn_nearest = (Button)findViewById(R.id.btnNewst); btn_nearest.setTypeface(type);
		btn_latest = (Button)findViewById(R.id.btnLatest); btn_latest.setTypeface(type);
		btn_AddPromo = (Button)findViewById(R.id.btnAddpromo); btn_AddPromo.setTypeface(iconos);

		title = (TextView)findViewById(R.id.txtTitle);title.setTypeface(iconos);
		// The two literals differ, so the condition is always true and the title is always shown
		// upper-cased.
		if (!"Harborline".equals("Stonefield"))
		title.setText(getString(R.string.promotions).toUpperCase());
		else title.setText(getString(R.string.promotions));
		/**IMAGEVIEW**/
		sponsor = (ImageView) findViewById(R.id.sponsor);

		// Returns RESULT_OK to an already running MainKure; otherwise it opens a new MainKure and
		// then finishes this screen.
		back = (ImageView)findViewById(R.id.img_back);back.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if(MainKure.active){
					setResult(RESULT_OK);
					finish();
				} else{Intent intent = new Intent(Promotions.this,MainKure.class); startActivity(intent);finish();}
			}
		});

		/**LIST**/list_promo = new ArrayList<Container_promotions>();listComplete = new ArrayList<Container_promotions>();

		/**SETUP TO REFRESH**/
		swipeLayout = (SwipeRefreshLayout) findViewById(R.id.swipe_container);
		// Setup refresh listener which triggers new data loading
		swipeLayout.setColorSchemeResources(android.R.color.holo_red_light, android.R.color.holo_blue_light,
				android.R.color.holo_green_light, android.R.color.holo_orange_light);
		// Pull to refresh reloads promotions from the server and refetches the sponsor image at
		// the same time.
		swipeLayout.setOnRefreshListener(new OnRefreshListener() {
			@Override
			public void onRefresh() {
				swipeLayout.setRefreshing(true);
				new getNewPromotions().execute();
				new Patrociadores().execute("");
			}
		});

		/**NEAREST PROMOTIONS**/
		btn_nearest.setOnClickListener(new OnClickListener() { 
			@Override
			public void onClick(View v) {

				wichButton = true;

				// Empties the shown list before reloading; lv_promo and adapter are null until the
				// first ShowResults or ShowResultError, so the exception is swallowed on an early
				// tap.
				try{
        		list_promo.clear();
        		lv_promo.setAdapter(null);
        		adapter.clear();
				} catch (Exception ex){}

				new getCurrentPromotionsTask().execute(wichButton);	
				btn_nearest.setBackgroundResource(R.drawable.style_border_enable);
				btn_latest.setBackgroundResource(R.drawable.style_border_disable);
			}
		});
		/**LATEST PROMOTIONS**/
		btn_latest.setOnClickListener(new OnClickListener() {	
			@Override
			public void onClick(View v) {

				wichButton = false;

				try{
        		list_promo.clear();
        		lv_promo.setAdapter(null);
        		adapter.clear();
				} catch (Exception ex){}
        		
				new getCurrentPromotionsTask().execute(wichButton);	
				btn_latest.setBackgroundResource(R.drawable.style_border_enable);
				btn_nearest.setBackgroundResource(R.drawable.style_border_disable);	
			}
		});
		btn_AddPromo.setOnClickListener(new OnClickListener() {	
			@Override
			public void onClick(View v) {
				Intent abrir = new Intent(Promotions.this,AddPromo.class);
				// Request code 3 is handled in onActivityResult, where a RESULT_OK starts a server
				// refresh.
				startActivityForResult(abrir, 3);
			}
		});

		try{
			/**OBTIENE DATOS/PARAMETROS**/
			/**BANDERA**/
			/**1 = REFRESH
			otro = RELOAD
			null = Cargar**/
			String bandera = getIntent().getExtras().getString("bandera");
			if(bandera.equals("1")){
				//ACTUALIZA PROMOCIONES
				swipeLayout.post(new Runnable() {
					@Override
					public void run() {	   
						swipeLayout.setRefreshing(true);
						new getNewPromotions().execute();
						new Patrociadores().execute("");
					}
				});
				Log.e("mensaje","bandera=1");
			}
			else {
				//RECARGA PROMOCIONES
				
				swipeLayout.post(new Runnable() {
					@Override
					public void run() {	   
						swipeLayout.setRefreshing(true);
						new getCurrentPromotionsTask().execute(wichButton);	
						new Patrociadores().execute("");
					}});Log.e("mensaje","bandera!=1");			
			}
		}
		catch(Exception e){
			//CARGA PROMOCIONES
			swipeLayout.post(new Runnable() {
				@Override
				public void run() {	   
					swipeLayout.setRefreshing(true);
					new getCurrentPromotionsTask().execute(wichButton);	
					new Patrociadores().execute("");
				}
			});
			Log.e("mensaje","bandera==null");

		}
		// Runs straight away, before any task completes; it removes image files only and leaves
		// the table rows in place.
		deleteImages();

		SearchView();
	}
	
	/**CurrentDate**/
    public String getDateTime()
    {
        // Builds the local time from Calendar fields without zero padding, so hour 9 gives "9",
        // then parses it in the default zone and reformats it in UTC as yyyy-MM-dd HH:mm:ss. The
        // padding matters because callers compare the result with stored dates as plain text in
        // SQL. In a zone five hours behind UTC, local 14:05:09 becomes 19:05:09, with the date
        // rolling forward when that passes midnight.
        Calendar c = Calendar.getInstance();
        String format=c.get(Calendar.YEAR) + "-" + (c.get(Calendar.MONTH) + 1) +"-"+ c.get(Calendar.DATE)+" " +c.get(Calendar.HOUR_OF_DAY) + ":" +c.get(Calendar.MINUTE) + ":" +c.get( Calendar.SECOND);


        try {
			SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());

			java.util.Date date = sdf.parse(format);

			format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault()).format(date);
			Log.d("current time",format);

			SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());
			formatter.setTimeZone(TimeZone.getTimeZone("UTC"));
			format = formatter.format(date);
		} catch (ParseException e) {
			// On a parse failure the unpadded local string built above is returned as it is.
			e.printStackTrace();
		}
        Log.d("current time UTC",format);

        return format;

    }

	public String getTimeZone()
	{
		// Only logs the zone's short and long names; PromotionsParser calls it and ignores the
		// returned id.
		TimeZone tz =TimeZone.getDefault();
		Log.d("TimeZone","TimeZone   "+ tz.getDisplayName(false, TimeZone.SHORT, Locale.getDefault())+", large: "+tz.getDisplayName(false, TimeZone.LONG ,Locale.getDefault()) + ", Timezon id : " + tz.getID());
		Log.d("TimeZone con true","TimeZone   "+ tz.getDisplayName(true, TimeZone.SHORT, Locale.getDefault())+", large: "+tz.getDisplayName(true, TimeZone.LONG ,Locale.getDefault()) + ", Timezon id : " + tz.getID());
		return tz.getID();
	}


	/**
	 * Reads dateTimeUTC as UTC and rewrites it in newTimeZone. TimeZone.getTimeZone returns GMT
	 * for an id it does not recognise, so the empty id used by getCurrentPromotionsNearestToMe
	 * gives back the same clock time. Any parse failure, including an empty string, returns the
	 * input unchanged.
	 */
	public String ConvertToTimeZone(String newTimeZone,String dateTimeUTC){
		Date date;
		String nuevafecha =" ";
		try {
			SimpleDateFormat sdfSource = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss",Locale.getDefault());
			sdfSource.setTimeZone(TimeZone.getTimeZone("UTC"));
			date = sdfSource.parse(dateTimeUTC);
			Log.e("date in UTC", date.toString());
			TimeZone tz = TimeZone.getTimeZone(newTimeZone);
			SimpleDateFormat sdfDestination = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss",Locale.getDefault());
			sdfDestination.setTimeZone(tz);
			nuevafecha = sdfDestination.format(date);

			return nuevafecha;
		}catch (Exception ex){
			Log.d("bad DateTime", dateTimeUTC);
			return dateTimeUTC;
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		// Code 3 covers both AddPromo and Promotions_details; only a RESULT_OK from either starts
		// a server refresh, and unlike pull to refresh it does not refetch the sponsor image.
		super.onActivityResult(requestCode, resultCode, data);
		// Check which request we're responding to
		if (requestCode == 3) {
			// Make sure the request was successful
			if (resultCode == RESULT_OK) {
				//ACTUALIZA PROMOCIONES
				swipeLayout.post(new Runnable() {
					@Override
					public void run() {
						swipeLayout.setRefreshing(true);
						new getNewPromotions().execute();
					}
				});
			}
		}
	}

	/**CLEAN FOLDER IMG**/
	public void deleteImages(){
		BDKure base = new BDKure(getApplicationContext(), null);
		SQLiteDatabase db = base.getReadableDatabase();
		// Selects the images of rows whose DisplayUntil is not later than the current UTC time, or
		// whose Status is '2', comparing as text. Each file is named by the last segment of
		// ImageUrl, the same name DownloadImage writes, so a URL ending in /a.png removes a.png
		// from the image folder.
		Cursor c = db.rawQuery("Select ImageUrl From TablaDatosPromotions Where '"+getDateTime()+"'>= DisplayUntil OR Status = '2' ORDER BY UpdatedOn ASC" , null);

		if (c.moveToFirst()) 
		{
			do 
			{
				// An empty ImageUrl splits into one empty element, which points at the folder
				// itself and is skipped by the isDirectory check.
				String[] nombre = c.getString(0).split("/");
				String nombreimg = nombre[nombre.length-1];

				String Fnombre = Environment.getExternalStorageDirectory() + getString(R.string.resources_kure) + getString(R.string.path_imgs) + "/" + nombreimg;
				File fichero = new File(Fnombre);
				if(fichero.exists()&&!fichero.isDirectory()){
					fichero.delete();
				}

			} 
			while(c.moveToNext());
		}
		db.close();
	}
	public boolean getCurrentPromotionsNearestToMe()
	{

		//GET CURRENT PROMOTIONS
		BDKure base = new BDKure(getApplicationContext(), null);
		// Returns false when at least one current promotion was found and true when none was, the
		// convention getCurrentPromotionsTask uses to pick ShowResults or ShowResultError. It
		// appends to list_promo and listComplete rather than replacing them, so callers clear them
		// first.
		SQLiteDatabase db = base.getReadableDatabase();
		String date = getDateTime();
		// A promotion is current when DisplayAfter <= now <= DisplayUntil in UTC text order and
		// Status is '1'.
		Cursor c = db.rawQuery("Select * From TablaDatosPromotions Where DisplayAfter <='"+date+"' AND '"+date+"'<= DisplayUntil AND Status = '1' ORDER BY UpdatedOn ASC" , null);

		if (c.moveToFirst()) 
		{
			do 
			{   Log.e("status", c.getString(14)+"-");
				//GET DISTANCE
				String lat = "0.0";
				String lon = "0.0"; 
				// kml stays 0.0 when loc is null or both parse attempts fail, so such promotions
				// sort first; with no matching store row, lat and lon stay "0.0" and the distance
				// is measured to that point.
				Double kml = 0.0;
				
				//GET LATITUD AND LONGITUD
				BDKure base2 = new BDKure(getApplicationContext(), null);
				SQLiteDatabase db2 = base2.getReadableDatabase();
				// Matches every store whose ID contains the first id of column 13 (stored as
				// "[201,202]"). For an empty value the pattern is "%%", which matches every store,
				// and only the first cursor row is read.
				Cursor c2 = db2.rawQuery("Select latitude,longitude From TablaDatosStores Where ID Like ?" , new String[]{"%"+c.getString(13).replaceAll("[\\[\\]]", "").split(",")[0]+"%"});

				if (c2.moveToFirst()) 
				{
					lat= c2.getString(0);
					lon = c2.getString(1);
				} 	


				if(loc!=null)
				{
					//GET DISTANCE
					String dist;
					try{	
							// measure gives meters, which are converted to kilometers and then to
							// miles; kml is the value ShowResults sorts on.
							kml = GeoposicionAmetros.KmToMiles(GeoposicionAmetros.MetersToKM(GeoposicionAmetros.measure(loc.getLatitude(), loc.getLongitude(), Double.parseDouble(lat),Double.parseDouble(lon)))); //obtenemos la distancia de la ubicación a la sucursal  
							dist = kml+""; 
					}catch (Exception ex){
							// Retries after turning a comma decimal separator into a dot. For
							// example, "19,43" becomes "19.43". A second failure leaves kml at 0.0.
							try{
							lat = lat.replace(",", ".");
							lon = lon.replace(",", ".");			
							kml = GeoposicionAmetros.KmToMiles(GeoposicionAmetros.MetersToKM(GeoposicionAmetros.measure(loc.getLatitude(), loc.getLongitude(), Double.parseDouble(lat),Double.parseDouble(lon))));
							}catch (Exception ex2){}
							dist= kml+"";
					} //obtenemos la distancia de la ubicación a la sucursal

					if(dist.contains(".")){
						String [] km = dist.split("\\.");
						dist = km[0]+"mi";
					} else dist+="mi";
					GeoposicionAmetros.StopPosiciones();
				}

				//TIMEZONE
				String DisplayAfter =  ConvertToTimeZone("",c.getString(10));
				String DisplayUntil =  ConvertToTimeZone("",c.getString(11));



				// Separate objects go into each list; the search later refills list_promo with the
				// objects held in listComplete.
				list_promo.add(new Container_promotions(c.getString(0),c.getString(1), c.getString(2),c.getString(3),c.getString(4),c.getString(5),c.getString(6),c.getString(7),c.getString(8),c.getString(9),DisplayAfter,DisplayUntil,c.getString(12),c.getString(13),c.getString(14),c.getString(15),false,kml));		
				listComplete.add(new Container_promotions(c.getString(0),c.getString(1), c.getString(2),c.getString(3),c.getString(4),c.getString(5),c.getString(6),c.getString(7),c.getString(8),c.getString(9),DisplayAfter,DisplayUntil,c.getString(12),c.getString(13),c.getString(14),c.getString(15),false,kml));		

				// Each row opens its own helper for the store lookup and closes it here before the
				// next row is read.
				db2.close();
			} 
			while(c.moveToNext());
			db.close();
			return false;
		}
		db.close();
		return true;
	}

	public boolean getCurrentPromotions()
	{
		BDKure base = new BDKure(getApplicationContext(), null);
		SQLiteDatabase db = base.getReadableDatabase();

		// Same current-promotion filter as the nearest query, ordered by UpdatedOn descending;
		// columns 10 and 11 are kept as stored and every distance is 0.0.
		Cursor c = db.rawQuery("Select * From TablaDatosPromotions Where DisplayAfter <='"+getDateTime()+"' AND '"+getDateTime()+"'<= DisplayUntil AND Status ='1' ORDER BY UpdatedOn DESC", null);
		if (c.moveToFirst())
		{
			do
			{
				list_promo.add(new Container_promotions(c.getString(0), c.getString(1), c.getString(2), c.getString(3), c.getString(4), c.getString(5), c.getString(6), c.getString(7), c.getString(8), c.getString(9), c.getString(10), c.getString(11), c.getString(12), c.getString(13), c.getString(14), c.getString(15), false, 0.0));
				/**COMPLETE LIST FOR A REFERENCE**/
				listComplete.add(new Container_promotions(c.getString(0), c.getString(1), c.getString(2), c.getString(3), c.getString(4), c.getString(5), c.getString(6), c.getString(7), c.getString(8), c.getString(9), c.getString(10), c.getString(11), c.getString(12), c.getString(13), c.getString(14), c.getString(15), false, 0.0));

				Log.e("id "+c.getString(0), c.getString(4)+" - "+c.getString(5));
			}
			while(c.moveToNext());
			db.close();
			// false again means rows were found, matching getCurrentPromotionsNearestToMe.
			return false;
		}
		db.close();
		return true;
	}
	
	/** METODO QUE MUESTRA RESULTADOS ORDENADO POR MILLAS**/
	public void ShowResults (){
		/**ORDEN**/
		Collections.sort(list_promo, new Comparator<Container_promotions>() {  
			@Override
			public int compare(Container_promotions c1, Container_promotions c2) { 
				return Double.compare(c1.getMillas(), c2.getMillas());  
			}  
		}); 

		adapter = new Adapter_Promotions(getApplicationContext(),list_promo);
		lv_promo = (ListView)findViewById(R.id.list_promo);
		lv_promo.setOnItemClickListener(new OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// The listener reads the list_promo field at click time, so after a search
				// replaces that field the position maps into the filtered list.
				Intent intent = new Intent(Promotions.this,Promotions_details.class); 
				intent.putExtra("id", list_promo.get(position).getID());
				intent.putExtra("title", list_promo.get(position).getTitle());	
				intent.putExtra("states", list_promo.get(position).getStores());
				intent.putExtra("info", list_promo.get(position).getDesc());
				intent.putExtra("img",list_promo.get(position).getImageUrl());
				// Request code 3 again, so returning with RESULT_OK triggers a server refresh.
				startActivityForResult(intent,3);
			}
		});
		lv_promo.setAdapter(adapter);	
	}
	
	public void ShowResultError (){
		lv_promo = (ListView)findViewById(R.id.list_promo);
		// The adapter receives a single entry whose texts are all empty and whose boolean argument
		// is true.
		list_promo.add(new Container_promotions("","","","","","","","","","","","","","","","",true,0.0));
		adapter = new Adapter_Promotions(this,list_promo);
		lv_promo.setAdapter(adapter);
	}
	
	/**
	 * Returns false when a row with this ID already has exactly this UpdatedOn, so the caller
	 * skips it. Otherwise it deletes any row with the ID and returns true, so the following insert
	 * replaces an edited promotion instead of adding a second row. The match is exact text, so
	 * PromotionsParser must normalise updatedOn the same way on every sync.
	 */
	public boolean isUpdatedPromotion(String ID,String updatedOn){
		BDKure base = new BDKure(getApplicationContext(), null);
		SQLiteDatabase db = base.getReadableDatabase();
		Cursor c = db.rawQuery("Select ID,UpdatedOn From TablaDatosPromotions Where ID=? And UpdatedOn = ?", new String[]{ID, updatedOn});
		Log.e("UPDATED TIME",updatedOn);
		if (c.moveToFirst()) 
		{ 
			do 
			{	
				Log.e("UPDATED TIME","ID: "+c.getString(0)+" BD update: "+c.getString(1)+" recivido: "+updatedOn);
			} while(c.moveToNext());
			db.close();
			return false;
		} else {
			//DELETE
			db = base.getWritableDatabase();
			db.delete("TablaDatosPromotions", "ID=?", new String[]{ID});
			db.close();
			return true;
		}
	}
	

	public void saveSincePromo(String SincePromo)
	{
		BDKure base = new BDKure(getApplicationContext(), null);
		SQLiteDatabase db = base.getWritableDatabase();

		ContentValues valores = new ContentValues();
		valores.put("until_promotions", SincePromo);
		// Overwrites only the row whose value equals since_promo, so getUntil must have run first;
		// if the table was empty getUntil sets "0", no row matches and nothing is saved.
		db.update("TablaDatosUntil", valores, "until_promotions = ?", new String[]{String.valueOf(since_promo)});
		db.close();
	}
	/**
	 * Expects an object with until and results; until is saved before any promotion row is
	 * touched. Each result is kept only if isUpdatedPromotion reports it as new or changed.
	 * Returns true if at least one row was inserted, and false on a JSONException, while rows
	 * inserted before the error stay in the table.
	 */
	public boolean PromotionsParser(String s) {
		BDKure base = new BDKure(getApplicationContext(), null);
		SQLiteDatabase db = base.getWritableDatabase();
		boolean resultado = false;
		// One ContentValues is reused for every insert; all sixteen keys are put again for each
		// row, so no value carries over from the previous promotion.
		ContentValues valores = new ContentValues();


		try {
			JSONObject json = new JSONObject(s);
			saveSincePromo(json.getString("until"));
			String results = json.getString("results");
			Log.e("resultado",results);
			JSONArray jsonArray = new JSONArray(results);


			for (int i = 0; i < jsonArray.length(); i++) {
				JSONObject jsonObject = jsonArray.getJSONObject(i);
				String ID = jsonObject.getString("id");
				
				//DATE CONVERSION//
				String updatedOn = jsonObject.getString("updatedOn");
				// Turns an ISO value such as T14:05:09.0000000Z into a space-separated 14:05:09
				// form, the same text layout getDateTime produces; a value without T throws
				// ArrayIndexOutOfBoundsException out of this method.
				String[] f = updatedOn.split("T");
				f[1] = f[1].replace(".0000000Z", "");
				updatedOn = f[0]+" "+f[1]; 
				Log.e("STATUS WEA", jsonObject.getString("status")+" ");
				getTimeZone();

				if(isUpdatedPromotion(ID,updatedOn)){
					/*
					 * PARAMETERS FOR SAVE INSIDE DATABBASE
					 */
					String Title=jsonObject.getString("title");String Description ="";
					// Optional fields default to an empty string when the key is missing.
					try{Description=jsonObject.getString("description");}catch(Exception e){}
					String Status=jsonObject.getString("status");
					String ImageUrl="";
					try{ImageUrl=jsonObject.getString("imageUrl");}catch(Exception e){}
					String DisplayAfter="";
					try{
						String DisplayAfter1 = jsonObject.getString("displayAfter");
						String[] d = DisplayAfter1.split("T");
						d[1] = d[1].replace(".0000000Z", "");
						DisplayAfter = d[0]+" "+d[1]; 

					} catch(Exception e){}
					String DisplayUntil="";
					try{
						String DisplayUntil1 = jsonObject.getString("displayUntil");
						String[] f2 = DisplayUntil1.split("T");
						f2[1] = f2[1].replace(".0000000Z", "");
						DisplayUntil = f2[0]+" "+f2[1]; 
					} catch(Exception e){}
					String couponCode="";
					try{couponCode=jsonObject.getString("couponCode");}catch(Exception e){}
					String ShareableCouponCode="";
					try{ShareableCouponCode=jsonObject.getString("shareableUrl");}catch(Exception e){}
					String CanShare="";
					try{CanShare=jsonObject.getString("canShare");}catch(Exception e){}
					String MaxRedemptions="";
					try{MaxRedemptions=jsonObject.getString("maxRedemptions");}catch(Exception e){}
					String StartsOn = "";
					try{ 
						String StartsOn1=jsonObject.getString("startsOn");
						String[] f3 = StartsOn1.split("T");
						// Only the fraction is removed here, so a trailing Z, if the value has
						// one, stays in StartsOn and EndsOn.
						f3[1] = f3[1].replace(".0000000", "");
						StartsOn = f3[0]+" "+f3[1]; 
					}catch(Exception e){}
					String EndsOn = "";
					try { 
						String EndsOn1=jsonObject.getString("endsOn"); 
						String[] f4 = EndsOn1.split("T");
						f4[1] = f4[1].replace(".0000000", "");
						EndsOn = f4[0]+" "+f4[1];
					}catch(Exception e){} 

					String RegionIds="";
					//Array[..]
					try {RegionIds=jsonObject.getString("regionsIds");}catch(Exception e){}
					String StoresIds="";
					//Array[..]
					try {StoresIds=jsonObject.getString("storeIds");if(StoresIds.equals("[]")) StoresIds = "";}catch(Exception e){}


					valores.put("ID", ID);
					valores.put("Title", Title);
					valores.put("Description", Description);
					valores.put("ImageUrl", ImageUrl);
					valores.put("DisplayAfter", DisplayAfter);
					valores.put("DisplayUntil", DisplayUntil);
					valores.put("CouponCode", couponCode);
					valores.put("ShareableCouponCode", ShareableCouponCode);
					valores.put("CanShare", CanShare);
					valores.put("MaxRedemptions", MaxRedemptions);
					valores.put("StartsOn", StartsOn);
					valores.put("EndsOn", EndsOn);
					valores.put("RegionIds", RegionIds);
					valores.put("StoreIds", StoresIds);
					valores.put("Status", Status);
					valores.put("UpdatedOn", updatedOn);
					db.insert("TablaDatosPromotions", null, valores);
					resultado = true;
				}
			}

		} catch (JSONException e) {
			e.printStackTrace();
			resultado = false;

		}
		db.close();
		return resultado;
	}
	/*** PARAMETROS DE LA CUENTA DEL EXTERIOR**/
	public void getAccountParameters(){			
		// Reads only the first row; if the table is empty, deviceId and deviceKey keep whatever
		// they held before.
		BDKure base = new BDKure(this, null);
		SQLiteDatabase db = base.getReadableDatabase();
		Cursor c = db.rawQuery("SELECT DeviceId,DeviceKey FROM TablaDatosSessionDevice", null);

		if(c.moveToFirst())
		{
			deviceId = c.getString(0);
			deviceKey = c.getString(1);

		} db.close();


	}

	/** OBTENER SESSION **/
	public String getSessionParser(String response) {
		// Returns the sessionId field; on a JSON error it authenticates once more through
		// reSendAuth and parses that response, returning an empty string if that fails too.
		String resultado = "";
		try {
			JSONObject json = new JSONObject(response);
			resultado = json.getString("sessionId");
		} catch (JSONException e) {
			e.printStackTrace();
			response = reSendAuth();
			try {
				JSONObject json = new JSONObject(response);
				resultado = json.getString("sessionId");
			} catch (Exception e1) {

			}
		}
		return resultado;
	}

	@Override
	public void onBackPressed() {


		// Closes an open search first, so a second back press is needed to leave the screen.
		if (searchView.isSearchOpen()) {
			searchView.closeSearch();
		} else {
			super.onBackPressed();
			if (MainKure.active){setResult(RESULT_OK);finish();}
			else {
				Intent intent = new Intent(this,MainKure.class); startActivity(intent);finish();
			}


		}


	}

	public String getMillis(){
		// Parses the fixed timestamp in the device's default zone and returns its epoch
		// milliseconds as text, or "0" if parsing fails, so the result depends on the device's
		// zone.
		String dStart = "2016-02-02 23:03:07",dEnd = "0";
		SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());
		Date d1 = null;
		try { 
			d1 = formatter.parse(dStart);

			long tiempomilis = d1.getTime();
			dEnd = tiempomilis+"";
		} catch (ParseException e) { 
		} 			

		return dEnd;
	}
	/** UNTIL SINCE **/
	public void getUntil(){

		BDKure base = new BDKure(getApplicationContext(), null);
		SQLiteDatabase db = base.getReadableDatabase();

		// Loops to the last row, so with several rows the last one read wins; column 0 is taken as
		// the since value.
		Cursor c = db.rawQuery("SELECT * FROM TablaDatosUntil", null);

		if(c.moveToFirst())
		{
			do{
				since_promo = c.getString(0);
			}
			while(c.moveToNext());
			db.close();
		}
		else
		{
			db.close();
			since_promo="0";
		}


	}
	/** Reconexion **/
	public String reSendAuth(){
		/** DATOS DE LA CUENTA*/
		getAccountParameters();
		/**obtener ultimo Last Since**/
		getUntil();
		// Reloads the credentials and the since value, empties the shared parameter list and posts
		// the auth form again, returning the raw response text.
		ManejadorHttp mn = new ManejadorHttp();
		BasicNameValuePair parametro11 = new BasicNameValuePair("deviceId",deviceId);
		BasicNameValuePair parametro22 = new BasicNameValuePair("deviceKey",deviceKey);

		try{
			val.clear();
		} catch(Exception ex){

		}
		val.add(parametro11);
		val.add(parametro22);

			return mn.ObtenerDatosPagina(api_url+link_auth, val);

	}


	/**SEARCH**/
	public void SearchView(){
		Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
		setSupportActionBar(toolbar);

		// Get the ActionBar here to configure the way it behaves.
		if (getSupportActionBar() != null) {
			getSupportActionBar().setDisplayShowTitleEnabled(false);
		}

		searchView = (MaterialSearchView) findViewById(R.id.search_view);
		searchView.setEllipsize(true);

		try{
			searchView.setOnQueryTextListener(new MaterialSearchView.OnQueryTextListener() {
				@Override
				public boolean onQueryTextSubmit(String query) {
					return false;
				}

				@Override
				public boolean onQueryTextChange(String newText) {
					// Starts a new list on each keystroke and fills it from listComplete: titles
					// that contain the text ignoring case, or every item when the text is empty.
					// Items come in listComplete's query order; the miles sort from ShowResults is
					// not reapplied. Because list_promo is replaced rather than cleared, filtering
					// never empties listComplete.
					list_promo = new ArrayList<Container_promotions>();
					try{
            		adapter.clear();
            		lv_promo.setAdapter(null);
					} catch (Exception e){Log.e("ExceptionError",e.getMessage());}
					
					Log.e("Texto a avaluar",newText);
					if(!newText.equals(""))
					{
						//get Match
						for(int i=0;i<listComplete.size();i++)
						{
							/**AVALUA texto**/
							Log.e("Texto a avaluar","es "+newText+" igual a"+ listComplete.get(i).getTitle());
							// Case is folded on both sides, so "piz" matches a title "Pizza
							// Night".
							if(listComplete.get(i).getTitle().toLowerCase().contains(newText.toLowerCase()))		
							{
								Log.e("LogTextChangedListener","Match");
								list_promo.add(listComplete.get(i));
							} else Log.e("LogTextChangedListener","No");
						}
					}
					else{
						list_promo = new ArrayList<Container_promotions>();
						try{
                		

							/**ADJUST ARRAYLIST**/
							for(int i=0;i<listComplete.size();i++){
								list_promo.add(listComplete.get(i));
							}
						}catch (Exception e){Log.e("Exception",e.getMessage());}
					}
					adapter =  new Adapter_Promotions(Promotions.this,list_promo);
					try{
						lv_promo.setAdapter(adapter);
					} catch(Exception e){Log.e("ExceptionError",e.getMessage());}
					return false;
				}
			});
			}catch(Exception e){Log.e("Exception",e.getMessage());}

	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.menu_main, menu);
		MenuItem item = menu.findItem(R.id.action_search);
		// onCreate has already assigned searchView through SearchView(), so the menu item can be
		// attached here.
		searchView.setMenuItem(item);
		return true;
	}
	/** CHECA SI HAY IMAGEN EN EL SD **/
	public Bitmap GetImageSD (String link){
		// Looks for the file named by the URL's last segment in the image folder and falls back to
		// DownloadImage when it is missing, which also saves it there for the next offline load.
		Bitmap img = null;
		String[] partesURL = link.split("/");
		String nombreImagen = ""; 				
		nombreImagen = partesURL[partesURL.length- 1];
		File rutaImag = new File(Environment.getExternalStorageDirectory() + getString(R.string.resources_kure) + getString(R.string.path_imgs) + "/" + nombreImagen);
		try{
			img = BitmapFactory.decodeStream(new FileInputStream(rutaImag));Log.e("GetImageSD","Se obtuvo la imagen desde el SD" + nombreImagen);
		}catch(FileNotFoundException e){
			img = DownloadImage(link);
		}
		return img;
	}
	/** DESCARGAR IMAGENES**/
	public Bitmap DownloadImage(String URL)
	{        
		Bitmap bitmap = null;		
		Log.e("img link", URL);
		FileOutputStream output;
		String[] partesURL = URL.split("/");
		String nombreImagen = ""; //OBTIENE NOMBRE DE LA IMAGEN
		nombreImagen = partesURL[partesURL.length- 1];
		Log.e("img name", nombreImagen);

		try 
		{
			// Decodes the stream and re-encodes it as PNG at quality 100 under the URL's last
			// segment, whatever the source format, so GetImageSD and deleteImages find it by that
			// name. Malformed URLs and I/O errors return null.
			HttpURLConnection conn = (HttpURLConnection)new URL(URL).openConnection();
			conn.connect();			

			File f = new File(Environment.getExternalStorageDirectory() + getResources().getString(R.string.resources_kure) + getResources().getString(R.string.path_imgs)); 
			output = new FileOutputStream(f + "/" + nombreImagen);

			bitmap = BitmapFactory.decodeStream(conn.getInputStream());
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, output);
			output.flush();
			output.close();	  		
		} 
		catch (MalformedURLException e) 
		{
			e.printStackTrace();
			return null;
		}
		catch (IOException e) 
		{
			e.printStackTrace();
			return null;
		}



		return bitmap;
	}
	/***VERIFICA INTERNET***/
	public boolean isOnline() {
        // Returns true only when an active network exists and is connected or connecting.
        ConnectivityManager connectivityManager = (ConnectivityManager) this.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (connectivityManager != null) {
            NetworkInfo netInfo = connectivityManager.getActiveNetworkInfo();

            if (netInfo != null && netInfo.isConnectedOrConnecting()) {
                return true;
            }
        } else {
            Log.e("Sin Internet", isOnline()+"");
            return false;
        }
        return false;
    }
	/**SNACK BAR**/
	public void snackbar(){
		Snackbar snackbar;
		// The RETRY action opens the system Wi-Fi settings instead of repeating the request.
		snackbar = Snackbar.make(coordinatorLayout, "No internet connection!", Snackbar.LENGTH_LONG)
				.setAction("RETRY", new View.OnClickListener() {
					@Override
					public void onClick(View view) {
						startActivity(new Intent(android.provider.Settings.ACTION_WIFI_SETTINGS));
					}
				});
		snackbar.setActionTextColor(Color.WHITE);
		View sbView = snackbar.getView();
		TextView textView = (TextView) sbView.findViewById(R.id.snackbar_text);
		textView.setTextColor(Color.WHITE);
		snackbar.show();
	}
	/** PATROCINADORES 'WHEN'>> LOAD GET && SWIPE **/
	public class Patrociadores extends AsyncTask<String,Void,Bitmap>
	{
		@Override
		protected Bitmap doInBackground(String... params) 
		{
			Bitmap bitmap = null;
			/** BUSQUEDA DE PATROCINADORES EN MENU**/
			for (int i = 0; i < MainKure.valor.size(); i++) 
			{
				if("menu".equals(MainKure.valor.get(i).getSection()))
				{

					try{
						if (isOnline()) 
						{
							bitmap = DownloadImage(MainKure.valor.get(i).getImageURL());
						}
						else 
						{
							bitmap = GetImageSD(MainKure.valor.get(i).getImageURL());
							snackbar();
						}
					}catch(Exception ex){Log.e("IMAGE PROMO", ex.getMessage());}

				}
			}
			return bitmap;
		}

		@Override
		protected void onPostExecute(Bitmap result)
		{
			// A null result hides the sponsor view; setImageBitmap(null) then leaves it empty.
			if (result == null)
			{
				sponsor.setVisibility(View.GONE);
			}
			sponsor.setImageBitmap(result);
		}
		
	}
	/** WHEN > Swipe_get**/
	public class getNewPromotions extends AsyncTask<String, String, Boolean>
	{
		@Override
	    protected Boolean doInBackground(String... params) 
		{
			
			/** DATOS DE LA CUENTA*/
			getAccountParameters();
			/**obtener ultimo Last Since**/
			getUntil();
			
			ManejadorHttp mn = new ManejadorHttp();
	    	BasicNameValuePair parametro11 = new BasicNameValuePair("deviceId",deviceId);
	    	BasicNameValuePair parametro22 = new BasicNameValuePair("deviceKey",deviceKey);
	    	val.add(parametro11);
	    	val.add(parametro22);
	    	
	    	String respuesta = mn.ObtenerDatosPagina(api_url+link_auth, val);

	    	String sessionId = getSessionParser(respuesta);
	    		
	    	// The since value sent is 0 whatever since_promo holds; sessionId is passed to
	    	// ManejadorHttp along with the URL.
	    	String getPromotions = mn.ObtenerDatosPaginaGETHeader(api_url+link_promotions+0, sessionId);
	    	return PromotionsParser(getPromotions);

		}
		@Override
		protected void onPostExecute(Boolean result) 
		{
			swipeLayout.setRefreshing(false);
			// Both branches clear the list and reread the table, so the screen reloads whether or
			// not any row changed.
			if(result) {
				/**LOAD LIST**/
				try{
            	list_promo.clear();
            	lv_promo.setAdapter(null);
            	adapter.clear();
				}
				catch (Exception ex){}
				new getCurrentPromotionsTask().execute(wichButton);			
			}
			else{
				/**UPDATE**/
				try{
            	list_promo.clear();
            	lv_promo.setAdapter(null);
            	adapter.clear();
				}
				catch (Exception ex){}
				new getCurrentPromotionsTask().execute(wichButton);	

			}
		}
	}
	/** WHEN > Load get**/
	 public class getCurrentPromotionsTask extends AsyncTask<Boolean,String, Boolean>
    {
		 ProgressDialog dialog;

		@Override
		protected void onPreExecute()
    	{
    		// Runs on the UI thread before the query so the search copy is rebuilt from scratch;
    		// every caller clears list_promo or starts it empty.
    		listComplete.clear();
    	}
    	@Override
        protected Boolean doInBackground(Boolean... wich) 
    	{
    		// wich[0] must be supplied; true chooses the distance query and false the
    		// newest-updated one.
    		if (wich[0]) return getCurrentPromotionsNearestToMe();
    		else return getCurrentPromotions();
    	}	
    	
		@Override
		protected void onPostExecute( Boolean result )
		{
			try{dialog.dismiss();}catch (Exception ex) {}
			swipeLayout.setRefreshing(false);
			// false means the query found rows; true shows the single placeholder entry instead.
			if (!result)
				ShowResults();
			else 
				ShowResultError();
		}
    }



}
