/*
 * Holds the purchases a query read; getAllPurchases hands out the live list, not a copy.
 */
package net.jp.sorairo.util;

import java.util.ArrayList;
import java.util.List;

public class Inventory {

	final List<Purchase> purchases = new ArrayList<>();

	public List<Purchase> getAllPurchases() {
		return purchases;
	}
}
