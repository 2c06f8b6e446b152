/*
 * Plays the page asking PilotActivity for Google login and phone verification, then reads the ID
 * tokens that the activity returns in evaluated scripts. claims() pulls a token out of a reply and
 * decodes its payload, so the tests can check the email, audience and phone number claims. The
 * phone flow's dialogs are driven through ShadowAlertDialog, and the SMS code is read from the
 * log.
 */
package net.brilara.falaprivada;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.AlertDialog;
import android.util.Base64;
import android.widget.EditText;

import com.google.firebase.FirebaseApp;
import com.google.firebase.auth.FirebaseAuth;

import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

/** Google login and phone verification, asked for by the app page. */
public class SignInTest extends AppHarness {
  private static final String LOGIN = "https://chat.example/fala-privada-login-google?request=";

  private static JSONObject claims(String script) throws Exception {
    // Captures the first quoted argument after an optional numeric request id: ("7","h.p.s",null)
    // gives h.p.s, and a one-argument call ("h.p.s") matches too.
    final Matcher token = Pattern.compile("\\(\"?[0-9]*\"?,?\"([^\"]+)\"").matcher(script);
    assertTrue(script, token.find());
    // Decodes the second dot-separated part as URL-safe base64 and parses it as JSON.
    return new JSONObject(new String(Base64.decode(token.group(1).split("\\.")[1], Base64.URL_SAFE),
        StandardCharsets.UTF_8));
  }

  private void pageReady() {
    launch();
    pageFinished("true");
  }

  @Test
  public void googleLoginAnswersTheRequestWithAFirebaseToken() throws Exception {
    pageReady();
    navigate(LOGIN + "6", true);
    // With no Google account on the device, the request is answered with the open-failed message.
    assertTrue(lastScript("fpReceiveGoogleLogin(").endsWith(
        "(\"6\",null,\"Não foi possível abrir o login com Google.\")"));
    AccountManager.get(app).addAccountExplicitly(new Account("ana@example.com", "com.google"), null, null);
    // Both requests are sent before idling, yet only request 7 gets a reply, so request 8, made
    // while 7 was in progress, gets none.
    for (String request : new String[] {"7", "8"})
      client().shouldOverrideUrlLoading(activity.web, new Request(LOGIN + request, true));
    idle();
    final List<String> replies = scripts("fpReceiveGoogleLogin(");
    assertEquals(2, replies.size());
    assertTrue(replies.get(1).contains("fpReceiveGoogleLogin(\"7\",\"") && replies.get(1).endsWith(",null)"));
    final JSONObject token = claims(replies.get(1));
    assertEquals("ana@example.com", token.getString("email"));
    assertEquals("fastcall-app", token.getString("aud"));
    // The separately named Firebase instance is left signed out after the login.
    assertNull(FirebaseAuth.getInstance(FirebaseApp.getInstance("FastcallGoogleLogin")).getCurrentUser());
    // A non-numeric request id gets no reply.
    navigate(LOGIN + "x7", true);
    assertEquals(2, scripts("fpReceiveGoogleLogin(").size());
  }

  @Test
  public void phoneVerificationBindsTheVerifiedNumber() throws Exception {
    pageReady();
    assertTrue(navigate("https://chat.example/fala-privada-confirmar-telefone", true));
    final AlertDialog numberDialog = ShadowAlertDialog.getLatestAlertDialog();
    assertEquals("Vincular meu telefone", shadowOf(numberDialog).getTitle().toString());
    final EditText number = (EditText) shadowOf(numberDialog).getView();
    number.setText("(11) 1234-5678");
    numberDialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
    // A number in landline form is refused with an error on the field, and the dialog stays open.
    assertEquals("Informe um celular brasileiro com DDD.", number.getError().toString());
    assertTrue(numberDialog.isShowing());
    number.setText("(11) 91234-5678");
    numberDialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
    idle();
    assertFalse(numberDialog.isShowing());
    final List<ShadowLog.LogItem> sms = ShadowLog.getLogsForTag("FirebasePhoneAuth");
    // Takes the last six digits of the latest log message under this tag as the code that was
    // sent.
    final String sent = sms.get(sms.size() - 1).msg.replaceAll(".*(\\d{6})$", "$1");
    final AlertDialog codeDialog = ShadowAlertDialog.getLatestAlertDialog();
    assertEquals("Confirmar código do SMS", shadowOf(codeDialog).getTitle().toString());
    final EditText code = (EditText) shadowOf(codeDialog).getView();
    // Picks a code different from the one sent, so it must be rejected.
    code.setText(sent.equals("000000") ? "111111" : "000000");
    codeDialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
    idle();
    assertEquals("Código inválido ou expirado.", ShadowToast.getTextOfLatestToast());
    assertTrue(codeDialog.isShowing());
    code.setText(sent);
    codeDialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
    idle();
    assertFalse(codeDialog.isShowing());
    // The token carries the number in international form: the +55 prefix, area code 11, then the
    // mobile number's digits.
    assertEquals("+5511912345678", claims(lastScript("fpBindPhone(")).getString("phone_number"));
    // The default Firebase instance is left signed out as well.
    assertNull(FirebaseAuth.getInstance().getCurrentUser());
  }
}
