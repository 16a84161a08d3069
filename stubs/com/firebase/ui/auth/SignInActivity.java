// Stand-in for FirebaseUI's sign-in screens: email and password fields and a button, views built
// in code. Signs in, or creates the account when the email has none, and finishes with RESULT_OK
// and an IdpResponse; Back leaves it with RESULT_CANCELED.
package com.firebase.ui.auth;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.InputType;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.android.gms.tasks.Task;
import com.google.firebase.FirebaseApp;
import com.google.firebase.auth.AuthResult;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseAuthInvalidUserException;

public class SignInActivity extends Activity {
    static final String EXTRA_APP_NAME = "com.firebase.ui.auth.appName";

    private EditText emailField;
    private EditText passwordField;
    private TextView messageView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        int padding = (int) (16 * getResources().getDisplayMetrics().density);
        LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.setPadding(padding, padding, padding, padding);
        TextView title = new TextView(this);
        title.setText("Sign in with email");
        emailField = new EditText(this);
        emailField.setHint("Email");
        emailField.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
        passwordField = new EditText(this);
        passwordField.setHint("Password");
        passwordField.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
        Button button = new Button(this);
        button.setText("SIGN IN");
        button.setOnClickListener(v -> signIn());
        messageView = new TextView(this);
        layout.addView(title);
        layout.addView(emailField);
        layout.addView(passwordField);
        layout.addView(button);
        layout.addView(messageView);
        setContentView(layout);
    }

    private void signIn() {
        FirebaseAuth auth = FirebaseAuth.getInstance(FirebaseApp.getInstance(getIntent().getStringExtra(EXTRA_APP_NAME)));
        String email = emailField.getText().toString().trim();
        String password = passwordField.getText().toString();
        auth.signInWithEmailAndPassword(email, password).addOnCompleteListener(task -> {
            if (task.getException() instanceof FirebaseAuthInvalidUserException) {
                // Here an email with no account gets one at once with the typed password;
                // FirebaseUI instead moves on to a separate sign-up screen.
                auth.createUserWithEmailAndPassword(email, password).addOnCompleteListener(created -> finishWith(created, email));
            } else {
                finishWith(task, email);
            }
        });
    }

    private void finishWith(Task<AuthResult> task, String email) {
        if (task.isSuccessful()) {
            setResult(RESULT_OK, new Intent().putExtra(IdpResponse.EXTRA_EMAIL, email));
            finish();
        } else {
            messageView.setText(String.valueOf(task.getException().getMessage()));
        }
    }
}
