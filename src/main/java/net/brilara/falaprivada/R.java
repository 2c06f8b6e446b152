package net.brilara.falaprivada;

public final class R {
  private R() {}

  public static final class drawable {
    public static int fastcall_launcher = 2131099667;
    public static int icone = 2131099673;

    private drawable() {}
  }

  public static final class string {
    public static int default_web_client_id = 2131427349;
    public static int gcm_defaultSenderId = 2131427354;
    public static int google_api_key = 2131427355;
    public static int google_app_id = 2131427356;
    public static int google_crash_reporting_api_key = 2131427357;
    public static int google_storage_bucket = 2131427358;
    public static int project_id = 2131427359;

    private string() {}
  }
}
