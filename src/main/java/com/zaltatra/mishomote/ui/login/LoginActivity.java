/*
 * Collects an email and password, signs in through FirebaseAuth, and on success opens MainActivity
 * and finishes itself. A failed sign-in only shows a toast and leaves the form as it was. The
 * sign-up button opens SignUpActivity and leaves this screen on the back stack under it.
 */
package com.zaltatra.mishomote.ui.login;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.zaltatra.mishomote.MainActivity;
import com.zaltatra.mishomote.R;
import com.zaltatra.mishomote.registration.SignUpActivity;
import com.google.firebase.auth.FirebaseAuth;

/**
 * The launcher. Signs in with email and password and opens MainActivity. A user who is already
 * signed in is sent on to MainActivity at once.
 */
public class LoginActivity extends AppCompatActivity {

    private FirebaseAuth auth;
    private EditText editEmail, editPassword;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        // Fetched in onCreate because onStart reads it, and onStart always runs after onCreate.
        auth = FirebaseAuth.getInstance();

        editEmail = findViewById(R.id.editEmail);
        editPassword = findViewById(R.id.editPassword);
    }

    @Override
    protected void onStart() {
        super.onStart();

        // MainActivity.loginExistingAccount signs out before it opens this screen, so only a
        // signed-in launch skips the form.
        if (auth.getCurrentUser() != null)
            openMain();
    }

    /**
     * Both click handlers are public and take a View, so a layout's android:onClick can call them.
     */
    public void signInOnClick(View view) {

        // The email is trimmed, but the password is sent exactly as typed, so its leading or
        // trailing spaces count.
        String email = editEmail.getText().toString().trim();
        String password = editPassword.getText().toString();

        // Checked before any request, so an empty field gets a prompt instead of a sign-in call.
        if (email.isEmpty() || password.isEmpty()) {
            Toast.makeText(getBaseContext(), "enter your email and password", Toast.LENGTH_SHORT).show();
            return;
        }

        // Asynchronous: the listeners run later on the main thread, and only success leaves this
        // screen.
        auth.signInWithEmailAndPassword(email, password)
                .addOnSuccessListener(authResult -> openMain())
                .addOnFailureListener(e -> Toast.makeText(getBaseContext(), "sign in failed", Toast.LENGTH_SHORT).show());
    }

    public void signUpOnClick(View view) {

        startActivity(new Intent(getBaseContext(), SignUpActivity.class));
    }

    private void openMain() {

        startActivity(new Intent(getBaseContext(), MainActivity.class));
        // Finishing removes the form from the back stack, so Back from MainActivity does not
        // return to it.
        finish();
    }
}
