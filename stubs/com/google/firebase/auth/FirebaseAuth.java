/*
 * Keeps accounts and the signed-in user in memory and finishes each Task before returning it.
 * Unlike Firebase, which keeps the signed-in user across restarts, a new instance starts signed
 * out. Failures are plain Exceptions, where Firebase gives FirebaseAuthException subclasses.
 */
package com.google.firebase.auth;

import android.app.ActivityThread;
import android.app.Application;
import android.os.Handler;
import android.os.Looper;
import android.util.Patterns;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/**
 * Stand-in for Firebase Authentication (com.google.firebase.auth): e-mail and password accounts
 * kept in memory for as long as the application runs (getInstance from another Application, a
 * new process or a new Robolectric test, starts with none). As with the real service, every
 * auth-state callback is posted to the main looper, the first one right after registration.
 */
public class FirebaseAuth {

    public interface AuthStateListener {
        void onAuthStateChanged(FirebaseAuth auth);
    }

    private static FirebaseAuth instance;

    private final Application app;
    private final Handler main = new Handler(Looper.getMainLooper());
    private final Map<String, FirebaseUser> users = new HashMap<>();
    private final Map<String, String> passwords = new HashMap<>();
    private final List<AuthStateListener> listeners = new ArrayList<>();
    private FirebaseUser currentUser;

    private FirebaseAuth(Application app) {
        this.app = app;
    }

    public static synchronized FirebaseAuth getInstance() {
        Application app = ActivityThread.currentApplication();
        if (instance == null || instance.app != app) instance = new FirebaseAuth(app);
        return instance;
    }

    public FirebaseUser getCurrentUser() {
        return currentUser;
    }

    public Task<AuthResult> createUserWithEmailAndPassword(String email, String password) {
        if (!Patterns.EMAIL_ADDRESS.matcher(email).matches()) {
            return Tasks.forException(new Exception("The email address is badly formatted."));
        }
        if (password.length() < 6) {
            return Tasks.forException(new Exception("The given password is invalid. [ Password should be at least 6 characters ]"));
        }
        if (users.containsKey(email)) {
            return Tasks.forException(new Exception("The email address is already in use by another account."));
        }
        users.put(email, new FirebaseUser(UUID.randomUUID().toString().replace("-", ""), email));
        passwords.put(email, password);
        // A new account is signed in at once.
        return signInWithEmailAndPassword(email, password);
    }

    public Task<AuthResult> signInWithEmailAndPassword(String email, String password) {
        FirebaseUser user = users.get(email);
        if (user == null || !password.equals(passwords.get(email))) {
            return Tasks.forException(new Exception("There is no user record corresponding to this identifier, or the password is invalid."));
        }
        currentUser = user;
        for (AuthStateListener l : listeners) post(l);
        return Tasks.forResult(new AuthResult() { });
    }

    public void signOut() {
        currentUser = null;
        for (AuthStateListener l : listeners) post(l);
    }

    public void addAuthStateListener(AuthStateListener listener) {
        if (!listeners.contains(listener)) listeners.add(listener);
        post(listener);
    }

    public void removeAuthStateListener(AuthStateListener listener) {
        listeners.remove(listener);
    }

    private void post(final AuthStateListener listener) {
        main.post(() -> {
            if (listeners.contains(listener)) listener.onAuthStateChanged(this);
        });
    }
}
