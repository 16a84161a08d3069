// Stand-in for Cloud Firestore's Source (where a read is served from); the in-process store is
// the server, so each reads the same.
package com.google.firebase.firestore;

public enum Source {
    DEFAULT,
    SERVER,
    CACHE
}
