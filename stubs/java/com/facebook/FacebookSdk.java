// Stand-in for the Facebook SDK's FacebookSdk (nothing to set up: no Facebook server is used).
package com.facebook;

import android.content.Context;

public final class FacebookSdk {
	public static void sdkInitialize(Context applicationContext) {
	}
}
