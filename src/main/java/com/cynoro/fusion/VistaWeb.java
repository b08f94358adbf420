/*
 * Shows the URL from the "Link" extra in a JavaScript-enabled WebView, titled with the "label"
 * extra. A progress dialog stays up until a page finishes loading, and its Cancel button closes
 * the screen. Back first steps through the WebView's history and leaves the screen only when there
 * is none.
 */
package com.cynoro.fusion;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.view.KeyEvent;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.RelativeLayout;

public class VistaWeb extends Activity {
    WebView url;
    String label;
    RelativeLayout rl;
    @SuppressLint("SetJavaScriptEnabled")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        setContentView(R.layout.activity_web_view);
        rl = (RelativeLayout)findViewById(R.id.rl_padre);
        final ProgressDialog pd = new ProgressDialog(VistaWeb.this);
        pd.setMessage(getString(R.string.Loading));
        pd.setCancelable(true);
        // Cancel closes the whole screen, not just the dialog.
        pd.setButton(DialogInterface.BUTTON_POSITIVE, getString(R.string.cancel), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                finish();
            }
        });
        pd.show();
        Bundle bundle = getIntent().getExtras();
        String link = bundle.getString("Link");
        label = bundle.getString("label");
        setTitle(label);
        url = (WebView) findViewById(R.id.PlantillaWeb);
        url.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageFinished(WebView view, String url) {
               try{
                    // onPageFinished runs for every loaded page, so later calls dismiss a dialog
                    // that is already closed.
                    pd.dismiss();
                }catch (Exception e){

                }
               // Each finished page is scrolled to y = 900.
               view.scrollTo(0,900);
            }
        });
        url.loadUrl(link);
        url.setHorizontalScrollBarEnabled(true);
        url.setVerticalScrollBarEnabled(true);
        url.getSettings().setJavaScriptEnabled(true);
    }
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if ((keyCode == KeyEvent.KEYCODE_BACK) && url.canGoBack()) {
            url.goBack();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }
}
