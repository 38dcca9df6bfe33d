/*
 * Bridges in-app billing to Unity through one process-wide instance bound to an activity. After
 * createInstance, a call to init builds the helper and starts asynchronous setup. On success,
 * setup queries owned purchases and replays each one to Unity. purchaseProduct and consumeProduct
 * start flows whose results arrive at the three listener fields. Those listeners forward purchase
 * JSON or error text to a Unity object by method name. The purchase flow's result comes back
 * through the activity's onActivityResult, which hands it to mHelper.
 */
package net.jp.sorairo.billing;

import android.app.Activity;
import android.util.Log;

import com.unity3d.player.UnityPlayer;

import java.util.ArrayList;
import java.util.List;

import net.jp.sorairo.util.IabHelper;
import net.jp.sorairo.util.IabResult;
import net.jp.sorairo.util.Inventory;
import net.jp.sorairo.util.Purchase;

import org.json.JSONException;
import org.json.JSONObject;

public class IABPlugin {
	
	private static final String TAG = "IABPlugin";
	/**
	 * The name of the Unity game object that receives every UnitySendMessage call made by
	 * sendMessageUnity.
	 */
	private static final String PLUGIN_CLASS = "InAppPurchase";
	

	private boolean enableLog = false;
	/**
	 * Only the setup callback sets this, so it stays false until asynchronous setup finishes
	 * successfully.
	 */
	private boolean available = false;

	 // (arbitrary) request code for the purchase flow
	static final int RC_REQUEST = 10001;

	// The helper object
	public IabHelper mHelper;

	// Listener that's called when we finish querying the items and subscriptions we own
	IabHelper.QueryInventoryFinishedListener mGotInventoryListener = new IabHelper.QueryInventoryFinishedListener() {
		public void onQueryInventoryFinished(IabResult result, Inventory inventory) {
			logDebug("Query inventory finished.");

			// Is it a failure?
			if (result.isFailure()) {
				// Returning here means Unity gets no completion message for this query.
				logError("Failed to query inventory: " + result);
				return;
			}

			logDebug("Query inventory was successful. inventory.getAllPurchases.size  =>" + inventory.getAllPurchases().size());

			// Each owned purchase goes to Unity as its own message, and a JSON error skips only
			// that purchase. The completion message still follows the loop.
			for (Purchase p : inventory.getAllPurchases()) {
				logDebug("We have " + p.getSku());
				
				try {
					sendMessageUnity(METHOD_ON_RESUME, PurchaseToJson(p));
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
			sendMessageUnity(METHOD_ON_RESUME_COMPLETE, "");
		}

	};

	 // Callback for when a purchase is finished
	IabHelper.OnIabPurchaseFinishedListener mPurchaseFinishedListener = new IabHelper.OnIabPurchaseFinishedListener() {
		public void onIabPurchaseFinished(IabResult result, Purchase purchase) {
			logDebug("Purchase finished: " + result + ", purchase: " + purchase);

			if (result.isFailure()) {
				logError("Error purchasing: " + result);
				// The fallback payload is the result text prefixed with RESULT_. A non-null
				// purchase replaces it with JSON; if that conversion throws, the prefixed text is
				// still sent.
				String payload = "RESULT_" + result.toString();
				if (purchase != null){
					try {
						payload = PurchaseToJson(purchase);
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
				sendMessageUnity(METHOD_ON_FAILED, payload);
				return;
			} else if (purchase == null) {
				return;
			}

			logDebug("Purchase successful.");
			try {
				sendMessageUnity(METHOD_ON_SUCCESSED, PurchaseToJson(purchase));
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
	};
	IabHelper.OnConsumeFinishedListener mConsumeFinishedListener = new IabHelper.OnConsumeFinishedListener() {
		public void onConsumeFinished(Purchase purchase, IabResult result) {
			logDebug("Consumption finished. Purchase: " + purchase + ", result: " + result);
			if (result.isSuccess()) {
				logDebug("Consumption successful. Provisioning.");
			
				try {
					sendMessageUnity(METHOD_ON_CONSUME, PurchaseToJson(purchase));
				} catch (JSONException e) {
					e.printStackTrace();
				}
			} else {
				logError("Error while consuming: " + result);
				// On failure the receiver gets the literal text ERROR on the same method instead
				// of JSON.
				sendMessageUnity(METHOD_ON_CONSUME, "ERROR");
			}
			
			logDebug("End consumption flow.");
		}
	};	
	
	private Activity activity;

	private static IABPlugin instance = null;
	/**
	 * Returns null before createInstance and after destroyInstance, so callers must check it, as
	 * onActivityResult does.
	 */
	public static IABPlugin getInstance()
	{
		return instance;
	}
	public static void createInstance(Activity activity)
	{
		// Any previous instance is disposed first, so a recreated activity replaces the old helper
		// and activity reference.
		destroyInstance();
		instance = new IABPlugin(activity);
	}
	public static void destroyInstance()
	{
		if (instance != null)
		{
			instance.onDestroy();
			instance = null;
		}
	}
	
	private IABPlugin(final Activity activity) {
		this.activity = activity;
	}

	private void onDestroy() {

		logDebug("Destroying helper.");
		if (mHelper != null) {
			mHelper.dispose();
			mHelper = null;
		}
		// With the activity cleared, a later init on this instance returns without creating a
		// helper.
		this.activity = null;
	}

	
//---------------------------------------------------------------------------------
//
//  _enableLog                                      ログ出力するかどうか
	
	private static final String METHOD_ON_RESUME = "OnPurchaseResumed";
	private static final String METHOD_ON_RESUME_COMPLETE = "OnPurchaseResumeComplete";
	private static final String METHOD_ON_SUCCESSED = "OnPurchaseSuccessed";
	private static final String METHOD_ON_FAILED = "OnPurchaseFailed";
	private static final String METHOD_ON_CONSUME = "OnPurchaseConsumed";
	
	public void init(final boolean _enableLog) {
		init(_enableLog, null);
	}
	
	public void init(final boolean _enableLog, final String[] moreSkus) {

		enableLog = _enableLog;

		// enableLog is already set at this point, so the logging choice holds even when init stops
		// here.
		if (this.activity == null) {
			return;
		}

		// Create the helper, passing it our context
		logDebug("Creating IAB helper.");
		mHelper = new IabHelper(this.activity);

		// enable debug logging (for a production application, you should set this to false).
		mHelper.enableDebugLogging(_enableLog);

		// Start setup. This is asynchronous and the specified listener
		// will be called once setup completes.
		logDebug("Starting setup.");
		
		mHelper.startSetup(new IabHelper.OnIabSetupFinishedListener() {
			public void onIabSetupFinished(IabResult result) {
				logDebug("Setup finished.");
				available = result.isSuccess();

				if (!result.isSuccess()) {
					logError("Problem setting up in-app billing: " + result);
					return;
				}

				// IAB is fully set up. Now, let's get an inventory so we know what the user has bought.
				logDebug("Setup successful. Querying inventory.");
				
				// The array is copied into a List for the helper's query; a null array uses the
				// overload that takes no extra SKUs.
				if (moreSkus != null) {
					List<String> skusList = new ArrayList<String>();
					for (String sku : moreSkus) {
						skusList.add(sku);
					}
					mHelper.queryInventoryAsync(true, skusList, mGotInventoryListener);
				} else {
					mHelper.queryInventoryAsync(mGotInventoryListener);
				}
			}
		});
	}
	
	public boolean isAvailable() {
		logDebug("isAvailable()");
		
		return this.available;
	}
	
	public void purchaseProduct(final String sku, final String payload) {
		logDebug("purchaseProduct()");
		
		// The result of this flow returns through AndroidActivity.onActivityResult, which passes
		// it to mHelper together with RC_REQUEST.
		mHelper.launchPurchaseFlow(activity, sku, RC_REQUEST, mPurchaseFinishedListener, payload);
	}


	public void consumeProduct(final String purchaseInfo) {
		logDebug("consumeProduct()");

		// The consume call is posted to the UI thread. The purchase is rebuilt from purchaseInfo
		// as type inapp with an empty signature.
		this.activity.runOnUiThread( new Runnable() {
			public void run() {
				try {
					Purchase p = new Purchase("inapp", purchaseInfo, "");
					
					mHelper.consumeAsync(p, mConsumeFinishedListener);
					
				} catch (JSONException e) {
					// A parse failure is only logged, so Unity receives no consume message for
					// this call.
					logError("Failed to parse purchase data." + purchaseInfo);
					e.printStackTrace();
				}				
			}
		});
	}

	void logDebug(String msg) {
		// Only debug output depends on this flag; errors and warnings are always logged.
		if (this.enableLog)
			Log.d(TAG, msg);
	}

	void logError(String msg) {
		Log.e(TAG, "In-app billing error: " + msg);
	}

	void logWarn(String msg) {
		Log.w(TAG, "In-app billing warning: " + msg);
	}

	private void sendMessageUnity(final String method, final String message) {
		logDebug("sendMessageUnity :" + method + "(" + message + ")");
		UnityPlayer.UnitySendMessage(PLUGIN_CLASS, method, message);
	}
	
	/**
	 * Puts the raw purchase JSON into a string field next to its signature, giving for example
	 * {"purchaseInfo":"...","signature":"..."}; the receiver must parse purchaseInfo a second
	 * time.
	 */
	private static String PurchaseToJson(final Purchase p) throws JSONException {

		JSONObject o = new JSONObject();
		
		o.put("purchaseInfo", p.getOriginalJson());
		o.put("signature", p.getSignature());

		return o.toString();
	}
	
}
