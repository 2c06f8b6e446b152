// Stand-in for Google ID's sign-in option: asks Credential Manager for a Google ID token made
// for the given server client id.
package com.google.android.libraries.identity.googleid;

import android.os.Bundle;

import androidx.credentials.CredentialOption;

public final class GetSignInWithGoogleOption extends CredentialOption {
  private GetSignInWithGoogleOption(Bundle requestData) {
    super(GoogleIdTokenCredential.TYPE_GOOGLE_ID_TOKEN_CREDENTIAL, requestData);
  }

  public static final class Builder {
    private final String serverClientId;

    public Builder(String serverClientId) {
      this.serverClientId = serverClientId;
    }

    public GetSignInWithGoogleOption build() {
      final Bundle data = new Bundle();
      data.putString(GoogleIdTokenCredential.BUNDLE_KEY_SERVER_CLIENT_ID, serverClientId);
      return new GetSignInWithGoogleOption(data);
    }
  }
}
