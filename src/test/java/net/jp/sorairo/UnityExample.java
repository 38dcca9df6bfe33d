/*
 * Builds a Robolectric test host: binds the test store as the Play billing service, sets up the
 * app's AndroidActivity and takes IABPlugin's instance; run then drives one setup, buy and
 * consume, printing what it sees.
 */
package net.jp.sorairo;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;

import com.android.vending.billing.IInAppBillingService;

import net.jp.sorairo.billing.IABPlugin;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

// The start: plays Android, the Play Store (stand-in) and the game's scripts.
@RunWith(RobolectricTestRunner.class)
public class UnityExample {

	static final String BIND = "com.android.vending.billing.InAppBillingService.BIND";
	Application app = RuntimeEnvironment.getApplication();
	IInAppBillingService.Stub store = new IInAppBillingService.Stub(app);
	ActivityController<AndroidActivity> controller;
	IABPlugin plugin;

	UnityExample start() {
		// The binder handed to onServiceConnected is store itself, so Stub.asInterface's cast
		// returns this object.
		shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(new Intent(BIND).setPackage("com.android.vending"), null, store);
		// setup() drives the activity through creation to resume before the plugin instance is
		// read.
		controller = Robolectric.buildActivity(AndroidActivity.class).setup();
		plugin = IABPlugin.getInstance();
		return this;
	}

	static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	// the purchase screen's answer goes back to the activity
	void buy(String sku) {
		plugin.purchaseProduct(sku, "p1");
		Activity activity = controller.get();
		// Robolectric records the IntentSender request instead of showing a screen; its request
		// code and the store's prepared result code and intent are passed back as Play would.
		shadowOf(activity).callOnActivityResult(shadowOf(activity).getLastIntentSenderRequest().requestCode, store.resultCode, store.result);
		idle();
	}

	@Test
	public void run() {
		start();
		System.out.println("versionName: " + Utility.getVersionName(controller.get()));
		plugin.init(false, new String[] { "coin" });
		idle();
		System.out.println("isAvailable: " + plugin.isAvailable());
		buy("coin");
		// The store never issued the token none, so it has no purchase to consume.
		plugin.consumeProduct("{\"purchaseToken\":\"none\"}");
		idle();
	}
}
