/*
 * Shows an envoy application screen whose state comes from the EnvoysStatus value in the local
 * user table. With status 3, two confirmation texts are shown and the send button is hidden; any
 * other status wires the button to HttpAsyncTask. That task first posts the stored deviceId and
 * deviceKey to the auth endpoint for a sessionId. It then posts an empty JSON body to the apply
 * endpoint with that session as a cookie. Any result but the failure string shows the confirmation
 * texts, hides the button and sets Envoy_points.successEnvoyR. InitNoEnvoy must run before the
 * view is created, because onCreateView and onPostExecute use ctx and activity.
 */
package com.cynoro.fusion;

import android.app.Activity;
import android.app.Fragment;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.cynoro.libraries.fusion.BDKure;
import com.cynoro.libraries.fusion.ManejadorHttp;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

public class NoEnvoy extends Fragment {

    /**
     * Set only through InitNoEnvoy; getEnvoyStatus calls ctx.getApplicationContext(), so ctx must
     * be set before onCreateView.
     */
    Context ctx;
    TextView tv05, tv06,tv01,tv02;

    ImageView back;

    Button btnEnviar;
    TextView Title;
    Activity activity;

    /**
     * Both paths are relative and are appended to url_api, which onCreateView loads from a string
     * resource.
     */
    String Link = "account/envoy/apply?format=json";
    String Auth = "device/auth?format=json";
    boolean isSentSuccess = false;
    /**
     * One shared list, cleared and refilled with the two device credentials before each auth
     * request.
     */
    List<NameValuePair> val = new ArrayList<NameValuePair>();
    String url_api = "";
    String deviceId, deviceKey;
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.activity_no_envoy,
                container, false);
        url_api = getString(R.string.url_api_kure);
        Typeface tipografia;
        try {
            // A missing font asset or an unset ctx falls back to Typeface.DEFAULT.
            tipografia = Typeface.createFromAsset(ctx.getAssets(), getString(R.string.tipografia));

        } catch (Exception e) {
            tipografia = Typeface.DEFAULT;
        }
        int EnvoyStatus = getEnvoyStatus();
        tv05 = (TextView) rootView.findViewById(R.id.TextView05);
        tv05.setTypeface(tipografia);
        tv06 = (TextView) rootView.findViewById(R.id.TextView06);
        tv06.setTypeface(tipografia);
        // Status 3 gets the same view a successful send produces: both texts shown and the button
        // gone.
        if (EnvoyStatus == 3) {
            tv05.setVisibility(View.VISIBLE);
            tv06.setVisibility(View.VISIBLE);
            rootView.findViewById(R.id.btnEnviar).setVisibility(View.GONE);
        } else {
            btnEnviar = (Button) rootView.findViewById(R.id.btnEnviar);
            tv05.setVisibility(View.GONE);
            tv06.setVisibility(View.GONE);
            btnEnviar.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    new HttpAsyncTask().execute(url_api + Link);
                }
            });
        }

        return rootView;
    }

    public void InitNoEnvoy(Context context, Activity act) {
        ctx = context;
        activity = act;
    }

    /**
     * Reads only the first row and parses it as an int; it returns 100 when the table is empty and
     * throws NumberFormatException on a non-numeric value.
     */
    public int getEnvoyStatus() {

        BDKure bdkure = new BDKure(ctx.getApplicationContext(),
                null);
        SQLiteDatabase db = bdkure.getReadableDatabase();

        final String strsql = "SELECT EnvoysStatus FROM TablaDatosUser";
        Cursor array_data = db.rawQuery(strsql, null);

        if (array_data.moveToFirst()) {// Valida si hay datos
            return Integer.parseInt(array_data.getString(0));// Obtiene el estado de la fila 1
        }
        else {
            return 100;
        }
    }

    // Peticion Http
    private class HttpAsyncTask extends AsyncTask<String, Void, String> {
        @Override
        protected String doInBackground(String... urls) {

            getAccountParameters();
            BasicNameValuePair datos1 = new BasicNameValuePair("deviceId", deviceId);
            BasicNameValuePair datos2 = new BasicNameValuePair("deviceKey", deviceKey);

            val.clear();
            val.add(datos1);
            val.add(datos2);
            String JsonResult = new ManejadorHttp().ObtenerDatosPagina(url_api + Auth, val);
            Log.d("auth", "respuesta de autenticacion recibida");
            String sessionId = "";
            // If the auth reply is not JSON or has no sessionId, the exception is only printed and
            // sessionId stays "", so the apply request still goes out with an empty cookie value.
            try {
                JSONObject jobj = new JSONObject(JsonResult);
                sessionId = jobj.getString("sessionId");
            } catch (JSONException jException) {
                jException.printStackTrace();
            }
            return POST(urls[0], sessionId);
        }

        // onPostExecute displays the results of the AsyncTask.
        @Override
        protected void onPostExecute(String result) {
            // Only this exact marker string counts as failure; POST also returns it when the
            // request throws. Any other result takes the success branch.
            if (result.equals("Did not work!")) {
                Toast.makeText(activity.getBaseContext(), getString(R.string.Data_No_Sent),
                        Toast.LENGTH_LONG).show();
                isSentSuccess = false;
            } else {
                tv05.setVisibility(View.VISIBLE);
                tv06.setVisibility(View.VISIBLE);
                activity.findViewById(R.id.btnEnviar).setVisibility(View.GONE);
                isSentSuccess = true;
                Envoy_points.successEnvoyR = isSentSuccess;
            }
        }
    }

    /**
     * Sends the body "{}" with the session cookie. It returns the response text, and "Did not
     * work!" when the entity stream is null or anything throws.
     */
    public static String POST(String url, String sessionId) {
        InputStream inputStream = null;
        String result = "";
        try {
            // 1. crear HttpClient
            HttpClient httpclient = new DefaultHttpClient();

            // 2. construir el post
            HttpPost httpPost = new HttpPost(url);
            // Añadir una String con formato json a la entidad
            String json = new JSONObject().toString();

            // 4. convertir a json StringEntity
            StringEntity se = new StringEntity(json);
            // Establecer una String como entidad
            httpPost.setEntity(se);
            // 5. Establecer el header del post
            httpPost.setHeader("Accept", "application/json");
            httpPost.setHeader("Content-type", "application/json");
            // The session travels as the "ss-id" cookie value, with the domain written into the
            // same header string.
            httpPost.setHeader("Cookie", "ss-id=" + sessionId + ";domain=api.server.example");

            // 6. ejecuta el post.
            HttpResponse httpResponse = httpclient.execute(httpPost);

            // 7. receive response as inputStream
            inputStream = httpResponse.getEntity().getContent();

            // 8. converting inputstrem to string
            if (inputStream != null) {
                result = convertInputStreamToString(inputStream);
            } else {
                result = "Did not work!";
            }
        } catch (Exception e) {
            Log.d("InputStream", e.getLocalizedMessage());
            result = "Did not work!";
        }
        return result;
    }

    // convertir el inputstream a string
    private static String convertInputStreamToString(InputStream inputStream)
            throws IOException {
        // readLine strips line terminators and the lines are joined with no separator, so a reply
        // of "a\nb" becomes "ab"; the stream is closed once reading ends.
        BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(
                inputStream));
        String line = "";
        String result = "";

        while ((line = bufferedReader.readLine()) != null)
            result += line;
        inputStream.close();
        return result;
    }

    /**
     * Copies DeviceId and DeviceKey from the first session row into the fields; with no rows they
     * keep their earlier values, which start as null.
     */
    public void getAccountParameters(){
        BDKure manejador = new BDKure(getActivity(), null);
        SQLiteDatabase db = manejador.getReadableDatabase();
        final String strsql = "SELECT DeviceId,DeviceKey FROM TablaDatosSessionDevice";
        Cursor array_data = db.rawQuery(strsql, null);

        if(array_data.moveToFirst()) {
            deviceId = array_data.getString(0);
            deviceKey = array_data.getString(1);
        }
        Log.e("llaves",deviceId+"-***");
        db.close();
    }

}
