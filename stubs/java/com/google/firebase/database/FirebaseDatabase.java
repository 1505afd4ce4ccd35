// Stand-in for the Firebase Realtime Database client: one in-memory tree per process, events on the main looper.
package com.google.firebase.database;

import android.os.Handler;
import android.os.Looper;

import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.TreeMap;

public class FirebaseDatabase {
	private static final String PUSH_CHARS = "-0123456789ABCDEFGHIJKLMNOPQRSTUVWXYZ_abcdefghijklmnopqrstuvwxyz";
	/** Firebase's child order: keys that are 32-bit integers first, by value, then the rest as strings. */
	static final Comparator<String> KEY_ORDER = new Comparator<String>() {
		@Override
		public int compare(String a, String b) {
			Integer x = intKey(a), y = intKey(b);
			if (x != null && y != null) return x.compareTo(y);
			if (x != null || y != null) return x != null ? -1 : 1;
			return a.compareTo(b);
		}
	};
	private static FirebaseDatabase instance;

	/** Nodes are String/Long/Double/Boolean leaves or TreeMaps that are never changed once in the tree. */
	private Object root;
	private final List<Registration> registrations = new ArrayList<>();
	private long lastPushTime;
	private long pushCount;

	private static class Registration {
		final List<String> path;
		final ChildEventListener listener;

		Registration(List<String> path, ChildEventListener listener) {
			this.path = path;
			this.listener = listener;
		}
	}

	public static synchronized FirebaseDatabase getInstance() {
		if (instance == null) instance = new FirebaseDatabase();
		return instance;
	}

	/** Empties the tree and drops every listener. */
	public static void resetForTests() {
		FirebaseDatabase db = getInstance();
		synchronized (db) {
			db.root = null;
			db.registrations.clear();
		}
	}

	/** Data lives only in memory, so there is nothing to persist or log. */
	public void setPersistenceEnabled(boolean enabled) {
	}

	public void setLogLevel(Logger.Level level) {
	}

	public DatabaseReference getReference() {
		return new DatabaseReference(this, Collections.<String>emptyList());
	}

	static Integer intKey(String key) {
		if (!key.matches("-?[1-9][0-9]{0,9}|0")) return null;
		long v = Long.parseLong(key);
		return v == (int) v ? (int) v : null;
	}

	static void post(Runnable r) {
		new Handler(Looper.getMainLooper()).post(r);
	}

	static Object get(Object node, List<String> path) {
		for (String key : path) {
			if (!(node instanceof Map)) return null;
			node = ((Map<?, ?>) node).get(key);
		}
		return node;
	}

	private static Object put(Object node, List<String> path, int i, Object value) {
		if (i == path.size()) return value;
		TreeMap<String, Object> map = new TreeMap<>(KEY_ORDER);
		if (node instanceof Map) map.putAll((Map<String, ?>) node);
		Object child = put(map.get(path.get(i)), path, i + 1, value);
		if (child == null) map.remove(path.get(i));
		else map.put(path.get(i), child);
		return map.isEmpty() ? null : map;
	}

	synchronized String pushKey() {
		long now = Math.max(System.currentTimeMillis(), lastPushTime);
		lastPushTime = now;
		long count = ++pushCount;
		char[] key = new char[20];
		for (int i = 7; i >= 0; i--, now /= 64) key[i] = PUSH_CHARS.charAt((int) (now % 64));
		// The last twelve characters come from a counter that restarts with the process, where the
		// real client uses random characters, so keys from different processes can repeat.
		for (int i = 19; i >= 8; i--, count /= 64) key[i] = PUSH_CHARS.charAt((int) (count % 64));
		return new String(key);
	}

	/**
	 * Reads are never refused here, while the real server's rules can cancel a listener or a
	 * single read with a permission error.
	 */
	synchronized DataSnapshot read(DatabaseReference ref) {
		return new DataSnapshot(ref, get(root, ref.path));
	}

	/** The one server rule the app relies on: an email_lookup entry can't be taken over by another uid. */
	private boolean denied(List<String> path) {
		if (path.size() < 2 || !path.get(0).equals("email_lookup")) return false;
		Object owner = get(root, path.subList(0, 2));
		FirebaseUser user = FirebaseAuth.getInstance().getCurrentUser();
		return owner != null && (user == null || !owner.equals(user.getUid()));
	}

	void write(final DatabaseReference ref, Object value, final DatabaseReference.CompletionListener done) {
		final DatabaseError error;
		List<Runnable> events = new ArrayList<>();
		synchronized (this) {
			// A denied write raises no events here; the real client applies the write locally,
			// fires events, then reverts it when the server refuses.
			if (denied(ref.path)) {
				error = new DatabaseError("Permission denied", "");
			} else {
				error = null;
				Object old = root;
				root = put(root, ref.path, 0, value);
				for (Registration r : registrations) addEvents(events, r, get(old, r.path), get(root, r.path));
			}
		}
		for (Runnable r : events) post(r);
		if (done != null) post(new Runnable() {
			@Override
			public void run() {
				done.onComplete(error, ref);
			}
		});
	}

	private void addEvents(List<Runnable> events, final Registration r, Object before, Object after) {
		if (Objects.equals(before, after)) return;
		final DatabaseReference ref = new DatabaseReference(this, r.path);
		final ChildEventListener l = r.listener;
		Map<String, Object> oldMap = before instanceof Map ? (Map<String, Object>) before : new TreeMap<String, Object>();
		TreeMap<String, Object> newMap = after instanceof Map ? (TreeMap<String, Object>) after : new TreeMap<String, Object>(KEY_ORDER);
		for (Map.Entry<String, Object> e : oldMap.entrySet()) {
			if (newMap.containsKey(e.getKey())) continue;
			final DataSnapshot snap = new DataSnapshot(ref.child(e.getKey()), e.getValue());
			events.add(new Runnable() {
				@Override
				public void run() {
					if (isRegistered(r)) l.onChildRemoved(snap);
				}
			});
		}
		for (Map.Entry<String, Object> e : newMap.entrySet()) {
			final boolean added = !oldMap.containsKey(e.getKey());
			if (!added && e.getValue().equals(oldMap.get(e.getKey()))) continue;
			final DataSnapshot snap = new DataSnapshot(ref.child(e.getKey()), e.getValue());
			final String previous = newMap.lowerKey(e.getKey());
			events.add(new Runnable() {
				@Override
				public void run() {
					if (!isRegistered(r)) return;
					if (added) l.onChildAdded(snap, previous);
					else l.onChildChanged(snap, previous);
				}
			});
		}
	}

	private synchronized boolean isRegistered(Registration r) {
		return registrations.contains(r);
	}

	/** Registers the listener and reports the existing children to it as added, as the real client does on attach. */
	void addListener(List<String> path, ChildEventListener listener) {
		List<Runnable> events = new ArrayList<>();
		synchronized (this) {
			Registration r = new Registration(path, listener);
			registrations.add(r);
			addEvents(events, r, null, get(root, path));
		}
		for (Runnable e : events) post(e);
	}

	synchronized void removeListener(List<String> path, ChildEventListener listener) {
		for (int i = registrations.size() - 1; i >= 0; i--) {
			Registration r = registrations.get(i);
			if (r.listener == listener && r.path.equals(path)) registrations.remove(i);
		}
	}
}
