/*
 * Turns a dollar amount of points into a gift card, either saved or shared. The intent extras
 * "points_type" and "dolar" feed the request. Each button runs GenerateGiftCard with type "0"
 * (save) or "1" (share) and records the choice in whichOne. In the background, getSessionCookie
 * authenticates with the device credentials stored in the local database, the card request is
 * posted with that session, and RedeemParser stores the returned card in TablaDatosRedeemCards and
 * keeps its shareableUrl. On the UI thread, saving finishes with RESULT_OK, sharing opens a
 * chooser with request code 5 whose return also finishes with RESULT_OK, and failures show a
 * toast.
 */
package com.cynoro.fusion;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.WriterException;
import com.cynoro.libraries.fusion.BDKure;
import com.cynoro.libraries.fusion.ManejadorHttp;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

public class GenerateRedeemCard extends Activity {

	/**
	 * Filled by getAccountParameters; they stay null if the session table has no rows.
	 */
	String deviceId, deviceKey;	
	/**
	 * True for save, false for share; set just before each task starts and read in onPostExecute.
	 */
	boolean whichOne;
	
	/**
	 * Relative endpoints appended to api_url.
	 */
	String Auth = "device/auth?format=json";
	String linkRedeem = "account/giftcard?format=json";
	/**
	 * Set by RedeemParser only when a card row is inserted, and used in the share text.
	 */
	String shareableUrl = "";
	
	Bitmap bm_generate;
	
	String api_url = "";
	
	ImageView img_qr,btnBack;
	TextView txtValue;
	
	Button btnWallet,btnSend;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.activity_generate_redeem_card);
		
		api_url = this.getString(R.string.url_api_kure);
		
		btnWallet = (Button) findViewById(R.id.btnSaveToWallet);
		btnSend = (Button) findViewById(R.id.btnShareCard);
		
		txtValue = (TextView) findViewById(R.id.txtValue);
		
		btnBack = (ImageView) findViewById(R.id.img_back);
		
		Bundle package_data = getIntent().getExtras();
		
		final String activity_tipo = package_data.getString("points_type");
		// Bundle.getInt returns 0 when "dolar" is absent, so the label would show "$0".
		final String dolar = ""+ package_data.getInt("dolar");
		
		txtValue.setText("$"+ dolar);
		
		btnWallet.setOnClickListener(new View.OnClickListener() {			
			@Override
			public void onClick(View v) {
				whichOne = true;
				Log.e("valores obtenidos", dolar +" / "+ activity_tipo);
				// Argument order is type, pointsType, amount, matching doInBackground's
				// params[0..2].
				new GenerateGiftCard().execute("0", activity_tipo, dolar);
			}
		});
		
		btnSend.setOnClickListener(new View.OnClickListener() {			
			@Override
			public void onClick(View v) {
				whichOne = false;				
				new GenerateGiftCard().execute("1", activity_tipo, dolar);
			}
		});
		
		img_qr = (ImageView) findViewById(R.id.img_show);
		
		btnBack.setOnClickListener(new View.OnClickListener() {				
			@Override
			public void onClick(View v) {
				GenerateRedeemCard.this.setResult(RESULT_CANCELED);
		        finish();
			}
		});
	}
	
	@Override
	public void onBackPressed() {
		this.setResult(RESULT_CANCELED);
        finish();
	}
	
	//Con esta funcion obtenemos los parametros de session guardados en la BD
	public void getAccountParameters(){
		
		BDKure admin = new BDKure(this, null);			 
		
		SQLiteDatabase db = admin.getReadableDatabase();
		
		String sqlGetSSessionDevice = "SELECT DeviceId,DeviceKey FROM TablaDatosSessionDevice";
		
		Cursor cgetdevice = db.rawQuery(sqlGetSSessionDevice, null);
		
		// Only the first row is read; with no rows, the fields keep their previous values.
		if(cgetdevice.moveToFirst()){				
			deviceId = cgetdevice.getString(0);
			deviceKey= cgetdevice.getString(1);
		}
		
		Log.e("llaves",deviceId+"-"+(deviceKey != null ? "****" : "null"));
		
		db.close(); //se cierra la conexión con la BD
		
	}
	
	//Parser y obtencion del cookie de session
	public String getSessionCookie(){
		
		//se obtienen los datos
		getAccountParameters();
				    
		ManejadorHttp Connection = new ManejadorHttp();
		
		BasicNameValuePair Param1 = new BasicNameValuePair("deviceId",deviceId);
		BasicNameValuePair Param2 = new BasicNameValuePair("deviceKey",deviceKey);
		
		List<NameValuePair> nameValue = new ArrayList<NameValuePair>();
		nameValue.add(Param1);
		nameValue.add(Param2);
		
		// The response is parsed as JSON, and a parse error or a missing sessionId leaves the
		// session as an empty string.
		String response = Connection.ObtenerDatosPagina(api_url + Auth, nameValue);
		
		JSONObject masterJson;
		String sessionId = "";
		
		try {
			masterJson = new JSONObject(response);
			sessionId = masterJson.getString("sessionId");
		} catch (Exception e) {
		}
		
		Log.d("auth", sessionId.length() > 0 ? "sessionId obtenido" : "sin sessionId");
		
		return sessionId;		
		
	}
	
	//Verifica si la tarjeta ya esta guardada con esa fecha de actualizacion; si no, borra la guardada con ese code
	public boolean isUpdatedRedeemCard(String code, String updatedOn){
		
		BDKure admin = new BDKure(getApplicationContext(), null);
		
		SQLiteDatabase db = admin.getReadableDatabase();
		
		String sql = "Select code From TablaDatosRedeemCards Where code=? And updatedOn = ?";
		
		// A match means this exact version of the card is already stored.
		Cursor c = db.rawQuery(sql, new String[]{code, updatedOn});
		
		if (c.moveToFirst()) {
			//no hacer nada
			db.close();
			// false tells RedeemParser to skip the insert.
			return false;
		} else {
			//Borra la tarjeta guardada con ese code
			SQLiteDatabase db2 = admin.getWritableDatabase();
			
			// Deletes any older version of the card before the caller inserts the new one, which
			// keeps one row per code.
			db2.delete("TablaDatosRedeemCards", "code=?", new String[]{code});
			
			db2.close();
			
			return true;
		}				
	}
	
	//Funcion que obtiene la time zone del dispositivo
	public String getTimeZone(){
		TimeZone tz = TimeZone.getDefault();
		
		return tz.getID();
	}
	
	//Esta funcion convierte un String DateTime, con su hora y fecha a un timezone especifico
	public String ConvertToTimeZone(String timezoneID, String dateTime){
		
		SimpleDateFormat sdfAmerica;
		try {			
			// The input is read as UTC and printed in the target zone, so 12:00:00 UTC shown for a
			// zone at UTC-5 becomes 07:00:00; an unknown zone ID makes TimeZone fall back to GMT.
			SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
			sdf.setTimeZone(TimeZone.getTimeZone("UTC"));
			Date convertedDate = sdf.parse(dateTime);
			
			Log.e("date in UTC", convertedDate.toString());
	        
	        TimeZone tz = TimeZone.getTimeZone(timezoneID);
	        sdfAmerica = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
	        sdfAmerica.setTimeZone(tz);
	        return sdfAmerica.format(convertedDate);
		} catch (Exception e) {
			Log.d("bad DateTime", dateTime);
			// If parsing fails, the input is returned unchanged.
			return dateTime;
		}
		
	}
	
	//Guarda en la BD la tarjeta generada y devuelve si se pudo leer la respuesta
	public boolean RedeemParser (String response){
		
		JSONObject masterJson;
		JSONObject listJson;
		boolean added = false;
		
		try {		

			masterJson = new JSONObject(response);
			
			String respJson = masterJson.getString("result");
			
			listJson = new JSONObject(respJson);
			
			BDKure admin = new BDKure(this, null);
			 
			SQLiteDatabase db = admin.getWritableDatabase();
			
			ContentValues values = new ContentValues();
			
			String code = listJson.getString("code");
			String updatedOn = listJson.getString("updatedOn");
			
			//Se quita la T y los decimales del DateTime
			String[] splitUpdate = updatedOn.split("T");
			
			// The value must contain "T"; "<day>T10:15:30.0000000" becomes "<day> 10:15:30".
			// Without a "T", index 1 throws ArrayIndexOutOfBoundsException, which the
			// JSONException handler does not catch.
			splitUpdate[1] = splitUpdate[1].replace(".0000000", "");
			
			updatedOn = splitUpdate[0] +" "+ splitUpdate[1];
			
			// The reformatted value is what gets compared and stored, so stored rows and new
			// responses use the same format.
			if(isUpdatedRedeemCard(code, updatedOn)){
				
				String scanCode = listJson.getString("scanCode");
				String type = listJson.getString("type");
				
				String status;
				
				try {
					status = listJson.getString("status");
				} catch (Exception e) {
					status = "";
				}
				
				String shareableUrl;
				try {
					shareableUrl = listJson.getString("shareableUrl");
				} catch (Exception e) {
					shareableUrl = "";
				}
				
				String expiresOn;
				try {
					expiresOn = listJson.getString("expiresOn");
				} catch (Exception e) {
					expiresOn = "";
				}
				
				String createdOn;
				try {
					createdOn = listJson.getString("createdOn");
				} catch (Exception e) {
					createdOn = "";
				}				
				
				String amountTotal = "", amountUsed, pendingAmount, balance;
				try {
					// If amountTotal is present, it is copied into balance as well; otherwise
					// amountTotal stays empty and balance comes from "balance".
					balance = listJson.getString("amountTotal");
					amountTotal = balance;
				} catch (Exception e) {
					try {
						balance = listJson.getString("balance");
					} catch (Exception e2) {
						balance = "";
					}
				}
				
				try {
					// If amountUsed is present, pendingAmount copies it; otherwise amountUsed is
					// empty and pendingAmount comes from "pendingAmount".
					amountUsed = listJson.getString("amountUsed");
					pendingAmount = amountUsed;
				} catch (Exception e) {
					amountUsed = "";
					
					try {
						pendingAmount = listJson.getString("pendingAmount");
					} catch (Exception e2) {
						pendingAmount = "";
					}
				}				
				
				values.put("code", code);
				values.put("scanCode", scanCode);
				values.put("type", type);				
					
				values.put("amountTotal", amountTotal);
				values.put("amountUsed", amountUsed);
				values.put("balance", balance);
				values.put("pendingAmount", pendingAmount);
				
				values.put("shareableUrl", shareableUrl);
				values.put("expiresOn", expiresOn);
				values.put("createdOn", createdOn);
				values.put("updatedOn", updatedOn);
				values.put("status", status);
				
				// insert returns -1 on failure, and the id is only logged, so the method still
				// reports success.
				long id = db.insert("TablaDatosRedeemCards", null, values);
				
				Log.e("insertado", id +" si se pudo");
				
				// When the card was already stored, this is skipped and shareableUrl keeps its
				// earlier value, which starts as "".
				this.shareableUrl = shareableUrl;
			}
			
			db.close();			
			
			// True whenever the JSON was read, including when nothing was inserted because the
			// card was unchanged.
			added = true;
			
		} catch (JSONException e) {
			added = false;
			e.printStackTrace();
			Log.e("insertado", "error insertando");
		}		
		
		return added;
	}
	
	public Bitmap ObtenerImgQR(String data){
		
		Bitmap bitmap = null;
		
		int qrCodeDimention = 500;
		
		QRCodeEncoder qrCodeEncoder = new QRCodeEncoder(data, null, "TEXT_TYPE", BarcodeFormat.QR_CODE.toString(), qrCodeDimention);

		try {
			bitmap = qrCodeEncoder.encodeAsBitmap();
		} catch (WriterException e) {
			e.printStackTrace();
			// On an encoding failure, the white logo drawable is returned instead of a QR bitmap.
			bitmap = BitmapFactory.decodeResource(getResources(), R.drawable.kure_logo_white);
		}
		
		return bitmap;
	}
	
	//AsyncTask para generar la tarjeta
	public class GenerateGiftCard extends AsyncTask < String, String, Boolean> {
		
		ProgressDialog dialogo;
		
		@Override
		protected void onPreExecute() {
			dialogo = new ProgressDialog(GenerateRedeemCard.this);
			dialogo.setMessage("Generating Card");
			// Non-cancelable, so the screen stays blocked until onPostExecute dismisses it.
			dialogo.setCancelable(false);
			dialogo.show();
		}
		
		@Override
		protected Boolean doInBackground(String... params) {
			ManejadorHttp manageHttp = new ManejadorHttp();
			
			BasicNameValuePair p1 = new BasicNameValuePair("type", params[0]);
			BasicNameValuePair p2 = new BasicNameValuePair("pointsType", params[1]);
			BasicNameValuePair p3 = new BasicNameValuePair("amount", params[2]);
			
			List<NameValuePair> pairs_params = new ArrayList<NameValuePair>();
			pairs_params.add(p1);
			pairs_params.add(p2);
			pairs_params.add(p3);
			
			// getSessionCookie runs here on the background thread, because it does database and
			// network work; a fresh session is fetched for every card.
			String response = manageHttp.ObtenerDatosPaginaHeader(api_url + linkRedeem, pairs_params, getSessionCookie());
			
			Log.e("Json", response);
			
			return RedeemParser(response);
		}			
		
		@Override
		protected void onPostExecute(Boolean result) {
			dialogo.dismiss();
			
			// whichOne selects the follow-up for the button that started this task.
			if (whichOne) {
				
				if (result) {
					
					GenerateRedeemCard.this.setResult(GenerateRedeemCard.RESULT_OK);
			        finish();
				}else{
					showErrorMessage();					
				}
				
			}else {
				if (result) {
					Intent sendIntent = new Intent();
			        
					sendIntent.setAction(Intent.ACTION_SEND);
					sendIntent.putExtra(Intent.EXTRA_TEXT, getString(R.string.You_got_gift_card) + shareableUrl );
			        sendIntent.setType("text/plain");
			        
			        // Request code 5 is matched in onActivityResult to close this screen after the
			        // chooser returns.
			        startActivityForResult(Intent.createChooser(sendIntent, getString(R.string.Send_Gift_Card)), 5);
				}else{
					showErrorMessage();					
				}		        
			}
		}
	}
	
	public void showErrorMessage(){
		Toast.makeText(this, getString(R.string.error_generating), Toast.LENGTH_LONG).show();
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		
		// Finishes with RESULT_OK whatever resultCode the chooser returned.
		if (requestCode == 5) {
			GenerateRedeemCard.this.setResult(GenerateRedeemCard.RESULT_OK);
	        finish();
		}
	}
}
