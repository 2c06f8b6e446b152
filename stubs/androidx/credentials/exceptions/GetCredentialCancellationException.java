// Stand-in for Jetpack's Credential Manager GetCredentialCancellationException.
package androidx.credentials.exceptions;

public class GetCredentialCancellationException extends GetCredentialException {
  public GetCredentialCancellationException(String message) {
    super("android.credentials.GetCredentialException.TYPE_USER_CANCELED", message);
  }
}
