// Stand-in for the Facebook SDK's AccessTokenTracker: tracks from construction until stopTracking(); called on the main looper.
package com.facebook;

import android.os.Handler;
import android.os.Looper;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public abstract class AccessTokenTracker {
	static final List<AccessTokenTracker> trackers = new CopyOnWriteArrayList<>();

	/**
	 * There is no check that the SDK was initialized, which the Facebook SDK's constructor makes.
	 */
	public AccessTokenTracker() {
		trackers.add(this);
	}

	protected abstract void onCurrentAccessTokenChanged(AccessToken oldAccessToken, AccessToken currentAccessToken);

	public void stopTracking() {
		trackers.remove(this);
	}

	static void notifyChange(final AccessToken oldToken, final AccessToken newToken) {
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				for (AccessTokenTracker t : trackers) t.onCurrentAccessTokenChanged(oldToken, newToken);
			}
		});
	}
}
