// Stand-in for Jetpack's Credential Manager GetCredentialCancellationException.
package androidx.credentials.exceptions;

public class GetCredentialCancellationException extends GetCredentialException {
  public GetCredentialCancellationException(String message) {
    super(message);
  }
}
