/*
 * Hosts the app's web page and bridges it to native phone verification, Google login, push
 * registration and incoming-call handling. Call data arrives in intents and becomes callAction
 * with an absolute expiry. It is passed to the page through evaluateJavascript only once pageReady
 * is set and the current URL is the app page. The page reports back by navigating to special paths
 * handled in onAppNavigation. callTimer carries both the ring-polling and the expiry callbacks, so
 * every removeCallbacksAndMessages call stops both. The static focused and resumed fields let code
 * outside the activity check focus and reach the visible instance.
 */
package net.brilara.falaprivada;

import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.webkit.WebView;
import android.widget.Toast;

import com.google.firebase.FirebaseApp;
import com.google.firebase.messaging.FirebaseMessaging;

import org.json.JSONObject;

public final class PilotActivity extends MainActivity {
	/**
	 * Volatile so that isFocused sees the latest value from any thread.
	 */
	private static volatile boolean focused;
	/**
	 * The instance between onResume and onPause; it is only read inside posts to the main looper.
	 */
	private static PilotActivity resumed;
	private final Handler callTimer = new Handler(Looper.getMainLooper());
	private PhoneVerification phoneVerification;
	private GoogleLogin googleLogin;
	private Intent callAction;
	private AlertDialog callPrompt;
	/**
	 * Set once the base class reports the app page as loaded; every JavaScript push waits for it.
	 */
	private boolean pageReady;
	/**
	 * Records whether the lock-screen flags are on, so clearCallWindow resets them only when
	 * needed.
	 */
	private boolean callOverLock;
	private boolean onboardingStarted;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Notification channels are created on every launch, before any call intent is read.
		CallMessagingService.createIncomingChannel(this);
		CallMessagingService.createMessageChannel(this);
		googleLogin = new GoogleLogin(this);
		// A launch intent from a call is processed the same way as one delivered later to
		// onNewIntent.
		readCallAction(getIntent());
	}

	static boolean isFocused() {
		return focused;
	}

	static void refreshOpenConversation() {
		// Posting to the main looper lets this be called from any thread and reads resumed on the
		// thread that writes it.
		new Handler(Looper.getMainLooper()).post(() -> {
			PilotActivity activity = resumed;
			if (activity != null)
				activity.refreshMessages();
		});
	}

	static void refreshPushRegistration() {
		new Handler(Looper.getMainLooper()).post(() -> {
			PilotActivity activity = resumed;
			if (activity != null && activity.pageReady)
				activity.syncPushToken();
		});
	}

	private void refreshMessages() {
		if (pageReady && isAppPage())
			web.evaluateJavascript("if (typeof fpRefreshMessages === 'function') fpRefreshMessages()", null);
	}

	@Override
	protected void onAppPageReady() {
		pageReady = true;
		// Feature flags and the current foreground state are set before showHome, so the page
		// renders with them.
		web.evaluateJavascript("window.fpNativePhone=true; window.fpNativeCalls=true; window.fpNativeChatAcks=true; window.fpNativeChatAlert=2; window.fpNativeChatForeground="
			+ (resumed == this) + "; if (typeof showHome === 'function') showHome()", null);
		web.evaluateJavascript("if (typeof fpShowGoogleLogin === 'function') fpShowGoogleLogin()", null);
		// Push registration and any call action stored before the page loaded are delivered now.
		FirebaseMessaging.getInstance().subscribeToTopic("fastcall_android_updates");
		syncPushToken();
		refreshCalls();
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		// setIntent makes getIntent return this newer intent.
		setIntent(intent);
		readCallAction(intent);
	}

	@Override
	protected void onResume() {
		super.onResume();
		resumed = this;
		setChatForeground(true);
		refreshMessages();
		// The push token is sent again on each resume, but only after the page has loaded.
		if (pageReady)
			syncPushToken();
		refreshCalls();
	}

	@Override
	protected void onPause() {
		focused = false;
		// Clears resumed only if another instance has not already taken it.
		if (resumed == this)
			resumed = null;
		setChatForeground(false);
		super.onPause();
	}

	private void setChatForeground(boolean foreground) {
		if (pageReady && isAppPage())
			web.evaluateJavascript("window.fpNativeChatForeground=" + foreground
				+ "; if (typeof fpChatVisibilityChanged === 'function') fpChatVisibilityChanged()", null);
	}

	private void readCallAction(Intent intent) {
		String callId = intent.getStringExtra(CallMessagingService.CALL);
		String nonce = intent.getStringExtra(CallMessagingService.NONCE);
		// A remaining time of 0 means the call is not acted on, and the intent is ignored.
		long remaining = CallMessagingService.remaining(this, callId, nonce);
		if (remaining == 0L)
			return;
		String mode = intent.getStringExtra(CallMessagingService.MODE);
		if ("show".equals(mode)) {
			// A newer ring replaces any prompt that is still open.
			if (callPrompt != null)
				callPrompt.dismiss();
			setCallOverLock(true);
			String name = intent.getStringExtra(CallMessagingService.CALLER_NAME);
			callPrompt = new AlertDialog.Builder(this)
				.setTitle(intent.getBooleanExtra("incoming_video", false) ? "Videochamada recebida" : "Chamada recebida")
				.setMessage(name == null || name.isEmpty() ? null : name)
				.setPositiveButton("Atender", (dialog, button) -> selectCallAction(intent, "answer"))
				.setNegativeButton("Recusar", (dialog, button) -> selectCallAction(intent, "decline"))
				.setOnCancelListener(dialog -> clearCallWindow())
				.create();
			callPrompt.show();
			// Earlier timers are dropped first so only one poll runs; it rechecks every 500 ms
			// while the prompt shows and closes the prompt once remaining reaches 0.
			callTimer.removeCallbacksAndMessages(null);
			callTimer.postDelayed(new Runnable() {
				@Override
				public void run() {
					if (callPrompt == null || !callPrompt.isShowing())
						return;
					if (CallMessagingService.remaining(PilotActivity.this, callId, nonce) > 0L)
						callTimer.postDelayed(this, RING_INTERVAL);
					else
						clearCallWindow();
				}
			}, RING_INTERVAL);
		} else if ("answer".equals(mode) || "decline".equals(mode)) {
			selectCallAction(intent, mode);
		}
	}

	private void selectCallAction(Intent intent, String mode) {
		String callId = intent.getStringExtra(CallMessagingService.CALL);
		long remaining = CallMessagingService.remaining(this, callId, intent.getStringExtra(CallMessagingService.NONCE));
		if (remaining == 0L) {
			clearCallWindow();
			return;
		}
		if (callPrompt != null) {
			callPrompt.dismiss();
			callPrompt = null;
		}
		callTimer.removeCallbacksAndMessages(null);
		// Remaining time becomes an absolute deadline, for example 20000 ms left at clock time T
		// gives EXPIRES T+20000, so later refreshCalls calls send the same deadline.
		callAction = new Intent(intent)
			.putExtra(CallMessagingService.MODE, mode)
			.putExtra(CallMessagingService.EXPIRES, System.currentTimeMillis() + remaining);
		// Only answering keeps a connecting dialog and the lock-screen flags; a decline goes
		// straight to the page.
		if ("answer".equals(mode)) {
			callPrompt = new AlertDialog.Builder(this)
				.setTitle("Conectando chamada…")
				.setOnCancelListener(dialog -> clearCallWindow())
				.create();
			callPrompt.show();
			setCallOverLock(true);
		}
		CallMessagingService.dismissAlert(this, callId);
		// If the page never takes over, the action is dropped once the call's remaining time has
		// passed.
		callTimer.postDelayed(() -> {
			if (callAction != null)
				clearCallWindow();
		}, remaining);
		// When the page is not ready, refreshCalls returns early and onAppPageReady or onResume
		// delivers the action later.
		refreshCalls();
	}

	private void refreshCalls() {
		if (callAction == null || !pageReady || !isAppPage())
			return;
		String callId = callAction.getStringExtra(CallMessagingService.CALL);
		String mode = callAction.getStringExtra(CallMessagingService.MODE);
		long expires = callAction.getLongExtra(CallMessagingService.EXPIRES, 0L);
		// JSONObject.quote turns the strings into quoted JavaScript literals; expires is inserted
		// as a number.
		web.evaluateJavascript("typeof fpNativeCallAction === 'function' && fpNativeCallAction("
			+ JSONObject.quote(callId) + "," + JSONObject.quote(mode) + "," + expires + ")", value -> {});
	}

	@SuppressWarnings("deprecation")
	private void setCallOverLock(boolean active) {
		callOverLock = active;
		// API 27 and newer use the activity methods; older releases fall back to the window flags.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O_MR1) {
			setShowWhenLocked(active);
			setTurnScreenOn(active);
		} else if (active) {
			getWindow().addFlags(WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON
				| WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED);
		} else {
			getWindow().clearFlags(WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON
				| WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED);
		}
	}

	/**
	 * Each step checks its own state, so repeated calls do no extra work.
	 */
	private void clearCallWindow() {
		callAction = null;
		callTimer.removeCallbacksAndMessages(null);
		if (callPrompt != null) {
			callPrompt.dismiss();
			callPrompt = null;
		}
		if (callOverLock)
			setCallOverLock(false);
	}

	@Override
	protected void onDestroy() {
		if (googleLogin != null)
			googleLogin.cancel();
		clearCallWindow();
		super.onDestroy();
	}

	@Override
	protected boolean onAppNavigation(Uri uri) {
		// Returns true for intercepted URLs and false to let the base class handle the navigation;
		// nothing is intercepted unless the current page is the app page and trusted accepts the
		// target.
		if (!isAppPage() || !trusted(uri))
			return false;
		if ("/".equals(uri.getPath())
			&& ("fastcall".equals(uri.getQueryParameter("baixar-fala-privada"))
				|| "1".equals(uri.getQueryParameter("baixar-fastcall")))) {
			// Download links open outside the WebView; if no app can view them, a toast is shown
			// instead.
			try {
				startActivity(new Intent(Intent.ACTION_VIEW, uri));
			} catch (ActivityNotFoundException missing) {
				Toast.makeText(this, "Abra a página de download em um navegador.", Toast.LENGTH_LONG).show();
			}
			return true;
		}
		if ("/fala-privada/native-call-state".equals(uri.getPath())) {
			String state = uri.getQueryParameter("state");
			// connecting closes the prompt but keeps callAction and its expiry timer; connected
			// drops the action and timers but leaves the lock-screen flags; finished and declined
			// clear everything, and a decline also sends the task to the background.
			if ("connecting".equals(state) && callPrompt != null && callAction != null) {
				callPrompt.dismiss();
				callPrompt = null;
			} else if ("connected".equals(state) && callAction != null
				&& "answer".equals(callAction.getStringExtra(CallMessagingService.MODE))) {
				callAction = null;
				callTimer.removeCallbacksAndMessages(null);
			} else if ("finished".equals(state)) {
				clearCallWindow();
			} else if ("declined".equals(state)) {
				clearCallWindow();
				moveTaskToBack(true);
			}
			return true;
		}
		if ("/fala-privada/native-call-alert".equals(uri.getPath())) {
			String callId = uri.getQueryParameter("call");
			String signal = uri.getQueryParameter("action");
			if (CallMessagingService.validCallId(callId)) {
				if ("stop".equals(signal)) {
					CallMessagingService.dismissAlert(this, callId);
				} else if ("ring".equals(signal) && CallMessagingService.isForeground(this)) {
					String seconds = uri.getQueryParameter("seconds");
					// A ring is shown only while isForeground holds, and seconds has at most two
					// digits, so it lasts up to 99 s; for example, seconds=30 passes 30000 ms.
					if (seconds != null && seconds.matches("[0-9]{1,2}"))
						CallMessagingService.showIncoming(this, callId, "1".equals(uri.getQueryParameter("video")),
							Long.parseLong(seconds) * 1000L, uri.getQueryParameter("name"));
				}
			}
			return true;
		}
		if ("/fala-privada/native-notification-settings".equals(uri.getPath())) {
			// Opens the channel's settings when mayNotify is true, otherwise the app-wide
			// notification settings.
			Intent intent = new Intent(CallMessagingService.mayNotify(this)
				? Settings.ACTION_CHANNEL_NOTIFICATION_SETTINGS : Settings.ACTION_APP_NOTIFICATION_SETTINGS);
			intent.putExtra(Settings.EXTRA_APP_PACKAGE, getPackageName());
			intent.putExtra(Settings.EXTRA_CHANNEL_ID, CallMessagingService.CHANNEL);
			startActivity(intent);
			return true;
		}
		if ("/fala-privada-login-google".equals(uri.getPath())) {
			String request = uri.getQueryParameter("request");
			// The numeric request id is echoed back with the result; token or failure is sent as
			// null when absent.
			if (request != null && request.matches("[0-9]{1,16}"))
				googleLogin.open((token, failure) -> {
					if (isAppPage())
						web.evaluateJavascript("if (typeof fpReceiveGoogleLogin === 'function') fpReceiveGoogleLogin("
							+ JSONObject.quote(request) + ","
							+ (token == null ? "null" : JSONObject.quote(token)) + ","
							+ (failure == null ? "null" : JSONObject.quote(failure)) + ")", null);
				});
			return true;
		}
		if ("/fala-privada-confirmar-telefone".equals(uri.getPath())) {
			// Created once and reused, so its running flag blocks a second flow while one is open.
			if (phoneVerification == null)
				phoneVerification = new PhoneVerification(this, token -> {
					if (isAppPage())
						web.evaluateJavascript("if (typeof fpBindPhone === 'function') fpBindPhone("
							+ JSONObject.quote(token) + ")", null);
				});
			phoneVerification.open();
			return true;
		}
		return false;
	}

	private boolean isAppPage() {
		String current = web.getUrl();
		if (current == null)
			return false;
		Uri uri = Uri.parse(current);
		// Matches only a trusted URL with path / and the query fala-privada=1.
		return trusted(uri) && "/".equals(uri.getPath()) && "1".equals(uri.getQueryParameter("fala-privada"));
	}

	private void syncPushToken() {
		// Listeners bound to this activity are removed when it stops, so a late token is not
		// pushed to a stopped page.
		FirebaseMessaging.getInstance().getToken().addOnSuccessListener(this, token -> {
			if (!isAppPage())
				return;
			// If the page defines fpSyncPushToken it receives the project id and token; otherwise
			// both are left in globals and tick is run.
			String project = JSONObject.quote(FirebaseApp.getInstance().getOptions().getProjectId());
			String registration = JSONObject.quote(token);
			web.evaluateJavascript("if (typeof fpSyncPushToken === 'function') fpSyncPushToken("
				+ project + "," + registration + "); else { window.fpFirebaseProject=" + project
				+ ";window.fpPushToken=" + registration + ";if (typeof tick === 'function') void tick() }", null);
		}).addOnFailureListener(this, failure -> Log.w("FastcallPush",
			"O Firebase não retornou o registro do aparelho."));
	}

	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		super.onWindowFocusChanged(hasFocus);
		focused = hasFocus;
		// Onboarding starts at most once per instance, on the first focus gain after a WebView is
		// in the layout.
		if (hasFocus && !onboardingStarted && containsWebView(findViewById(android.R.id.content))) {
			onboardingStarted = true;
			FirstLaunchPermissions.show(this, () -> {});
		}
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] results) {
		// FirstLaunchPermissions gets the result first; only request codes it does not handle
		// reach the base class.
		if (!FirstLaunchPermissions.handleResult(this, requestCode, () -> {}))
			super.onRequestPermissionsResult(requestCode, permissions, results);
	}

	/**
	 * Depth-first search of the view tree for any WebView.
	 */
	private boolean containsWebView(View view) {
		if (view instanceof WebView)
			return true;
		if (!(view instanceof ViewGroup))
			return false;
		ViewGroup group = (ViewGroup) view;
		for (int i = 0; i < group.getChildCount(); i++)
			if (containsWebView(group.getChildAt(i)))
				return true;
		return false;
	}

	/**
	 * Polling period in milliseconds for the incoming-call prompt.
	 */
	private static final long RING_INTERVAL = 500L;
}
