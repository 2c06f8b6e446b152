// Stand-in for Google ID's GoogleIdTokenCredential: reads the ID token out of a credential's data.
package com.google.android.libraries.identity.googleid;

import android.os.Bundle;

public final class GoogleIdTokenCredential {
  public static final String TYPE_GOOGLE_ID_TOKEN_CREDENTIAL =
      "com.google.android.libraries.identity.googleid.TYPE_GOOGLE_ID_TOKEN_CREDENTIAL";
  public static final String BUNDLE_KEY_ID_TOKEN =
      "com.google.android.libraries.identity.googleid.BUNDLE_KEY_ID_TOKEN";
  public static final String BUNDLE_KEY_SERVER_CLIENT_ID =
      "com.google.android.libraries.identity.googleid.BUNDLE_KEY_SERVER_CLIENT_ID";

  private final String idToken;

  private GoogleIdTokenCredential(String idToken) {
    this.idToken = idToken;
  }

  public static GoogleIdTokenCredential createFrom(Bundle data) {
    final String token = data.getString(BUNDLE_KEY_ID_TOKEN);
    // The Google ID library throws GoogleIdTokenParsingException here, but this stub throws
    // IllegalArgumentException.
    if (token == null) throw new IllegalArgumentException("The data holds no Google ID token.");
    return new GoogleIdTokenCredential(token);
  }

  public String getIdToken() {
    return idToken;
  }
}
