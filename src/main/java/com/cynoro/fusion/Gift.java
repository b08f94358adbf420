/*
 * Lets the user send an existing gift-card link to a phone contact, an email address, a typed
 * number or any share target, then shows the recipient once the share chooser returns. onCreate
 * takes the link, balance and card code from the launch extras and fills the recipient field's
 * autocomplete from the phone's contacts. The Send button picks the share route from what was
 * typed. GenerateGiftCard chains getSessionCookie, a gift-card request and RedeemParser, which
 * caches the returned card in the local TablaDatosRedeemCards table. Both share paths use request
 * code 5, which onActivityResult uses to switch to the after-share layout.
 */
package com.cynoro.fusion;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.util.Log;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import com.cynoro.libraries.fusion.BDKure;
import com.cynoro.libraries.fusion.ContactsList;
import com.cynoro.libraries.fusion.ManejadorHttp;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

public class Gift extends Activity{
	TextView txtBalance,txtValue,txtRecipent;
	EditText edtAmount,edtMessage;
	AutoCompleteTextView edtTo;
	Switch swt;
	Button btnSend;
	ImageView back, img_qr,  btnBack;
	/**
	 * Auth and linkRedeem are relative paths, each appended to api_url (the R.string.url_api_kure
	 * resource) to form the request URL.
	 */
	String Auth = "device/auth?format=json";
	String linkRedeem = "account/giftcard?format=json";
	String shareableUrl = "";
	/**
	 * clist and clist_hint are filled in the same order by fillContacts, so index i in one matches
	 * index i in the other.
	 */
	ArrayList<ContactsList> clist;
	ArrayAdapter<String> adapter_contactos;
	
	String api_url = "";
	String[] clist_hint;
	String balance="";
	String deviceId;
	String deviceKey;
	/**
	 * Set by sendGiftCardToContainer and shown by onActivityResult once the chooser returns.
	 */
	String recipentText;
	String code="";
	RelativeLayout rl_before,rl_after;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_gift);
		// Reads "shareable_Url", "balance" and "code"; the wallet's Gift tile sends no extras.
		Bundle extras = getIntent().getExtras() != null ? getIntent().getExtras() : new Bundle();
		shareableUrl = extras.getString("shareable_Url");
		// Passing balance as the default keeps it as "" when the extra is missing, so the label
		// below reads "$" rather than "$null".
		balance = extras.getString("balance", balance);
		code=extras.getString("code");
		api_url = getString(R.string.url_api_kure);
		
		txtBalance = (TextView) findViewById(R.id.txtBalance);
		edtAmount = (EditText) findViewById(R.id.editText1);
		edtTo = (AutoCompleteTextView) findViewById(R.id.edtName);
		edtMessage = (EditText) findViewById(R.id.edtMessage);
		
		swt = (Switch) findViewById(R.id.swt);
		
		btnSend = (Button) findViewById(R.id.btnGift);
		back = (ImageView) findViewById(R.id.img_back);
		txtRecipent = (TextView) findViewById(R.id.txtRecipent);

		rl_before=(RelativeLayout) findViewById(R.id.rl_before_share);
		rl_after=(RelativeLayout) findViewById(R.id.rl_after_share);
		img_qr=(ImageView) findViewById(R.id.img_qr);

		back.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				setResult(RESULT_OK);
				finish();
			}
		});
		
		

		// Sharing is blocked until the agreement switch is on; otherwise only a toast is shown.
		btnSend.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				if(swt.isChecked())
				{
				sendGiftCardToContainer();						
				}
				else
				{
					Toast.makeText(Gift.this, getString(R.string.You_agree_submit), Toast.LENGTH_LONG).show();
				}
			}
		});
		img_qr.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// finish() only schedules the teardown, so startActivity still opens CodeToScan
				// with the card code under "idu".
				Intent intent=new Intent(Gift.this,CodeToScan.class);
				intent.putExtra("idu", code);
				setResult(RESULT_OK);
				finish();
				startActivity(intent);
			}
		});
	
		txtBalance.setText("$" + balance);
		
		
		fillContacts();
		
	}

	/**
	 * Builds one entry per phone-number row, not per person, so a contact with two numbers appears
	 * twice with the same name. Reading contacts needs the READ_CONTACTS permission, or the query
	 * throws a SecurityException.
	 */
	public void fillContacts()
	{
		clist = new ArrayList<ContactsList>();
		
		Cursor c = this.getContentResolver().query(
				ContactsContract.CommonDataKinds.Phone.CONTENT_URI,
				null,
				null,
				null,
				null);
		
	
		// The array is sized from the row count, so every slot is filled by the loop that follows.
		clist_hint = new String[c.getCount()];
		int pos=0;
		while (c.moveToNext())
        {
        	String name = c.getString(c.getColumnIndex(ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME));
            
            
            String phoneNumber = c.getString(c.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER));
            
            Log.e("Name", name);
            ContactsList contact = new ContactsList(name,phoneNumber);
            clist.add(contact);
            clist_hint[pos]=name;
            pos+=1;

        }
        c.close();
        
        
        adapter_contactos = new ArrayAdapter<String>(this,android.R.layout.simple_list_item_1,clist_hint);
		edtTo.setAdapter(adapter_contactos);
	}
	


	/**
	 * Routes by what was typed, in order: an exact contact name sends an SMS to that contact's
	 * number, text with "@" opens an email, digits accepted by Long.parseLong send an SMS to them,
	 * and anything else goes to a generic text share. For example, "555 1234" fails isNumber
	 * because of the space and so falls through to the generic share.
	 */
	public void sendGiftCardToContainer()
	{
		recipentText = "";
		// A null or empty link means no card was passed in, so no share is started.
		if (shareableUrl == null || shareableUrl.isEmpty())
		{
			Toast.makeText(Gift.this,getString(R.string.Invalid_Shareable_Code) ,Toast.LENGTH_LONG).show();
		}
		else
		{
			Intent sendIntent = null;
			String correo = edtTo.getText().toString();
			String mensaje_gift = edtMessage.getText().toString();
			
			int index_contact=indexContact(correo);
			
			if(index_contact!=-1)
			{
				sendIntent = new Intent(Intent.ACTION_VIEW);
				sendIntent.setData(Uri.parse("sms:"+clist.get(index_contact).getPhoneNumber()));
				
				sendIntent.putExtra("sms_body", getString(R.string.You_got_gift_card)+"!:\n "+shareableUrl+"\n"+mensaje_gift); 
				// For contacts, the name replaces the typed text so the after-share screen shows
				// the contact's name.
				correo=clist.get(index_contact).getContactName();
				Log.e("intent", "sms to contact");
			}
			else if(correo.contains("@"))
			{
				Log.e("contiene aroba", "aroba");
				sendIntent = new Intent(Intent.ACTION_SENDTO,Uri.fromParts("mailto",correo, null)); 
                sendIntent.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.You_got_gift_card)+"!");
                sendIntent.putExtra(Intent.EXTRA_TEXT, shareableUrl+"\n"+mensaje_gift);
                Log.e("intent", "email");
			}
			else
			{
				if(isNumber(correo))
				{
					sendIntent = new Intent(Intent.ACTION_VIEW);
					sendIntent.setData(Uri.parse("sms:"+correo));
					sendIntent.putExtra("sms_body", getString(R.string.You_got_gift_card)+"!:\n "+shareableUrl+"\n"+mensaje_gift); 
					Log.e("intent", "sms to number");
				}
				else
				{
					
					sendIntent = new Intent(Intent.ACTION_SEND);
	          		sendIntent.setType("text/plain");
	          		sendIntent.putExtra(Intent.EXTRA_TEXT, "Hi "+correo+getString(R.string.You_got_gift_card)+"!:\n "+shareableUrl+"\n"+mensaje_gift);
					Log.e("intent", "intent a cualquiera");
					
				}
			}			
			
			
			recipentText=correo;
		
		// The result comes back to onActivityResult under request code 5.
		startActivityForResult(Intent.createChooser(sendIntent,getString(R.string.Send_Gift_Card)),5);

		}
	}
	
	/**
	 * Case-sensitive exact match that returns the first hit, so duplicate names resolve to the
	 * contact's first phone row; returns -1 when nothing matches.
	 */
	public int indexContact(String nombre)
	{
		for(int i=0; i<clist.size(); i++)
		{
			if(nombre.equals(clist.get(i).getContactName()))
			{
				return i;
			}
		}
		
		return -1;
	}
	
	/**
	 * True for anything Long.parseLong accepts, including a leading "+" or "-"; empty text and
	 * numbers longer than a long allows return false.
	 */
	public boolean isNumber(String cadena){
		try
		{
			long valor = Long.parseLong(cadena);
			Log.e("long",""+valor);
			return true;
		}
		catch (NumberFormatException e)
		{
			Log.e("invalid number", e.toString());
			return false;
		}
	}
	/**
	 * Sums balance minus pendingAmount over cached cards whose two values differ; a row whose
	 * values don't parse as doubles is skipped. For example, rows (50, 20) and (10, 0) give 30 +
	 * 10 = 40.
	 */
	public double getBalanceFromGiftCards() 
	{
		BDKure usuario = new BDKure(this, null);
	    double balance = 0;
	    SQLiteDatabase db = usuario.getReadableDatabase();
	    Cursor c = db.rawQuery("SELECT balance,pendingAmount FROM TablaDatosRedeemCards WHERE balance != pendingAmount ", null);
	    if (c.moveToFirst()) 
	    {
	    	do 
	    	{
	    		try
	    		{
		    		double balanceCard = 0;
		    		double balanceCardPending = 0;
		    		balanceCard = Double.parseDouble(c.getString(0));
		    		balanceCardPending = Double.parseDouble(c.getString(1));
		    		
		    		balance += balanceCard - balanceCardPending;
	    		}
	    		catch (Exception e)
	    		{
	    			
	    		}
			} 
	    	while (c.moveToNext());
	    }
	    db.close();
	    return balance;
	}
	

	/**
	 * Returns false when a row with the same code and updatedOn already exists, meaning the card
	 * is unchanged. Otherwise it deletes any row for that code and returns true, so the caller's
	 * insert leaves at most one row per code.
	 */
	public boolean isUpdatedRedeemCard(String codeCard, String updatedOn)
	{
		boolean isUpdatedRedeemCard = true;
		BDKure usuario = new BDKure(this, null);
		SQLiteDatabase db = usuario.getReadableDatabase();
		String query = "Select code From TablaDatosRedeemCards Where code=? And updatedOn = ?";
		Cursor c = db.rawQuery(query, new String[]{codeCard, updatedOn});
		if (c.moveToFirst()) 
		{
			isUpdatedRedeemCard = false;
			db.close();
	    }
	    else
	    {
	    	db = usuario.getWritableDatabase();
	    	db.delete("TablaDatosRedeemCards", "code"+"=?", new String[]{codeCard});
			db.close();
	    }
		
		return isUpdatedRedeemCard;
	}
	
	/**
	 * The "result" value is itself a JSON string and is parsed a second time. Returns true both
	 * when a row is inserted and when the card was already current.
	 */
	public boolean RedeemParser(String respuesta)
    {
		try 
		{
			JSONObject jsonRespuesta = new JSONObject(respuesta);
			String resultString = jsonRespuesta.getString("result");
			
			JSONObject mainObject = new JSONObject(resultString);
			
			// Database fusion
			BDKure usuario = new BDKure(this, null);
			SQLiteDatabase db = usuario.getWritableDatabase();
			ContentValues cv = new ContentValues();
			String code = mainObject.getString("code");
			// Turns a value like "YYYY-MM-DDThh:mm:ss.0000000" into "YYYY-MM-DD hh:mm:ss", the
			// form compared against the stored updatedOn.
			String[] arrayUpdatedOn = mainObject.getString("updatedOn").split("T");
			arrayUpdatedOn[1] = arrayUpdatedOn[1].replace(".0000000", "");
			String updatedOn = arrayUpdatedOn[0] + " " + arrayUpdatedOn[1];
			// A missing required field throws JSONException and the method returns false, before
			// the stored row is replaced. The three fields below are optional and default to "".
			String scanCode 	= mainObject.getString("scanCode");
			String type 		= mainObject.getString("type");
			String balance 		= mainObject.getString("balance");
			String pendingAmount= mainObject.getString("pendingAmount");
			String status		= mainObject.getString("status");
			Log.e("GIFT CARD status", "status: "+status);
			if (isUpdatedRedeemCard(code, updatedOn) )
			{
				String shareableUrl = "";
				String expiresOn = "";
				String createdOn = "";
				
				try 
				{
					shareableUrl = mainObject.getString("shareableUrl");
				} 
				catch (Exception errorShareableUrl) 
				{
					shareableUrl = "";
				}
				
				try 
				{
					expiresOn 	= mainObject.getString("expiresOn");
				} 
				catch (Exception errorExpiresOn) 
				{
					expiresOn = "";
				}
				
				try 
				{
					createdOn 	= mainObject.getString("createdOn");
				} 
				catch (Exception errorCreatedOn) 
				{
					createdOn = "";
				}
				
				cv.put("code"			, code);
				cv.put("scanCode"		, scanCode);
				cv.put("type"			, type);
				cv.put("balance"		, balance);
				cv.put("pendingAmount"	, pendingAmount);
				cv.put("shareableUrl"	, shareableUrl);
				cv.put("expiresOn"		, expiresOn);
				cv.put("createdOn"		, createdOn);
				cv.put("updatedOn"		, updatedOn);
				cv.put("status"			, status);
				
				long insertado = db.insert("TablaDatosRedeemCards", null, cv);
				Log.e("insertado", ""+insertado+" si se pudo");
			}
			db.close();
		} 
		catch (JSONException e) 
		{
			e.printStackTrace();
			Log.e("insertado", "error insertando");
			return false;
		}
		return true;
    }

	/**
	 * Only the first session row is read. If the table is empty, deviceId and deviceKey keep their
	 * earlier values, which are null on first use.
	 */
	public void getAccountParameters() 
	{
		BDKure usuario = new BDKure(this, null);
		SQLiteDatabase db = usuario.getReadableDatabase();
		Cursor c = db.rawQuery("SELECT DeviceId,DeviceKey FROM TablaDatosSessionDevice", null);
	    if (c.moveToFirst()) 
		{
	    	deviceId = c.getString(0);
	    	deviceKey = c.getString(1);
		}
	    Log.e("llaves", ""+deviceId);
	    db.close();
	}
	
	/**
	 * Makes a blocking network call, so it must run off the main thread, as it does from
	 * doInBackground. Returns "" if the response is missing, is not JSON or has no sessionId.
	 */
	public String getSessionCookie() 
	{
		String sessionId = "";
		getAccountParameters();
		
		BasicNameValuePair deviceIdPair = new BasicNameValuePair("deviceId", deviceId);
		BasicNameValuePair deviceKeyPair = new BasicNameValuePair("deviceKey", deviceKey);
		
		List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
		
		nameValuePairs.add(deviceIdPair);
		nameValuePairs.add(deviceKeyPair);

		ManejadorHttp conexion = new ManejadorHttp();
		String UrlAPI = api_url + Auth;
		String Respuesta = conexion.ObtenerDatosPagina(UrlAPI, nameValuePairs);
		
		try 
		{
			JSONObject json = new JSONObject(Respuesta);
			sessionId = json.getString("sessionId");
		} 
		catch (Exception e) 
		{
			
		}
		Log.d("auth", sessionId.isEmpty() ? "no session" : "session obtained");
		
		return sessionId;
	}
	
	public void showErrorMessage() 
	{
		Toast.makeText(this,getString(R.string.error_generating),Toast.LENGTH_LONG).show();
	}
	
	/**
	 * Only requestCode is checked, so the layout switches to the after-share view whatever the
	 * chooser's resultCode is.
	 */
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		super.onActivityResult(requestCode, resultCode, data);
		Log.e("requesCode",""+requestCode);
		Log.e("resultCode",""+resultCode);
		switch (requestCode)
		{
			 case 5:
			        txtRecipent.setText(recipentText);
			        rl_before.setVisibility(View.GONE);
					rl_after.setVisibility(View.VISIBLE);
			        break;
	  				    
		}
		
	}
	
	/**
	 * Needs three string parameters in order: type, pointsType and amount. The dialog cannot be
	 * cancelled and stays up until onPostExecute.
	 */
	public class GenerateGiftCard extends AsyncTask<String, String, Boolean> {

		ProgressDialog dialogo;

		@Override
		protected void onPreExecute() 
		{
			dialogo = new ProgressDialog(Gift.this);
			dialogo.setMessage(getString(R.string.generating_card));
			dialogo.setCancelable(false);
			dialogo.show();
		}

		@Override
		protected Boolean doInBackground(String... params) 
		{
			ManejadorHttp conexion = new ManejadorHttp();
			String UrlAPI = api_url + linkRedeem;

			BasicNameValuePair type = new BasicNameValuePair("type", params[0]);
			BasicNameValuePair pointsType = new BasicNameValuePair("pointsType", params[1]);
			BasicNameValuePair amount = new BasicNameValuePair("amount", params[2]);

			List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
			nameValuePairs.add(type);
			nameValuePairs.add(pointsType);
			nameValuePairs.add(amount);

			// Each run authenticates first, so the request is sent with a fresh session id.
			String Respuesta = conexion.ObtenerDatosPaginaHeader(UrlAPI,nameValuePairs,getSessionCookie());
			
			Log.e("Json",Respuesta);
			
			return RedeemParser(Respuesta);
			
		}

		@Override
		protected void onPostExecute(Boolean resul) 
		{
			dialogo.dismiss();
			if (resul)
			{
				Intent intent = new Intent(Intent.ACTION_SEND);
				intent.setType("text/plain");
				// Uses the activity's shareableUrl field from the launch extras; the URL parsed by
				// RedeemParser is only stored in the database.
				intent.putExtra(Intent.EXTRA_TEXT, getString(R.string.You_got_gift_card) + shareableUrl);
				
	            startActivityForResult(Intent.createChooser(intent,getString(R.string.Send_Gift_Card)),5);
	            
			} 
			else 
			{
				showErrorMessage();
			}

		}
	}
	
	/**
	 * Marks the row for the current card code with status "3" rather than deleting it. A null code
	 * is matched as the text "null".
	 */
	public void deleteGiftcard()
	{
		BDKure usuario = new BDKure(this, null);
		SQLiteDatabase db = usuario.getWritableDatabase();
		
		ContentValues cv = new ContentValues();
		cv.put("status", "3");
		db.update("TablaDatosRedeemCards", cv, "code"+" = ?", new String[]{String.valueOf(code)});
		db.close();
	}
	@Override
	public void onBackPressed() 
	{   
	        setResult(RESULT_OK);
	        finish();
	} 
	

}
