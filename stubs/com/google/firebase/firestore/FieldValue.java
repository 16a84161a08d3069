// Stand-in for Cloud Firestore's FieldValue: the write-time sentinels the app uses (server time,
// array union and remove), applied by the in-process store when a document is written.
package com.google.firebase.firestore;

import com.google.firebase.Timestamp;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public abstract class FieldValue {
    private FieldValue() {}

    abstract Object applyTo(Object current);

    public static FieldValue serverTimestamp() {
        return new FieldValue() {
            @Override
            Object applyTo(Object current) {
                return Timestamp.now();
            }
        };
    }

    // Adds each element not already in the array (a missing or non-array field counts as empty).
    public static FieldValue arrayUnion(Object... elements) {
        return new FieldValue() {
            @Override
            Object applyTo(Object current) {
                List<Object> result = current instanceof List ? new ArrayList<>((List<?>) current) : new ArrayList<>();
                for (Object e : (List<?>) normalise(Arrays.asList(elements), null)) {
                    if (!result.contains(e)) {
                        result.add(e);
                    }
                }
                return result;
            }
        };
    }

    // Removes every instance of each element from the array.
    public static FieldValue arrayRemove(Object... elements) {
        return new FieldValue() {
            @Override
            Object applyTo(Object current) {
                List<Object> result = current instanceof List ? new ArrayList<>((List<?>) current) : new ArrayList<>();
                result.removeAll((List<?>) normalise(Arrays.asList(elements), null));
                return result;
            }
        };
    }

    // The values to store for the fields in data: sentinels applied to the current fields, whole
    // numbers held as Long and decimals as Double, maps and lists copied.
    static Map<String, Object> apply(Map<String, Object> current, Map<String, ?> data) {
        Map<String, Object> result = new HashMap<>();
        for (Map.Entry<String, ?> e : data.entrySet()) {
            result.put(e.getKey(), normalise(e.getValue(), current == null ? null : current.get(e.getKey())));
        }
        return result;
    }

    static Map<String, Object> copyMap(Map<String, ?> data) {
        return apply(null, data);
    }

    private static Object normalise(Object value, Object current) {
        if (value instanceof FieldValue) {
            return ((FieldValue) value).applyTo(current);
        } else if (value instanceof Integer || value instanceof Short || value instanceof Byte) {
            return ((Number) value).longValue();
        } else if (value instanceof Float) {
            return ((Float) value).doubleValue();
        } else if (value instanceof Map) {
            @SuppressWarnings("unchecked")
            Map<String, ?> map = (Map<String, ?>) value;
            return apply(null, map);
        } else if (value instanceof List) {
            List<Object> list = new ArrayList<>();
            for (Object e : (List<?>) value) {
                list.add(normalise(e, null));
            }
            return list;
        }
        return value;
    }
}
