/*
 * Shows a points balance, an estimated value, the points redeemable this month and a list of past
 * activities, all inside one ListView whose first item is an inflated header. On create and on
 * each swipe refresh, getActivities reads the device credentials from the local database and
 * authenticates to get a session id. It then fetches activity JSON with that id and parses it into
 * the shared balancePoints field and the lista list. onPostExecute fills the header from
 * balancePoints and values stored in TablaDatosGiftData, and greys out the redeem button when
 * nothing can be redeemed or the request failed.
 */
package com.cynoro.fusion;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.cynoro.libraries.fusion.Activities_Adapter;
import com.cynoro.libraries.fusion.Activities_Container;
import com.cynoro.libraries.fusion.BDKure;
import com.cynoro.libraries.fusion.ManejadorHttp;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Loyalty_points_new extends AppCompatActivity{
    Activities_Adapter adapter;
    String authLink="device/auth?format=json";
    String balancePoints;
    Button btnRedeem;
    boolean condition;
    TextView CurrentBalance;
    private String deviceId="",deviceKey="",session="";
    TextView estimateValue, available;
    String linkActivity="activity?format=json&since=0";
    ArrayList<Activities_Container> lista;
    ListView lstActivities;
    TextView message1, message2, when, purchases, points;
    TextView Title;
    SwipeRefreshLayout swipeLayout;
    String api_url="";
    /**
     * Reads the redeem ratio from the first TablaDatosGiftData row, returning 0.0 when the table
     * is empty or the value does not parse; callers check for 0 before dividing by the result.
     */
    public double getRedeemRatio(){
        BDKure db=new BDKure(getApplicationContext(),null);
        SQLiteDatabase data= db.getReadableDatabase();
        Cursor cursor=data.rawQuery("Select pointRedeemRatio From TablaDatosGiftData LIMIT 1",null);
        if(cursor.moveToFirst()){
            try{
                data.close();
                return Double.parseDouble(cursor.getString(0));
            }catch (Exception e){
                data.close();
                return 0.0;
            }
        }
        data.close();
        return 0.0;

    }

    /**
     * Caps the balance at the monthly limit, which is the stored pointRedeemLimit times the redeem
     * ratio. For example, a limit of 50 at ratio 2 gives 100, so a balance of 250 returns 100 and
     * a balance of 80 returns 80. A value that does not parse counts as 0, and with no gift-data
     * row the whole balance is returned.
     */
    public double getAvailableThisMonth(){
        BDKure db=new BDKure(getApplicationContext(),null);
        SQLiteDatabase data= db.getReadableDatabase();
        Cursor cursor=data.rawQuery("Select pointRedeemLimit From TablaDatosGiftData LIMIT 1",null);
        if(cursor.moveToFirst()){
            double limit=0.0,balance=0.0;
            try{
                limit=(Double.parseDouble(cursor.getString(0))* getRedeemRatio());
            }catch (Exception e){
                limit=0.0;
            }
            try{
                balance=Double.parseDouble(balancePoints);
            }catch (Exception e){
                balance=0.0;
            }
            if(balance>limit){
                return limit;
            }
            if(balance<limit || balance==limit){
                return balance;
            }

        }else{
            try{
                return Double.parseDouble(balancePoints);
            }catch (Exception e){
                return 0.0;
            }
        }
        return 0.0;
    }

    /**
     * Runs authentication and the activity fetch off the main thread. The Boolean parameter
     * chooses which JSON fields ActivitiesParser reads, and the Boolean result is true when any
     * step failed.
     */
    public class getActivities extends AsyncTask<Boolean,String,Boolean> {
        ProgressDialog dialogo;

        @Override
        protected void onPreExecute() {
            dialogo=new ProgressDialog(Loyalty_points_new.this);
            dialogo.setMessage(getString(R.string.Loading));
            dialogo.setCancelable(false);
            // The dialog's button cancels the task; AsyncTask then calls onCancelled instead of
            // onPostExecute once doInBackground returns.
            dialogo.setButton(DialogInterface.BUTTON_POSITIVE, getString(R.string.cancel), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialogo.dismiss();
                    cancel(true);
                }
            });
            dialogo.show();
        }

        @Override
        protected Boolean doInBackground(Boolean... params) {
            ManejadorHttp manejador=new ManejadorHttp();
            // deviceId and deviceKey must be loaded before the auth pairs are built; they stay
            // empty strings if the table has no row.
            getAccountParameters();
            BasicNameValuePair params1=new BasicNameValuePair("deviceId",deviceId);
            BasicNameValuePair params2=new BasicNameValuePair("deviceKey",deviceKey);
            List<BasicNameValuePair> pairs=new ArrayList<BasicNameValuePair>();
            pairs.add(params1);
            pairs.add(params2);
            // The auth reply must carry "sessionId", which is sent as a header on the activity
            // request. If it is missing, getString throws and the catch below runs.
            String response=manejador.ObtenerDatosPagina(api_url+authLink,pairs);
            try{
                JSONObject auth=new JSONObject(response);
                session=auth.getString("sessionId");
                String response2=manejador.ObtenerDatosPaginaGETHeader(api_url+linkActivity,session);
                boolean error=ActivitiesParser(response2,params[0]);
                // A reply without the balance falls back to the stored one, as a failed request does.
                if(error && balancePoints==null){
                    balancePoints=getBalance();
                }
                return error;
            }catch (Exception e){
                e.printStackTrace();
                // Any failure here, whether a network error, JSON that does not parse or a missing
                // session, shows the locally stored balance and reports an error.
                balancePoints=getBalance();
                return true;
            }
        }

        @Override
        protected void onPostExecute(Boolean isError) {
            // The cancel button may already have dismissed the dialog, so an exception from
            // dismissing it again is ignored.
            try{dialogo.dismiss();}catch (Exception e){}
            swipeLayout.setRefreshing(false);
            if(!isError){
                Log.e("redeemratio","redeem "+getRedeemRatio());
                // With a non-zero balance, the estimate is the balance divided by the ratio,
                // truncated to an int. For example, 250 points at ratio 2 gives 125, and a ratio
                // of 0 gives an estimate of 0.
                if(balancePoints !=null){
                    if(!balancePoints.equals("0")) {
                        double ratio = getRedeemRatio();
                        int estimate = ratio == 0 ? 0 : (int) (Integer.parseInt(balancePoints) / ratio);
                        estimateValue.setText(getString(R.string.Estimate_values) + estimate);
                        CurrentBalance.setText(balancePoints);
                        available.setText(getString(R.string.Redeemable_points_month) + (int)getAvailableThisMonth());
                        ShowResults();
                    }else{
                        CurrentBalance.setText("0");
                        ShowResults();
                        btnRedeem.setEnabled(false);
                        double ratio = getRedeemRatio();
                        int estimate = ratio == 0 ? 0 : (int) (Integer.parseInt(balancePoints) / ratio);
                        estimateValue.setText(getString(R.string.Estimate_values) + estimate);
                        btnRedeem.setTextColor(Color.parseColor("#000000"));
                        btnRedeem.setBackgroundColor(Color.parseColor("#CFCFCF"));
                        available.setText(getString(R.string.Redeemable_points_month) + (int)getAvailableThisMonth());

                    }
                }
                // This check runs after the branch above. A positive balance with nothing
                // redeemable this month, such as when the stored limit is 0, therefore also ends
                // with redeem disabled, and ShowResults rebuilds the adapter a second time.
                if(balancePoints ==null || (int)getAvailableThisMonth()<=0){
                    CurrentBalance.setText(balancePoints);
                    double ratio=getRedeemRatio();
                    int estimate= ratio ==0?0:(int)(Integer.parseInt(balancePoints)/ratio);
                    estimateValue.setText(getString(R.string.Estimate_values) +estimate);
                    ShowResults();
                    btnRedeem.setEnabled(false);
                    btnRedeem.setTextColor(Color.parseColor("#000000"));
                    btnRedeem.setBackgroundColor(Color.parseColor("#CFCFCF"));
                    available.setText(getString(R.string.Redeemable_points_month)+(int)getAvailableThisMonth());
                }


            }else{
                // On failure the balance comes from getBalance, so the header shows the stored
                // value. The list shows either the parsed rows or the single "-" placeholder row,
                // and redeem is disabled.
                CurrentBalance.setText(balancePoints);
                showErrorMessage();
                ShowResults();
                btnRedeem.setEnabled(false);
                double ratio=getRedeemRatio();
                int estimate= ratio ==0?0:(int)(Integer.parseInt(balancePoints)/ratio);
                estimateValue.setText(getString(R.string.Estimate_values) +estimate);
                btnRedeem.setTextColor(Color.parseColor("#000000"));
                btnRedeem.setBackgroundColor(Color.parseColor("#CFCFCF"));
                available.setText(getString(R.string.Redeemable_points_month)+(int)getAvailableThisMonth());
            }
        }
    }

    View v;
    ImageView back;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Typeface tipografia = Typeface.createFromAsset(getAssets(), getString(R.string.tipografia));
        api_url=getString(R.string.url_api_kure);
        setContentView(R.layout.activity_loyalty_points);
        Title=(TextView)findViewById(R.id.txtTitle);
        Title.setTypeface(tipografia);
        back=(ImageView)findViewById(R.id.img_back);
        back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        lista=new ArrayList<>();

        lstActivities=(ListView)findViewById(R.id.listpurchase_points);
        // The header is inflated on its own and added to the list so that it scrolls with the
        // rows; its child views are therefore found through v and not through the activity.
        v = LayoutInflater.from(getApplicationContext()).inflate(R.layout.relative_layout_points, null);
        CurrentBalance=(TextView)v.findViewById(R.id.txtCurrentBalance);
        CurrentBalance.setTypeface(tipografia);
        message1 = (TextView) v.findViewById(R.id.message1);
        message1.setTypeface(tipografia);
        message2 = (TextView) v.findViewById(R.id.message2);
        message2.setTypeface(tipografia);
        when = (TextView) v.findViewById(R.id.when);
        when.setTypeface(tipografia);
        purchases = (TextView) v.findViewById(R.id.purchases);
        purchases.setTypeface(tipografia);
        points = (TextView) v.findViewById(R.id.Points);
        points.setTypeface(tipografia);
        // The header is added here, before ShowResults sets the first adapter on lstActivities.
        lstActivities.addHeaderView(v);
        btnRedeem=(Button)v.findViewById(R.id.btnRedeem);
        estimateValue = (TextView) v.findViewById(R.id.estimateValue);
        available = (TextView) v.findViewById(R.id.redeemThisMonth);
        btnRedeem.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent i=new Intent(Loyalty_points_new.this,Redeem_activity.class);
                // Passes the redeemable amount truncated to an int together with the raw balance
                // string; request code 5 is matched again in onActivityResult.
                i.putExtra("redeemable",""+(int)getAvailableThisMonth());
                i.putExtra("points",balancePoints);
                i.putExtra("ptype",true);
                startActivityForResult(i,5);
            }
        });
        swipeLayout=(SwipeRefreshLayout)findViewById(R.id.swipe_container);
        swipeLayout.setColorSchemeResources(
                android.R.color.holo_red_light, android.R.color.holo_blue_light,
                android.R.color.holo_green_light, android.R.color.holo_orange_light
        );
        swipeLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                swipeLayout.setRefreshing(true);
                try{
                    // Clears the shared list so the next fetch does not append to the old rows.
                    // adapter is still null if ShowResults has not run yet, and the empty catch
                    // absorbs that.
                    lista.clear();
                    adapter.clear();
                }catch (Exception e){
                }
                lstActivities.setAdapter(null);
                new getActivities().execute(condition);
            }
        });

        // getExtras() is dereferenced directly, so the starting Intent must carry extras. The flag
        // sets the title and is passed to every fetch to choose the JSON fields.
        condition=getIntent().getExtras().getBoolean("condition");
        if(condition){
            Title.setText(getString(R.string.My_Loyalty_Points));
        }
        new getActivities().execute(condition);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Any result other than a cancel from the redeem screen opens Wallet with gift set to
        // "true" and closes this screen.
        if(requestCode==5 && resultCode!=RESULT_CANCELED){
            Intent i=new Intent(Loyalty_points_new.this,Wallet.class);
            i.putExtra("gift","true");
            startActivity(i);
            finish();
        }
    }


    /**
     * Loads the credentials from the first TablaDatosSessionDevice row; with no row, the fields
     * keep their previous values.
     */
    public void getAccountParameters() {
        BDKure db=new BDKure(this,null);
        SQLiteDatabase data=db.getReadableDatabase();
        Cursor c=data.rawQuery("SELECT DeviceId,DeviceKey FROM TablaDatosSessionDevice",null);
        if(c.moveToFirst()){
            deviceId=c.getString(0);
            deviceKey=c.getString(1);
        }
        Log.e("llaves",deviceId);
        data.close();
    }
    /**
     * With condition true, this reads "pointsBalance" and "activities"; otherwise it reads "e" and
     * "envoyActivities". Each entry appends one row to lista. It returns false on success. On a
     * JSONException it appends a single "-" row and returns true, and balancePoints may already
     * hold the value read before the failure.
     */
    public boolean ActivitiesParser(String response,boolean condition){
        try {
            JSONObject act=new JSONObject(response);
            JSONArray activities;
            if(condition==true){
                balancePoints=act.getString("pointsBalance");
                activities=new JSONArray(act.getString("activities"));
            }else{
                balancePoints=act.getString("e");
                activities=new JSONArray(act.getString("envoyActivities"));
            }

            for (int i=0;i<activities.length();i++){
                JSONObject activity=activities.getJSONObject(i);
                // Keeps only the text before "T" of the timestamp.
                String date=activity.getString("date").split("T")[0];
                Log.e("date",date);
                // If parsing fails, the yyyy-MM-dd text is kept as the row's date.
                try {
                    // Turns Date.toString() output into e.g. "Sat Jan 06, 2018"
                    SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
                    Date parsed = sdf.parse(date);
                    date=parsed.toString();
                    date=date.split(" 00:00:00 ")[0]+", "+date.split(" 00:00:00 ")[1].split(" ")[1];
                } catch (ParseException e) {
                    e.printStackTrace();
                }

                String pur=activity.getString("purchases");
                // Moves a minus sign in front of the dollar sign, so "-12.5" becomes "-$12.5" and
                // "12.5" becomes "$12.5".
                pur=pur.contains("-")?"-$"+pur.replace("-","") : "$"+pur;
                lista.add(new Activities_Container(date,pur,activity.getString("points"),"","",true));
            }
            return false;
        } catch (JSONException e) {
            e.printStackTrace();
        }
        lista.add(new Activities_Container("-","-","-","","",true));
        return true;
    }

    /**
     * Builds a new adapter over the shared list each time, so rows added since the last call are
     * shown.
     */
    public void ShowResults(){

            adapter=new Activities_Adapter(getApplicationContext(),lista);
            lstActivities.setAdapter(adapter);

    }
    public void showErrorMessage(){
        Toast.makeText(getApplicationContext(),getString(R.string.An_error),Toast.LENGTH_LONG).show();
    }
    /**
     * Returns the first stored pointsBalance, or "0" when TablaDatosGiftData has no row; this
     * serves as the fallback whenever the network fetch fails.
     */
    public String getBalance(){
        BDKure db=new BDKure(getApplicationContext(),null);
        SQLiteDatabase data=db.getReadableDatabase();
        Cursor c=data.rawQuery("Select pointsBalance From TablaDatosGiftData LIMIT 1",null);
        if(c.moveToFirst()){
            data.close();
            return c.getString(0);
        }
        data.close();
        return "0";
    }
}
