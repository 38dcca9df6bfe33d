// Stand-in for the Play Store's billing service (v3): the interface, and Stub, an in-memory store
// whose purchase screen answers unpaid unless a test sets paid. Bundles omit RESPONSE_CODE 0.
package com.android.vending.billing;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.os.RemoteException;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

import org.json.JSONObject;

public interface IInAppBillingService {

	int isBillingSupported(int apiVersion, String packageName, String type) throws RemoteException;

	Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String developerPayload) throws RemoteException;

	Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken) throws RemoteException;

	int consumePurchase(int apiVersion, String packageName, String purchaseToken) throws RemoteException;

	class Stub extends Binder implements IInAppBillingService {

		public boolean paid;
		public int resultCode;
		public Intent result;

		private final Context context;
		private final Map<String, String> owned = new LinkedHashMap<>(); // token -> JSON

		public Stub(Context context) {
			this.context = context;
		}

		/**
		 * Casts the binder directly, while the generated real asInterface wraps a remote binder in
		 * a proxy; only a local Stub works here.
		 */
		public static IInAppBillingService asInterface(IBinder binder) {
			return (IInAppBillingService) binder;
		}

		public int isBillingSupported(int apiVersion, String packageName, String type) {
			return "inapp".equals(type) ? 0 : 3;
		}

		public Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String developerPayload) {
			resultCode = paid ? Activity.RESULT_OK : Activity.RESULT_CANCELED;
			result = new Intent().putExtra("RESPONSE_CODE", paid ? 0 : 1);
			if (paid) {
				String token = UUID.randomUUID().toString();
				String json = new JSONObject(Map.of("productId", sku, "developerPayload", developerPayload, "purchaseToken", token)).toString();
				owned.put(token, json);
				// The signature is the JSON's hash code as text, not a signature Play would
				// produce.
				result.putExtra("INAPP_PURCHASE_DATA", json).putExtra("INAPP_DATA_SIGNATURE", "" + json.hashCode());
			}
			Bundle b = new Bundle();
			b.putParcelable("BUY_INTENT", PendingIntent.getActivity(context, 0, new Intent(), PendingIntent.FLAG_IMMUTABLE));
			return b;
		}

		public Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken) {
			Bundle b = new Bundle();
			b.putStringArrayList("INAPP_PURCHASE_DATA_LIST", new ArrayList<>(owned.values()));
			b.putStringArrayList("INAPP_DATA_SIGNATURE_LIST", new ArrayList<>(owned.values().stream().map(j -> "" + j.hashCode()).toList()));
			return b;
		}

		public int consumePurchase(int apiVersion, String packageName, String purchaseToken) {
			return owned.remove(purchaseToken) != null ? 0 : 8;
		}
	}
}
