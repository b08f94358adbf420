/*
 * Shows a map centred on a location passed in the intent extras and marks it with an azure pin.
 * Tapping any marker opens a dialog that hands that marker's position to Google Maps navigation
 * for walking, driving or cycling. A nested AsyncTask reads active store rows from the local
 * database in the background and keeps those within a distance threshold of the device's last
 * known position. It publishes each kept row to the UI thread, where it is added as a custom
 * marker. mapa must be set by onMapReady before any marker helper runs, and the two helpers share
 * marcador and MarkerCounterIndex.
 */
package com.cynoro.fusion;

import android.Manifest;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.location.Location;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.FragmentActivity;
import android.util.Log;
import android.view.WindowManager;

import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.Polyline;
import com.google.android.gms.maps.model.PolylineOptions;
import com.cynoro.libraries.fusion.BDKure;
import com.cynoro.libraries.fusion.GeoposicionAmetros;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;

import org.w3c.dom.Document;

public class Mapa extends FragmentActivity implements OnMapReadyCallback {
    //Variables and Objetos
    GoogleMap mapa;
    Document document;
    Marker[] marcador;
    Polyline linea;
    PolylineOptions rectLine;
    LatLng fromPosition, toPosition;
    /**
     * Filled from intent extras in onCreate: titulo titles the starting marker, NombreImg names
     * its image file, and idLocation keeps that store's own row out of the nearby query.
     */
    String titulo, idLocation, NombreImg;
    Double PosiLat, PosiLong, MiPosiLat, MiPosiLng;
    Location lugar;
    int contadorCambioLocation = 0;

    boolean DesplegarDialog = true;

    /**
     * Next free slot in marcador; each marker helper writes there and then increments it, so when
     * the starting marker is added first it takes slot 0.
     */
    int MarkerCounterIndex = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);

        // The array is sized once, to the number of status '1' store rows at creation time plus
        // one for the starting marker; each added marker takes one slot.
        marcador = new Marker[getMarkersSize() + 1];

        setContentView(R.layout.activity_mapa);
        Intent intent = getIntent();
        Bundle extras = intent.getExtras();
        titulo = extras.getString("title");

        NombreImg = extras.getString("Nimg");


        idLocation = extras.getString("idLocation");
        //Obtiene un handler al fragment del mapa
        SupportMapFragment googleMap = (SupportMapFragment) getSupportFragmentManager()
                .findFragmentById(R.id.map);
        //Notifica cuando el mapa esta listo para ser usado
        googleMap.getMapAsync(this);
        // Double.parseDouble throws on a missing (null) or non-numeric extra, and the catch then
        // resets both coordinates to 0.0, even if only one of them failed.
        try {
            PosiLat = Double.parseDouble(extras.getString("lat"));
            PosiLong = Double.parseDouble(extras.getString("long"));

        } catch (Exception e) {
            PosiLat = 0.0;
            PosiLong = 0.0;

        }
    }

    @Override
    public void onMapReady(GoogleMap map) {
        mapa = map;

        // The my-location layer is switched on only when fine location is already granted; no
        // permission is requested here.
        if (ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION)
                == PackageManager.PERMISSION_GRANTED) {
            map.setMyLocationEnabled(true);
        }

        map.getUiSettings().setZoomControlsEnabled(true);
        map.getUiSettings().setCompassEnabled(true);

        // This azure pin is added directly to the map and is not stored in marcador.
        map.addMarker(new MarkerOptions()
                .position(new LatLng(PosiLat, PosiLong))
                .title(titulo).icon(BitmapDescriptorFactory
                        .defaultMarker(BitmapDescriptorFactory.HUE_AZURE)));

        map.moveCamera(CameraUpdateFactory.newLatLng(new LatLng(PosiLat, PosiLong)));
        // This second move replaces the plain centring above with the same target at zoom 10.
        map.moveCamera(CameraUpdateFactory.newCameraPosition(new CameraPosition.Builder()
                .target(new LatLng(PosiLat, PosiLong))
                .zoom(10).build()));

        map.setOnMarkerClickListener(new GoogleMap.OnMarkerClickListener() {
            @Override
            public boolean onMarkerClick(final Marker marker) {
                AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(Mapa.this);
                alertDialogBuilder.setTitle(marker.getTitle());
                alertDialogBuilder.setCancelable(true);
                alertDialogBuilder.setMessage(getString(R.string.Need_navigation) + "\n" + getString(R.string.chose_one));

                // The positive, negative and neutral buttons pass modes "w", "d" and "b" to
                // initNavigator with the tapped marker's position.
                alertDialogBuilder.setPositiveButton(getString(R.string.Walk), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.dismiss();
                        initNavigator(new LatLng(marker.getPosition().latitude, marker.getPosition().longitude), "w");

                    }
                });
                // SEGUNDO BOTON
                alertDialogBuilder.setNegativeButton(getString(R.string.Car), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.dismiss();
                        initNavigator(new LatLng(marker.getPosition().latitude, marker.getPosition().longitude), "d");

                    }
                });
                alertDialogBuilder.setNeutralButton(getString(R.string.Bicycle), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        initNavigator(new LatLng(marker.getPosition().latitude, marker.getPosition().longitude), "b");

                    }
                });
                alertDialogBuilder.create().show();

                // Returning true consumes the click, so the map's default marker behaviour of
                // centring the camera and opening the info window does not run.
                return true;
            }
        });

    }

    /**
     * Counts active store rows by stepping the cursor once per row; it returns 0 when the query
     * finds none.
     */
    public int getMarkersSize() {
        int counter = 0;
        BDKure bdkurehelper = new BDKure(this, null);
        SQLiteDatabase db1 = bdkurehelper.getReadableDatabase();

        final String strsql = "Select latitude,longitude  From TablaDatosStores Where status = '1' ORDER BY tittle";
        Cursor array_data = db1.rawQuery(strsql, null);
        if (array_data.moveToFirst()) {
            do {
                counter++;

            } while (array_data.moveToNext());
        }
        return counter;
    }

    /**
     * Loads nearby stores: onPreExecute runs on the UI thread, doInBackground walks the rows off
     * it, and each publishProgress call hands one store back to onProgressUpdate for drawing.
     */
    public class getMarkersLocation extends AsyncTask<Void, Object, Boolean> {
        Location loc;
        ProgressDialog dialog;

        @Override
        protected void onPreExecute() {
            // The dialog can't be dismissed by back or outside touch; its only button closes the
            // whole activity.
            dialog = new ProgressDialog(Mapa.this);
            dialog.setMessage(getString(R.string.Loading));
            dialog.setCancelable(false);
            dialog.setButton(DialogInterface.BUTTON_POSITIVE, getString(R.string.cancel), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                    finish();
                }
            });
            dialog.show();

            // The starting marker is added before the background pass starts, and loc is read here
            // so doInBackground can measure each row's distance from it.
            AgregarPuntoInicial(new LatLng(PosiLat, PosiLong), titulo, "");
            loc = GeoposicionAmetros.ObtenerUltimaInstanciaPosicion(Mapa.this);
            Log.e("img", NombreImg + "-");
        }

        @Override
        protected void onProgressUpdate(Object... capturelat) {
            // Each update carries a store's position and its title. A position with latitude or
            // longitude exactly 0.0 on either axis is not drawn.
            LatLng punto = (LatLng) capturelat[0];
            if (punto.latitude != 0.0 && punto.longitude != 0.0) {
                AgregarPuntosFinales(new LatLng(punto.latitude, punto.longitude), (String) capturelat[1], "");
            }
        }

        @Override
        protected Boolean doInBackground(Void... id) {
            BDKure bdkurehelper = new BDKure(Mapa.this, null);
            SQLiteDatabase db1 = bdkurehelper.getReadableDatabase();

            // "ID != ?" drops the row for the location already shown, so it is not drawn twice;
            // String.valueOf turns a null idLocation into the text "null".
            final String strsql = "Select latitude,longitude, ID, tittle  From TablaDatosStores Where status = '1' AND ID != ? ORDER BY tittle";
            Cursor array_data = db1.rawQuery(strsql, new String[]{String.valueOf(idLocation)});
            Log.e("idLocation", "" + idLocation);
            if (array_data.moveToFirst()) {
                do {
                    Log.e("id", array_data.getString(2));
                    // Any exception for a row, such as an unparsable coordinate, is swallowed and
                    // the loop moves on to the next row.
                    try {
                        Double distance = GeoposicionAmetros.MetersToKM(GeoposicionAmetros.measure(loc.getLatitude(), loc.getLongitude(), Double.parseDouble(array_data.getString(0)), Double.parseDouble(array_data.getString(1))));
                        String country = getResources().getConfiguration().locale.getISO3Country();
                        Log.e("LOCALE",country);
                        // With an ISO3 country code of "USA", a row is kept when its distance
                        // converted by KmToMiles is under 1.25. In any other locale it is kept
                        // when the kilometre value is under 2, so a store 1.5 km away passes
                        // there.
                        if (country.equals("USA")) {
                            double aux =  GeoposicionAmetros.KmToMiles(distance);
                            if(aux < 1.25) {
                                publishProgress(new LatLng(Double.parseDouble(array_data.getString(0)), Double.parseDouble(array_data.getString(1))), array_data.getString(3));
                           }
                        } else if(distance < 2) {
                            publishProgress(new LatLng(Double.parseDouble(array_data.getString(0)), Double.parseDouble(array_data.getString(1))), array_data.getString(3));
                        }




                    } catch (Exception e) {

                    }
                } while (array_data.moveToNext());
            }
            // The result is always false, and onPostExecute does not read it.
            return false;
        }


        @Override
        protected void onPostExecute(Boolean result) {
            dialog.dismiss();
            // After all rows are drawn, the camera is recentred on the starting point and zoomed
            // in to 16.
            goToMarker(PosiLat, PosiLong);
        }
    }

    /**
     * Decodes and scales the drawable to 60x60 on every call, then stores the new marker in the
     * next marcador slot.
     */
    private void AgregarPuntosFinales(LatLng position, String Title, String SubTitle) {
        Bitmap bmpOr2 = BitmapFactory.decodeResource(getResources(), R.drawable.geolocalizacion2);
        Bitmap bmpCt2 = Bitmap.createScaledBitmap(bmpOr2, 60, 60, true);
        marcador[MarkerCounterIndex] = mapa.addMarker(new MarkerOptions()
                .position(new LatLng(position.latitude, position.longitude))
                .title(Title)
                .snippet(SubTitle)
                .icon(BitmapDescriptorFactory.fromBitmap((bmpCt2))));
        MarkerCounterIndex++;
    }

    /**
     * Draws the starting marker from the stored image when GetImageSD finds one, and from a
     * bundled drawable otherwise.
     */
    private void AgregarPuntoInicial(LatLng position, String Title, String SubTitle) {
        Bitmap bmpOr = null;
        bmpOr = GetImageSD(NombreImg);
        if (bmpOr == null) {

            bmpOr = BitmapFactory.decodeResource(getResources(), R.drawable.k_city);
            bmpOr = Bitmap.createScaledBitmap(bmpOr, 80, 80, true);
        }
        // A mutable copy is scaled to 90x90 whatever the source, so the fallback drawable is
        // scaled twice, first to 80x80 and then to 90x90.
        Bitmap bmpCt = bmpOr.copy(bmpOr.getConfig(), true);
        bmpCt = Bitmap.createScaledBitmap(bmpCt, 90, 90, true);

        marcador[MarkerCounterIndex] = mapa.addMarker(new MarkerOptions()
                .position(new LatLng(position.latitude, position.longitude))
                .title(Title)
                .snippet(SubTitle)
                .icon(BitmapDescriptorFactory.fromBitmap(bmpCt)));
        MarkerCounterIndex++;
    }

    /**
     * Only the last path segment of imagen is used, so "a/b/c.png" looks up "c.png" in the folder
     * built from external storage and two string resources; imagen must not be null because split
     * is called on it.
     */
    public Bitmap GetImageSD(String imagen) {
        String[] partesURL = imagen.split("/");
        String archivo = partesURL[partesURL.length - 1];
        File f = new File(Environment.getExternalStorageDirectory() + getString(R.string.resources_kure) + getString(R.string.path_imgs), archivo);
        Bitmap bitmapdb = null;
        // A missing file gives null; BitmapFactory.decodeStream also returns null for data it
        // cannot decode.
        try {
            bitmapdb = BitmapFactory.decodeStream(new FileInputStream(f));
            Log.e("IMG", "Se obtuvo la imagen desde el SD");
        } catch (FileNotFoundException e) {
            bitmapdb = null;
        }
        return bitmapdb;
    }

    /**
     * The centre move is instant and only the zoom to 16 is animated.
     */
    private void goToMarker(double lat, double lng) {
        CameraUpdate center = CameraUpdateFactory.newLatLng(new LatLng(lat, lng));
        CameraUpdate zoom = CameraUpdateFactory.zoomTo(16);
        mapa.moveCamera(center);
        mapa.animateCamera(zoom);
    }

    /**
     * For a point at 19.4, -99.1 with tipo "w", the URI is
     * "google.navigation:q=19.4,-99.1&mode=w".
     */
    public void initNavigator(LatLng ubicacion, String tipo) {
        Uri gmmIntentUri = Uri.parse("google.navigation:q=" + ubicacion.latitude + "," + ubicacion.longitude + "&mode=" + tipo);

        Intent mapIntent = new Intent(Intent.ACTION_VIEW, gmmIntentUri);
        mapIntent.setPackage("com.google.android.apps.maps");
        // When no installed Google Maps app can handle the intent, nothing is started and the user
        // gets no message.
        if (mapIntent.resolveActivity(getPackageManager()) != null) {
            startActivity(mapIntent);
        }
    }
}
