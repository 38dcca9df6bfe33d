/*
 * Robolectric tests that drive IABPlugin through UnityExample and check the Unity messages
 * recorded in UnityPlayer.messages. init sets the plugin up and runs the main looper; paidPurchase
 * makes the test store answer paid, buys coin and returns the purchase JSON.
 */
package net.jp.sorairo;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import java.util.List;

import net.jp.sorairo.billing.IABPlugin;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class IABPluginTest {

	UnityExample host = new UnityExample().start();
	IABPlugin plugin = host.plugin;
	List<String> sent = com.unity3d.player.UnityPlayer.messages;

	void init() {
		// messages is static and shared across tests, so it is cleared before indexes are counted.
		sent.clear();
		plugin.init(false);
		UnityExample.idle();
	}

	String paidPurchase() {
		host.store.paid = true;
		host.buy("coin");
		return host.store.result.getStringExtra("INAPP_PURCHASE_DATA");
	}

	@Test
	public void startAndStop() {
		init();
		host.controller.destroy();
		assertNull(IABPlugin.getInstance());
		assertEquals(1, shadowOf(host.app).getUnboundServiceConnections().size());
	}

	@Test
	public void version() {
		assertEquals("1.0.0", Utility.getVersionName(host.controller.get()));
	}

	@Test
	public void setupAndRestore() {
		init();
		paidPurchase();
		plugin.init(false, new String[] { "coin" });
		UnityExample.idle();
		assertTrue(plugin.isAvailable());
		// Index 1 is the paid purchase's success message; the restore must resend the same data as
		// a resume.
		assertEquals(sent.get(1).replace("Successed", "Resumed"), sent.get(2));
		assertEquals("InAppPurchase.OnPurchaseResumeComplete()", sent.get(3));
		// no billing service
		shadowOf(host.app).declareActionUnbindable(UnityExample.BIND);
		init();
		assertFalse(plugin.isAvailable());
		assertTrue(sent.isEmpty());
	}

	@Test
	public void buy() {
		init();
		host.buy("coin");
		// The store answers unpaid by default, so the first buy fails with the code 1 it set.
		assertEquals("InAppPurchase.OnPurchaseFailed(RESULT_1)", sent.get(1));
		String info = paidPurchase();
		assertTrue(sent.get(2).replace("\\", "").startsWith("InAppPurchase.OnPurchaseSuccessed({\"purchaseInfo\":\"" + info));
		assertTrue(info.contains("\"developerPayload\":\"p1\""));
	}

	@Test
	public void consume() {
		init();
		String info = paidPurchase();
		plugin.consumeProduct(info);
		plugin.consumeProduct(info);
		// Three consume calls add only two messages, per the assertions below: one success and one
		// ERROR.
		plugin.consumeProduct("not json");
		UnityExample.idle();
		assertTrue(sent.get(2).replace("\\", "").startsWith("InAppPurchase.OnPurchaseConsumed({\"purchaseInfo\":\"" + info));
		assertEquals("InAppPurchase.OnPurchaseConsumed(ERROR)", sent.get(3));
		assertEquals(4, sent.size());
		// With the purchase consumed, a new setup has nothing to resume and sends only the
		// completion message.
		init();
		assertEquals("[InAppPurchase.OnPurchaseResumeComplete()]", sent.toString());
	}
}
