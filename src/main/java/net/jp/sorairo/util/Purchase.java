/*
 * Parses a purchase's JSON once when built, reads the product ID and purchase token from it, and
 * keeps the raw text and signature as given.
 */
package net.jp.sorairo.util;

import org.json.JSONException;
import org.json.JSONObject;

public class Purchase {

	private final String json, signature;
	private final JSONObject o;

	public Purchase(String itemType, String json, String signature) throws JSONException {
		o = new JSONObject(json);
		this.json = json;
		this.signature = signature;
	}

	public String getSku() {
		// optString gives an empty string when the key is missing.
		return o.optString("productId");
	}

	public String getToken() {
		return o.optString("purchaseToken");
	}

	public String getOriginalJson() {
		return json;
	}

	public String getSignature() {
		return signature;
	}
}
