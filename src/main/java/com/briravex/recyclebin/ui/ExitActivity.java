/*
 * Shows a yes/no exit confirmation screen and reports the answer to the caller through the
 * activity result. The result starts as RESULT_CANCELED in onCreate, and only the yes button sets
 * RESULT_OK before finishing. Back and the up arrow go through the no-button path. Ads are paused,
 * resumed and destroyed along with the activity lifecycle.
 */
package com.briravex.recyclebin.ui;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;

import androidx.appcompat.app.AppCompatActivity;

import com.briravex.recyclebin.R;
import com.briravex.utilities.AdsUtilities;
import com.briravex.utilities.ColorUtilities;
import com.briravex.utilities.StatusBarUtilities;
import com.safedk.android.utils.Logger;

public class ExitActivity extends AppCompatActivity implements View.OnClickListener {
	private AdsUtilities.AdLoadedListener iAdLoadedListener; 
	
    @Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.exit_activity);
		findViewById(R.id.yes_button).setOnClickListener(this);
		findViewById(R.id.no_button).setOnClickListener(this);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
	    StatusBarUtilities.setColor(this, ColorUtilities.getColorFromResource(this, R.color.primary));
        AdsUtilities.setAdsVisibility(this, iAdLoadedListener = new AdsUtilities.AdLoadedListener(this));
		// Sets the default result so that leaving by back, up or the no button reads as canceled.
		setResult(RESULT_CANCELED);
	}
	
	@Override
	protected void onDestroy() {
		AdsUtilities.destroyAds(this);
		super.onDestroy();
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		AdsUtilities.resumeAds(this);
	}
	
	@Override
	protected void onPause() {
		AdsUtilities.pauseAds(this);
		super.onPause();
	}

    @Override
    public void onBackPressed() {
        onClick(findViewById(R.id.no_button));
    }
    
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
    	if (item.getItemId() == android.R.id.home) onBackPressed();
        // Returns true for every item, so all menu selections count as handled here.
        return true;
    }

	@Override
	public void onClick(View view) {
		if (view.getId() == R.id.yes_button) setResult(RESULT_OK);
		finish();
	}
	
	/**
	 * The caller gets the answer in its onActivityResult, matched by the requestCode it passes in.
	 */
	public static void show(Activity activity, int requestCode) {
		Intent intent = new Intent(activity, ExitActivity.class);
		safedkStartActivityForResult(activity, intent, requestCode);
	}

	// Logged wrapper around startActivityForResult; ignores a null intent
	public static void safedkStartActivityForResult(Activity activity, Intent intent, int requestCode) {
		Logger.d("SafeDK-Special|SafeDK: Call> Landroid/app/Activity;->startActivityForResult(Landroid/content/Intent;I)V");
		if (intent == null) {
			return;
		}
		activity.startActivityForResult(intent, requestCode);
	}
}
