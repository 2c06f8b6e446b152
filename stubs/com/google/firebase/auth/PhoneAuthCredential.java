// Stand-in for Firebase Authentication's PhoneAuthCredential: a verification id and its SMS code.
package com.google.firebase.auth;

import com.google.firebase.FirebaseApp;
import com.google.firebase.FirebaseException;

public final class PhoneAuthCredential extends AuthCredential {
  private final String verificationId;
  private final String smsCode;

  PhoneAuthCredential(String verificationId, String smsCode) {
    this.verificationId = verificationId;
    this.smsCode = smsCode;
  }

  /**
   * Checks the code against the one this process logged, where Firebase verifies it on its
   * servers.
   */
  @Override FirebaseUser signIn(FirebaseApp app) throws FirebaseException {
    return new FirebaseUser(app, "phone_number",
        PhoneAuthProvider.verifiedNumber(verificationId, smsCode), "phone");
  }
}
