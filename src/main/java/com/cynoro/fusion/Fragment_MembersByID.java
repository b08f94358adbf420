/*
 * Same members screen as the unfiltered version, narrowed to the recruits of one invite whose id
 * is passed to initFragment_Members along with the context. TaskMembers authenticates the stored
 * device, downloads every recruit of the account, and InviteParse keeps only those whose inviteId
 * equals that id. showResults binds what is left or shows the "no one redeemed" text. getMembers
 * applies the same filter to the locally stored invite rows through a parameterised query.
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

public class Fragment_MembersByID extends Fragment {

	Context ctx;

	String deviceId, deviceKey;

	TextView txtError;
	/**
	 * Invite id set by initFragment_Members; if it is null, equals never matches, so nothing is
	 * listed.
	 */
	String id;
	SwipeRefreshLayout swipe;
	String url_api = "";

	ArrayList<Members_container> lista_members;
	Adaptador_Members adapter;
	ListView lstMembers;

	String Auth = "device/auth?format=json";
	String link_EnvoyInvite = "account/envoy/invites?format=json&since=0";

	public View onCreateView(LayoutInflater inflater, ViewGroup container,
							 Bundle savedInstanceState) {

		View rootView = inflater.inflate(R.layout.fragment_members, container,
				false);

		// Resolved here because getString needs the fragment to be attached.
		url_api = getString(R.string.url_api_kure);

		Typeface tf = Typeface.createFromAsset(getActivity().getAssets(),
				"Roboto-Black.ttf");

		lista_members = new ArrayList<Members_container>();

		txtError = (TextView) rootView.findViewById(R.id.txtError);
		txtError.setTypeface(tf);

		lstMembers = (ListView) rootView.findViewById(R.id.list_members);
		lstMembers.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position,
									long rowId) {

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

				// Clearing both makes a refresh replace the previous results; the empty catch
				// covers the null adapter before the first successful load.
				try {
					lista_members.clear();
					adapter.clear();
				} catch (Exception e) {
				}

				new TaskMembers().execute();

			}
		});

		// Loads immediately, so every recreation of the view triggers a new download and filter.
		new TaskMembers().execute();

		return rootView;
	}

	public void initFragment_Members(Context _ctx, String _id) {
		ctx = _ctx;

		id = _id;
	}

	public class TaskMembers extends AsyncTask<String, String, Boolean> {

		ProgressDialog dialogo;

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
							new TaskMembers().cancel(true);

						}
					});
			dialogo.show();

		}

		/**
		 * Auth must finish first, because its session id goes into the invites request; all
		 * recruits are downloaded and filtering happens only while parsing.
		 */
		protected Boolean doInBackground(String... params) {

			ManejadorHttp manejador = new ManejadorHttp();
			String invitesJson = manejador.ObtenerDatosAccount(url_api + link_EnvoyInvite,
					getSessionCookie());

			return InviteParse(invitesJson);
		}

		/**
		 * A parse failure and a successful parse with no matching recruit both end in the same "no
		 * one redeemed" message, the second through showResults.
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
	 * String.valueOf turns a null id into the text "null". With id "42", only rows whose inviteId
	 * is 42 are added; the log shows just the first matching row's id. The database is closed on
	 * both the found and not-found paths.
	 */
	public boolean getMembers() {
		SQLiteDatabase db = new BDKure(ctx, null).getReadableDatabase();
		Cursor cursor = db.rawQuery(
						"Select fullName,imageUrl,inviteId From TablaDatosInvite Where inviteId = ? ",
						new String[] { String.valueOf(id) });
		if (cursor.moveToFirst()) {

			Log.e("redeems ids", id + " / "

					+ cursor.getString(2));

			do {

				Log.e("query", cursor.getString(0));
				lista_members.add(new Members_container(cursor.getString(0),
						"", "", cursor.getString(1)));

			} while (cursor.moveToNext());

			db.close();
			return true;
		}
		db.close();
		return false;
	}

	public void showResults() {

		if (lista_members.size() > 0) {
			adapter = new Adaptador_Members(ctx, lista_members);
			lstMembers.setAdapter(adapter);
			Log.e("cuantos", lstMembers.getCount() + " -");
		} else {
			txtError.setText(getString(R.string.No_one_redeemed));
			txtError.setVisibility(View.VISIBLE);
		}

	}

	/**
	 * Only the first credential row is used; with no rows, deviceId and deviceKey keep their
	 * earlier values.
	 */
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

		// Re-reads the stored credentials on each call before authenticating.
		getAccountParameters();

		NameValuePair parametro1;
		parametro1 = new BasicNameValuePair("deviceId", deviceId);

		NameValuePair parametro2;
		parametro2 = new BasicNameValuePair("deviceKey", deviceKey);

		List<NameValuePair> parametros = new ArrayList<NameValuePair>();
		parametros.add(parametro1);
		parametros.add(parametro2);

		ManejadorHttp manejador = new ManejadorHttp();
		String resul = manejador.ObtenerDatosPagina(url_api + Auth, parametros);

		String Valor = "";

		// Any exception while parsing, including a missing sessionId, keeps Valor at "".
		try {
			JSONObject json = new JSONObject(resul);
			Valor = json.getString("sessionId");

		} catch (Exception e) {

		}

		Log.d("auth", Valor.isEmpty() ? "no session" : "session obtained");

		return Valor;
	}

	/**
	 * Every recruit must carry inviteId and fullName; if either is missing, the whole parse
	 * returns false, and matches added before that point stay in the list. For recruits with
	 * inviteIds "7" and "9" and id "9", only the second is added.
	 */
	public boolean InviteParse(String dataJsonStr) {
		try {
			JSONObject inviteJsonData = new JSONObject(dataJsonStr);

			String recruits = inviteJsonData.getString("recruits");

			JSONArray recruitsArray = new JSONArray(recruits);

			for (int i = 0; i < recruitsArray.length(); i++) {

				JSONObject recruit = recruitsArray.getJSONObject(i);
				String inviteId = recruit.getString("inviteId");

				String fullName = recruit.getString("fullName");
				String imageUrl = "";
				try {
					imageUrl = recruit.getString("imageUrl");
				} catch (Exception e) {

				}

				// Only recruits of the invite this fragment was opened for
				if (inviteId.equals(id)) {

					lista_members.add(new Members_container(fullName, "", "",
							imageUrl));

				}

			}

			// Returns true even when no recruit matched, leaving showResults to report the empty
			// list.
			return true;

		} catch (JSONException e) {

			e.printStackTrace();
			return false;
		}
	}

}
