// Stand-in for Firebase's FirebaseApp: Firebase can't be had here. The default app is created at
// start-up by FirebaseInitProvider from the app's project_id string; named apps by initializeApp.
package com.google.firebase;

import android.content.Context;

import java.util.HashMap;
import java.util.Map;

public final class FirebaseApp {
  public static final String DEFAULT_APP_NAME = "[DEFAULT]";
  private static final Map<String, FirebaseApp> INSTANCES = new HashMap<>();

  private final Context context;
  private final String name;
  private final FirebaseOptions options;

  private FirebaseApp(Context context, String name, FirebaseOptions options) {
    this.context = context;
    this.name = name;
    this.options = options;
  }

  public static FirebaseApp getInstance() {
    return getInstance(DEFAULT_APP_NAME);
  }

  public static synchronized FirebaseApp getInstance(String name) {
    final FirebaseApp app = INSTANCES.get(name);
    if (app == null)
      throw new IllegalStateException("FirebaseApp with name " + name + " doesn't exist.");
    return app;
  }

  /** Creates the default app from the app's resources, or returns it if it already exists. */
  public static synchronized FirebaseApp initializeApp(Context context) {
    if (INSTANCES.containsKey(DEFAULT_APP_NAME)) return getInstance();
    final int projectId = context.getResources()
        .getIdentifier("project_id", "string", context.getPackageName());
    if (projectId == 0) return null;
    return initializeApp(context, new FirebaseOptions(context.getString(projectId)), DEFAULT_APP_NAME);
  }

  public static synchronized FirebaseApp initializeApp(
      Context context, FirebaseOptions options, String name) {
    if (INSTANCES.containsKey(name))
      throw new IllegalStateException("FirebaseApp name " + name + " already exists!");
    final FirebaseApp app = new FirebaseApp(context.getApplicationContext(), name, options);
    INSTANCES.put(name, app);
    return app;
  }

  public Context getApplicationContext() {
    return context;
  }

  public String getName() {
    return name;
  }

  public FirebaseOptions getOptions() {
    return options;
  }
}
