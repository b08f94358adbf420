package com.cynoro.fusion;

import android.app.AlertDialog;
import android.app.Fragment;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.Switch;
import android.widget.Toast;

import com.cynoro.libraries.fusion.Adapter_regions;
import com.cynoro.libraries.fusion.BDKure;
import com.cynoro.libraries.fusion.Container_Regions;
import com.cynoro.libraries.fusion.ManejadorHttp;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Settings screen: loads active regions and the account's notification flags, sends changes back,
 * and offers logout plus the terms and privacy pages.
 */
public class OtherConfigs extends Fragment {
	ProgressDialog dialog;
	static ListView lstRegions;//Listview de regiones
	/**
	 * Static so the static getPreferencesSwitches and UpdateRegions_Notifications can read them
	 * without a fragment instance.
	 */
	static Switch envoy, events, products, points, purchases, promotions;// se usa
                                                                            //para instanciar los
                                                                            //switch de las
                                                                            //notificaciones
	static Switch allRegions;//se contruye para la lista de regiones
	/*para ejucion de los api*/
	static String api_url = "";
	/**
	 * Relative paths, always appended to api_url.
	 */
	static String Link = "region?format=json";
	static String AuthLink = "device/auth?format=json";
	static String linkAccountPreferences = "account/pref?format=json";
	/*************************************************************************************************/
	/*datos para enviar al api***********************************************************************/
	private static String deviceId = "";
	private static String deviceKey = "";
	/*respuestas de los api******************************************************************************************************************/
	static String session = "";
	static String respAccountPref = "";
	Adapter_regions adapter;
	View termscon, privacity;
	static ArrayList<Container_Regions> regions;
	Button btnSession;
	static Context ctx;
	
	Boolean nologin = false;
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		
		
		
		Typeface font = Typeface.createFromAsset(getActivity().getAssets(),getString(R.string.tipografia));
		
		// The static tasks build their URLs from api_url, so they depend on this having run first.
		api_url = getString(R.string.url_api_kure);
		
		View rootView = inflater.inflate(R.layout.activity_other_configs, container, false);
		
		lstRegions = (ListView)rootView.findViewById(R.id.listRegions);
		View vw = LayoutInflater.from(getActivity().getApplicationContext()).inflate(R.layout.footer_relative_other_configs, null);
		// Replaced on every view creation because RegionParser and ShowResult only ever append.
		regions = new ArrayList<Container_Regions>();
		//se instancias los switch para notificaciones
		envoy = (Switch)vw.findViewById(R.id.SwEnvoy);
		envoy.setTypeface(font);
		events = (Switch)vw.findViewById(R.id.SwEvents);
		events.setTypeface(font);
		products = (Switch)vw.findViewById(R.id.SwProduc);
		products.setTypeface(font);
		points = (Switch)vw.findViewById(R.id.SwPoints);
		points.setTypeface(font);
		promotions = (Switch)vw.findViewById(R.id.Swpromo);
		promotions.setTypeface(font);
		purchases = (Switch)vw.findViewById(R.id.SwPurchases);
		purchases.setTypeface(font);
		// The footer becomes the last child of the list, which is why the region loops stop at
		// shownRegionRows().
		lstRegions.addFooterView(vw);//Se agrega en el footer del listview regiones losswitch de las 
									 //notificaciones
		
		
		
		
		
		
		
		//se implaza el boton al cual se le efectuara un onclick para cerrar sessión
		btnSession = (Button)rootView.findViewById(R.id.btnSession);
		btnSession.setTypeface(font);
		btnSession.setOnClickListener(new View.OnClickListener() {
			//se genera un deschick definiendo las acciones de distribución
			@Override
			public void onClick(View v) {
				DialogInterface.OnClickListener listener = 
						new DialogInterface.OnClickListener(){
						@Override
						public void onClick(DialogInterface dialog, int which) {
							// Only the positive button does anything; the negative button just
							// closes the dialog.
							switch (which){
							case DialogInterface.BUTTON_POSITIVE:
								//si se decide cerrar session se programa el cierre de la sesión
								//se mostrara en el el mensaje dado por el xml string ("logout")
								final ProgressDialog pdCloseSession = new ProgressDialog(ctx);
								pdCloseSession.setMessage(getString(R.string.logout) + "....");
								pdCloseSession.setIndeterminate(false);
								pdCloseSession.setCancelable(true);
								pdCloseSession.setProgressStyle(ProgressDialog.STYLE_SPINNER);
								pdCloseSession.show();
								
								//se define un hilo y dentro de este se destruirá la acción de cierre
								//de sesión
								final Runnable cerrarSesion = new Runnable(){
									public void run(){
										pdCloseSession.cancel();
										// The session data is removed before Verify_device starts,
										// and the "logout" extra tells that screen to show the
										// login text.
										CloseSession();
									 //despues se redirige al inicio verify deveice enviando como extra
										//en un put extra un parametroque mostrara el texto de login para 
										//iniciar sesión
										Intent p = new Intent(getActivity(),Verify_device.class);
										p.putExtra("logout",true);
										startActivity(p);
										getActivity().finish();
									}
								};
								// Logout runs 3000 ms after confirmation, while the spinner is
								// showing.
								Handler cerrar = new Handler();
								cerrar.postDelayed(cerrarSesion, 3000);//va estar en delayed mediante fraccion
																		//de tiempo 
								
								//FIN OPCION POSITIVE********************************************************************
							break;
						}
						}
					};
					LayoutInflater inflaterTheme = (LayoutInflater) ctx.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
					final View theme = inflaterTheme.inflate(R.layout.dialogtheme, null);
					//se usa el dialogo de salida para 
					AlertDialog.Builder dialogoSalir = new AlertDialog.Builder(ctx,R.style.MyAlertDialogStyle);
						dialogoSalir.setTitle(getString(R.string.logout))
						.setMessage(getString(R.string.logoutmessage))
						.setCancelable(false)
						.setPositiveButton(getString(R.string.ok),listener)
						.setNegativeButton(getString(R.string.canceler),listener)
						.show();
						
				//FIN ONCLICK************************************************************************************************	
			}
		});
		
		//se instancia el switch  para todas las regiones y por defecto
		allRegions = (Switch)rootView.findViewById(R.id.switchAllRegions);
		allRegions.setTypeface(font);
		//implaza el onchecked para definir la el estado tanto del boton como de los switch de las
		//regiones
		allRegions.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				if (isChecked) {
						OtherConfigs.this.setDisable();
				}
				else {
					OtherConfigs.this.setEnable();
				}
			}
		});
		
		
		
		//village para poder obtener el valor de la disposición (donde harán click) 
		//para ambos eventos terminos y condiciones y políticas de privacidad
		termscon = rootView.findViewById(R.id.termscon);
		privacity = rootView.findViewById(R.id.privacy);
		
		//se define el click para los términos y condiciones dondee se redirige a una actividad webview
		//osea el xml vista web en conjunnto con el post extra identificando la ruta par a obtener del 
		//xml strings
		termscon.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View action) {
				Intent links = new Intent(getActivity(),VistaWeb.class);
				links.putExtra("Link", getString(R.string.link_termsconditions));
				startActivity(links);
				
			}
		});
		
		//se define el click para las políticas de privacidad para redireccioonar a la activity web view
		//haciendo el llamado mediante el link en link_privacy
		privacity.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				Intent links = new Intent(getActivity(),VistaWeb.class);
				links.putExtra("Link", getString(R.string.link_privacy));
				startActivity(links);
				
			}
		});
		
		
		// Starts the chain: regions first, then account preferences from getRegions.onPostExecute.
		new getRegions().execute("");
		return rootView;
	}
	
					//*****************CLASE ASINCRONA********************************************************
					
	//se genera la clase getregions para extraer la lista de las regiones la cual estará dispobile
	public class getRegions extends AsyncTask<String, String, Boolean> {
		//primero se define pre ejcutar la clase
		protected void onPreExecute(){
			//se muestra el progressdailog con el mensaje del xml strings por defecto. se define
			//que se bloquea al hacer clnclick fuera de la accion
			
			dialog = new ProgressDialog(getActivity()); //Muestra el progressdialog mientras carga los datos
			dialog.setMessage(getString(R.string.Pleas_Wait));//mensaje dado por strings 
			dialog.setCancelable(false);//evita los cierres accidentales, funciona como dialogo modal
			dialog.setButton(DialogInterface.BUTTON_POSITIVE, getString(R.string.cancel),
			new DialogInterface.OnClickListener() {
			 
				@Override
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
					// A cancelled AsyncTask skips onPostExecute, so getAccountPref never starts
					// and the switches keep their layout defaults.
					getRegions.this.cancel(true);
				}
			});
			dialog.show();
		}
			
		//CUALQUIER PROCESO ESCRITO AQUI SE REALIZARA EN OTRO HILO (PROCESOS FORANEOS A LA INTERFAZ)
		@Override
		protected Boolean doInBackground(String... params) {
			boolean fail = false;
			ManejadorHttp RegionsHttp = new ManejadorHttp();//conexión con manejador http 
			//lleva a la conexión al handler mediante el de headers para los parametros
			String resp = RegionsHttp.getDataByContentType(api_url + Link);//se guarda la ruta dada por el aoi en 
																			//y se anexa la ruta del listado
																			//de las regiones
			Log.e("resp", resp);
			// Despite the name, true means the response parsed.
			fail = RegionParser(resp);//lleva las regiones al parseo y este se inicie
			return fail;
		}
		
		//FIN CUALQUIER PROCESO ESCRITO AQUI SE REALIZARA EN OTRO HILO (PROCESOS FORANEOS A LA INTERFAZ)
			//metodo cuando finaliza
		protected void onPostExecute(Boolean result){
			if (result){ //si se obtuvo respuesta 
				ShowResultEventClick();//mostrara las regiones y podrá interactuarse en esta si se desee
			}
			else {
				ShowResult();//muestra la lista con un elemento vacío
			}
			//fin post ejecute
			//se ejecuta la consulta de las preferencias de la cuenta
			new getAccountPref().execute();
		}
	}
	public class getAccountPref extends AsyncTask<String, String, Boolean> {
		

		@Override
		protected Boolean doInBackground(String... params) {
			// request authentication
			boolean failA = false;
			ManejadorHttp requestA = new ManejadorHttp();
			getAccountParameters();
			BasicNameValuePair dataA = new BasicNameValuePair("deviceId", deviceId);
			BasicNameValuePair dataAA = new BasicNameValuePair("deviceKey", deviceKey);
			List<NameValuePair> value = new ArrayList<NameValuePair>();
			value.add(dataA);
			value.add(dataAA);
			String authentication = requestA.ObtenerDatosPagina(api_url + AuthLink, value);
			try{
				JSONObject sessionJSON = new JSONObject(authentication);
				// A missing "sessionId" throws, which skips the preferences request and marks the
				// task as failed.
				session = sessionJSON.getString("sessionId");
				// request Account Preferences with method GET

				respAccountPref = requestA.ObtenerDatosPaginaGETHeader(api_url + linkAccountPreferences, session);
				Log.e("respinicio", respAccountPref);

			} catch (Exception e) {
				failA = true;
				
			}
			return failA;
		}
		protected void onPostExecute(Boolean result) {
			// This dismisses the dialog opened in getRegions, so one spinner covers both requests.
			dialog.dismiss();
			// Runs whatever the result is. After a failed request respAccountPref still holds its
			// earlier value, and a JSON error there leaves the switches unchanged.
			AccountPreferencesParser(respAccountPref);
			
		}
		
	}
	
	//*****************FIN CLASE ASINCRONA********************************************************
	public void getContext(Context context){
		this.ctx = context;
	}
	
	
	/**
	 * The laid-out children that are region rows: child i shows region getFirstVisiblePosition() + i,
	 * and the children past the last region are the footer.
	 */
	static int shownRegionRows() {
		return Math.min(lstRegions.getChildCount(), regions.size() - lstRegions.getFirstVisiblePosition());
	}

	public void setDisable() {

		if (lstRegions.getChildCount() > 0) {
			// Only the laid-out rows are children; the children past the last region are the
			// footer.
			for (int i = 0; i < shownRegionRows(); i++) {
					RelativeLayout lay = (RelativeLayout) lstRegions.getChildAt(i);
					Switch swA = (Switch) lay.getChildAt(0);
					swA.setEnabled(false);
			}
		}
	}

	public void setEnable() {
		
		if (lstRegions.getChildCount() > 0) {
			for (int i = 0; i < shownRegionRows(); i++) {
					RelativeLayout lay = (RelativeLayout) lstRegions.getChildAt(i);
					Switch swB = (Switch) lay.getChildAt(0);
					swB.setEnabled(true);
			}
		}
	}
	
	/**
	 * Appends every region whose status is "1" to regions. Returns false only on a JSONException.
	 */
	public boolean RegionParser(String data){
		try {
			JSONObject jsonO = new JSONObject(data);
			String results = jsonO.getString("results");
			JSONArray jsonArray = new JSONArray(results);
			for(int i=0;i < jsonArray.length();i++){
				JSONObject jresults = jsonArray.getJSONObject(i);
				String id = jresults.getString("id");
				String name = jresults.getString("name");
				String Status = jresults.getString("status");
				if (Status.equals("1")) {
					regions.add(new Container_Regions(id, name, Status, false));
				}
			}
			// Also true when no region is active, which leaves an empty list.
			return true;
		} 
		catch (JSONException e) {
			
			e.printStackTrace();
		}
		return false;
	}
	
	public void ShowResultEventClick(){
		adapter = new Adapter_regions(getActivity(),regions);
		lstRegions.setAdapter(adapter);
		lstRegions.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position,
					long id) {	
			}
		});
	}
	
	public void ShowResult(){
		// Placeholder row with empty id, name and status, so the list still shows one entry.
		regions.add(new Container_Regions("", "", "", true));
		adapter = new Adapter_regions(getActivity(),regions);
		lstRegions.setAdapter(adapter);
	}
	
	//METODO PARA LA EXTRACCIÓN DE LAS LLAVES DE SESIÓN
	public static void getAccountParameters() {
		BDKure usdbh =
				new BDKure(ctx.getApplicationContext(), null);
				SQLiteDatabase db;
				db = usdbh.getReadableDatabase();
				Cursor fila = db.rawQuery("SELECT DeviceId,DeviceKey FROM TablaDatosSessionDevice", null);
			 // With no row, both keep their earlier values.
			 if (fila.moveToFirst()){
				deviceId = fila.getString(0);
				deviceKey = fila.getString(1);
			}
			Log.e("llaves", deviceId);
			 db.close();
		
	}
	
	public boolean AccountPreferencesParser(String data) {// extraccion de las
															// preferencias de
															// la cuenta
		try {
			JSONObject jsonO = new JSONObject(data);
			String results = jsonO.getString("result");
			JSONObject jsonResult = new JSONObject(results);
			Log.e("response", results);

			// Switches are only ever turned on here. A missing flag throws, skipping the region
			// block and returning false.
			if (jsonResult.getBoolean("notifyEnvoyPoints"))
				envoy.setChecked(true);
			if (jsonResult.getBoolean("notifyEvents"))
				events.setChecked(true);
			if (jsonResult.getBoolean("notifyPoints"))
				points.setChecked(true);
			if (jsonResult.getBoolean("notifyProducts"))
				products.setChecked(true);
			if (jsonResult.getBoolean("notifyPromotions"))
				promotions.setChecked(true);
			if (jsonResult.getBoolean("notifyPurchases"))
				purchases.setChecked(true);
			try {
				// For example, "[3,7]" becomes "3,7" and then {"3","7"}. An id written with a
				// space, as in "[3, 7]", would not equal " 7".
				String regionsActive = jsonResult.getString("regionIds")
						.replace("[", "").replace("]", "");
				// Child i shows region first + i; leaves out the footer row.
				int first = lstRegions.getFirstVisiblePosition();
				int totalItems = shownRegionRows();
				Log.e("regiones", regionsActive);
				if (regionsActive.contains(",") == true) {
					String[] regiones = regionsActive.split(",");
					int allItemsActive = 0;
					for (int j = 0; j < (regiones.length); j++) {
						for (int i = 0; i < totalItems; i++) {
							Log.e("datos a hacer match", regions.get(first + i).getId()
									+ " - " + regiones[j]);
							if (regions.get(first + i).getId().equals(regiones[j])) {
								Log.e("si hay match",
										regions.get(first + i).getId() + " - "
												+ regiones[j]);
								RelativeLayout lay = (RelativeLayout) lstRegions
										.getChildAt(i);
								Switch swB = (Switch) lay.getChildAt(0);
								swB.setChecked(true);
								allItemsActive++;
							}
						}
					}
					// Counts matches, so with 3 rows and "2,5,9" all matching, 3 == 3 turns the
					// all-regions switch on. A repeated id counts twice.
					if (allItemsActive == totalItems) {
						allRegions.setChecked(true);
					} else {
						allRegions.setChecked(false);
					}
				} else {
					// A single id such as "[5]" arrives as "5". An empty list "[]" matches no row.
					int allItemsActive = 0;
					for (int j = 0; j < totalItems; j++) {

						if (regions.get(first + j).getId().equals(regionsActive)) {
							RelativeLayout lay = (RelativeLayout) lstRegions
									.getChildAt(j);
							Switch swB = (Switch) lay.getChildAt(0);
							swB.setChecked(true);
							allItemsActive++;
						}
					}
					if (allItemsActive == totalItems) {
						allRegions.setChecked(true);
					} else {
						allRegions.setChecked(false);
					}
				}
			} catch (Exception e) {
				// Any failure in this block, including a missing "regionIds", turns the
				// all-regions switch on.
				allRegions.setChecked(true);
				Log.e("Exception", "Regions " + e);
			}
			return true;
		} catch (JSONException e) {

			e.printStackTrace();
			Log.e("JSONException", " " + e);
			return false;
		}
	}
	
	/**
	 * Authenticates again, then posts the current switch states with the new session id.
	 */
	public static class UpdateRegions_Notifications extends AsyncTask<String, String, Boolean> {
		// *********************************TAREA
		// ASINCRONA********************************************************************//
		@Override
		protected void onPreExecute() {

		}

		@Override
		protected Boolean doInBackground(String... params) {
			boolean failpost = false;
			ManejadorHttp requestB = new ManejadorHttp();
			getAccountParameters();
			BasicNameValuePair data = new BasicNameValuePair("deviceId",
					deviceId);
			BasicNameValuePair dataB = new BasicNameValuePair("deviceKey",
					deviceKey);
			List<NameValuePair> value = new ArrayList<NameValuePair>();
			value.add(data);
			value.add(dataB);

			String authentication = requestB.ObtenerDatosPagina(api_url
					+ AuthLink, value);
			try {
				JSONObject sessionJSON = new JSONObject(authentication);
				session = sessionJSON.getString("sessionId");
				// request Account Preferences update
				List<NameValuePair> valueB = getPreferencesSwitches();
				respAccountPref = requestB.ObtenerDatosPaginaHeader(api_url
						+ linkAccountPreferences, valueB, session);
				Log.e("respFinal", respAccountPref);
			} catch (Exception e) {
				failpost = true;
			}
			return failpost;
		}

		protected void onPostExecute(Boolean result) {
			// The toast appears only when both requests succeeded, since result is true on
			// failure.
			if (!result) {
				showUpdateMessage();
			}
		}
	}
	// *********************************FIN
	// TAREA****************************************************************************//
	public static List<NameValuePair> getPreferencesSwitches() {
		// Every flag is always sent, "0" unless its switch is checked.
		BasicNameValuePair notifyEnvoyPoints = new BasicNameValuePair(
				"notifyEnvoyPoints", "0");
		BasicNameValuePair notifyEvents = new BasicNameValuePair(
				"notifyEvents", "0");
		BasicNameValuePair notifyProducts = new BasicNameValuePair(
				"notifyProducts", "0");
		BasicNameValuePair notifyPoints = new BasicNameValuePair(
				"notifyPoints", "0");
		BasicNameValuePair notifyPromotions = new BasicNameValuePair(
				"notifyPromotions", "0");
		BasicNameValuePair notifyPurchases = new BasicNameValuePair(
				"notifyPurchases", "0");
		List<NameValuePair> listValue = new ArrayList<NameValuePair>();

		if (envoy.isChecked()) {
			Log.e("msj", "entre");
			notifyEnvoyPoints = new BasicNameValuePair("notifyEnvoyPoints", "1");
		}
		if (events.isChecked()) {
			Log.e("msj", "entre");
			notifyEvents = new BasicNameValuePair("notifyEvents", "1");
		}
		if (products.isChecked()) {
			Log.e("msj", "entre");
			notifyProducts = new BasicNameValuePair("notifyProducts", "1");
		}
		if (points.isChecked()) {
			Log.e("msj", "entre");
			notifyPoints = new BasicNameValuePair("notifyPoints", "1");
		}
		if (promotions.isChecked()) {
			Log.e("msj", "entre");
			notifyPromotions = new BasicNameValuePair("notifyPromotions", "1");
		}
		if (purchases.isChecked()) {
			Log.e("msj", "entre");
			notifyPurchases = new BasicNameValuePair("notifyPurchases", "1");
		}
		listValue.add(notifyEnvoyPoints);
		listValue.add(notifyEvents);
		listValue.add(notifyProducts);
		listValue.add(notifyPoints);
		listValue.add(notifyPromotions);
		listValue.add(notifyPurchases);

		// Child i shows region first + i; the children past the last region are the footer.
		int first = lstRegions.getFirstVisiblePosition();
		int totalItems = shownRegionRows();
		// When all regions are on, no "regionIds" pair is sent.
		if (allRegions.isChecked()) {

		} else {
			ArrayList<String> selected = new ArrayList<String>();
			for (int i = 0; i < totalItems; i++) {
				RelativeLayout lay = (RelativeLayout) lstRegions.getChildAt(i);
				Switch swA = (Switch) lay.getChildAt(0);

				if (swA.isChecked() == true) {
					Container_Regions regs = regions.get(first + i);
					selected.add(regs.getId());
				}
			}
			// Checked rows with ids 3 and 7 give "[3,7]".
			String arrayDef = "[";

			if (selected.size() > 0) {
				for (int count = 0; count < selected.size(); count++) {
					arrayDef += selected.get(count);
					if (count == selected.size() - 1) {
						arrayDef += "]";
					} else {
						arrayDef += ",";
					}
				}
				listValue.add(new BasicNameValuePair("regionIds", arrayDef));
			} else {
				arrayDef = "";
				// No region checked sends an empty "regionIds" value.
				listValue.add(new BasicNameValuePair("regionIds", ""));
			}
			Log.e("array", arrayDef);

		}
		return listValue;
	}
	
	public static void showUpdateMessage(){
		Toast.makeText(ctx.getApplicationContext(), R.string.Preferences_Updated, Toast.LENGTH_LONG).show();
	}
	/**
	 * Deletes the local database so the next launch has no stored device session.
	 */
	public void CloseSession(){
		BDKure usdbh =
				new BDKure(ctx, null);
		SQLiteDatabase db;
		db = usdbh.getWritableDatabase();
		try{
			// deleteDatabase removes the whole FusionDB file together with its journal files.
			ctx.deleteDatabase("FusionDB");

		} catch (Exception e){
			Log.e("Error de sesion",""+e);
		}
		db.close();
		
	}
	
	
}
