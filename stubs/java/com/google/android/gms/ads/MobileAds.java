// Stand-in for AdMob's MobileAds (nothing to set up: no ad server is used).
package com.google.android.gms.ads;

import android.content.Context;

public class MobileAds {
	public static void initialize(Context context) {
	}
}
