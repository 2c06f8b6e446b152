// Stand-in for Jetpack's Credential Manager GetCredentialException.
package androidx.credentials.exceptions;

public class GetCredentialException extends Exception {
  public GetCredentialException(String message) {
    super(message);
  }
}
