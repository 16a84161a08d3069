// Stand-in for Cloud Firestore's DocumentSnapshot: a document as read from the in-process store,
// with toObject filling a class with a no-argument constructor field by field (a getter's or
// field's @PropertyName gives the document key).
package com.google.firebase.firestore;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class DocumentSnapshot {
    private final DocumentReference reference;
    private final Map<String, Object> data;

    DocumentSnapshot(DocumentReference reference, Map<String, Object> data) {
        this.reference = reference;
        this.data = data;
    }

    public boolean exists() { return data != null; }

    public String getId() { return reference.getId(); }

    public Map<String, Object> getData() {
        return data == null ? null : FieldValue.copyMap(data);
    }

    public String getString(String field) {
        Object value = data == null ? null : data.get(field);
        // A field that holds a value of another type gives null in this stub, unlike Firestore,
        // which throws a RuntimeException.
        return value instanceof String ? (String) value : null;
    }

    public <T> T toObject(Class<T> valueType) {
        if (data == null) {
            return null;
        }
        try {
            java.lang.reflect.Constructor<T> constructor = valueType.getDeclaredConstructor();
            constructor.setAccessible(true);
            T object = constructor.newInstance();
            for (Class<?> c = valueType; c != null && c != Object.class; c = c.getSuperclass()) {
                // Fields of every visibility are written directly here and setters are never
                // called, whereas Firestore's toObject fills only public fields and properties
                // that have public setters.
                for (Field field : c.getDeclaredFields()) {
                    if (Modifier.isStatic(field.getModifiers())) {
                        continue;
                    }
                    String key = keyFor(c, field);
                    if (data.containsKey(key) && (data.get(key) != null || !field.getType().isPrimitive())) {
                        field.setAccessible(true);
                        field.set(object, convert(data.get(key), field.getType()));
                    }
                }
            }
            return object;
        } catch (ReflectiveOperationException | IllegalArgumentException e) {
            throw new RuntimeException("Could not deserialize object of " + valueType.getName() + ": " + e, e);
        }
    }

    private static String keyFor(Class<?> c, Field field) {
        PropertyName name = field.getAnnotation(PropertyName.class);
        if (name != null) {
            return name.value();
        }
        String n = field.getName();
        String capitalised = Character.toUpperCase(n.charAt(0)) + n.substring(1);
        for (String getter : new String[] {"get" + capitalised, "is" + capitalised, n}) {
            try {
                Method m = c.getDeclaredMethod(getter);
                if (m.getAnnotation(PropertyName.class) != null) {
                    return m.getAnnotation(PropertyName.class).value();
                }
            } catch (NoSuchMethodException ignored) {
                // no getter of that form
            }
        }
        return n;
    }

    private static Object convert(Object value, Class<?> type) {
        if (value instanceof Number) {
            Number n = (Number) value;
            if (type == long.class || type == Long.class) return n.longValue();
            // A long outside int range wraps silently here, where Firestore's toObject throws
            // instead.
            if (type == int.class || type == Integer.class) return n.intValue();
            if (type == double.class || type == Double.class) return n.doubleValue();
            if (type == float.class || type == Float.class) return n.floatValue();
        } else if (value instanceof List) {
            return new ArrayList<>((List<?>) value);
        } else if (value instanceof Map) {
            return new HashMap<>((Map<?, ?>) value);
        }
        return value;
    }
}
