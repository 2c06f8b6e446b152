// Stand-in for Firebase Authentication's Google provider: a Google ID token signs in its account
// only when it was made for the project's web client (the app's default_web_client_id).
package com.google.firebase.auth;

import android.content.Context;

import com.google.firebase.FirebaseApp;
import com.google.firebase.FirebaseException;

import org.json.JSONObject;

public final class GoogleAuthProvider {
  private GoogleAuthProvider() {}

  public static AuthCredential getCredential(String idToken, String accessToken) {
    return new AuthCredential() {
      @Override FirebaseUser signIn(FirebaseApp app) throws FirebaseException {
        final JSONObject claims = FirebaseUser.claims(idToken);
        final Context context = app.getApplicationContext();
        final int client = context.getResources()
            .getIdentifier("default_web_client_id", "string", context.getPackageName());
        if (claims == null || client == 0 || claims.optString("email").isEmpty()
            || !context.getString(client).equals(claims.optString("aud")))
          throw new FirebaseException("The Google ID token is not valid for this project.");
        return new FirebaseUser(app, "email", claims.optString("email"), "google.com");
      }
    };
  }
}
