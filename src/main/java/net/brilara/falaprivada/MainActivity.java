/*
 * Hosts one WebView that loads a fixed start page on a single HTTPS host and gives that page
 * native features: saving attachments, reading contacts, switching the audio route, file picking,
 * geolocation and camera or microphone access. The page asks for the bridged actions by navigating
 * to special paths, which shouldOverrideUrlLoading intercepts and cancels, and the results go back
 * by evaluating JavaScript callbacks such as window.fpContactsResult. Each unfinished operation is
 * held in a field so that a new request of the same kind is refused or replaces the older one.
 * Each is completed or cleared later in onRequestPermissionsResult, onActivityResult or onDestroy.
 * Most bridge actions first check that the WebView still shows the start page.
 */
package net.brilara.falaprivada;

import android.Manifest;
import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.ClipData;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.util.Base64;
import android.webkit.GeolocationPermissions;
import android.webkit.PermissionRequest;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.io.IOException;
import java.io.OutputStream;
import java.util.LinkedHashMap;

import org.json.JSONArray;
import org.json.JSONObject;

public class MainActivity extends Activity {
    /**
     * Created in onCreate and set as the content view by open(); subclasses may also reach it.
     */
    protected WebView web;
    /**
     * The one media permission request waiting on the runtime permission dialog; while it is set,
     * later requests are denied.
     */
    private PermissionRequest pending;
    /**
     * Set together with locationOrigin while the location permission dialog is open; both are
     * cleared together.
     */
    private GeolocationPermissions.Callback pendingLocation;
    private android.media.AudioManager audio;
    /**
     * Null means no audio route is applied; otherwise it holds the mode to restore, so
     * releaseAudioRoute also uses it as an "applied" flag.
     */
    private Integer previousAudioMode;
    /**
     * Recorded only below API 31, where the route is switched with the speakerphone toggle.
     */
    private boolean previousSpeaker;
    /**
     * WebView callback for an open file chooser; it must receive exactly one value, which
     * completeFileSelection ensures.
     */
    private ValueCallback<Uri[]> fileSelection;
    /**
     * True while the background contacts query runs, so a second thread is never started.
     */
    private boolean contactsReading;
    /**
     * Digit id of the page request awaiting contacts; while it is non-null, new contact requests
     * are dropped without a reply.
     */
    private String contactsRequest;
    /**
     * Digit id of the attachment being saved; finishDownload replies only for this id.
     */
    private String downloadRequest;
    /**
     * Number of base64 characters the page declared for the current attachment; reading stops once
     * this many are collected.
     */
    private int downloadLength;
    private String locationOrigin;
    /**
     * isAppPage and the final navigation check accept only this form: trusted host, path "/" and
     * fala-privada=1.
     */
    private static final String START = "https://chat.example/?fala-privada=1";
    private static final String HOST = "chat.example";
    /**
     * Request codes tell the permission and activity results apart; they only need to differ from
     * one another.
     */
    private static final int MEDIA_PERMISSIONS = 1;
    private static final int FILE_CHOOSER = 3501;
    private static final int CONTACTS_PERMISSION = 3502;
    private static final int SAVE_ATTACHMENT = 3503;
    private static final int LOCATION_PERMISSION = 3504;
    /**
     * Upper bound on the declared base64 length accepted by saveAttachment.
     */
    private static final int MAX_ATTACHMENT_BASE64 = 2_796_204;
    /**
     * Maximum number of base64 characters fetched from the page per JavaScript call.
     */
    private static final int ATTACHMENT_CHUNK = 65_536;

    /**
     * Hook for subclasses to claim main-frame navigations that the built-in rules did not handle;
     * returning true cancels the load.
     */
    protected boolean onAppNavigation(Uri url) {
        return false;
    }

    @Override public void onCreate(Bundle state) {
        super.onCreate(state);
        getWindow().setStatusBarColor(android.graphics.Color.rgb(12, 22, 36));
        getWindow().setNavigationBarColor(android.graphics.Color.rgb(12, 22, 36));
        audio = getSystemService(android.media.AudioManager.class);
        web = new WebView(this);
        web.setBackgroundColor(android.graphics.Color.rgb(12, 22, 36));
        web.getSettings().setUserAgentString(
                web.getSettings().getUserAgentString() + " FalaPrivada/0.2 FastCallBuild/114");
        web.getSettings().setJavaScriptEnabled(true);
        // Every load goes to the network, so a stale copy of the page is never shown.
        web.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);
        web.getSettings().setDomStorageEnabled(true);
        web.getSettings().setGeolocationEnabled(true);
        web.getSettings().setAllowFileAccess(false);
        web.getSettings().setAllowContentAccess(true);
        web.getSettings().setMediaPlaybackRequiresUserGesture(false);
        web.setWebViewClient(new WebViewClient() {
            // Returning true cancels the WebView load. Checks run in order: external links, the
            // three bridge paths, the subclass hook, and then a final rule that lets only the
            // start page load.
            @Override public boolean shouldOverrideUrlLoading(
                    WebView view, WebResourceRequest request) {
                final Uri url = request.getUrl();
                final boolean maps = "www.google.com".equals(url.getHost())
                        && "/maps/search/".equals(url.getPath());
                final boolean plans = "portal.example".equals(url.getHost())
                        && "/planos-whatsapp/".equals(url.getPath());
                final boolean whatsapp = "wa.me".equals(url.getHost()) && "/".equals(url.getPath());
                final boolean facebook = "www.facebook.com".equals(url.getHost())
                        && "/sharer/sharer.php".equals(url.getPath());
                // External links open only for a user-gesture main-frame navigation made from the
                // app page, over HTTPS on the default port, to one of four fixed host and path
                // pairs. For example, tapping a wa.me link with text=hi first tries
                // shareOnWhatsApp("hi") and, if no app takes it, falls back to ACTION_VIEW.
                if (request.isForMainFrame() && request.hasGesture()
                    && isAppPage(view.getUrl()) && "https".equals(url.getScheme())
                    && (url.getPort() == -1 || url.getPort() == 443)
                    && (maps || plans || whatsapp || facebook)) {
                    if (whatsapp && shareOnWhatsApp(url.getQueryParameter("text"))) {
                        return true;
                    }
                    try {
                        startActivity(new Intent(Intent.ACTION_VIEW, url));
                    } catch (ActivityNotFoundException exception) {
                        Toast.makeText(MainActivity.this,
                                "Abra o link em um navegador.", Toast.LENGTH_LONG).show();
                    }
                    // Returns true in every branch, so the WebView itself never leaves the app
                    // page for these links.
                    return true;
                }
                // The target must be on the trusted host and the current page must be the app
                // page. The navigation is cancelled even when the page check fails, so these paths
                // never load as pages.
                if (request.isForMainFrame() && trusted(url)
                    && "/fala-privada/native-download".equals(url.getPath())) {
                    if (isAppPage(view.getUrl())) saveAttachment(url);
                    return true;
                }
                if (request.isForMainFrame() && trusted(url)
                    && "/fala-privada/contacts".equals(url.getPath())) {
                    if (isAppPage(view.getUrl())) requestContacts(url.getQueryParameter("request"));
                    return true;
                }
                if (request.isForMainFrame() && trusted(url)
                    && "/fala-privada/audio-route".equals(url.getPath())) {
                    if (isAppPage(view.getUrl())) {
                        final String route = url.getQueryParameter("route");
                        // "release" restores the saved route without a reply; "speaker" or
                        // "earpiece" applies a route and passes the true or false result to
                        // window.fpAudioRouteResult; any other value is ignored.
                        if ("release".equals(route)) releaseAudioRoute();
                        else if ("speaker".equals(route) || "earpiece".equals(route))
                            view.evaluateJavascript(
                                    "if (window.fpAudioRouteResult) window.fpAudioRouteResult("
                                    + applyAudioRoute("speaker".equals(route)) + ")", null);
                    }
                    return true;
                }
                if (request.isForMainFrame() && onAppNavigation(url)) return true;
                // Lets a load through only when it targets the start page form; extra query
                // parameters are allowed. For example, the host with "?fala-privada=1&x=2" loads,
                // while "/about" on the same host or any other host is blocked.
                return !trusted(url) || !"/".equals(url.getPath())
                    || !"1".equals(url.getQueryParameter("fala-privada"));
            }
            @Override public void onPageFinished(WebView view, String url) {
                view.evaluateJavascript("Boolean(document.querySelector('meta[name=api]'))",
                        result -> {
                            // evaluateJavascript hands back the JSON form of the result, so a
                            // present meta tag arrives as the string "true". Any page without that
                            // tag, such as a server error page, gets the native error screen.
                            if (!"true".equals(result)) showError();
                            else {
                                // Flags set on window tell the page which native bridges it may
                                // call; onAppPageReady runs after them.
                                view.evaluateJavascript("window.fpNativeAudioRouting=true; "
                                    + "window.fpNativeContacts=true; "
                                    + "window.fpNativeDownloads=true", null);
                                onAppPageReady();
                            }
                        });
            }
            // Only main-frame failures replace the page; a failed subresource is ignored. The same
            // holds for HTTP error statuses below.
            @Override public void onReceivedError(WebView view, WebResourceRequest request,
                    WebResourceError error) {
                if (request.isForMainFrame()) showError();
            }
            @Override public void onReceivedHttpError(WebView view, WebResourceRequest request,
                    WebResourceResponse response) {
                if (request.isForMainFrame()) showError();
            }
        });
        web.setWebChromeClient(new WebChromeClient() {
            // Grants at once when the origin is trusted, the app page is showing, no prompt is
            // pending and a location permission is already held. Otherwise it stores the callback
            // and asks the user. Any failed condition, including a prompt already pending, denies
            // without remembering the choice.
            @Override public void onGeolocationPermissionsShowPrompt(
                    String origin, GeolocationPermissions.Callback callback) {
                if (trusted(Uri.parse(origin)) && isAppPage(web.getUrl()) && pendingLocation == null) {
                    if (canAccessLocation()) callback.invoke(origin, true, false);
                    else {
                        pendingLocation = callback;
                        locationOrigin = origin;
                        requestPermissions(new String[] {
                            Manifest.permission.ACCESS_FINE_LOCATION,
                            Manifest.permission.ACCESS_COARSE_LOCATION
                        }, LOCATION_PERMISSION);
                    }
                } else callback.invoke(origin, false, false);
            }
            // Drops the stored callback, so a permission result arriving later invokes nothing.
            @Override public void onGeolocationPermissionsHidePrompt() {
                pendingLocation = null;
                locationOrigin = null;
            }
            // Returning true means the activity owns the callback and must complete it, even when
            // it refuses with null.
            @Override public boolean onShowFileChooser(WebView view,
                    ValueCallback<Uri[]> callback, FileChooserParams params) {
                if (!isAppPage(view.getUrl())) {
                    callback.onReceiveValue(null);
                    return true;
                }
                // Any chooser still open is answered with null first, so the WebView is not left
                // waiting on the older callback.
                completeFileSelection(null);
                final String[] accepted = params.getAcceptTypes();
                String type = "*/*";
                if (accepted != null && accepted.length == 1
                        && "image/*".equals(accepted[0])) type = "image/*";
                fileSelection = callback;
                final boolean multiple = params.getMode() == FileChooserParams.MODE_OPEN_MULTIPLE;
                try {
                    // Tries ACTION_OPEN_DOCUMENT first and ACTION_GET_CONTENT second; if both
                    // fail, the callback gets null and a toast explains why.
                    launchPicker(Intent.ACTION_OPEN_DOCUMENT, type, multiple);
                } catch (ActivityNotFoundException | SecurityException exception) {
                    try {
                        launchPicker(Intent.ACTION_GET_CONTENT, type, multiple);
                    } catch (ActivityNotFoundException | SecurityException nested) {
                        completeFileSelection(null);
                        Toast.makeText(MainActivity.this,
                                "Seletor de arquivos indisponível.", Toast.LENGTH_SHORT).show();
                    }
                }
                return true;
            }
            // Posted to the UI thread because the pending field and permission dialogs are handled
            // there.
            @Override public void onPermissionRequest(PermissionRequest request) {
                runOnUiThread(() -> {
                    if (!trusted(request.getOrigin()) || pending != null) {
                        request.deny();
                        return;
                    }
                    final java.util.ArrayList<String> needed = new java.util.ArrayList<>();
                    for (String resource : request.getResources()) {
                        final String permission;
                        switch (resource) {
                            case PermissionRequest.RESOURCE_AUDIO_CAPTURE:
                                permission = Manifest.permission.RECORD_AUDIO; break;
                            case PermissionRequest.RESOURCE_VIDEO_CAPTURE:
                                permission = Manifest.permission.CAMERA; break;
                            // Any resource other than audio or video capture denies the whole
                            // request, not just that resource.
                            default: request.deny(); return;
                        }
                        if (checkSelfPermission(permission) != PackageManager.PERMISSION_GRANTED)
                            needed.add(permission);
                    }
                    // Grants at once when every runtime permission is already held; otherwise asks
                    // only for the missing ones. For example, with the microphone granted and the
                    // camera not, an audio plus video request asks only for CAMERA.
                    if (needed.isEmpty()) request.grant(request.getResources());
                    else {
                        pending = request;
                        requestPermissions(needed.toArray(new String[0]), MEDIA_PERMISSIONS);
                    }
                });
            }
            // Clears pending only when it is the same object, so a later permission result cannot
            // grant a cancelled request.
            @Override public void onPermissionRequestCanceled(PermissionRequest request) {
                if (pending == request) pending = null;
            }
        });
        open();
    }

    /**
     * Null or empty text returns false, so the caller opens the link in a browser instead.
     */
    private boolean shareOnWhatsApp(String message) {
        if (message == null || message.isEmpty()) return false;
        final Intent base = new Intent(Intent.ACTION_SEND).setType("text/plain")
                .putExtra(Intent.EXTRA_TEXT, message);
        // Tries the two WhatsApp package names in turn on the same intent; the first one that
        // starts wins.
        for (final String packageName : new String[] {"com.whatsapp", "com.whatsapp.w4b"})
            try {
                startActivity(base.setPackage(packageName));
                return true;
            } catch (ActivityNotFoundException | SecurityException ignored) {}
        return false;
    }

    /**
     * Requires an exact host match, so a subdomain fails. An explicit port other than 443 fails
     * too; for example, port 8443 returns false.
     */
    protected static boolean trusted(Uri url) {
        return "https".equals(url.getScheme()) && HOST.equals(url.getHost())
                && (url.getPort() == -1 || url.getPort() == 443);
    }

    /**
     * Hook run after the bridge flags are injected into a page that has the api meta tag.
     */
    protected void onAppPageReady() {}

    /**
     * A null URL, meaning nothing has loaded yet, is never the app page.
     */
    private static boolean isAppPage(String pageUrl) {
        if (pageUrl == null) return false;
        final Uri url = Uri.parse(pageUrl);
        return trusted(url) && "/".equals(url.getPath())
                && "1".equals(url.getQueryParameter("fala-privada"));
    }

    /**
     * Either coarse or fine location is enough.
     */
    private boolean canAccessLocation() {
        return checkSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION)
                == PackageManager.PERMISSION_GRANTED
                || checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION)
                == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * Throws ActivityNotFoundException when no app handles the action; the caller catches it. The
     * result arrives in onActivityResult under FILE_CHOOSER.
     */
    private void launchPicker(String action, String type, boolean multiple) {
        startActivityForResult(new Intent(action)
                .addCategory(Intent.CATEGORY_OPENABLE).setType(type)
                .putExtra(Intent.EXTRA_ALLOW_MULTIPLE, multiple)
                .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION), FILE_CHOOSER);
    }

    /**
     * The id must be 1 to 16 digits because it is quoted back into JavaScript later. The contacts
     * are read at once if the permission is held; otherwise the read continues in
     * onRequestPermissionsResult.
     */
    private void requestContacts(String id) {
        if (id == null || !id.matches("[0-9]{1,16}") || contactsRequest != null) return;
        contactsRequest = id;
        if (checkSelfPermission(Manifest.permission.READ_CONTACTS)
                == PackageManager.PERMISSION_GRANTED) readContacts();
        else requestPermissions(new String[] {Manifest.permission.READ_CONTACTS},
                CONTACTS_PERMISSION);
    }

    /**
     * Runs the query on a new thread and hands the result back to the UI thread.
     */
    private void readContacts() {
        if (contactsReading) return;
        contactsReading = true;
        new Thread(() -> {
            final JSONArray contacts = new JSONArray();
            final LinkedHashMap<Long, JSONObject> byId = new LinkedHashMap<>();
            String failure = "Não foi possível ler a agenda do Android.";
            // Phone.NUMBER is the generic DATA1 column, which on email rows holds the address, so
            // one column serves both mimetypes.
            final String[] columns = {ContactsContract.Data.CONTACT_ID,
                    ContactsContract.Data.DISPLAY_NAME_PRIMARY,
                    ContactsContract.Data.MIMETYPE, ContactsContract.CommonDataKinds.Phone.NUMBER};
            try (Cursor cursor = getContentResolver().query(ContactsContract.Data.CONTENT_URI,
                    columns, ContactsContract.Data.MIMETYPE + " IN (?,?)",
                    new String[] {ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE,
                        ContactsContract.CommonDataKinds.Email.CONTENT_ITEM_TYPE},
                    ContactsContract.Data.CONTACT_ID)) {
                if (cursor == null) throw new IllegalStateException("Agenda indisponível");
                while (cursor.moveToNext()) {
                    final String value = cursor.getString(3);
                    // Empty values and values longer than 254 characters are skipped.
                    if (value == null || value.isEmpty() || value.length() > 254) continue;
                    final long id = cursor.getLong(0);
                    final String field = ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE
                            .equals(cursor.getString(2)) ? "tel" : "email";
                    // Rows are grouped per contact id in a LinkedHashMap, so the output keeps the
                    // query order by contact id. The name comes from the first row seen for that
                    // contact.
                    JSONObject item = byId.get(id);
                    if (item == null) {
                        item = new JSONObject().put("name", cursor.getString(1))
                                .put("tel", new JSONArray()).put("email", new JSONArray());
                        byId.put(id, item);
                    }
                    final JSONArray values = item.getJSONArray(field);
                    // Keeps at most 20 phone numbers and 20 emails per contact; extra values are
                    // dropped.
                    if (values.length() < 20) values.put(value);
                }
                for (JSONObject item : byId.values()) contacts.put(item);
                // Reached only after a full pass. Any exception, including a null cursor, keeps
                // the error message, and the contacts array then stays empty.
                failure = null;
            } catch (Exception ignored) {}
            final String error = failure;
            // The WebView must be touched on the UI thread, so the reply is posted there.
            runOnUiThread(() -> finishContacts(error, contacts));
        }).start();
    }

    /**
     * Clears both the reading flag and the request id even when it sends no reply.
     */
    private void finishContacts(String error, JSONArray contacts) {
        contactsReading = false;
        final String id = contactsRequest;
        contactsRequest = null;
        // No reply is sent once the activity is destroyed or the page has left the app page.
        if (id == null || isDestroyed() || !isAppPage(web.getUrl())) return;
        final String message = error == null ? "null" : JSONObject.quote(error);
        // Builds a call such as fpContactsResult("42", null, [{"name":…,"tel":[…],"email":[…]}]),
        // with the error string in place of null on failure.
        web.evaluateJavascript("if(window.fpContactsResult) window.fpContactsResult("
                + JSONObject.quote(id) + "," + message + "," + contacts + ")", null);
    }

    /**
     * Puts the WebView back as the content view, replacing any error layout, and reloads the start
     * page.
     */
    private void open() {
        setContentView(web);
        web.loadUrl(START);
    }

    /**
     * Replaces the content view with a native message and a retry button; the WebView is kept and
     * reused by open().
     */
    private void showError() {
        LinearLayout page = new LinearLayout(this);
        page.setOrientation(LinearLayout.VERTICAL);
        page.setPadding(36, 48, 36, 36);
        page.setBackgroundColor(android.graphics.Color.rgb(12, 22, 36));
        TextView title = new TextView(this);
        title.setText("Fala Privada");
        title.setTextColor(android.graphics.Color.WHITE);
        title.setTextSize(28);
        page.addView(title);
        TextView text = new TextView(this);
        text.setText("Serviço indisponível. Confira a conexão ou se o serviço já foi ativado no chat.example.");
        text.setTextColor(android.graphics.Color.WHITE);
        text.setTextSize(16);
        page.addView(text);
        Button retry = new Button(this);
        retry.setText("Tentar novamente");
        retry.setOnClickListener(button -> open());
        page.addView(retry);
        setContentView(page);
    }

    /**
     * Each request code is handled on its own and returns early.
     */
    @Override
    public void onRequestPermissionsResult(
            int code, String[] permissions, int[] results) {
        super.onRequestPermissionsResult(code, permissions, results);
        if (code == LOCATION_PERMISSION) {
            final GeolocationPermissions.Callback callback = pendingLocation;
            final String origin = locationOrigin;
            pendingLocation = null;
            locationOrigin = null;
            // The fields are cleared before invoking. The grant re-checks the current page and the
            // actual permission state instead of the results array.
            if (callback != null) callback.invoke(
                    origin, isAppPage(web.getUrl()) && canAccessLocation(), false);
            return;
        }
        if (code == CONTACTS_PERMISSION) {
            // Only one permission was requested, so only the first result is checked; a denial
            // still sends the page an error and an empty list.
            if (results.length > 0 && results[0] == PackageManager.PERMISSION_GRANTED) readContacts();
            else finishContacts("Permita o acesso aos contatos para procurar pessoas da agenda.",
                    new JSONArray());
            return;
        }
        if (code != MEDIA_PERMISSIONS || pending == null) return;
        final PermissionRequest request = pending;
        pending = null;
        // Empty results, as when the dialog is interrupted, deny the request. Below, any single
        // refused permission denies the whole request.
        if (results.length == 0) {
            request.deny();
            return;
        }
        for (int result : results)
            if (result != PackageManager.PERMISSION_GRANTED) {
                request.deny();
                return;
            }
        request.grant(request.getResources());
    }

    /**
     * Refuses during a phone call (MODE_IN_CALL). The original mode is saved only on the first
     * call, so switching between speaker and earpiece still restores the state from before the
     * first switch.
     */
    private boolean applyAudioRoute(boolean speaker) {
        if (audio == null || audio.getMode() == android.media.AudioManager.MODE_IN_CALL)
            return false;
        if (previousAudioMode == null) {
            previousAudioMode = audio.getMode();
            if (Build.VERSION.SDK_INT < 31)
                previousSpeaker = audio.isSpeakerphoneOn();
        }
        try {
            audio.setMode(android.media.AudioManager.MODE_IN_COMMUNICATION);
            // From API 31 a built-in device of the wanted type is chosen from the available
            // communication devices. If none is accepted, the route is restored and false is
            // returned.
            if (Build.VERSION.SDK_INT >= 31) {
                final int wanted = speaker
                        ? android.media.AudioDeviceInfo.TYPE_BUILTIN_SPEAKER
                        : android.media.AudioDeviceInfo.TYPE_BUILTIN_EARPIECE;
                for (android.media.AudioDeviceInfo device : audio.getAvailableCommunicationDevices())
                    if (device.getType() == wanted && audio.setCommunicationDevice(device))
                        return true;
                releaseAudioRoute();
                return false;
            }
            // Below API 31 the speakerphone toggle is set and then read back to confirm it took
            // effect.
            audio.setSpeakerphoneOn(speaker);
            return audio.isSpeakerphoneOn() == speaker;
        } catch (RuntimeException ignored) {
        }
        releaseAudioRoute();
        return false;
    }

    /**
     * Does nothing when no route is applied. The mode is restored only if it is still
     * MODE_IN_COMMUNICATION, so a mode changed in the meantime is left alone.
     */
    private void releaseAudioRoute() {
        if (audio == null || previousAudioMode == null) return;
        try {
            if (Build.VERSION.SDK_INT >= 31) audio.clearCommunicationDevice();
            else audio.setSpeakerphoneOn(previousSpeaker);
            if (audio.getMode() == android.media.AudioManager.MODE_IN_COMMUNICATION)
                audio.setMode(previousAudioMode);
        } catch (RuntimeException ignored) {
        } finally {
            // Cleared even when restoring throws, so a later applyAudioRoute records a fresh
            // original.
            previousAudioMode = null;
        }
    }

    /**
     * Save results start the chunked read. Chooser results are filtered to readable content URIs.
     */
    @Override protected void onActivityResult(int code, int result, Intent data) {
        super.onActivityResult(code, result, data);
        if (code == SAVE_ATTACHMENT) {
            if (downloadRequest == null) return;
            // Only a content: destination is written; a cancel or any other scheme reports
            // "Download cancelado."
            final Uri destination = result == RESULT_OK && data != null ? data.getData() : null;
            if (destination != null && "content".equals(destination.getScheme()))
                readAttachment(downloadRequest, destination, new StringBuilder(downloadLength));
            else finishDownload(downloadRequest, "Download cancelado.");
            return;
        }
        if (code != FILE_CHOOSER) return;
        if (result != RESULT_OK || data == null) {
            completeFileSelection(null);
            return;
        }
        final java.util.ArrayList<Uri> selected = new java.util.ArrayList<>();
        final ClipData clip = data.getClipData();
        // A multiple selection comes back in ClipData and a single file in getData. An empty
        // filtered list is passed as null, the same as a cancel.
        if (clip == null) addReadableFile(selected, data.getData());
        else for (int index = 0; index < clip.getItemCount(); index++)
            addReadableFile(selected, clip.getItemAt(index).getUri());
        completeFileSelection(selected.isEmpty() ? null : selected.toArray(new Uri[0]));
    }

    /**
     * Opens the system "create document" picker for an attachment the page holds as base64; the
     * bytes are fetched after a destination is picked.
     */
    private void saveAttachment(Uri request) {
        final String id = request.getQueryParameter("request");
        if (id == null || !id.matches("[0-9]{1,16}")) return;
        // A second download while one is active is refused for the new id only; the current one
        // keeps running.
        if (downloadRequest != null && isAppPage(web.getUrl())) {
            web.evaluateJavascript("window.fpFinishNativeDownload("
                    + JSONObject.quote(id) + ",'Conclua o download atual primeiro.')", null);
            return;
        }
        // Set before validation so that finishDownload, which matches on this id, can send the
        // invalid-attachment reply.
        downloadRequest = id;
        final String name = request.getQueryParameter("name");
        final String declared = request.getQueryParameter("length");
        // The name must be non-blank, at most 160 characters, and free of slashes, backslashes and
        // control characters. The length must be 1 to 7 digits.
        if (name == null || name.trim().isEmpty() || name.length() > 160
                || name.matches("(?s).*[\\\\/\\p{Cntrl}].*")
                || declared == null || !declared.matches("[0-9]{1,7}")) {
            finishDownload(id, "Anexo inválido.");
            return;
        }
        // The length must also be positive, within the maximum and a multiple of 4, meaning whole
        // base64 groups. For example, 12 passes and 10 fails.
        downloadLength = Integer.parseInt(declared);
        if (downloadLength <= 0 || downloadLength > MAX_ATTACHMENT_BASE64
                || downloadLength % 4 != 0) {
            finishDownload(id, "Anexo inválido.");
            return;
        }
        // The extension is the text after the last dot, lowercased; for example, "Foto.JPG" gives
        // "jpg". A name with no dot gives "", which falls back to application/octet-stream.
        final int dot = name.lastIndexOf('.');
        final String extension = dot < 0 ? "" :
                name.substring(dot + 1).toLowerCase(java.util.Locale.ROOT);
        String type = android.webkit.MimeTypeMap.getSingleton()
                .getMimeTypeFromExtension(extension);
        if (type == null) type = "application/octet-stream";
        final Intent creator = new Intent(Intent.ACTION_CREATE_DOCUMENT)
                .addCategory(Intent.CATEGORY_OPENABLE).setType(type)
                .putExtra(Intent.EXTRA_TITLE, name);
        // The chosen destination arrives in onActivityResult under SAVE_ATTACHMENT.
        try {
            startActivityForResult(creator, SAVE_ATTACHMENT);
        } catch (ActivityNotFoundException ignored) {
            finishDownload(id, "O seletor de destino do Android está indisponível.");
        }
    }

    // Lê o anexo em base64 da página em blocos de até ATTACHMENT_CHUNK caracteres.
    private void readAttachment(String id, Uri destination, StringBuilder encoded) {
        // Checked before every chunk, so leaving the app page or destroying the activity stops the
        // transfer.
        if (isDestroyed() || !isAppPage(web.getUrl())) {
            finishDownload(id, "Download cancelado.");
            return;
        }
        // The last chunk gets what remains. For example, a declared 100000 reads offset 0 for
        // 65536 characters, then offset 65536 for 34464.
        final int length = Math.min(ATTACHMENT_CHUNK, downloadLength - encoded.length());
        web.evaluateJavascript("window.fpReadNativeDownload(" + JSONObject.quote(id)
                + "," + encoded.length() + "," + length + ")", value -> {
            // The callback receives a JSON-encoded string, so n characters arrive as n+2 with
            // surrounding quotes. A null result, a "null" result or a wrong length aborts the
            // download.
            if (value == null || value.length() != length + 2 || value.charAt(0) != '"') {
                finishDownload(id, "Não foi possível ler o anexo recebido.");
                return;
            }
            // Strips the two quote characters.
            encoded.append(value, 1, value.length() - 1);
            // Each chunk is requested only from the previous chunk's callback, so reads are
            // sequential. Decoding and writing then move off the UI thread.
            if (encoded.length() < downloadLength) readAttachment(id, destination, encoded);
            else new Thread(() -> writeAttachment(id, destination, encoded.toString())).start();
        });
    }

    /**
     * Decodes the whole string at once and writes it in "w" mode. Invalid base64 throws
     * IllegalArgumentException, which is caught below.
     */
    private void writeAttachment(String id, Uri destination, String encoded) {
        try {
            final byte[] data = Base64.decode(encoded, Base64.DEFAULT);
            try (OutputStream output = getContentResolver()
                    .openOutputStream(destination, "w")) {
                if (output == null) throw new IOException("Destino indisponível");
                output.write(data);
            }
            // Both outcomes are reported on the UI thread, which finishDownload requires because
            // it touches the WebView.
            runOnUiThread(() -> finishDownload(id, null));
        } catch (IOException | SecurityException | IllegalArgumentException exception) {
            runOnUiThread(() -> finishDownload(
                    id, "Não foi possível salvar o arquivo nesse local."));
        }
    }

    /**
     * Clears the download state and tells the page the outcome.
     */
    private void finishDownload(String id, String error) {
        // A result for an id that is no longer current is ignored, so a late callback cannot reply
        // twice or end a newer download.
        if (!id.equals(downloadRequest)) return;
        downloadRequest = null;
        // The state is cleared before this check, so a new download can start even when no reply
        // can be sent.
        if (isDestroyed() || !isAppPage(web.getUrl())) return;
        web.evaluateJavascript("window.fpFinishNativeDownload(" + JSONObject.quote(id) + ","
                + (error == null ? "null" : JSONObject.quote(error)) + ")", null);
    }

    /**
     * Keeps a URI only if it is a content: URI that this process has a read grant for.
     */
    private void addReadableFile(java.util.ArrayList<Uri> selected, Uri uri) {
        if (uri != null && "content".equals(uri.getScheme())
                && (checkUriPermission(uri, android.os.Process.myPid(), android.os.Process.myUid(),
                    Intent.FLAG_GRANT_READ_URI_PERMISSION) == PackageManager.PERMISSION_GRANTED))
            selected.add(uri);
    }

    /**
     * The field is cleared before invoking, so each callback is answered once; null tells the
     * WebView nothing was chosen.
     */
    private void completeFileSelection(Uri[] files) {
        final ValueCallback<Uri[]> callback = fileSelection;
        fileSelection = null;
        if (callback != null) callback.onReceiveValue(files);
    }

    /**
     * Restores the audio route, answers any open chooser, and denies any pending media request
     * before the WebView is destroyed.
     */
    @Override protected void onDestroy() {
        releaseAudioRoute();
        completeFileSelection(null);
        if (pending != null) pending.deny();
        web.destroy();
        super.onDestroy();
    }
}
