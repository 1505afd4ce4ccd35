// Stand-in for the Firebase Realtime Database DataSnapshot: an unchanging copy of one node of the in-memory tree.
package com.google.firebase.database;

import java.lang.reflect.Constructor;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.HashMap;
import java.util.Map;

public class DataSnapshot {
	private final DatabaseReference ref;
	private final Object node;

	DataSnapshot(DatabaseReference ref, Object node) {
		this.ref = ref;
		this.node = node;
	}

	public String getKey() {
		return ref.getKey();
	}

	public DataSnapshot child(String path) {
		DatabaseReference c = ref.child(path);
		return new DataSnapshot(c, FirebaseDatabase.get(node, c.path.subList(ref.path.size(), c.path.size())));
	}

	/** String, Long, Double, Boolean or Map&lt;String, Object&gt; (a fresh copy); null when the node is absent. */
	public Object getValue() {
		// Maps always come back as HashMaps here, while the real client can return a List for a
		// node whose keys look like array indices.
		return copy(node);
	}

	public <T> T getValue(Class<T> type) {
		return (T) convert(node, type);
	}

	@Override
	public String toString() {
		return "DataSnapshot { key = " + getKey() + ", value = " + node + " }";
	}

	private static Object copy(Object value) {
		if (!(value instanceof Map)) return value;
		Map<String, Object> map = new HashMap<>();
		for (Map.Entry<?, ?> e : ((Map<?, ?>) value).entrySet()) map.put((String) e.getKey(), copy(e.getValue()));
		return map;
	}

	private static Object convert(Object value, Class<?> type) {
		if (value == null) return null;
		if (type == Object.class || type == Map.class) return copy(value);
		if (value instanceof Number) {
			Number n = (Number) value;
			if (type == int.class || type == Integer.class) return n.intValue();
			if (type == long.class || type == Long.class) return n.longValue();
			if (type == double.class || type == Double.class) return n.doubleValue();
		}
		if (value instanceof Boolean && (type == boolean.class || type == Boolean.class)) return value;
		if (value instanceof String && type == String.class) return value;
		if (!(value instanceof Map) || type.isPrimitive() || type.getName().startsWith("java."))
			throw new IllegalArgumentException("Failed to convert value of type " + value.getClass().getName() + " to " + type.getName());
		try {
			Constructor<?> ctor = type.getDeclaredConstructor();
			ctor.setAccessible(true);
			Object bean = ctor.newInstance();
			for (Map.Entry<?, ?> e : ((Map<?, ?>) value).entrySet()) setProperty(bean, (String) e.getKey(), e.getValue());
			return bean;
		} catch (ReflectiveOperationException e) {
			throw new IllegalArgumentException("Can't fill " + type.getName(), e);
		}
	}

	/** Fills a bean property through its setter; unknown keys are skipped. */
	private static void setProperty(Object bean, String key, Object value) throws ReflectiveOperationException {
		// Only public setters are used; the real mapper also fills public fields, and it throws
		// DatabaseException where this throws IllegalArgumentException.
		String setter = "set" + Character.toUpperCase(key.charAt(0)) + key.substring(1);
		for (Method m : bean.getClass().getMethods()) {
			if (m.getName().equals(setter) && m.getParameterTypes().length == 1 && !Modifier.isStatic(m.getModifiers())) {
				m.invoke(bean, convert(value, m.getParameterTypes()[0]));
				return;
			}
		}
	}
}
