// Stand-in for Jetpack's Credential Manager GetCredentialException.
package androidx.credentials.exceptions;

public class GetCredentialException extends Exception {
  private final String type;

  public GetCredentialException(String type, String message) {
    super(message);
    this.type = type;
  }

  public String getType() {
    return type;
  }
}
