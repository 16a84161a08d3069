// Stand-in for FirebaseUI's AuthUI (a sign-in service, rebuilt only so the app runs): the sign-in
// intent opens SignInActivity, a plain email and password screen for the FirebaseApp's
// FirebaseAuth.
package com.firebase.ui.auth;

import android.content.Intent;

import com.google.firebase.FirebaseApp;

import java.util.List;

public class AuthUI {
    private final FirebaseApp app;

    private AuthUI(FirebaseApp app) {
        this.app = app;
    }

    public static AuthUI getInstance(FirebaseApp app) {
        return new AuthUI(app);
    }

    public SignInIntentBuilder createSignInIntentBuilder() {
        return new SignInIntentBuilder();
    }

    public static class IdpConfig {
        public static class EmailBuilder {
            public IdpConfig build() {
                return new IdpConfig();
            }
        }
    }

    // Email and password is the one way in the screen offers; it shows no terms or policy links.
    public class SignInIntentBuilder {
        public SignInIntentBuilder setAvailableProviders(List<IdpConfig> providers) {
            return this;
        }

        public SignInIntentBuilder setTosAndPrivacyPolicyUrls(String tosUrl, String privacyPolicyUrl) {
            return this;
        }

        public Intent build() {
            return new Intent(app.getApplicationContext(), SignInActivity.class)
                    .putExtra(SignInActivity.EXTRA_APP_NAME, app.getName());
        }
    }
}
