// Stand-in for the Firebase Realtime Database client's Logger (log levels only).
package com.google.firebase.database;

public interface Logger {
	enum Level { NONE }
}
