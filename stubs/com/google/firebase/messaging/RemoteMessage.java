// Stand-in for Firebase Cloud Messaging's RemoteMessage: the data map is every extra but the
// "google." ones, and the time to live in seconds is "google.ttl" (0 when absent).
package com.google.firebase.messaging;

import android.os.Bundle;

import java.util.HashMap;
import java.util.Map;

public final class RemoteMessage {
  private final Bundle extras;

  public RemoteMessage(Bundle extras) {
    this.extras = extras;
  }

  public Map<String, String> getData() {
    final Map<String, String> data = new HashMap<>();
    for (String key : extras.keySet()) {
      final Object value = extras.get(key);
      if (!key.startsWith("google.") && value != null) data.put(key, value.toString());
    }
    return data;
  }

  public int getTtl() {
    final Object ttl = extras.get("google.ttl");
    try {
      return ttl == null ? 0 : Integer.parseInt(ttl.toString());
    } catch (NumberFormatException malformed) {
      return 0;
    }
  }
}
