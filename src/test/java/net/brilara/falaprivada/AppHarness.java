/*
 * Runs PilotActivity under Robolectric so that each extending test can play the page's side of the
 * WebView. Before each test, the manifest's content providers are created. launch() then starts
 * the activity from the launcher intent and keeps the controller and activity that the other
 * helpers use. RecordingWebView stores every evaluated script beside its callback, so answer() can
 * reply as the page would and scripts() can inspect what was sent. The helpers call the activity's
 * WebViewClient directly and idle the main looper, so posted work has run before a test asserts.
 */
package net.brilara.falaprivada;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ContentProvider;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ProviderInfo;
import android.net.Uri;
import android.os.Looper;
import android.webkit.ValueCallback;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowWebView;

/** PilotActivity started from the launcher intent, with the page's side played by the test. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = AppHarness.RecordingWebView.class)
public abstract class AppHarness {
  /**
   * The URL that launch() is expected to load first; the retry tests in PageTest expect it to be
   * reloaded.
   */
  static final String START = "https://chat.example/?fala-privada=1";
  /**
   * The prefix of the page's native-request URLs, as in APP + "contacts?request=3" in PageTest.
   */
  static final String APP = "https://chat.example/fala-privada/";
  final Application app = RuntimeEnvironment.getApplication();
  ActivityController<PilotActivity> controller;
  PilotActivity activity;

  /** Keeps every script that the activity evaluates, with its callback. */
  @Implements(WebView.class)
  public static class RecordingWebView extends ShadowWebView {
    /**
     * Kept index for index with callbacks: both lists grow in the same call, so scripts.get(i)
     * belongs with callbacks.get(i).
     */
    final List<String> scripts = new ArrayList<>();
    final List<ValueCallback<String>> callbacks = new ArrayList<>();

    @Implementation @Override
    protected void evaluateJavascript(String script, ValueCallback<String> callback) {
      scripts.add(script);
      callbacks.add(callback);
      // Still runs the stock shadow, so the recording adds to Robolectric's own handling instead
      // of replacing it.
      super.evaluateJavascript(script, callback);
    }
  }

  /** Android creates the manifest's content providers as the process starts; Robolectric does not. */
  @Before
  public void startProcess() throws Exception {
    // Reads the providers from the package's manifest and creates each one by class name with its
    // ProviderInfo, so their authorities resolve as they would on a device before any activity
    // starts.
    for (ProviderInfo provider : app.getPackageManager()
        .getPackageInfo(app.getPackageName(), PackageManager.GET_PROVIDERS).providers)
      Robolectric.buildContentProvider(Class.forName(provider.name).asSubclass(ContentProvider.class))
          .create(provider);
  }

  void launch() {
    final Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
    // Fails the test if the launcher entry points to any class other than PilotActivity.
    assertEquals(PilotActivity.class.getName(), launch.getComponent().getClassName());
    // setup() drives the activity through create, start, resume and visible, so the WebView has
    // already been asked to load a page when launch() returns.
    controller = Robolectric.buildActivity(PilotActivity.class, launch).setup();
    activity = controller.get();
  }

  @After
  public void closeActivity() {
    // Skips tests that never launched, and tests that already destroyed the activity themselves,
    // as firstFocusExplainsThePermissionsOnce does before it relaunches.
    if (controller != null && !activity.isDestroyed()) controller.pause().stop().destroy();
  }

  static void idle() {
    // With Robolectric's paused main looper, posted tasks wait until this runs them, including the
    // activity's reactions to replies and results.
    shadowOf(Looper.getMainLooper()).idle();
  }

  RecordingWebView web() {
    return Shadow.extract(activity.web);
  }

  WebViewClient client() {
    return web().getWebViewClient();
  }

  /** The page finished loading; it is the app page when it answers the meta check with true. */
  void pageFinished(String metaCheck) {
    // Uses the WebView's current URL, so this reports the finish of whatever launch() or the retry
    // button loaded last.
    client().onPageFinished(activity.web, activity.web.getUrl());
    // metaCheck is the JavaScript result as text, "true" or "false"; from it the activity decides
    // whether the loaded page is the app page.
    answer("Boolean(document.querySelector('meta[name=api]'))", metaCheck);
  }

  /** Answers the latest evaluated script that contains the text, as the page would. */
  void answer(String contains, String value) {
    final List<String> scripts = web().scripts;
    // Walks backwards so the newest match is answered: with scripts [A, B, A2], where A and A2
    // both contain the text, index 2 gets the value.
    for (int index = scripts.size() - 1; index >= 0; index--)
      if (scripts.get(index).contains(contains)) {
        web().callbacks.get(index).onReceiveValue(value);
        idle();
        return;
      }
    // Lists every recorded script, so a failing test shows what the activity actually evaluated.
    throw new AssertionError("no script with " + contains + " in " + scripts);
  }

  /** The scripts evaluated so far that contain the text. */
  List<String> scripts(String contains) {
    final List<String> found = new ArrayList<>();
    for (String script : web().scripts) if (script.contains(contains)) found.add(script);
    return found;
  }

  String lastScript(String contains) {
    final List<String> found = scripts(contains);
    assertFalse("no script with " + contains, found.isEmpty());
    return found.get(found.size() - 1);
  }

  /** A main-frame navigation of the page; true when the app consumed it. */
  boolean navigate(String url, boolean gesture) {
    // True means the app consumed the navigation; false leaves the WebView to load the URL itself.
    final boolean consumed = client().shouldOverrideUrlLoading(activity.web, new Request(url, gesture));
    idle();
    return consumed;
  }

  /**
   * A fixed main-frame GET with no headers that is never a redirect; only the URL and the
   * user-gesture flag vary between calls.
   */
  static final class Request implements WebResourceRequest {
    private final Uri url;
    private final boolean gesture;

    Request(String url, boolean gesture) {
      this.url = Uri.parse(url);
      this.gesture = gesture;
    }

    @Override public Uri getUrl() { return url; }
    @Override public boolean isForMainFrame() { return true; }
    @Override public boolean isRedirect() { return false; }
    @Override public boolean hasGesture() { return gesture; }
    @Override public String getMethod() { return "GET"; }
    @Override public Map<String, String> getRequestHeaders() { return Collections.emptyMap(); }
  }
}
