/*
 * Wraps one Play response code: only 0 is success, and toString prints the bare number.
 */
package net.jp.sorairo.util;

public class IabResult {

	private final int response;

	IabResult(int response) {
		this.response = response;
	}

	public boolean isSuccess() {
		return response == 0;
	}

	public boolean isFailure() {
		return !isSuccess();
	}

	public String toString() {
		return "" + response;
	}
}
