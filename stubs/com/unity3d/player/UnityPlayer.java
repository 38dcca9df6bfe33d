// Stand-in for the Unity player: prints each message and keeps it in messages.
package com.unity3d.player;

import java.util.ArrayList;
import java.util.List;

public class UnityPlayer {

	public static final List<String> messages = new ArrayList<String>();

	public static void UnitySendMessage(String gameObject, String method, String message) {
		String call = gameObject + "." + method + "(" + message + ")";
		System.out.println(call);
		messages.add(call);
	}
}
