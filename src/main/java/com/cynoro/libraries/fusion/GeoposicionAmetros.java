package com.cynoro.libraries.fusion;

import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;

/*
**Esta clase nos proporcionara los metros entre dos coordenadas
 */

public class GeoposicionAmetros {


    /**
     * Shared statics: one manager and listener for the whole process, replaced on every
     * ObtenerUltimaInstanciaPosicion call.
     */
    static LocationManager locationManager;
    static Location loc;
    static LocationListener locationListener;

    /**
     * This method is used for measure the min distance between 2 points.
     * If you want send result to KM, you can call MetersToKM, or you want send to Miles you can call to KmToMiles
     * You needs instance 4 variables about double type: first lat and lon, last lat and lon.
     * @param lt1 some variable of Double format
     * @param ln1 some variable of Double format
     * @param lt2 some variable of Double format
     * @param ln2 some variable of Double format
     * @return double value.
     */

    public static Double measure(Double lt1, Double ln1, Double lt2, Double ln2)
    {
        // Mean Earth radius in meters, so the result is in meters; inputs are degrees and are
        // converted to radians below. A null argument throws NullPointerException on unboxing.
        Double r = 6371000.0, pi = Math.PI;
        Double dlt = ((lt2 - lt1) * pi) / 180;
        Double dln = ((ln2 - ln1) * pi) / 180;
        Double rlt1 = (lt1 * pi) / 180;
        Double rlt2 = (lt2 * pi) / 180;

        /*Formula Harvesine*/
        Double a = Math.sin(dlt / 2) * Math.sin(dlt / 2)
                + Math.cos(rlt1) * Math.cos(rlt2) * Math.sin(dln / 2) * Math.sin(dln / 2);
        // Central angle from the haversine term. Example: points one degree of latitude apart give
        // about 111,195 m.
        Double c = 2 * Math.atan2(Math.sqrt(a), Math.sqrt(1 - a));
        return r * c;
    }

    /**
     * 1500 m becomes 1.5 km.
     */
    public static Double MetersToKM(Double dx)
    {
       //Conversion Meters to km
        return dx / 1000;
    }
    public static Double KmToMiles(Double dx)
    {
        // Miles per kilometer: 10 km gives 6.2137 miles.
        return dx * 0.62137;
    }

    /**Prepara el LocationManager y el LocationListener de la clase
     *y devuelve la ultima localizacion guardada en la clase.
     * @return Object Location
     * @param context are the context about a activity or fragment
     */
    public static Location ObtenerUltimaInstanciaPosicion(Context context){
        locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
		locationListener = new LocationListener() {
			
			@Override
			public void onStatusChanged(String provider, int status, Bundle extras) {
				
			}
			
			@Override
			public void onProviderEnabled(String provider) {
				
				
			}
			
			@Override
			public void onProviderDisabled(String provider) {
				
				
			}
			
			@Override
			public void onLocationChanged(Location location) {
				loc = location;
				
			}
		};        
        locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 0, 0, locationListener);
        loc = locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
        return loc;

    }

    /**Quita el LocationListener de la clase del LocationManager, si este existe.
     */
    public static void StopPosiciones(){
    	// Avoids a NullPointerException when called before ObtenerUltimaInstanciaPosicion has
    	// created the manager.
    	if(locationManager != null)
    	{
    		locationManager.removeUpdates(locationListener);
    	}
    }

}
