// Stand-in for Firebase Auth's FirebaseAuth (a sign-in service, rebuilt only so the app runs):
// email and password accounts held in the process, one signed-in user per FirebaseApp, and
// auth-state listeners told on the main thread when a user signs in or out.
package com.google.firebase.auth;

import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.TaskCompletionSource;
import com.google.firebase.FirebaseApp;
import com.google.firebase.FirebaseException;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

public class FirebaseAuth {
    public interface AuthStateListener {
        void onAuthStateChanged(FirebaseAuth auth);
    }

    static final class Account {
        final String uid = UUID.randomUUID().toString().replace("-", "").substring(0, 28);
        final String email;
        final String password;
        boolean verified;
        boolean verificationSent;

        Account(String email, String password) {
            this.email = email;
            this.password = password;
        }
    }

    private static final Map<String, FirebaseAuth> instances = new HashMap<>();
    // Accounts by lower-case email, shared by every FirebaseAuth of the process.
    private static final Map<String, Account> accounts = new HashMap<>();
    static final Handler mainHandler = new Handler(Looper.getMainLooper());

    private final List<AuthStateListener> listeners = new ArrayList<>();
    private FirebaseUser currentUser;

    private FirebaseAuth() {}

    public static synchronized FirebaseAuth getInstance(FirebaseApp app) {
        FirebaseAuth auth = instances.get(app.getName());
        if (auth == null) {
            auth = new FirebaseAuth();
            instances.put(app.getName(), auth);
        }
        return auth;
    }

    public FirebaseUser getCurrentUser() { return currentUser; }

    // The listener is also told the present state once, as soon as it is added.
    public void addAuthStateListener(AuthStateListener listener) {
        listeners.add(listener);
        mainHandler.post(() -> {
            if (listeners.contains(listener)) {
                listener.onAuthStateChanged(this);
            }
        });
    }

    public void removeAuthStateListener(AuthStateListener listener) {
        listeners.remove(listener);
    }

    public void signOut() {
        setCurrentUser(null);
    }

    public Task<AuthResult> createUserWithEmailAndPassword(String email, String password) {
        // Every failure in this method is a plain FirebaseException here. Firebase Auth itself
        // raises FirebaseAuthInvalidCredentialsException for a badly formatted email,
        // FirebaseAuthWeakPasswordException for a short password and
        // FirebaseAuthUserCollisionException for an email already in use.
        if (!email.matches("[^@\\s]+@[^@\\s]+\\.[^@\\s]+")) {
            return failed(new FirebaseException("The email address is badly formatted."));
        }
        if (password.length() < 6) {
            return failed(new FirebaseException("The password must be 6 characters long or more."));
        }
        String key = email.toLowerCase(Locale.ROOT);
        if (accounts.containsKey(key)) {
            return failed(new FirebaseException("The email address is already in use by another account."));
        }
        accounts.put(key, new Account(email, password));
        return signInWithEmailAndPassword(email, password);
    }

    // A sign-in after a verification email was sent finds the email verified (the user followed
    // the link).
    public Task<AuthResult> signInWithEmailAndPassword(String email, String password) {
        Account account = accounts.get(email.toLowerCase(Locale.ROOT));
        if (account == null) {
            return failed(new FirebaseAuthInvalidUserException("There is no user record corresponding to this identifier."));
        }
        if (!account.password.equals(password)) {
            // A wrong password also gives a plain FirebaseException in this stub, where Firebase
            // Auth raises FirebaseAuthInvalidCredentialsException.
            return failed(new FirebaseException("The password is invalid."));
        }
        account.verified |= account.verificationSent;
        FirebaseUser user = new FirebaseUser(account);
        setCurrentUser(user);
        return succeeded(() -> user);
    }

    static synchronized void deleteAccount(Account account) {
        accounts.remove(account.email.toLowerCase(Locale.ROOT));
        for (FirebaseAuth auth : instances.values()) {
            if (auth.currentUser != null && auth.currentUser.getUid().equals(account.uid)) {
                auth.setCurrentUser(null);
            }
        }
    }

    static boolean exists(Account account) {
        return accounts.get(account.email.toLowerCase(Locale.ROOT)) == account;
    }

    private void setCurrentUser(FirebaseUser user) {
        currentUser = user;
        for (AuthStateListener listener : new ArrayList<>(listeners)) {
            mainHandler.post(() -> listener.onAuthStateChanged(this));
        }
    }

    static <T> Task<T> succeeded(T result) {
        TaskCompletionSource<T> source = new TaskCompletionSource<>();
        source.setResult(result);
        return source.getTask();
    }

    static <T> Task<T> failed(Exception e) {
        TaskCompletionSource<T> source = new TaskCompletionSource<>();
        source.setException(e);
        return source.getTask();
    }
}
