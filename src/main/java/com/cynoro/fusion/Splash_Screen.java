package com.cynoro.fusion;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;

import com.crashlytics.android.Crashlytics;
import com.cynoro.libraries.fusion.BDKure;

import io.fabric.sdk.android.Fabric;

import java.io.File;

/**
 * Entry screen. It waits a fixed time and makes sure of the storage permission and the app
 * directories. It then opens the main menu if a session is stored, or device verification
 * otherwise.
 */
public class Splash_Screen extends Activity {
    int SPLASH_SCREEN_DURACION = 3000; //milisegundos
    /**
     * Holds the application context, not the activity, so keeping it in a static field does not
     * keep this screen alive after finish.
     */
    static Context ctx;
    int PERMISSION_REQUEST_SD = 111;
    Handler handler = new Handler();
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Fabric.with(this, new Crashlytics());
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT);
        setContentView(R.layout.activity_splash__screen);
        ctx = getApplicationContext();
        // Runs once, 3000 ms after creation, on the main thread, unless the screen is closed first.
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if ("Yucatorio".equals("Bluefin")){
                    DirecPromotions();
                }else{
                    NormalScreen();
                }
            }
        }, SPLASH_SCREEN_DURACION);
    }
    @Override
    protected void onDestroy() {
        // Leaving within the delay drops the pending step, so no screen or dialog follows.
        handler.removeCallbacksAndMessages(null);
        super.onDestroy();
    }
    public void SD_Permission(){
        Log.e("mensaje","En SD permission metodo");
        // On API 23 and above the grant can be missing at runtime. Refusing in the explanatory
        // dialog closes the app; accepting shows the system request.
        if(ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            // No tenemos permiso
            DialogInterface.OnClickListener clickOK = new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int wicht) {
                    switch(wicht){
                        case DialogInterface.BUTTON_NEGATIVE:
                            finish();
                            break;

                        case DialogInterface.BUTTON_POSITIVE:
                            // The answer arrives in onRequestPermissionsResult. That re-enters the
                            // normal flow and calls this method again, which then takes the
                            // granted branch.
                            ActivityCompat.requestPermissions(Splash_Screen.this,
                                    new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                    PERMISSION_REQUEST_SD);
                            break;
                    }
                }
            };

            LayoutInflater inflater = (LayoutInflater) Splash_Screen.this.ctx.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            View messageView = inflater.inflate(R.layout.dialogtheme, null, false);
            // Not cancellable, so the user must pick one of the two buttons.
            new AlertDialog.Builder((this), R.style.MyAlertDialogStyle)
                    .setCancelable(false)
                    .setView(messageView)
                    .setPositiveButton(getString(R.string.ok), clickOK)
                    .setNegativeButton(getString(R.string.canceler), clickOK)
                    .show();
        }
        else  if(ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED){
            //Tenemos permiso
            if ("Yucatorio".equals("Bluefin")){
                CreateDirectoryApp();
                boolean Comprobacion = ComprobarSesionEstado();
                if (Comprobacion) {
                    Intent intn = new Intent(this, Products_catalog.class);
                    startActivity(intn);
                    finish();
                } else {
                    Intent intn = new Intent(this, Products_catalog.class);
                    startActivity(intn);
                    finish();
                }
            }else{
                CreateDirectoryApp();
                boolean Comprobacion = ComprobarSesionEstado();
                if (Comprobacion) { //si ya hay una sesión iniciada redirecciona al menú
                    Intent intn = new Intent(this, MainKure.class);
                    startActivity(intn);
                    finish();
                } else { //en caso contrario al login
                    Intent intn = new Intent(this, Verify_device.class);
                    startActivity(intn);
                    finish();
                }
            }
        }
    }
    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String permissions[], int[] grantResults) {
        if(requestCode==PERMISSION_REQUEST_SD){
            // An empty result (request interrupted) falls into the else branch and restarts the
            // flow, which asks again if the permission is still not granted.
            if((grantResults.length>0)&&(grantResults[0]!=PackageManager.PERMISSION_GRANTED)){
                finish();
            }else { //se da permiso
                if ("Yucatorio".equals("Bluefin")){
                    DirecPromotions();
                }else{
                    NormalScreen();
                }
            }
        }
    }
    /**Metodo que permite verificar si existe una sesión iniciada
     * @return boolean
     */
    public boolean ComprobarSesionEstado(){
        BDKure BDdatos = new BDKure(getApplicationContext(), null);
        SQLiteDatabase BD = BDdatos.getReadableDatabase();
        // A row with ID 1 in TablaDatosUser is what counts as a logged-in session; the row
        // contents are not read.
        Cursor cursor = BD.rawQuery("SELECT * FROM TablaDatosUser WHERE ID=1", null);
        boolean estado = false;
        if (cursor.moveToFirst()) {
            estado = true;//existe sesion
        } else {
            estado = false;//no existe sesion
        }
        BD.close();
        return estado;
    }
    /**Metodo que permite obtener el contexto de la aplicación
     * @return Contexto de la aplicación
     * */
    public static Context getContexto() { return ctx; }
    /**Método que permite crear el directorio de la aplicación si no existe
     * */
    public void CreateDirectoryApp(){
        // Builds the main directory and its image subdirectory under external storage.
        String Direc = Environment.getExternalStorageDirectory() + getString(R.string.resources_kure);
        File dirFileKure = new File(Direc);
        if(dirFileKure.exists() && dirFileKure.isDirectory()){//si existe el directorio principal de la aplicación
            Direc = Direc + getString(R.string.path_imgs);
            File MakeDirFile= new File(Direc);
            if(MakeDirFile.exists() && MakeDirFile.isDirectory()){//si existe el directorio de imagenes en el principal

            }else{ //en caso contrario lo crea
                Log.e("DIRECTORIO",Direc);
                MakeDirFile.mkdir();
            }
        }else{
            // After creating the main directory, the recursive call takes the first branch and
            // creates the subdirectory, so the recursion goes at most one level deep. If mkdir
            // fails, nothing is created and no error is reported.
            if (dirFileKure.mkdir()) {
                CreateDirectoryApp(); //se manda a llamar el metodo para que una vez creado el directorio cree el subdirectorio
            }
        }

    }
    public void DirecPromotions(){
        boolean Comprobacion = ComprobarSesionEstado();
        // Below API 23 the storage permission is granted at install, so the directory is created
        // and the redirect happens directly.
        if (Build.VERSION.SDK_INT >= 23) { //Nuevos permisos a partir de Marshmallow 6.0
            Log.e("mensaje","API >= 23");
            SD_Permission();

        }else{//Permisos para versiones antes de Merengue
            CreateDirectoryApp();
            if (Comprobacion) {
                Intent intn = new Intent(this, Products_catalog.class);
                startActivity(intn);
                finish();
            }else{
                Intent intn = new Intent(this, Products_catalog.class);
                startActivity(intn);
                finish();
            }
        }
    }
    public void NormalScreen(){
        boolean Comprobacion = ComprobarSesionEstado();
        if (Build.VERSION.SDK_INT >= 23) { //Nuevos permisos a partir de Marshmallow 6.0
            Log.e("mensaje","API >= 23");
            SD_Permission();
        }else{//Permisos para versiones antes de Merengue
            CreateDirectoryApp();
            if (Comprobacion) { //si ya hay una sesión iniciada redirecciona al menú
                Intent intn = new Intent(this, MainKure.class);
                startActivity(intn);
                finish();
            } else { //en caso contrario al login
                Intent intn = new Intent(this, Verify_device.class);
                startActivity(intn);
                finish();
            }
        }
    }
}
