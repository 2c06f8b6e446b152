/*
 * Signs in with Google through Credential Manager and turns the Google ID token into a Firebase ID
 * token for the caller. The flow is open, then exchange, then finish. The Google credential is
 * used to sign in on a separate FirebaseApp instance, a fresh Firebase token is fetched, and that
 * instance is signed out again. The pending signal allows one flow at a time, and finish delivers
 * the result at most once per flow. A stale or cancelled flow is dropped without calling the
 * result.
 */
package net.brilara.falaprivada;

import android.app.Activity;
import android.os.CancellationSignal;

import androidx.credentials.Credential;
import androidx.credentials.CredentialManager;
import androidx.credentials.CredentialManagerCallback;
import androidx.credentials.GetCredentialRequest;
import androidx.credentials.GetCredentialResponse;
import androidx.credentials.exceptions.GetCredentialCancellationException;
import androidx.credentials.exceptions.GetCredentialException;

import com.google.android.libraries.identity.googleid.GetSignInWithGoogleOption;
import com.google.android.libraries.identity.googleid.GoogleIdTokenCredential;
import com.google.firebase.FirebaseApp;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.GoogleAuthProvider;

final class GoogleLogin {
  /**
   * Receives either a token with a null message, or a null token with a user-facing message.
   */
  interface Result { void accept(String firebaseToken, String message); }

  private static final String FIREBASE_INSTANCE = "FastcallGoogleLogin";

  private final Activity activity;
  /**
   * The signal of the flow in progress, or null when none is running. Callbacks compare their own
   * signal with it to decide whether to go on.
   */
  private CancellationSignal pending;

  GoogleLogin(Activity activity) { this.activity = activity; }

  private String webClientId() {
    return activity.getString(R.string.default_web_client_id).trim();
  }

  void open(Result result) {
    // A second call while a flow is running is ignored, and its result is never called.
    if (pending != null) return;
    final var webClientId = webClientId();
    // An empty client id means sign-in cannot be requested, so the caller gets a message straight
    // away.
    if (webClientId.isEmpty()) {
      result.accept(null, "O login com Google ainda está sendo configurado.");
      return;
    }
    final var flow = new CancellationSignal();
    pending = flow;
    try {
      final var request = new GetCredentialRequest.Builder()
          .addCredentialOption(new GetSignInWithGoogleOption.Builder(webClientId).build()).build();
      CredentialManager.create(activity).getCredentialAsync(activity, request, flow,
          activity::runOnUiThread, new CredentialManagerCallback<>() {
            @Override public void onResult(GetCredentialResponse response) {
              exchange(flow, response.getCredential(), result);
            }

            @Override public void onError(GetCredentialException error) {
              // Cancellation gets its own message, and every other error gets a generic one.
              finish(flow, result, null, error instanceof GetCredentialCancellationException
                  ? "Login com Google cancelado." : "Não foi possível abrir o login com Google.");
            }
          });
    } catch (RuntimeException exception) {
      // Covers failures thrown while starting the request. finish clears pending so another
      // attempt can be made.
      finish(flow, result, null, "Não foi possível abrir o login com Google.");
    }
  }

  private void exchange(CancellationSignal flow, Credential credential, Result result) {
    // pending is another flow's signal or null after cancel or finish, so a late response is
    // dropped.
    if (pending != flow) return;
    // Only a Sign in with Google ID-token credential can be exchanged. Any other type ends the
    // flow.
    if (!GoogleIdTokenCredential.TYPE_GOOGLE_ID_TOKEN_CREDENTIAL.equals(credential.getType())) {
      finish(flow, result, null, "O Google não retornou uma credencial válida.");
      return;
    }
    try {
      final var googleCredential = GoogleIdTokenCredential.createFrom(credential.getData());
      // The named instance keeps this sign-in and its sign-out apart from the auth state of the
      // default Firebase app.
      final var firebaseAuth = FirebaseAuth.getInstance(googleFirebaseApp());
      firebaseAuth.signInWithCredential(
              GoogleAuthProvider.getCredential(googleCredential.getIdToken(), null))
          .addOnCompleteListener(signIn -> {
            final var user = signIn.isSuccessful() && signIn.getResult() != null
                ? signIn.getResult().getUser() : null;
            if (user == null) {
              finish(flow, result, null,
                  "Não foi possível autenticar sua conta Google no Firebase.");
              return;
            }
            // true forces a freshly issued token, not a cached one.
            user.getIdToken(true).addOnCompleteListener(token -> {
              final var idToken = token.isSuccessful() && token.getResult() != null
                  ? token.getResult().getToken() : null;
              // The session exists only to mint the token, so it is ended before the result is
              // delivered.
              firebaseAuth.signOut();
              finish(flow, result, idToken, idToken == null
                  ? "Não foi possível confirmar sua conta Google." : null);
            });
          });
    } catch (RuntimeException exception) {
      finish(flow, result, null, "Não foi possível confirmar sua conta Google.");
    }
  }

  /**
   * Reuses the named instance. On first use getInstance throws, and a new one is created with the
   * default app's options.
   */
  private FirebaseApp googleFirebaseApp() {
    try {
      return FirebaseApp.getInstance(FIREBASE_INSTANCE);
    } catch (IllegalStateException ignored) {
      return FirebaseApp.initializeApp(activity.getApplicationContext(),
          FirebaseApp.getInstance().getOptions(), FIREBASE_INSTANCE);
    }
  }

  private void finish(CancellationSignal flow, Result result, String firebaseToken,
      String message) {
    if (pending != flow) return;
    // Cleared before the callback, so the callback may start a new open.
    pending = null;
    // The result is not delivered to a finishing or destroyed activity, but the flow still counts
    // as finished.
    if (!activity.isDestroyed() && !activity.isFinishing())
      result.accept(firebaseToken, message);
  }

  /**
   * Cancels without calling the result. Callbacks that arrive later find pending no longer theirs
   * and stop.
   */
  void cancel() {
    final var current = pending;
    pending = null;
    if (current != null) current.cancel();
  }
}
