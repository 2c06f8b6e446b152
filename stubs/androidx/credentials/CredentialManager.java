// Stand-in for Jetpack's Credential Manager with the Google ID provider behind it: Google Play
// services and Google's servers can't be had here. A Google ID option is answered with the first
// Google account on the device (AccountManager, type "com.google") and an unsigned ID token made
// for the requested server client id. A cancelled signal gets GetCredentialCancellationException.
package androidx.credentials;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Context;
import android.os.Bundle;
import android.os.CancellationSignal;
import android.os.Handler;
import android.os.Looper;
import android.util.Base64;

import androidx.credentials.exceptions.GetCredentialCancellationException;
import androidx.credentials.exceptions.GetCredentialException;

import com.google.android.libraries.identity.googleid.GoogleIdTokenCredential;

import java.nio.charset.StandardCharsets;
import java.util.UUID;
import java.util.concurrent.Executor;

import org.json.JSONException;
import org.json.JSONObject;

public final class CredentialManager {
  private final Context context;

  private CredentialManager(Context context) {
    this.context = context.getApplicationContext();
  }

  public static CredentialManager create(Context context) {
    return new CredentialManager(context);
  }

  /**
   * The context argument is ignored here, while Jetpack uses it to launch the account selector
   * that this stub skips.
   */
  public void getCredentialAsync(Context context, GetCredentialRequest request,
      CancellationSignal cancellationSignal, Executor executor,
      CredentialManagerCallback<GetCredentialResponse, GetCredentialException> callback) {
    // The account picker answers later, so the signal may be cancelled meanwhile.
    new Handler(Looper.getMainLooper()).post(() -> {
      if (cancellationSignal != null && cancellationSignal.isCanceled()) {
        executor.execute(() -> callback.onError(
            new GetCredentialCancellationException("The request was cancelled.")));
        return;
      }
      try {
        final Credential credential = answer(request);
        executor.execute(() -> callback.onResult(new GetCredentialResponse(credential)));
      } catch (GetCredentialException failure) {
        executor.execute(() -> callback.onError(failure));
      }
    });
  }

  private Credential answer(GetCredentialRequest request) throws GetCredentialException {
    final Account[] accounts = AccountManager.get(context).getAccountsByType("com.google");
    for (CredentialOption option : request.getCredentialOptions()) {
      final String clientId = option.getRequestData()
          .getString(GoogleIdTokenCredential.BUNDLE_KEY_SERVER_CLIENT_ID);
      if (!GoogleIdTokenCredential.TYPE_GOOGLE_ID_TOKEN_CREDENTIAL.equals(option.getType())
          || clientId == null || accounts.length == 0) continue;
      final Bundle data = new Bundle();
      data.putString(GoogleIdTokenCredential.BUNDLE_KEY_ID_TOKEN, idToken(accounts[0].name, clientId));
      return new Credential(GoogleIdTokenCredential.TYPE_GOOGLE_ID_TOKEN_CREDENTIAL, data);
    }
    // Jetpack reports that no credential matches with NoCredentialException, but this stub throws
    // the plain GetCredentialException.
    throw new GetCredentialException("No credentials available.");
  }

  private static String idToken(String email, String clientId) {
    final long now = System.currentTimeMillis() / 1000;
    try {
      final String claims = new JSONObject().put("iss", "https://accounts.google.com")
          .put("aud", clientId).put("email", email)
          .put("sub", UUID.nameUUIDFromBytes(email.getBytes(StandardCharsets.UTF_8)).toString())
          .put("iat", now).put("exp", now + 3600).toString();
      final int flags = Base64.URL_SAFE | Base64.NO_PADDING | Base64.NO_WRAP;
      return Base64.encodeToString("{\"alg\":\"none\"}".getBytes(StandardCharsets.UTF_8), flags)
          + "." + Base64.encodeToString(claims.getBytes(StandardCharsets.UTF_8), flags) + ".";
    } catch (JSONException impossible) {
      throw new IllegalStateException(impossible);
    }
  }
}
