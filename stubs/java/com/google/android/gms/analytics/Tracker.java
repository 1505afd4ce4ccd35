// Stand-in for Google Analytics v4's Tracker: logs each hit it is given; nothing is sent.
package com.google.android.gms.analytics;

import android.util.Log;

import java.util.HashMap;
import java.util.Map;

public class Tracker {
	private final Map<String, String> params = new HashMap<>();

	Tracker() {
	}

	public void enableAdvertisingIdCollection(boolean enabled) {
		params.put("&ate", enabled ? "1" : "0");
	}

	public void setScreenName(String screenName) {
		params.put("&cd", screenName);
	}

	public void send(Map<String, String> hit) {
		Map<String, String> all = new HashMap<>(params);
		all.putAll(hit);
		Log.v("GAv4", "hit (not sent): " + all);
	}
}
