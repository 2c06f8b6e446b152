// Stand-in for Firebase Authentication's FirebaseUser: its ID token is an unsigned JWT that names
// the project (iss, aud) and the user (sub, and the email or phone number it signed in with).
package com.google.firebase.auth;

import android.util.Base64;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.TaskCompletionSource;
import com.google.firebase.FirebaseApp;

import java.nio.charset.StandardCharsets;
import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

public final class FirebaseUser {
  private static final int JWT = Base64.URL_SAFE | Base64.NO_PADDING | Base64.NO_WRAP;
  private final String projectId;
  private final String uid;
  private final String claim;
  private final String value;
  private final String provider;

  /** A user identified by one claim, such as "email" or "phone_number", from one provider. */
  FirebaseUser(FirebaseApp app, String claim, String value, String provider) {
    this.projectId = app.getOptions().getProjectId();
    this.uid = UUID.nameUUIDFromBytes((provider + ":" + value).getBytes(StandardCharsets.UTF_8))
        .toString().replace("-", "");
    this.claim = claim;
    this.value = value;
    this.provider = provider;
  }

  public Task<GetTokenResult> getIdToken(boolean forceRefresh) {
    final long now = System.currentTimeMillis() / 1000;
    final TaskCompletionSource<GetTokenResult> source = new TaskCompletionSource<>();
    try {
      final String claims = new JSONObject()
          .put("iss", "https://securetoken.google.com/" + projectId).put("aud", projectId)
          .put("sub", uid).put(claim, value).put("iat", now).put("exp", now + 3600)
          .put("firebase", new JSONObject().put("sign_in_provider", provider)).toString();
      source.setResult(new GetTokenResult(encode("{\"alg\":\"none\"}") + "." + encode(claims) + "."));
    } catch (JSONException failure) {
      source.setException(failure);
    }
    return source.getTask();
  }

  private static String encode(String text) {
    return Base64.encodeToString(text.getBytes(StandardCharsets.UTF_8), JWT);
  }

  /** The claims of a JWT, or null when it is malformed. */
  static JSONObject claims(String token) {
    final String[] parts = token == null ? new String[0] : token.split("\\.", -1);
    try {
      return parts.length != 3 ? null
          : new JSONObject(new String(Base64.decode(parts[1], JWT), StandardCharsets.UTF_8));
    } catch (JSONException | IllegalArgumentException malformed) {
      return null;
    }
  }
}
