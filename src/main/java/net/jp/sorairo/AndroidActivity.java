/*
 * Hosts the Unity player and ties the billing plugin's singleton to this activity's lifetime. The
 * singleton is created in onCreate and disposed in onDestroy. Activity results go to its helper
 * first.
 */
package net.jp.sorairo;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import com.unity3d.player.UnityPlayerNativeActivity;

import net.jp.sorairo.billing.IABPlugin;

public class AndroidActivity extends UnityPlayerNativeActivity { 

	static final String TAG = "AndroidActivity";

	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		IABPlugin.createInstance(this);
	}

	
	@Override
	protected void onStart() {
		super.onStart();
	}
	
	@Override
	protected void onStop() {
		super.onStop();
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		IABPlugin.destroyInstance();
	}	
	
	
	/**
	 * @see android.app.Activity#onActivityResult(int, int, Intent)
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		Log.d(TAG, "onActivityResult(" + requestCode + "," + resultCode + "," + data);
		IABPlugin plugin = IABPlugin.getInstance();
		// The helper handles the result only if the plugin exists, init has created mHelper, and
		// the helper accepts the request; otherwise the superclass gets it.
		if (plugin != null && plugin.mHelper != null && plugin.mHelper.handleActivityResult(requestCode, resultCode, data)) {
			Log.d(TAG, "onActivityResult handled by IABUtil.");
			return;
		}
		super.onActivityResult(requestCode, resultCode, data);
	}
	
	
}
