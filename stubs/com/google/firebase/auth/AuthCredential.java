// Stand-in for Firebase Authentication's AuthCredential: proves who signs in.
package com.google.firebase.auth;

import com.google.firebase.FirebaseApp;
import com.google.firebase.FirebaseException;

public abstract class AuthCredential {
  AuthCredential() {}

  /** The user that this credential proves, in the given app's project. */
  abstract FirebaseUser signIn(FirebaseApp app) throws FirebaseException;
}
