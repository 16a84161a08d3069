// Stand-in for Firebase Auth's FirebaseUser: the signed-in account of the in-process FirebaseAuth.
// After sendEmailVerification, the next reload() (or sign-in) finds the email verified, standing
// for the user following the emailed link.
package com.google.firebase.auth;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.TaskCompletionSource;
import com.google.firebase.FirebaseException;

public class FirebaseUser {
    private final FirebaseAuth.Account account;
    private boolean emailVerified;

    FirebaseUser(FirebaseAuth.Account account) {
        this.account = account;
        this.emailVerified = account.verified;
    }

    public String getUid() { return account.uid; }

    public String getEmail() { return account.email; }

    // Accounts made with email and password carry no name.
    public String getDisplayName() { return null; }

    public boolean isEmailVerified() { return emailVerified; }

    public Task<Void> sendEmailVerification() {
        account.verificationSent = true;
        return FirebaseAuth.succeeded(null);
    }

    // Completes later on the main thread, as a round trip to the service would.
    public Task<Void> reload() {
        if (!FirebaseAuth.exists(account)) {
            return FirebaseAuth.failed(new FirebaseAuthInvalidUserException("The user account has been deleted."));
        }
        TaskCompletionSource<Void> source = new TaskCompletionSource<>();
        FirebaseAuth.mainHandler.post(() -> {
            account.verified |= account.verificationSent;
            emailVerified = account.verified;
            source.setResult(null);
        });
        return source.getTask();
    }

    public Task<Void> delete() {
        FirebaseAuth.deleteAccount(account);
        return FirebaseAuth.succeeded(null);
    }

    public Task<AuthResult> reauthenticateAndRetrieveData(AuthCredential credential) {
        if (!FirebaseAuth.exists(account) || !credential.email.equalsIgnoreCase(account.email)
                || !credential.password.equals(account.password)) {
            return FirebaseAuth.failed(new FirebaseException("The password is invalid."));
        }
        return FirebaseAuth.succeeded(() -> this);
    }
}
