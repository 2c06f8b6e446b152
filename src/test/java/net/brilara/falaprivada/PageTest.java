/*
 * Exercises the native helpers that PilotActivity gives the page: opening links, saving
 * attachments, contacts, audio routing, location, file picking, camera and microphone access,
 * permission onboarding and chat visibility. Each test starts with the activity launched and the
 * start page reported as the app page. The test then plays the page by navigating to request URLs,
 * calling the WebChromeClient and answering evaluated scripts. Activities the app starts are read
 * from the shadow's started queue and answered with receiveResult. Replies that the app builds on
 * worker threads are awaited by polling the recorded scripts.
 */
package net.brilara.falaprivada;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.media.AudioDeviceInfo;
import android.media.AudioManager;
import android.net.Uri;
import android.provider.ContactsContract.CommonDataKinds;
import android.provider.Settings;
import android.webkit.GeolocationPermissions;
import android.webkit.PermissionRequest;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.AudioDeviceInfoBuilder;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.util.ReflectionHelpers;

/** The page's native helpers, asked for through the WebView. */
public class PageTest extends AppHarness {
  /**
   * Shadow of the launched activity, which gives the started-activity queue, the content view and
   * the last permission request.
   */
  private ShadowActivity shadow;

  @Before
  public void openAppPage() {
    launch();
    shadow = shadowOf(activity);
    // Answering the meta check with true marks the page as the app page, which the capability
    // flags and every native request below depend on.
    pageFinished("true");
  }

  private WebChromeClient chrome() {
    return web().getWebChromeClient();
  }

  private Intent started() {
    final Intent intent = shadow.getNextStartedActivity();
    // Each call pops one intent from the queue; when the queue is empty it returns an empty
    // Intent, so a test can assert a null action to show nothing was started.
    return intent == null ? new Intent() : intent;
  }

  /** Answers the permission request that the activity made last, as Android dispatches it. */
  private void answerPermissions(int result) {
    // Clears the activity's pending-request flag, which the framework would clear on dispatch, so
    // a later permission request in the same test is not treated as overlapping this one.
    ReflectionHelpers.setField(activity, "mHasCurrentPermissionsRequest", false);
    final ShadowActivity.PermissionsRequest asked = shadow.getLastRequestedPermission();
    // Granted permissions are also recorded on the application, so later permission checks by the
    // app see them; a denial records nothing.
    if (result == PackageManager.PERMISSION_GRANTED) shadowOf(app).grantPermissions(asked.requestedPermissions);
    final int[] results = new int[asked.requestedPermissions.length];
    Arrays.fill(results, result);
    activity.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, results);
    idle();
  }

  /** Idles the main looper until a worker thread's reply is evaluated. */
  private String awaitScript(String contains) throws InterruptedException {
    // 500 tries of 10 ms give a worker thread about five seconds; idling each round lets its
    // posted evaluateJavascript call run and be recorded.
    for (int tries = 0; tries < 500 && scripts(contains).isEmpty(); tries++) {
      Thread.sleep(10);
      idle();
    }
    return lastScript(contains);
  }

  @Test
  public void appPageGetsTheFlagsAndAnyOtherPageTheRetryScreen() {
    // The app page receives its capability flags as global assignments inside the evaluated
    // scripts.
    assertTrue(lastScript("fpNativeAudioRouting").contains("window.fpNativeDownloads=true"));
    assertTrue(lastScript("fpNativePhone=true").contains("fpNativeCalls=true"));
    for (int failure = 0; failure < 2; failure++) {
      // Two failures lead to the retry screen: a page that answers the meta check with false, and
      // a load error reported with a null error object.
      if (failure == 0) pageFinished("false");
      else client().onReceivedError(activity.web, new Request(START, false), null);
      final LinearLayout screen = (LinearLayout) shadow.getContentView();
      // On the retry screen, child 1 holds the message and child 2 the retry button.
      assertTrue(((TextView) screen.getChildAt(1)).getText().toString().startsWith("Serviço indisponível"));
      final Button retry = (Button) screen.getChildAt(2);
      assertEquals("Tentar novamente", retry.getText().toString());
      // Loading about:blank first means the next assertion can pass only if the retry button
      // really loads START again.
      activity.web.loadUrl("about:blank");
      retry.performClick();
      assertSame(activity.web, shadow.getContentView());
      assertEquals(START, web().getLastLoadedUrl());
    }
  }

  @Test
  public void linksOutOpenOnlyTheAllowedPlaces() {
    final String maps = "https://www.google.com/maps/search/?api=1&query=praia";
    // Without a user gesture the maps link is still consumed but nothing is started; with a
    // gesture, it opens as a view of the same URL.
    assertTrue(navigate(maps, false));
    assertNull(started().getAction());
    assertTrue(navigate(maps, true));
    assertEquals(Uri.parse(maps), started().getData());
    // The share link becomes an ACTION_SEND to one fixed package, with the query text
    // percent-decoded from UTF-8: Ol%C3%A1 gives the word with an accented a.
    assertTrue(navigate("https://wa.me/?text=Ol%C3%A1", true));
    final Intent share = started();
    assertEquals(Intent.ACTION_SEND, share.getAction());
    assertEquals("com.whatsapp", share.getPackage());
    assertEquals("Olá", share.getStringExtra(Intent.EXTRA_TEXT));
    final String download = "https://chat.example/?baixar-fastcall=1";
    assertTrue(navigate(download, true));
    assertEquals(Uri.parse(download), started().getData());
    // Another host and a same-host page outside the app path are both consumed. started() is
    // checked only after both, and since each call pops one intent, a null action here shows that
    // neither one started an activity.
    assertTrue(navigate("https://elsewhere.example/", true));
    assertTrue(navigate("https://chat.example/perfil", true));
    assertNull(started().getAction());
    // The start URL without a gesture is not consumed, so the WebView loads it itself.
    assertFalse(navigate(START, false));
    assertEquals(START, activity.web.getUrl());
  }

  @Test
  public void attachmentIsReadInChunksAndSaved() throws Exception {
    final byte[] data = new byte[50_000];
    // The byte values repeat every 256 bytes, so a chunk placed at the wrong offset changes the
    // saved data.
    for (int index = 0; index < data.length; index++) data[index] = (byte) index;
    // NO_WRAP gives 66,668 characters with no line breaks: 50,000 bytes make 16,667 groups of
    // three bytes, with the last one partial, and each group encodes to 4 characters.
    final String encoded = android.util.Base64.encodeToString(data, android.util.Base64.NO_WRAP);
    // length counts encoded characters, not bytes.
    navigate(APP + "native-download?request=5&name=nota.bin&length=" + encoded.length(), true);
    final Intent creator = started();
    assertEquals(Intent.ACTION_CREATE_DOCUMENT, creator.getAction());
    assertEquals("nota.bin", creator.getStringExtra(Intent.EXTRA_TITLE));
    final Uri destination = Uri.parse("content://documents/nota.bin");
    final ByteArrayOutputStream saved = new ByteArrayOutputStream();
    // Anything the app writes through the content resolver to this URI ends up in saved.
    shadowOf(app.getContentResolver()).registerOutputStream(destination, saved);
    // The picker's answer names the destination, and only after it does the activity start asking
    // the page for data.
    shadow.receiveResult(creator, Activity.RESULT_OK, new Intent().setData(destination));
    idle();
    // The data is read in chunks of at most 65,536 characters: offset 0 for 65,536, then offset
    // 65,536 for the remaining 66,668 - 65,536 = 1,132.
    answer("fpReadNativeDownload(\"5\",0,65536)", "\"" + encoded.substring(0, 65_536) + "\"");
    answer("fpReadNativeDownload(\"5\",65536,1132)", "\"" + encoded.substring(65_536) + "\"");
    // The finish call with a null error is evaluated from another thread, so the test waits for it
    // before comparing the bytes.
    assertTrue(awaitScript("fpFinishNativeDownload(").endsWith("(\"5\",null)"));
    assertArrayEquals(data, saved.toByteArray());
    // The encoded name a%2Fb.txt decodes to a/b.txt, which is refused with the invalid-attachment
    // reply. A length of 6 is refused the same way, while the length of 8 in the next case is
    // accepted.
    navigate(APP + "native-download?request=6&name=a%2Fb.txt&length=8", true);
    assertTrue(lastScript("fpFinishNativeDownload(").endsWith("(\"6\",\"Anexo inválido.\")"));
    navigate(APP + "native-download?request=7&name=b.txt&length=6", true);
    assertTrue(lastScript("fpFinishNativeDownload(").endsWith("(\"7\",\"Anexo inválido.\")"));
    navigate(APP + "native-download?request=8&name=c.txt&length=8", true);
    // Cancelling the document picker ends the request with the cancelled message.
    shadow.receiveResult(started(), Activity.RESULT_CANCELED, null);
    assertTrue(lastScript("fpFinishNativeDownload(").endsWith("(\"8\",\"Download cancelado.\")"));
  }

  /** The device's contacts, as the contacts provider gives them: rows ordered by contact. */
  public static final class Contacts extends ContentProvider {
    @Override public boolean onCreate() { return true; }
    @Override public Cursor query(Uri uri, String[] columns, String selection, String[] arguments, String order) {
      final MatrixCursor rows = new MatrixCursor(columns);
      rows.addRow(new Object[] {1L, "Ana", CommonDataKinds.Phone.CONTENT_ITEM_TYPE, "+55 11 91234-5678"});
      rows.addRow(new Object[] {1L, "Ana", CommonDataKinds.Email.CONTENT_ITEM_TYPE, "ana@example.com"});
      rows.addRow(new Object[] {2L, "Bia", CommonDataKinds.Phone.CONTENT_ITEM_TYPE, ""});
      rows.addRow(new Object[] {2L, "Bia", CommonDataKinds.Email.CONTENT_ITEM_TYPE, "bia@example.com"});
      return rows;
    }
    @Override public String getType(Uri uri) { return null; }
    @Override public Uri insert(Uri uri, ContentValues values) { return null; }
    @Override public int delete(Uri uri, String selection, String[] arguments) { return 0; }
    @Override public int update(Uri uri, ContentValues values, String selection, String[] arguments) { return 0; }
  }

  @Test
  public void contactsAreMergedPerPersonAfterThePermission() throws Exception {
    // com.android.contacts is the platform contacts authority, so the app's contact queries reach
    // this provider.
    Robolectric.buildContentProvider(Contacts.class).create("com.android.contacts");
    navigate(APP + "contacts?request=3", true);
    // A denial is answered at once, with a message and an empty list.
    answerPermissions(PackageManager.PERMISSION_DENIED);
    assertEquals("if(window.fpContactsResult) window.fpContactsResult(\"3\","
        + "\"Permita o acesso aos contatos para procurar pessoas da agenda.\",[])", lastScript("fpContactsResult("));
    navigate(APP + "contacts?request=4", true);
    answerPermissions(PackageManager.PERMISSION_GRANTED);
    // Once granted, the reply comes from a worker thread. Rows are merged per contact id, and the
    // second contact's empty phone value is dropped, leaving its tel list empty.
    assertTrue(awaitScript("fpContactsResult(\"4\"").endsWith("(\"4\",null,["
        + "{\"name\":\"Ana\",\"tel\":[\"+55 11 91234-5678\"],\"email\":[\"ana@example.com\"]},"
        + "{\"name\":\"Bia\",\"tel\":[],\"email\":[\"bia@example.com\"]}])"));
  }

  @Test
  public void audioRouteAnswersAndReleaseRestoresTheMode() {
    final AudioManager audio = app.getSystemService(AudioManager.class);
    // Offers a speaker and an earpiece as the available communication devices.
    shadowOf(audio).setAvailableCommunicationDevices(Arrays.asList(
        AudioDeviceInfoBuilder.newBuilder().setType(AudioDeviceInfo.TYPE_BUILTIN_SPEAKER).build(),
        AudioDeviceInfoBuilder.newBuilder().setType(AudioDeviceInfo.TYPE_BUILTIN_EARPIECE).build()));
    navigate(APP + "audio-route?route=speaker", true);
    assertTrue(lastScript("fpAudioRouteResult(").endsWith("fpAudioRouteResult(true)"));
    assertEquals(AudioDeviceInfo.TYPE_BUILTIN_SPEAKER, audio.getCommunicationDevice().getType());
    navigate(APP + "audio-route?route=earpiece", true);
    assertEquals(AudioDeviceInfo.TYPE_BUILTIN_EARPIECE, audio.getCommunicationDevice().getType());
    // Routing to a device puts the audio manager into communication mode; a release request puts
    // it back to normal.
    assertEquals(AudioManager.MODE_IN_COMMUNICATION, audio.getMode());
    navigate(APP + "audio-route?route=release", true);
    assertEquals(AudioManager.MODE_NORMAL, audio.getMode());
    // Three route requests produce two result scripts.
    assertEquals(2, scripts("fpAudioRouteResult(").size());
  }

  @Test
  public void locationIsAnsweredOnceThePermissionIsKnown() {
    final List<String> answers = new ArrayList<>();
    final GeolocationPermissions.Callback callback = (origin, allow, retain) -> answers.add(origin + " " + allow);
    chrome().onGeolocationPermissionsShowPrompt("https://elsewhere.example", callback);
    chrome().onGeolocationPermissionsShowPrompt("https://chat.example", callback);
    // Another origin is refused at once, while the app's own origin waits for the runtime location
    // permission.
    assertEquals(Arrays.asList("https://elsewhere.example false"), answers);
    answerPermissions(PackageManager.PERMISSION_GRANTED);
    // The grant answers the waiting prompt, and a new prompt from the same origin is answered
    // straight away without another request.
    chrome().onGeolocationPermissionsShowPrompt("https://chat.example", callback);
    assertEquals(Arrays.asList("https://elsewhere.example false", "https://chat.example true",
        "https://chat.example true"), answers);
  }

  @Test
  public void fileChooserHandsBackThePickedFilesOrNull() {
    final List<Uri[]> answers = new ArrayList<>();
    final ValueCallback<Uri[]> callback = answers::add;
    // Asks for multiple images, yet one chosen URI still arrives as a one-element array.
    final WebChromeClient.FileChooserParams params = new WebChromeClient.FileChooserParams() {
      @Override public int getMode() { return MODE_OPEN_MULTIPLE; }
      @Override public String[] getAcceptTypes() { return new String[] {"image/*"}; }
      @Override public boolean isCaptureEnabled() { return false; }
      @Override public CharSequence getTitle() { return null; }
      @Override public String getFilenameHint() { return null; }
      @Override public Intent createIntent() { return null; }
    };
    assertTrue(chrome().onShowFileChooser(activity.web, callback, params));
    final Intent picker = started();
    assertEquals(Intent.ACTION_OPEN_DOCUMENT, picker.getAction());
    assertEquals("image/*", picker.getType());
    final Uri photo = Uri.parse("content://media/photo.jpg");
    shadow.receiveResult(picker, Activity.RESULT_OK, new Intent().setData(photo));
    // The second chooser is cancelled, so the callback receives null: answers holds the photo
    // array first, then null.
    chrome().onShowFileChooser(activity.web, callback, params);
    shadow.receiveResult(started(), Activity.RESULT_CANCELED, null);
    assertArrayEquals(new Uri[] {photo}, answers.get(0));
    assertNull(answers.get(1));
  }

  /**
   * outcome stays null until the activity grants or denies the request.
   */
  private static final class MediaRequest extends PermissionRequest {
    final String[] resources;
    String outcome;

    MediaRequest(String... resources) { this.resources = resources; }
    @Override public Uri getOrigin() { return Uri.parse("https://chat.example/"); }
    @Override public String[] getResources() { return resources; }
    @Override public void grant(String[] granted) { outcome = "granted"; }
    @Override public void deny() { outcome = "denied"; }
  }

  @Test
  public void cameraAndMicrophoneAreGrantedOnlyWithThePermissions() {
    final MediaRequest call = new MediaRequest(PermissionRequest.RESOURCE_AUDIO_CAPTURE, PermissionRequest.RESOURCE_VIDEO_CAPTURE);
    chrome().onPermissionRequest(call);
    // Nothing is decided until the Android permissions are answered.
    assertNull(call.outcome);
    answerPermissions(PackageManager.PERMISSION_GRANTED);
    assertEquals("granted", call.outcome);
    final MediaRequest again = new MediaRequest(PermissionRequest.RESOURCE_VIDEO_CAPTURE);
    chrome().onPermissionRequest(again);
    // With the permissions held, a later request is granted at once, without asking again.
    assertEquals("granted", again.outcome);
    final MediaRequest other = new MediaRequest(PermissionRequest.RESOURCE_PROTECTED_MEDIA_ID);
    chrome().onPermissionRequest(other);
    // Resources other than audio and video capture are denied.
    assertEquals("denied", other.outcome);
    // Revoking the microphone permission makes the next audio request ask again, and the denial
    // refuses it.
    shadowOf(app).denyPermissions(Manifest.permission.RECORD_AUDIO);
    final MediaRequest refused = new MediaRequest(PermissionRequest.RESOURCE_AUDIO_CAPTURE);
    chrome().onPermissionRequest(refused);
    answerPermissions(PackageManager.PERMISSION_DENIED);
    assertEquals("denied", refused.outcome);
  }

  @Test
  public void firstFocusExplainsThePermissionsOnce() {
    // The first window focus shows the explanation dialog, and its positive button starts the
    // permission request.
    controller.windowFocusChanged(true);
    final AlertDialog explanation = ShadowAlertDialog.getLatestAlertDialog();
    assertEquals("Permissões do Fastcall", shadowOf(explanation).getTitle().toString());
    explanation.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
    idle();
    answerPermissions(PackageManager.PERMISSION_DENIED);
    // The seen flag is stored even though the permissions were denied.
    assertTrue(app.getSharedPreferences("permission-onboarding", 0).getBoolean("seen", false));
    closeActivity();
    // Resets the latest dialog, so the null check after relaunching proves the new activity showed
    // none.
    ShadowAlertDialog.reset();
    launch();
    controller.windowFocusChanged(true);
    assertNull(ShadowAlertDialog.getLatestAlertDialog());
  }

  @Test
  public void notificationSettingsOpenTheAppsChannel() {
    // With the notification permission already held, the request opens the settings page of the
    // incoming-calls channel.
    shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
    assertTrue(navigate(APP + "native-notification-settings", true));
    final Intent settings = started();
    assertEquals(Settings.ACTION_CHANNEL_NOTIFICATION_SETTINGS, settings.getAction());
    assertEquals(app.getPackageName(), settings.getStringExtra(Settings.EXTRA_APP_PACKAGE));
    assertEquals("incoming_calls", settings.getStringExtra(Settings.EXTRA_CHANNEL_ID));
  }

  @Test
  public void pauseAndResumeTellThePageWhetherTheChatShows() {
    controller.pause();
    // The script sets the foreground flag before calling fpChatVisibilityChanged: false on pause,
    // true on resume.
    assertTrue(lastScript("fpChatVisibilityChanged").startsWith("window.fpNativeChatForeground=false;"));
    controller.resume();
    assertTrue(lastScript("fpChatVisibilityChanged").startsWith("window.fpNativeChatForeground=true;"));
  }
}
