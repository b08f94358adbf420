/*
 * Runs the home screen: it draws the member card, shows point balances and tile badges, and keeps
 * a local SQLite copy of the server feeds. InitMaster and pull-to-refresh read the cached account
 * row, draw the card with PonerImg and load the sponsor image. When a network is up, MyTask
 * authenticates the device and chains MyTask2 to refresh the account, and HttpAsincrono downloads
 * and parses every feed. Parsers ask an isUpdated* helper, which deletes a stale row before the
 * new one is inserted. The since_* cursors are loaded from TablaDatosUntil before they go into
 * request URLs, and each parser saves the new cursor back.
 */
package com.cynoro.fusion;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ContentProviderOperation;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.OperationApplicationException;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.location.Location;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.os.RemoteException;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds;
import android.support.design.widget.Snackbar;
import android.support.v4.app.FragmentManager;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.messaging.FirebaseMessaging;
import com.cynoro.libraries.fusion.BDKure;
import com.cynoro.libraries.fusion.Container_Patrocinadores;
import com.cynoro.libraries.fusion.GeoposicionAmetros;
import com.cynoro.libraries.fusion.ManejadorHttp;
import com.cynoro.libraries.fusion.TablaUsuario;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Activity for the home screen. Other classes can read its static fields (active, session,
 * api_url, URL_Patrocinadores, contexto_Main, valor). session is written on the main thread by
 * MyTask and on background threads by HttpAsincrono and SenIDNotification.
 */
public class MainKure extends AppCompatActivity {

	/**
	 * Root layout found as R.id.RLPadre; snackbar() anchors its message to it.
	 */
	RelativeLayout coordinatorLayout;

	TextView txtSo;
	TextView txtE;
	TextView txtForum;
	TextView txtL;
	TextView txtEn;
	TextView txtSt;


	/**
	 * Tile badges. HttpAsincrono.onPostExecute fills and shows the first four. Each tile's click
	 * handler marks its items as shown and then hides its badge. btn_hidden is a text view that
	 * opens the profile screen, like btnPerfil.
	 */
	TextView CounterStore, CounterNewProduct, CounterEvent, CounterPromo, CounterActivity ,btn_hidden;


	Typeface myTypeface;

	TextView txtPromo, txtActivities, txtNewP;

	/**
	 * Shows the card bitmap that DrawCard_Guardar_Img composes in PonerImg; tapping it opens
	 * Evento_imagen with the raw scanCode.
	 */
	ImageView btnCard;
	/**
	 * dialog is created in onCreate and dismissed on the failure paths. Every
	 * HttpAsincrono.onPreExecute replaces dialogo, so when two syncs overlap the field points at
	 * the newer one.
	 */
	ProgressDialog dialog, dialogo;
	ImageView btnPerfil;

	FragmentManager fm = getSupportFragmentManager();

	RelativeLayout btnQR;
	RelativeLayout btnPromotions;
	RelativeLayout btnNewPro;
	RelativeLayout btnEvents;
	RelativeLayout btnSocial;
	RelativeLayout btnForums;
	RelativeLayout btnStores;
	RelativeLayout btnMyActivities;
	RelativeLayout btnLoyalty;
	RelativeLayout btnEnvoy;

	/**
	 * Shows the sponsor image whose section is "main"; Patrociadores hides it when no image comes
	 * back.
	 */
	ImageView Patrocinador_main;
	ProgressBar pb2;
	TextView lblLoyalty, lblEnvoy;

	// backend
	private String link_categories_events = "category?format=json";
	/**
	 * Paths relative to url_api. Those ending in since= get the matching since_* cursor appended
	 * at request time: with since_promo "0", the request is promotion?format=json&since=0. The
	 * products path always asks for since=0.
	 */
	private String link_events = "event?format=json";
	private String link_businnes = "store?format=json";
	private String link_promotions = "promotion?format=json&since=";
	private String link_products = "product/new?format=json&since=0";
	String linkRedeem = "account/giftcard?format=json&since=";
	String linkActivity = "activity?format=json&since=";
	String link_EnvoyInvite = "account/envoy/invites?format=json&since=";

	/**
	 * Authentication path. Posting deviceId and deviceKey returns JSON whose sessionId becomes the
	 * session for the other calls.
	 */
	String Auth = "device/auth?format=json";
	String link_get_account = "account?format=json";
	String link_activities = "activity?format=json";
	/**
	 * Sponsor list URL, read from resources in onCreate; Patrociadores fetches it with a plain
	 * GET.
	 */
	public static String URL_Patrocinadores;


	/**
	 * Sponsor entries parsed by Patrociadores. Each run appends to the list and nothing in this
	 * class clears it, so entries from earlier runs stay and are looped over again.
	 */
	public static List<Container_Patrocinadores> valor = new ArrayList<Container_Patrocinadores>();

	/**
	 * Sync cursors loaded by getUntils from TablaDatosUntil. Each is appended to its URL and is
	 * also the WHERE value the matching saveSince* method uses to find the row to overwrite. They
	 * must therefore hold the stored value when a parser runs.
	 */
	String since_promo = "";
	String since_acti = "";
	String since_giftcard = "";
	String since_envoyInvite = "";

	/**
	 * Set from requiresNotificationSetup in the auth response; false when that key is missing or
	 * not a boolean.
	 */
	boolean isRequireSetUpNotification = false;

	AsyncTask<Void, Void, Void> mRegisterTask;

	/**
	 * deviceId/deviceKey pair for the auth POST. getInfoCurrrentAccount clears and refills it
	 * right before starting MyTask, which reads it on a background thread.
	 */
	List<NameValuePair> val = new ArrayList<NameValuePair>();
	public static String api_url;
	/**
	 * Session id shared across the tasks. SenIDNotification asks getSessionCookie for a new one
	 * when this is null or empty.
	 */
	public static String session = "";
	/**
	 * Set at the end of onCreate to the application context, so this static does not hold on to
	 * the activity itself.
	 */
	public static Context contexto_Main;

	/**
	 * Same resource value as the static api_url. Request URLs built inside this class use this
	 * field, while getSessionCookie uses api_url.
	 */
	String url_api = "";
	String universidad = "";

	/**
	 * Client shared by HttpAsincrono's feed requests; the other tasks create their own
	 * ManejadorHttp.
	 */
	ManejadorHttp http = new ManejadorHttp();

	String CadenaJson;

	/**
	 * Set by DrawCard_Guardar_Img: true when the card or account photo could not be loaded and a
	 * bundled drawable was drawn instead.
	 */
	boolean isCardNull = true;
	boolean isPhotoAccountNull = true;

	// current account data
	String scanCode;
	/**
	 * Account fields filled from the TablaDatosUser row by getAccountInfoWithoutInternet or
	 * getAccountInfo, then read by PonerImg. scanCode holds the CardNumber column as stored.
	 * card_number is that column's cardNumber member when the column holds JSON; otherwise it
	 * keeps its previous value.
	 */
	String card_number;
	String firstname;
	String lastname;
	String url_card;
	String card_type;
	String url_photo_account;
	/**
	 * Registration year, taken from RegisteredOn by the account readers.
	 */
	String year;
	/**
	 * Written by PonerImg.doInBackground and handed to btnCard in onPostExecute.
	 */
	Bitmap FotoUsuario;
	boolean haveNewEvents = false;
	SwipeRefreshLayout swipeLayout;

	/**
	 * Device credentials from TablaDatosSessionDevice, loaded by getAccountParameters. They stay
	 * "" until that table has a row.
	 */
	private String deviceId = "";
	private String deviceKey = "";

	/**
	 * Last known position, read in onCreate. Both stay 0.0 when no fix is cached: the null
	 * Location throws inside the try and the exception is ignored.
	 */
	Double lastLat = 0.0;
	Double lastLong = 0.0;

	boolean DescargarCalendario = false;
	boolean DescargarBusiness = false;
	boolean DescargarCat = false;

	/**
	 * True from onStart until onDestroy.
	 */
	static boolean active;

	/**
	 * Receiver with an empty onReceive. onDestroy unregisters it inside a try because
	 * unregisterReceiver throws IllegalArgumentException for a receiver that was never registered.
	 */
	private final BroadcastReceiver mHandleMessageReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
		}
	};

	/**
	 * Binds every view, gives the labels the asset typeface (bold for tile titles), wires each
	 * tile to its screen, and finally calls InitMaster. InitMaster must come after swipeLayout is
	 * assigned, because it posts to that view.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		url_api = getString(R.string.url_api_kure);
		// Both typefaces are loaded from the same asset name, so labels and badges share one font.
		Typeface tipografia = Typeface.createFromAsset(this.getAssets(), getString(R.string.mainall));
		Typeface tipografia2 = Typeface.createFromAsset(this.getAssets(), getString(R.string.mainall));

		setContentView(R.layout.activity_main_kure);
		URL_Patrocinadores = getString(R.string.img_patrocinadores);
		api_url = getString(R.string.url_api_kure);
		coordinatorLayout =  (RelativeLayout)findViewById(R.id.RLPadre);
		myTypeface = tipografia;

		dialog = new ProgressDialog(this);

		txtActivities = (TextView) findViewById(R.id.txtActivities);
		txtActivities.setTypeface(tipografia);
		txtForum = (TextView) findViewById(R.id.txtForum);
		txtForum.setTypeface(tipografia);
		txtNewP = (TextView) findViewById(R.id.txtNew);
		txtNewP.setTypeface(tipografia, Typeface.BOLD);
		txtE = (TextView) findViewById(R.id.txtEvents);
		txtE.setTypeface(tipografia, Typeface.BOLD);
		txtSt = (TextView) findViewById(R.id.txtStore);
		txtSt.setTypeface(tipografia, Typeface.BOLD);
		txtSo = (TextView) findViewById(R.id.txtSocial);
		txtSo.setTypeface(tipografia);
		txtPromo = (TextView) findViewById(R.id.txtPromos);
		txtPromo.setTypeface(tipografia, Typeface.BOLD);
		lblEnvoy = (TextView) findViewById(R.id.lblEnvoy);
		lblEnvoy.setTypeface(tipografia);
		lblLoyalty = (TextView) findViewById(R.id.lblpointsL);
		lblLoyalty.setTypeface(tipografia);

		txtEn = (TextView) findViewById(R.id.txtEnvoy);
		txtEn.setTypeface(tipografia2);
		txtL = (TextView) findViewById(R.id.txtLoyalty);
		txtL.setTypeface(tipografia2);
		btn_hidden = (TextView) findViewById(R.id.btn_hidden);

		CounterEvent = (TextView) findViewById(R.id.imgNotificationEvent);
		CounterEvent.setTypeface(tipografia2);
		CounterStore = (TextView) findViewById(R.id.imgNotificationStores);
		CounterStore.setTypeface(tipografia2);
		CounterPromo = (TextView) findViewById(R.id.imgNotificationPromotions);
		CounterPromo.setTypeface(tipografia2);
		CounterNewProduct = (TextView) findViewById(R.id.imgNotificationProduct);
		CounterNewProduct.setTypeface(tipografia2);
		CounterActivity = (TextView) findViewById(R.id.imgNotificationActivities);
		CounterActivity.setTypeface(tipografia2);

		btnQR = (RelativeLayout) findViewById(R.id.RL_QR);
		btnPromotions = (RelativeLayout) findViewById(R.id.RL_promotions);
		btnSocial = (RelativeLayout) findViewById(R.id.RL_social);
		btnForums = (RelativeLayout) findViewById(R.id.RL_forums);
		btnNewPro = (RelativeLayout) findViewById(R.id.RLnew_product);
		btnStores = (RelativeLayout) findViewById(R.id.RL_Stores);
		btnEvents = (RelativeLayout) findViewById(R.id.RL_Events);
		btnCard = (ImageView) findViewById(R.id.imagenP);
		btnPerfil = (ImageView) findViewById(R.id.imageEdit);
		btnMyActivities = (RelativeLayout) findViewById(R.id.RL_my_activities);
		btnLoyalty = (RelativeLayout) findViewById(R.id.RLMyL_points);
		btnEnvoy = (RelativeLayout) findViewById(R.id.RLMy_points);
		Patrocinador_main = (ImageView) findViewById(R.id.imageQR);
		// ProgressBar
		pb2 = (ProgressBar) findViewById(R.id.progressBar2);
		pb2.setVisibility(View.GONE);
		// Reads the last cached fix and then stops position updates; this screen never requests a
		// live position.
		Location ubi = GeoposicionAmetros.ObtenerUltimaInstanciaPosicion(this);
		try {
			lastLat = ubi.getLatitude();
			lastLong = ubi.getLongitude();

		} catch (Exception ex) {
		}
		GeoposicionAmetros.StopPosiciones();

		// The forums and social tiles both open VistaWeb with a fixed address in the "Link" extra.
		btnForums.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent vistaweb = new Intent(MainKure.this, VistaWeb.class);
				vistaweb.putExtra("Link", "http://retailer.example/resources/community/");
				startActivity(vistaweb);
			}
		});

		// Request code 15: when the profile screen returns RESULT_OK, onActivityResult reruns
		// InitMaster.
		btnPerfil.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				Intent perfil = new Intent(MainKure.this, Perfil.class);
				startActivityForResult(perfil,15);
			}
		});

		btn_hidden.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				Intent perfil = new Intent(MainKure.this, Perfil.class);
				startActivityForResult(perfil,15);
			}
		});

		// getCurrentEvents(true) marks every counted event as shown before the calendar opens, so
		// the next sync's badge counts only events that arrive later. Stores, promotions and new
		// products follow the same pattern.
		btnEvents.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				getCurrentEvents(true);
				CounterEvent.setVisibility(View.GONE);
				Intent eventos = new Intent(MainKure.this, Calendario.class);
				startActivity(eventos);

			}
		});

		btnStores.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				getCurrentStores(true);
				CounterStore.setVisibility(View.GONE);

				Intent stores = new Intent(MainKure.this, category_store.class);
				startActivity(stores);
			}
		});

		// Passes the stored CardNumber text, not the parsed card_number, as "idu".
		btnCard.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				Intent imagenes = new Intent(getApplicationContext(),
						Evento_imagen.class);
				imagenes.putExtra("idu", scanCode);
				startActivity(imagenes);
			}
		});

		btnSocial.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent vistaweb = new Intent(MainKure.this, VistaWeb.class);
				vistaweb.putExtra("Link", "http://retailer.example/resources/");
				startActivity(vistaweb);
			}
		});

		btnPromotions.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				getCurrentPromotions(true);
				CounterPromo.setVisibility(View.GONE);

				Intent promo = new Intent(MainKure.this, Promotions.class);
				startActivity(promo);
			}
		});

		btnNewPro.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				getCurrentProducts(true);
				CounterNewProduct.setVisibility(View.GONE);

				Intent newProducts = new Intent(MainKure.this, Products_catalog.class);
				startActivity(newProducts);
			}
		});

		//refresh layout
		swipeLayout = (SwipeRefreshLayout) findViewById(R.id.swipe_container);
		swipeLayout.setColorSchemeResources(android.R.color.holo_red_light, android.R.color.holo_blue_light,
				android.R.color.holo_green_light, android.R.color.holo_orange_light);
		// When online, the account refresh (MyTask, then MyTask2) redraws the card and
		// HttpAsincrono syncs the feeds; HttpAsincrono.onPostExecute stops the spinner. When
		// offline, only the cached card and sponsor image are loaded, and PonerImg stops the
		// spinner.
		swipeLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
			@Override
			public void onRefresh() {

				swipeLayout.setRefreshing(true);
				if (isOnline() == true) {

					getAccountInfoWithoutInternet();
					getInfoCurrrentAccount();
					new HttpAsincrono().execute("");
					new Patrociadores().execute("");

				} else {
					snackbar();
					getAccountInfoWithoutInternet();
					new PonerImg().execute("");
					new Patrociadores().execute("");
				}

			}
		});

		// The loyalty and envoy screens receive the balances as currently shown on the labels.
		// They also get a "condition" flag: true for loyalty, false for envoy.
		btnLoyalty.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				String loyalty = txtL.getText().toString();
				String envoy = txtEn.getText().toString();
				Intent get_condition = new Intent(MainKure.this, Loyalty_points_new.class);
				get_condition.putExtra("condition", true);
				get_condition.putExtra("loyalty", loyalty);
				get_condition.putExtra("envoy", envoy);
				startActivity(get_condition);
			}
		});

		// Request code 10: a RESULT_OK return reruns InitMaster so the balances and card are
		// fetched again.
		btnEnvoy.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				String loyalty = txtL.getText().toString();
				String envoy = txtEn.getText().toString();
				Intent envoy_intent = new Intent(MainKure.this, Envoy_points.class);
				envoy_intent.putExtra("condition", false);
				envoy_intent.putExtra("loyalty", loyalty);
				envoy_intent.putExtra("envoy", envoy);
				startActivityForResult(envoy_intent,10);
			}
		});
		btnMyActivities.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				Intent wallet = new Intent(MainKure.this, Wallet.class);
				startActivity(wallet);
			}

		});

		// Starts the first load. contexto_Main is set afterwards, but the runnable InitMaster
		// posts only runs once onCreate has returned to the main looper.
		InitMaster();
		contexto_Main = getApplicationContext();

	}

	/**
	 * Returns the device's default zone id, such as "Europe/Madrid". The two log lines only print
	 * its short and long display names.
	 */
	public String getTimeZone() {
		TimeZone tz = TimeZone.getDefault();
		Log.d("TimeZone", "TimeZone   " + tz.getDisplayName(false, TimeZone.SHORT, Locale.getDefault()) + "   ,Timezon id : " + tz.getID());
		Log.d("TimeZone true", "TimeZone   " + tz.getDisplayName(true, TimeZone.LONG, Locale.getDefault()) + "   ,Timezon id : " + tz.getID());
		return tz.getID();
	}

	/**
	 * Reads date as UTC in the yyyy-MM-dd HH:mm:ss layout and formats the same instant in
	 * timezone. A value ending 18:30:00 with "Asia/Kolkata" (always +05:30) comes back ending
	 * 00:00:00 on the next day. Unparseable input is returned unchanged. TimeZone.getTimeZone
	 * falls back to GMT for an unknown id, so the text then comes back as it was.
	 */
	public String ConvertToTimeZone(String timezone, String date) {
		String dateToReturn = date;

		SimpleDateFormat sdf = null;

		try {

			sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());
			sdf.setTimeZone(TimeZone.getTimeZone("UTC"));

			Date GMTDate = null;

			GMTDate = sdf.parse(date);
			Log.e("date in UTC", GMTDate.toString());

			TimeZone myTimeZone = TimeZone.getTimeZone(timezone);

			SimpleDateFormat sdf_ = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());
			sdf_.setTimeZone(myTimeZone);

			dateToReturn = sdf_.format(GMTDate);

		} catch (Exception ex) {

			dateToReturn = date;
		}

		return dateToReturn;

	}

	/**
	 * Posting to swipeLayout lets setRefreshing(true) take effect once the view is attached.
	 * Online, Delete() first wipes the calendar table so the sync inserts every event again. Then
	 * the card, sponsor image, feed sync, account refresh, topic subscription and push-token
	 * registration are all started. Offline, the snackbar is shown and only cached data is drawn.
	 */
	public void InitMaster() {

		swipeLayout.post(new Runnable() {

			@Override
			public void run() {
				swipeLayout.setRefreshing(true);
				if (isOnline() == true) {
					Log.e("conection", "online");
					getAccountInfoWithoutInternet();
					Delete();
					new PonerImg().execute("");
					new Patrociadores().execute("");
					new HttpAsincrono().execute("");

					getInfoCurrrentAccount();
					// subscribe to tag
					FirebaseMessaging.getInstance().subscribeToTopic("wea");
					new SenIDNotification().execute("");
				} else {
					Log.e("conection", "offline");
					snackbar();

					getAccountInfoWithoutInternet();

					new PonerImg().execute("");
					new Patrociadores().execute("");
				}

			}
		});

	}

	/**
	 * Long snackbar whose action opens the Wi-Fi settings screen; it does not retry by itself.
	 * Text colours are changed through the support library's snackbar_text view.
	 */
	public void snackbar()
	{
		final Snackbar snackbar = Snackbar
				.make(coordinatorLayout, "No internet connection!", Snackbar.LENGTH_LONG)
				.setAction("RETRY", new View.OnClickListener() {
					@Override
					public void onClick(View view) {
						Intent i = new Intent(android.provider.Settings.ACTION_WIFI_SETTINGS);
						startActivity(i);
					}
				});

		// Changing action button text color
		snackbar.setActionTextColor(Color.WHITE);

		// Changing message text color
		View sbView = snackbar.getView();
		TextView textView = (TextView) sbView.findViewById(R.id.snackbar_text);
		textView.setTextColor(Color.WHITE);


		snackbar.show();
	}

	/**
	 * Only sets active and clears Wallet.isUpdated with a log line; no data is reloaded here.
	 */
	@Override
	public void onStart() {
		super.onStart();

		active = true;
		Log.e("main", "activo");

		if (Wallet.isUpdated == true) {
			Wallet.isUpdated = false;

			Log.e("mensaje", "disparado por wallet");

		}

	}

	public void ShowMessage() {
		Toast.makeText(this, getString(R.string.There_unexpected_error), Toast.LENGTH_LONG).show();
	}

	/**
	 * The name is appended directly to the folder string. It therefore matches the file that
	 * GetImageSD and the download methods use only when path_imgs ends with a separator. A missing
	 * file is ignored.
	 */
	public void EliminarFotoTemporal(String nombre_imagen) {
		File file = new File(Environment.getExternalStorageDirectory()
				+ getString(R.string.resources_kure) + getString(R.string.path_imgs) + nombre_imagen);

		if (file.exists()) {
			if (file.delete()) {
				System.out.println("file Deleted :" + nombre_imagen);
			} else {
				System.out.println("file not Deleted :" + nombre_imagen);
			}
		}
	}

	/**
	 * Deletes the single account row (ID 1). Only when a row was removed does it also delete
	 * cached images, passing the whole stored url_card and url_photo_account values as file names.
	 * A null field throws inside its try and is reset to "".
	 */
	public void DeleteOldInfoAccount() {
		// borrar datos de la cuenta

		BDKure bd = new BDKure(this, null);
		SQLiteDatabase db = bd.getWritableDatabase();

		int filasAfectadas = db.delete("TablaDatosUser", "ID=1", null);
		if (filasAfectadas > 0) {
			// elimina la imagen del SD Card;
			try {
				if (url_card.equals("")) {
				} else {
					EliminarFotoTemporal(url_card);
				}
			} catch (Exception ex) {
				url_card = "";
			}
			try {
				if (url_photo_account.equals("")) {

				} else {
					EliminarFotoTemporal(url_photo_account);
				}
			} catch (Exception ex) {
				url_photo_account = "";
			}

		}

		db.close();
	}

	/**
	 * Reloads the device credentials, puts them in the shared val list and starts MyTask. MyTask
	 * authenticates and, on success, chains MyTask2 for the account data.
	 */
	public void getInfoCurrrentAccount() {

		getAccountParameters();

		NameValuePair prrm1 = new BasicNameValuePair("deviceId", deviceId);
		NameValuePair prrm2 = new BasicNameValuePair("deviceKey", deviceKey);

		val.clear();

		val.add(prrm1);
		val.add(prrm2);

		new MyTask().execute();

	}

	/**
	 * The account object and its phone, cardType, firstName, lastName, email, registeredOn and
	 * envoyStatus keys are required. A missing one throws before DeleteOldInfoAccount runs, so the
	 * old row survives and false is returned. Other keys fall back to "". The new row always has
	 * ID "1"; CardNumber holds scanCode, UpdatedOn repeats registeredOn, and FileName is fixed.
	 */
	public boolean SaveAccountData(String resp) {

		String account = "";

		try {
			JSONObject rootObject = new JSONObject(resp);

			account = rootObject.getString("account");

			JSONObject accountObject = new JSONObject(account);

			String phone = accountObject.getString("phone");
			String cardType = accountObject.getString("cardType");
			String firstName = accountObject.getString("firstName");
			String lastName = accountObject.getString("lastName");
			String email = accountObject.getString("email");
			String registeredOn = accountObject.getString("registeredOn");
			String envoyStatus = accountObject.getString("envoyStatus");

			//delete account old info
			DeleteOldInfoAccount();
			String country = "";
			try {
				country = accountObject.getString("country");
			} catch (Exception ex) {
			}
			String state = "";
			try {
				state = accountObject.getString("state");
			} catch (Exception ex) {
			}
			String city = "";
			try {
				city = accountObject.getString("city");
			} catch (Exception ex) {
			}
			String birthDate = "";
			try {
				birthDate = accountObject.getString("birthDate");
			} catch (Exception ex) {
			}
			String skype = "";
			try {
				skype = accountObject.getString("skype");
			} catch (Exception ex) {
			}
			String linkedInUrl = "";
			try {
				linkedInUrl = accountObject.getString("linkedInUrl");
			} catch (Exception ex) {
			}
			String twitterUrl = "";
			try {
				twitterUrl = accountObject.getString("twitterUrl");
			} catch (Exception ex) {
			}
			String facebookUrl = "";
			try {
				facebookUrl = accountObject.getString("facebookUrl");
			} catch (Exception ex) {
			}
			String altPhone = "";
			try {
				altPhone = accountObject.getString("altPhone");
			} catch (Exception ex) {
			}
			String imageUrl = "";
			try {
				imageUrl = accountObject.getString("imageUrl");
			} catch (Exception ex) {
			}
			String cardImageUrl = "";
			try {
				cardImageUrl = accountObject.getString("cardImageUrl");
				Log.e("IMAGEN", cardImageUrl);
			} catch (Exception ex) {
			}

			// This local shadows the scanCode field. The field is refreshed only when
			// getAccountInfoWithoutInternet reads the row back.
			String scanCode = "";
			try {
				scanCode = accountObject.getString("scanCode");
			} catch (Exception ex) {
			}

			BDKure bd = new BDKure(this, null);
			SQLiteDatabase db = bd.getWritableDatabase();
			ContentValues values = new ContentValues();

			values.put("ID", "1");
			values.put("FirstName", firstName);
			values.put("LastName", lastName);
			values.put("CardNumber", scanCode);
			values.put("CardImageUrl", cardImageUrl);
			values.put("CardType", cardType);
			values.put("ImageUrl", imageUrl);
			values.put("FileName", "photo_account.png");
			values.put("RegisteredOn", registeredOn);
			values.put("UpdatedOn", registeredOn);
			values.put("BirthDate", birthDate);
			values.put("Email", email);
			values.put("Phone", phone);
			values.put("AltPhone", altPhone);
			values.put("Facebook", facebookUrl);
			values.put("Twitter", twitterUrl);
			values.put("LinkedIn", linkedInUrl);
			values.put("Skype", skype);
			values.put("EnvoysStatus", envoyStatus);
			values.put("City", city);
			values.put("State", state);
			values.put("Country", country);

			// insert reports a failure as -1 instead of throwing. So true here means the JSON was
			// read and the old row deleted.
			db.insert("TablaDatosUser", null, values);

			db.close();

			return true;

		} catch (JSONException e) {
			e.printStackTrace();
			return false;
		}
	}

	/**
	 * True when the active network is connected or connecting. Any network type counts, and
	 * reaching the server is not checked.
	 */
	public boolean isOnline() {

		ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
		boolean r = false;
		if (cm != null) {
			NetworkInfo networkInfo = cm.getActiveNetworkInfo();
			if (networkInfo != null && networkInfo.isConnectedOrConnecting()) {
				return true;
			}
		} else {
			Log.e("Sin Internet", Boolean.toString(isOnline()));
		}
		return r;
	}

	/**
	 * Loads the row with ID '1' into the account fields without touching cached files. When no row
	 * exists it returns false and leaves the fields as they were. MyTask2 and the start-up paths
	 * call it before PonerImg, which draws from these fields.
	 */
	public boolean getAccountInfoWithoutInternet() {

		// Buscamos los datos del usuario
		BDKure bd = new BDKure(this, null);
		SQLiteDatabase db = bd.getReadableDatabase();

		String selectQuery = "SELECT FirstName,LastName,CardNumber,CardImageUrl,CardType,ImageUrl,RegisteredOn FROM TablaDatosUser WHERE ID='1'";
		Cursor c = db.rawQuery(selectQuery, null);

		if (c.moveToFirst()) {
			firstname = c.getString(0);
			lastname = c.getString(1);
			scanCode = c.getString(2);
			// The CardNumber column may hold JSON; when it does not parse, card_number keeps its
			// earlier value.
			try {
				JSONObject auth = new JSONObject(scanCode);
				card_number = auth.getString("cardNumber");
			} catch (Exception ex) {
			}
			url_card = c.getString(3);
			card_type = c.getString(4);
			url_photo_account = c.getString(5);

			Log.e("imgurl", url_photo_account + " - " + url_card);

			String[] tmp = null;

			try {
				tmp = url_card.split("/");
			} catch (Exception ex) {
			}

			try {
				if (tmp[tmp.length - 1].equals("")) {

				} else {
				}
			} catch (Exception ex) {

			}

			try {
				tmp = url_photo_account.split("/");
			} catch (Exception ex) {
			}

			try {
				if (tmp[tmp.length - 1].equals("")) {

				} else {
				}
			} catch (Exception ex) {

			}


			// Only the year is kept: "YYYY-MM-DDThh:mm:ss" splits on "-" into "YYYY", "MM" and
			// "DDThh:mm:ss".
			String[] datetime = c.getString(6).split("-");

			year = datetime[0];

			db.close();
			return true;
		} else {

			db.close();
			return false;
		}
	}

	/**
	 * Same read as getAccountInfoWithoutInternet, but it also deletes the cached card and photo
	 * files, named by each URL's last segment, so the next GetImageSD call downloads them again.
	 * For a value ending in /img/card.png, the file card.png is removed.
	 */
	public boolean getAccountInfo() {

		// Buscamos los datos del usuario
		BDKure bd = new BDKure(this, null);
		SQLiteDatabase db = bd.getReadableDatabase();

		String selectQuery = "SELECT FirstName,LastName,CardNumber,CardImageUrl,CardType,ImageUrl,RegisteredOn FROM TablaDatosUser WHERE ID='1'";
		Cursor c = db.rawQuery(selectQuery, null);

		if (c.moveToFirst()) {
			firstname = c.getString(0);
			lastname = c.getString(1);
			scanCode = c.getString(2);
			try {
				JSONObject auth = new JSONObject(scanCode);
				card_number = auth.getString("cardNumber");
			} catch (Exception ex) {
			}
			url_card = c.getString(3);
			card_type = c.getString(4);
			url_photo_account = c.getString(5);

			Log.e("imgurl", url_photo_account + " - " + url_card);

			String[] tmp = null;

			try {
				tmp = url_card.split("/");
			} catch (Exception ex) {
			}

			try {
				if (!tmp[tmp.length - 1].equals("")) {
					EliminarFotoTemporal(tmp[tmp.length - 1]);
				}
			} catch (Exception ex) {

			}

			try {
				tmp = url_photo_account.split("/");
			} catch (Exception ex) {
			}

			try {
				if (!tmp[tmp.length - 1].equals("")) {
					EliminarFotoTemporal(tmp[tmp.length - 1]);
				}
			} catch (Exception ex) {

			}

			String[] datetime = c.getString(6).split("-");

			year = datetime[0];

			db.close();
			return true;
		} else {

			db.close();
			return false;
		}
	}

	/**
	 * Asks before syncing: "Yes" starts a full HttpAsincrono run, and "No, Thanks" closes the
	 * dialog.
	 */
	public void ShowDialogUpdate() {
		final ProgressDialog dialog = new ProgressDialog(MainKure.this);
		dialog.setMessage("Update Content??");
		dialog.setCancelable(true);


		dialog.setButton(ProgressDialog.BUTTON_POSITIVE, "Yes", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {


				new HttpAsincrono().execute(url_api + link_events);
			}
		});
		dialog.setButton(ProgressDialog.BUTTON_NEGATIVE, "No, Thanks", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {


				dialog.dismiss();
			}
		});

		dialog.show();

	}

	/**
	 * Reads the first TablaDatosSessionDevice row. When the table is empty, deviceId and deviceKey
	 * keep their previous values.
	 */
	public void getAccountParameters() {
		BDKure bd = new BDKure(this, null);
		SQLiteDatabase db = bd.getReadableDatabase();

		String selectQuery = "SELECT DeviceId,DeviceKey FROM TablaDatosSessionDevice";
		Cursor c = db.rawQuery(selectQuery, null);

		if (c.moveToFirst()) {
			deviceId = c.getString(0);
			deviceKey = c.getString(1);
		}

		Log.e("llaves", deviceId);

		db.close();
	}

	/* THIS LINES IS FOR REGION BITMAP DRAWABLE */

	public Bitmap GetImageSD(String urlImage) {
		// Takes the last "/" segment of urlImage as the file name and looks for it in the image
		// cache folder. A missing or undecodable file triggers getPhotoAccount, which downloads
		// and caches it. Any other exception, including a null urlImage, returns null, and
		// DrawCard_Guardar_Img then uses a bundled drawable.
		Bitmap bitmap = null;

		try {
			String[] urlimgg = urlImage.split("/");
			String nombreImagen = urlimgg[urlimgg.length - 1];

			File file = new File(Environment.getExternalStorageDirectory() + getString(R.string.resources_kure) + getString(R.string.path_imgs), nombreImagen);

			InputStream streamIn;
			try {
				streamIn = new FileInputStream(file);
				bitmap = BitmapFactory.decodeStream(streamIn);
				// An empty or broken cache file counts as missing, so the image is fetched again.
				if (bitmap == null) {
					throw new FileNotFoundException(nombreImagen);
				}
				Log.e("IMG", "Se obtuvo la imagen desde el SD");

			} catch (FileNotFoundException e) {
				bitmap = getPhotoAccount(urlImage);
			}
		} catch (Exception ex) {
			bitmap = null;
		}

		return bitmap;
	}


	/**
	 * Downloads the image and writes it as PNG under the URL's last path segment, whatever the
	 * original format, so GetImageSD finds it next time. A failed request or a body that does not
	 * decode writes no file and returns null.
	 */
	public Bitmap getPhotoAccount(String url) {
		Bitmap imagenBitmap = null;
		HttpURLConnection con = null;
		InputStream is = null;

		Log.e("img link", url);

		// A URL ending in /img/photo.jpg is cached as photo.jpg, though the bytes written are PNG.
		// String.split drops trailing empty pieces, so a URL ending in "/" uses the segment before
		// that slash.
		String[] urli = url.split("/");
		String nombre_imagen = urli[urli.length - 1];

		Log.e("img name", nombre_imagen);

		try {
			con = (HttpURLConnection) new URL(url).openConnection();
			con.connect();

			is = con.getInputStream();
			imagenBitmap = BitmapFactory.decodeStream(is);
			if (imagenBitmap == null) {
				throw new IOException("not an image: " + url);
			}

			// The folder must already exist. Otherwise FileOutputStream throws
			// FileNotFoundException, which is caught as IOException, and the decoded bitmap is
			// still returned, just not cached.
			File file = new File(Environment.getExternalStorageDirectory() + getString(R.string.resources_kure) + getString(R.string.path_imgs));
			FileOutputStream fo = new FileOutputStream(file + "/" + nombre_imagen);
			imagenBitmap.compress(Bitmap.CompressFormat.PNG, 100, fo);
			fo.flush();
			fo.close();

		} catch (MalformedURLException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		return imagenBitmap;
	}


	/**
	 * Shows the scan text in a dialog. Text containing BEGIN, VCARD or END is checked first and
	 * offered as a .vcf file. Otherwise, text containing MECARD is parsed into the contacts insert
	 * screen. Anything else is shown as plain text.
	 */
	public void ShowResultScan(final String vcard_mecard) {

		AlertDialog.Builder builderSingle = new AlertDialog.Builder(this);
		LayoutInflater inflater = LayoutInflater.from(this);
		View convertView = inflater.inflate(R.layout.result_dialog, null);

		TextView txtResult = (TextView) convertView.findViewById(R.id.txtResult);

		if (vcard_mecard.contains("BEGIN") || vcard_mecard.contains("VCARD") || vcard_mecard.contains("END")) {
			txtResult.setText("Add this VCARD/MeCARD to Contact List");
			txtResult.setTextColor(Color.parseColor("#0000FF"));

			txtResult.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					// The file is named by the current time in milliseconds under the
					// resources_kure folder. If writing fails, the viewer is still launched with
					// that file's URI.
					String name_Vcard = System.currentTimeMillis() + ".vcf";

					File file = new File(Environment.getExternalStorageDirectory()
							+ getString(R.string.resources_kure), name_Vcard);
					try {

						FileWriter writer = new FileWriter(file);

						writer.write(vcard_mecard);

						writer.close();
					} catch (IOException e) {
						e.printStackTrace();
					}

					Intent read_vcf = new Intent(Intent.ACTION_VIEW);
					read_vcf.setDataAndType(Uri.fromFile(file), "text/x-vcard");


					startActivity(read_vcf);
				}
			});

		} else if (vcard_mecard.contains("MECARD")) {
			txtResult.setText("Add this VCARD/MeCARD to Contact List");
			txtResult.setTextColor(Color.parseColor("#0000FF"));

			txtResult.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					// Example: "MECARD:N:X;TEL:1;TEL:2;EMAIL:e;URL:u;;" gives name "X", tels[0]
					// "1", tels[1] "2", email "e" and url "u". Up to five TEL fields are kept, but
					// only the first is passed on. Each field is matched with contains, in the
					// order N:, ADR:, TEL:, EMAIL:, URL:, and the first match wins.
					String mecard = vcard_mecard.replace("MECARD:", "");

					String tels[] = new String[5];
					String group_vcard[] = mecard.split(";");

					String name = "";
					String adr = "";
					String email = "";
					String url = "";

					int pos = 0;


					for (int i = 0; i < group_vcard.length; i++) {


						if (group_vcard[i].contains("N:")) {
							name = group_vcard[i].replace("N:", "");
						} else if (group_vcard[i].contains("ADR:")) {
							adr = group_vcard[i].replace("ADR:", "");
						} else if (group_vcard[i].contains("TEL:")) {

							if (pos < tels.length) {
								tels[pos] = group_vcard[i].replace("TEL:", "");
								pos++;
							}

						} else if (group_vcard[i].contains("EMAIL:")) {
							email = group_vcard[i].replace("EMAIL:", "");
						} else if (group_vcard[i].contains("URL:")) {
							url = group_vcard[i].replace("URL:", "");
						}
					}

					insertNewContact(name, tels[0], email, "", adr, url);
				}
			});


		} else {

			txtResult.setText(vcard_mecard);
		}

		builderSingle.setView(convertView);

		builderSingle.setCancelable(true);
		builderSingle.setTitle(getString(R.string.Scanner_Result));

		builderSingle.create().show();
	}

	/**
	 * Builds a four-step batch. First comes a raw contact with no account. Next, name and
	 * mobile-number rows back-reference the raw contact's result at index 0 (rawContactID is 0
	 * because the list is still empty). Last, an update sets the company column to the email
	 * argument on the Data row whose _ID equals that index. Batch failures are swallowed.
	 */
	public void WritePhoneContact(String contactName, String phone, Context ctx,String email) {
		ArrayList<ContentProviderOperation> ops = new ArrayList<ContentProviderOperation>();
		int rawContactID = ops.size();
		// Add an empty contact.
		ops.add(ContentProviderOperation.newInsert(
				ContactsContract.RawContacts.CONTENT_URI)
				.withValue(ContactsContract.RawContacts.ACCOUNT_TYPE, null)
				.withValue(ContactsContract.RawContacts.ACCOUNT_NAME, null)
				.build());

		// Add the contact name.
		ops.add(ContentProviderOperation.newInsert(
				ContactsContract.Data.CONTENT_URI)
				.withValueBackReference(
						ContactsContract.CommonDataKinds.StructuredName.RAW_CONTACT_ID,
						rawContactID)
				.withValue(ContactsContract.Data.MIMETYPE,
						ContactsContract.CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE)
				.withValue(
						ContactsContract.CommonDataKinds.StructuredName.DISPLAY_NAME,
						contactName).build());

		// Add the phone number.
		ops.add(ContentProviderOperation.newInsert(
				ContactsContract.Data.CONTENT_URI)
				.withValueBackReference(
						ContactsContract.CommonDataKinds.Phone.RAW_CONTACT_ID,
						rawContactID)
				.withValue(ContactsContract.Data.MIMETYPE,
						ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE)
				.withValue(ContactsContract.CommonDataKinds.Phone.NUMBER, phone)
				.withValue(ContactsContract.CommonDataKinds.Phone.TYPE,
						ContactsContract.CommonDataKinds.Phone.TYPE_MOBILE).build());
//add the company
		ops.add(ContentProviderOperation.newUpdate(ContactsContract.Data.CONTENT_URI)
				.withSelection(String.format("%s=?", ContactsContract.Data._ID), new String[]{String.valueOf(rawContactID)})
				.withValue(ContactsContract.CommonDataKinds.Organization.COMPANY, email)
				.build());


		try {
			ContentResolver resolver = ctx.getContentResolver();
			resolver.applyBatch(ContactsContract.AUTHORITY, ops);
		} catch (RemoteException e) {
			// Error adding contact...
		} catch (OperationApplicationException e) {
			// Error adding contact...
		}
	}

	/**
	 * Opens the system contact editor pre-filled instead of writing directly. Phone, email and
	 * website go in as extra data rows; name, company and postal address go in as standard extras.
	 */
	public void insertNewContact(String name, String phones, String emails, String company,String postal,String website) {
		Intent intent = new Intent(Intent.ACTION_INSERT);
		intent.setType(ContactsContract.RawContacts.CONTENT_TYPE);


		intent.putExtra(ContactsContract.Intents.Insert.NAME, name);
		intent.putExtra(ContactsContract.Intents.Insert.COMPANY,company);
		intent.putExtra(ContactsContract.Intents.Insert.POSTAL,postal);

		ArrayList<ContentValues> contactData = new ArrayList<ContentValues>();
		ContentValues row_dt0 = new ContentValues();
		row_dt0.put(ContactsContract.Data.MIMETYPE, CommonDataKinds.Phone.CONTENT_ITEM_TYPE);
		row_dt0.put(CommonDataKinds.Phone.NUMBER, phones);

		contactData.add(row_dt0);

		ContentValues row_dt1 = new ContentValues();
		row_dt1.put(ContactsContract.Data.MIMETYPE, CommonDataKinds.Email.CONTENT_ITEM_TYPE);
		row_dt1.put(CommonDataKinds.Email.DATA, emails);
		contactData.add(row_dt1);

		ContentValues row_dt2 = new ContentValues();
		row_dt2.put(ContactsContract.Data.MIMETYPE, CommonDataKinds.Website.CONTENT_ITEM_TYPE);
		row_dt2.put(CommonDataKinds.Website.URL,website);
		contactData.add(row_dt2);

		intent.putParcelableArrayListExtra(ContactsContract.Intents.Insert.DATA, contactData);
		startActivity(intent);
	}

	/**
	 * Request code 0 is read as a scanner result carrying SCAN_RESULT and SCAN_RESULT_FORMAT
	 * extras. Codes 15 (profile) and 10 (envoy screen) rerun InitMaster. Other codes and cancelled
	 * results only log.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
		super.onActivityResult(requestCode, resultCode, intent);
		if (resultCode == RESULT_OK) {
			Log.e("requestCode","#"+requestCode);
			if (requestCode == 0) {
				String contens = intent.getStringExtra("SCAN_RESULT");
				String format = intent.getStringExtra("SCAN_RESULT_FORMAT");
				//mostrar el resultado
				ShowResultScan(contens);
				Log.e("scan type", format);

			} else if (requestCode == 15) {
				Log.e("mensaje", "descargando nuevos parametros");
					InitMaster();

			}
			else if (requestCode == 10) {
				Log.e("mensaje", "descargando nuevos parametros");
				InitMaster();

			}

		} else if (resultCode == RESULT_CANCELED) {
			Log.e("mensaje", "cancelado");
		}
	}

	/**
	 * Same path rule as EliminarFotoTemporal: the name is appended straight onto the folder
	 * string.
	 */
	public void EliminarFotoUsuario(String nombre_imagen) {
		File file = new File(Environment.getExternalStorageDirectory()
				+ getString(R.string.resources_kure) + getString(R.string.path_imgs) + nombre_imagen);

		if (file.exists()) {
			if (file.delete()) {
				System.out.println("file Deleted :" + nombre_imagen);
			} else {
				System.out.println("file not Deleted :" + nombre_imagen);
			}
		}
	}

	public void actualizarDatos() {
		new HttpAsincrono().execute("");
	}

	/**
	 * Loads balances and draws the card. doInBackground first authenticates inside
	 * getSessionCookie, then requests the activity feed, and finally reads the account fields.
	 * getAccountInfoWithoutInternet must therefore have filled those fields before this task
	 * starts.
	 */
	public class PonerImg extends AsyncTask<String, Void, String> {

		String loyalty;
		String Envoy;

		@Override
		protected String doInBackground(String... params) {

			String response = new ManejadorHttp().ObtenerDatosPaginaGETHeader(url_api+link_activities, getSessionCookie());

			// Index 0 is never filled; indexes 1 and 2 hold the points and envoy balances. When
			// the response cannot be parsed, both come from the cached TablaDatosGiftData row.
			String[] activities_info = getActivityPoints(response);

			Log.e("activity", response);

			FotoUsuario = DrawCard_Guardar_Img(url_photo_account, url_card, firstname + " " + lastname, card_number, card_type, year, myTypeface);


			loyalty = activities_info[1];
			Envoy = activities_info[2];
			return null;
		}

		/**
		 * Online runs leave the spinner to HttpAsincrono.onPostExecute; this task stops it only
		 * when offline.
		 */
		@Override
		protected void onPostExecute(String result) {
			btnCard.setImageBitmap(FotoUsuario);
			txtL.setText(loyalty);
			txtEn.setText(Envoy);

			if (isOnline() == false) {
				swipeLayout.setRefreshing(false);
			}
		}

	}


	/**
	 * Same download-and-cache step as getPhotoAccount: saved as PNG under the URL's last path
	 * segment. Same null result, with no file, on a failure.
	 */
	public Bitmap DownloadImage(String url) {
		Bitmap imagenBitmap = null;
		HttpURLConnection con = null;
		InputStream is = null;

		Log.e("img link", url);

		String[] urli = url.split("/");
		String nombre_imagen = urli[urli.length - 1];

		Log.e("img name", nombre_imagen);


		try {
			con = (HttpURLConnection) new URL(url).openConnection();
			con.connect();

			is = con.getInputStream();
			imagenBitmap = BitmapFactory.decodeStream(is);
			if (imagenBitmap == null) {
				throw new IOException("not an image: " + url);
			}

			// Writes to the same folder as getPhotoAccount, so GetImageSD finds either method's
			// file.
			File file = new File(Environment.getExternalStorageDirectory() + getResources().getString(R.string.resources_kure) + getResources().getString(R.string.path_imgs));
			FileOutputStream fo = new FileOutputStream(file + "/" + nombre_imagen);
			imagenBitmap.compress(Bitmap.CompressFormat.PNG, 100, fo);
			fo.flush();
			fo.close();

		} catch (MalformedURLException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		return imagenBitmap;
	}

	/**
	 * Reads the first row of a separate database, "BDUsuario" version 4, and returns its first
	 * nine columns by position. All nine entries stay null when the table is empty.
	 */
	public String[] CargarDatosUsuario() {
		TablaUsuario datos = new TablaUsuario(this, "BDUsuario", null, 4);

		SQLiteDatabase db = datos.getReadableDatabase();

		Cursor c = db.rawQuery("SELECT * FROM TablaUsuario ", null);

		String[] Datos = new String[9];
		if (c.moveToFirst()) {
			Datos[0] = c.getString(0);
			Datos[1] = c.getString(1);
			Datos[2] = c.getString(2);
			Datos[3] = c.getString(3);
			Datos[4] = c.getString(4);
			Datos[5] = c.getString(5);
			Datos[6] = c.getString(6);
			Datos[7] = c.getString(7);
			Datos[8] = c.getString(8);

		}

		db.close();

		return Datos;
	}

	/**
	 * Composes a 700x466 card. The background is the card image. A circular photo scaled to
	 * 200x200 is drawn at (70,115), covering x 70–270 and y 115–315. Three centred text lines sit
	 * at x 173 and y 360, 380 and 400. Both images come through GetImageSD, so each may trigger a
	 * download; a null image is replaced by a bundled drawable and its *Null flag is set.
	 */
	public Bitmap DrawCard_Guardar_Img(String photo, String card, String name, String number, String Card_type, String year, Typeface font) {

		Bitmap foto = GetImageSD(photo);

		Paint nombre_card = new Paint(Paint.ANTI_ALIAS_FLAG);

		nombre_card.setTextSize(32);
		nombre_card.setTypeface(font);

		nombre_card.setColor(Color.parseColor("#FFFFFF"));
		nombre_card.setTextAlign(Paint.Align.CENTER);

		Paint info_numero = new Paint(Paint.ANTI_ALIAS_FLAG);
		info_numero.setTextSize(32);
		info_numero.setTypeface(font);
		info_numero.setColor(Color.parseColor("#FFFFFF"));

		Paint miembro_desde = new Paint(Paint.ANTI_ALIAS_FLAG);

		miembro_desde.setTextSize(22);
		miembro_desde.setTypeface(font);

		miembro_desde.setColor(Color.parseColor("#FFFFFF"));
		miembro_desde.setTextAlign(Paint.Align.CENTER);

		Paint paint2 = new Paint();
		paint2.setAntiAlias(true);

		if (foto == null) {
			foto = BitmapFactory.decodeResource(getResources(),
					R.drawable.photo_de_perfil);
			isPhotoAccountNull = true;

		} else {
			isPhotoAccountNull = false;
		}

		Bitmap bitm1 = GetImageSD(card);

		if (bitm1 == null) {
			bitm1 = BitmapFactory.decodeResource(getResources(),
					R.drawable.card_front);
			isCardNull = true;
		} else {
			isCardNull = false;
		}

		Bitmap recorte_photo;

		// Takes the largest centred square. A 400x300 photo gives x = 200 − 150 = 50, y = 0 and a
		// 300x300 crop; a 300x400 photo gives x = 0, y = 50.
		if (foto.getWidth() >= foto.getHeight()) {

			recorte_photo = Bitmap.createBitmap(
					foto,
					foto.getWidth() / 2 - foto.getHeight() / 2,
					0,
					foto.getHeight(),
					foto.getHeight()
			);

		} else {

			recorte_photo = Bitmap.createBitmap(
					foto,
					0,
					foto.getHeight() / 2 - foto.getWidth() / 2,
					foto.getWidth(),
					foto.getWidth()
			);
		}

		// The second argument is half the square's side, so a 300x300 crop becomes a 150x150
		// circle before it is scaled up to 200x200.
		Bitmap bitm11 = getCroppedBitmap(recorte_photo, recorte_photo.getHeight() / 2);

		bitm11 = Bitmap.createScaledBitmap(bitm11, 200, 200, true);

		// copy(..., true) gives mutable bitmaps. The card is then drawn onto a fresh bitmap with
		// the scaled card's size and config.
		Bitmap Conver_Bitmap = bitm11.copy(
				bitm11.getConfig(), true);

		Bitmap imagen = Bitmap.createScaledBitmap(bitm1,
				700, 466, true);

		Bitmap Converimagen = imagen.copy(
				imagen.getConfig(), true);

		Bitmap PortCard = Bitmap.createBitmap(Converimagen.getWidth(),
				Converimagen.getHeight(), Converimagen.getConfig());

		Canvas canvas = new Canvas(PortCard);

		canvas.drawBitmap(Converimagen, 0, 0, paint2);

		canvas.drawBitmap(Conver_Bitmap, 70, 115, paint2); // DIBUJO LA FOTO SOBRE LA CARD

		canvas.drawText(name, 173, 360, nombre_card); // SE DIBUJA EL NOMBRE SOBRE LA CARD 173, 360
		canvas.drawText(getString(R.string.Member_since)+" " + year, 173, 380,
				miembro_desde);
		canvas.drawText("No. " + number, 173, 400, miembro_desde);

		return  PortCard;
	}

	/**
	 * radius is used as the side of the square output, and the circle's diameter is about radius.
	 * The input is scaled so its shorter side equals radius: a 300x300 bitmap with radius 150 has
	 * factor 2 and becomes 150x150. SRC_IN then keeps only bitmap pixels inside the circle. For a
	 * non-square input, only the top-left radius×radius square is drawn.
	 */
	public static Bitmap getCroppedBitmap(Bitmap bitmap, int radius) {
		Bitmap sbmp;

		if (bitmap.getWidth() != radius || bitmap.getHeight() != radius) {
			float smallest = Math.min(bitmap.getWidth(), bitmap.getHeight());
			float factor = smallest / radius;
			sbmp = Bitmap.createScaledBitmap(bitmap,
					(int)(bitmap.getWidth() / factor),
					(int)(bitmap.getHeight() / factor), false);
		} else {
			sbmp = bitmap;
		}

		Bitmap output = Bitmap.createBitmap(radius, radius, Bitmap.Config.ARGB_8888);

		Canvas canvas = new Canvas(output);

		final Paint paint = new Paint();
		final Rect rect = new Rect(0, 0, radius, radius);

		paint.setAntiAlias(true);
		paint.setFilterBitmap(true);
		paint.setDither(true);
		canvas.drawARGB(0, 0, 0, 0);
		paint.setColor(Color.parseColor("#BAB399"));
		// Integer division halves radius before the offsets are added: for radius 150 the centre
		// is 75.7 and the circle's radius 75.1.
		canvas.drawCircle(radius/2+0.7f, radius/2+0.7f, radius/2+0.1f, paint);
		paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
		canvas.drawBitmap(sbmp, rect, rect, paint);

		return output;
	}

	/**
	 * Reads a cached file by its exact name, not by URL. Returns null when the file is missing or
	 * does not decode.
	 */
	public Bitmap IMG_card(String url) throws JSONException {


		File file = new File(Environment.getExternalStorageDirectory()
				+ getString(R.string.resources_kure) + getString(R.string.path_imgs),
				url);

		Bitmap bitmap = null;

		InputStream streamIn;
		try {
			streamIn = new FileInputStream(file);

			bitmap = BitmapFactory.decodeStream(streamIn);

		} catch (FileNotFoundException e) {
		}
		return bitmap;


	}

	/**
	 * Writes Card.jpg (JPEG, quality 100) into the image folder. If the folder is missing, mkdir
	 * creates only its last level, so the parent resources_kure folder must already exist.
	 */
	public void SaveBitmap(String Caption, Bitmap bitmap) {
		String path = Environment.getExternalStorageDirectory().toString();
		OutputStream fOut = null;
		File file = new File(path + getString(R.string.resources_kure) + getString(R.string.path_imgs));

		if (file.exists() && file.isDirectory()) {

			File file2 = new File(String.valueOf(file + "/Card.jpg"));

			try {
				fOut = new FileOutputStream(file2);

				bitmap.compress(Bitmap.CompressFormat.JPEG, 100, fOut);
				fOut.flush();
				fOut.close();
			} catch (Exception e) {
				e.printStackTrace();
			}
		} else {
			File file2 = new File(path + getString(R.string.resources_kure) + getString(R.string.path_imgs));

			file2.mkdir();

			file2 = new File(path + getString(R.string.resources_kure) + getString(R.string.path_imgs));
			file2 = new File(String.valueOf(file2 + "/Card.jpg"));

			try {
				fOut = new FileOutputStream(file2);
				bitmap.compress(Bitmap.CompressFormat.JPEG, 100, fOut);
				fOut.flush();
				fOut.close();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Each result's updatedOn is normalised before comparison: "<date>T12:30:45.0000000" becomes
	 * "<date> 12:30:45", while any other fractional suffix stays. isUpdatedCategory deletes a
	 * changed row before the insert. A missing name, type or status ends the loop for the rest of
	 * the array, via the outer JSONException handler.
	 */
	public void ParsearJSON_Events_Categories(String response) {

		BDKure bd = new BDKure(this, null);
		SQLiteDatabase db = bd.getWritableDatabase();

		// One ContentValues is reused for every row. Each insert overwrites the same keys, so no
		// value carries over from an earlier row.
		ContentValues values = new ContentValues();

		try {
			JSONObject rootObject = new JSONObject(response);

			String array_rows = rootObject.getString("results");
			Log.e("CATEGORY RESULT", array_rows);
			JSONArray jArray2 = new JSONArray(array_rows);

			for (int i = 0; i < jArray2.length(); i++) {
				JSONObject innerObj2 = jArray2.getJSONObject(i);
				String id = innerObj2.getString("id");

				String to_update = innerObj2.getString("updatedOn");

				String[] Datetime = to_update.split("T");

				Datetime[1] = Datetime[1].replace(".0000000", "");

				to_update = Datetime[0] + " " + Datetime[1];
				//comprobar que no exista otro evento con el mismo id

				if (isUpdatedCategory(id, to_update)) {

					String titulo = innerObj2.getString("name");
					String type = innerObj2.getString("type");
					String status = innerObj2.getString("status");


					values.put("ID", id);
					values.put("tittle", titulo);
					values.put("type", type);
					values.put("status", status);
					values.put("updatedOn", to_update);


					db.insert("TablaDatosCategory", null, values);
				} else {

					Log.d("mensaje", "no se actualizo esta posicion: " + i);
				}

			}

			db.close();

		} catch (JSONException e) {
			e.printStackTrace();
		}

		db.close();


	}

	/**
	 * Returns false when a row with this id and updatedOn already exists. Otherwise it deletes any
	 * row with this id and returns true. So a true result has already removed the old version, and
	 * the caller is expected to insert the new one. A new id deletes nothing and also returns
	 * true.
	 */
	public boolean isUpdatedCategory(String id, String last_update) {

		BDKure bd = new BDKure(getApplicationContext(), null);
		SQLiteDatabase db = bd.getReadableDatabase();

		Cursor cursor = db.rawQuery("Select id From TablaDatosCategory Where id=? And updatedOn = ?", new String[]{id, last_update});

		if (cursor.moveToFirst()) {

			cursor.close();

			db.close();

			return false; // en caso de que exista el evento con el mismo id y mismo udapteon, no actualizar 👍
		} else {
			cursor.close();

			SQLiteDatabase db2 = bd.getWritableDatabase();

			int filasAfectadas = db2.delete("TablaDatosCategory", "id=?", new String[]{id});

			db2.close();

			return true;
		}

	}

	/**
	 * Same contract as isUpdatedCategory, for TablaDatosCalendario.
	 */
	public boolean isUpdatedEvent(String id, String last_update) {

		BDKure bd = new BDKure(getApplicationContext(), null);
		SQLiteDatabase db = bd.getReadableDatabase();

		Cursor cursor = db.rawQuery("Select id From TablaDatosCalendario Where id=? And updatedOn = ?", new String[]{id, last_update});

		if (cursor.moveToFirst()) {

			cursor.close();

			db.close();

			return false; // en caso de que exista el evento con el mismo id y mismo udapteon, no actualizar 👍
		} else {
			cursor.close();

			SQLiteDatabase db2 = bd.getWritableDatabase();

			int filasAfectadas = db2.delete("TablaDatosCalendario", "id=?", new String[]{id});

			db2.close();

			return true;
		}

	}

	/**
	 * Same contract, for TablaDatosStores. A true result also removes the store's TablacategoryID
	 * rows, so StoreParser can write the current category list.
	 */
	public boolean isUpdatedStores(String Id, String last_update) {

		BDKure bd = new BDKure(getApplicationContext(), null);
		SQLiteDatabase db = bd.getReadableDatabase();

		Cursor cursor = db.rawQuery("Select ID From TablaDatosStores Where ID=? And updatedOn = ?", new String[]{Id, last_update});

		if (cursor.moveToFirst()) {

			cursor.close();

			db.close();

			return false; // en caso de que exista el evento con el mismo id y mismo udapteon, no actualizar 👍
		} else {
			cursor.close();

			SQLiteDatabase db2 = bd.getWritableDatabase();

			int filasAfectadas = db2.delete("TablaDatosStores", "ID=?", new String[]{Id});
			int filasAfectadas1 = db2.delete("TablacategoryID", "Id=?", new String[]{Id});

			db2.close();

			return true;
		}

	}

	/**
	 * Builds local time without zero padding, then pads it by parsing and reformatting. Month 3,
	 * day 4, 9:05:07 gives "YYYY-3-4 9:5:7", which becomes "YYYY-03-04 09:05:07". The c2 calendar
	 * only feeds a log line. getCurrentEvents compares stored text against this padded result.
	 */
	public String getDateTime() {
		// get date time in custom format
		Calendar c = Calendar.getInstance();

		int year = c.get(Calendar.YEAR);
		int month = (c.get(Calendar.MONTH) + 1);
		int day = c.get(Calendar.DAY_OF_MONTH);
		int hour = c.get(Calendar.HOUR_OF_DAY);
		int minutes = c.get(Calendar.MINUTE);
		int seconds = c.get(Calendar.SECOND);

		String current_date = year + "-" + month + "-" + day + " "
				+ hour + ":" + minutes + ":" + seconds;

		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		Date strDate;

		try {
			strDate = sdf.parse(current_date);

			current_date = sdf.format(strDate);

			Calendar c2 = Calendar.getInstance();
			c2.set(year, month - 1, day, hour, minutes);

			Log.d("current time millis", c2.getTimeInMillis() + "");

		} catch (ParseException e) {
			e.printStackTrace();
		}

		Log.d("current time", current_date);

		return current_date;
	}

	/**
	 * Sets show to "1" so getCurrentPromotions stops counting this promotion.
	 */
	public void setShownPromotions(String id) {
		BDKure kure = new BDKure(this, null);

		SQLiteDatabase db = kure.getWritableDatabase();

		ContentValues cv = new ContentValues();

		cv.put("show", "1");

		int numero_fila_modificada = db.update("TablaDatosPromotions", cv, "ID = ?", new String[]{String.valueOf(id)});

		if (numero_fila_modificada > 0) {
			Log.e("mensaje", "se actualizo a producto mostrado");

		} else {
			Log.e("mensaje", "no se actualizo a producto mostrado");
		}

		db.close();
	}

	public void setShownEvents(String id) {
		BDKure kure = new BDKure(this, null);

		SQLiteDatabase db = kure.getWritableDatabase();

		ContentValues cv = new ContentValues();

		cv.put("show", "1");

		int numero_fila_modificada = db.update("TablaDatosCalendario", cv, "ID = ?", new String[]{String.valueOf(id)});

		if (numero_fila_modificada > 0) {
			Log.e("mensaje", "se actualizo a mostrado");

		}

		db.close();
	}

	public void setShownProducts(String id) {
		BDKure kure = new BDKure(this, null);

		SQLiteDatabase db = kure.getWritableDatabase();

		ContentValues cv = new ContentValues();

		cv.put("show", "1");

		int numero_fila_modificada = db.update("TablaDatosProducts", cv, "ID = ?", new String[]{String.valueOf(id)});

		if (numero_fila_modificada > 0) {
			Log.e("mensaje", "se actualizo a producto mostrado");

		} else {
			Log.e("mensaje", "no se actualizo a producto mostrado");
		}

		db.close();
	}

	/**
	 * Counts promotions with Status '1' and show '0'. With set_0 true, each counted row is also
	 * marked shown, one update and one extra connection per row, while the cursor is still open.
	 */
	public int getCurrentPromotions(boolean set_0) {
		int cont_promotions = 0;
		BDKure kure = new BDKure(this, null);

		SQLiteDatabase db = kure.getReadableDatabase();

		Cursor cursor = db.rawQuery("Select ID From TablaDatosPromotions Where Status = '1' And show = '0' ", null);

		if (cursor.moveToFirst()) {

			cont_promotions = cursor.getCount();

			do {

				if (set_0) {
					setShownPromotions(cursor.getString(0));
				}

			} while (cursor.moveToNext());
		}

		db.close();

		return cont_promotions;

	}

	/**
	 * Counts active, unshown events whose end date and time are not yet past. set_0 marks them
	 * shown, as the other counters do.
	 */
	public int getCurrentEvents(boolean set_0) {

		int cont_events = 0;
		BDKure kure = new BDKure(this, null);

		SQLiteDatabase db = kure.getReadableDatabase();

		// The current time is compared with end and its time_end as text, so both must use the
		// zero-padded yyyy-MM-dd HH:mm:ss layout.
		Cursor cursor = db.rawQuery("SELECT ID FROM TablaDatosCalendario WHERE end || ' ' || time_end >= '" + getDateTime() + "' AND status = '1' AND show = '0' ", null);

		if (cursor.moveToFirst()) {

			cont_events = cursor.getCount();

			do {

				if (set_0) {
					setShownEvents(cursor.getString(0));
				}

			} while (cursor.moveToNext());
		}

		db.close();

		return cont_events;
	}

	/**
	 * Only featured products (IsFeature '1') count. A product whose isFeature key was missing is
	 * stored as "" and never shows in the badge.
	 */
	public int getCurrentProducts(boolean set_0) {
		int cont_products = 0;
		BDKure kure = new BDKure(this, null);

		SQLiteDatabase db = kure.getReadableDatabase();

		Cursor cursor = db.rawQuery("Select ID From TablaDatosProducts Where Status = '1' And IsFeature = '1' And show = '0' ", null);

		if (cursor.moveToFirst()) {

			cont_products = cursor.getCount();

			do {

				if (set_0) {
					setShownProducts(cursor.getString(0));
				}

			} while (cursor.moveToNext());
		}

		db.close();

		return cont_products;


	}

	/**
	 * Keyed by Date, so every activity row sharing that date is marked at once.
	 */
	public void setShownActivities(String date) {
		BDKure kure = new BDKure(this, null);

		SQLiteDatabase db = kure.getWritableDatabase();

		ContentValues cv = new ContentValues();

		cv.put("show", "1");

		int numero_fila_modificada = db.update("TablaDatosActivities", cv, "Date = ?", new String[]{String.valueOf(date)});

		if (numero_fila_modificada > 0) {
			Log.e("mensaje activites", "se actualizo a mostrado");

		}

		db.close();
	}

	public void setShownStores(String date) {
		BDKure kure = new BDKure(this, null);

		SQLiteDatabase db = kure.getWritableDatabase();

		ContentValues cv = new ContentValues();

		cv.put("show", "1");

		int numero_fila_modificada = db.update("TablaDatosStores", cv, "ID = ?", new String[]{String.valueOf(date)});

		if (numero_fila_modificada > 0) {
			Log.e("mensaje", "se actualizo a mostrado");

		}

		db.close();
	}

	public int getCurrentStores(boolean set_0) {


		int cont_stores = 0;
		BDKure kure = new BDKure(this, null);

		SQLiteDatabase db = kure.getReadableDatabase();

		Cursor cursor = db.rawQuery("SELECT ID FROM TablaDatosStores Where status = '1'  AND show = '0' ", null);

		if (cursor.moveToFirst()) {

			cont_stores = cursor.getCount();

			do {

				if (set_0) {
					setShownStores(cursor.getString(0));
				}

			} while (cursor.moveToNext());
		}

		db.close();

		return cont_stores;

	}

	/**
	 * Counts activities with show '0', regardless of status or date.
	 */
	public int getCurrentActivities(boolean set_0) {

		int cont_activities = 0;
		BDKure kure = new BDKure(this, null);

		SQLiteDatabase db = kure.getReadableDatabase();

		Cursor cursor = db.rawQuery("SELECT Date FROM TablaDatosActivities Where show = '0' ", null);

		if (cursor.moveToFirst()) {

			cont_activities = cursor.getCount();

			do {

				if (set_0) {
					setShownActivities(cursor.getString(0));
				}

			} while (cursor.moveToNext());
		}

		db.close();

		return cont_activities;

	}

	/**
	 * Required per event: id, updatedOn, status, startsOn, endsOn, name and address; the rest
	 * default to "", and coordinates to "0.0". isUpdatedEvent runs before those reads, so if a
	 * later required key is missing the old row is already gone and the remaining events are
	 * skipped. "<date>T18:00:00.000000" stores start "<date>" and time_start "18:00:00".
	 */
	public void ParsearJSON_Events_and_Save(String response) {

		BDKure bd = new BDKure(this, null);
		SQLiteDatabase db = bd.getWritableDatabase();

		ContentValues values = new ContentValues();

		try {
			JSONObject rootObject = new JSONObject(response);

			String array_rows = rootObject.getString("results");

			JSONArray jArray2 = new JSONArray(array_rows);

			for (int i = 0; i < jArray2.length(); i++) {

				JSONObject innerObj2 = jArray2.getJSONObject(i);

				String id = innerObj2.getString("id");

				String to_update = innerObj2.getString("updatedOn");


				String[] Datetime = to_update.split("T");

				Datetime[1] = Datetime[1].replace(".0000000", "");

				to_update = Datetime[0] + " " + Datetime[1];


				//comprobar que no exista otro evento con el mismo id
				if (isUpdatedEvent(id, to_update)) {


					String status = innerObj2.getString("status");

					String _startdatetime = innerObj2.getString("startsOn");

					String[] datetime = _startdatetime.split("T");
					String datestart = datetime[0];

					datetime[1] = datetime[1].replace(".000000", "");
					String timestart = datetime[1];


					String _enddatetime = innerObj2.getString("endsOn");
					String[] enddatetime = _enddatetime.split("T");
					String dateend = enddatetime[0];

					enddatetime[1] = enddatetime[1].replace(".000000", "");
					String timeend = enddatetime[1];
					Log.e("FINALTIEMPO",timeend);
					String titulo = innerObj2.getString("name");
					String description = "";
					try {
						description = innerObj2.getString("description");
					} catch (Exception ex) {
					}
					String page_web = "";
					try {
						page_web = innerObj2.getString("webUrl");
					} catch (Exception ex) {
					}
					String telephone = "";
					try {
						telephone = innerObj2.getString("phone");
					} catch (Exception ex) {
					}
					String correo = "";
					try {
						correo = innerObj2.getString("email");
					} catch (Exception ex) {
					}
					String facebook = "";
					try {
						facebook = innerObj2.getString("facebookUrl");
					} catch (Exception ex) {
					}
					String twitter = "";
					try {
						twitter = innerObj2.getString("twitterUrl");
					} catch (Exception ex) {
					}

					String instagram = "";

					try {
						instagram = innerObj2.getString("instagramUrl");

					} catch (Exception ex) {
					}

					String share_url = "";

					try {
						share_url = innerObj2.getString("shareableUrl");

					} catch (Exception ex) {
					}


					// address is required, and a missing key aborts the remaining events. Its
					// nested fields are optional, with latitude and longitude defaulting to "0.0".
					// If address isn't a JSON object, addressObject stays null and every nested
					// read keeps its default.
					String address = innerObj2.getString("address");

					JSONObject addressObject = null;

					String address1 = "";
					try {
						addressObject = new JSONObject(address);
						address1 = addressObject.getString("address1");
					} catch (Exception ex) {
					}
					String address2 = "";
					try {
						address2 = addressObject.getString("address2");
					} catch (Exception ex) {
					}

					String city = "";

					try {
						city = addressObject.getString("city");

					} catch (Exception ex) {
					}
					String state = "";
					try {
						state = addressObject.getString("state");
					} catch (Exception ex) {
					}

					String country = "";

					try {
						country = addressObject.getString("country");

					} catch (Exception ex) {
					}
					String latitud = "0.0";
					try {
						latitud = addressObject.getString("latitude");
					} catch (Exception ex) {
					}
					String longitud = "0.0";
					try {
						longitud = addressObject.getString("longitude");
					} catch (Exception ex) {
					}
					String zip = "";
					try {
						zip = addressObject.getString("zip");
					} catch (Exception ex) {
					}

					String addre_desc = "";

					try {
						addre_desc = addressObject.getString("description");

					} catch (Exception ex) {
					}
					String imagenUrl = "";


					try {
						imagenUrl = innerObj2.getString("imageUrl");
					} catch (Exception ex) {
					}

					String categorys = "";

					try {
						// Brackets are stripped, so "[3,7]" is stored as "3,7" and "[]" as "".
						categorys = innerObj2.getString("categoryIds");

						categorys = categorys.replace("[", "");
						categorys = categorys.replace("]", "");
					} catch (Exception ex) {
					}
					Log.e("categorys", categorys);

					values.put("ID", id);
					values.put("tittle", titulo);
					values.put("start", datestart);
					values.put("end", dateend);
					values.put("description", description);
					values.put("status", status);
					values.put("updatedOn", to_update);
					values.put("imgUrl", imagenUrl);
					values.put("address1", address1);
					values.put("address2", address2);
					values.put("city", city);
					values.put("state", state);
					values.put("country", country);
					values.put("zip", zip);
					values.put("latitude", latitud);
					values.put("longitude", longitud);
					values.put("addressDesc", addre_desc);


					values.put("webUrl", page_web);
					values.put("phone", telephone);
					values.put("email", correo);
					values.put("facebookUrl", facebook);
					values.put("twitterUrl", twitter);
					// Events have no pinterestUrl read; the column is always written as "".
					values.put("pinterestUrl", "");
					values.put("instagramUrl", instagram);
					values.put("categoryIds", categorys);
					values.put("time_start", timestart);
					values.put("time_end", timeend);

					// show "0" makes every inserted or changed event count in the badge again.
					values.put("show", "0");
					values.put("shareableUrl", share_url);


					db.insert("TablaDatosCalendario", null, values);
				} else {

					Log.d("mensaje", "no se actualizo esta posicion: " + i);
				}


			}

			db.close();

		} catch (JSONException e) {
			e.printStackTrace();
		}

		db.close();

	}

	/**
	 * Saves the until cursor first, then replaces the single TablaDatosGiftData row (Id_gift "1")
	 * with the balance and redemption settings. All seven of those keys and both activity arrays
	 * are required. Activities are deduplicated by recruitId plus date, and every inserted row's
	 * ID column holds this response's until value.
	 */
	public void ActivitiesParser(String response) {

		BDKure bd = new BDKure(this, null);
		SQLiteDatabase db = bd.getWritableDatabase();

		ContentValues values = new ContentValues();

		ContentValues values_guardarData = new ContentValues();

		try {
			//parse general values

			JSONObject result = new JSONObject(response);

			String until = result.getString("until");
			// Because the cursor is saved first, a response that fails later in this method still
			// moves the stored activities cursor forward for the next sync.
			saveSinceActivities(until); // guardo el until

			db.delete("TablaDatosGiftData", null, null);

			String pointsBalance = result.getString("pointsBalance");
			String pointRedeemRatio = result.getString("pointRedeemRatio");
			String pointRedeemLimit = result.getString("pointRedeemLimit");
			String envoyBalance = result.getString("envoyBalance");
			String envoyPointRedeemRatio = result.getString("envoyPointRedeemRatio");
			String envoyPointRedeemLimit = result.getString("envoyPointRedeemLimit");
			String minRedeemLimit = result.getString("minRedeemLimit");

			values_guardarData.put("Id_gift", "1");
			values_guardarData.put("pointsBalance", pointsBalance);
			values_guardarData.put("pointRedeemRatio", pointRedeemRatio);
			values_guardarData.put("pointRedeemLimit", pointRedeemLimit);
			values_guardarData.put("envoyBalance", envoyBalance);
			values_guardarData.put("envoyPointRedeemRatio", envoyPointRedeemRatio);
			values_guardarData.put("envoyPointRedeemLimit", envoyPointRedeemLimit);
			values_guardarData.put("minRedeemLimit", minRedeemLimit);

			Long fila_guardada = db.insert("TablaDatosGiftData", null, values_guardarData);


			// parse loyalty/Envoy and store in database
			String activities = result.getString("activities");
			String envoyActivities = result.getString("envoyActivities");

			JSONArray jArray2 = new JSONArray(activities);

			// There are two passes over the same insert code. pass = 0 handles "activities"; jArray2
			// is then swapped at the end of the pass, so pass = 1 handles "envoyActivities". The
			// reassignment after the second pass is never read.
			for (int pass = 0; pass < 2; pass++) {


				for (int i = 0; i < jArray2.length(); i++) {

					JSONObject innerObj2 = jArray2.getJSONObject(i);

					String date = innerObj2.getString("date");

					// "<date>T10:00:00.0000000" becomes "<date> 10:00:00". Entries without
					// recruitId share the key "" and are told apart only by date.
					date = date.replace("T", " ");
					date = date.replace(".0000000", "");

					String recruitId = "";

					try {
						recruitId = innerObj2.getString("recruitId");
					} catch (Exception ex) {
					}

					String recruitName = "";

					try {
						recruitName = innerObj2.getString("recruitName");
					} catch (Exception ex) {
					}

					//comprobar que no exista otra actividad con el mismo recruitId y fecha
					if (isUpdatedActivities(recruitId, date)) {


						String Purchases = innerObj2.getString("purchases");
						String points = innerObj2.getString("points");


						values.put("ID", until);
						values.put("Date", date);
						values.put("Purchases", Purchases);
						values.put("Points", points);
						values.put("RecruitId", recruitId);
						values.put("RecruitName", recruitName);
						values.put("show", "0");

						db.insert("TablaDatosActivities", null, values);
					}

				}
				jArray2 = new JSONArray(envoyActivities);
			}

			db.close();

		} catch (JSONException e) {
			e.printStackTrace();
		}

		db.close();

	}

	/**
	 * Required per store: id, updatedOn, status, name, address and categoryIds; optional fields
	 * default to "", and coordinates to "0.0". categoryIDarser writes the category rows through
	 * its own connection just before the store row is inserted.
	 */
	public void StoreParser(String response) {

		BDKure bd = new BDKure(getApplicationContext(), null);
		SQLiteDatabase db = bd.getWritableDatabase();

		ContentValues values = new ContentValues();

		ContentValues val = new ContentValues();

		try {
			JSONObject rootObject = new JSONObject(response);

			String array_rows = rootObject.getString("results");

			JSONArray jArray2 = new JSONArray(array_rows);

			for (int i = 0; i < jArray2.length(); i++) {
				JSONObject innerObj2 = jArray2.getJSONObject(i);

				String ID = innerObj2.getString("id");
				String to_update = innerObj2.getString("updatedOn");

				String[] times = to_update.split("T");

				times[1] = times[1].replace(".0000000", "");

				to_update = times[0] + " " + times[1];

				if (isUpdatedStores(ID, to_update)) {

					String scheduleNotes = "";
					try {
						scheduleNotes = innerObj2.getString("scheduleNotes");
					} catch (Exception ex) {
					}

					String status = innerObj2.getString("status");

					String name = innerObj2.getString("name");
					String description = "";
					try {
						description = innerObj2.getString("description");
					} catch (Exception ex) {
					}
					String web_url = "";
					try {
						web_url = innerObj2.getString("webUrl");
					} catch (Exception ex) {
					}
					String phone = "";
					try {
						phone = innerObj2.getString("phone");
					} catch (Exception ex) {
					}
					String email = "";
					try {
						email = innerObj2.getString("email");
					} catch (Exception ex) {
					}
					String facebookUrl = "";
					try {
						facebookUrl = innerObj2.getString("facebookUrl");
					} catch (Exception ex) {
					}
					String twitter = "";
					try {
						twitter = innerObj2.getString("twitterUrl");
					} catch (Exception ex) {
					}
					String pinterest = "";
					try {
						pinterest = innerObj2.getString("pinterestUrl");
					} catch (Exception ex) {
					}

					String instagram = "";

					try {
						instagram = innerObj2.getString("instagramUrl");

					} catch (Exception ex) {
					}

					String share_url = "";

					try {
						share_url = innerObj2.getString("shareableUrl");

					} catch (Exception ex) {
					}

					String address = innerObj2.getString("address");


					JSONObject addressObject = null;

					String address1 = "";
					try {
						addressObject = new JSONObject(address);
						address1 = addressObject.getString("address1");
					} catch (Exception ex) {
					}
					String address2 = "";
					try {
						address2 = addressObject.getString("address2");
					} catch (Exception ex) {
					}

					String city = "";

					try {
						city = addressObject.getString("city");

					} catch (Exception ex) {
					}
					String state = "";
					try {
						state = addressObject.getString("state");
					} catch (Exception ex) {
					}

					String country = "";

					try {
						country = addressObject.getString("country");

					} catch (Exception ex) {
					}
					String latitud = "0.0";
					try {
						latitud = addressObject.getString("latitude");
					} catch (Exception ex) {
					}
					String longitud = "0.0";
					try {
						longitud = addressObject.getString("longitude");
					} catch (Exception ex) {
					}
					String zip = "";
					try {
						zip = addressObject.getString("zip");
					} catch (Exception ex) {
					}

					String addre_desc = "";

					try {
						addre_desc = addressObject.getString("description");

					} catch (Exception ex) {
					}
					String imagenUrl = "";
					try {
						imagenUrl = innerObj2.getString("imageUrl");
					} catch (Exception ex) {
					}
					String pinimagenUrl = "";
					try {
						pinimagenUrl = innerObj2.getString("pinImageUrl");
					} catch (Exception ex) {
					}

					values.put("ID", ID);
					values.put("tittle", name);
					values.put("description", description);

					values.put("status", status);
					values.put("updatedOn", to_update);
					values.put("imgUrl", imagenUrl);
					values.put("pinUrl", pinimagenUrl);
					values.put("address1", address1);
					values.put("address2", address2);
					values.put("city", city);
					values.put("state", state);
					values.put("country", country);
					values.put("zip", zip);
					values.put("latitude", latitud);
					values.put("longitude", longitud);
					values.put("addressDesc", addre_desc);


					values.put("webUrl", web_url);
					values.put("phone", phone);
					values.put("email", email);
					values.put("facebookUrl", facebookUrl);
					values.put("twitterUrl", twitter);
					values.put("pinterestUrl", pinterest);
					values.put("instagramUrl", instagram);
					values.put("scheduleNotes", scheduleNotes);
					values.put("show", "0");
					values.put("shareableUrl", share_url);


					// categoryIds is read after the other keys and is required. If it is missing,
					// the throw comes after isUpdatedStores has already deleted the old store and
					// its category rows.
					String category_id = innerObj2.getString("categoryIds");


					categoryIDarser(category_id, ID);

					db.insert("TablaDatosStores", null, values);

				}

			}


			db.close();

		} catch (JSONException e) {
			e.printStackTrace();
		}

		db.close();


	}

	/**
	 * Turns the id list text into one TablacategoryID row per id: "[3,7]" gives (id, "3") and (id,
	 * "7"), "[5]" gives one row with "5", and "[]" gives one row with an empty category. Pieces
	 * are not trimmed, so "[3, 7]" stores " 7".
	 */
	public void categoryIDarser(String category_id, String id) {
		BDKure bd = new BDKure(getApplicationContext(), null);
		SQLiteDatabase db = bd.getWritableDatabase();

		ContentValues values = new ContentValues();

		String categoryid = "";

		try {
			category_id = category_id.replace("[", "");
			category_id = category_id.replace("]", "");

			categoryid = category_id;

			Log.e("TAG CategoryID FOR JSON", categoryid);
		} catch (Exception ex) {
			categoryid = "";
		}

		try {

			if (categoryid.contains(",")) {
				// lleno libremente los categoryID

				String[] categoryID_array = categoryid.split(",");


				for (int i = 0; i < categoryID_array.length; i++) {

					Log.e("TAG CategoryID", "Id: " + categoryID_array[i]);

					values.put("Id", id);
					values.put("categoryIds", categoryID_array[i]);

					db.insert("TablacategoryID", null, values);

					Log.e("TAG categoryIDarser", "se guardo el array");
				}
			} else {

				values.put("Id", id);
				values.put("categoryIds", categoryid);

				db.insert("TablacategoryID", null, values);

				Log.e("TAG categoryIDarser", "se guardo el solo");

			}

			Log.e("TAG categoryIDarser", "no hizo nada");

			db.close();

		} catch (Exception ex) {
			ex.printStackTrace();
		}

		db.close();

	}

	/**
	 * Saves the until cursor first, then stores each changed promotion; title, description and
	 * status are required, the other fields optional. updatedOn, displayAfter and displayUntil
	 * lose ".0000000Z". startsOn and endsOn lose only ".0000000", so a trailing Z stays in those
	 * two. An empty storeIds list "[]" is stored as "".
	 */
	public void PromotionsParser(String response) {

		BDKure bd = new BDKure(getApplicationContext(), null);
		SQLiteDatabase db = bd.getWritableDatabase();

		ContentValues values = new ContentValues();

		try {
			JSONObject rootObject = new JSONObject(response);

			String clock = rootObject.getString("until");
			saveSincePromo(clock);

			String array_rows = rootObject.getString("results");

			JSONArray jArray2 = new JSONArray(array_rows);

			for (int i = 0; i < jArray2.length(); i++) {
				JSONObject innerObj2 = jArray2.getJSONObject(i);

				String ID = innerObj2.getString("id");

				String to_update = innerObj2.getString("updatedOn");

				String[] times = to_update.split("T");

				times[1] = times[1].replace(".0000000Z", "");

				to_update = times[0] + " " + times[1];

				if (isUpdatedPromotion(ID, to_update)) {

					String title = innerObj2.getString("title");
					String description = innerObj2.getString("description");
					String status = innerObj2.getString("status");

					String imagenUrl = "";
					try {
						imagenUrl = innerObj2.getString("imageUrl");
					} catch (Exception ex) {
					}

					String display_after = "";

					String display_until = "";

					try {
						String[] display_afterr = innerObj2.getString("displayAfter").split("T");

						display_afterr[1] = display_afterr[1].replace(".0000000Z", "");

						display_after = display_afterr[0] + " " + display_afterr[1];
					} catch (Exception ex) {
					}

					try {
						String[] display_untill = innerObj2.getString("displayUntil").split("T");

						display_untill[1] = display_untill[1].replace(".0000000Z", "");

						display_until = display_untill[0] + " " + display_untill[1];

					} catch (Exception ex) {
					}

					String coupon = "";

					try {
						coupon = innerObj2.getString("couponCode");
					} catch (Exception ex) {
					}

					String shareable_url = "";

					try {
						shareable_url = innerObj2.getString("shareableUrl");
					} catch (Exception ex) {
					}

					String canShare = "";

					try {
						canShare = innerObj2.getString("canShare");

					} catch (Exception ex) {
					}
					String maxRedemptions = "";
					try {
						maxRedemptions = innerObj2.getString("maxRedemptions");
					} catch (Exception ex) {
					}
					String starsOn = "";

					try {
						String[] StartsOn = innerObj2.getString("startsOn").split("T");
						StartsOn[1] = StartsOn[1].replace(".0000000", "");
						starsOn = StartsOn[0] + " " + StartsOn[1];
					} catch (Exception ex) {
					}

					String endsOn = "";

					try {
						String[] EndsOn = innerObj2.getString("endsOn").split("T");
						EndsOn[1] = EndsOn[1].replace(".0000000", "");
						endsOn = EndsOn[0] + " " + EndsOn[1];
					} catch (Exception ex) {
					}

					String regionIds = "";

					try {
						// The key read is "regionsIds"; when it is absent, RegionIds is stored as
						// "".
						regionIds = innerObj2.getString("regionsIds");
					} catch (Exception ex) {
					}

					String put_storeIds = "";

					try {
						String storesID = innerObj2.getString("storeIds");
						if (!storesID.equals("[]")) {
							put_storeIds = storesID;
						} else {
							put_storeIds = "";
						}

					} catch (Exception ex) {
					}


					values.put("ID", ID);
					values.put("Title", title);
					values.put("Description", description);
					values.put("ImageUrl", imagenUrl);
					values.put("DisplayAfter", display_after);
					values.put("DisplayUntil", display_until);
					values.put("CouponCode", coupon);
					values.put("ShareableCouponCode", shareable_url);
					values.put("CanShare", canShare);
					values.put("MaxRedemptions", maxRedemptions);
					values.put("StartsOn", starsOn);
					values.put("EndsOn", endsOn);
					values.put("RegionIds", regionIds);
					values.put("StoreIds", put_storeIds);
					values.put("Status", status);
					values.put("UpdatedOn", to_update);
					values.put("show", "0");

					db.insert("TablaDatosPromotions", null, values);
				}
			}

			db.close();

		} catch (JSONException e) {
			e.printStackTrace();
		}

		db.close();

	}

	/**
	 * Unlike the other isUpdated* helpers, this one compares fullName. It returns false only if
	 * the inviteId exists and some row, not necessarily the same one, has that fullName. If the
	 * inviteId exists but the name does not, the row is deleted and true returned. A new inviteId
	 * returns true without deleting anything.
	 */
	public boolean isUpdatedInvites(String inviteId, String fullName) {

		BDKure bd = new BDKure(getApplicationContext(), null);
		SQLiteDatabase db = bd.getReadableDatabase();

		Cursor cursor = db.rawQuery("Select inviteId From TablaDatosInvite Where inviteId=?", new String[]{inviteId});

		if (cursor.moveToFirst()) {
			Cursor cursor2 = db.rawQuery("Select fullName From TablaDatosInvite Where fullName=?", new String[]{fullName});

			if (cursor2.moveToFirst()) {


				cursor.close();
				cursor2.close();

				db.close();

				return false; // en caso de que exista el evento con el mismo id y mismo udapteon, no actualizar 👍
			} else {
				SQLiteDatabase db2 = bd.getWritableDatabase();

				int filasAfectadas = db2.delete("TablaDatosInvite", "inviteId=?", new String[]{inviteId});

				db2.close();

				cursor2.close();
				cursor.close();

				return true;
			}
		} else {
			cursor.close();

			db.close();

			return true;
		}

	}

	/**
	 * Same contract as isUpdatedCategory, keyed by ID and UpdatedOn in TablaDatosPromotions.
	 */
	public boolean isUpdatedPromotion(String id, String last_update) {

		BDKure bd = new BDKure(getApplicationContext(), null);
		SQLiteDatabase db = bd.getReadableDatabase();

		Cursor cursor = db.rawQuery("Select id From TablaDatosPromotions Where ID=? And UpdatedOn = ?", new String[]{id, last_update});

		if (cursor.moveToFirst()) {

			cursor.close();

			db.close();

			return false; // en caso de que exista el evento con el mismo id y mismo udapteon, no actualizar 👍
		} else {
			cursor.close();

			SQLiteDatabase db2 = bd.getWritableDatabase();

			int filasAfectadas = db2.delete("TablaDatosPromotions", "ID=?", new String[]{id});

			db2.close();

			return true;
		}

	}

	/**
	 * Same contract, for TablaDatosProducts; the false branch also logs the stored UpdatedOn.
	 */
	public boolean isUpdatedProducts(String id, String last_update) {

		BDKure bd = new BDKure(getApplicationContext(), null);
		SQLiteDatabase db = bd.getReadableDatabase();

		Cursor cursor = db.rawQuery("Select ID,UpdatedOn From TablaDatosProducts Where ID=? And UpdatedOn = ?", new String[]{id, last_update});

		if (cursor.moveToFirst()) {

			db.close();

			Log.e("fecha del local", cursor.getString(1)); // fecha del dispositivo
			Log.e("evento", "no se ha actualizado");

			return false; // en caso de que exista el evento con el mismo id y mismo udapteon, no actualizar 👍
		} else {

			Log.e("evento", "se ha actualizado, se borrara y se meter\u00c3\u00a1 esta nueva");

			SQLiteDatabase db2 = bd.getWritableDatabase();

			int filasAfectadas = db2.delete("TablaDatosProducts", "ID=?", new String[]{id});

			db2.close();

			return true;
		}

	}

	/**
	 * Matches on RecruitId and Date rather than an id. The delete uses the same pair the query
	 * just found absent, so it removes no rows.
	 */
	public boolean isUpdatedActivities(String recruitId, String date) {

		BDKure bd = new BDKure(getApplicationContext(), null);
		SQLiteDatabase db = bd.getReadableDatabase();

		Cursor cursor = db.rawQuery("Select ID From TablaDatosActivities Where RecruitId = ? AND Date = ? ", new String[]{recruitId, date});

		if (cursor.moveToFirst()) {

			cursor.close();

			db.close();

			return false; // en caso de que exista el evento con el mismo id y mismo udapteon, no actualizar 👍
		} else {
			cursor.close();

			SQLiteDatabase db2 = bd.getWritableDatabase();

			int filasAfectadas = db2.delete("TablaDatosActivities", "Date=? AND RecruitId = ?", new String[]{date, recruitId});


			db2.close();

			return true;
		}

	}

	/**
	 * Normalises updatedOn further than the other parsers: "<date>T10:00:00.0000000+00:00" becomes
	 * "<date> 10:00:00", and any Z is dropped too. title and status are required. isFeature "true"
	 * becomes "1", any other value "0", and a missing key "".
	 */
	public void ProductsParser(String response) {

		BDKure bd = new BDKure(getApplicationContext(), null);
		SQLiteDatabase db = bd.getWritableDatabase();

		ContentValues values = new ContentValues();

		try {
			JSONObject rootObject = new JSONObject(response);

			String array_rows = rootObject.getString("results");

			Log.e("resultado", array_rows);

			JSONArray jArray2 = new JSONArray(array_rows);
			String lastImage = "";

			for (int i = 0; i < jArray2.length(); i++) {

				JSONObject innerObj2 = jArray2.getJSONObject(i);

				String ID = innerObj2.getString("id");

				String to_update = innerObj2.getString("updatedOn");

				String[] times = to_update.split("T");

				times[1] = times[1].replace(".0000000", "");

				to_update = times[0] + " " + times[1];

				to_update = to_update.replace("+00:00", "");
				to_update = to_update.replace("Z", "");

				if (isUpdatedProducts(ID, to_update)) {

					String title = innerObj2.getString("title");

					String description = "";

					try {
						description = innerObj2.getString("description");
					} catch (Exception ex) {
					}

					String status = innerObj2.getString("status");

					String Price = "";

					try {
						Price = innerObj2.getString("price");

					} catch (Exception ex) {
					}

					String PriceType = "";

					try {
						PriceType = innerObj2.getString("priceType");
					} catch (Exception ex) {
					}

					// A product without imageUrl takes the image of the last product inserted from
					// this response, or "" when no product has been inserted yet.
					String imagenUrl = lastImage;
					try {
						imagenUrl = innerObj2.getString("imageUrl");
					} catch (Exception ex) {
					}

					String MoreInfo = "";

					try {
						MoreInfo = innerObj2.getString("moreInfo");
					} catch (Exception ex) {
					}

					String share_url = "";

					try {
						share_url = innerObj2.getString("shareableUrl");
					} catch (Exception ex) {
					}
					String isFeature = "";
					try {
						isFeature = innerObj2.getString("isFeature");

						isFeature = isFeature.equals("true") ? "1" : "0";
					} catch (Exception ex) {
					}
					String redeemPoints = "";
					try {
						redeemPoints = innerObj2.getString("redeemPoints");
					} catch (Exception ex) {
					}

					values.put("ID", ID);
					values.put("Title", title);
					values.put("Description", description);
					values.put("MoreInfo", MoreInfo);
					values.put("ImageUrl", imagenUrl);
					values.put("Price", Price);
					values.put("PriceType", PriceType);
					values.put("Status", status);
					values.put("UpdatedOn", to_update);
					values.put("show", "0");
					values.put("shareableUrl", share_url);
					values.put("IsFeature", isFeature);
					values.put("RedeemPoints", redeemPoints);

					db.insert("TablaDatosProducts", null, values);

					lastImage = imagenUrl;
				}
				else {

					Log.e("UPDATE", " NO SE ACTUALIZO PRODUCTO");
				}
			}

			db.close();

		} catch (JSONException e) {
			e.printStackTrace();
		}

		db.close();

	}

	/**
	 * Index 0 stays null. If the response does not parse or lacks either balance, both values come
	 * from the cache in TablaDatosGiftData.
	 */
	public String[] getActivityPoints(String response) {
		String[] array = new String[3];

		try {
			JSONObject rootObject = new JSONObject(response);

			array[1] = rootObject.getString("pointsBalance");
			array[2] = rootObject.getString("envoyBalance");


		} catch (JSONException e) {
			array[1] = getBalance();
			array[2] = getBalanceEnvoy();
		}

		return array;
	}

	/**
	 * Returns the first row's pointsBalance, or "0" when the table is empty. getBalanceEnvoy does
	 * the same with envoyBalance.
	 */
	public String getBalance() {
		String balance = "";

		BDKure kure = new BDKure(getApplicationContext(), null);
		SQLiteDatabase db = kure.getReadableDatabase();

		Cursor res = db.rawQuery("Select pointsBalance From TablaDatosGiftData LIMIT 1", null);

		if (res.moveToFirst()) {

			balance = res.getString(0);
			db.close();
		} else {

			balance = "0";
			db.close();
		}


		return balance;

	}

	public String getBalanceEnvoy() {
		String balance = "";

		BDKure kure = new BDKure(getApplicationContext(), null);
		SQLiteDatabase db = kure.getReadableDatabase();

		Cursor res = db.rawQuery("Select envoyBalance From TablaDatosGiftData LIMIT 1", null);

		if (res.moveToFirst()) {

			balance = res.getString(0);
			db.close();
		} else {

			balance = "0";
			db.close();
		}


		return balance;

	}

	/**
	 * True when the table has at least one row. HttpAsincrono shows its blocking progress dialog
	 * only when events, categories, stores and promotions all return false.
	 */
	public boolean isFilledPromotions() {

		BDKure data = new BDKure(this, null);
		SQLiteDatabase db = data.getReadableDatabase();

		Cursor c = db.rawQuery("Select * from TablaDatosPromotions", null);

		if (c.moveToFirst()) {

			db.close();
			return true;
		} else {

			db.close();
			return false;
		}


	}

	public boolean isFilledStores() {

		BDKure data = new BDKure(this, null);
		SQLiteDatabase db = data.getReadableDatabase();

		Cursor c = db.rawQuery("Select * from TablaDatosStores", null);

		if (c.moveToFirst()) {

			db.close();
			return true;
		} else {

			db.close();
			return false;
		}


	}

	public boolean isFilledActivities() {

		BDKure data = new BDKure(this, null);
		SQLiteDatabase db = data.getReadableDatabase();

		Cursor c = db.rawQuery("Select * from TablaDatosActivities", null);

		if (c.moveToFirst()) {

			db.close();
			return true;
		} else {

			db.close();
			return false;
		}


	}

	public boolean isFilledEvents() {
		BDKure data = new BDKure(this, null);
		SQLiteDatabase db = data.getReadableDatabase();

		Cursor cursor = db.rawQuery("Select * from TablaDatosCalendario", null);

		if (cursor.moveToFirst()) {

			db.close();

			return true;

		} else {

			db.close();

			return false;
		}
	}

	public boolean isFilledCategories() {

		BDKure data = new BDKure(this, null);
		SQLiteDatabase db = data.getReadableDatabase();

		Cursor cursor = db.rawQuery("Select * from TablaDatosCategory", null);

		if (cursor.moveToFirst()) {

			db.close();

			return true;

		} else {

			db.close();

			return false;
		}


	}

	public boolean isFilledProducts() {

		BDKure data = new BDKure(this, null);
		SQLiteDatabase db = data.getReadableDatabase();

		Cursor c = db.rawQuery("Select * from TablaDatosProducts", null);

		if (c.moveToFirst()) {

			db.close();
			return true;
		} else {

			db.close();
			return false;
		}

	}

	public boolean isFilledRedeemCards() {

		BDKure data = new BDKure(this, null);
		SQLiteDatabase db = data.getReadableDatabase();

		Cursor c = db.rawQuery("Select * from TablaDatosRedeemCards", null);

		if (c.moveToFirst()) {

			db.close();
			return true;
		} else {

			db.close();
			return false;
		}

	}

	public boolean isFilledInvitesMembers() {

		BDKure data = new BDKure(this, null);
		SQLiteDatabase db = data.getReadableDatabase();

		Cursor c = db.rawQuery("Select * from TablaDatosInvite", null);

		if (c.moveToFirst()) {

			db.close();
			return true;
		} else {

			db.close();
			return false;
		}

	}

	/**
	 * Same contract as the other isUpdated* helpers, keyed by code and updatedOn in
	 * TablaDatosRedeemCards.
	 */
	public boolean isUpdatedRedeemCard(String code, String last_update) {

		BDKure bd = new BDKure(this, null);
		SQLiteDatabase db = bd.getReadableDatabase();

		Cursor cursor = db.rawQuery("Select code From TablaDatosRedeemCards Where code=? And updatedOn = ?", new String[]{code, last_update});

		if (cursor.moveToFirst()) {

			cursor.close();

			db.close();

			return false; // en caso de que exista el evento con el mismo id y mismo udapteon, no actualizar 👍
		} else {
			cursor.close();

			SQLiteDatabase db2 = bd.getWritableDatabase();

			int filasAfectadas = db2.delete("TablaDatosRedeemCards", "code=?", new String[]{code});

			db2.close();

			return true;
		}

	}

	/**
	 * Saves the until cursor, then inserts changed cards; code, updatedOn, scanCode and type are
	 * required. The balance and pendingAmount columns take amountTotal and amountUsed when those
	 * are present. status falls back to "" through optString.
	 */
	public void RedeemParser(String info) {
		try {
			JSONObject fatherObj = new JSONObject(info);
			String until = fatherObj.getString("until");
			saveSinceGift(until);
			String array_rows = fatherObj.getString("results");

			JSONArray array_cards = new JSONArray(array_rows);

			BDKure bd = new BDKure(this, null);
			SQLiteDatabase db = bd.getWritableDatabase();
			ContentValues values = new ContentValues();

			for (int i = 0; i < array_cards.length(); i++) {
				JSONObject object = array_cards.getJSONObject(i);

				String code = object.getString("code");

				String updatedon = object.getString("updatedOn");

				// Produces the same "<date> hh:mm:ss" form that earlier runs stored, so
				// isUpdatedRedeemCard can skip unchanged cards.
				String[] Datetime = updatedon.split("T");

				Datetime[1] = Datetime[1].replace(".0000000", "");

				updatedon = Datetime[0] + " " + Datetime[1];

				if (isUpdatedRedeemCard(code, updatedon)) {
					String scanCode = object.getString("scanCode");
					String type = object.getString("type");


					String shareableUrl = "";

					try {
						shareableUrl = object.getString("shareableUrl");

					} catch (Exception ex) {
					}
					String expiresOn = "";

					try {
						expiresOn = object.getString("expiresOn");
					} catch (Exception ex) {
					}
					String createdOn = "";
					try {
						createdOn = object.getString("createdOn");
					} catch (Exception ex) {
					}
					String amountTotal = "";

					String balance = "";

					// balance takes amountTotal when present, otherwise the balance field
					try {
						amountTotal = object.getString("amountTotal");
						balance = amountTotal;

					} catch (Exception ex) {
						try {
							balance = object.getString("balance");

						} catch (Exception ex1) {
						}
					}

					String amountUsed = "";

					String pendingAmount = "";

					// pendingAmount takes amountUsed when present, otherwise the pendingAmount field
					try {
						amountUsed = object.getString("amountUsed");
						pendingAmount = amountUsed;
					} catch (Exception ex) {
						try {
							pendingAmount = object.getString("pendingAmount");
						} catch (Exception ex1) {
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
					values.put("updatedOn", updatedon);
					values.put("status", object.optString("status"));

					db.insert("TablaDatosRedeemCards", null, values);
				}
			}


			db.close();
		} catch (JSONException e) {
			e.printStackTrace();
		}

	}

	/**
	 * Stores invites from the "recruits" array. imageUrl is declared outside the loop, so a
	 * recruit without imageUrl keeps the previous recruit's image. createdOn is always "".
	 */
	public void InviteParse(String info) {
		try {
			JSONObject fatherObj = new JSONObject(info);

			String array_rows = fatherObj.getString("recruits");

			String imageUrl = "";

			JSONArray array_members = new JSONArray(array_rows);

			BDKure bd = new BDKure(this, null);
			SQLiteDatabase db = bd.getWritableDatabase();
			ContentValues values = new ContentValues();

			for (int i = 0; i < array_members.length(); i++) {
				JSONObject object = array_members.getJSONObject(i);

				String inviteId = object.getString("inviteId");
				String fullName = object.getString("fullName");

				if (isUpdatedInvites(inviteId, fullName)) {
					try {
						imageUrl = object.getString("imageUrl");

					} catch (Exception ex) {
					}
					String createdOn = "";


					values.put("inviteId", inviteId);
					values.put("fullName", fullName);
					values.put("imageUrl", imageUrl);
					values.put("createdOn", createdOn);

					db.insert("TablaDatosInvite", null, values);
				}
			}


			db.close();
		} catch (JSONException e) {
			e.printStackTrace();
		}

	}

	/**
	 * Same contract, keyed by Id and updatedOn in TablaDatosEnvoyInvite.
	 */
	public boolean isUpdatedEnvoyInvites(String id, String updatedon) {

		BDKure bd = new BDKure(getApplicationContext(), null);
		SQLiteDatabase db = bd.getReadableDatabase();

		Cursor cursor = db.rawQuery("Select Id From TablaDatosEnvoyInvite Where Id=? And updatedOn=?", new String[]{id, updatedon});

		if (cursor.moveToFirst()) {

			cursor.close();

			db.close();

			return false; // en caso de que exista el evento con el mismo id y mismo udapteon, no actualizar 👍
		} else {
			cursor.close();

			SQLiteDatabase db2 = bd.getWritableDatabase();

			int filasAfectadas = db2.delete("TablaDatosEnvoyInvite", "Id=?", new String[]{id});

			db2.close();

			return true;
		}

	}

	/**
	 * updatedOn is compared and stored exactly as received, without the "T" split the other
	 * parsers apply. Every field except envoyFullName is required, and a missing one stops the
	 * remaining invites.
	 */
	public void EnvoyInviteParse(String info) {
		try {
			JSONObject fatherObj = new JSONObject(info);
			String until = fatherObj.getString("until");
			saveSinceEnvoy(until);

			String array_rows = fatherObj.getString("results");

			JSONArray array_envoyInvites = new JSONArray(array_rows);

			BDKure bd = new BDKure(this, null);
			SQLiteDatabase db = bd.getWritableDatabase();
			ContentValues values = new ContentValues();

			for (int i = 0; i < array_envoyInvites.length(); i++) {
				JSONObject object = array_envoyInvites.getJSONObject(i);

				String id = object.getString("id");
				String updatedon = object.getString("updatedOn");

				if (isUpdatedEnvoyInvites(id, updatedon)) {
					String title = object.getString("title");
					String description = object.getString("description");
					String imageUrl = object.getString("imageUrl");
					String qrImageUrl = object.getString("qrImageUrl");
					String expiresOn = object.getString("expiresOn");
					String invitesTotal = object.getString("invitesTotal");
					String invitesUsed = object.getString("invitesUsed");
					String shareableUrl = object.getString("shareableUrl");
					String envoyName = "";

					try {
						envoyName = object.getString("envoyFullName");
					} catch (Exception ex) {
					}

					values.put("Id", id);
					values.put("title", title);
					values.put("description", description);
					values.put("imageUrl", imageUrl);
					values.put("qrImageUrl", qrImageUrl);
					values.put("expiresOn", expiresOn);
					values.put("invitesTotal", invitesTotal);
					values.put("invitesUsed", invitesUsed);
					values.put("shareableUrl", shareableUrl);
					values.put("envoyFullName", envoyName);
					values.put("updatedOn", updatedon);

					db.insert("TablaDatosEnvoyInvite", null, values);
				}
			}


			db.close();
		} catch (JSONException e) {
			e.printStackTrace();
		}

	}

	// UPDATE UNTIL VALUE PROMOTIONS
	public void saveSincePromo(String until) {

		// Overwrites the until_promotions column in rows whose value equals since_promo. Right
		// after initUntilSince, since_promo is "0"; an until of "X" turns the row into "X", and
		// the next getUntils loads "X". If since_promo differs from the stored value, no row
		// changes.
		BDKure bd = new BDKure(getApplicationContext(), null);
		SQLiteDatabase db = bd.getWritableDatabase();

		ContentValues valores = new ContentValues();
		valores.put("until_promotions", until);

		db.update("TablaDatosUntil", valores, "until_promotions = ?", new String[]{String.valueOf(since_promo)});

		db.close();
	}

	// UPDATE UNTIL VALUE GIFT CARD
	public void saveSinceGift(String until) {

		// Same rule for the gift card cursor, matched on since_giftcard.
		BDKure bd = new BDKure(getApplicationContext(), null);
		SQLiteDatabase db = bd.getWritableDatabase();

		ContentValues valores = new ContentValues();
		valores.put("until_giftcard", until);

		db.update("TablaDatosUntil", valores, "until_giftcard = ?", new String[]{String.valueOf(since_giftcard)});

		db.close();
	}

	// UPDATE UNTIL VALUE ENVOY INVITE
	public void saveSinceEnvoy(String until) {

		// Same rule for the envoy invite cursor, matched on since_envoyInvite.
		BDKure bd = new BDKure(getApplicationContext(), null);
		SQLiteDatabase db = bd.getWritableDatabase();

		ContentValues valores = new ContentValues();
		valores.put("until_envoyInvite", until);

		db.update("TablaDatosUntil", valores, "until_envoyInvite = ?", new String[]{String.valueOf(since_envoyInvite)});

		db.close();
	}

	// UPDATE UNTIL VALUE ACTIVITIES
	public void saveSinceActivities(String until) {

		// Same rule for the activities cursor, matched on since_acti.
		BDKure bd = new BDKure(getApplicationContext(), null);
		SQLiteDatabase db = bd.getWritableDatabase();

		ContentValues valores = new ContentValues();
		valores.put("until_activities", until);

		db.update("TablaDatosUntil", valores, "until_activities = ?", new String[]{String.valueOf(since_acti)});

		db.close();
	}

	//insert until
	public void initUntilSince() {

		// Inserts the starting row with all four cursors at "0", so the first sync requests
		// since=0.
		BDKure bd = new BDKure(getApplicationContext(), null);
		SQLiteDatabase db = bd.getWritableDatabase();

		ContentValues valores = new ContentValues();

		valores.put("until_promotions", "0");
		valores.put("until_activities", "0");
		valores.put("until_giftcard", "0");
		valores.put("until_envoyInvite", "0");


		db.insert("TablaDatosUntil", null, valores);

		db.close();
	}

	/**
	 * Reads the four cursors by column position 0–3, so the result depends on TablaDatosUntil's
	 * column order. With several rows, the last one wins. An empty table returns false and leaves
	 * the fields unchanged.
	 */
	public boolean getUntils() {

		BDKure bd = new BDKure(getApplicationContext(), null);
		SQLiteDatabase db = bd.getReadableDatabase();

		Cursor c = db.rawQuery("SELECT * FROM TablaDatosUntil", null);

		if (c.moveToFirst()) {

			do {

				since_promo = c.getString(0);
				since_acti = c.getString(1);
				since_giftcard = c.getString(2);
				since_envoyInvite = c.getString(3);

			} while (c.moveToNext());
		} else {

			db.close();
			return false;
		}

		db.close();

		return true;
	}

	/**
	 * Removes every calendar row. The next events parse then finds no match in isUpdatedEvent and
	 * reinserts all events with show "0".
	 */
	public  void Delete(){
		Log.e("Delete","Erased");
		BDKure bd = new  BDKure(this , null);
		SQLiteDatabase db = bd.getWritableDatabase();
		db.execSQL("delete from TablaDatosCalendario");
	}

	/**
	 * Makes a blocking network call, so in this class it runs only from background tasks. It
	 * reloads the device credentials, posts them to the auth path and returns sessionId. It
	 * returns "" when the response is missing or has no sessionId.
	 */
	public String getSessionCookie() {
		getAccountParameters();

		NameValuePair prrm1 = new BasicNameValuePair("deviceId", deviceId);
		NameValuePair prrm2 = new BasicNameValuePair("deviceKey", deviceKey);

		List<NameValuePair> params = new ArrayList<NameValuePair>();
		params.add(prrm1);
		params.add(prrm2);

		String response = new ManejadorHttp().ObtenerDatosPagina(api_url + Auth, params);

		String sessionId = "";

		try {
			sessionId = new JSONObject(response).getString("sessionId");
		} catch (Exception ex) {
		}

		return sessionId;
	}

	//Todos los http asincronos
	public class HttpAsincrono extends AsyncTask<String, String, String> {

		String datos = "";

		/**
		 * onPreExecute runs on the main thread before the feed sync. It shows the progress dialog
		 * only on a first run, when there are no cached events, categories, stores or promotions.
		 * It also creates the cursor row when missing and reloads the cursors, so doInBackground
		 * builds the since URLs from stored values.
		 */
		@Override
		protected void onPreExecute() {

			dialogo = new ProgressDialog(MainKure.this);

			dialogo.setMessage(getString(R.string.message_main_kure));
			dialogo.setCancelable(false);


			dialogo.setInverseBackgroundForced(true);
			dialogo.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
			dialogo.setProgress(0);
			dialogo.setMax(100);

			if (!isFilledEvents() && !isFilledCategories() && !isFilledStores() && !isFilledPromotions()) {
				dialog.dismiss();
				dialogo.show();
			}

			//UPDATE
			if (getUntils() == false) {
				initUntilSince();
			}

			// This second read picks up the "0" values initUntilSince just inserted.
			getUntils();

		}

		/**
		 * Feeds are fetched and parsed in a fixed order: events, stores, promotions, gift cards,
		 * categories, activities, products, envoy invites. Promotions, gift cards, activities and
		 * envoy invites send the session and their since cursor; the other feeds go out without
		 * them. Progress moves from 15 to 95 as each step ends.
		 */
		@Override
		protected String doInBackground(String... params) {

			// Gets a fresh session for this sync and also stores it in the shared static.
			session = getSessionCookie();

			// EVENTS
			String CadenaJson = http.getDataByContentType(url_api+link_events);
			dialogo.setProgress(15);

			Log.e("EVENTS", CadenaJson);

			ParsearJSON_Events_and_Save(CadenaJson);
			dialogo.setProgress(25);


			// STORES
			String CadenaJson_Stores = http.getDataByContentType(url_api+link_businnes);
			dialogo.setProgress(35);

			StoreParser(CadenaJson_Stores);
			dialogo.setProgress(50);


			// PROMOTIONS


			String CadenaJson_Promotions = http.ObtenerDatosPaginaGETHeader(url_api+link_promotions + since_promo, session);
			Log.e("PROMOTIONS", CadenaJson_Promotions);
			PromotionsParser(CadenaJson_Promotions);
			dialogo.setProgress(65);

			// REDEEM CARDS
			String CadenaJson_REDEEM = http.ObtenerDatosPaginaGETHeader(url_api+linkRedeem + since_giftcard, session);

			Log.e("giftcard", CadenaJson_REDEEM);
			RedeemParser(CadenaJson_REDEEM);
			dialogo.setProgress(75);

			// CATEGORY
			String CadenaJson_Category = http.getDataByContentType(url_api+link_categories_events);
			ParsearJSON_Events_Categories(CadenaJson_Category);
			dialogo.setProgress(85);

			// ACTIVITIES
			String CadenaJson_Activities = http.ObtenerDatosPaginaGETHeader(url_api+linkActivity + since_acti, session);
			ActivitiesParser(CadenaJson_Activities);
			dialogo.setProgress(90);

			// PRODUCTS
			String CadenaJson_Products = http.getDataByContentType(url_api+link_products);
			Log.e("TAG PRODUCT RESPONSE",CadenaJson_Products);
			ProductsParser(CadenaJson_Products);
			dialogo.setProgress(95);

			// ENVOY INVITES
			String CadenaJson_EnvoyInvite = http.ObtenerDatosAccount(url_api+link_EnvoyInvite + since_envoyInvite, session);
			EnvoyInviteParse(CadenaJson_EnvoyInvite);

			return "";
		}

		/**
		 * Parses the first progress value as an int; a non-number is printed and ignored.
		 */
		@Override
		protected void onProgressUpdate(String... values1) {
			try {
				dialogo.setProgress(Integer.parseInt(values1[0]));
			} catch (Exception ex) {
				ex.printStackTrace();
			}
		}

		/**
		 * Each badge shows its unshown count, written as "+10" once the count exceeds 10: 12 shows
		 * "+10", and 3 shows "3". A zero count leaves the badge as it was.
		 */
		@Override
		protected void onPostExecute(String s) {

			int cont_events = getCurrentEvents(false);
			int cont_stores = getCurrentStores(false);
			int cont_promotions = getCurrentPromotions(false);
			int cont_products = getCurrentProducts(false);
			int cont_activities = getCurrentActivities(false);

			if (cont_events > 0) {

				if (cont_events > 10) {
					CounterEvent.setText("+10");
					CounterEvent.setVisibility(View.VISIBLE);
				} else {
					CounterEvent.setText("" + cont_events);
					CounterEvent.setVisibility(View.VISIBLE);
				}


			}

			if (cont_stores > 0) {


				if (cont_stores > 10) {
					CounterStore.setText("+10");
					CounterStore.setVisibility(View.VISIBLE);
				} else {
					CounterStore.setText("" + cont_stores);
					CounterStore.setVisibility(View.VISIBLE);
				}


			}

			if (cont_promotions > 0) {


				if (cont_promotions > 10) {
					CounterPromo.setText("+10");
					CounterPromo.setVisibility(View.VISIBLE);
				} else {
					CounterPromo.setText("" + cont_promotions);
					CounterPromo.setVisibility(View.VISIBLE);
				}


			}

			if (cont_products > 0) {

				if (cont_products > 10) {
					CounterNewProduct.setText("+10");
					CounterNewProduct.setVisibility(View.VISIBLE);
				} else {
					CounterNewProduct.setText("" + cont_products);
					CounterNewProduct.setVisibility(View.VISIBLE);
				}


			}

			try {
				dialogo.dismiss();
				swipeLayout.setRefreshing(false);

			} catch (Exception ex) {
			}
		}

	}

	/**
	 * Fetches the sponsor list, a JSON array of section and imageURL entries, and appends it to
	 * valor. For each "main" entry it downloads the image when online or reads the cached copy
	 * when offline. With several "main" entries, the last one loaded is returned. A response that
	 * is not a JSON array skips parsing, and only entries already in valor are used.
	 */
	public class Patrociadores extends AsyncTask<String, Void, Bitmap> {

		@Override
		protected Bitmap doInBackground(String... arg0) {
			String response;
			ManejadorHttp http = new ManejadorHttp();
			response = http.ObtenerDatosPaginaGET(URL_Patrocinadores);

			Bitmap im_Patrocinador = null;

			try {
				JSONArray array = new JSONArray(response);
				for (int i = 0; i < array.length(); ++i) {
					JSONObject rec = array.optJSONObject(i);
					String seccion = rec.optString("section");
					String url_imagen = rec.optString("imageURL");
					valor.add(new Container_Patrocinadores(seccion, url_imagen));
				}
			} catch (JSONException e) {
			}

			for (int cont = 0; cont < valor.size(); cont++) {

				if ("main".equals(valor.get(cont).getSection())) {

					try {
						if (isOnline()){
							im_Patrocinador = DownloadImage(valor.get(cont).getImageURL());

						}else {
							im_Patrocinador = GetImageSD(valor.get(cont).getImageURL());

							snackbar();
						}
					}catch (Exception ex){
						Log.e("IMAGE PROMO",ex.getMessage());
					}
				}
			}

			return im_Patrocinador;
		}

		@Override
		protected void onPostExecute(Bitmap res) {
			// A null result hides the sponsor view.
			if (res == null){
				Patrocinador_main.setVisibility(View.GONE);
			}
			Patrocinador_main.setImageBitmap(res);

		}
	}

	/**
	 * Fetches the account with the session MyTask obtained and saves it with SaveAccountData. On
	 * success, the fields are reloaded and the card and sponsor image redrawn. On failure, the
	 * dialog is dismissed and a generic error toast shown.
	 */
	private class MyTask2 extends AsyncTask<String, String, Boolean> {


		@Override
		protected Boolean doInBackground(String... params) {

			ManejadorHttp http = new ManejadorHttp();
			String resp = http.ObtenerDatosAccount(url_api+link_get_account, params[0]);

			return SaveAccountData(resp);
		}

		@Override
		protected void onPostExecute(Boolean resp) {

			if (resp) {
				getAccountInfoWithoutInternet();
				new PonerImg().execute("");
				new Patrociadores().execute("");

			} else {
				dialog.dismiss();
				ShowMessage();
			}
		}
	}

	/**
	 * Authenticates with the val pair. On success, it sets the session and notification flag and
	 * starts MyTask2. If the response is not JSON or lacks sessionId, it falls back to cached
	 * data, stops the spinner and starts HttpAsincrono, which authenticates again on its own.
	 */
	private class MyTask extends AsyncTask<String, String, String> {


		@Override
		protected String doInBackground(String... params) {


			ManejadorHttp http = new ManejadorHttp();
			return http.ObtenerDatosPagina(url_api+Auth, val);
		}

		@Override
		protected void onPostExecute(String resp) {

			String sessionId;

			try {
				JSONObject rootObject = new JSONObject(resp);
				sessionId = rootObject.getString("sessionId");
				try {
					isRequireSetUpNotification = rootObject.getBoolean("requiresNotificationSetup");

				}catch (Exception ex){
					isRequireSetUpNotification = false;
				}
				session = sessionId;
				ObtenerIDGoogle();
				new MyTask2().execute(sessionId);

			} catch (JSONException e) {
				//get anytime info
				getAccountInfoWithoutInternet();
				new PonerImg().execute("");
				new Patrociadores().execute("");
				new HttpAsincrono().execute("");

				//progress event
				swipeLayout.setRefreshing(false);
				dialog.dismiss();
			}
		}
	}

	/**
	 * Cancels mRegisterTask when it is set, unregisters the receiver and clears active.
	 */
	@Override
	protected void onDestroy() {

		if (mRegisterTask != null) {
			mRegisterTask.cancel(true);
		}

		try {
			unregisterReceiver(mHandleMessageReceiver);
		} catch (Exception e) {
		}

		super.onDestroy();

		active = false;

		Log.e("main", "inactivo");


	}

	/**
	 * Sends the whole task to the background instead of finishing, so this activity stays alive
	 * and back does not reveal an earlier activity in the task.
	 */
	@Override
	public void onBackPressed() {
		moveTaskToBack(true);
	}

	public void ObtenerIDGoogle() {
	}

	/**
	 * Reads the current push token, fetching a session first when none is stored, and registers
	 * both through FirebaseInstanceIDService.registerToken. Any exception is caught, and only its
	 * message is logged.
	 */
	public class SenIDNotification extends AsyncTask<String, Void, String> {

		String reg_ID;

		@Override
		protected String doInBackground(String... params) {

			try {


				reg_ID = FirebaseInstanceId.getInstance().getToken();

				Log.e("firebase ID",reg_ID);

				FirebaseInstanceIDService service = new FirebaseInstanceIDService();

				if (session == null ||session.equals("")) {
					session = getSessionCookie();
				}
				service.registerToken(reg_ID,session);

			} catch (Exception e) {
				Log.e("fire Error", e.getMessage());
			}


			return null;
		}

		@Override
		protected void onPostExecute(String iD) {
		}

	}

}
