// Stand-in for Cloud Firestore's DocumentReference: a path into the in-process store of
// FirebaseFirestore (see there), with the reads, writes and listener the app uses.
package com.google.firebase.firestore;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.TaskCompletionSource;

import java.util.Map;

public class DocumentReference {
    private final FirebaseFirestore firestore;
    private final String path;

    DocumentReference(FirebaseFirestore firestore, String path) {
        this.firestore = firestore;
        this.path = path;
    }

    FirebaseFirestore getFirestore() { return firestore; }

    public String getId() {
        return path.substring(path.lastIndexOf('/') + 1);
    }

    public String getPath() { return path; }

    public CollectionReference collection(String collectionPath) {
        return new CollectionReference(firestore, path + "/" + collectionPath);
    }

    public Task<DocumentSnapshot> get() {
        return done(new DocumentSnapshot(this, FirebaseFirestore.read(path)));
    }

    // The store is the server, so every source reads the same.
    public Task<DocumentSnapshot> get(Source source) {
        return get();
    }

    // Replaces the whole document.
    public Task<Void> set(Map<String, Object> data) {
        FirebaseFirestore.write(this, FieldValue.apply(null, data));
        return done(null);
    }

    // Changes the named fields (field, value, then further field and value pairs); fails when the
    // document does not exist.
    public Task<Void> update(String field, Object value, Object... moreFieldsAndValues) {
        synchronized (FirebaseFirestore.class) {
            Map<String, Object> current = FirebaseFirestore.read(path);
            if (current == null) {
                TaskCompletionSource<Void> failed = new TaskCompletionSource<>();
                failed.setException(new FirebaseFirestoreException("NOT_FOUND: No document to update: " + path));
                return failed.getTask();
            }
            Map<String, Object> changes = new java.util.HashMap<>();
            changes.put(field, value);
            for (int i = 0; i + 1 < moreFieldsAndValues.length; i += 2) {
                changes.put((String) moreFieldsAndValues[i], moreFieldsAndValues[i + 1]);
            }
            current.putAll(FieldValue.apply(current, changes));
            FirebaseFirestore.write(this, current);
        }
        return done(null);
    }

    public Task<Void> delete() {
        FirebaseFirestore.write(this, null);
        return done(null);
    }

    public ListenerRegistration addSnapshotListener(EventListener<DocumentSnapshot> listener) {
        return FirebaseFirestore.listen(firestore, path, false, listener);
    }

    static <T> Task<T> done(T result) {
        TaskCompletionSource<T> source = new TaskCompletionSource<>();
        source.setResult(result);
        return source.getTask();
    }
}
