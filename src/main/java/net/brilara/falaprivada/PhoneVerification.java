/*
 * Confirms a Brazilian mobile number through Firebase phone authentication and hands the resulting
 * Firebase ID token to the caller's consumer. open shows a number dialog, and verify starts the
 * SMS flow. Either automatic verification or the typed code reaches signIn, which exchanges the
 * credential for a freshly issued token and then signs out again. The running and signingIn flags
 * are shared by every callback: running marks a flow in progress so that late callbacks ignore
 * themselves, and signingIn keeps a second credential from being submitted while one is pending.
 */
package net.brilara.falaprivada;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.pm.PackageManager;
import android.telephony.PhoneNumberUtils;
import android.telephony.TelephonyManager;
import android.text.InputType;
import android.widget.EditText;
import android.widget.Toast;

import com.google.firebase.FirebaseException;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.PhoneAuthCredential;
import com.google.firebase.auth.PhoneAuthOptions;
import com.google.firebase.auth.PhoneAuthProvider;

import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;

final class PhoneVerification {
	private final Activity activity;
	private final Consumer<String> verified;
	/**
	 * True from verify until the flow ends by failure, cancel or token result; open does nothing
	 * while it is set.
	 */
	private boolean running;
	/**
	 * Set while a sign-in request is in flight, so automatic verification and a typed code cannot
	 * both sign in.
	 */
	private boolean signingIn;
	/**
	 * Latest code dialog; signIn uses it to lock its confirm button and to decide whether a failed
	 * sign-in can be retried.
	 */
	private AlertDialog codeDialog;

	PhoneVerification(Activity activity, Consumer<String> verified) {
		this.activity = activity;
		this.verified = verified;
	}

	void open() {
		if (running)
			return;
		EditText input = input(InputType.TYPE_CLASS_PHONE, "Celular com DDD");
		String detected = simNumber();
		if (detected != null)
			input.setText(detected);
		AlertDialog dialog = new AlertDialog.Builder(activity)
			.setTitle("Vincular meu telefone")
			.setMessage("Confirme o número. O Google receberá o telefone para verificar a linha e prevenir abusos.")
			.setView(input)
			.setNegativeButton("Cancelar", null)
			.setPositiveButton("Enviar código", null)
			.create();
		// The click listener is replaced after show so that an invalid number keeps the dialog
		// open, which the builder's default positive handler would not do because it dismisses the
		// dialog.
		dialog.setOnShowListener(d -> dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(v -> {
			String number = PhoneNumberUtils.formatNumberToE164(input.getText().toString(), "BR");
			// Accepts +55, a two-digit area code not starting with 0, a leading 9 and eight more
			// digits; for example, 11 91234-5678 formats to +5511912345678 and passes.
			if (number == null || !number.matches("\\+55[1-9][0-9]9[0-9]{8}")) {
				input.setError("Informe um celular brasileiro com DDD.");
			} else {
				dialog.dismiss();
				verify(number);
			}
		}));
		dialog.show();
	}

	private String simNumber() {
		// Prefilling is best effort: without the permission, or when the telephony service throws,
		// the field is left empty.
		if (activity.checkSelfPermission(Manifest.permission.READ_PHONE_NUMBERS) != PackageManager.PERMISSION_GRANTED)
			return null;
		try {
			return activity.getSystemService(TelephonyManager.class).getLine1Number();
		} catch (SecurityException | UnsupportedOperationException ignored) {
			return null;
		}
	}

	private EditText input(int type, String hint) {
		EditText input = new EditText(activity);
		input.setSingleLine(true);
		input.setInputType(type);
		input.setHint(hint);
		return input;
	}

	private void verify(String number) {
		running = true;
		// The 60-second timeout bounds how long Firebase waits for automatic SMS retrieval.
		PhoneAuthOptions options = PhoneAuthOptions.newBuilder(FirebaseAuth.getInstance())
			.setPhoneNumber(number)
			.setTimeout(60L, TimeUnit.SECONDS)
			.setActivity(activity)
			.setCallbacks(new PhoneAuthProvider.OnVerificationStateChangedCallbacks() {
				@Override
				public void onVerificationCompleted(PhoneAuthCredential credential) {
					// Automatic retrieval that arrives after the user cancelled is ignored,
					// because running is already false.
					if (running)
						signIn(credential);
				}

				@Override
				public void onVerificationFailed(FirebaseException failure) {
					running = false;
					message("O Firebase não conseguiu verificar o telefone. Confira o número ou tente novamente.");
				}

				@Override
				public void onCodeSent(String verificationId, PhoneAuthProvider.ForceResendingToken token) {
					// No code dialog is shown once the flow was cancelled or automatic
					// verification has already started signing in.
					if (!running || signingIn)
						return;
					EditText input = input(InputType.TYPE_CLASS_NUMBER, "Código de 6 dígitos");
					codeDialog = new AlertDialog.Builder(activity)
						.setTitle("Confirmar código do SMS")
						.setView(input)
						.setNegativeButton("Cancelar", (d, which) -> running = false)
						.setOnCancelListener(d -> running = false)
						.setPositiveButton("Confirmar", null)
						.create();
					codeDialog.setOnShowListener(d -> codeDialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(v -> {
						String code = input.getText().toString().trim();
						if (!code.matches("[0-9]{6}")) {
							input.setError("Digite os seis dígitos.");
							return;
						}
						signIn(PhoneAuthProvider.getCredential(verificationId, code));
					}));
					codeDialog.show();
				}
			})
			.build();
		PhoneAuthProvider.verifyPhoneNumber(options);
	}

	private void signIn(PhoneAuthCredential credential) {
		if (!running || signingIn)
			return;
		signingIn = true;
		// Confirm is disabled while the request runs so that repeated taps do not submit again.
		if (codeDialog != null && codeDialog.isShowing())
			codeDialog.getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(false);
		FirebaseAuth auth = FirebaseAuth.getInstance();
		auth.signInWithCredential(credential).addOnCompleteListener(activity, signIn -> {
			if (signIn.isSuccessful() && signIn.getResult().getUser() != null) {
				// getIdToken(true) forces a newly issued token instead of a cached one; the
				// session is then signed out, so only the token leaves this class.
				signIn.getResult().getUser().getIdToken(true).addOnCompleteListener(activity, token -> {
					auth.signOut();
					signingIn = false;
					running = false;
					if (codeDialog != null)
						codeDialog.dismiss();
					if (token.isSuccessful() && token.getResult().getToken() != null)
						verified.accept(token.getResult().getToken());
					else
						message("Não foi possível vincular o telefone. Tente novamente.");
				});
			} else {
				// With the code dialog still open the flow stays running and the user can retype
				// the code; otherwise, as after a failed automatic verification, the flow ends.
				signingIn = false;
				if (codeDialog != null && codeDialog.isShowing()) {
					codeDialog.getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(true);
					message("Código inválido ou expirado.");
				} else {
					running = false;
					message("Não foi possível confirmar o telefone.");
				}
			}
		});
	}

	private void message(String text) {
		Toast.makeText(activity, text, Toast.LENGTH_LONG).show();
	}
}
