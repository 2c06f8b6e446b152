// Stand-in for Firebase Cloud Messaging: no push server can be had here. The registration token
// is issued once, at random, and the topics subscribed to are recorded.
package com.google.firebase.messaging;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.TaskCompletionSource;

import java.security.SecureRandom;
import java.util.Base64;
import java.util.LinkedHashSet;
import java.util.Set;

public final class FirebaseMessaging {
  private static final FirebaseMessaging INSTANCE = new FirebaseMessaging();
  private final Set<String> topics = new LinkedHashSet<>();
  private String token;

  private FirebaseMessaging() {}

  public static FirebaseMessaging getInstance() {
    return INSTANCE;
  }

  public synchronized Task<String> getToken() {
    if (token == null) {
      final byte[] random = new byte[32];
      new SecureRandom().nextBytes(random);
      token = Base64.getUrlEncoder().withoutPadding().encodeToString(random);
    }
    final TaskCompletionSource<String> source = new TaskCompletionSource<>();
    source.setResult(token);
    return source.getTask();
  }

  public synchronized Task<Void> subscribeToTopic(String topic) {
    topics.add(topic);
    final TaskCompletionSource<Void> source = new TaskCompletionSource<>();
    source.setResult(null);
    return source.getTask();
  }

  /** The topics subscribed to so far: what the push server would be told. */
  public synchronized Set<String> subscribedTopics() {
    return new LinkedHashSet<>(topics);
  }
}
