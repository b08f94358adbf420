/*
 * Shows a map with a driving route between the user's position and a business, both passed in as
 * intent extras. onCreate parses the coordinates and asks for the map asynchronously; once it is
 * ready, the camera centers on the business and GetRouteTask fetches the route document on a
 * worker thread. It then clears the map, draws the route as a red line and adds one marker per
 * DatosPosicion. The document field is written in the background and read afterwards on the UI
 * thread.
 */
package com.example.business.mapaNegocio;

import android.app.ProgressDialog;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.util.Log;

import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.PolylineOptions;
import com.cynoro.fusion.R;

import java.util.ArrayList;

import org.w3c.dom.Document;

public class MapaNegocio extends FragmentActivity{
	  
	Document document;
  	route v2GetRouteDirection;
  	LatLng toPosition;
  	LatLng fromPosition;
  	MarkerOptions markerOptions;
  
  	private ArrayList<DatosPosicion> dtPosicion;
  	private GoogleMap mapa = null;
  
  	Double PosiLat;
  	Double PosiLong;
  	Double MiPosiLat;
  	Double MiPosiLng;
  
  
  @Override
  protected void onCreate(Bundle savedInstanceState) {

      super.onCreate(savedInstanceState);
      setContentView(R.layout.activity_mainmapa);
      
      v2GetRouteDirection = new route(); 
      Bundle bundle =getIntent().getExtras();
      
      // All five extras must be present, and the four coordinates must parse as decimal numbers or
      // the parsing below throws.
      String Long= bundle.getString("Long");
      String lat= bundle.getString("Lat");
      String nombre= bundle.getString("nombre");
      String Latposicion= bundle.getString("Latposicion");
      String Lngposicion= bundle.getString("Lngposicion");
      
      Log.d("datos enviados",Long+" "+lat+" "+nombre+" "+Latposicion+" "+Lngposicion);
  
      PosiLong = Double.valueOf(Long).doubleValue();
	  PosiLat = Double.valueOf(lat).doubleValue();
	  
	  MiPosiLat = Double.valueOf(Latposicion).doubleValue();
	  MiPosiLng = Double.valueOf(Lngposicion).doubleValue();
	  
	  markerOptions = new MarkerOptions();
	  
	  // The route runs from the user's position to the business.
	  fromPosition = new LatLng(MiPosiLat,MiPosiLng);
	  toPosition = new LatLng(PosiLat,PosiLong);
	  
	  
	  // Order matters: index 0 is the business and index 1 the user, which GetRouteTask relies on
	  // for the marker snippets.
	  dtPosicion = new ArrayList<DatosPosicion>();
	  dtPosicion.add(new DatosPosicion(PosiLat, PosiLong, nombre));
	  dtPosicion.add(new DatosPosicion(MiPosiLat, MiPosiLng, "Mi posicion"));
	  
      // The map of the layout's fragment is ready only later; the camera and the route wait for it.
      ((SupportMapFragment) getSupportFragmentManager().findFragmentById(R.id.map)).getMapAsync(new OnMapReadyCallback() {
          @Override
          public void onMapReady(GoogleMap googleMap) {
              // mapa is set here before anything draws on it, which is why the camera move and the
              // route task start only from this callback.
              mapa = googleMap;
              mostrarMarcador(PosiLat, PosiLong, nombre);
              new GetRouteTask().execute();
          }
      });
		
  }
  
	/**
	 * Places no marker itself; it moves the camera to the point at once, then animates the zoom to
	 * level 16. The markers come from GetRouteTask.
	 */
	private void mostrarMarcador(double lat, double log, String titulo) {
		
		//Modificamos el zoom para que apunte a la posición del marcador
		CameraUpdate cameraPosition = CameraUpdateFactory.newLatLng(new LatLng(lat, log));
    	CameraUpdate zoom = CameraUpdateFactory.zoomTo(16);
    	mapa.moveCamera(cameraPosition);
    	mapa.animateCamera(zoom);
	    
	}
	
	private class GetRouteTask extends AsyncTask<String, Void, String> {
		 
		private ProgressDialog Dialog;
		/**
		 * Set to "Success" only after getDocument returns; onPostExecute tests this field rather
		 * than its result argument.
		 */
		String response = "";
        
		@Override
		protected void onPreExecute() {
			Dialog = new ProgressDialog(MapaNegocio.this);
			Dialog.setMessage("Loading route...");
			Dialog.show();
		 
		}
		 
		@Override
		protected String doInBackground(String... urls) {
			
			document = v2GetRouteDirection.getDocument(fromPosition, toPosition, "driving");
            response = "Success";
            return response ; 
 
		}
		 
		@Override
		protected void onPostExecute(String result) {
			
			// Clearing first removes anything an earlier run drew before the route and markers are
			// added.
			mapa.clear();
			if(response.equalsIgnoreCase("Success")){
			
				ArrayList<LatLng> directionPoint = v2GetRouteDirection.getDirection(document);
				// The points from getDirection are joined in order into one 10-pixel red line.
				PolylineOptions rectLine = new PolylineOptions().width(10).color(Color.RED);
				
				for(int i = 0 ; i < directionPoint.size() ; i++) 
				{          
	                      rectLine.add(directionPoint.get(i));
				}
	            	mapa.addPolyline(rectLine);
			                                  
			        for (int i = 0; i < dtPosicion.size(); i++) {
						String smapa;
						// Index 0, the business, gets "Final"; index 1, the user, gets "Inicio".
						if(i == 0){
							smapa ="Final";
						} else {
							smapa = "Inicio";
						}
						
		                mapa.addMarker(new MarkerOptions().position ( new LatLng(dtPosicion.get(i).getLat(), dtPosicion.get(i).getLng()))
			                              .title(dtPosicion.get(i).getNombre())
			                              .snippet(smapa));
				        
				        // Sits inside the loop, so the distance text is logged once per marker,
				        // twice in all.
				        Log.d("distancia", v2GetRouteDirection.getDistanceText(document));
					}
				}
			
			// Dismissed only after drawing, so the dialog stays up through both the fetch and the
			// rendering.
			Dialog.dismiss();
		}
		 
		    
		  }
	
	
}
