/*
 * Turns push messages into three kinds of notification: incoming-call alerts, chat-message alerts
 * and app-update alerts. Call state lives in one private preferences file and is guarded by
 * ALERT_LOCK. showIncoming records the ringing call, a random nonce and an elapsed-time deadline;
 * dismissAlert clears that state and blocks the call for RING_LIMIT; remaining lets the activity
 * check that a tapped action still matches the live alert. Chat alerts are deduplicated through a
 * second preferences file, and each one that is shown is acknowledged to the server with the proof
 * fields from the push. Update alerts appear when the pushed version code is above the installed
 * one.
 */
package net.brilara.falaprivada;

import android.Manifest;
import android.app.KeyguardManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.media.AudioAttributes;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.PowerManager;
import android.os.SystemClock;
import android.util.Log;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.UUID;

import org.json.JSONObject;

public final class CallMessagingService extends FirebaseMessagingService {
  static final String CHANNEL = "incoming_calls";
  private static final String MESSAGE_CHANNEL = "received_messages";
  /**
   * CALL, CALLER_NAME, NONCE and MODE serve both as preference keys and as extras in the intents
   * built by callAction, so the activity reads the same names back.
   */
  static final String CALL = "incoming_call";
  static final String CALLER_NAME = "incoming_caller_name";
  static final String EXPIRES = "incoming_expires";
  static final String NONCE = "incoming_nonce";
  static final String MODE = "incoming_mode";
  private static final String DEADLINE = "elapsed_deadline";
  private static final String DISMISSED = "dismissed_call";
  private static final String DISMISSED_UNTIL = "dismissed_until";
  /**
   * In milliseconds. It caps each ring, sets how long a dismissed call stays blocked, and marks
   * the largest deadline that remaining accepts.
   */
  private static final long RING_LIMIT = 60_000;
  /**
   * Every notification shares this id and is told apart by its string tag: the call id, "message-"
   * plus the message id, or the update tag.
   */
  private static final int NOTIFICATION = 1;
  /**
   * Serializes every read-modify-write of the alert and message preferences, whether it comes from
   * push handling or from callers in the activity.
   */
  private static final Object ALERT_LOCK = new Object();
  private static final String TAG = "FastcallPush";

  private static SharedPreferences alert(Context context) {
    return context.getSharedPreferences("incoming_call_alert", MODE_PRIVATE);
  }

  /**
   * Returns the milliseconds left for the stored alert. It returns 0 when either argument is null
   * or differs from the stored call id and nonce, so an action from an older or replaced
   * notification is treated as expired.
   */
  static long remaining(Context context, String callId, String alertNonce) {
    final var values = alert(context);
    if (callId == null || alertNonce == null || !callId.equals(values.getString(CALL, null))
        || !alertNonce.equals(values.getString(NONCE, null))) return 0;
    return remaining(values.getLong(DEADLINE, 0));
  }

  /**
   * Converts an elapsedRealtime deadline into the time left. With the clock at 100000, a deadline
   * of 130000 gives 30000. A missing deadline (0) gives 0. A deadline more than RING_LIMIT ahead
   * also gives 0, which covers values saved before a reboot restarted the clock.
   */
  private static long remaining(long deadline) {
    final var result = deadline - SystemClock.elapsedRealtime();
    return result <= 0 || result > RING_LIMIT ? 0 : result;
  }

  @Override
  public void onNewToken(String token) {
    PilotActivity.refreshPushRegistration();
  }

  /**
   * Dismissal is stored even when no alert is active, so a late "ringing" push for the same call
   * within RING_LIMIT is ignored by showIncoming.
   */
  static void dismissAlert(Context context, String callId) {
    synchronized (ALERT_LOCK) {
      final var values = alert(context);
      final var editor = values.edit()
          .putString(DISMISSED, callId)
          .putLong(DISMISSED_UNTIL, SystemClock.elapsedRealtime() + RING_LIMIT);
      // Stored state is cleared only when it belongs to this call, so dismissing an older call
      // leaves a newer ringing one intact.
      if (callId.equals(values.getString(CALL, null)))
        editor.remove(CALL).remove(NONCE).remove(DEADLINE);
      editor.apply();
      context.getSystemService(NotificationManager.class).cancel(callId, NOTIFICATION);
    }
  }

  @Override
  public void onMessageReceived(RemoteMessage message) {
    // The "event" field picks the path: update, chat message, or one of the call events, which all
    // need a valid call id.
    final var event = message.getData().get("event");
    if ("apk_update".equals(event)) {
      showUpdate(message);
      return;
    }
    if ("chat_message".equals(event)) {
      final var data = message.getData();
      final var messageId = data.get("message");
      // The id must be 1 to 18 digits with no leading zero. It is confirmed to the server only
      // when showMessage reports that it was shown now or earlier.
      if (messageId != null && messageId.matches("[1-9][0-9]{0,17}"))
        if (showMessage(messageId, "1".equals(data.get("voice")))) confirmMessageReceived(messageId, data);
      return;
    }

    final var callId = message.getData().get(CALL);
    if (!validCallId(callId)) return;
    if ("ended".equals(event)) {
      dismissAlert(this, callId);
      return;
    }
    if (!"ringing".equals(event)) return;

    // The push TTL is in seconds. A TTL of 45 rings for 45000 ms, a TTL of 90 is capped at 60000,
    // and a TTL of 0 drops the push.
    final var timeout = Math.min(RING_LIMIT, message.getTtl() * 1_000L);
    if (timeout <= 0) return;

    showIncoming(this, callId, "1".equals(message.getData().get("video")),
        timeout, message.getData().get(CALLER_NAME));
  }

  /**
   * Accepts exactly 32 lowercase hex characters. The id is later placed in a notification tag and
   * in an intent URI.
   */
  static boolean validCallId(String callId) {
    return callId != null && callId.matches("[a-f0-9]{32}");
  }

  /**
   * Rejects invalid ids and timeouts outside 1..RING_LIMIT. The whole update of stored state and
   * the posting of the notification happen under ALERT_LOCK, so two pushes cannot interleave.
   */
  static void showIncoming(
      Context context, String callId, boolean video, long timeout, String callerName) {
    if (!validCallId(callId) || !mayNotify(context) || timeout <= 0 || timeout > RING_LIMIT) return;
    synchronized (ALERT_LOCK) {
      final var values = alert(context);
      if (callId.equals(values.getString(DISMISSED, null))
          && remaining(values.getLong(DISMISSED_UNTIL, 0)) > 0) return;
      // A repeated push for a call that is still ringing returns before a new nonce is made, so
      // actions on the notification already showing stay valid.
      if (callId.equals(values.getString(CALL, null))
          && remaining(values.getLong(DEADLINE, 0)) > 0) return;
      final var previous = values.getString(CALL, null);
      // A different call replaces the old one. dismissAlert re-enters the same lock and also
      // blocks the old call from ringing again.
      if (previous != null && !previous.equals(callId)) dismissAlert(context, previous);
      // A fresh nonce for each alert ties its answer, decline and show intents to this alert only.
      final var nonce = UUID.randomUUID().toString();
      // commit writes synchronously, so the state remaining reads is saved before any action can
      // be tapped. If the write fails, nothing is posted.
      if (!values.edit().putString(CALL, callId)
          .putString(NONCE, nonce)
          .putLong(DEADLINE, SystemClock.elapsedRealtime() + timeout).commit()) return;
      final var notifications = context.getSystemService(NotificationManager.class);
      createIncomingChannel(context);
      final var cleanName = cleanCallerName(callerName);
      final var fallback = video ? "Videochamada recebida" : "Chamada recebida";
      final PendingIntent open = callAction(context, callId, nonce, video, "show", cleanName);
      // Shown on a locked screen in place of the private version, so the caller name stays hidden
      // there.
      final Notification publicIncoming =
          new Notification.Builder(context, CHANNEL).setSmallIcon(R.drawable.icone)
              .setContentTitle(fallback).setCategory(Notification.CATEGORY_CALL)
              .setContentIntent(open).build();
      final var incoming = new Notification.Builder(context, CHANNEL)
          .setSmallIcon(R.drawable.icone)
          .setContentTitle(cleanName.isEmpty() ? fallback : cleanName)
          .setContentText(cleanName.isEmpty() ? null : fallback)
          .setCategory(Notification.CATEGORY_CALL)
          .setVisibility(Notification.VISIBILITY_PRIVATE)
          .setPublicVersion(publicIncoming)
          .setContentIntent(open).setOngoing(true)
          .setTimeoutAfter(timeout);
      final var answer = callAction(context, callId, nonce, video, "answer", cleanName);
      final var decline = callAction(context, callId, nonce, video, "decline", cleanName);
      incoming.addAction(new Notification.Action.Builder(null, "Atender", answer).build());
      incoming.addAction(
          new Notification.Action.Builder(null, "Recusar", decline).build());
      try {
        // The full-screen intent is used only when the app is not in front and the system allows
        // it: always below Android 14, and from 14 on only when canUseFullScreenIntent is true.
        if (!isForeground(context)
            && (Build.VERSION.SDK_INT < Build.VERSION_CODES.UPSIDE_DOWN_CAKE
                || notifications.canUseFullScreenIntent()))
          incoming.setFullScreenIntent(open, true);
        postIncoming(notifications, callId, incoming);
      } catch (IllegalArgumentException | SecurityException first) {
        Log.w(TAG, "Falha no alerta de chamada com a configuração inicial", first);
        // Retry without the full-screen intent before giving up on the alert.
        incoming.setFullScreenIntent(null, false);
        try {
          postIncoming(notifications, callId, incoming);
        } catch (IllegalArgumentException | SecurityException retry) {
          // The stored call is removed so a later push for the same call is not rejected as
          // already ringing and remaining returns 0.
          values.edit().remove(CALL).remove(NONCE).remove(DEADLINE).apply();
          Log.w(TAG, "Android recusou o alerta de chamada", retry);
        }
      }
    }
  }

  private static void postIncoming(
      NotificationManager notifications, String callId, Notification.Builder incoming) {
    // The notification is built again on each attempt, so the retry picks up the cleared
    // full-screen intent. FLAG_INSISTENT repeats the sound until the notification is dismissed or
    // times out.
    final var alert = incoming.build();
    alert.flags |= Notification.FLAG_INSISTENT;
    notifications.notify(callId, NOTIFICATION, alert);
  }

  /**
   * Returns true when the message was already recorded or has just been posted, and false when it
   * could not be shown. The caller sends the server confirmation only on true.
   */
  private boolean showMessage(String messageId, boolean voice) {
    synchronized (ALERT_LOCK) {
      final var values = getSharedPreferences(MESSAGE_CHANNEL, MODE_PRIVATE);
      final var recent = new LinkedHashSet<>(
          Arrays.asList(values.getString("recent", "").split(",")));
      recent.remove("");
      if (recent.contains(messageId)) return true;
      // An open conversation is refreshed before the permission check, so the screen updates even
      // when notifications are off.
      if (isForeground(this)) PilotActivity.refreshOpenConversation();
      if (!mayNotify(this)) return false;
      final var notifications = getSystemService(NotificationManager.class);
      createMessageChannel(this);
      final var channel = notifications.getNotificationChannel(MESSAGE_CHANNEL);
      // A channel the user has blocked counts as not shown, so no confirmation is sent.
      if (channel == null || channel.getImportance() == NotificationManager.IMPORTANCE_NONE)
        return false;
      try {
        final var open = PendingIntent.getActivity(this, 0,
            new Intent(this, PilotActivity.class)
                .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP),
            PendingIntent.FLAG_IMMUTABLE);
        final var notification = new Notification.Builder(this, MESSAGE_CHANNEL)
            .setSmallIcon(R.drawable.icone).setContentTitle("Fastcall")
            .setContentText(voice ? "Você recebeu uma mensagem de voz." : "Você recebeu uma mensagem.")
            .setCategory(Notification.CATEGORY_MESSAGE)
            .setVisibility(Notification.VISIBILITY_PRIVATE)
            .setContentIntent(open).setAutoCancel(true).setOnlyAlertOnce(true).build();
        notifications.notify("message-" + messageId, NOTIFICATION, notification);
      } catch (IllegalArgumentException | SecurityException exception) {
        Log.w(TAG, "Android recusou o alerta de mensagem", exception);
        return false;
      }
      // The id is recorded only after posting succeeds, so a repeated push can try again. When a
      // 129th id is added, the earliest inserted one is dropped.
      recent.add(messageId);
      // Keep only the most recent message ids.
      if (recent.size() > 128) recent.remove(recent.iterator().next());
      values.edit().putString("recent", String.join(",", recent)).apply();
      return true;
    }
  }

  /**
   * Sends the acknowledgement only when the device (12 uppercase hex), expires (10 digits) and
   * proof (64 lowercase hex) fields from the push all match their formats. Otherwise nothing is
   * sent.
   */
  private void confirmMessageReceived(String messageId, Map<String, String> data) {
    final var deviceId = data.get("device");
    final var expires = data.get("expires");
    final var proof = data.get("proof");
    if (deviceId == null || !deviceId.matches("[A-F0-9]{12}") || expires == null
        || !expires.matches("[0-9]{10}") || proof == null || !proof.matches("[a-f0-9]{64}")) return;

    HttpURLConnection connection = null;
    try {
      final var body = new JSONObject().put("action", "push_chat_received")
          .put("message", messageId).put("device", deviceId).put("expires", expires)
          .put("proof", proof).toString().getBytes(StandardCharsets.UTF_8);
      connection = (HttpURLConnection) new URL("https://fastcall.example/wp-json/fala-privada/v1/session").openConnection();
      connection.setRequestMethod("POST");
      // Short timeouts bound how long push handling waits on the network. Failures are only logged
      // and are not retried.
      connection.setConnectTimeout(1_500);
      connection.setReadTimeout(2_000);
      // A redirect is returned as a non-200 status and logged, not followed.
      connection.setInstanceFollowRedirects(false);
      connection.setDoOutput(true);
      connection.setRequestProperty("Content-Type", "application/json");
      // The exact byte length is declared, so the body is streamed without buffering or chunking.
      connection.setFixedLengthStreamingMode(body.length);
      try (var output = connection.getOutputStream()) {
        output.write(body);
      }
      if (connection.getResponseCode() != HttpURLConnection.HTTP_OK)
        Log.w(TAG, "Servidor recusou a confirmação da notificação");
    } catch (Exception exception) {
      Log.w(TAG, "Sem conexão para confirmar a mensagem");
    } finally {
      if (connection != null) connection.disconnect();
    }
  }

  /**
   * Creating an existing channel again keeps the settings the user changed, so this can be called
   * before every post.
   */
  static void createMessageChannel(Context context) {
    context.getSystemService(NotificationManager.class).createNotificationChannel(
        new NotificationChannel(MESSAGE_CHANNEL, "Mensagens recebidas",
            NotificationManager.IMPORTANCE_DEFAULT));
  }

  /**
   * Runs of control characters become one space and the result is trimmed, so "Ana\n\tSilva"
   * becomes "Ana Silva". Names longer than 80 code points are cut by code point so a surrogate
   * pair is never split.
   */
  private static String cleanCallerName(String value) {
    if (value == null) return "";
    final var clean = value.replaceAll("[\\p{Cntrl}]+", " ").trim();
    return clean.codePointCount(0, clean.length()) > 80
        ? clean.substring(0, clean.offsetByCodePoints(0, 80)) : clean;
  }

  /**
   * High importance with the default ringtone, ringtone audio usage and vibration. The sound and
   * vibration apply when the channel is first created.
   */
  static void createIncomingChannel(Context context) {
    final var channel = new NotificationChannel(
        CHANNEL, "Chamadas recebidas", NotificationManager.IMPORTANCE_HIGH);
    channel.enableVibration(true);
    channel.setSound(RingtoneManager.getDefaultUri(
            RingtoneManager.TYPE_RINGTONE),
        new AudioAttributes.Builder()
            .setUsage(AudioAttributes.USAGE_NOTIFICATION_RINGTONE).build());
    context.getSystemService(NotificationManager.class).createNotificationChannel(channel);
  }

  /**
   * Every call intent uses request code 0. Because the data URI contains both call id and mode,
   * the answer, decline and show intents stay distinct, and FLAG_UPDATE_CURRENT refreshes the
   * extras of a matching one.
   */
  private static PendingIntent callAction(Context context, String callId, String alertNonce,
      boolean video, String mode, String callerName) {
    final var values = new Bundle();
    values.putString(CALL, callId);
    values.putString(CALLER_NAME, callerName);
    values.putString(NONCE, alertNonce);
    values.putString(MODE, mode);
    values.putBoolean("incoming_video", video);
    return PendingIntent.getActivity(context, 0,
        new Intent(context, PilotActivity.class)
            .setData(Uri.parse("falaprivada://call/" + callId + "/" + mode))
            .addFlags(
                Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP)
            .putExtras(values),
        PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
  }

  /**
   * True when the runtime notification permission is granted, which is needed only from Android
   * 13, and notifications are enabled for the app.
   */
  static boolean mayNotify(Context context) {
    return (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU
            || context.checkSelfPermission(
                    Manifest.permission.POST_NOTIFICATIONS)
                == PackageManager.PERMISSION_GRANTED)
        && context.getSystemService(NotificationManager.class).areNotificationsEnabled();
  }

  private void showUpdate(RemoteMessage message) {
    final int current;
    try {
      // A missing or non-numeric version_code throws NumberFormatException, and the push is
      // ignored.
      current = Integer.parseInt(message.getData().get("version_code"));
    } catch (NumberFormatException ignored) {
      return;
    }

    if (!mayNotify(this)) return;
    // With the installed code 114, a pushed 115 shows the alert and 114 or lower does not. The
    // fixed tag makes a newer update alert replace the old one.
    if (current <= BuildConfig.VERSION_CODE) return;

    final var manager = getSystemService(NotificationManager.class);
    manager.createNotificationChannel(
        new NotificationChannel("apk_updates", "Atualizações do app", NotificationManager.IMPORTANCE_DEFAULT));
    final var intent = new Intent(Intent.ACTION_VIEW,
        Uri.parse("https://fastcall.example/?baixar-fala-privada=fastcall"));
    final var open = PendingIntent.getActivity(
        this, 0, intent, PendingIntent.FLAG_IMMUTABLE);
    manager.notify("apk-update", NOTIFICATION,
        new Notification.Builder(this, "apk_updates").setSmallIcon(R.drawable.icone)
            .setContentTitle("Atualização do Fastcall")
            .setContentText("Toque para baixar a nova versão.").setContentIntent(open)
            .setAutoCancel(true).build());
  }

  /**
   * Counts as foreground only when the app's activity has focus, the screen is on and the keyguard
   * is unlocked. It suppresses the full-screen intent and triggers conversation refreshes.
   */
  static boolean isForeground(Context context) {
    return PilotActivity.isFocused()
        && context.getSystemService(PowerManager.class).isInteractive()
        && !context.getSystemService(KeyguardManager.class).isKeyguardLocked();
  }
}
