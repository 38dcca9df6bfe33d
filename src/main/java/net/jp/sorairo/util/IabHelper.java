/*
 * Wraps Play's billing service (API version 3, type inapp) behind callbacks that each receive an
 * IabResult holding Play's response code. startSetup binds the service and stores it on
 * connection. The query, purchase and consume calls need that first, because before it their
 * service calls throw and are reported as failure codes. Queries and consumes are posted to the
 * main-thread handler. launchPurchaseFlow opens Play's screen and keeps its listener and request
 * code in fields until handleActivityResult gets the matching result.
 */
package net.jp.sorairo.util;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.util.Log;

import com.android.vending.billing.IInAppBillingService;

import java.util.List;

// Talks to Google Play In-app Billing v3.
public class IabHelper {

	// Play's response codes
	static final int USER_CANCELED = 1, SERVICE_UNAVAILABLE = 2, BILLING_UNAVAILABLE = 3, ERROR = 6;
	/**
	 * Product type passed to the support, query and buy calls; subscriptions are never asked for.
	 */
	static final String INAPP = "inapp";

	public interface OnIabSetupFinishedListener { void onIabSetupFinished(IabResult result); }

	public interface QueryInventoryFinishedListener { void onQueryInventoryFinished(IabResult result, Inventory inventory); }

	public interface OnIabPurchaseFinishedListener { void onIabPurchaseFinished(IabResult result, Purchase purchase); }

	public interface OnConsumeFinishedListener { void onConsumeFinished(Purchase purchase, IabResult result); }

	final Context context;
	// answers on the main thread
	final Handler handler = new Handler(Looper.getMainLooper());
	boolean debugLog;
	IInAppBillingService service;
	ServiceConnection connection;
	/**
	 * Request code and listener of the one purchase in flight; a second successful launch
	 * overwrites both, so the first listener is then never called.
	 */
	int requestCode;
	OnIabPurchaseFinishedListener purchaseListener;

	public IabHelper(Context context) {
		this.context = context;
	}

	public void enableDebugLogging(boolean enable) {
		debugLog = enable;
	}

	public void startSetup(final OnIabSetupFinishedListener listener) {
		connection = new ServiceConnection() {
			public void onServiceConnected(ComponentName name, IBinder binder) {
				service = IInAppBillingService.Stub.asInterface(binder);
				// Left at SERVICE_UNAVAILABLE (2) if the support check throws, so setup then
				// reports failure.
				int response = SERVICE_UNAVAILABLE;
				try {
					response = service.isBillingSupported(3, context.getPackageName(), INAPP);
				} catch (Exception e) {
				}
				listener.onIabSetupFinished(new IabResult(response));
			}

			public void onServiceDisconnected(ComponentName name) {
			}
		};
		Intent bind = new Intent("com.android.vending.billing.InAppBillingService.BIND").setPackage("com.android.vending");
		// When nothing can be bound, the listener hears BILLING_UNAVAILABLE (3) at once instead of
		// from onServiceConnected.
		if (!context.bindService(bind, connection, Context.BIND_AUTO_CREATE)) {
			listener.onIabSetupFinished(new IabResult(BILLING_UNAVAILABLE));
		}
	}

	public void dispose() {
		if (connection != null) {
			context.unbindService(connection);
			connection = null;
		}
	}

	public void queryInventoryAsync(QueryInventoryFinishedListener listener) {
		queryInventoryAsync(false, null, listener);
	}

	// purchases only: no caller reads SKU details
	public void queryInventoryAsync(boolean querySkuDetails, List<String> moreSkus, final QueryInventoryFinishedListener listener) {
		handler.post(() -> {
			Inventory inventory = new Inventory();
			int response;
			try {
				Bundle b = service.getPurchases(3, context.getPackageName(), INAPP, null);
				List<String> data = b.getStringArrayList("INAPP_PURCHASE_DATA_LIST"),
						signatures = b.getStringArrayList("INAPP_DATA_SIGNATURE_LIST");
				// Bundle.getInt gives 0 for a missing key, so a bundle without RESPONSE_CODE
				// counts as success.
				response = b.getInt("RESPONSE_CODE");
				// A null list, a shorter signature list or unparsable JSON throws, making the
				// result ERROR (6) while the inventory keeps the purchases added before it.
				for (int i = 0; response == 0 && i < data.size(); i++) {
					inventory.purchases.add(new Purchase(INAPP, data.get(i), signatures.get(i)));
				}
			} catch (Exception e) {
				response = ERROR;
			}
			listener.onQueryInventoryFinished(new IabResult(response), inventory);
		});
	}

	public void launchPurchaseFlow(Activity activity, String sku, int requestCode, OnIabPurchaseFinishedListener listener, String extraData) {
		int response = ERROR;
		try {
			Bundle b = service.getBuyIntent(3, context.getPackageName(), sku, INAPP, extraData);
			response = b.getInt("RESPONSE_CODE");
			if (response == 0) {
				this.requestCode = requestCode;
				purchaseListener = listener;
				PendingIntent buy = b.getParcelable("BUY_INTENT");
				activity.startIntentSenderForResult(buy.getIntentSender(), requestCode, new Intent(), 0, 0, 0);
				// Success returns without calling the listener; handleActivityResult calls it once
				// the activity passes the result on.
				return;
			}
		} catch (Exception e) {
			if (debugLog)
				Log.d("IabHelper", "purchase: " + e);
		}
		listener.onIabPurchaseFinished(new IabResult(response), null);
	}

	public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
		OnIabPurchaseFinishedListener listener = purchaseListener;
		if (requestCode != this.requestCode || listener == null) {
			return false;
		}
		// Cleared before the listener runs, so a repeated result with the same code is ignored.
		purchaseListener = null;
		int response = USER_CANCELED;
		Purchase purchase = null;
		try {
			// The code is read only for RESULT_OK, so any other result reports USER_CANCELED (1);
			// RESULT_OK with code 0 builds a Purchase, while with 7 it reports 7 and no purchase.
			if (resultCode == Activity.RESULT_OK && (response = data.getIntExtra("RESPONSE_CODE", 0)) == 0) {
				purchase = new Purchase(INAPP, data.getStringExtra("INAPP_PURCHASE_DATA"), data.getStringExtra("INAPP_DATA_SIGNATURE"));
			}
		} catch (Exception e) {
			response = ERROR;
		}
		listener.onIabPurchaseFinished(new IabResult(response), purchase);
		return true;
	}

	public void consumeAsync(final Purchase purchase, final OnConsumeFinishedListener listener) {
		handler.post(() -> {
			int response = SERVICE_UNAVAILABLE;
			try {
				// Stays SERVICE_UNAVAILABLE (2) if this throws, including before setup; a purchase
				// whose JSON lacks purchaseToken sends an empty token.
				response = service.consumePurchase(3, context.getPackageName(), purchase.getToken());
			} catch (Exception e) {
			}
			listener.onConsumeFinished(purchase, new IabResult(response));
		});
	}
}
