// Stand-in for Cloud Firestore's FirebaseFirestore: a small document store held in the process and
// shared by every user of the app (one store, whatever FirebaseApp asks for it). Writes apply at
// once; task results and snapshot listeners are delivered on the main thread, as Firestore's are.
package com.google.firebase.firestore;

import android.os.Handler;
import android.os.Looper;

import com.google.firebase.FirebaseApp;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.TreeMap;

public class FirebaseFirestore {
    private static final Map<String, FirebaseFirestore> instances = new HashMap<>();
    // Every document by its full path ("col/doc/col/doc"), holding a map of its fields.
    private static final TreeMap<String, Map<String, Object>> documents = new TreeMap<>();
    private static final List<Registration> registrations = new ArrayList<>();
    private static final Handler mainHandler = new Handler(Looper.getMainLooper());

    private FirebaseFirestore() {}

    public static synchronized FirebaseFirestore getInstance(FirebaseApp app) {
        FirebaseFirestore db = instances.get(app.getName());
        if (db == null) {
            db = new FirebaseFirestore();
            instances.put(app.getName(), db);
        }
        return db;
    }

    public CollectionReference collection(String collectionPath) {
        return new CollectionReference(this, collectionPath);
    }

    public DocumentReference document(String documentPath) {
        return new DocumentReference(this, documentPath);
    }

    // A listener on one document (isCollection false) or on the documents directly in a collection.
    static final class Registration implements ListenerRegistration {
        final String path;
        final boolean isCollection;
        final EventListener<Object> listener;
        boolean active = true;

        @SuppressWarnings("unchecked")
        Registration(String path, boolean isCollection, EventListener<?> listener) {
            this.path = path;
            this.isCollection = isCollection;
            this.listener = (EventListener<Object>) listener;
        }

        @Override
        public void remove() {
            synchronized (FirebaseFirestore.class) {
                active = false;
                registrations.remove(this);
            }
        }
    }

    static void onMainThread(Runnable r) {
        mainHandler.post(r);
    }

    static synchronized Map<String, Object> read(String path) {
        Map<String, Object> data = documents.get(path);
        return data == null ? null : FieldValue.copyMap(data);
    }

    static synchronized List<QueryDocumentSnapshot> readCollection(FirebaseFirestore db, String collectionPath) {
        List<QueryDocumentSnapshot> docs = new ArrayList<>();
        String prefix = collectionPath + "/";
        for (Map.Entry<String, Map<String, Object>> e : documents.subMap(prefix, prefix + Character.MAX_VALUE).entrySet()) {
            if (e.getKey().indexOf('/', prefix.length()) < 0) {
                docs.add(new QueryDocumentSnapshot(new DocumentReference(db, e.getKey()), FieldValue.copyMap(e.getValue())));
            }
        }
        return docs;
    }

    // Stores (or, with null, deletes) a document and tells the listeners that watch it.
    static synchronized void write(DocumentReference ref, Map<String, Object> data) {
        Map<String, Object> before = documents.get(ref.getPath());
        if (data == null) {
            documents.remove(ref.getPath());
        } else {
            documents.put(ref.getPath(), data);
        }
        if (Objects.equals(before, data)) {
            return;
        }
        DocumentChange.Type type = before == null ? DocumentChange.Type.ADDED
                : data == null ? DocumentChange.Type.REMOVED : DocumentChange.Type.MODIFIED;
        String parent = ref.getPath().substring(0, ref.getPath().lastIndexOf('/'));
        for (Registration r : registrations) {
            if (!r.isCollection && r.path.equals(ref.getPath())) {
                deliver(r, new DocumentSnapshot(ref, read(ref.getPath())));
            } else if (r.isCollection && r.path.equals(parent)) {
                Map<String, Object> changed = type == DocumentChange.Type.REMOVED ? before : data;
                List<DocumentChange> changes = new ArrayList<>();
                changes.add(new DocumentChange(type, new QueryDocumentSnapshot(ref, FieldValue.copyMap(changed))));
                deliver(r, new QuerySnapshot(readCollection(ref.getFirestore(), parent), changes));
            }
        }
    }

    // Registers a listener and reports what exists now: the document, or each document of the
    // collection as ADDED.
    static synchronized ListenerRegistration listen(FirebaseFirestore db, String path, boolean isCollection, EventListener<?> listener) {
        Registration r = new Registration(path, isCollection, listener);
        registrations.add(r);
        if (isCollection) {
            List<QueryDocumentSnapshot> docs = readCollection(db, path);
            List<DocumentChange> changes = new ArrayList<>();
            for (QueryDocumentSnapshot doc : docs) {
                changes.add(new DocumentChange(DocumentChange.Type.ADDED, doc));
            }
            deliver(r, new QuerySnapshot(docs, changes));
        } else {
            deliver(r, new DocumentSnapshot(new DocumentReference(db, path), read(path)));
        }
        return r;
    }

    private static void deliver(Registration r, Object snapshot) {
        onMainThread(() -> {
            if (r.active) {
                r.listener.onEvent(snapshot, null);
            }
        });
    }
}
