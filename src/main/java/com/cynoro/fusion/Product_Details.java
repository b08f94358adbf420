/*
 * Reads the product extras and normalizes each with Stores_Events_blank.value, then shows only the
 * lines that have text. It reuses that class's helpers for joining, hiding, sharing and background
 * image loading.
 */
package com.cynoro.fusion;

import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

/**
 * Detail of one reward product, from the String extras Products_catalog sends: id, name, price,
 * desc, link (image URL), price_type, moreInfo, share, IsFeature and RedeemPoints.
 */
public class Product_Details extends AppCompatActivity {

    ImageView back, img_product;
    ProgressBar barra;
    TextView Title, txtName, txtPrice, txtPoints, txtDescription, lblMoreInfo, txtMoreInfo;
    Button btnShare;
    String name, share;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_product_details);

        Typeface tf = Typeface.createFromAsset(getAssets(), getString(R.string.tipografia));

        back = (ImageView) findViewById(R.id.img_back);
        img_product = (ImageView) findViewById(R.id.img_product);
        barra = (ProgressBar) findViewById(R.id.barra);
        Title = (TextView) findViewById(R.id.txtTitle);
        txtName = (TextView) findViewById(R.id.txtName);
        txtPrice = (TextView) findViewById(R.id.txtPrice);
        txtPoints = (TextView) findViewById(R.id.txtPoints);
        txtDescription = (TextView) findViewById(R.id.txtDescription);
        lblMoreInfo = (TextView) findViewById(R.id.lblMoreInfo);
        txtMoreInfo = (TextView) findViewById(R.id.txtMoreInfo);
        btnShare = (Button) findViewById(R.id.btnShare);

        // Eight views share the asset typeface, and the Button fits the array because it extends
        // TextView.
        TextView[] texts = {Title, txtName, txtPrice, txtPoints, txtDescription, lblMoreInfo, txtMoreInfo, btnShare};
        for (TextView t : texts) {
            t.setTypeface(tf);
        }

        Intent in = getIntent();
        name = Stores_Events_blank.value(in.getStringExtra("name"));
        share = Stores_Events_blank.value(in.getStringExtra("share"));
        String price = Stores_Events_blank.value(in.getStringExtra("price"));
        String priceType = Stores_Events_blank.value(in.getStringExtra("price_type"));
        // Each extra passes through value, so a missing extra or the text "null" becomes "" and
        // its view is hidden.
        String points = Stores_Events_blank.value(in.getStringExtra("RedeemPoints"));

        txtName.setText(name);
        // join skips empty parts. Price "10" with type "USD" shows "10 USD", a missing price shows
        // only "USD", and both missing hide the line.
        Stores_Events_blank.setOrHide(txtPrice, Stores_Events_blank.join(" ", price, priceType));
        // Points are shown after the pd_points string, so "50" becomes that label followed by 50.
        // No points hides the line.
        Stores_Events_blank.setOrHide(txtPoints, points.equals("") ? "" : getString(R.string.pd_points) + points);
        Stores_Events_blank.setOrHide(txtDescription, Stores_Events_blank.value(in.getStringExtra("desc")));
        Stores_Events_blank.setOrHide(txtMoreInfo, Stores_Events_blank.value(in.getStringExtra("moreInfo")));
        // setOrHide only ever sets GONE, so copying the value's visibility hides the label exactly
        // when there is no extra info.
        lblMoreInfo.setVisibility(txtMoreInfo.getVisibility());

        // A product without a share extra gets no share button.
        Stores_Events_blank.shareOrHide(this, btnShare, name, share);

        back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A plain finish sets no result, unlike the form screens.
                finish();
            }
        });

        // LoadImage shows app_icon when the link gives no bitmap, and hides the bar either way.
        new Stores_Events_blank.LoadImage(this, barra, img_product).execute(Stores_Events_blank.value(in.getStringExtra("link")));
    }
}
