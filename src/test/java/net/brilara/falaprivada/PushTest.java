/*
 * Feeds push messages to CallMessagingService by starting the service that the manifest declares
 * for messaging events. The tests then check the notifications it posts, the scripts it sends to a
 * launched page, and the delivery confirmations it posts over HTTP. A static URL handler sends
 * https requests for the service host to a local HttpServer; each test starts that server on a
 * free port and stops it afterwards. The server stores each request body in confirmations. Call
 * tests launch PilotActivity and act on the alert through the notification's content intent.
 */
package net.brilara.falaprivada;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.content.pm.ResolveInfo;

import com.google.firebase.messaging.FirebaseMessaging;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLStreamHandler;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowNotificationManager;

/** Pushes reach CallMessagingService as the manifest declares it. */
public class PushTest extends AppHarness {
  /**
   * A call id of 32 lowercase hex digits; the ring with "not-a-call" shows that an id of another
   * form posts nothing.
   */
  static final String CALL = "0123456789abcdef0123456789abcdef";
  static final String PROOF = "ab".repeat(32);
  /**
   * Filled on the server's handler thread, hence the synchronized add.
   */
  private final List<String> confirmations = new ArrayList<>();
  private HttpServer service;

  static {
    // The app posts to https://fastcall.example: the test sends it to its own server on this
    // machine, named by the fastcall.test.port property, and refuses every other https address.
    try {
      // The factory can be set only once per JVM. Returning null for every protocol except https
      // keeps the default handlers, and the port is read at each connection, so each test's new
      // server is used.
      URL.setURLStreamHandlerFactory(protocol -> !"https".equals(protocol) ? null : new URLStreamHandler() {
        @Override protected URLConnection openConnection(URL url) throws IOException {
          if (!"fastcall.example".equals(url.getHost())) throw new IOException("offline: " + url);
          return new URL("http", "127.0.0.1",
              Integer.getInteger("fastcall.test.port"), url.getFile()).openConnection();
        }
      });
    } catch (Error alreadySet) {
      // Another test class of this run set it.
    }
  }

  @Before
  public void startService() throws IOException {
    shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
    // Port 0 lets the system pick a free port, which is published below in the property the URL
    // handler reads.
    service = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
    service.createContext("/wp-json/fala-privada/v1/session", exchange -> {
      synchronized (confirmations) {
        confirmations.add(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
      }
      // A length of -1 sends the 200 status with no response body.
      exchange.sendResponseHeaders(200, -1);
      exchange.close();
    });
    service.start();
    System.setProperty("fastcall.test.port", String.valueOf(service.getAddress().getPort()));
  }

  @After
  public void stopService() {
    service.stop(0);
  }

  private ShadowNotificationManager notifications() {
    return shadowOf(app.getSystemService(NotificationManager.class));
  }

  /** Starts the service that the manifest declares for push messages, with the message as extras. */
  private void push(String action, String... extras) {
    final Intent intent = new Intent(action).setPackage(app.getPackageName());
    // Resolving the service through the messaging action makes the test fail if the manifest
    // declares none; the intent's own action can differ, as with the new-token push.
    final ResolveInfo declared = app.getPackageManager()
        .queryIntentServices(new Intent("com.google.firebase.MESSAGING_EVENT").setPackage(app.getPackageName()), 0)
        .get(0);
    intent.setClassName(declared.serviceInfo.packageName, declared.serviceInfo.name);
    // Extras come in key and value pairs: ("event", "ringing") becomes extra event = ringing.
    for (int index = 0; index < extras.length; index += 2) intent.putExtra(extras[index], extras[index + 1]);
    // Each push gets a new service instance and its full lifecycle, so any repeat suppression seen
    // below cannot rest on one instance's fields.
    Robolectric.buildService(CallMessagingService.class, intent).create().startCommand(0, 1).destroy();
    idle();
  }

  private void ring(String call, String ttl) {
    // google.ttl is the message's time to live in seconds.
    push("com.google.firebase.MESSAGING_EVENT", "event", "ringing", "incoming_call", call,
        "incoming_caller_name", "Ana", "google.ttl", ttl);
  }

  @Test
  public void incomingCallPushRingsOnceAndEndedCancelsIt() {
    ring(CALL, "30");
    final Notification call = notifications().getNotification(CALL, 1);
    assertEquals("Ana", call.extras.getString(Notification.EXTRA_TITLE));
    // The public version, shown on a locked screen, has a generic title instead of the caller's
    // name.
    assertEquals("Chamada recebida", call.publicVersion.extras.getString(Notification.EXTRA_TITLE));
    assertEquals("Atender", call.actions[0].title);
    assertEquals("Recusar", call.actions[1].title);
    ring(CALL, "30");
    // The very same object is returned, so a repeated ring for the same call is not posted again.
    assertSame(call, notifications().getNotification(CALL, 1));
    push("com.google.firebase.MESSAGING_EVENT", "event", "ended", "incoming_call", CALL);
    assertTrue(notifications().getAllNotifications().isEmpty());
    // A malformed id, and a valid id with a time to live of 0, both post nothing.
    ring("not-a-call", "30");
    ring(CALL.replace('0', 'f'), "0");
    assertTrue(notifications().getAllNotifications().isEmpty());
  }

  @Test
  public void pageRingsAndStopsTheCallAlertInTheForeground() {
    launch();
    controller.windowFocusChanged(true);
    // With the activity launched and focused, the page itself asks for the alert and names the
    // caller.
    assertTrue(navigate(APP + "native-call-alert?call=" + CALL + "&action=ring&seconds=20&name=Bia", true));
    assertEquals("Bia", notifications().getNotification(CALL, 1).extras.getString(Notification.EXTRA_TITLE));
    navigate(APP + "native-call-alert?call=" + CALL + "&action=stop", true);
    assertTrue(notifications().getAllNotifications().isEmpty());
  }

  @Test
  public void answeringFromTheAlertReachesThePageOnceItIsReady() {
    launch();
    ring(CALL, "30");
    final Intent show = shadowOf(notifications().getNotification(CALL, 1).contentIntent).getSavedIntent();
    // A copy with another nonce opens no prompt; only the intent from the notification does.
    controller.newIntent(new Intent(show).putExtra("incoming_nonce", "old"));
    assertNull(ShadowAlertDialog.getLatestAlertDialog());
    controller.newIntent(show);
    final AlertDialog prompt = ShadowAlertDialog.getLatestAlertDialog();
    assertTrue(prompt.isShowing());
    // Answering cancels the notification and opens a second, connecting dialog.
    prompt.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
    idle();
    assertTrue(notifications().getAllNotifications().isEmpty());
    final AlertDialog connecting = ShadowAlertDialog.getLatestAlertDialog();
    assertNotSame(prompt, connecting);
    // The page has not yet been reported ready in this test, so the answer is held back until
    // pageFinished.
    assertTrue(scripts("fpNativeCallAction").isEmpty());
    pageFinished("true");
    assertTrue(lastScript("fpNativeCallAction").contains(
        "fpNativeCallAction(\"" + CALL + "\",\"answer\","));
    navigate(APP + "native-call-state?state=connected", false);
    // The connected state and a pause and resume do not send the call action again.
    controller.pause().resume();
    assertEquals(1, scripts("fpNativeCallAction").size());
    navigate(APP + "native-call-state?state=declined", false);
    // A declined state closes the connecting dialog and moves the task to the back.
    assertFalse(connecting.isShowing());
    assertTrue(shadowOf(activity).isTaskMovedToBack());
  }

  @Test
  public void chatMessageNotifiesRefreshesAndConfirmsDelivery() throws Exception {
    launch();
    pageFinished("true");
    controller.windowFocusChanged(true);
    // Key and value pairs; index 3 is the message id and index 9 the proof, which are changed
    // below.
    final String[] message = {"event", "chat_message", "message", "42", "device", "0123456789AB",
        "expires", "1900000000", "proof", PROOF};
    push("com.google.firebase.MESSAGING_EVENT", message);
    final Notification shown = notifications().getNotification("message-42", 1);
    assertEquals("Você recebeu uma mensagem.", shown.extras.getString(Notification.EXTRA_TEXT));
    // The visible app page is asked once to refresh its messages.
    assertEquals(1, scripts("fpRefreshMessages()").size());
    // The first confirmation body is JSON that carries the push's message, device, expiry and
    // proof fields.
    final JSONObject confirmation = new JSONObject(confirmations.get(0));
    assertEquals("push_chat_received", confirmation.getString("action"));
    assertEquals("42", confirmation.getString("message"));
    assertEquals("0123456789AB", confirmation.getString("device"));
    assertEquals("1900000000", confirmation.getString("expires"));
    assertEquals(PROOF, confirmation.getString("proof"));
    app.getSystemService(NotificationManager.class).cancelAll();
    // The same message id, pushed again after the notifications were cleared, posts nothing.
    push("com.google.firebase.MESSAGING_EVENT", message);
    assertTrue(notifications().getAllNotifications().isEmpty());
    message[3] = "43";
    message[9] = "not-a-proof";
    push("com.google.firebase.MESSAGING_EVENT", message);
    // A voice message without device or proof fields still notifies, with the voice text.
    push("com.google.firebase.MESSAGING_EVENT", "event", "chat_message", "message", "44", "voice", "1");
    assertEquals("Você recebeu uma mensagem de voz.",
        notifications().getNotification("message-44", 1).extras.getString(Notification.EXTRA_TEXT));
    assertEquals(2, confirmations.size());
  }

  @Test
  public void updatePushNotifiesOnlyANewerVersion() {
    // Version 114 and a push with no version post nothing; version 115 posts the update
    // notification.
    push("com.google.firebase.MESSAGING_EVENT", "event", "apk_update", "version_code", "114");
    push("com.google.firebase.MESSAGING_EVENT", "event", "apk_update");
    assertTrue(notifications().getAllNotifications().isEmpty());
    push("com.google.firebase.MESSAGING_EVENT", "event", "apk_update", "version_code", "115");
    assertEquals("Atualização do Fastcall",
        notifications().getNotification("apk-update", 1).extras.getString(Notification.EXTRA_TITLE));
  }

  @Test
  public void pushTokenReachesThePageWhenReadyAndWhenRenewed() {
    launch();
    pageFinished("true");
    final String token = FirebaseMessaging.getInstance().getToken().getResult();
    final String sync = "fpSyncPushToken(\"fastcall-app\",\"" + token + "\")";
    assertEquals(1, scripts(sync).size());
    assertTrue(FirebaseMessaging.getInstance().subscribedTopics().contains("fastcall_android_updates"));
    // A new-token push sends the same sync script again, so it is now counted twice.
    push(com.google.firebase.messaging.FirebaseMessagingService.ACTION_NEW_TOKEN, "token", token);
    assertEquals(2, scripts(sync).size());
  }
}
