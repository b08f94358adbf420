/*
 * Shows the people who redeemed the account's invites, loaded from the server when the view is
 * created and again on each swipe-to-refresh. TaskMembers does the network work off the main
 * thread. getSessionCookie reads the stored device id and key from the local SQLite database and
 * trades them for a session id. That session is sent to the invites endpoint, and InviteParse
 * appends each recruit to lista_members. onPostExecute then either binds the list through
 * showResults or shows the "no one redeemed" text. The progress dialog and adapter are built from
 * the ctx that initFragment_Members stores, so it is expected to be set before the view is
 * created.
 */
package com.cynoro.fusion;

import android.app.Fragment;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.cynoro.libraries.fusion.Adaptador_Members;
import com.cynoro.libraries.fusion.BDKure;
import com.cynoro.libraries.fusion.ManejadorHttp;
import com.cynoro.libraries.fusion.Members_container;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Fragment_Members extends Fragment {

	Context ctx;

	/**
	 * Filled by getAccountParameters from the first row of TablaDatosSessionDevice; if that table
	 * has no rows they keep their previous values, null on first use.
	 */
	String deviceId, deviceKey;

	TextView txtError;

	SwipeRefreshLayout swipe;
	/**
	 * Base URL resolved in onCreateView, where getString can be called; the relative paths below
	 * are appended to it.
	 */
	String api_url = "";

	/**
	 * Filled in the background by InviteParse and read on the UI thread by showResults; a refresh
	 * empties it before a new task refills it.
	 */
	ArrayList<Members_container> lista_members;
	Adaptador_Members adapter;
	ListView lstMembers;

	String Auth = "device/auth?format=json";
	String link_EnvoyInvite = "account/envoy/invites?format=json&since=0";

	public View onCreateView(LayoutInflater inflater, ViewGroup container,
							 Bundle savedInstanceState) {

		View rootView = inflater.inflate(R.layout.fragment_members, container,
				false);
		super.onCreate(savedInstanceState);

		api_url = getString(R.string.url_api_kure);

		Typeface tf = Typeface.createFromAsset(getActivity().getAssets(),
				"Roboto-Black.ttf");

		lista_members = new ArrayList<Members_container>();

		txtError = (TextView) rootView.findViewById(R.id.txtError);
		txtError.setTypeface(tf);

		lstMembers = (ListView) rootView.findViewById(R.id.list_members);
		lstMembers.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position,
									long id) {

			}
		});

		swipe = (SwipeRefreshLayout) rootView.findViewById(R.id.swipe_container);
		swipe.setColorSchemeResources(android.R.color.holo_red_light,
				android.R.color.holo_blue_light,
				android.R.color.holo_green_light,
				android.R.color.holo_orange_light);
		swipe.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {

			@Override
			public void onRefresh() {

				swipe.setRefreshing(true);
				txtError.setVisibility(View.GONE);

				// adapter is null until the first successful showResults, so adapter.clear()
				// throws on an early refresh; the catch absorbs that after lista_members has
				// already been emptied, so results are replaced rather than appended.
				try {
					lista_members.clear();
					adapter.clear();
				} catch (Exception e) {
				}

				new TaskMembers().execute();

			}
		});

		// Initial load, so the list is fetched every time the view is recreated.
		new TaskMembers().execute();

		return rootView;
	}

	public void initFragment_Members(Context _ctx) {
		ctx = _ctx;
	}

	public class TaskMembers extends AsyncTask<String, String, Boolean> {

		ProgressDialog dialogo;

		/**
		 * Runs on the UI thread before doInBackground; the dialog ignores back and outside
		 * touches, so only its Cancel button can stop the task.
		 */
		protected void onPreExecute() {
			dialogo = new ProgressDialog(ctx);
			dialogo.setMessage(getString(R.string.Loading_Members));
			dialogo.setCancelable(false);
			dialogo.setButton(ProgressDialog.BUTTON_NEUTRAL,
					getString(R.string.cancel),
					new DialogInterface.OnClickListener() {

						@Override
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();
							// After cancel(true), AsyncTask skips onPostExecute, so the swipe
							// indicator has to be stopped here or it would keep spinning.
							TaskMembers.this.cancel(true);
							swipe.setRefreshing(false);

						}
					});
			dialogo.show();

		}

		/**
		 * Two HTTP calls run in order, because the session id from the auth call is passed along
		 * with the invites request.
		 */
		protected Boolean doInBackground(String... params) {

			ManejadorHttp manejador = new ManejadorHttp();
			String invitesJson = manejador.ObtenerDatosAccount(api_url + link_EnvoyInvite,
					getSessionCookie());

			return InviteParse(invitesJson);
		}

		/**
		 * false means the response could not be parsed; true with an empty list still ends in
		 * showResults' empty branch and the same message.
		 */
		protected void onPostExecute(Boolean result) {
			dialogo.dismiss();

			swipe.setRefreshing(false);

			if (result) {
				showResults();
			} else {
				txtError.setText(getString(R.string.No_one_redeemed));
				txtError.setVisibility(View.VISIBLE);
			}

		}
	}

	/**
	 * Builds the list from locally stored invite rows instead of the network, mapping fullName and
	 * imageUrl into each container; returns true when at least one row exists.
	 */
	public boolean getMembers() {
		SQLiteDatabase db = new BDKure(getActivity(), null)
				.getReadableDatabase();
		Cursor cursor = db
				.rawQuery(
						"Select fullName,imageUrl,inviteId From TablaDatosInvite",
						null);
		if (cursor.moveToFirst()) {
			do {

				Log.e("query", cursor.getString(2));

				lista_members.add(new Members_container(cursor.getString(0),
						"", "", cursor.getString(1)));

			} while (cursor.moveToNext());
			return true;
		} else {
			return false;
		}

	}

	public void getAccountParameters() {

		SQLiteDatabase db = new BDKure(getActivity(), null).getReadableDatabase();
		Cursor cur = db.rawQuery(
				"SELECT DeviceId,DeviceKey FROM TablaDatosSessionDevice", null);

		if (cur.moveToFirst()) {
			deviceId = cur.getString(0);
			deviceKey = cur.getString(1);
		}

		Log.e("llaves", deviceId + "");
		db.close();
	}

	// Authenticates the stored device and returns the session id, or "" on failure
	public String getSessionCookie() {

		// Credentials are read from the database again on every call, so whatever device row is
		// stored now is the one used.
		getAccountParameters();

		NameValuePair parametro1;
		parametro1 = new BasicNameValuePair("deviceId", deviceId);

		NameValuePair parametro2;
		parametro2 = new BasicNameValuePair("deviceKey", deviceKey);

		List<NameValuePair> parametros = new ArrayList<NameValuePair>();
		parametros.add(parametro1);
		parametros.add(parametro2);

		ManejadorHttp manejador = new ManejadorHttp();
		String resul = manejador.ObtenerDatosPagina(api_url + Auth, parametros);

		String Valor = "";

		// Any exception, such as an unparsable response or a missing sessionId key, leaves Valor
		// as "".
		try {
			JSONObject json = new JSONObject(resul);
			Valor = json.getString("sessionId");

		} catch (Exception e) {

		}

		Log.d("auth", Valor.isEmpty() ? "no session" : "session obtained");

		return Valor;
	}

	/**
	 * Expects an object whose "recruits" value is an array; getString returns that array's JSON
	 * text, which is parsed again. For
	 * {"recruits":[{"fullName":"A"},{"fullName":"B","imageUrl":"u"}]}, two entries are added and A
	 * gets imageUrl "". A recruit without fullName throws and the method returns false, but the
	 * entries already added stay in the list.
	 */
	public boolean InviteParse(String dataJsonStr) {
		try {
			JSONObject inviteJsonData = new JSONObject(dataJsonStr);

			String recruits = inviteJsonData.getString("recruits");

			JSONArray recruitsArray = new JSONArray(recruits);

			for (int i = 0; i < recruitsArray.length(); i++) {

				JSONObject recruit = recruitsArray.getJSONObject(i);

				String fullName = recruit.getString("fullName");
				String imageUrl = "";
				try {
					imageUrl = recruit.getString("imageUrl");
				} catch (Exception e) {

				}

				lista_members.add(new Members_container(fullName, "", "",
						imageUrl));

			}

			return true;

		} catch (JSONException e) {

			e.printStackTrace();
			return false;
		}
	}

	public void showResults() {

		// A new adapter is created on every successful load instead of updating the previous one.
		if (lista_members.size() > 0) {
			adapter = new Adaptador_Members(ctx, lista_members);
			lstMembers.setAdapter(adapter);
			Log.e("cuantos", lstMembers.getCount() + " -");
		} else {
			txtError.setText(getString(R.string.No_one_redeemed));
			txtError.setVisibility(View.VISIBLE);
		}

	}

}
