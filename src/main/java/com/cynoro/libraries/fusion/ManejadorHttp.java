/*
 * Sends blocking HTTP requests with the Apache HttpClient and returns response bodies as strings.
 * Each method builds a fresh DefaultHttpClient, so nothing carries over between calls, and a
 * session travels only as the ss-id cookie header built from the id the caller passes in.
 * getSessionCookie shows the usual order of calls: it reads device credentials from a local
 * database, posts them through ObtenerDatosPagina and hands back the sessionId that the
 * cookie-taking methods then send. getCachedImage keeps downloaded images as files on external
 * storage. Status codes are never checked, so an error page comes back as an ordinary body.
 */
package com.cynoro.libraries.fusion;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Environment;
import android.util.Log;

import com.cynoro.fusion.R;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.entity.mime.content.ByteArrayBody;
import org.apache.http.entity.mime.content.StringBody;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONObject;

//Class for Http's Connection
public class ManejadorHttp {

    /**
     * Posts the parameters as a URL-encoded form body and returns the response text; an empty list
     * still sends a POST with an empty form. On any IOException, including an unsupported encoding
     * while building the form, it logs and returns "", so callers cannot tell a failed request
     * from an empty reply.
     */
    public String ObtenerDatosPagina(String url, List<? extends NameValuePair> parametros)
    {
        HttpClient cliente = new DefaultHttpClient();
        HttpPost post = new HttpPost(url);
        String resultado = "";

        try
        {
            //Agregamos los parametros a la peticion
            post.setEntity(new UrlEncodedFormEntity(parametros));
            HttpResponse respuesta = cliente.execute(post);
            HttpEntity entity = respuesta.getEntity();
            // EntityUtils.toString decodes with the charset the response declares, falling back to
            // ISO-8859-1 when none is given.
            resultado = EntityUtils.toString(entity);

        }
        catch(IOException IOexception)
        {
            //Si hay una ecepcion enviamos un mensaje al Logcat
            Log.d("Mensaje de Http", "Error en la Conexion: " + IOexception);
        }

        //Retornamos el resultado
        return resultado;
    }

    /**
     * Plain GET carrying the session id as the ss-id cookie, returning the body, or "" after
     * logging an IOException; it builds the same request as ObtenerDatosPaginaGETHeader.
     */
    public String ObtenerDatosAccount(String url, String Cookie)
    {
        HttpClient cliente = new DefaultHttpClient();
        HttpGet get = new HttpGet(url);
        String resultado = "";

        try
        {
            //Agregamos la cookie de sesion a la peticion
            get.setHeader("Cookie", "ss-id=" + Cookie + ";domain=app-server.example");
            HttpResponse respuesta = cliente.execute(get);
            HttpEntity entity = respuesta.getEntity();
            resultado = EntityUtils.toString(entity);

        }
        catch(IOException IOexception)
        {
            //Si hay una ecepcion enviamos un mensaje al Logcat
            Log.d("Mensaje de Http", "Error en la Conexion: " + IOexception);
        }

        //Retornamos el resultado
        return resultado;
    }

    /**
     * Multipart POST with the cookie header. The text fields firstName, lastName and email are
     * always sent as UTF-8, and the image part is added only when the bitmap is non-null. Unlike
     * the other methods, failures return the marker strings "fallo 1" for a protocol error or
     * "fallo 2" for any other I/O error instead of "", so callers must check for those values.
     */
    public String SendImageUpload(Bitmap imagen, String nombre, String apellido,String nombreImagen, String email,String url, String Cokkie)
    {
        try {
            HttpClient httpclient = new DefaultHttpClient();
            HttpPost httppost = new HttpPost(url);
            httppost.setHeader("Cookie", "ss-id=" + Cokkie + ";domain=app-server.example");

                MultipartEntity part = new MultipartEntity();
                             if(imagen!=null) {
                                 // The bitmap is compressed at full quality into memory and
                                 // attached under the field name "imagen", with nombreImagen as
                                 // the file name.
                                 ByteArrayOutputStream bao = new ByteArrayOutputStream();
                                 imagen.compress(Bitmap.CompressFormat.PNG, 100, bao);
                                 byte[] data = bao.toByteArray();
                                 Log.e("bitmap","imagen llena");
                                 ByteArrayBody cbab= new ByteArrayBody(data, "image/jpg", nombreImagen);
                                 part.addPart("imagen", cbab);
                             }
               StringBody sn = new StringBody(nombre, "text/plain", Charset.forName("UTF-8"));
               part.addPart("firstName", sn);
               sn = new StringBody(apellido, "text/plain", Charset.forName("UTF-8"));
               part.addPart("lastName", sn);
               sn = new StringBody(email, "text/plain", Charset.forName("UTF-8"));
               part.addPart("email", sn);
               httppost.setEntity(part);
               HttpResponse response = httpclient.execute(httppost);

            return EntityUtils.toString(response.getEntity());

        } catch (ClientProtocolException e) {
          e.printStackTrace();
            return "fallo 1";
        } catch (IOException e) {
          e.printStackTrace();
            return "fallo 2";
         }

    }

    /**
     * GET with the session cookie and no parameters; it logs and returns "" on I/O failure.
     */
    public String ObtenerDatosPaginaGETHeader(String url, String cookie)
    {
        HttpClient cliente = new DefaultHttpClient();
        HttpGet get = new HttpGet(url);
        String resultado = "";

        try
        {

            get.setHeader("Cookie", "ss-id=" + cookie + ";domain=app-server.example");
            HttpResponse respuesta = cliente.execute(get);
            HttpEntity entity = respuesta.getEntity();
            resultado = EntityUtils.toString(entity);

        }
        catch(IOException IOexception)
        {
            //Si hay una ecepcion enviamos un mensaje al Logcat
            Log.d("Mensaje de Http", "Error en la Conexion: " + IOexception);
        }

        //Retornamos el resultado
        return resultado;
    }


    /**
     * Combines ObtenerDatosPagina with the cookie header: a POST of URL-encoded parameters plus
     * ss-id, returning "" after logging any IOException.
     */
    public String ObtenerDatosPaginaHeader(String url, List<NameValuePair> parametros, String Cookie)
    {
        HttpClient cliente = new DefaultHttpClient();
        HttpPost post = new HttpPost(url);
        String resultado = "";

        try
        {

            UrlEncodedFormEntity formEntity = new UrlEncodedFormEntity(parametros);
            post.setHeader("Cookie", "ss-id=" + Cookie+";domain=app-server.example");
            post.setEntity(formEntity);
            HttpResponse respuesta = cliente.execute(post);
            HttpEntity entity = respuesta.getEntity();
            resultado = EntityUtils.toString(entity);

        }
        catch(IOException IOexception)
        {
            //Si hay una ecepcion enviamos un mensaje al Logcat
            Log.d("Mensaje de Http", "Error en la Conexion: " + IOexception);
        }

        //Retornamos el resultado
        return resultado;
    }

    /**
     * GET without a cookie. The catch takes every Exception raised while executing the request and
     * reading the body, runtime exceptions included, and turns it into a logged "".
     */
    public String ObtenerDatosPaginaGET(String url)
    {
        DefaultHttpClient cliente = new DefaultHttpClient();
        HttpGet get = new HttpGet(url);
        String resultado = "";

        try
        {

            HttpResponse respuesta = cliente.execute(get);
            HttpEntity entity = respuesta.getEntity();
            resultado = EntityUtils.toString(entity);

        }
        catch(Exception exception)
        {
            //Si hay una ecepcion enviamos un mensaje al Logcat
            Log.d("Mensaje de Http", "Error en la Conexion: " + exception);
        }

        //Retornamos el resultado
        return resultado;
    }

    /**
     * Same request and handling as ObtenerDatosPaginaGET: a plain GET whose body is returned as
     * text, with no content type sent or inspected.
     */
    public String getDataByContentType(String url){
        DefaultHttpClient cliente = new DefaultHttpClient();
        HttpGet get = new HttpGet(url);
        String resultado = "";

        try
        {

            HttpResponse respuesta = cliente.execute(get);
            HttpEntity entity = respuesta.getEntity();
            resultado = EntityUtils.toString(entity);

        }
        catch(Exception exception)
        {
            //Si hay una ecepcion enviamos un mensaje al Logcat
            Log.d("Mensaje de Http", "Error en la Conexion: " + exception);
        }

        //Retornamos el resultado
        return resultado;
    }



    /**
     * Authenticates the stored device (first row of TablaDatosSessionDevice) with device/auth and
     * returns the session id for the ss-id cookie, or "" when none was obtained. Blocking.
     */
    public String getSessionCookie(Context ctx, String api_url) {
        // The cursor and database are closed before the network call, so the database is not held
        // open while waiting on the server. With no stored row the list stays empty and
        // device/auth is still called, with no credentials.
        List<NameValuePair> parametros = new ArrayList<NameValuePair>();
        SQLiteDatabase db = new BDKure(ctx, null).getReadableDatabase();
        Cursor cursor = db.rawQuery("SELECT DeviceId,DeviceKey FROM TablaDatosSessionDevice", null);
        if (cursor.moveToFirst()) {
            parametros.add(new BasicNameValuePair("deviceId", cursor.getString(0)));
            parametros.add(new BasicNameValuePair("deviceKey", cursor.getString(1)));
        }
        cursor.close();
        db.close();
        try {
            // A failed request gives "" from ObtenerDatosPagina, which JSONObject cannot parse,
            // and a reply without sessionId makes getString throw; both end in the catch and
            // return "".
            return new JSONObject(ObtenerDatosPagina(api_url + "device/auth?format=json", parametros)).getString("sessionId");
        } catch (Exception ex) {
            return "";
        }
    }

    /**
     * The image from the image cache folder (file named after the URL's last segment), or
     * downloaded and stored there; null when there is none. Blocking.
     */
    public Bitmap getCachedImage(Context ctx, String url) {
        Bitmap bitmap = null;
        try {
            // The cache file name is the text after the last '/': "a/b/logo.png" becomes logo.png.
            // Because split drops trailing empty strings, a URL ending in '/' uses the segment
            // before it, and two URLs with the same last segment share one file.
            String[] parts = url.split("/");
            File file = new File(Environment.getExternalStorageDirectory() + ctx.getString(R.string.resources_kure) + ctx.getString(R.string.path_imgs), parts[parts.length - 1]);
            // A cached file that fails to decode leaves bitmap null, so the next block downloads
            // the image again and overwrites the file.
            if (file.exists()) {
                bitmap = BitmapFactory.decodeFile(file.getAbsolutePath());
            }
            if (bitmap == null) {
                HttpURLConnection con = (HttpURLConnection) new URL(url).openConnection();
                InputStream is = con.getInputStream();
                bitmap = BitmapFactory.decodeStream(is);
                is.close();
                // Only a decoded image is written, always as PNG at full quality whatever the
                // file's extension. Any exception is logged and the method returns whatever bitmap
                // it had by then, so an image that was downloaded and decoded but could not be
                // saved is still returned.
                if (bitmap != null) {
                    FileOutputStream fo = new FileOutputStream(file);
                    bitmap.compress(Bitmap.CompressFormat.PNG, 100, fo);
                    fo.close();
                }
            }
        } catch (Exception e) {
            Log.e("Mensaje de Http", "image: " + e);
        }
        return bitmap;
    }
}
