/*
 * Shows the promotions that are active right now, read from a local SQLite table and listed
 * nearest first. When the view is created, getCurrentPromotionsTask runs one of two queries in the
 * background and then, on the UI thread, shows either the sorted list or a single placeholder row.
 * Pulling to refresh runs getNewPromotions. It authenticates with the stored device credentials,
 * downloads promotions with the returned session id, and writes new or changed rows through
 * PromotionsParser. If anything changed, it clears the list and runs the load task again.
 * initFragment_Promotions must supply ctx before the view is created, because the dialog, the
 * adapter and the item intents all use it.
 */
package com.cynoro.fusion;

import android.app.Fragment;
import android.app.ProgressDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.location.Location;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import com.cynoro.libraries.fusion.Adapter_Promotions;
import com.cynoro.libraries.fusion.BDKure;
import com.cynoro.libraries.fusion.Container_promotions;
import com.cynoro.libraries.fusion.GeoposicionAmetros;
import com.cynoro.libraries.fusion.ManejadorHttp;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Fragment_Promotions_old extends Fragment
{
	ListView lv_promo;
	/**
	 * Filled on the background thread by the loader methods and read on the UI thread by
	 * ShowResults and the click listener, which look rows up by list position.
	 */
	ArrayList<Container_promotions> list_promo;
	ArrayList<Container_promotions> list_promo_copy;
	Adapter_Promotions adapter;
	SwipeRefreshLayout swipeLayout;
	
	String deviceId,deviceKey;
	
	String link_promotions = "https://promotions-api.example/api/v1/promotion?format=json&since=0";
	String link_auth	   = "https://promotions-api.example/api/v1/device/auth?format=json";
	/**
	 * Form pairs posted to link_auth; getNewPromotions adds the deviceId and deviceKey pairs to
	 * it.
	 */
	List<NameValuePair> val = new ArrayList<NameValuePair>();
	Context ctx;
	ArrayList<Double> posiciones = new ArrayList<Double>();
	/**
	 * Last known position; when null, every promotion keeps a distance of 0.0.
	 */
	Location loc;
	/**
	 * Chooses the loader: true runs the distance-aware query, false the plain one.
	 */
	boolean wichButton = true;
	
	public View onCreateView(LayoutInflater inflater, ViewGroup container,Bundle savedInstanceState) 
	{
		View rootView   = inflater.inflate(R.layout.activity_fragment_promotions, container, false);
		super.onCreate(savedInstanceState);
		// Read once per view creation, so later refreshes measure distances from this same
		// position.
		loc= GeoposicionAmetros.ObtenerUltimaInstanciaPosicion(getActivity().getApplicationContext());
		// Get Our Views
		lv_promo 		= (ListView)rootView.findViewById(R.id.list_promo);
		list_promo		= new ArrayList<Container_promotions>();
		
		//Pull To Refresh
		swipeLayout 	= (SwipeRefreshLayout)rootView.findViewById(R.id.swipe_container);
		// Set Refresh Colors
		swipeLayout.setColorSchemeResources(android.R.color.holo_red_light,android.R.color.holo_blue_light,
													  android.R.color.holo_green_light,android.R.color.holo_orange_light);
		// Set Listener
		swipeLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener()
		{
			@Override
			public void onRefresh() 
			{
				swipeLayout.setRefreshing(true);
				// The refresh indicator is turned off in getNewPromotions.onPostExecute, whatever
				// the result.
				new getNewPromotions().execute();
			}
		});
		
		// The first load reads only the local table; the network is contacted only on
		// pull-to-refresh.
		new getCurrentPromotionsTask().execute(wichButton);
		
		return rootView;
	}
	
	/**
	 * Must run before onCreateView, since the load task's onPreExecute builds its ProgressDialog
	 * from ctx.
	 */
	public void initFragment_Promotions(Context context)
	{
		ctx = context;
	}
	
	/**
	 * Builds the device's local time as "yyyy-MM-dd HH:mm:ss". For example, month 3 at 9 hours 7
	 * minutes 3 seconds gives a month part "03" and a time "09:07:03". Calendar.MONTH counts from
	 * zero, hence the +1.
	 */
	public String getDateTime()
	{
		Calendar c 	 = Calendar.getInstance();		
		int year 	 = c.get(Calendar.YEAR);
		int month	 = c.get(Calendar.MONTH)+1;
		int day	 	 = c.get(Calendar.DAY_OF_MONTH);
		int hours 	 = c.get(Calendar.HOUR_OF_DAY); 
		int mins 	 = c.get(Calendar.MINUTE);
		int secs 	 = c.get(Calendar.SECOND);
		String monthString;
		String dayString;
		
		// Month, day, hours, minutes and seconds are zero-padded so the value sorts correctly as
		// text against the stored values.
		if(month<=9)
		{
			monthString = "0"+month;
	    }
		else
		{
			monthString = ""+month;
		}
		
		if(day<=9)
		{
			dayString = "0"+day;
		}
		else
		{
			dayString = ""+day;
		}
		
		String currentDateTime = year+"-"+monthString+"-"+dayString+" "+(hours<=9?"0":"")+hours+":"+(mins<=9?"0":"")+mins+":"+(secs<=9?"0":"")+secs;
		Log.d("current time",currentDateTime);
		return currentDateTime;
	}
	
	/**
	 * Returns true when no promotion is active, and false when rows were added to list_promo;
	 * onPostExecute reads true as the empty case. Each active row gets the distance in miles from
	 * loc to its first store.
	 */
	public boolean getCurrentPromotionsNearestToMe()
	{
		boolean res;
		BDKure auxbd	  = new BDKure(getActivity().getApplicationContext(),null);
		SQLiteDatabase db = auxbd.getReadableDatabase();
		
		// getDateTime is called twice, so the two bounds can differ by a second if the clock ticks
		// between the calls.
		Cursor c = db.rawQuery("Select * From TablaDatosPromotions Where DisplayAfter <='"+getDateTime()+"' AND '"+getDateTime()+"'<= DisplayUntil AND Status=1 ORDER BY UpdatedOn ASC",null);
		
		if(c.moveToFirst()) 
		{
			res=false;
			
			do
			{
				Cursor c2=null;
				String latitude="0.0",longitude="0.0";
				Double distanciaDouble=0.0;
				// A second database handle per promotion row, closed at the end of the same
				// iteration.
				BDKure auxbd2	   = new BDKure(getActivity().getApplicationContext(),null);
				SQLiteDatabase db2 = auxbd2.getReadableDatabase();
				Log.e("ids",c.getString(13));
				// The store is matched with LIKE "%id%" on the first id of column 13 of the
				// promotion row (stored as "[201,202]"), and only the first matching store is used.
				// If no store matches, the coordinates stay "0.0".
				c2 = db2.rawQuery("Select latitude,longitude From TablaDatosStores Where ID Like ?",new String[]{"%" + c.getString(13).replaceAll("[\\[\\]]", "").split(",")[0]+"%"});
				if(c2.moveToFirst())
				{
					latitude=c2.getString(0);
					longitude=c2.getString(1);
				}
				if(loc!=null)
				{
					String distancia="";
					try
					{
					// The raw measure result is converted with MetersToKM and then KmToMiles, so
					// distanciaDouble is in miles.
					distanciaDouble=GeoposicionAmetros.KmToMiles(GeoposicionAmetros.MetersToKM(GeoposicionAmetros.measure(loc.getLatitude(),loc.getLongitude(),Double.parseDouble(latitude), Double.parseDouble(longitude))));
					distancia=distanciaDouble+"";
					}
					catch(Exception e)
					{
						// Retry with a dot as decimal separator; coordinates that still do not parse
						// leave the distance at 0.0
						try
						{
						latitude=(latitude.replace(",","."));
						longitude=(longitude.replace(",","."));
						distanciaDouble=GeoposicionAmetros.KmToMiles(GeoposicionAmetros.MetersToKM(GeoposicionAmetros.measure(loc.getLatitude(),loc.getLongitude(),Double.parseDouble(latitude), Double.parseDouble(longitude))));
						}
						catch(Exception e2){}
						distancia=distanciaDouble+"";
					}
					
					// The string keeps only the whole miles, so 3.74 becomes "3mi"; the container
					// receives distanciaDouble itself.
					if(distancia.contains("."))
					{
						String komponenteEnteroDecimal[]=distancia.split("\\.");
						distancia=komponenteEnteroDecimal[0]+"mi";
					}
					else{distancia+="mi";}
					Log.e("posicion en millas",""+distanciaDouble);
					GeoposicionAmetros.StopPosiciones();
				}
				
			
			 // Columns 0 to 15 are passed in table order; false marks a real promotion, because
			 // the placeholder in ShowResultError passes true.
			 Container_promotions promocion = new Container_promotions
			 (
						c.getString(0),
						c.getString(1),
						c.getString(2),
						c.getString(3),
						c.getString(4),
						c.getString(5),
						c.getString(6),
						c.getString(7),
						c.getString(8),
						c.getString(9),
						c.getString(10),
						c.getString(11),
						c.getString(12),
						c.getString(13),
						c.getString(14),
						c.getString(15),
						false,
						distanciaDouble
			 );
			 
			 list_promo.add(promocion);
			 
			 Log.e("id "+c.getString(0),c.getString(13)+" - "+c.getString(5));
			 db2.close();
			} while(c.moveToNext());
			db.close();
		}
		else
		{
			res=true;
			db.close();
		}
		
		return res;
	}
	
	/**
	 * Same active-window query, newest update first, with every distance set to 0.0. Since
	 * Collections.sort is stable and all distances are equal, ShowResults keeps this order.
	 */
	public boolean getCurrentPromotions()
	{
		boolean res;
		BDKure auxbd	  = new BDKure(getActivity().getApplicationContext(),null);
		SQLiteDatabase db = auxbd.getReadableDatabase();
		
		Cursor c = db.rawQuery("Select * From TablaDatosPromotions Where DisplayAfter <='"+getDateTime()+"' AND '"+getDateTime()+"'<= DisplayUntil AND Status=1 ORDER BY UpdatedOn DESC",null);
		 
		if(c.moveToFirst()) 
		{
			res=false;
			
			do
			{
			 Container_promotions promocion = new Container_promotions
			 (
						c.getString(0),
						c.getString(1),
						c.getString(2),
						c.getString(3),
						c.getString(4),
						c.getString(5),
						c.getString(6),
						c.getString(7),
						c.getString(8),
						c.getString(9),
						c.getString(10),
						c.getString(11),
						c.getString(12),
						c.getString(13),
						c.getString(14),
						c.getString(15),
						false,
						0.0
			 );
			 
			 list_promo.add(promocion);
			 
			 Log.e("id "+c.getString(0),c.getString(4)+" - "+c.getString(5));
			 
			} while(c.moveToNext());
			db.close();
		}
		else
		{
			res=true;
			db.close();
		}
		
		
		return res;
	}
	
	public void ShowResults()
	{
		
		// Ascending by miles, nearest first; rows with equal distances keep their query order.
		Collections.sort(list_promo, new Comparator<Container_promotions>() 
		{
             @Override
             public int compare(Container_promotions  promo1, Container_promotions  promo2)
             {
                 return Double.compare(promo1.getMillas(), promo2.getMillas());
             }
        });
		
		// Get Our Adapter And Set It
		adapter = new Adapter_Promotions(ctx, list_promo);
		// A new adapter is built over the same list object that the click listener indexes.
		lv_promo.setAdapter(adapter);

		// if clicked on Item
		lv_promo.setOnItemClickListener(new AdapterView.OnItemClickListener()
		{
			@Override
			public void onItemClick(AdapterView<?> ada, View view,int positionListView, long arg3) 
			{
				// The extras come from the row at the clicked position, so list_promo must stay in
				// step with what is displayed.
				Intent detalle = new Intent(ctx,EnvoyPromotionsDetails.class);
				detalle.putExtra("id", list_promo.get(positionListView).getID());
				detalle.putExtra("title", list_promo.get(positionListView).getTitle());
				detalle.putExtra("states", list_promo.get(positionListView).getStores());
				detalle.putExtra("info", list_promo.get(positionListView).getDesc());
				detalle.putExtra("img", list_promo.get(positionListView).getImageUrl());
				startActivity(detalle);
			}
		});
	}
	
	/**
	 * Adds one empty row flagged true so the adapter can show the no-results state; no click
	 * listener is set here.
	 */
	public void ShowResultError()
	{
		list_promo.add(new Container_promotions("", "", "", "","","","","","","","","","","","","",true,0.0));
		adapter = new Adapter_Promotions(ctx, list_promo);
		lv_promo.setAdapter(adapter);
	}
	
	/**
	 * Returns true when no stored row has both this id and this updatedOn. In that case it deletes
	 * any older row with the id, so the caller's insert replaces it rather than duplicating it.
	 * Example: id 7 is stored at 10:00:00 and the server sends 11:00:00; the lookup misses, the
	 * old row is deleted, and the method returns true.
	 */
	public boolean isUpdatedPromotion(String id,String updatedOn)
	{
		boolean res;
		
		BDKure auxbd	  = new BDKure(getActivity().getApplicationContext(),null);
		SQLiteDatabase db = auxbd.getReadableDatabase();
		
		Cursor c = db.rawQuery("Select id From TablaDatosPromotions Where ID=? And UpdatedOn = ?",new String[]{id,updatedOn});
		if(c.moveToFirst())
		{
			res=false;
			db.close();
		}
		else
		{
			res=true;
			SQLiteDatabase db2 = auxbd.getWritableDatabase();
			db2.delete("TablaDatosPromotions", "ID=?",new String[]{id});
			db2.close();
		}
		 return res;
	}
	
	/**
	 * Reads the "results" array and stores each entry whose id and updatedOn pair is new. It
	 * returns true if at least one entry was written. A JSONException resets the result to false,
	 * although rows inserted before the exception remain stored.
	 */
	public boolean PromotionsParser(String jsonPromo)
	{
		boolean cambioDatos=false;
		BDKure auxbd 	   = new BDKure(getActivity().getApplicationContext(),null);
		SQLiteDatabase base= auxbd.getWritableDatabase();
		ContentValues registroBase = new ContentValues();
		
		try 
		{
			JSONObject principalObject = new JSONObject(jsonPromo);
			jsonPromo = principalObject.getString("results");
			Log.e("resultado",jsonPromo);
			JSONArray mainArray = new JSONArray(jsonPromo);
		    for(int i = 0 ; i < mainArray.length(); i++)
		    {
		      JSONObject jsonChildNode = mainArray.getJSONObject(i);
		      
		      	String id = jsonChildNode.getString("id");
				String auxUpdatedOn = jsonChildNode.getString("updatedOn");
				
				// Splits at "T" and drops a ".0000000" fraction, joining date and time with a
				// space so the stored value matches getDateTime's format.
				String UpdatedOn[] = auxUpdatedOn.split("T");
				UpdatedOn[1] = UpdatedOn[1].replace(".0000000", "");
				String FinalUpdatedOn = UpdatedOn[0]+" "+UpdatedOn[1]; 
		    	
		    	if(isUpdatedPromotion(id,FinalUpdatedOn))
				{
		    		cambioDatos=true;
					String title = jsonChildNode.getString("title");
					String description = jsonChildNode.getString("description");
					String status = jsonChildNode.getString("status");
					String imageUrl="";
					
					try{imageUrl = jsonChildNode.getString("imageUrl");}
						catch(Exception e){}
					
					
				    String auxDisplayAfter="",auxDisplayUntil,auxStartsOn="",auxEndsOn="",auxCouponCode,auxShareableCouponCode,auxCanShare,regionsIds="",storeIds="",auxMaxRedemptions;
				   
				    try {auxDisplayAfter = jsonChildNode.getString("displayAfter");} catch(Exception e){}
				    
				    // When a field is missing the text is "", its split has no index 1, and the
				    // catch below stores "" instead.
				    String displayAfter[] = auxDisplayAfter.split("T");
				    
				    try {displayAfter[1] = displayAfter[1].replace(".0000000", "");
				    	 auxDisplayAfter = displayAfter[0]+" "+displayAfter[1];} catch(Exception e){ auxDisplayAfter="";}
				    
				    try {auxDisplayUntil = jsonChildNode.getString("displayUntil");} catch(Exception e){auxDisplayUntil="";}
				    String displayUntil[] = auxDisplayUntil.split("T");
				    
				    try {displayUntil[1] = displayUntil[1].replace(".0000000", "");
				    	 auxDisplayUntil = displayUntil[0]+" "+displayUntil[1];} catch(Exception e){ auxDisplayUntil="";}
				    
				    try {auxCouponCode = jsonChildNode.getString("couponCode");} catch(Exception e){auxCouponCode="";}
				    try {auxShareableCouponCode = jsonChildNode.getString("shareableCouponCode");} catch(Exception e){auxShareableCouponCode="";}
				    try {auxCanShare = jsonChildNode.getString("canShare");} catch(Exception e){auxCanShare="";}
				    try {auxMaxRedemptions = jsonChildNode.getString("maxRedemptions");} catch(Exception e){auxMaxRedemptions="";}
				   
				    try {auxStartsOn = jsonChildNode.getString("startsOn");} catch(Exception e){auxStartsOn="";}
				    String startsOn[] = auxStartsOn.split("T");
				    try{startsOn[1] = startsOn[1].replace(".0000000", "");
				    	auxStartsOn = startsOn[0]+" "+startsOn[1];} catch(Exception e){auxStartsOn="";}
				    
				    try {auxEndsOn = jsonChildNode.getString("endsOn");} catch(Exception e){auxEndsOn="";}
				    String endsOn[] = auxEndsOn.split("T");
				    try {endsOn[1] = endsOn[1].replace(".0000000", "");
				         auxEndsOn = endsOn[0]+" "+endsOn[1];} catch(Exception e){auxEndsOn="";}
				    
					try {regionsIds = jsonChildNode.getString("regionsIds");} catch(Exception e){regionsIds="";}
					try {storeIds = jsonChildNode.getString("storeIds");} catch(Exception e){storeIds="";}
				    
				    // registroBase is reused for every entry, but all sixteen keys are put each
				    // time, so no value carries over from the previous entry.
				    registroBase.put("ID",id);
					registroBase.put("Title",title);
					registroBase.put("Description",description);
					registroBase.put("ImageUrl",imageUrl);
					registroBase.put("DisplayAfter",auxDisplayAfter);
					registroBase.put("DisplayUntil",auxDisplayUntil);
					registroBase.put("CouponCode",auxCouponCode);
					registroBase.put("ShareableCouponCode",auxShareableCouponCode);
					registroBase.put("CanShare",auxCanShare);
					registroBase.put("MaxRedemptions",auxMaxRedemptions);
					registroBase.put("StartsOn",auxStartsOn);
					registroBase.put("EndsOn",auxEndsOn);
					registroBase.put("RegionIds",regionsIds);
					registroBase.put("StoreIds",storeIds);
					registroBase.put("Status",status);
					registroBase.put("UpdatedOn",FinalUpdatedOn);
					
					base.insert("TablaDatosPromotions", null, registroBase);
					} 
		    	}
		 	
			}
			catch (JSONException e)
			{
				cambioDatos=false;
				e.printStackTrace();
			}
		base.close();
		return cambioDatos;
	}
	
	/**
	 * Takes the first session row only. If the table is empty, deviceId and deviceKey keep their
	 * earlier values, which are null on the first call.
	 */
	public void getAccountParameters()
	{
		BDKure auxbd      = new BDKure(getActivity().getApplicationContext(),null);
		SQLiteDatabase db = auxbd.getReadableDatabase();
		
		Cursor c = db.rawQuery("SELECT DeviceId,DeviceKey FROM TablaDatosSessionDevice",null);
		 
		if(c.moveToFirst()) 
		{
		   deviceId=c.getString(0);
		   deviceKey=c.getString(1);
		}
		Log.e("llaves",deviceId+"");
		db.close();
	}
	
	/**
	 * Returns "" when the response is not JSON or has no sessionId.
	 */
	public String getSessionParser(String cadenaJSON)
	{
		String sessionId="";
		try {
			
			JSONObject jsonObject = new JSONObject(cadenaJSON);
			sessionId=jsonObject.getString("sessionId");
			
		} catch (JSONException e)
		{
			
			e.printStackTrace();
			sessionId="";
		}
		return sessionId;
	}
	
	/******************* Task For Get An Asyncronous Update Of Promotions *********************/
	public class getNewPromotions extends AsyncTask<String,String,Boolean>
	{
		
		@Override
		protected Boolean doInBackground(String... params)
		{
			String Datos_Correcto="";
			String resultadoJSON ="";
			
			// Must run before the pairs are built, because it sets the fields they read.
			getAccountParameters();
			
			ManejadorHttp manHttpPromocionesPrincipal = new ManejadorHttp();
			BasicNameValuePair p1 = new BasicNameValuePair("deviceId",deviceId);
			BasicNameValuePair p2 = new BasicNameValuePair("deviceKey",deviceKey);
			
			val.add(p1);
			val.add(p2);
			
			Datos_Correcto =  manHttpPromocionesPrincipal.ObtenerDatosPagina(link_auth,val);
			Log.d("auth","session response received");
			
			// The session id from the auth response goes to the header-based GET; an empty id is
			// sent as "" when auth parsing failed.
			resultadoJSON = manHttpPromocionesPrincipal.ObtenerDatosPaginaGETHeader(link_promotions,getSessionParser(Datos_Correcto));
			return PromotionsParser(resultadoJSON);
		}
		
		@Override
		protected void onPostExecute(Boolean results) 
		{
			swipeLayout.setRefreshing(false);
			if(results)
			{
				// The list and adapter are emptied before reloading, so the new load does not
				// append to the old rows.
				list_promo.clear();
				lv_promo.setAdapter(null);
				adapter.clear();
				// Reruns the local load with the current wichButton, so the display reflects the
				// rows just written.
				new getCurrentPromotionsTask().execute(wichButton);
			}
		}
	}
	
	/******************* Task For Get Promotions *********************/
	public class getCurrentPromotionsTask extends AsyncTask<Boolean,String,Boolean>
	{
		ProgressDialog dialog;
		
		@Override
		protected void onPreExecute()
		{
			// Not cancelable by back or outside touch; the only way out is the Cancel button
			// below.
			dialog = new ProgressDialog(ctx);
			dialog.setCancelable(false);
			dialog.setMessage("Loading Promotions");
			dialog.setButton(ProgressDialog.BUTTON_POSITIVE, "Cancel", new DialogInterface.OnClickListener() 
			{
				@Override
				public void onClick(DialogInterface dialogg, int which)
				{
					dialogg.dismiss();
					// Cancelling the task means onPostExecute will not run, and the host activity
					// is finished.
					getCurrentPromotionsTask.this.cancel(true);
					getActivity().finish();
				}
			});
			dialog.show();
		}
		
		@Override 
		protected Boolean doInBackground(Boolean... busqueda) 
		{
			// busqueda[0] is the wichButton value passed to execute.
			if (busqueda[0])
			{
				return getCurrentPromotionsNearestToMe();
			}
			else
			{
				return getCurrentPromotions();
			}
		}
			
		@Override
		protected void onPostExecute(Boolean result)
		{
			dialog.dismiss();
			// The loaders return false when rows were found, so a false result shows the list.
			if(!result)
			{
				ShowResults();
			}
			else
			{
				ShowResultError();
			}
		}
	}
	
}
