// Stand-in for Firebase Authentication's phone provider: no SMS can be sent here. Each
// verification gets a new id and a random six-digit code, which is written to the log under the
// tag "FirebasePhoneAuth" as the SMS that would reach the phone; onCodeSent follows on the main
// looper. Only that code, with that id, signs the number in.
package com.google.firebase.auth;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.google.firebase.FirebaseException;

import java.security.SecureRandom;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

public final class PhoneAuthProvider {
  private static final String TAG = "FirebasePhoneAuth";
  private static final Map<String, String[]> SENT = new HashMap<>();
  private static final SecureRandom RANDOM = new SecureRandom();

  private PhoneAuthProvider() {}

  public static void verifyPhoneNumber(PhoneAuthOptions options) {
    final String verificationId = UUID.randomUUID().toString();
    final String code = String.format(Locale.ROOT, "%06d", RANDOM.nextInt(1_000_000));
    synchronized (SENT) {
      SENT.put(verificationId, new String[] {options.phoneNumber, code});
    }
    Log.i(TAG, "SMS to " + options.phoneNumber + ": verification code " + code);
    new Handler(Looper.getMainLooper()).post(
        () -> options.callbacks.onCodeSent(verificationId, new ForceResendingToken()));
  }

  public static PhoneAuthCredential getCredential(String verificationId, String smsCode) {
    return new PhoneAuthCredential(verificationId, smsCode);
  }

  static String verifiedNumber(String verificationId, String smsCode) throws FirebaseException {
    synchronized (SENT) {
      final String[] sent = SENT.get(verificationId);
      if (sent == null || !sent[1].equals(smsCode))
        throw new FirebaseException("The SMS verification code is invalid.");
      return sent[0];
    }
  }

  public abstract static class OnVerificationStateChangedCallbacks {
    public abstract void onVerificationCompleted(PhoneAuthCredential credential);

    public abstract void onVerificationFailed(FirebaseException exception);

    public void onCodeSent(String verificationId, ForceResendingToken token) {}
  }

  public static final class ForceResendingToken {
    ForceResendingToken() {}
  }
}
