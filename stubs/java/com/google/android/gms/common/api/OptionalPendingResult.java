// Stand-in for Google Play services' OptionalPendingResult: done at once, or delivered later through the callback.
package com.google.android.gms.common.api;

public class OptionalPendingResult<R extends Result> extends PendingResult<R> {
	private final boolean done;

	public OptionalPendingResult(R result, boolean done) {
		super(result);
		this.done = done;
	}

	public boolean isDone() {
		return done;
	}

	public R get() {
		if (!done) throw new IllegalStateException("Result is not available. Check that isDone() returns true before calling get().");
		return result;
	}
}
