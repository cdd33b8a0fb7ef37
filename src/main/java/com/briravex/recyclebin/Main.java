/*
 * Application class that, at startup, sets up logging, preferences, the billing observer and the
 * notification channels, and acts as the app-wide gate that activities consult. checkRunnable
 * checks the package signature, cookie consent and runtime permissions; a failure shows a blocking
 * dialog whose button exits the process. Pro status combines a promo registration with the in-app
 * purchase observer, and ads are shown when neither holds. The promo registration is an
 * RSA-encrypted key bound to a Google account on the device. getInstance returns the instance
 * stored in onCreate, and alarm identifiers are routed to the two services.
 */
package com.briravex.recyclebin;

import android.Manifest;
import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.app.Application;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.Signature;
import android.os.Build;

import com.briravex.dialogs.ShowMessageDialog;
import com.briravex.utilities.AdsUtilities;
import com.briravex.utilities.LogUtilities;
import com.briravex.utilities.PackageManagerUtilities;
import com.briravex.utilities.PermissionUtilities;
import com.briravex.utilities.RSA;

import java.util.ArrayList;
import java.util.List;

public class Main extends Application {
	/**
	 * Request code that onRequestPermissionsResult uses to recognise this app's permission
	 * request.
	 */
	private static final int REQUEST_PERMISSIONS = 104; 
	
	private static final String TAG = "RecycleBin";
	
	/**
	 * Compared against Signature.hashCode() of each signing certificate; testSignatures passes if
	 * any certificate matches any entry.
	 */
	private static final int[] VALID_SIGNS = new int [] { 90925382, 971007396 };
	
	/**
	 * All of these are asked for in one request; FOREGROUND_SERVICE is requested but not
	 * mandatory.
	 */
	private static final String [] REQUESTED_PERMISSIONS = new String [] {
		Manifest.permission.READ_EXTERNAL_STORAGE,
		Manifest.permission.WRITE_EXTERNAL_STORAGE,
		Manifest.permission.FOREGROUND_SERVICE
		};
	
	/**
	 * Only these must be granted; a denial of either ends the app through showEndDialog.
	 */
	private static final String [] MANDATORY_PERMISSIONS = new String [] {
		Manifest.permission.READ_EXTERNAL_STORAGE,
		Manifest.permission.WRITE_EXTERNAL_STORAGE
		};
	
	private static Main iInstance = null;
	
	/**
	 * Checks a promo registration. iVerified caches the result, so the RSA decode runs once until
	 * clear resets the flag.
	 */
	private class PromoCodeVerifier {
	    public static final String ACCOUNT_TYPE_GOOGLE = "com.google";
		private final List<String> iAccounts = new ArrayList<String>();
		private boolean iVerified = false, iRegistered;
		
		/**
		 * Collects the lowercased names of Google-type accounts. An exception stops the scan and
		 * keeps whatever was added before it.
		 */
		private void loadAccountsData() {
			try {
				iAccounts.clear();
			    for (Account account : AccountManager.get(getBaseContext()).getAccounts())
			        if (account.type.equals(ACCOUNT_TYPE_GOOGLE)) iAccounts.add(account.name.toLowerCase());
			} catch (Exception exception) {
			}
		}
		
		/**
		 * Decrypts the stored key with the private key in the raw resource; a null key or any
		 * failure yields null.
		 */
		private String decodeKey(String key) {
			if (key != null) {
				try {
					return RSA.rsaDecrypt(RSA.readPrivateKeyFromFile(getResources().openRawResource(R.raw.promo_codes_key)), key.trim());
				} catch (Exception exception) {
					LogUtilities.show(this, exception);
				}
			}
			return null;
		}
		
		/**
		 * Registered only when the stored pro-account matches a device account case-insensitively,
		 * and the decrypted key has the form "package,account,time". The package must equal this
		 * app's or be "*", the account must equal the stored one exactly, and time must be 0 or in
		 * the past, e.g. "*,acct,0". A non-numeric time throws from here, and later calls return
		 * false until clear.
		 */
		public boolean isRegistered() {
			if (! iVerified) {
				// Set first so that any outcome, including a failure, is cached.
				iVerified = true;
				iRegistered = false;
				String account = ApplicationPreferences.getString(getBaseContext(), "pro-account", "");
				if ((account != null) && iAccounts.contains(account.toLowerCase())) {
					String key = decodeKey(ApplicationPreferences.getString(getBaseContext(), "pro-key", null));
					if (key != null) {
						String [] fields = key.split(",");
						if ((fields.length == 3) && (fields[0].equals(Main.this.getPackageName()) || fields[0].equals("*")) && fields[1].equals(account)) {
							long time = Long.parseLong(fields[2]);
							if ((time == 0) || (time < System.currentTimeMillis())) iRegistered = true;
						}								
					}								
				}
			}
			return iRegistered;
		}
		
		/**
		 * Reloads the accounts so newly added ones count, and makes the next isRegistered verify
		 * again.
		 */
		public void clear() {
			loadAccountsData();
			iVerified = false;			
		}
		
		public String [] getAccounts() {
			return iAccounts.toArray(new String [ iAccounts.size() ]);
		}
	}
	
	public static final String BACKGROUND_PROCESSES_NOTIFICATION_CHANNEL = "background-processes";
	public static final String PURGE_DATABASE_SERVICE_NOTIFICATION_CHANNEL = "purge-database-service";
	
	public static final String BASE64_PUBLIC_KEY = "YOUR_BASE64_PUBLIC_KEY";
	
	private boolean iRunnableChecked, iPermissionsRequested, iTerminated;
	private PromoCodeVerifier iPromoCodeVerifier;
	private InAppPurchaseObserver iInAppPurchaseObserver;
	
	public Main() {
		super();
		iRunnableChecked = iPermissionsRequested = iTerminated = false;
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
		// Stored before any other setup; getInstance returns null until this runs.
		iInstance = this;
		iPromoCodeVerifier = new PromoCodeVerifier();
		// Accounts must be loaded before the first isRegistered call, or the account match fails.
		iPromoCodeVerifier.loadAccountsData();
		LogUtilities.setTag(TAG);
		LogUtilities.initialize(this, LogUtilities.DEBUG_ERRORS, false);
		// Preferences are initialised before the billing observer, which later stores its
		// verification time in them.
		ApplicationPreferences.initialize(this);
		iInAppPurchaseObserver = new InAppPurchaseObserver(this);
		LogUtilities.show(this, String.format("Class created (current version is %s)", getString(R.string.app_version)));
		createNotificationsChannels();
	}
	
	private void createNotificationsChannels() {        
        // Notification channels exist only from API 26; both are created at minimum importance
        // with sound, vibration and lights turned off.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
        	NotificationManager manager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        	NotificationChannel channel = new NotificationChannel(BACKGROUND_PROCESSES_NOTIFICATION_CHANNEL, getString(R.string.background_service_notification_channel), NotificationManager.IMPORTANCE_MIN);
        	channel.setSound(null, null);
        	channel.enableVibration(false);
        	channel.setVibrationPattern(null);
        	channel.enableLights(false);
        	manager.createNotificationChannel(channel);
        	// Reuses the variable for the second channel, which is configured the same way.
        	channel = new NotificationChannel(PURGE_DATABASE_SERVICE_NOTIFICATION_CHANNEL, getString(R.string.purge_database_service_notification_channel), NotificationManager.IMPORTANCE_MIN);
        	channel.setSound(null, null);
        	channel.enableVibration(false);
        	channel.setVibrationPattern(null);
        	channel.enableLights(false);
        	manager.createNotificationChannel(channel);
        }
	}
	
	public AdsUtilities.AdInterstitial getInterstitialAd(Activity activity) {
		return AdsUtilities.loadInterstitialAd(activity);
	}		
	
	/**
	 * The dialog cannot be cancelled, and its only button finishes the activity and kills the
	 * process.
	 */
	private void showEndDialog(final Activity activity, String message) {
		ShowMessageDialog dialog = new ShowMessageDialog(activity, message);
    	dialog.setTitle(R.string.error);
    	dialog.setCancelable(false);
    	dialog.setButton(DialogInterface.BUTTON_POSITIVE, activity.getString(R.string.exit_button), new DialogInterface.OnClickListener() {
    		@Override
    		public void onClick(DialogInterface dialog, int which) {
    			activity.finish();
    			terminate(true);
    		} });
    	dialog.show();
	}
	
	/**
	 * Once it passes, later calls return true without checking again. A signature failure shows
	 * the end dialog and returns false. A consent dialog returns false so the next call checks
	 * again. Trace: the first call starts the permission request and returns false; the next call
	 * finds requestPermissions returning false and passes, and grants are judged in
	 * onRequestPermissionsResult.
	 */
	public boolean checkRunnable(final Activity activity) {
		if (iTerminated) {
			activity.finish();
			terminate(true);
			return false;
		}
		if (! iRunnableChecked) {
			// The assignment inside the condition stores the signature result as the provisional
			// state.
			if (iRunnableChecked = testSignatures(this)) {
	    	    if (! AdsUtilities.showCookiesConsentDialogIfNeeded(activity)) iRunnableChecked = (! requestPermissions(activity));
	    	    else iRunnableChecked = false;
			} else showEndDialog(activity, activity.getString(R.string.invalid_app_signature));
		}
		return iRunnableChecked;
	}
	
	public boolean isRunnableChecked() {
		return iRunnableChecked;
	}
	
	private void terminate(boolean kill) {
		try {
			if (kill) {
				try {
			    	android.os.Process.killProcess(android.os.Process.myPid());
				} catch (Exception exception) {
					LogUtilities.show(this, exception);
				}
			}
		} finally {
			// Set in finally so that checkRunnable finishes later activities even if killing the
			// process threw.
			iTerminated = true;
		}
	}
	
	/**
	 * Only marks the app as terminated; the next checkRunnable call finishes its activity and
	 * kills the process.
	 */
	public void terminate() {
		terminate(false);
	}
	
	public boolean terminated() {
		return iTerminated;
	}
	
	public boolean hasPayedFor() {
		// The promo check runs first, so the observer's cache check, and any re-query it triggers,
		// runs only without a promo registration.
		return iPromoCodeVerifier.isRegistered() || iInAppPurchaseObserver.hasPayedFor();
	}

	public boolean isShowingAds() {
		return (! hasPayedFor());
	}
	
	public void clearRegistrationData() {
		iPromoCodeVerifier.clear();
	}
	
	public String [] getRegistrationAvailableAccounts() {
		return iPromoCodeVerifier.getAccounts();
	}
	
	/**
	 * Forces a fresh account load and verification, e.g. right after a new key is stored.
	 */
	public boolean isRegistrationKeyValid() {
		iPromoCodeVerifier.clear();
		return iPromoCodeVerifier.isRegistered();
	}
	
	public void buyProVersion(Activity activity) {
		iInAppPurchaseObserver.buyProVersion(activity);
	}
	
	public boolean requestPermissions(Activity activity) {
		// Once a request has started, later calls return false without asking again. While none
		// has started, each call tries again.
		return (iPermissionsRequested ? false : (iPermissionsRequested = PermissionUtilities.requestPermissions(activity, REQUESTED_PERMISSIONS, REQUEST_PERMISSIONS)));
	}
	
	/**
	 * Returns true only for this request code with every mandatory permission granted. A denial
	 * shows the end dialog, and other request codes return false with nothing shown.
	 */
	public boolean onRequestPermissionsResult(final Activity activity, int requestCode, String [] permissions, int [] result) {
		if (requestCode == REQUEST_PERMISSIONS) {
			if (PermissionUtilities.permissionsGranted(permissions, MANDATORY_PERMISSIONS, result)) return true;
			showEndDialog(activity, activity.getString(R.string.not_all_required_permissions_has_been_granted));
		}
		return false;
	}
	
	/**
	 * Alarm identifiers are class names, as scheduled by
	 * PurgeDatabaseService.onPurgeDatabaseEnded; unknown identifiers are logged but still return
	 * true.
	 */
	public static boolean onUnknownAlarm(Context context, String alarmId) {
		if (WatchService.class.getName().equals(alarmId)) WatchService.startService(context);
		else if (PurgeDatabaseService.class.getName().equals(alarmId)) PurgeDatabaseService.startService(context);
		else LogUtilities.show(Main.class, "Unknown alarm identifier: " + alarmId);
		return true;
	}
	
	/**
	 * Returns true if any signature's hash code matches any accepted value; null signatures give
	 * false.
	 */
	public static boolean testSignatures(Context context) {		
		boolean result = false;
		Signature [] signatures = PackageManagerUtilities.getSignature(context, context.getPackageName());
		if (signatures != null) {
			for (Signature signature : signatures) {
				for (int i = 0; i < VALID_SIGNS.length; i++)
					if (signature.hashCode() == VALID_SIGNS[i]) result = true;
			}
		}		
		return result;
	}
	
	public static Main getInstance() {
		return iInstance;
	}
}
