/*
 * Turns the numbered extras into a detail page. Each value is normalized, optional lines are
 * hidden when empty, and labels follow the visibility of the value they introduce. Events build a
 * date line from start and end dates and times, while stores show schedule notes. The address is
 * put together from several parts, and the map button opens Mapa only for numeric coordinates. The
 * static helpers and LoadImage are package-visible and reused by Product_Details.
 */
package com.cynoro.fusion;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.cynoro.libraries.fusion.ManejadorHttp;

/**
 * Detail of one event or store, from the extras data1..data22 that Calendario and both Store_list
 * screens send, plus "activity" ("events" or "stores"), the dates of an event, the schedule of a
 * store and the shareable link.
 */
public class Stores_Events_blank extends AppCompatActivity {

    ImageView back, img_detail;
    ProgressBar barra;
    TextView Title, txtName, lblDate, txtDate, txtDescription, lblAddress, txtAddress, lblContact, txtPhone, txtEmail, txtWeb;
    Button btnMap, btnShare;
    /**
     * Values read inside click listeners are kept on the instance, because the listeners run after
     * onCreate returns.
     */
    String name, imgUrl, latitude, longitude, pinUrl, shareable;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_stores_events_blank);

        Typeface tf = Typeface.createFromAsset(getAssets(), getString(R.string.tipografia));

        back = (ImageView) findViewById(R.id.img_back);
        img_detail = (ImageView) findViewById(R.id.img_detail);
        barra = (ProgressBar) findViewById(R.id.barra);
        Title = (TextView) findViewById(R.id.txtTitle);
        txtName = (TextView) findViewById(R.id.txtName);
        lblDate = (TextView) findViewById(R.id.lblDate);
        txtDate = (TextView) findViewById(R.id.txtDate);
        txtDescription = (TextView) findViewById(R.id.txtDescription);
        lblAddress = (TextView) findViewById(R.id.lblAddress);
        txtAddress = (TextView) findViewById(R.id.txtAddress);
        lblContact = (TextView) findViewById(R.id.lblContact);
        txtPhone = (TextView) findViewById(R.id.txtPhone);
        txtEmail = (TextView) findViewById(R.id.txtEmail);
        txtWeb = (TextView) findViewById(R.id.txtWeb);
        btnMap = (Button) findViewById(R.id.btnMap);
        btnShare = (Button) findViewById(R.id.btnShare);

        // All thirteen views, buttons included, get the asset typeface.
        TextView[] texts = {Title, txtName, lblDate, txtDate, txtDescription, lblAddress, txtAddress, lblContact, txtPhone, txtEmail, txtWeb, btnMap, btnShare};
        for (TextView t : texts) {
            t.setTypeface(tf);
        }

        Intent in = getIntent();
        imgUrl = value(in.getStringExtra("data1"));
        name = value(in.getStringExtra("data2"));
        latitude = value(in.getStringExtra("data16"));
        longitude = value(in.getStringExtra("data17"));
        pinUrl = value(in.getStringExtra("data20"));
        shareable = value(in.getStringExtra("shareable"));

        Title.setText(name);
        txtName.setText(name);
        setOrHide(txtDescription, value(in.getStringExtra("data3")));

        // Events show their dates and times, stores their schedule notes.
        String date;
        // Any other or missing "activity" value is treated as a store.
        if ("events".equals(in.getStringExtra("activity"))) {
            lblDate.setText(getString(R.string.se_date));
            String startDate = value(in.getStringExtra("start_date"));
            String endDate = value(in.getStringExtra("end_date"));
            // data21 and data22 are cut to hours and minutes by time.
            String timeStart = time(in.getStringExtra("data21"));
            String timeEnd = time(in.getStringExtra("data22"));
            // The "start" and "end" extras decide the layout, while the shown text uses start_date
            // and end_date. When they match, one date with a time range is shown, e.g. "12/05,
            // 18:30 - 20:00". Otherwise each side gets its own date and time, e.g. "12/05 18:30 -
            // 13/05 20:00". Missing parts drop out through join.
            if (value(in.getStringExtra("start")).equals(value(in.getStringExtra("end")))) {
                date = join(", ", startDate, join(" - ", timeStart, timeEnd));
            } else {
                date = join(" - ", join(" ", startDate, timeStart), join(" ", endDate, timeEnd));
            }
        } else {
            lblDate.setText(getString(R.string.se_schedule));
            date = value(in.getStringExtra("scheduleNotes"));
        }
        setOrHide(txtDate, date);
        // The label copies the value's visibility, so it hides along with an empty date.
        lblDate.setVisibility(txtDate.getVisibility());

        // Parts are joined with ", " in the order data11, data12, data13, data14, data18, data15,
        // and empty ones are skipped. So "Main St", "5", "" and "Centro" give "Main St, 5,
        // Centro".
        String address = join(", ", value(in.getStringExtra("data11")), value(in.getStringExtra("data12")),
                value(in.getStringExtra("data13")), value(in.getStringExtra("data14")),
                value(in.getStringExtra("data18")), value(in.getStringExtra("data15")));
        String addressDesc = value(in.getStringExtra("data19"));
        // The address description goes on its own line below the address, or stands alone when
        // there is no address.
        if (!addressDesc.equals("")) {
            address = address.equals("") ? addressDesc : address + "\n" + addressDesc;
        }
        setOrHide(txtAddress, address);
        lblAddress.setVisibility(txtAddress.getVisibility());

        setOrHide(txtPhone, value(in.getStringExtra("data5")));
        setOrHide(txtEmail, value(in.getStringExtra("data6")));
        setOrHide(txtWeb, value(in.getStringExtra("data4")));
        // The contact label hides only when all three contact lines are hidden.
        if (txtPhone.getVisibility() == View.GONE && txtEmail.getVisibility() == View.GONE && txtWeb.getVisibility() == View.GONE) {
            lblContact.setVisibility(View.GONE);
        }

        // The map needs both coordinates as numbers; "0.0" is what the parsers store for a missing one.
        if (isNumber(latitude) && isNumber(longitude) && !latitude.equals("0.0") && !longitude.equals("0.0")) {
            // Mapa gets lat, long, title and Nimg, all as strings.
            btnMap.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent i = new Intent(Stores_Events_blank.this, Mapa.class);
                    i.putExtra("lat", latitude);
                    i.putExtra("long", longitude);
                    i.putExtra("title", name);
                    i.putExtra("Nimg", pinUrl);
                    startActivity(i);
                }
            });
        } else {
            // The button is hidden rather than disabled, so no map entry shows without usable
            // coordinates.
            btnMap.setVisibility(View.GONE);
        }

        shareOrHide(this, btnShare, name, shareable);

        back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        // The image loads after the texts are set, and the bar stays until a bitmap, real or
        // app_icon, arrives.
        new LoadImage(this, barra, img_detail).execute(imgUrl);
    }

    /** null and the text "null" count as empty. */
    static String value(String s) {
        // The result is always non-null and trimmed, so callers can test it with equals("")
        // directly.
        if (s == null || s.equals("null")) {
            return "";
        }
        return s.trim();
    }

    /** "18:30:00" becomes "18:30"; "-" (stores) becomes "". */
    static String time(String s) {
        s = value(s);
        // Values of five characters or fewer are returned unchanged, e.g. "9:00" stays "9:00".
        if (s.equals("-")) {
            return "";
        }
        return s.length() > 5 ? s.substring(0, 5) : s;
    }

    static String join(String sep, String... parts) {
        // Example: join(", ", "A", "", null, "B") gives "A, B". When every part is empty the
        // result is "", which setOrHide turns into a hidden view.
        StringBuilder sb = new StringBuilder();
        for (String p : parts) {
            if (p != null && !p.equals("")) {
                if (sb.length() > 0) {
                    sb.append(sep);
                }
                sb.append(p);
            }
        }
        return sb.toString();
    }

    static boolean isNumber(String s) {
        // parseDouble throws NullPointerException on null and NumberFormatException on bad text,
        // and both give false.
        try {
            Double.parseDouble(s);
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    static void setOrHide(TextView view, String text) {
        // text must not be null, and callers pass value or join results. This method never sets
        // VISIBLE, so a view hidden once stays hidden.
        if (text.equals("")) {
            view.setVisibility(View.GONE);
        } else {
            view.setText(text);
        }
    }

    /** The share button hands "name - link" to the chooser; without a link it is hidden. */
    static void shareOrHide(final Activity activity, Button btnShare, final String name, final String link) {
        // Both callers pass value results, so link is never null here.
        if (link.equals("")) {
            btnShare.setVisibility(View.GONE);
            return;
        }
        btnShare.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent send = new Intent(Intent.ACTION_SEND);
                send.setType("text/plain");
                send.putExtra(Intent.EXTRA_SUBJECT, name);
                send.putExtra(Intent.EXTRA_TEXT, name + " - " + link);
                // The chooser title comes from se_share_with, and name is both the subject and the
                // start of the text.
                activity.startActivity(Intent.createChooser(send, activity.getString(R.string.se_share_with)));
            }
        });
    }

    /** Loads the image (cache folder or URL, app_icon when there is none) into the view. */
    static class LoadImage extends AsyncTask<String, Void, Bitmap> {
        /**
         * Being a static class, it holds its views explicitly, which lets Product_Details use it
         * with its own bar and image view.
         */
        Activity activity;
        ProgressBar barra;
        ImageView image;

        LoadImage(Activity activity, ProgressBar barra, ImageView image) {
            this.activity = activity;
            this.barra = barra;
            this.image = image;
        }

        @Override
        protected Bitmap doInBackground(String... url) {
            // getCachedImage gets the activity as its context.
            Bitmap bitmap = new ManejadorHttp().getCachedImage(activity, url[0]);
            // Falling back to app_icon here keeps onPostExecute free of null checks.
            return bitmap != null ? bitmap : BitmapFactory.decodeResource(activity.getResources(), R.drawable.app_icon);
        }

        @Override
        protected void onPostExecute(Bitmap bitmap) {
            barra.setVisibility(View.GONE);
            image.setImageBitmap(bitmap);
        }
    }
}
