// Stand-in for the Firebase Realtime Database DatabaseReference: a path into FirebaseDatabase's in-memory tree.
package com.google.firebase.database;

import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

public class DatabaseReference {
	public interface CompletionListener {
		void onComplete(DatabaseError error, DatabaseReference ref);
	}

	private final FirebaseDatabase db;
	final List<String> path;

	DatabaseReference(FirebaseDatabase db, List<String> path) {
		this.db = db;
		this.path = Collections.unmodifiableList(path);
	}

	/**
	 * Keys are not checked here, whereas the real client throws DatabaseException for a key
	 * holding ., #, $, [ or ].
	 */
	public DatabaseReference child(String pathString) {
		List<String> p = new ArrayList<>(path);
		for (String key : pathString.split("/")) if (!key.isEmpty()) p.add(key);
		return new DatabaseReference(db, p);
	}

	public String getKey() {
		return path.isEmpty() ? null : path.get(path.size() - 1);
	}

	public DatabaseReference push() {
		return child(db.pushKey());
	}

	public void setValue(Object value) {
		setValue(value, null);
	}

	public void setValue(Object value, CompletionListener listener) {
		db.write(this, toTree(value), listener);
	}

	public void addListenerForSingleValueEvent(final ValueEventListener listener) {
		FirebaseDatabase.post(new Runnable() {
			@Override
			public void run() {
				listener.onDataChange(db.read(DatabaseReference.this));
			}
		});
	}

	public ChildEventListener addChildEventListener(ChildEventListener listener) {
		db.addListener(path, listener);
		return listener;
	}

	public void removeEventListener(ChildEventListener listener) {
		db.removeListener(path, listener);
	}

	/** Turns a written value into tree form: String, Long, Double, Boolean or a map; beans via their getters. */
	static Object toTree(Object value) {
		if (value == null || value instanceof String || value instanceof Boolean) return value;
		if (value instanceof Double || value instanceof Float) {
			double d = ((Number) value).doubleValue();
			return d == Math.rint(d) && Math.abs(d) < 1e15 ? (Object) (long) d : (Object) d;
		}
		if (value instanceof Number) return ((Number) value).longValue();
		// Beans are read through getters only, unlike the real mapper, which also reads public
		// fields, and a List is not turned into index-keyed children as the real client does.
		Map<?, ?> source = value instanceof Map ? (Map<?, ?>) value : beanProperties(value);
		TreeMap<String, Object> map = new TreeMap<>(FirebaseDatabase.KEY_ORDER);
		for (Map.Entry<?, ?> e : source.entrySet()) {
			Object child = toTree(e.getValue());
			if (child != null) map.put(String.valueOf(e.getKey()), child);
		}
		return map.isEmpty() ? null : map;
	}

	private static Map<String, Object> beanProperties(Object bean) {
		Map<String, Object> props = new HashMap<>();
		try {
			for (Method g : bean.getClass().getMethods()) {
				String n = g.getName();
				int skip = n.startsWith("get") ? 3 : n.startsWith("is") && g.getReturnType() == boolean.class ? 2 : 0;
				if (skip == 0 || n.length() == skip || g.getParameterTypes().length > 0
						|| Modifier.isStatic(g.getModifiers()) || g.getDeclaringClass() == Object.class) continue;
				props.put(Character.toLowerCase(n.charAt(skip)) + n.substring(skip + 1), g.invoke(bean));
			}
		} catch (ReflectiveOperationException e) {
			throw new IllegalArgumentException("Can't serialize " + bean.getClass().getName(), e);
		}
		return props;
	}
}
