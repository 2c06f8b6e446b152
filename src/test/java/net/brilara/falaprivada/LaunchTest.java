package net.brilara.falaprivada;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Job 1: the launcher intent starts PilotActivity, which opens the start page. */
@RunWith(RobolectricTestRunner.class)
public class LaunchTest {
  @Test
  public void launcherIntentOpensTheStartPage() throws Exception {
    final Context context = RuntimeEnvironment.getApplication();
    final Intent launch =
        context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
    assertEquals(PilotActivity.class.getName(), launch.getComponent().getClassName());
    final Activity activity = Robolectric.buildActivity(
        Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class), launch)
        .setup().get();
    final String page = shadowOf(((PilotActivity) activity).web).getLastLoadedUrl();
    System.out.println("PilotActivity opened " + page);
    assertEquals("https://chat.example/?fala-privada=1", page);
    final NotificationManager notifications = context.getSystemService(NotificationManager.class);
    assertNotNull(notifications.getNotificationChannel("incoming_calls"));
    assertNotNull(notifications.getNotificationChannel("received_messages"));
  }
}
