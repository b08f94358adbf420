/*
 * Shows a points balance with a list of activity rows, plus tabs that swap the list for invite,
 * member or NoEnvoy fragments in the same container. Data comes from the local SQLite database
 * through BDKure: getActivities calls getDataByCondition on a background thread, which fills lista
 * together with the parallel lists clickeds, PointBefore and dates. onPostExecute then sets the
 * balance, estimate value and redeem button state, and either shows the list or attaches the
 * NoEnvoy fragment. The four lists must stay index-aligned, because the item click handler reads
 * all of them at position minus one, since the inflated header takes position zero. The static
 * successEnvoyR carries the NoEnvoy fragment's send result into the result code set on back
 * navigation.
 */
package com.cynoro.fusion;

import android.app.FragmentTransaction;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Color;
import android.graphics.Typeface;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.cynoro.libraries.fusion.Activities_Adapter;
import com.cynoro.libraries.fusion.Activities_Adapter_Envoys;
import com.cynoro.libraries.fusion.Activities_Container;
import com.cynoro.libraries.fusion.BDKure;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Expects the launching Intent to carry a boolean "condition" and, depending on it, a "loyalty" or
 * "envoy" string balance; onCreate reads the extras without a null check.
 */
public class Envoy_points extends AppCompatActivity {

    //Views
    TextView Title;
    /**
     * These views live in the header layout inflated in onCreate, not in the activity layout, so
     * they are looked up on v.
     */
    TextView CurrentBalance, EstimateValue, available, message1,message2, when, purchases, points, who;
    Button  btnPoints, btnPromo, btnMembers,btnRedeem;
    RelativeLayout rl_fragment, rl_swipe;
    ListView lstActivities;
    View v;
    ImageView back;


    //Promotions
    Fragment_Invites fpr;

    //Members
    Fragment_Members frm;

    //Swipe Layout
    SwipeRefreshLayout swipeLayout;

    //Data
    private String deviceId = "", deviceKey = "", session = "";
    String authLink = "device/auth?format=json", linkActivity = "activity?format=json&since=0";

    //List
    ArrayList<Activities_Container> lista;
    /**
     * clickeds, PointBefore and dates hold one entry per row of lista, appended together in
     * getDataByCondition; every reset clears all four so an index still names the same row in
     * each.
     */
    ArrayList<Boolean> clickeds = new ArrayList<>();
    ArrayList<String> PointBefore = new ArrayList<>();
    ArrayList<String> dates = new ArrayList<>();
    Activities_Adapter adapter;
    Activities_Adapter_Envoys adapter_envoy;

    /**
     * Non-null exactly while a NoEnvoy fragment has been added to rl_fragment; the tab handlers
     * and onPostExecute use it to avoid adding a second one.
     */
    NoEnvoy no_envoyActivity = null;

    //Flag
    boolean condition;

    /**
     * Written by getDataByCondition on the worker thread and read afterwards in onPostExecute on
     * the main thread.
     */
    boolean noEnvoy;

    /**
     * Static, so the value outlives this instance; it is copied from the NoEnvoy fragment when
     * that fragment is removed and decides RESULT_OK or RESULT_CANCELED when the screen closes.
     */
    static  boolean successEnvoyR;


    /**
     * Starts as the balance passed in the Intent, may be replaced by the stored balance in
     * onPostExecute or by ActivitiesParser, and feeds the display, the estimate and
     * getAvailableThisMonth.
     */
    String balancePoints;
    String api_url = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        api_url = getString(R.string.url_api_kure);
        Typeface typeface = Typeface.createFromAsset(getAssets(), getString(R.string.tipografia));
        setContentView(R.layout.activity_envoy_points);


        Title = (TextView) findViewById(R.id.txtTitle);
        Title.setTypeface(typeface);
        Title.setText(getString(R.string.Envoy_Points));

        rl_fragment = (RelativeLayout) findViewById(R.id.rl_fragment);
        rl_swipe = (RelativeLayout) findViewById(R.id.rl_swipe);

        btnPoints = (Button) findViewById(R.id.btnPoints);
        btnPromo = (Button) findViewById(R.id.btnPromotions);
        btnMembers = (Button) findViewById(R.id.btnMembers);

        back = (ImageView) findViewById(R.id.img_back);

        back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Uses the same rule as onBackPressed, so both ways out of the screen report the
                // same result.
                if(successEnvoyR)
                setResult(RESULT_OK);
                else setResult(RESULT_CANCELED);
                finish();
            }
        });

        lista = new ArrayList<>();

        lstActivities = (ListView) findViewById(R.id.listpurchase_points);

        // Inflated with no parent and added as the list header below, which shifts every data row
        // one position down in click callbacks.
        v = LayoutInflater.from(getApplicationContext()).inflate(R.layout.relative_envoy_points, null);

        CurrentBalance = (TextView) v.findViewById(R.id.txtCurrentBalance);
        CurrentBalance.setTypeface(typeface);

        message1 = (TextView) v.findViewById(R.id.message1);
        message1.setTypeface(typeface);

        message2 = (TextView) v.findViewById(R.id.message2);
        message2.setTypeface(typeface);

        when = (TextView) v.findViewById(R.id.when);
        when.setTypeface(typeface);

        purchases = (TextView) v.findViewById(R.id.purchases);
        purchases.setTypeface(typeface);

        points = (TextView) v.findViewById(R.id.Points);
        points.setTypeface(typeface);

        who = (TextView) v.findViewById(R.id.Who);
        who.setTypeface(typeface);

        btnRedeem = (Button) v.findViewById(R.id.btnRedeem);
        EstimateValue = (TextView) v.findViewById(R.id.estimateValue);
        available = (TextView) v.findViewById(R.id.redeemThisMonth);

        lstActivities.addHeaderView(v);


        swipeLayout = (SwipeRefreshLayout) findViewById(R.id.swipe_container);
        // Set the color scheme of the SwipeRefreshLayout by providing 4 different color resources.
        swipeLayout.setColorSchemeResources(
                android.R.color.holo_red_light,
                android.R.color.holo_blue_light,
                android.R.color.holo_green_light,
                android.R.color.holo_orange_light);

        // Clears the four parallel lists together and reloads from the database. Only one adapter
        // is ever created per instance, because condition is fixed in onCreate. Calling clear on
        // the other, null adapter throws, and the empty catches swallow that.
        swipeLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                swipeLayout.setRefreshing(true);
                lista.clear();
                clickeds.clear();
                PointBefore.clear();
                dates.clear();
                try {
                    adapter.clear();
                } catch (Exception e) {
                }

                try {
                    adapter_envoy.clear();
                } catch (Exception e) {
                }
                // Detaching the adapter before the reload stops the list from drawing rows that
                // were just cleared while the task runs.
                lstActivities.setAdapter(null);
                new getActivities().execute(condition);
            }
        });


        Bundle extras = getIntent().getExtras();
        // condition selects which extra holds the balance and later which adapter ShowResults
        // uses.
        condition = extras.getBoolean("condition");
        if (condition) {
            balancePoints = extras.getString("loyalty");

        } else {
            balancePoints = extras.getString("envoy");
        }
        Log.e("balance", balancePoints);
        // Points tab: highlights itself, drops the other fragments and reloads the list, unless
        // the NoEnvoy fragment is showing.
        btnPoints.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                btnPoints.setBackgroundResource(R.drawable.black_perfil);
                btnPoints.setTextColor(Color.parseColor("#4d4a4f"));
                btnPromo.setBackgroundResource(R.drawable.black_perfil_disable);
                btnPromo.setTextColor(Color.parseColor("#cfcfcf"));
                btnMembers.setBackgroundResource(R.drawable.black_perfil_disable);
                btnMembers.setTextColor(Color.parseColor("#cfcfcf"));

                // The lists are cleared before adapter_envoy.clear(), so they are emptied even
                // when that adapter is null and the call throws.
                try {
                    lista.clear();
                    clickeds.clear();
                    PointBefore.clear();
                    dates.clear();
                    adapter_envoy.clear();
                } catch (Exception e) {
                }

                if (fpr != null) {
                    FragmentTransaction ft = getFragmentManager().beginTransaction();
                    ft.remove(fpr);
                    try {
                        ft.commit();
                    } catch (Exception e) {
                    }
                    fpr = null;
                }

                if (frm != null) {
                    FragmentTransaction ft = getFragmentManager().beginTransaction();
                    ft.remove(frm);
                    try {
                        ft.commit();
                    } catch (Exception e) {
                    }
                    frm = null;
                }

                // While the NoEnvoy fragment is attached, the list is not reloaded; a reload would
                // only reach the non-envoy branch again.
                if (no_envoyActivity == null) {
                    lstActivities.setAdapter(null);
                    new getActivities().execute(condition);
                }

                rl_fragment.setVisibility(View.GONE);
                rl_swipe.setVisibility(View.VISIBLE);

            }
        });

        btnPromo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                btnPoints.setBackgroundResource(R.drawable.black_perfil_disable);
                btnPoints.setTextColor(Color.parseColor("#cfcfcf"));
                btnPromo.setBackgroundResource(R.drawable.black_perfil);
                btnPromo.setTextColor(Color.parseColor("#4d4a4f"));
                btnMembers.setBackgroundResource(R.drawable.black_perfil_disable);
                btnMembers.setTextColor(Color.parseColor("#cfcfcf"));

                // Before the NoEnvoy fragment reference is dropped, its isSentSuccess flag is
                // saved into successEnvoyR so the result code still reflects it.
                if (no_envoyActivity != null) {
                    FragmentTransaction ft = getFragmentManager().beginTransaction();
                    ft.remove(no_envoyActivity);
                    try {
                        ft.commit();
                    } catch (Exception e) {
                    }
                    successEnvoyR = no_envoyActivity.isSentSuccess;
                    no_envoyActivity = null;
                }

                if (frm != null) {
                    FragmentTransaction ft = getFragmentManager().beginTransaction();
                    ft.remove(frm);
                    try {
                        ft.commit();
                    } catch (Exception e) {
                    }
                    frm = null;
                }

                // Creates the invites fragment only when none is attached, so repeated taps on the
                // tab do not stack copies in rl_fragment.
                if (fpr == null) {
                    fpr = new Fragment_Invites();
                    fpr.initFragment_Invites(Envoy_points.this);
                    FragmentTransaction ft = getFragmentManager().beginTransaction();
                    ft.add(R.id.rl_fragment, fpr, "promotions");
                    try {
                        ft.commit();
                    } catch (Exception e) {
                    }
                }

                rl_swipe.setVisibility(View.GONE);
                rl_fragment.setVisibility(View.VISIBLE);
            }
        });

        btnMembers.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                btnPoints.setBackgroundResource(R.drawable.black_perfil_disable);
                btnPoints.setTextColor(Color.parseColor("#cfcfcf"));
                btnPromo.setBackgroundResource(R.drawable.black_perfil_disable);
                btnPromo.setTextColor(Color.parseColor("#cfcfcf"));
                btnMembers.setBackgroundResource(R.drawable.black_perfil);
                btnMembers.setTextColor(Color.parseColor("#4d4a4f"));

                if (no_envoyActivity != null) {
                    FragmentTransaction ft = getFragmentManager().beginTransaction();
                    ft.remove(no_envoyActivity);
                    try {
                        ft.commit();
                    } catch (Exception e) {
                    }
                    successEnvoyR = no_envoyActivity.isSentSuccess;
                    no_envoyActivity = null;
                }

                if (fpr != null) {
                    FragmentTransaction ft = getFragmentManager().beginTransaction();
                    ft.remove(fpr);
                    try {
                        ft.commit();
                    } catch (Exception e) {
                    }
                    fpr = null;
                }

                // Same guard as for the invites fragment: only one members fragment is added while
                // frm is set.
                if (frm == null) {
                    frm = new Fragment_Members();
                    frm.initFragment_Members(Envoy_points.this);
                    FragmentTransaction ft = getFragmentManager().beginTransaction();
                    ft.add(R.id.rl_fragment, frm, "members");
                    try {
                        ft.commit();
                    } catch (Exception e) {
                    }
                }

                rl_swipe.setVisibility(View.GONE);
                rl_fragment.setVisibility(View.VISIBLE);
            }
        });

        // Sends the amount redeemable this month, truncated to an int, and the current balance
        // string; request code 5 is the one onActivityResult checks.
        btnRedeem.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent redeem = new Intent(Envoy_points.this, Redeem_activity.class);
                redeem.putExtra("redeemable" , ""+(int)getAvailableThisMonth());
                redeem.putExtra("points",balancePoints);
                redeem.putExtra("ptype",false);
                startActivityForResult(redeem,5);
            }
        });

        new getActivities().execute(condition);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Any result other than RESULT_CANCELED from the redeem screen opens the wallet and
        // closes this screen.
        if(requestCode==5&&resultCode!=RESULT_CANCELED){
            Intent wallet = new Intent(this,Wallet.class);
            wallet.putExtra("gift","true");
            startActivity(wallet);
            finish();
        }
    }

    /**
     * Runs the database load off the main thread, then builds the whole screen state in
     * onPostExecute on the main thread.
     */
    public class getActivities extends AsyncTask<Boolean, String, Boolean> {
ProgressDialog dialogo;
        public getActivities() {

        }

        @Override
        protected void onPreExecute() {

        }

        @Override
        protected Boolean doInBackground(Boolean... booleans) {
            Log.e("mensaje", "estoy en el hilo");
            boolean notEnvoy = getDataByCondition();
            Log.e("mensaje", "sali del metodo");
            return notEnvoy;
        }

        @Override
        protected void onPostExecute(Boolean result) {
            // An empty balance is replaced by the stored envoyBalance before the branches below,
            // and getBalance returns "0" when no row exists.
            if(balancePoints.equals("")){
                balancePoints = getBalance();
            }
            swipeLayout.setRefreshing(false);


            // A false result means the user is an envoy and the activity rows were loaded.
            if (!result) {
                Log.e("mensaje", "no hubo error");
                if (noEnvoy) {
                    Log.e("mensaje", "no soy envoy");
                    // The NoEnvoy fragment is added only once; all three tab buttons are then
                    // hidden, so the user cannot switch back to the list.
                    if (no_envoyActivity == null) {
                        no_envoyActivity = new NoEnvoy();
                        no_envoyActivity.InitNoEnvoy(Envoy_points.this, Envoy_points.this);
                        FragmentTransaction ft = getFragmentManager().beginTransaction();
                        ft.add(R.id.rl_fragment, no_envoyActivity, "NoEnvoy");
                        try {
                            ft.commit();
                        } catch (Exception e) {
                        }
                    }

                    btnPoints.setVisibility(View.GONE);
                    btnMembers.setVisibility(View.GONE);
                    btnPromo.setVisibility(View.GONE);

                    rl_swipe.setVisibility(View.GONE);
                    rl_fragment.setVisibility(View.VISIBLE);

                } else {
                    Log.e("mensaje", "soy envoy/me meti a activities");
                    // If a previous load showed the NoEnvoy fragment, it is removed so the list
                    // can take its place.
                    if (no_envoyActivity != null) {
                        FragmentTransaction ft = getFragmentManager().beginTransaction();
                        ft.remove(no_envoyActivity);
                        try {
                            ft.commit();
                        } catch (Exception e) {
                        }
                        no_envoyActivity = null;
                    }

                    // Branches pick the display: no balance, empty balance, a balance of "0" or
                    // nothing redeemable this month, and the normal case. Every branch except the
                    // last one disables and greys the redeem button. For example, a balance of
                    // "1200" with a monthly limit already used up gives 0 from
                    // getAvailableThisMonth and takes the third branch.
                    if (balancePoints==null) {
                        CurrentBalance.setText("0");
                        ShowResults();
                        btnRedeem.setEnabled(false);
                        btnRedeem.setTextColor(Color.parseColor("#000000"));
                        btnRedeem.setBackgroundColor(Color.parseColor("#CFCFCF"));
                        available.setText(getString(R.string.Redeemable_points)+(int)getAvailableThisMonth());
                    } else if (balancePoints.equals("")) {
                        CurrentBalance.setText("0");
                        ShowResults();
                        btnRedeem.setEnabled(false);
                        double ratio = getRedeemRatio();
                        int estimateValue;
                        // Converts points to a value. For example, a balance of 500 with a ratio
                        // of 2 gives 250, and the int cast drops any fraction. A zero ratio would
                        // make the double division produce Infinity, so it is handled separately.
                        // The empty balance does not parse, so the "0" shown for it is used.
                        if (ratio == 0) estimateValue = 0;
                        else
                            estimateValue = (int) (Integer.parseInt(CurrentBalance.getText().toString()) / ratio);

                        Log.e("balance", estimateValue + " wea");
                        EstimateValue.setText(getString(R.string.Estimate_values) + estimateValue);

                        btnRedeem.setTextColor(Color.parseColor("#000000"));
                        btnRedeem.setBackgroundColor(Color.parseColor("#CFCFCF"));
                        available.setText(getString(R.string.Redeemable_points)+(int)getAvailableThisMonth());

                    } else if (balancePoints.equals("0") || ((int)getAvailableThisMonth())<=0) {
                        CurrentBalance.setText(balancePoints);
                        ShowResults();
                        btnRedeem.setEnabled(false);
                        double ratio = getRedeemRatio();
                        int estimateValue;
                        if (ratio == 0) estimateValue = 0;
                        else
                            estimateValue = (int) (Integer.parseInt(balancePoints) / ratio);

                        Log.e("balance", estimateValue + " wea");
                        EstimateValue.setText(getString(R.string.Estimate_values) + estimateValue);


                        btnRedeem.setTextColor(Color.parseColor("#000000"));
                        btnRedeem.setBackgroundColor(Color.parseColor("#CFCFCF"));
                        available.setText(getString(R.string.Redeemable_points)+(int)getAvailableThisMonth());
                    } else {
                        // Normal case: the redeem button is left in its layout state and the list
                        // container is made visible.
                        CurrentBalance.setText(balancePoints);
                        double ratio = getRedeemRatio();
                        int estimateValue;
                        if (ratio == 0) estimateValue = 0;
                        else
                            estimateValue = (int) (Integer.parseInt(balancePoints) / ratio);

                        Log.e("balance", estimateValue + " wea");
                        EstimateValue.setText(getString(R.string.Estimate_values) + estimateValue);

                        ShowResults();

                        rl_fragment.setVisibility(View.GONE);
                        rl_swipe.setVisibility(View.VISIBLE);

                        available.setText(getString(R.string.Redeemable_points)+(int)getAvailableThisMonth());
                    }

                }
            } else {
                Log.e("Error", result + "");
                // Same NoEnvoy handling as the non-error branch, so a non-envoy user always ends
                // up on the fragment.
                if (noEnvoy) {
                    Log.e("mensaje", "no soy envoy");
                    if (no_envoyActivity == null) {
                        no_envoyActivity = new NoEnvoy();
                        no_envoyActivity.InitNoEnvoy(Envoy_points.this, Envoy_points.this);
                        FragmentTransaction ft = getFragmentManager().beginTransaction();
                        ft.add(R.id.rl_fragment, no_envoyActivity, "NoEnvoy");
                        try {
                            ft.commit();
                        } catch (Exception e) {
                        }
                    }

                    btnPoints.setVisibility(View.GONE);
                    btnMembers.setVisibility(View.GONE);
                    btnPromo.setVisibility(View.GONE);

                    rl_swipe.setVisibility(View.GONE);
                    rl_fragment.setVisibility(View.VISIBLE);
                } else {
                    CurrentBalance.setText(balancePoints);

                    double ratio = getRedeemRatio();
                    int estimateValue;
                    if (ratio == 0) estimateValue = 0;
                    else
                        estimateValue = (int) (Integer.parseInt(balancePoints) / ratio);

                    Log.e("balance", estimateValue + " wea");
                    EstimateValue.setText(getString(R.string.Estimate_values) + estimateValue);
                    ShowResults();
                    btnRedeem.setEnabled(false);
                    btnRedeem.setTextColor(Color.parseColor("#000000"));
                    btnRedeem.setBackgroundColor(Color.parseColor("#CFCFCF"));
                    available.setText(getString(R.string.Redeemable_points)+(int)getAvailableThisMonth());
                    Log.e("balance", balancePoints);
                }
            }

            // Runs after every branch, so a missing connection disables redeeming even in the
            // normal case.
            if (!isOnline()) {
                Log.e("isOnline", "sin conexion");
                btnRedeem.setEnabled(false);
                btnRedeem.setTextColor(Color.parseColor("#000000"));
                btnRedeem.setBackgroundColor(Color.parseColor("#CFCFCF"));
            }
        }
    }

    @Override
    public void onBackPressed() {
        // Mirrors the back arrow so the system back key reports the same result code.
        if(successEnvoyR)
            setResult(RESULT_OK);
        else setResult(RESULT_CANCELED);
        finish();
    }

    /**
     * Copies the first row's device id and key into the fields; if the table is empty they keep
     * their previous values.
     */
    public void getAccountParameters() {
        BDKure db = new BDKure(getApplicationContext(), null);
        SQLiteDatabase db1 = db.getReadableDatabase();
        Cursor c = db1.rawQuery("SELECT DeviceId,DeviceKey FROM TablaDatosSessionDevice", null);
        if (c.moveToFirst()) {
            this.deviceId = c.getString(0);
            this.deviceKey = c.getString(1);
        }
        db1.close();
    }



    /**
     * Parses a JSON response into lista and returns false on success. With condition true it reads
     * the loyalty fields. Otherwise it checks the stored envoy status: an envoy reads the envoy
     * fields, and anyone else has this activity restarted with an extra set to true while the
     * current one finishes. On a JSONException a single row of dashes is appended and true is
     * returned.
     */
    public boolean ActivitiesParser(String jsonString, boolean condition) {
        try {
            String activities = "";
            JSONObject jsonObject = new JSONObject(jsonString);
            if (condition) {
                balancePoints = jsonObject.getString("pointsBalance");
                activities = jsonObject.getString("activities");
            } else {
                BDKure db = new BDKure(getApplicationContext(), null);
                SQLiteDatabase db1 = db.getReadableDatabase();
                Cursor c = db1.rawQuery("SELECT * FROM TablaDatosUser WHERE EnvoysStatus=1", null);
                if (c.moveToFirst()) {
                    //envoy
                    balancePoints = jsonObject.getString("envoyBalance");
                    activities = jsonObject.getString("envoyActivities");
                } else {
                    Intent I = new Intent(Envoy_points.this, Envoy_points.class);
                    I.putExtra("condicion", true);
                    startActivity(I);
                    finish();
                }
                db1.close();
            }

            // If activities was never assigned it is still the empty string, which JSONArray
            // rejects with a JSONException, so that case ends in the dash placeholder row.
            JSONArray jsonArray = new JSONArray(activities);
            for (int i = 0; i < jsonArray.length(); i++) {
                JSONObject object = jsonArray.getJSONObject(i);
                String date = "", purchases = "", points = "", recruitId = "", recuritName = "";
                // Keeps only the calendar part before the "T" separator so the pattern below can
                // parse it.
                date = object.getString("date").split("T")[0];
                Log.e("date",date);
                try {
                    SimpleDateFormat formatter;
                    formatter = new SimpleDateFormat("yyyy-MM-dd");
                    // Date.toString gives weekday, month, day, time, zone and year. At local
                    // midnight, splitting on the midnight time leaves "weekday month day" and
                    // "zone year", and taking the second token of the latter rebuilds the string
                    // as "weekday month day, year".
                    String s = formatter.parse(date).toString();
                    String[] dateAndHour = s.split(" 00:00:00 ");
                    date = dateAndHour[0];
                    date = date + ", " + dateAndHour[1].split(" ")[1];
                    // date already holds the display form when this parse runs, so a
                    // ParseException here leaves the displayed value unchanged.
                    SimpleDateFormat formatter1 = new SimpleDateFormat("yyyy-MM-dd");
                    String s1 = formatter1.parse(date).toString();
                     Log.e("reparsear a fecha",s1);

                } catch (ParseException e) {
                    Log.e("fallo", "si fallo");
                    e.printStackTrace();
                }

                // Puts the minus sign before the currency symbol, so "-25" becomes "-$25" and "25"
                // becomes "$25".
                purchases = object.getString("purchases");
                if(  purchases.contains("-")){
                    purchases ="-$"+purchases.replace("-","");
                }else{
                    purchases = "$"+purchases;
                }
                points = object.getString("points");

                // recruitId and recruitName are optional in the JSON; getString throws when a key
                // is absent, and the catch leaves the field empty.
                try {
                    recruitId = object.getString("recruitId");
                } catch (Exception e) {
                }

                try {
                    recuritName = object.getString("recruitName");
                } catch (Exception e) {
                }
                lista.add(new Activities_Container(date, purchases, points, recruitId, recuritName, false));
            }
                return false;


        } catch (JSONException e) {
            e.printStackTrace();
        }
        lista.add(new Activities_Container("-", "-", "-", "-", "-", false));
        return true;
    }

    public void showErrorMessage() {
        Toast.makeText(getApplicationContext(),getString(R.string.An_error), Toast.LENGTH_LONG).show();
    }

    /**
     * Builds a fresh adapter over lista on every call, with no reuse. Only the envoy adapter gets
     * the click handler that toggles monthly totals.
     */
    public void ShowResults() {
        if (condition) {
            adapter = new Activities_Adapter(getApplicationContext(), lista);
            lstActivities.setAdapter(adapter);
        } else {
            adapter_envoy = new Activities_Adapter_Envoys(getApplicationContext(), lista);
            lstActivities.setAdapter(adapter_envoy);
            setOnclickListenerEnvoy();
        }
    }


    /**
     * Tapping a data row toggles its points between the row's own value and the total for that
     * recruit over the calendar month of the row's date. The first tap saves the shown points in
     * PointBefore, sums matching database rows and marks the row; the next tap restores the saved
     * value. Position zero is the header and is ignored.
     */
    public void setOnclickListenerEnvoy() {
        lstActivities.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                String when = "", purchases = "", points = "", recruitID = "", recuritName = "", StartDate = "", EndDate = "";
                if ((position - 1) >= 0) {
                    recuritName = lista.get(position - 1).getRecruitName();
                    when = lista.get(position - 1).getWhen();
                    purchases = lista.get(position - 1).getPurchases();
                    recruitID = lista.get(position - 1).getRecruitID();
                    points = lista.get(position - 1).getPoints();

                    // clickeds, PointBefore and dates must hold an entry for this index, which
                    // getDataByCondition guarantees for rows it added.
                    if (clickeds.get(position - 1)) {
                        lista.set(position - 1, new Activities_Container(when, purchases, PointBefore.get(position - 1), recruitID, recuritName, false));
                        clickeds.set(position - 1, false);
                    } else {
                        clickeds.set(position - 1, true);
                        PointBefore.set(position - 1, points);

                        try {
                            Date date = new SimpleDateFormat("yyyy-MM-dd").parse(dates.get(position - 1));
                            Calendar calendar = Calendar.getInstance();
                            calendar.setTime(date);
                            int year = calendar.get(Calendar.YEAR);
                            int month = calendar.get(Calendar.MONTH) + 1;
                            // The literal 01 is an int and prints as "1", so month 3 gives
                            // "year-3-1"; the reformat below pads it to yyyy-MM-dd.
                            StartDate = year + "-" + month + "-" + 01;

                            if((month)==12){
                                // getActualMaximum gives the last day of the parsed date's month,
                                // such as 30 for April or 29 for a leap-year February.
                                EndDate = year +"-" + 12 + "-" + calendar.getActualMaximum(Calendar.DAY_OF_MONTH);
                            }else {
                                EndDate = year + "-" + (month) + "-" + calendar.getActualMaximum(Calendar.DAY_OF_MONTH);
                            }
                            // The query compares dates as text, so both bounds must be zero-padded
                            // like the stored values for the string order to match date order.
                            SimpleDateFormat dateFomarter = new SimpleDateFormat("yyyy-MM-dd");
                            Date dateSt = dateFomarter.parse(StartDate);
                            StartDate = dateFomarter.format(dateSt);
                            Date dateEn = dateFomarter.parse(EndDate);
                            EndDate = dateFomarter.format(dateEn);

                        } catch (ParseException e) {
                            e.printStackTrace();
                        }
                        BDKure db = new BDKure(getApplicationContext(), null);
                        SQLiteDatabase db1 = db.getReadableDatabase();
                        // Bound parameters; LIKE with no wildcard matches the recruit id as text,
                        // and the range covers whole days from the first second of the first day
                        // to the last second of the last day.
                        Cursor c = db1.rawQuery("Select Points From TablaDatosActivities Where RecruitId Like ? And Date >= ? and Date <= ?",
                                new String[]{String.valueOf(recruitID), StartDate + " 00:00:00", EndDate + " 23:59:59"});
                     
                        // If no rows match, the row keeps its points but is still marked clicked,
                        // so the next tap restores the same value.
                        if (c.moveToFirst()) {
                            Log.d("cuantos id", "" + c.getCount());
                            int total = 0;
                            do {
                                String point = c.getString(0);
                                // Sums signed values: rows "30", "-10" and "5" give 25, which is
                                // shown as "+25". A total of zero gets no plus and is shown as
                                // "-0".
                                if (point.contains("-")) {
                                    total -= Integer.parseInt(point.replace("-", ""));
                                } else {
                                    total = total + Integer.parseInt(point);
                                }
                            } while (c.moveToNext());

                            String pointTotal = "";
                            if (total > 0)
                                pointTotal = "+" + total;
                            else pointTotal = "-" + Math.abs(total);
                            lista.set(position - 1, new Activities_Container(when, purchases, pointTotal, recruitID, recuritName, true));
                        }
                    }
                    // Only the backing list changed, so notifying the existing adapter redraws the
                    // toggled row.
                    adapter_envoy.notifyDataSetChanged();
                }
            }
        });
    }

     /**
      * Decides envoy mode from the stored user status. For an envoy it loads every activity with a
      * non-empty RecruitId, newest first, appends one entry to each parallel list per row and
      * returns false. Otherwise it sets noEnvoy and returns true, leaving the lists untouched. It
      * uses two separate BDKure helpers, one per query.
      */
     public boolean getDataByCondition() {
         BDKure db = new BDKure(getApplicationContext(), null);
         SQLiteDatabase db1 = db.getReadableDatabase();
         Cursor cursorActivitys;
         BDKure db2 = new BDKure(getApplicationContext(), null);
         SQLiteDatabase db3 = db2.getReadableDatabase();
         Cursor cursor2;
         cursor2 = db3.rawQuery("SELECT * FROM TablaDatosUser WHERE EnvoysStatus='1'", null);
         if (cursor2.moveToFirst()) {
             Log.d("somos envoy?", "si lo somos");
             noEnvoy = false;
             cursorActivitys = db1.rawQuery("SELECT * FROM TablaDatosActivities Where RecruitId Not Like '' ORDER BY Date DESC", null);
             if (cursorActivitys.moveToFirst()) {
                 Log.e("mensaje","si hubo datos");
                 do {

                     String date, purchases, points, recruitID, recuritName;
                     // SELECT * is read by position, so columns 1 to 5 must stay date, purchases,
                     // points, recruit id and recruit name in the table definition.
                     date = cursorActivitys.getString(1);
                     purchases = cursorActivitys.getString(2);
                     points = cursorActivitys.getString(3);
                     recruitID = cursorActivitys.getString(4);
                     recuritName = cursorActivitys.getString(5);

                     // Positive points get a plus sign and all others a minus: "12" becomes "+12",
                     // "-7" stays "-7", and "0" becomes "-0".
                     if (Integer.parseInt(points)>0){
                         points = "+" + points;
                     }
                     else{
                         points = "-" + points.replace("-", "");
                     }


                     date = date.split("T")[0];
                     // The raw yyyy-MM-dd form is kept before the display reformat, because the
                     // click handler parses it to find the month.
                     dates.add(date);
                     Log.e("date",date);
                     try {
                         SimpleDateFormat formatter;
                         formatter = new SimpleDateFormat("yyyy-MM-dd");
                         String s = formatter.parse(date).toString();
                         String[] dateAndHour = s.split(" 00:00:00 ");
                         date = dateAndHour[0];
                         date = date + ", " + dateAndHour[1].split(" ")[1];

                     } catch (ParseException e) {
                         Log.e("fallo","si fallo");
                         e.printStackTrace();
                     }

                     if(  purchases.contains("-")){
                         purchases ="-$"+purchases.replace("-","");
                     }else{
                         purchases = "$"+purchases;
                     }
                     lista.add(new Activities_Container(date, purchases, points, recruitID, recuritName, false));
                     clickeds.add(false);
                     // Starts as the formatted points so a row that was never toggled already has
                     // the value a second tap would restore.
                     PointBefore.add(points);///Datos necesarios para las flechitas
                 } while (cursorActivitys.moveToNext());
                 db1.close();
             } else
             {
                 Log.e("mensaje","no hubo datos");
                 db1.close();
             }
             return false;
         } else {
             Log.e("somos envoy?", "no lo somos");
             noEnvoy = true;
             db3.close();
             return true;
         }
    }

    /**
     * Returns the smaller of the balance and the monthly limit times the redeem ratio. For
     * example, a limit of 100 with ratio 2 gives 200, so a balance of 150 returns 150 and a
     * balance of 500 returns 200. Values that fail to parse count as 0. With no gift row, the full
     * balance is returned.
     */
    public double getAvailableThisMonth(){
        BDKure db;
        SQLiteDatabase db1;
        double redeemLimit = 0, balance = 0;
        db = new BDKure(getApplicationContext(), null);
        db1 = db.getReadableDatabase();
        Cursor cursor;
        cursor = db1.rawQuery("Select envoyPointRedeemLimit From TablaDatosGiftData LIMIT 1", null);
        if (cursor.moveToFirst())
        {
            try {
                redeemLimit = Double.parseDouble(cursor.getString(0)) * getRedeemRatio();
            }
            catch (Exception e){
            }

            try {
                balance = Double.parseDouble(balancePoints);
            }
            catch (Exception e){

            }
            // When the balance is not above the limit it is returned; the inner else is reached
            // only for a NaN comparison and gives 0.
            if(!(balance > redeemLimit)){
                if(balance < redeemLimit || balance == redeemLimit){redeemLimit = balance;}
                else{redeemLimit = 0;}
            }

            db1.close();
        }
        else {
            db1.close();
            try {
                redeemLimit = Double.parseDouble(balancePoints);
            }
            catch (Exception e){

            }

        }
        return redeemLimit;
    }

    /**
     * Returns the stored ratio from the first gift row, or 0 when there is no row or the value
     * does not parse; callers treat 0 as an estimate of 0.
     */
    public double getRedeemRatio(){
        BDKure db;
        SQLiteDatabase db1;
        db = new BDKure(getApplicationContext(), null);
        db1 = db.getReadableDatabase();
        Cursor cursor;
        cursor = db1.rawQuery("Select envoyPointRedeemRatio From TablaDatosGiftData LIMIT 1", null);
        if (cursor.moveToFirst())
        {
            try{
                db1.close();
                return Double.parseDouble(cursor.getString(0));
            }
            catch (Exception e){
                db1.close();
                return 0;
            }
        }
        else
        {
            db1.close();
            return 0;
        }
    }

    /**
     * Returns the stored envoy balance from the first gift row, or "0" when the table has no row.
     */
    public String getBalance(){
        BDKure db;
        SQLiteDatabase db1;
        db = new BDKure(getApplicationContext(), null);
        db1 = db.getReadableDatabase();
        Cursor cursor;
        cursor = db1.rawQuery("Select envoyBalance From TablaDatosGiftData LIMIT 1", null);
        if (cursor.moveToFirst())
        {
            db1.close();

            return cursor.getString(0);
        }
        else
        {
            db1.close();
            return "0";
        }
    }

    /**
     * Counts a connection that is still being set up as online.
     */
    public boolean isOnline() {
        ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo netInfo = cm.getActiveNetworkInfo();
        return netInfo != null && netInfo.isConnectedOrConnecting();
    }

}
