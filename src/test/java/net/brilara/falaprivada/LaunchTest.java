/*
 * Checks that the launcher intent starts PilotActivity, that the activity loads START, and that
 * launching creates both notification channels.
 */
package net.brilara.falaprivada;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.app.NotificationManager;

import org.junit.Test;

/** The launcher intent starts PilotActivity, which opens the start page. */
public class LaunchTest extends AppHarness {
  @Test
  public void launcherIntentOpensTheStartPage() {
    launch();
    final String page = web().getLastLoadedUrl();
    System.out.println(activity.getComponentName().getClassName() + " opened " + page);
    assertEquals(START, page);
    // Both channels must exist right after launch, before any push or call alert has posted to
    // them.
    final NotificationManager notifications = app.getSystemService(NotificationManager.class);
    assertNotNull(notifications.getNotificationChannel("incoming_calls"));
    assertNotNull(notifications.getNotificationChannel("received_messages"));
  }
}
