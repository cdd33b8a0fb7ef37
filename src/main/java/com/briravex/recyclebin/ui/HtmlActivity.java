/*
 * Shows a web page in a WebView and, when the launching intent carries a preference name, adds
 * accept and cancel buttons that record the choice as a boolean preference. Links open inside the
 * same view, and back or up steps through the page history before acting as cancel. Cancel can
 * also end the whole app through Main when the intent asks for it. The ad views follow the
 * activity lifecycle: they are set up in onCreate, paused, resumed and destroyed with it. The
 * static show overloads build the launching intent.
 */
package com.briravex.recyclebin.ui;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.briravex.recyclebin.ApplicationPreferences;
import com.briravex.recyclebin.Main;
import com.briravex.recyclebin.R;
import com.briravex.utilities.AdsUtilities;
import com.briravex.utilities.ColorUtilities;
import com.briravex.utilities.StatusBarUtilities;

public class HtmlActivity extends AppCompatActivity implements View.OnClickListener {
    public static final String EXTRA_URL = "url";
    public static final String EXTRA_PREFERENCE_NAME = "preference";
    public static final String EXTRA_ACCEPT_TEXT = "accept-text";
    public static final String EXTRA_CANCEL_TEXT = "cancel-text";
    public static final String EXTRA_TERMINATE_IF_CANCELLED = "terminate-if-cancelled";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.html_activity);
        ((WebView)findViewById(R.id.web_view)).setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // The link is loaded here, so true keeps the view from loading it a second time.
                view.loadUrl(url);
                return true;
            }
        });
        ((WebView)findViewById(R.id.web_view)).loadUrl(getIntent().getStringExtra(EXTRA_URL));
        findViewById(R.id.accept_button).setOnClickListener(HtmlActivity.this);
        ((TextView)findViewById(R.id.accept_button)).setText(getIntent().getStringExtra(EXTRA_ACCEPT_TEXT));
        findViewById(R.id.cancel_button).setOnClickListener(HtmlActivity.this);
        ((TextView)findViewById(R.id.cancel_button)).setText(getIntent().getStringExtra(EXTRA_CANCEL_TEXT));
        // The four longer show overloads always put this extra, even when its value is null, so
        // only the URL-only overload hides the buttons.
        findViewById(R.id.buttons).setVisibility((getIntent().hasExtra(EXTRA_PREFERENCE_NAME))?View.VISIBLE:View.GONE);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        StatusBarUtilities.setColor(this, ColorUtilities.getColorFromResource(this, R.color.green));
        // RESULT_OK is set before any button is pressed, so accept, cancel and back all return it;
        // the user's choice travels through the stored preference, not the result code.
        setResult(android.app.Activity.RESULT_OK);
        AdsUtilities.setAdsVisibility(this, new AdsUtilities.AdLoadedListener(HtmlActivity.this));
    }

    @Override
    protected void onDestroy() {
        AdsUtilities.destroyAds(HtmlActivity.this);
        super.onDestroy();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // If another screen has already ended the app through Main, this page closes as soon as it
        // comes back to the foreground.
        if (Main.getInstance().terminated()) finish();
        else AdsUtilities.resumeAds(HtmlActivity.this);
    }

    @Override
    protected void onPause() {
        AdsUtilities.pauseAds(HtmlActivity.this);
        super.onPause();
    }

    @Override
    public void onBackPressed(){
        // Back walks the page history first; only on the first loaded page does it act like the
        // cancel button.
        if (((WebView)findViewById(R.id.web_view)).canGoBack()) ((WebView)findViewById(R.id.web_view)).goBack();
        else onClick(findViewById(R.id.cancel_button));
    }

    @Override
    public boolean onOptionsItemSelected (MenuItem menu_item){
        // True is returned for every item, so any menu selection is treated as handled here; only
        // home navigates.
        if (menu_item.getItemId() == android.R.id.home) {
            if (((WebView) findViewById(R.id.web_view)).canGoBack()) ((WebView) findViewById(R.id.web_view)).goBack();
            else onClick(findViewById(R.id.cancel_button));
        }
        return true;
    }

    @Override
    public void onClick(View view) {
        // The preference is set true only for the accept button; cancel, back and up all store
        // false.
        ApplicationPreferences.putBoolean(HtmlActivity.this, getIntent().getStringExtra(EXTRA_PREFERENCE_NAME), view.getId() == R.id.accept_button);
        // The app is ended only on cancel and only when the launcher asked for it; the flag
        // defaults to false when absent.
        if (getIntent().getBooleanExtra(EXTRA_TERMINATE_IF_CANCELLED, false) && (view.getId() == R.id.cancel_button)) {
            Main.getInstance().terminate();
        }
        finish();
    }

    public static void show(Context context, String url, String preference_name, String accept_button_text, String cancel_button_text, boolean terminate_if_cancelled) {
        Intent intent = new Intent(context, HtmlActivity.class);
        intent.putExtra(HtmlActivity.EXTRA_URL, url);
        intent.putExtra(HtmlActivity.EXTRA_PREFERENCE_NAME, preference_name);
        intent.putExtra(HtmlActivity.EXTRA_ACCEPT_TEXT, accept_button_text);
        intent.putExtra(HtmlActivity.EXTRA_CANCEL_TEXT, cancel_button_text);
        intent.putExtra(HtmlActivity.EXTRA_TERMINATE_IF_CANCELLED, terminate_if_cancelled);
        // A context that is not an Activity has no task to add the screen to, so Android needs
        // FLAG_ACTIVITY_NEW_TASK to start it.
        if (!(context instanceof android.app.Activity)) intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }

    public static void show(Context context, String url, String preference_name, int accept_button_text, int cancel_button_text, boolean terminate_if_cancelled) {
        // Resource ids are resolved into text with the caller's context before the intent is
        // built.
        HtmlActivity.show(context, url, preference_name, context.getString(accept_button_text), context.getString(cancel_button_text), terminate_if_cancelled);
    }

    public static void show(Context context, String url, String preference_name, int accept_button_text, int cancel_button_text) {
        HtmlActivity.show(context, url, preference_name, accept_button_text, cancel_button_text, false);
    }

    /**
     * Only the URL is put in the intent, so the page opens with the buttons hidden.
     */
    public static void show(Context context, String url) {
        Intent intent = new Intent(context, HtmlActivity.class);
        intent.putExtra(HtmlActivity.EXTRA_URL, url);
        if (!(context instanceof android.app.Activity)) intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }

    public static void show(Context context, String url, String preference_name, String accept_button_text, String cancel_button_text) {
        HtmlActivity.show(context, url, preference_name, accept_button_text, cancel_button_text, false);
    }
}
