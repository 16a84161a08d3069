// Stand-in for FirebaseUI's IdpResponse: the result SignInActivity hands back on RESULT_OK.
package com.firebase.ui.auth;

import android.content.Intent;

public class IdpResponse {
    static final String EXTRA_EMAIL = "com.firebase.ui.auth.email";

    private IdpResponse() {}

    // Null when the sign-in was cancelled (no result).
    public static IdpResponse fromResultIntent(Intent data) {
        return data != null && data.hasExtra(EXTRA_EMAIL) ? new IdpResponse() : null;
    }

    // SignInActivity shows its failures itself and ends only signed in or cancelled, so a response
    // never carries an error.
    public Exception getError() {
        return null;
    }
}
