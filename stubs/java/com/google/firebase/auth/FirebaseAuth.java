// Stand-in for Firebase Auth's com.google.firebase.auth.FirebaseAuth. There is no sign-in service:
// an anonymous sign-in makes a user with a new random uid, who stays signed in for the process.
package com.google.firebase.auth;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.TaskCompletionSource;

import java.util.UUID;

public class FirebaseAuth {

    private static final FirebaseAuth instance = new FirebaseAuth();

    private FirebaseUser currentUser;

    public static FirebaseAuth getInstance() {
        return instance;
    }

    /**
     * Null until a sign-in has completed.
     */
    public FirebaseUser getCurrentUser() {
        return currentUser;
    }

    /**
     * The task is complete when returned; its listeners run on the main thread.
     */
    public Task<AuthResult> signInAnonymously() {
        currentUser = new FirebaseUser(UUID.randomUUID().toString());
        TaskCompletionSource<AuthResult> source = new TaskCompletionSource<>();
        source.setResult(new AuthResult(currentUser));
        return source.getTask();
    }
}
