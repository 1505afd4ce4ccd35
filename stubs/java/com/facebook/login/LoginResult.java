// Stand-in for the Facebook SDK's LoginResult (the app reads the new token through AccessTokenTracker, not from here).
package com.facebook.login;

public class LoginResult {
}
