// Stand-in for Firebase Authentication: Firebase's servers can't be had here. A sign-in answers
// on the main looper with the user that the credential proves, or fails with FirebaseException.
package com.google.firebase.auth;

import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.TaskCompletionSource;
import com.google.firebase.FirebaseApp;
import com.google.firebase.FirebaseException;

import java.util.HashMap;
import java.util.Map;

public final class FirebaseAuth {
  private static final Map<String, FirebaseAuth> INSTANCES = new HashMap<>();
  private final FirebaseApp app;
  /**
   * The user is held only in memory, so it is lost when the process ends, while Firebase keeps the
   * signed-in user across restarts.
   */
  private FirebaseUser currentUser;

  private FirebaseAuth(FirebaseApp app) {
    this.app = app;
  }

  public static FirebaseAuth getInstance() {
    return getInstance(FirebaseApp.getInstance());
  }

  public static synchronized FirebaseAuth getInstance(FirebaseApp app) {
    return INSTANCES.computeIfAbsent(app.getName(), name -> new FirebaseAuth(app));
  }

  public Task<AuthResult> signInWithCredential(AuthCredential credential) {
    final TaskCompletionSource<AuthResult> source = new TaskCompletionSource<>();
    new Handler(Looper.getMainLooper()).post(() -> {
      try {
        currentUser = credential.signIn(app);
        source.setResult(new AuthResult(currentUser));
      } catch (FirebaseException failure) {
        source.setException(failure);
      }
    });
    return source.getTask();
  }

  public FirebaseUser getCurrentUser() {
    return currentUser;
  }

  public void signOut() {
    currentUser = null;
  }
}
