// Stand-in for the Facebook SDK's GraphRequest: only /me, answered from the token's own user on the main looper.
package com.facebook;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import org.json.JSONException;
import org.json.JSONObject;

public class GraphRequest {
	public interface GraphJSONObjectCallback {
		void onCompleted(JSONObject object, GraphResponse response);
	}

	private final AccessToken token;
	private final GraphJSONObjectCallback callback;
	private Bundle parameters = new Bundle();

	private GraphRequest(AccessToken token, GraphJSONObjectCallback callback) {
		this.token = token;
		this.callback = callback;
	}

	public static GraphRequest newMeRequest(AccessToken token, GraphJSONObjectCallback callback) {
		return new GraphRequest(token, callback);
	}

	public void setParameters(Bundle parameters) {
		this.parameters = parameters;
	}

	/** Gives the "fields" asked for (default id,name) that the token's user has. */
	public void executeAsync() {
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				if (token == null) {
					callback.onCompleted(null, new GraphResponse(new FacebookRequestError("An active access token must be used to query information about the current user.")));
					return;
				}
				JSONObject me = new JSONObject();
				try {
					for (String field : parameters.getString("fields", "id,name").split(",")) {
						String f = field.trim();
						// putOpt skips null, so fields other than id, name and email are left out,
						// where the Graph API would return them.
						me.putOpt(f, f.equals("id") ? token.userId : f.equals("name") ? token.name : f.equals("email") ? token.email : null);
					}
				} catch (JSONException e) {
					throw new IllegalStateException(e);
				}
				callback.onCompleted(me, new GraphResponse(null));
			}
		});
	}
}
