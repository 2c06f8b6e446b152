/*
 * Shows a one-time explanation dialog for the runtime permissions the app uses, then continues
 * with the caller's next step. The "seen" flag is set when nothing is missing, when the user
 * declines or cancels, or when handleResult receives the permission result. Choosing to continue
 * only starts the system request, so next runs later, from handleResult. Once "seen" is set, show
 * runs next at once and never asks again.
 */
package net.brilara.falaprivada;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;

import java.util.ArrayList;

final class FirstLaunchPermissions {
  /**
   * Marks the system permission request so handleResult can tell it apart from the activity's
   * other requests.
   */
  private static final int REQUEST = 410;

  private FirstLaunchPermissions() {}

  static void show(Activity activity, Runnable next) {
    final var preferences = activity.getSharedPreferences("permission-onboarding", Context.MODE_PRIVATE);
    if (preferences.getBoolean("seen", false)) {
      next.run();
      return;
    }
    // Only permissions not yet granted are requested. POST_NOTIFICATIONS is added only on Android
    // 13 and later, where it is a runtime permission.
    final var missing = new ArrayList<String>();
    addIfMissing(activity, missing, Manifest.permission.CAMERA);
    addIfMissing(activity, missing, Manifest.permission.RECORD_AUDIO);
    addIfMissing(activity, missing, Manifest.permission.READ_CONTACTS);
    addIfMissing(activity, missing, Manifest.permission.READ_PHONE_NUMBERS);
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU)
      addIfMissing(activity, missing, Manifest.permission.POST_NOTIFICATIONS);
    // Nothing to ask, so the onboarding is marked done without showing a dialog.
    if (missing.isEmpty()) {
      preferences.edit().putBoolean("seen", true).apply();
      next.run();
      return;
    }
    new AlertDialog.Builder(activity)
        .setTitle("Permissões do Fastcall")
        .setMessage("Câmera e microfone para chamadas. Contatos para escolher quem convidar. Número do chip para preencher o telefone quando o Android o disponibilizar. Notificações para avisos. Para fotos e arquivos, escolha o item no seletor do Android.")
        .setPositiveButton("Continuar", (dialog, which) ->
            activity.requestPermissions(missing.toArray(new String[0]), REQUEST))
        .setNegativeButton("Agora não", (dialog, which) -> {
          preferences.edit().putBoolean("seen", true).apply();
          next.run();
        })
        .setOnCancelListener(dialog -> {
          preferences.edit().putBoolean("seen", true).apply();
          next.run();
        })
        .show();
  }

  /**
   * Returns false for any other request code so the activity can handle it. For REQUEST it marks
   * onboarding done and runs next, whatever the user granted.
   */
  static boolean handleResult(Activity activity, int requestCode, Runnable next) {
    if (requestCode != REQUEST) return false;
    activity.getSharedPreferences("permission-onboarding", Context.MODE_PRIVATE).edit().putBoolean("seen", true).apply();
    next.run();
    return true;
  }

  private static void addIfMissing(Activity activity, ArrayList<String> missing, String permission) {
    if (activity.checkSelfPermission(permission) != PackageManager.PERMISSION_GRANTED)
      missing.add(permission);
  }
}
