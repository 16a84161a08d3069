// Stand-in for Firebase Auth's FirebaseAuthInvalidUserException: no account for that email (or it
// was deleted).
package com.google.firebase.auth;

import com.google.firebase.FirebaseException;

public class FirebaseAuthInvalidUserException extends FirebaseException {
    public FirebaseAuthInvalidUserException(String message) {
        super(message);
    }
}
