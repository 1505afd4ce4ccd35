// Stand-in for Google Analytics v4's StandardExceptionParser: a short description of an exception.
package com.google.android.gms.analytics;

import android.content.Context;

import java.util.Collection;

public class StandardExceptionParser {
	public StandardExceptionParser(Context context, Collection<String> additionalPackages) {
	}

	/** "<exception class> (@<class>:<method>:<line>) {<thread>}", from the root cause's top frame. */
	public String getDescription(String threadName, Throwable t) {
		while (t.getCause() != null && t.getCause() != t) t = t.getCause();
		StackTraceElement[] trace = t.getStackTrace();
		String where = trace.length == 0 ? "" : " (@" + trace[0].getClassName() + ":" + trace[0].getMethodName() + ":" + trace[0].getLineNumber() + ")";
		return t.getClass().getSimpleName() + where + " {" + threadName + "}";
	}
}
